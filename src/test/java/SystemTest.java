import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Account and system against the stand-in server, from the main menu as a player runs it: the
 * shortcut bar, combos, skills, settings, recharge, password, the anti-bot code, server notices
 * and logging out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemTest {

    static final String ROLE = "Cao";

    /** In the game, on the map: the first time as a new account, after a logout through the login form. */
    @Before
    public void onTheMap() throws Exception {
        if (Client.screen() == -100) {
            Client.enterGame("sys", ROLE);
        }
        Client.waitFor("no dialog", () -> !MainCanvas.dialogActive && MainCanvas.dialogList.isEmpty());
        if (MainCanvas.gameState != 4) {
            logIn();
        }
        while (Client.screen() != 0) {
            Client.press(-7);
        }
    }

    /** From the login menu with the account of the login form, the role and its first line. */
    static void logIn() throws Exception {
        Client.waitForScreen(186);
        GameAssets.gameCanvas.selected = 1;
        Client.press(-5);
        Client.waitForScreen(192);
        Client.press(-6);
        Client.waitForScreen(193);
        GameAssets.gameCanvas.cursorX = 0;
        GameAssets.gameCanvas.cursorY = 0;
        Client.press(-5);
        Client.waitForScreen(195);
        GameAssets.gameCanvas.selected = 0;
        Client.press(-5);
        Client.waitFor("the map", () -> MainCanvas.gameState == 4 && MainCanvas.gameSubState == 2 && Client.screen() == 0);
    }

    /** Opens the main menu by its key on the map (the right soft key) and fires on the named entry. */
    static void menu(String entry) throws Exception {
        Client.press(-7);
        Client.waitForScreen(1);
        int n = NpcTest.names(GameAssets.gameCanvas).indexOf(entry);
        // a page (right) at a time, then a row (down); the rows shown follow
        for (int i = 0; i < n / UiUtil.visibleRows; i++) {
            Client.press(-4);
        }
        for (int i = 0; i < n % UiUtil.visibleRows; i++) {
            Client.press(-2);
        }
        assertEquals(n, GameAssets.gameCanvas.selected);
        assertTrue(entry + " shown", Client.painted().contains(entry));
        Client.press(-5);
    }

    static void logOut() throws Exception {
        StandInServer.pushNotice(ROLE, -9, "\u518d\u89c1"); // 再见
        Client.waitFor("the logout", () -> MainCanvas.gameSession == null);
        Client.answerDialog(-6);
        Client.waitForScreen(186);
    }

    static String serverNotice() throws Exception {
        String text = Client.answerDialog(-6);
        Client.waitFor("the notice to close", () -> !MainCanvas.dialogActive);
        return text;
    }

    static boolean seen(int cmd, Object field) {
        synchronized (StandInServer.seen) {
            for (StandInWire.Request r : StandInServer.seen) {
                if (r.cmd == cmd && Arrays.asList(r.fields).contains(field)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean onBar(int action) {
        for (int[] row : GameAssets.shortcutActions) {
            for (int a : row) {
                if (a == action) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aShortcutPutOnAKeyIsKeptWithItsPageAndComesBackAtTheNextEntry() throws Exception {
        menu("\u952e"); // 键
        Client.waitForScreen(178);
        GameAssets.gameCanvas.cursorX = 1; // 任务, the second action
        GameAssets.gameCanvas.cursorY = 0;
        Thread.sleep(300);
        Client.press(53); // key 5
        int page = GameAssets.shortcutPage;
        assertEquals(2, GameAssets.shortcutActions[page][4]);
        assertEquals("<\u56fe\u6807218>\u4efb\u52a1", GameAssets.shortcutLabels[page][4]);
        Client.press(48); // key 0: the next page
        assertEquals((page + 1) % 3, GameAssets.shortcutPage);

        // a fresh start knows nothing; the record of the role's kind brings the bar back (107)
        logOut();
        for (int[] row : GameAssets.shortcutActions) {
            Arrays.fill(row, -1);
        }
        GameAssets.shortcutPage = 0;
        logIn();
        Client.waitFor("the bar", () -> GameAssets.shortcutActions[page][4] == 2);
        assertEquals((page + 1) % 3, GameAssets.shortcutPage);
    }

    @Test
    public void aComboIsNamedAndItsStepsAreSkillsOnKeys() throws Exception {
        // key 0 turns the bar to a page with a skill on it
        int skillKey = -1;
        for (int turn = 0; skillKey < 0; turn++) {
            int[] keys = GameAssets.shortcutActions[GameAssets.shortcutPage];
            for (int i = keys.length - 1; i >= 0; i--) {
                if (keys[i] >= 1000 && keys[i] < 1100) {
                    skillKey = i;
                }
            }
            if (skillKey < 0) {
                assertTrue("no page holds a skill", turn < 3);
                Client.press(48);
            }
        }
        int[] keys = GameAssets.shortcutActions[GameAssets.shortcutPage];
        menu("\u8fde\u7eed\u6280"); // 连续技
        Client.waitForScreen(205);
        GameAssets.gameCanvas.selected = 0;
        Client.press(-6);
        Client.type("\u731b\u653b"); // 猛攻
        assertEquals("\u731b\u653b", GameAssets.chainNames[0]);

        Client.press(-5);
        Client.waitForScreen(134);
        GameAssets.gameCanvas.selected = 1;
        Client.press(-5);
        Client.waitForScreen(139);
        Client.press(-5);
        Client.type(String.valueOf(skillKey + 1));
        Client.press(-6);
        Client.waitForScreen(134);
        assertEquals(keys[skillKey], GameAssets.slotValues[0][1]);
        assertEquals((skillKey + 1) + "\u952e", GameAssets.slotNames[0][1]);

        // record 3 keeps the combos (the game loads it on entry)
        GameAssets.slotValues[0][1] = 0;
        GameAssets.chainNames[0] = "";
        MainCanvas.loadRecord(3);
        assertEquals(keys[skillKey], GameAssets.slotValues[0][1]);
        assertEquals("\u731b\u653b", GameAssets.chainNames[0]);

        // a key that holds no skill makes no step
        int other = 0;
        while (keys[other] >= 1000 && keys[other] < 1100 || keys[other] == -1) {
            other++;
        }
        GameAssets.gameCanvas.selected = 2;
        Client.press(-5);
        Client.waitForScreen(139);
        Client.press(-5);
        Client.type(String.valueOf(other + 1));
        Client.press(-6);
        assertEquals(0, GameAssets.slotValues[0][2]);
    }

    @Test
    public void aSkillIsLearnedOnTheTreeAndGoesOnTheBar() throws Exception {
        menu("\u5b66\u4e60\u6280\u80fd"); // 学习技能
        Client.waitForScreen(16);
        Client.waitFor("the skills", () -> Hero.all.size() == StandInServer.SKILLS.length);
        GameAssets.gameCanvas.focusArea = Hero.all.indexOf(Hero.findById((byte) 1));
        Client.press(-5);
        Client.answerDialog(-6);
        Client.waitFor("the skill learned", () -> Hero.findById((byte) 1).level == 1);
        assertTrue(onBar(1001));
        // and the bar was saved with it, in the record of the role's kind
        for (int[] row : GameAssets.shortcutActions) {
            Arrays.fill(row, -1);
        }
        MainCanvas.loadRecord(6 + MainCanvas.localPlayer.getEquipInfo().profession);
        assertTrue(onBar(1001));

        // the server refuses a skill above the role's level
        GameAssets.gameCanvas.focusArea = Hero.all.indexOf(Hero.findById((byte) 6));
        Client.press(-5);
        Client.answerDialog(-6);
        String refused = serverNotice();
        assertTrue(refused, refused.startsWith("\u7b49\u7ea7\u4e0d\u591f")); // 等级不够
        assertEquals(0, Hero.findById((byte) 6).level);

        // without 战力 the client does not ask
        StandInServer.push(ROLE, 98, new StandInWire.Body().b(14).i(0).toBytes());
        Client.waitFor("no 战力", () -> Role.combatPower == 0);
        int asked = StandInServer.seen.size();
        Client.press(-5);
        // the refusal runs on the notice bar for a few frames only: watched from before the answer
        ItemTest.watchNotices();
        Client.answerDialog(-6);
        ItemTest.waitNotice("\u6218\u529b\u4e0d\u591f\uff01"); // 战力不够！
        Thread.sleep(1000);
        assertEquals(asked, StandInServer.seen.size());
        StandInServer.push(ROLE, 98, new StandInWire.Body().b(14).i(StandInServer.POWER).toBytes());
        Client.waitFor("战力", () -> Role.combatPower > 0);
    }

    @Test
    public void settingsChangeAtOnceAndAreKeptInRecord2() throws Exception {
        menu("\u8bbe\u7f6e"); // 设置
        Client.waitForScreen(183);
        // each row says what it sets: 聊天行数, 皮肤, 声音, 振动, 自动战斗
        assertTrue(NpcTest.text(UiUtil.listArea).matches("(?s).*\u804a\u5929\u884c\u6570.*\u76ae\u80a4.*\u58f0\u97f3.*\u632f\u52a8.*\u81ea\u52a8\u6218\u6597.*"));
        // auto battle, the last box, needs the mall's charm, which this role has not bought: the
        // press keeps it off and saves that in record 4, which held it on before
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("ZJOL2011", false);
        store.setRecord(4, new byte[] {1}, 0, 1);
        store.closeRecordStore();
        UiUtil.listArea.selectIndex = UiUtil.listArea.objs.size() - 1;
        Client.press(-5);
        MainCanvas.loadRecord(4);
        assertFalse(ActorManager.autoBattle);
        // the first box is flag 3, the minimap
        boolean minimap = MainCanvas.featureFlags[3];
        UiUtil.listArea.selectIndex = 0;
        Client.press(-5);
        assertEquals(!minimap, MainCanvas.featureFlags[3]);
        // boxes 5-8 are the chat lines 0-3
        UiUtil.listArea.selectIndex = 7;
        Client.press(-5);
        assertEquals(2, GameAssets.chatLineCount);
        assertEquals(2, UiUtil.messageArea.itemNum);

        MainCanvas.featureFlags[3] = minimap;
        GameAssets.chatLineCount = 1;
        MainCanvas.loadRecord(2);
        assertEquals(!minimap, MainCanvas.featureFlags[3]);
        assertEquals(2, GameAssets.chatLineCount);
        Client.waitFor("the flags sent", () -> !MainCanvas.actionPending);
    }

    @Test
    public void rechargeBySmsAndByCardIsAnsweredUnpaid() throws Exception {
        menu("\u5145\u503c\u5e2e\u52a9"); // 充值帮助
        assertEquals(StandInServer.RECHARGE_HELP, Client.answerDialog(-6));
        Client.waitFor("the SMS", () -> org.microemu.cldc.sms.Connection.lastAddress != null);

        Client.answerDialog(-6);
        Client.waitForScreen(197);
        Client.fill(UiUtil.listArea, 0, "123456");
        Client.fill(UiUtil.listArea, 1, "888");
        Client.press(-6);
        // the card goes with the login's code (reply 9), which the stand-in checks
        assertTrue(serverNotice().startsWith("\u5145\u503c\u672a\u5230\u8d26")); // 充值未到账
        assertTrue(seen(114, "123456"));
    }

    @Test
    public void thePasswordChangesWithTheOldOneOnly() throws Exception {
        menu("\u6e38\u620f\u5bc6\u7801"); // 游戏密码
        if (UiUtil.isSmallScreen()) {
            Client.waitForScreen(246);
            Client.fill(UiUtil.listArea, 0, "wrong");
            Client.press(-6);
            Client.waitForScreen(245);
        } else {
            Client.waitForScreen(208);
            Client.fill(UiUtil.listArea, 0, "wrong");
        }
        int first = UiUtil.isSmallScreen() ? 0 : 1;
        Client.fill(UiUtil.listArea, first, "newpass");
        Client.fill(UiUtil.listArea, first + 1, "newpass");
        Client.press(-6);
        assertTrue(serverNotice().startsWith("\u65e7\u5bc6\u7801\u9519\u8bef")); // 旧密码错误

        if (UiUtil.isSmallScreen()) {
            Client.press(-7);
            Client.waitForScreen(246);
        }
        Client.fill(UiUtil.listArea, 0, "secret");
        if (UiUtil.isSmallScreen()) {
            Client.press(-6);
            Client.waitForScreen(245);
        }
        Client.press(-6);
        assertTrue(serverNotice().startsWith("\u5bc6\u7801\u5df2\u4fee\u6539")); // 密码已修改
        assertEquals("newpass", Role.accountPassword);
        assertEquals("newpass", GameAssets.loginPassword);
    }

    @Test
    public void theAntiBotCodeIsTypedOnItsFormOrItsDialogAndThePromptCode() throws Exception {
        // the form: key # after the picture arrived (notice 113, then 196)
        String code = StandInServer.pushCode(ROLE);
        Client.waitFor("the picture", () -> GameAssets.captchaData != null);
        Client.press(35);
        Client.answerDialog(-6);
        Client.waitForScreen(196);
        assertNotNull(GameAssets.captchaImage);
        Client.fill(UiUtil.listArea, 0, "0000");
        Client.press(-6);
        assertTrue(serverNotice().startsWith("\u9a8c\u8bc1\u7801\u9519\u8bef")); // 验证码错误
        Client.fill(UiUtil.listArea, 0, code);
        Client.press(-6);
        assertTrue(serverNotice().startsWith("\u9a8c\u8bc1\u901a\u8fc7")); // 验证通过
        Client.press(-7);

        // the dialog (code entry)
        String next = StandInServer.pushCode(ROLE);
        Thread.sleep(3000);
        menu("\u9a8c\u8bc1\u7801"); // 验证码
        Client.waitFor("the code entry", () -> MainCanvas.dialogActive && MainCanvas.codeEntryMode);
        Client.press(-5);
        Client.type(next);
        Client.press(-6);
        assertFalse(MainCanvas.codeEntryMode);
        assertTrue(serverNotice().startsWith("\u9a8c\u8bc1\u901a\u8fc7"));

        // a prompt (120): its first answer asks for the role's code
        StandInServer.push(ROLE, 120, new StandInWire.Body().i(7).i(3).t("\u786e\u8ba4?").toBytes()); // 确认?
        Client.waitFor("the prompt", () -> MainCanvas.dialogActive);
        Client.press(49);
        Client.press(-5);
        Client.type("0");
        Client.press(-6);
        assertTrue(MainCanvas.dialogActive); // a wrong code keeps it; the keypad corrects it
        Client.press(-3);
        for (char digit : String.valueOf(MainCanvas.localPlayer.roleId % 10000).toCharArray()) {
            Client.press(digit);
        }
        Client.press(-6);
        Client.waitFor("the answer", () -> seen(120, 7) && seen(120, 1));
    }

    @Test
    public void serverNoticesReachThePlayerAndTheirAnswersGoBack() throws Exception {
        StandInServer.pushNotice(ROLE, -1, "\u6d88\u606f"); // 消息
        assertTrue(serverNotice().startsWith("\u6d88\u606f"));
        StandInServer.pushNotice(ROLE, -14, "\u95ee\u9898"); // 问题
        assertTrue(serverNotice().startsWith("\u95ee\u9898"));

        final String[] url = new String[1];
        org.microemu.app.ui.Message.addListener((level, title, text, thrown) -> url[0] = text);
        StandInServer.pushNotice(ROLE, -16, "http://www.gameserver.example/");
        Client.waitFor("the link", () -> url[0] != null && url[0].endsWith("http://www.gameserver.example/"));

        // a code the client does not know comes back
        StandInServer.pushNotice(ROLE, -5, "\u56de\u58f0"); // 回声
        Client.waitFor("the echo", () -> {
            synchronized (StandInServer.seen) {
                for (StandInWire.Request r : StandInServer.seen) {
                    if (r.cmd == 251 && new String((byte[]) r.fields[0], java.nio.charset.StandardCharsets.UTF_8).equals("\u56de\u58f0")) {
                        return true;
                    }
                }
            }
            return false;
        });

        // the exit notice closes the session and goes back to the login menu
        StandInServer.pushNotice(ROLE, -11, "\u7ef4\u62a4"); // 维护
        assertTrue(Client.answerDialog(-6).startsWith("\u7ef4\u62a4"));
        Client.waitForScreen(186);
    }
}
