/*
 * Holds the program's shared static state: form text for login, duel, post and password screens,
 * lists for chat, friends, cities, armies, teams, events and mail, the action and shortcut-bar
 * tables, the world map grids, lookup tables and image references. The static block runs once, on
 * the class's first use, and fills the defaults. The field initializers written above it run
 * first, because Java runs static initializers in textual order. loadImages must be called before
 * any image field is read, and only after UiUtil knows the screen size, because it picks image
 * variants from UiUtil.screenHeight and UiUtil.isSmallScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Shared state for the whole program. Every field is static, so all screens read and change one
 * copy. Some fields are never set in the static block, such as contextObject, gameCanvas,
 * imageData, soundData, selectedIndex, tileWidth, tileHeight and gridOffset. These start as
 * null or 0 until something assigns them, and the image fields stay null until loadImages runs.
 */
public class GameAssets {

    static Object contextObject;
    static GameCanvas gameCanvas;

    /**
     * Every String field starts non-empty-safe as "" from the static block or its own initializer,
     * with two exceptions: playerTitle starts null and unknownLabel starts as "?". Code that reads
     * these before anything assigns them only needs a null check for playerTitle.
     */
    static String statusText;
    static String loginAccount;
    static byte mode;
    static String loginPassword;
    static String referrerAccount;
    static String newRoleName;
    static String footer;
    static String prefix;
    static String suffix;
    static String hint;
    static String caption;
    static String message;
    static byte[] imageData;
    static byte[] soundData;
    /**
     * Set to null explicitly in the static block, so there is no default color table until
     * something assigns one.
     */
    static int[] colorTable;
    static String duelTitle;
    static String duelTime;
    static String duelStake;
    static String duelShare;
    static String duelPassword;
    static String sessionKey;
    static String accountName;
    static String password;
    static String token;
    static String locale;
    static String postTitle;
    static String postText;
    static String oldPassword;
    static String newPassword;
    static String confirmPassword;
    static Vector inputFields;
    static Vector friendList;
    static Vector chatLog;
    static String[] menuLabels;
    static String[] buttonLabels;
    static String[] tabLabels;
    static int selectedIndex;
    static int chatLineCount;
    static int phaseIndex;
    /**
     * phaseIndex starts at 0. The six tab fields start at 1 through 6, in the order trade,
     * private, team, legion, history, system, so no two tabs share a number at startup.
     */
    static int tradeTab;
    static int privateTab;
    static int teamTab;
    static int legionTab;
    static int historyTab;
    static int systemTab;
    /**
     * dataStore starts null and loaded starts false, so the first reader finds no store.
     */
    static DataStore dataStore;
    static boolean loaded;
    static byte[] captchaData;
    static Image captchaImage;
    static Item[] forgeItems;
    static Vector cityList;
    static Vector armyList;
    static Vector teamList;
    static Vector eventList;
    static Vector mailList;
    static Vector friendRequests;
    static long lastUpdateTime;
    static byte marqueeSpeed;
    static byte nameDisplayMode;
    /**
     * marqueeSpeed starts at 2, nameDisplayMode and skinIndex at 3. skinColors has five rows,
     * indexes 0 to 4, and displayOptions has four entries, indexes 0 to 3, so both start values
     * fall inside those sizes.
     */
    static byte skinIndex;
    static byte typeHorse;
    static boolean debugMode;
    /**
     * typeHorse starts at 0 and typeShield at 11.
     */
    static byte typeShield;
    static int tileWidth;
    static int tileHeight;
    static int gridOffset;
    static String unknownLabel;
    static byte flagA;
    static byte flagB;
    static byte flagC;
    static String playerTitle;
    static byte pendingAction;
    static byte pendingTarget;
    /**
     * Each final field here is assigned exactly once, in the static block, and the compiler
     * rejects a second assignment. The arrays they point to can still have their elements changed
     * at runtime.
     */
    static final String[] displayOptions;
    static final int[][] skinColors;
    static String[] actionNames;
    static int[] actionIds;
    static int[] actionIcons;
    static String[] chainNames;
    static String[][] slotNames;
    static int[][] slotValues;
    static Vector activeTasks;
    static int shortcutPage;
    /**
     * Each default shortcut table is final and filled in the static block. Its non-final partner
     * (shortcutActions, shortcutIcons, shortcutLabels) is a separate 3×9 array, so editing a live
     * table leaves the default unchanged.
     */
    static final int[][] defaultShortcutActions;
    static int[][] shortcutActions;
    static final int[][] defaultShortcutIcons;
    static int[][] shortcutIcons;
    static final String[][] defaultShortcutLabels;
    static String[][] shortcutLabels;
    static Image panelFrameImage;
    static Image equipmentBarImage;
    static Image arrowIcon;
    static Image markerIcon;
    static Image levelIcon;
    static Image levelNumberIcon;
    static Image dollarIcon;
    static Image txkIcon;
    static Image shadowIcon;
    static Image leaderIcon;
    static Image leaderAltIcon;
    /**
     * loadImages does not assign bigIcons, frameImages, loginArrow or worldMapImages, so these are
     * still null after it runs.
     */
    static Image[] bigIcons;
    static Image[] portraitIcons;
    static Image[] skillIcons;
    static Image buffIcon;
    static Image useIcon;
    static Image taskIcon;
    static Image defenceIcon;
    static Image weaponIcon;
    static Image hotkeyIcon;
    static Image[] skillIconSheets;
    static Image attackBlueNumbers;
    static Image attackSmallNumbers;
    static Image defenceBlueNumbers;
    static Image defenceSmallNumbers;
    static Image hxNumbers;
    static Image pixelsImage;
    static Image keyIcon;
    static Image[] frameImages;
    static Image lockIcon;
    static Image comboIcon;
    static Image loginArrow;
    /**
     * Its initializer creates six null slots, and loadImages does not fill them.
     */
    static Image[] loginImages = new Image[6];
    /**
     * loadImages replaces this four-slot array with portraitIcons. From then on both fields name
     * the same array, so writing an element through one changes what the other sees.
     */
    static Image[] roleIcons = new Image[4];
    static int activeChannel;
    /**
     * These initializers run before the static block, so petTitle, petSubtitle, notice, newNotice
     * and announcement are already "" when it starts.
     */
    static String petTitle = "";
    static String petSubtitle = "";
    /**
     * petType starts at -1, while petRate, petGrade and the notice colors start at the int or byte
     * default 0.
     */
    static byte petType = -1;
    static byte petRate;
    static byte petGrade;
    static String notice = "";
    static String newNotice = "";
    static int noticeColor;
    static int newNoticeColor;
    static byte accountFlag;
    static byte soundSetting;
    static byte vibrateSetting;
    static int defaultSkill;
    static Object pendingLetter;
    static Object lastDialog;
    static String announcement = "";
    static byte channelIndex;
    static byte incomingId;
    static Hero incomingNode;
    static Image[] worldMapImages;
    static Image ptIcon;
    /**
     * A final 17×11 grid assigned in the static block, paired cell by cell with worldMapCells.
     */
    static final String[][] regionNames;
    static final byte[][] worldMapCells;
    static byte[][] qualityGlowFrames;
    static final String[] qualityNames;
    /**
     * Fifty two-element pairs of a low and a high number. In every pair the low value is less than
     * or equal to the high value. A single id repeats in both places, for example ranges[0] is
     * 135,135, while ranges[1] spans 149 to 190. The pairs are not sorted: ranges[4] starts at
     * 388, after ranges[3] starts at 2041.
     */
    static final int[][] idRanges;

    /**
     * Decodes each resource through UiUtil.decodeImage and stores the result in its static field,
     * in the order written. One try block covers everything, so the first exception is printed and
     * every later assignment is skipped. Fields assigned before the failure keep their new images,
     * and the rest keep their previous values. Calling this again decodes everything anew and
     * replaces each array with a new one.
     */
    static void loadImages() {
        try {
            panelFrameImage = UiUtil.decodeImage("/pwk.h");
            equipmentBarImage = UiUtil.decodeImage("/zbk.h");
            arrowIcon = UiUtil.decodeImage("/ar.h");
            markerIcon = UiUtil.decodeImage("/mar.h");
            levelIcon = UiUtil.decodeImage("/lv.h");
            levelNumberIcon = UiUtil.decodeImage("/lvnum.h");
            buffIcon = UiUtil.decodeImage("/bufficon.h");
            dollarIcon = UiUtil.decodeImage("/$.h");
            txkIcon = UiUtil.decodeImage("/txk.h");
            leaderIcon = UiUtil.decodeImage("/leader.h");
            leaderAltIcon = UiUtil.decodeImage("/leader1.h");
            shadowIcon = UiUtil.decodeImage("/yz.h");
            pixelsImage = UiUtil.decodeImage("/pixels.h");
            attackBlueNumbers = UiUtil.decodeImage("/attbnum.h");
            attackSmallNumbers = UiUtil.decodeImage("/attsnum.h");
            defenceBlueNumbers = UiUtil.decodeImage("/bjbnum.h");
            defenceSmallNumbers = UiUtil.decodeImage("/bjsnum.h");
            hxNumbers = UiUtil.decodeImage("/hxnum.h");
            useIcon = UiUtil.decodeImage("/useicon.h");
            taskIcon = UiUtil.decodeImage("/taskicon.h");
            defenceIcon = UiUtil.decodeImage("/defenceicon.h");
            weaponIcon = UiUtil.decodeImage("/weapicon.h");
            hotkeyIcon = UiUtil.decodeImage("/hotkeyicon.h");
            ptIcon = UiUtil.decodeImage("/pt.h");
            // the lock over a skill the role cannot use yet (skill tree, shortcut bar): a blank placeholder
            lockIcon = UiUtil.decodeImage("/lock.h");
            comboIcon = UiUtil.decodeImage("/combo.h");
            // A screen height of 320 loads /key.h. A height of 480 or more loads /key1.h.
            if (UiUtil.screenHeight < 480) {
                keyIcon = UiUtil.decodeImage("/key.h");
            } else {
                keyIcon = UiUtil.decodeImage("/key1.h");
            }
            // Allocated with six null entries, and nothing in this method fills them.
            skillIconSheets = new Image[6];
            portraitIcons = new Image[4];
            int portraitIndex = 0;
            // File names /tx0.h to /tx3.h come from the array length, so resizing portraitIcons
            // changes which files are read.
            while (portraitIndex < portraitIcons.length) {
                portraitIcons[portraitIndex] = UiUtil.decodeImage("/tx" + portraitIndex + ".h");
                portraitIndex++;
            }
            // the portraits by look of the role info screens (13, 15, 19)
            roleIcons = portraitIcons;
            skillIcons = new Image[4];
            for (int skillIndex = 0; skillIndex < skillIcons.length; skillIndex++) {
                // frames 0 and 3 have a separate "s" variant
                if (skillIndex == 0 || skillIndex == 3) {
                    // On a small screen, index 0 reads /skillk0s.h and index 3 reads /skillk3s.h.
                    // Indexes 1 and 2 read /skillk1.h and /skillk2.h whatever the screen size.
                    skillIcons[skillIndex] = UiUtil.decodeImage("/skillk" + skillIndex + (UiUtil.isSmallScreen() ? "s" : "") + ".h");
                } else {
                    skillIcons[skillIndex] = UiUtil.decodeImage("/skillk" + skillIndex + ".h");
                }
            }
        } catch (Exception e) {
            // Only prints the stack trace. The caller gets no signal that loading stopped early,
            // so image fields after the failing one may still be null.
            e.printStackTrace();
        }
    }

    static {

        // Runs once, on the class's first use, after the field initializers declared above.
        statusText = "";
        loginAccount = "";
        mode = 0;
        loginPassword = "";
        referrerAccount = "";
        newRoleName = "";
        footer = "";
        prefix = "";
        suffix = "";
        hint = "";
        caption = "";
        message = "";
        colorTable = null;
        duelTitle = "";
        duelTime = "";
        duelStake = "";
        duelShare = "";
        duelPassword = "";
        sessionKey = "";
        accountName = "";
        password = "";
        token = "";
        locale = "";
        postTitle = "";
        postText = "";
        oldPassword = "";
        newPassword = "";
        confirmPassword = "";
        // Each list is its own new Vector, so clearing one leaves the others as they are.
        inputFields = new Vector();
        friendList = new Vector();
        chatLog = new Vector();
        // These arrays are sized here, but their elements start as null, not as empty strings or
        // objects. The same holds for forgeItems.
        menuLabels = new String[5];
        buttonLabels = new String[5];
        tabLabels = new String[2];
        // chatLineCount starts at 1, not 0.
        chatLineCount = 1;
        phaseIndex = 0;
        tradeTab = 1;
        privateTab = 2;
        teamTab = 3;
        legionTab = 4;
        historyTab = 5;
        systemTab = 6;
        dataStore = null;
        loaded = false;
        captchaData = null;
        captchaImage = null;
        forgeItems = new Item[5];
        cityList = new Vector();
        armyList = new Vector();
        teamList = new Vector();
        eventList = new Vector();
        mailList = new Vector();
        friendRequests = new Vector();
        // lastUpdateTime starts at 0. Anything that compares it with a clock sees a very large gap
        // until it is first set.
        lastUpdateTime = 0;
        marqueeSpeed = 2;
        nameDisplayMode = 3;
        skinIndex = 3;
        typeHorse = 0;
        debugMode = false;
        typeShield = 11;
        // The only String field, apart from the form and notice fields, that starts with visible
        // text rather than "" or null.
        unknownLabel = "?";
        flagA = 0;
        flagB = 0;
        flagC = 0;
        playerTitle = null;
        pendingAction = 0;
        pendingTarget = 0;
        // Four options, indexed 0 to 3.
        displayOptions = new String[]{"隐藏名字", "显示军团", "显示名字", "显示称号"};
        // Five rows with identical values. Each row has seven slots, but only indexes 0 to 5 are
        // assigned, so index 6 stays 0. Each row is its own array, so changing one row does not
        // change the others.
        int[][] colorRows = new int[5][];
        int[] row0 = new int[7];
        row0[0] = 5208157;
        row0[1] = 5208157;
        row0[2] = 1451556;
        row0[3] = 6142625;
        row0[4] = 6142625;
        row0[5] = 3096635;
        colorRows[0] = row0;
        int[] row1 = new int[7];
        row1[0] = 5208157;
        row1[1] = 5208157;
        row1[2] = 1451556;
        row1[3] = 6142625;
        row1[4] = 6142625;
        row1[5] = 3096635;
        colorRows[1] = row1;
        int[] row2 = new int[7];
        row2[0] = 5208157;
        row2[1] = 5208157;
        row2[2] = 1451556;
        row2[3] = 6142625;
        row2[4] = 6142625;
        row2[5] = 3096635;
        colorRows[2] = row2;
        int[] row3 = new int[7];
        row3[0] = 5208157;
        row3[1] = 5208157;
        row3[2] = 1451556;
        row3[3] = 6142625;
        row3[4] = 6142625;
        row3[5] = 3096635;
        colorRows[3] = row3;
        int[] row4 = new int[7];
        row4[0] = 5208157;
        row4[1] = 5208157;
        row4[2] = 1451556;
        row4[3] = 6142625;
        row4[4] = 6142625;
        row4[5] = 3096635;
        colorRows[4] = row4;
        skinColors = colorRows;
        // actionNames, actionIds and actionIcons are parallel 35-entry tables indexed by slot.
        // Slots 0 to 21 are real entries, 22 to 32 are blank names paired with -1 in both id
        // tables, and 33 and 34 match the two chainNames entries. Adding or removing an entry
        // means editing all three at the same position.
        actionNames = new String[]{"包裹", "任务", "附近玩家", "寻路", "地图", "邮件", "军团", "队伍", "好友", "显示名字", "采集", "切换目标", "切换队友", "方向上", "方向下", "方向左", "方向右", "血瓶", "蓝瓶", "战马", "PK模式", "普通攻击", "", "", "", "", "", "", "", "", "", "", "", "连续技1", "连续技2"};
        // actionIds and actionIcons reuse some numbers with different meanings. 212 is both the id
        // and the icon of slot 11, while 211 is the id of slot 10 and also the icon of slots 7 and
        // 8. Look a number up in the right table. A lookup by icon alone cannot tell slots 7 and 8
        // apart.
        actionIds = new int[]{14, 2, 25, 5, 8, 9, 27, 28, 26, 115, 211, 212, 213, 179, 180, 181, 182, 214, 215, 203, 223, 1000, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1100, 1101};
        actionIcons = new int[]{209, 218, 210, 215, 37, 223, 61, 211, 211, 217, 214, 212, 213, 221, 222, 219, 220, 47, 46, 55, 62, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 153, 155};
        // The same text as actionNames[33] and [34]. Those slots carry ids 1100 and 1101 and icons
        // 153 and 155.
        chainNames = new String[]{"连续技1", "连续技2"};
        // Two rows of five cells, all holding the same placeholder text. This matches the 2×5
        // shape of slotValues, whose cells start at 0.
        slotNames = new String[][]{new String[]{"空", "空", "空", "空", "空"}, new String[]{"空", "空", "空", "空", "空"}};
        slotValues = new int[2][5];
        // Starts empty, separate from the other lists.
        activeTasks = new Vector();
        shortcutPage = 0;
        // Each non-negative cell here is an actionIds value, and the same cell of
        // defaultShortcutIcons is the actionIcons value from the same slot. For example, cell
        // [0][1] holds 2 here and 218 in defaultShortcutIcons, both taken from slot 1. -1 marks an
        // empty cell in both tables.
        int[][] actionRows = new int[3][];
        int[] actionRow0 = new int[9];
        actionRow0[0] = 1000;
        actionRow0[1] = 2;
        actionRow0[2] = 5;
        actionRow0[3] = 14;
        actionRow0[4] = 211;
        actionRow0[5] = 214;
        actionRow0[6] = 215;
        actionRow0[7] = 8;
        actionRow0[8] = 212;
        actionRows[0] = actionRow0;
        int[] actionRow1 = new int[9];
        // Row 1 keeps the basic-attack and switch-target cells of row 0 at positions 0 and 8. Cell
        // 7 holds 223, the actionIds value of slot 20, and that slot's icon 62 sits in
        // iconRow1[7].
        actionRow1[0] = 1000;
        actionRow1[1] = -1;
        actionRow1[2] = -1;
        actionRow1[3] = -1;
        actionRow1[4] = -1;
        actionRow1[5] = -1;
        actionRow1[6] = -1;
        actionRow1[7] = 223;
        actionRow1[8] = 212;
        actionRows[1] = actionRow1;

        int[] actionRow2 = new int[9];
        // Row 2 is all -1, so every one of its cells starts empty.
        actionRow2[0] = -1; actionRow2[1] = -1; actionRow2[2] = -1; actionRow2[3] = -1; actionRow2[4] = -1; actionRow2[5] = -1; actionRow2[6] = -1; actionRow2[7] = -1; actionRow2[8] = -1;
        actionRows[2] = actionRow2;
        defaultShortcutActions = actionRows;
        // Same 3×9 shape as defaultShortcutActions, with every cell starting at -1.
        shortcutActions = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
        int[][] iconRows = new int[3][];
        int[] iconRow0 = new int[9];
        // Row 0 in order comes from actionIcons slots 21, 1, 3, 0, 10, 17, 18, 4 and 11. These are
        // the same slots whose ids fill actionRow0.
        iconRow0[0] = 13;
        iconRow0[1] = 218;
        iconRow0[2] = 215;
        iconRow0[3] = 209;
        iconRow0[4] = 214;
        iconRow0[5] = 47;
        iconRow0[6] = 46;
        iconRow0[7] = 37;
        iconRow0[8] = 212;
        iconRows[0] = iconRow0;
        int[] iconRow1 = new int[9];
        iconRow1[0] = 13;
        iconRow1[1] = -1;
        iconRow1[2] = -1;
        iconRow1[3] = -1;
        iconRow1[4] = -1;
        iconRow1[5] = -1;
        iconRow1[6] = -1;
        iconRow1[7] = 62;
        iconRow1[8] = 212;
        iconRows[1] = iconRow1;

        int[] iconRow2 = new int[9];
        iconRow2[0] = -1; iconRow2[1] = -1; iconRow2[2] = -1; iconRow2[3] = -1; iconRow2[4] = -1; iconRow2[5] = -1; iconRow2[6] = -1; iconRow2[7] = -1; iconRow2[8] = -1;
        iconRows[2] = iconRow2;
        defaultShortcutIcons = iconRows;
        // Same 3×9 shape as defaultShortcutIcons, with every cell starting at -1.
        shortcutIcons = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
        // The number inside each label's angle-bracket tag equals the defaultShortcutIcons value in
        // the same cell, and the text after it is the actionNames entry for that slot. For example,
        // labelRow0[0] carries tag 13 and defaultShortcutIcons[0][0] is 13. An empty cell has an
        // empty label. Keep defaultShortcutActions, defaultShortcutIcons and these labels in step.
        String[][] labelRows = new String[3][];
        String[] labelRow0 = new String[9];
        labelRow0[0] = "<图标13>普通攻击";
        labelRow0[1] = "<图标218>任务";
        labelRow0[2] = "<图标215>寻路";
        labelRow0[3] = "<图标209>包裹";
        labelRow0[4] = "<图标214>采集";
        labelRow0[5] = "<图标47>血瓶";
        labelRow0[6] = "<图标46>蓝瓶";
        labelRow0[7] = "<图标37>地图";
        labelRow0[8] = "<图标212>切换目标";
        labelRows[0] = labelRow0;
        String[] labelRow1 = new String[9];
        labelRow1[0] = "<图标13>普通攻击";
        labelRow1[1] = "";
        labelRow1[2] = "";
        labelRow1[3] = "";
        labelRow1[4] = "";
        labelRow1[5] = "";
        labelRow1[6] = "";
        // Tag 62 and the name after it both come from slot 20, matching cell [1][7] of the two
        // default tables.
        labelRow1[7] = "<图标62>PK模式";
        labelRow1[8] = "<图标212>切换目标";
        labelRows[1] = labelRow1;
        String[] labelRow2 = new String[9];
        labelRow2[0] = "";
        labelRow2[1] = "";
        labelRow2[2] = "";
        labelRow2[3] = "";
        labelRow2[4] = "";
        labelRow2[5] = "";
        labelRow2[6] = "";
        labelRow2[7] = "";
        labelRow2[8] = "";
        labelRows[2] = labelRow2;
        defaultShortcutLabels = labelRows;
        // Same 3×9 shape as defaultShortcutLabels, all empty.
        shortcutLabels = new String[][]{new String[]{"", "", "", "", "", "", "", "", ""}, new String[]{"", "", "", "", "", "", "", "", ""}, new String[]{"", "", "", "", "", "", "", "", ""}};
        // A 17×11 grid with the same shape as worldMapCells. An empty string marks a cell with no
        // region.
        regionNames = new String[][]{
                new String[]{"", "", "", "", "\u5180\u5dde\u5927\u9053", "\u5e7f\u5b97", "", "", "", "", ""},
                new String[]{"", "", "", "\u78d0\u6cb3", "\u5180\u5dde\u8fb9\u5883", "\u5e73\u539f", "\u6dbf\u53bf\u90ca\u5916", "\u6d1b\u9633\u57ce\u5317", "\u6843\u56ed", "\u8700\u6c49\u8425\u5be8", ""},
                new String[]{"", "", "\u5c0f\u6c9b", "\u5317\u6d77", "", "", "\u51fd\u8c37\u5173", "\u6d1b\u9633\u57ce", "\u6c5c\u6c34\u5173", "\u864e\u7262\u5173", ""},
                new String[]{"\u5c71\u4e1c\u8fb9\u5883", "\u5f90\u5dde", "\u9ec4\u6cb3\u6545\u9053", "\u8ba8\u4f10\u5f20\u7ee3", "\u79e6\u7687\u5b9d\u85cf", "\u527f\u706d\u9ec4\u5dfe", "\u5b5f\u6d25\u6e2f", "\u6d1b\u9633\u57ce\u5357", "\u8c2f\u53bf", "\u66f9\u9b4f\u8425\u5be8", ""},
                new String[]{"\u5c0f\u6c9b\u90ca\u5916", "\u7405\u740a", "\u957f\u5b89\u57ce\u5317", "\u6b66\u5173", "\u4f2a\u5e1d\u8881\u672f", "", "\u754c\u6865\u4e4b\u6218", "\u988d\u5ddd", "", "", ""},
                new String[]{"\u8292\u7800\u5c71", "\u957f\u5b89\u57ce\u897f", "\u957f\u5b89\u57ce", "\u957f\u5b89\u57ce\u4e1c", "\u7b95\u5c71", "\u6fee\u9633\u90ca\u5916", "\u5f90\u5dde\u90ca\u5916", "\u9648\u7559", "\u66f2\u9633", "", ""},
                new String[]{"\u8d5a\u57ce", "\u6f7c\u5173", "\u957f\u5b89\u57ce\u5357", "\u5bff\u6625\u57ce\u5916", "\u8bb8\u660c", "", "\u5bff\u9633", "\u9752\u5dde\u8fb9\u5883", "\u9752\u5dde\u5927\u9053", "", ""},
                new String[]{"", "\u98de\u5c06\u672b\u8def", "\u4e0b\u90b3\u90ca\u5916", "\u5357\u9633", "\u5bff\u6625", "", "", "", "", "", ""},
                new String[]{"", "\u767d\u9a6c\u89e3\u56f4", "\u8bb8\u7530", "\u5f90\u5dde\u5c0f\u5f84", "\u5ef6\u6d25", "", "", "", "", "", ""},
                new String[]{"", "", "\u8fc7\u5173\u65a9\u5c06", "\u8881\u7ecd\u5927\u5be8", "\u6a0a\u57ce", "\u5b98\u6e21", "", "", "", "", ""},
                new String[]{"", "\u5b98\u6e21\u4e4b\u6218", "\u4e2d\u5e90\u6e2f", "\u8944\u9633\u57ce\u5317", "\u4e4c\u5de2", "\u4ed3\u4ead", "", "", "", "", ""},
                new String[]{"\u571f\u5c71", "\u53e4\u57ce", "\u8944\u9633\u57ce\u897f", "\u8944\u9633\u57ce", "\u8944\u9633\u57ce\u4e1c", "\u6613\u5dde", "\u94dc\u96c0\u53f0", "\u5f53\u9633", "\u5357\u5f81\u5927\u9053", "", ""},
                new String[]{"\u6c5d\u5357", "\u65b0\u91ce", "\u7a70\u5c71", "\u8944\u9633\u57ce\u5357", "\u6c49\u6d25\u53e3", "\u8dc3\u9a6c\u6a80\u6eaa", "\u848b\u5e72\u76d7\u4e66", "\u5357\u90e1\u4e1c\u90ca", "\u5357\u90e1", "", ""},
                new String[]{"", "\u65b0\u91ce\u90ca\u5916", "\u5e7d\u9759\u7af9\u6797", "\u516b\u5366\u9635", "\u957f\u5742\u5761", "\u820c\u6218\u7fa4\u5112", "\u4e4c\u6797", "\u66f9\u519b\u6c34\u5be8", "\u8d4b\u8bd7\u53f0", "", ""},
                new String[]{"", "", "", "\u5367\u9f99\u5c97", "\u535a\u671b\u5761", "\u67f4\u6851", "\u5434\u519b\u6c34\u5be8", "", "\u6c49\u9633", "", ""},
                new String[]{"", "", "", "", "\u957f\u6c5f\u6e21\u53e3", "\u6c5f\u590f", "\u4e09\u6c5f\u53e3", "\u4e03\u661f\u575b", "\u6c5f\u9675\u57ce", "\u590f\u53e3\u6e2f", ""},
                new String[]{"", "", "", "", "", "", "", "", "\u534e\u5bb9\u9053", "\u8d64\u58c1", "\u8d64\u58c1\u4e4b\u6218"}};
        // Checked row by row, a cell here is 0 exactly where regionNames has an empty string, and
        // every named cell holds a nonzero value, some of them negative. Keep both grids at 17
        // rows of 11 cells and change them together so this stays true.
        byte[][] cellRows = new byte[17][];
        cellRows[0] = new byte[]{0, 0, 0, 0, 33, 31, 0, 0, 0, 0, 0};
        cellRows[1] = new byte[]{0, 0, 0, 33, 32, 12, 33, 61, 13, -20, 0};
        cellRows[2] = new byte[]{0, 0, 33, 20, 0, 0, 63, 73, 61, -60, 0};
        cellRows[3] = new byte[]{33, 13, 31, -31, -20, -42, 51, 61, 12, -30, 0};
        cellRows[4] = new byte[]{31, 22, 63, 63, -30, 0, -50, 31, 0, 0, 0};
        cellRows[5] = new byte[]{33, 63, 73, 63, 33, 32, 41, 13, 31, 0, 0};
        cellRows[6] = new byte[]{40, 63, 61, 52, 11, 0, 42, 32, 40, 0, 0};
        cellRows[7] = new byte[]{0, -11, 43, 32, 50, 0, 0, 0, 0, 0, 0};
        cellRows[8] = new byte[]{0, -60, 22, 22, 21, 0, 0, 0, 0, 0, 0};
        cellRows[9] = new byte[]{0, 0, -41, 33, 13, 51, 0, 0, 0, 0, 0};
        cellRows[10] = new byte[]{0, -32, 53, 63, 20, 31, 0, 0, 0, 0, 0};
        cellRows[11] = new byte[]{31, 23, 63, 73, 63, 32, 22, 22, 21, 0, 0};
        cellRows[12] = new byte[]{22, 13, 20, 63, 53, -60, -21, 23, 11, 0, 0};
        cellRows[13] = new byte[]{0, 22, 22, 31, -20, -72, 53, 52, 21, 0, 0};
        cellRows[14] = new byte[]{0, 0, 0, 42, 31, 53, 51, 0, 41, 0, 0};
        cellRows[15] = new byte[]{0, 0, 0, 0, 42, 12, 22, 22, 73, 20, 0};
        cellRows[16] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 22, 52, -50};
        worldMapCells = cellRows;
        // Eight identical rows of four bytes. qualityGlowFrames is not final, so rows can be
        // replaced at runtime.
        byte[][] glowRows = new byte[8][];
        glowRows[0] = new byte[]{1, 37, 0, 0};
        glowRows[1] = new byte[]{1, 37, 0, 0};
        glowRows[2] = new byte[]{1, 37, 0, 0};
        glowRows[3] = new byte[]{1, 37, 0, 0};
        glowRows[4] = new byte[]{1, 37, 0, 0};
        glowRows[5] = new byte[]{1, 37, 0, 0};
        glowRows[6] = new byte[]{1, 37, 0, 0};
        glowRows[7] = new byte[]{1, 37, 0, 0};
        qualityGlowFrames = glowRows;
        // Five entries, while qualityGlowFrames has eight rows, so the two tables do not line up
        // one-to-one by index.
        qualityNames = new String[]{"耐用的", "精良的", "优质的", "传奇的", "神话的"};
        // Two neighbouring pairs meet without a gap: ranges[4] ends at 475 and ranges[5] starts at
        // 476. Likewise ranges[27] starts at 2308, one past the 2307 that ends ranges[28].
        int[][] ranges = new int[50][];
        ranges[0] = new int[]{135, 135};
        ranges[1] = new int[]{149, 190};
        ranges[2] = new int[]{2198, 2198};
        ranges[3] = new int[]{2041, 2042};
        ranges[4] = new int[]{388, 475};
        ranges[5] = new int[]{476, 563};
        ranges[6] = new int[]{685, 685};
        ranges[7] = new int[]{2179, 2179};
        ranges[8] = new int[]{2183, 2187};
        ranges[9] = new int[]{2380, 2394};
        ranges[10] = new int[]{580, 584};
        ranges[11] = new int[]{591, 592};
        ranges[12] = new int[]{1349, 1350};
        ranges[13] = new int[]{2191, 2193};
        ranges[14] = new int[]{2367, 2370};
        ranges[15] = new int[]{2376, 2379};
        ranges[16] = new int[]{28, 28};
        ranges[17] = new int[]{1356, 1356};
        ranges[18] = new int[]{1978, 2005};
        ranges[19] = new int[]{2021, 2024};
        ranges[20] = new int[]{2336, 2336};
        ranges[21] = new int[]{2345, 2345};
        ranges[22] = new int[]{2342, 2342};
        ranges[23] = new int[]{45, 45};
        ranges[24] = new int[]{570, 571};
        ranges[25] = new int[]{2362, 2362};
        ranges[26] = new int[]{2055, 2055};
        ranges[27] = new int[]{2308, 2317};
        ranges[28] = new int[]{2208, 2307};
        ranges[29] = new int[]{1371, 1373};
        ranges[30] = new int[]{1374, 1374};
        ranges[31] = new int[]{1624, 1627};
        ranges[32] = new int[]{2343, 2344};
        ranges[33] = new int[]{2347, 2347};
        ranges[34] = new int[]{2404, 2431};
        ranges[35] = new int[]{2432, 2435};
        ranges[36] = new int[]{698, 700};
        ranges[37] = new int[]{1613, 1614};
        ranges[38] = new int[]{1567, 1567};
        ranges[39] = new int[]{1618, 1619};
        ranges[40] = new int[]{1620, 1621};
        ranges[41] = new int[]{1889, 1892};
        ranges[42] = new int[]{2045, 2045};
        ranges[43] = new int[]{2205, 2207};
        ranges[44] = new int[]{2330, 2331};
        ranges[45] = new int[]{2346, 2346};
        ranges[46] = new int[]{2395, 2403};
        ranges[47] = new int[]{2006, 2012};
        ranges[48] = new int[]{1564, 1565};
        ranges[49] = new int[]{1509, 1510};
        // Only the outer reference is final. Each inner pair can still be overwritten at runtime.
        idRanges = ranges;
    }
}
