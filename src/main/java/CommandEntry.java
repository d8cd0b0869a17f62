/*
 * Turns a map entry, identified by serial and kind, into a menu of numeric action codes and
 * carries out the code a player picks. buildActions fills actions once per load from the absolute
 * kind, describeAction maps a code to its label, and executeAction sends the chosen code to
 * screens, dialogs, events or server requests. As a packet handler, write sends serial and read
 * parses replies by message type into pendingItems, messages, actions or shared item lists. Lists
 * live in the static listCache keyed by serial, so refreshActions, read and reset work on the same
 * Vector. createState must run before markCompleted or updateState touch sessionState.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CommandEntry implements PacketHandler {

    /**
     * Labels for codes 67 and 68, read by describeAction at index code - 67.
     */
    private static String[] rankingNames = {
            "\u82f1\u96c4\u699c", "\u6076\u4eba\u699c"
    };

    /**
     * Indexed by code - 21 for codes 21 to 25, both for the label in describeAction and inside the
     * confirmation text in executeAction; the five entries match those five codes.
     */
    private static String[] corpsActionNames = {
            "\u9000\u51fa\u519b\u56e2", "\u89e3\u6563\u519b\u56e2", "\u5347\u7ea7\u519b\u56e2", "\u5c0f\u989d\u6350\u6b3e\u4e24\u5343", "\u5927\u989d\u6350\u6b3e\u4e00\u4e07"
    };

    /**
     * Indexed by code - 40 for codes 40 to 46, so its seven entries line up with the seven codes;
     * executeAction puts the same entry into its team-check and confirmation messages.
     */
    private static String[] eventNames = {
            "\u62dc\u5e08\u5b66\u827a", "\u7533\u8bf7\u7ed3\u5a5a", "\u7533\u8bf7\u79bb\u5a5a", "\u4e3e\u529e\u5a5a\u5bb4", "\u73ab\u7470\u4efb\u52a1", "\u5de7\u679c\u4efb\u52a1", "\u5b9a\u60c5\u4efb\u52a1"
    };

    /**
     * describeAction reads this at index code - 84 for codes 84 to 94, that is indexes 0 to 10.
     */
    final static String gemActionNames[] = {
            "\u5408\u6210\u6750\u6599", "\u94bb\u5b54\u6253\u6d1e", "\u9576\u5d4c\u5b9d\u77f3", "\u5206\u79bb\u5b9d\u77f3", "\u5f3a\u5316\u88c5\u5907", "\u5408\u6210\u5b9d\u77f3", "\u5347\u7ea7\u88c5\u5907", "\u7cbe\u70bc\u88c5\u5907", "\u5206\u89e3\u88c5\u5907", "\u666e\u901a\u4fee\u7406", "\u7279\u6b8a\u4fee\u7406",
            "\u5168\u8eab\u4fee\u7406", "\u70bc\u5316\u9a6c\u9b42"
    };

    /**
     * Key of this entry in listCache, sent as a short by write, passed to Quest.setState, and
     * compared with 0 in read for message 52.
     */
    public short serial;
    /**
     * May be negative: the absolute value chooses the menu in buildActions and the list request in
     * refreshActions, while a negative sign makes buildActions also queue message 41.
     */
    public byte kind;
    /**
     * Copied into both hp and maxHp of sessionState by createState.
     */
    public int hp;
    /**
     * Grid column used by createState both for placement and as the home column.
     */
    public byte col;
    public String title;
    public byte subType;
    /**
     * Grid row, paired with col in createState for placement and home position.
     */
    public byte row;
    /**
     * Set by buildActions so later calls return at once; reset clears it, and refreshActions calls
     * buildActions while it is false.
     */
    public boolean loaded;
    /**
     * Each element is an Object[] whose first slot is a Byte action code; entries with code 0
     * carry a Quest in the second slot, added by read for message 41.
     */
    public Vector actions;
    /**
     * -1 means no quest state; updateState and markCompleted set it to 0, 1 or 2 and copy the same
     * value into sessionState.subState.
     */
    public byte state = -1;
    /**
     * Filled by read for message 104 with Object[] {Byte 104, ServerNotice}; executeAction
     * requests it only while it is empty.
     */
    public Vector messages = new Vector();

    /**
     * The same Vector instance as the listCache value for serial once refreshActions stores it;
     * read fills it for messages 26, 34, 52, 83, 121 and 154.
     */
    public Vector pendingItems;

    public static Vector globalItems = new Vector();

    public static Dispatcher unitCache = new Dispatcher(16);

    /**
     * Maps Short(serial) to that entry's list, so a new CommandEntry with the same serial picks up
     * the cached list in buildActions until reset removes it.
     */
    public static Dispatcher listCache = new Dispatcher(32);

    public static Dispatcher tagCache = new Dispatcher(16);

    public static Vector linkedEntries = new Vector();

    /**
     * Eight names, indexed by code - 2 for codes 2 to 9, and by profession - 2 in describeAction
     * once a profession is set.
     */
    static final String professionNames[] = {
            "\u52c7\u5c06", "\u4e49\u58eb", "\u864e\u536b", "\u4eb2\u536b", "\u8c0b\u58eb", "\u519b\u5e08", "\u65b0\u804c\u4e1a", "\u65b0\u804c\u4e1a"
    };

    static Image smallIcons[], largeIcons[];

    /**
     * Null until createState runs; markCompleted, and updateState whenever actions is non-null,
     * write its subState.
     */
    UnitState sessionState;

    /**
     * Builds a fresh UnitState on each call, replacing any earlier one, and places it on the given
     * zone at row and col.
     */
    final void createState(TileMap zone) {
        sessionState = new UnitState();
        ActorManager.setActorType(sessionState, 2, serial, subType);
        sessionState.name = title;
        // The direction passed is whatever the new state holds after setActorType, so placement
        // does not change it.
        ActorManager.setGridPos(sessionState, row, col, sessionState.direction, zone);
        // The unit starts at full hp: hp and maxHp both take it.
        sessionState.hp = hp;
        sessionState.maxHp = hp;
        // The home cell is the same row and col used for placement, recording where the unit
        // started.
        sessionState.homeRow = row;
        sessionState.homeCol = col;
    }

    /**
     * Fills actions once per load: a kind-specific head, then the inquiry code 104, then 57 for
     * short account names. Calls after the first return at once until reset clears loaded; a
     * rebuild empties the existing Vector instead of allocating a new one.
     */
    public final void buildActions() {
        if (loaded)
            return;
        loaded = true;
        if (actions == null)
            actions = new Vector(16);
        else
            actions.removeAllElements();
        // Negative kinds share the menu of their positive value; the sign is checked again only at
        // the end, against kind itself.
        byte k = (byte) UiUtil.absValue(kind);

        // Kind 10 gets no kind-specific codes and no cached list, only the shared tail.
        if (k != 10) {
            // May be null when nothing has been requested yet; refreshActions is what fills the
            // cache.
            pendingItems = (Vector) listCache.get(new Short(serial));
            switch (k) {
                case 104:
                    // a plain inquiry entry offers only itself
                    actions.addElement(new Object[] { new Byte(k) });
                    // Returning here skips the shared tail, so kind 104 never gets code 57, and a
                    // kind of -104 never queues message 41.
                    return;
                default:
                    // Most kinds list their own code first; kind 81 does not, and kind 82 puts 81
                    // ahead of itself, so its menu starts 81, 82, 73, 75.
                    if (k != 81) {
                        if (k == 82) {
                            actions.addElement(new Object[] { new Byte((byte) 81) });
                            actions.addElement(new Object[] { new Byte(k) });
                        } else {
                            actions.addElement(new Object[] { new Byte(k) });
                        }
                    }
                    if (k == 20) {
                        actions.addElement(new Object[] { new Byte((byte) 66) });
                        actions.addElement(new Object[] { new Byte((byte) 24) });
                        actions.addElement(new Object[] { new Byte((byte) 25) });
                        actions.addElement(new Object[] { new Byte((byte) 23) });
                        actions.addElement(new Object[] { new Byte((byte) 33) });
                        actions.addElement(new Object[] { new Byte((byte) 38) });
                        actions.addElement(new Object[] { new Byte((byte) 81) });
                        actions.addElement(new Object[] { new Byte((byte) 21) });
                        actions.addElement(new Object[] { new Byte((byte) 22) });
                    } else if (k >= 26 && k <= 32) {
                        // Adds up to two lower tiers without going below 26. Kind 29: limit 26,
                        // tiers 28 and 27 pass, so the menu is 29, 28, 27, 87, 92. Kind 27: only
                        // 26 passes. Kind 26: the loop starts at 25 and adds nothing.
                        int limit = k - 3;
                        for (int tier = k - 1; tier > limit && tier >= 26; tier--)
                            actions.addElement(new Object[] { new Byte((byte) tier) });

                        actions.addElement(new Object[] { new Byte((byte) 87) });
                        actions.addElement(new Object[] { new Byte((byte) 92) });
                    } else if (k == 81) {
                        // Kind 81 has no own code at the head, so its list starts at 95.
                        actions.addElement(new Object[] { new Byte((byte) 95) });
                        actions.addElement(new Object[] { new Byte((byte) 97) });
                        actions.addElement(new Object[] { new Byte((byte) 82) });
                        actions.addElement(new Object[] { new Byte((byte) 74) });
                        actions.addElement(new Object[] { new Byte((byte) 76) });
                    } else if (k == 82) {
                        actions.addElement(new Object[] { new Byte((byte) 73) });
                        actions.addElement(new Object[] { new Byte((byte) 75) });
                    } else if (k == 83) {
                        // The offer depends on the player's level when the menu is built: above 10
                        // gives 110 and 111, otherwise 109. A level change shows only after reset
                        // and a rebuild, since loaded blocks earlier rebuilds.
                        if (MainCanvas.localPlayer.roleLevel > 10) {
                            actions.addElement(new Object[] { new Byte((byte) 110) });
                            actions.addElement(new Object[] { new Byte((byte) 111) });
                        } else {
                            actions.addElement(new Object[] { new Byte((byte) 109) });
                        }
                    } else if (k == 80) {
                        actions.addElement(new Object[] { new Byte((byte) 36) });
                        actions.addElement(new Object[] { new Byte((byte) 37) });
                        actions.addElement(new Object[] { new Byte((byte) 56) });
                        actions.addElement(new Object[] { new Byte((byte) 35) });
                    } else if (k == 40) {
                        actions.addElement(new Object[] { new Byte((byte) 39) });
                        actions.addElement(new Object[] { new Byte((byte) 60) });
                        actions.addElement(new Object[] { new Byte((byte) 61) });
                        actions.addElement(new Object[] { new Byte((byte) 62) });
                        actions.addElement(new Object[] { new Byte((byte) 63) });
                        actions.addElement(new Object[] { new Byte((byte) 64) });
                    } else if (k == 48) {
                        actions.addElement(new Object[] { new Byte((byte) 49) });
                        actions.addElement(new Object[] { new Byte((byte) 65) });
                    } else if (k == 41) {
                        actions.addElement(new Object[] { new Byte((byte) 43) });
                        actions.addElement(new Object[] { new Byte((byte) 44) });
                        actions.addElement(new Object[] { new Byte((byte) 45) });
                        actions.addElement(new Object[] { new Byte((byte) 46) });
                        actions.addElement(new Object[] { new Byte((byte) 42) });
                    } else if (k == 53) {
                        actions.addElement(new Object[] { new Byte((byte) 71) });
                        actions.addElement(new Object[] { new Byte((byte) 54) });
                        actions.addElement(new Object[] { new Byte((byte) 72) });
                        actions.addElement(new Object[] { new Byte((byte) 105) });
                        actions.addElement(new Object[] { new Byte((byte) 106) });
                        actions.addElement(new Object[] { new Byte((byte) 100) });
                    } else if (k == 55) {
                        actions.addElement(new Object[] { new Byte((byte) 71) });
                        actions.addElement(new Object[] { new Byte((byte) 72) });
                    } else if (k == 56) {
                        actions.addElement(new Object[] { new Byte((byte) 78) });
                        actions.addElement(new Object[] { new Byte((byte) 36) });
                        actions.addElement(new Object[] { new Byte((byte) 37) });
                    } else if (k == 58) {
                        actions.addElement(new Object[] { new Byte((byte) 59) });
                        actions.addElement(new Object[] { new Byte((byte) 70) });
                    } else if (k == 67) {
                        actions.addElement(new Object[] { new Byte((byte) 68) });
                        actions.addElement(new Object[] { new Byte((byte) 69) });
                        actions.addElement(new Object[] { new Byte((byte) 77) });
                        actions.addElement(new Object[] { new Byte((byte) 74) });
                    } else if (k == 84) {
                        actions.addElement(new Object[] { new Byte((byte) 90) });
                        actions.addElement(new Object[] { new Byte((byte) 91) });
                        actions.addElement(new Object[] { new Byte((byte) 89) });
                        actions.addElement(new Object[] { new Byte((byte) 85) });
                        actions.addElement(new Object[] { new Byte((byte) 86) });
                        actions.addElement(new Object[] { new Byte((byte) 88) });
                        actions.addElement(new Object[] { new Byte((byte) 102) });
                    } else if (k != 79 && k != 99) {
                        // Kinds 79 and 99, and any kind not matched above, end with just their own
                        // code before the tail.
                        if (k == 93) {
                            actions.addElement(new Object[] { new Byte((byte) 94) });
                            actions.addElement(new Object[] { new Byte((byte) 101) });
                        }
                    }
                    break;
            }
        }
        // Every built menu contains 104: it is added here for all kinds except 104, which added it
        // at the head.
        actions.addElement(new Object[] { new Byte((byte) 104) });
        // A name of fewer than three characters adds 57; accountName must be non-null here.
        if (Role.accountName.length() < 3)
            actions.addElement(new Object[] { new Byte((byte) 57) });
        // The reply to 41 appends quest entries with code 0 to actions and recalculates state, so
        // those quests follow the static codes in the menu.
        if (kind < 0)
            MainCanvas.gameSession.queue(this, 41);
    }

    /**
     * Asks the server for the entry's list when the cache holds none; once loaded it does not
     * rebuild actions.
     */
    public final void refreshActions() {
        // A first call builds the menu instead and sends no list request; the next call makes the
        // request.
        if (!loaded) {
            buildActions();
            return;
        }

        byte k = (byte) Math.abs(kind);
        // Kind 10 has neither a list nor a request.
        if (k == 10)
            return;

        pendingItems = (Vector) listCache.get(new Short(serial));

        // A cached non-empty list stops a second request; an empty one, including one stored
        // before a reply arrived, sends again.
        if (pendingItems == null || pendingItems.size() == 0) {
            // request the item list from the server for kinds that show one
            int cmd = -1;
            // Kinds 20 and 47 ask with 34, 53 and 121 with 154 and 119 with 121. Kinds 50, 52, 83
            // and 104 use their own code; others request nothing.
            switch (k) {
                case 20:
                case 47:
                    cmd = 34;
                    break;

                case 50:
                case 52:
                case 83:
                case 104:
                    // Here the request code equals the kind, e.g. kind 83 asks with 83, whose
                    // reply read appends as name, map id and fare triples.
                    cmd = k;
                    break;

                case 53:
                case 121:
                    cmd = 154;
                    break;

                case 119:
                    cmd = 121;
                    break;

                default:
                    break;
            }
            if (cmd != -1) {
                if (pendingItems == null)
                    pendingItems = new Vector();
                // The list is cached before the request goes out, so read fills this same
                // Vector in place. The cases that add without a null check rely on it being
                // non-null.
                listCache.put(new Short(serial), pendingItems);
                MainCanvas.gameSession.queue(this, cmd);
            }
        }
    }

    /**
     * Needs sessionState from createState. The parameter is not used.
     */
    public final void markCompleted(byte k) {
        // 2 is the same value updateState gives when a quest has status 2, so the entry and its
        // unit show that state until updateState runs again.
        state = 2;
        sessionState.subState = 2;
    }

    public final void updateState() {
        if (actions == null)
            return;
        int size;

        if ((size = actions.size()) == 0)
            state = -1;
        // Precedence is 2, then 0, then 1, then -1: a status-2 quest returns at once, a 0-group
        // status overwrites 1, and 1 is taken only while nothing was found. Statuses 1 then 3 give
        // 0; 3 then 1 also give 0; 8 alone gives 1.
        byte result = -1;
        for (int i = 0; i < size; i++) {
            Object o[] = (Object[]) actions.elementAt(i);
            byte k = ((Byte) o[0]).byteValue();
            // Only quest entries count; menu codes are skipped.
            if (k == 0) {
                Quest q = (Quest) o[1];
                if (q.status == 2) {
                    sessionState.subState = result = 2;
                    state = result;
                    return;
                }
                if (q.status == 3 || q.status == 0 || q.status == 6 || q.status == 7)
                    result = 0;
                else
                if ((q.status == 1 || q.status == 8 || q.status == 10) && result == -1)
                    result = 1;
            }
        }
        // An empty or quest-free list reaches here with -1, clearing any earlier state.
        sessionState.subState = result;
        state = result;
    }

    /**
     * idx must lie inside actions; only an empty list is caught, giving false, while any other
     * index, including one with an unknown code, returns true. Event 0 is posted first, even when
     * the list is empty.
     */
    public final boolean executeAction(int idx) {
        MainCanvas.postEvent(null, 0);

        if (actions.size() <= 0)
            return false;
        Object o[] = (Object[]) actions.elementAt(idx);
        byte k = ((Byte) o[0]).byteValue();

        switch (k) {
            case 0: {
                Quest q = (Quest) o[1];
                ActionBarManager.openScreen(23, q);
                // Opening a status-2 quest calls Quest.setState with 1 and this entry's serial.
                if (q.status == 2)
                    Quest.setState(q, 1, serial);
                break;
            }

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Offered only while profession is below 2. It stores -k, e.g. code 5 stores -5,
                // which still counts as below 2 here and in describeAction; the text uses
                // professionNames[k - 2], index 3 for code 5.
                if (MainCanvas.localPlayer.getEquipInfo().profession < 2) {
                    MainCanvas.localPlayer.getEquipInfo().profession = (byte) (-k);
                    MainCanvas.enqueueDialog(58, -1, "\u53ea\u80fd\u9009\u62e9\u4e00\u79cd\u804c\u4e1a\uff01\u4f60\u613f\u610f\u5b66\u4e60<\u989c\u82721192FF>" + professionNames[k - 2] + "<\u989c\u8272ffffff>\u6280\u80fd\u5417?", 1);
                }
                break;

            case 20:
                GameAssets.footer = "";
                ActionBarManager.openScreen(139, new Object[] {
                        new int[] { -20, 29 }, "\u519b\u56e2\u540d\u79f0\uff1a"
                });
                break;

            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // The dialog value k - 20 runs 1 to 5 for codes 21 to 25; code 33 sends 6 to the
                // same dialog 33, so all six stay distinct.
                MainCanvas.enqueueDialog(33, k - 20, "\u60a8\u8981 " + corpsActionNames[k - 21] + " \u5417\uff1f", 1);
                break;

            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32: {
                Recipe recipe = new Recipe();
                // Code 26 asks for tier 15, 29 for 45 and 32 for 75.
                recipe.tier = (byte) (15 + (k - 26) * 10);
                // The shared craftable list is emptied before request 130 goes out, so screen 221
                // starts without an earlier tier's entries.
                Recipe.craftable.removeAllElements();
                MainCanvas.gameSession.send(recipe, 130);
                ActionBarManager.openScreen(221, null);
                break;
            }

            case 33:
                MainCanvas.enqueueDialog(33, 6, "\u60a8\u8981\u4e0a\u7f34\u82f1\u96c4\u5e16\u5417\uff1f", 1);
                break;

            case 35:
                ActionBarManager.openScreen(136, null);
                break;

            case 36:
                ActionBarManager.resetStateFields();
                ActionBarManager.resetTextState();
                ActionBarManager.openScreen(18, null);
                break;

            case 37:
                ActionBarManager.resetStateFields();
                ActionBarManager.resetTextState();
                ActionBarManager.openScreen(103, null);
                break;

            case 38:
                DataStore.entries.removeAllElements();
                MainCanvas.postEvent(null, 145);
                ActionBarManager.openScreen(226, null);
                break;

            case 39:
                MainCanvas.enqueueDialog(27, 10, "\u60a8\u8981\u8fdb\u884c\u63d0\u5347\u5e08\u7236\u8d44\u8d28\u5417\uff1f", 1);
                break;

            case 40:
                // Code 40 first checks roleLevel, then shares the team check with 41 and 44 to 46.
                // Code 42 skips both checks.
                if (MainCanvas.localPlayer.roleLevel > 10) {
                    MainCanvas.enqueueDialog(-1, 1, "\u62dc\u5e08\u5b66\u827a\u7b49\u7ea7\u5fc5\u987b\u5c0f\u4e8e10\u7ea7!", -1);
                    break;
                }
                // falls through to the team check
            case 41:
            case 44:
            case 45:
            case 46:
                if (!Role.playerState.inTeam) {
                    // Code 41 shows eventNames[1]; this team check also stops code 40 once its
                    // level check passes.
                    MainCanvas.enqueueDialog(-1, 1, "\u5fc5\u987b\u7ec4\u961f\u624d\u80fd " + eventNames[k - 40], -1);
                    break;
                }
                // falls through to the confirmation
            case 42:
                // Dialog 27 gets k - 37, that is 3 to 9 for codes 40 to 46, which stays clear of
                // the 10 that code 39 sends to the same dialog.
                MainCanvas.enqueueDialog(27, k - 37, "\u60a8\u8981\u8fdb\u884c " + eventNames[k - 40] + " \u5417\uff1f", 1);
                break;

            case 43:
                // Code 43 posts event 27 with 6 directly, with no team check and no confirmation.
                MainCanvas.postEvent(new int[] { k - 37, 1 }, 27);
                break;

            case 47:
            case 66:
                // Codes 47 and 66 show the list from request 34, which refreshActions sends for
                // kinds 20 and 47; nothing opens while pendingItems is null.
                if (pendingItems != null)
                    ActionBarManager.openScreen(147, pendingItems);
                break;

            case 48:
                // Event 138 with -3 is the same pair that code 58 hands to its input screen, so
                // codes 48, 49, 59 and 70 send fixed strings down that path.
                MainCanvas.postEvent(new Object[] { new Integer(-3), "sgsc" }, 138);
                break;

            case 49:
                MainCanvas.postEvent(new Object[] { new Integer(-3), "sgcj" }, 138);
                break;

            case 50:
                ActionBarManager.openScreen(95, null);
                try {
                    // Blocks the calling thread for 50 ms after screen 95 opens; an interrupt is
                    // swallowed.
                    Thread.sleep(50L);
                }
                catch (Exception ignored) {
                }
                break;

            case 52:
                if (pendingItems != null) {
                    int count = pendingItems.size();
                    for (int i = 0; i < count; i++) {
                        ItemEntry item = (ItemEntry) pendingItems.elementAt(i);
                        // Every entry must be an ItemEntry. The type is forced to 99 before
                        // merging, matching the value read gives kind 52 entries.
                        item.type = 99;
                    }
                    // The canvas is replaced by a new screen 125 built over the list; nothing
                    // happens while the list is null.
                    GameAssets.gameCanvas = ActionBarManager.newScreen(GameAssets.gameCanvas, pendingItems, 125);
                }
                break;

            case 53:
            case 54:
                // Codes 53 and 54 post 0 and 1 to event 139; code 105 posts 2 to the same event.
                MainCanvas.postEvent(new Integer(k - 53), 139);
                break;

            case 55:
                // Codes 55, 100 and 106 post 6, 5 and 7 to event 99 before opening their screens.
                MainCanvas.postEvent(new Integer(6), 99);
                ActionBarManager.openScreen(17, null);
                break;

            case 56:
                MainCanvas.postEvent(null, 111);
                ActionBarManager.openScreen(126, null);
                break;

            case 58:
                GameAssets.footer = "";
                ActionBarManager.openScreen(139, new Object[] {
                        new int[] { -3, 138 }, "\u8f93\u5165\u63a8\u8350\u4eba\u7f16\u53f7\uff1a"
                });
                break;

            case 59:
                MainCanvas.postEvent(new Object[] { new Integer(-3), "sgb" }, 138);
                break;

            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
                // Codes 60 to 65 post 0 to 5 to event 57; codes 109 to 111 post 7 to 9 to the same
                // event, so the ranges do not overlap.
                MainCanvas.postEvent(new Byte((byte) (k - 60)), 57);
                break;

            case 67:
            case 68:
                // Code 67 opens screen 145 with 7, and code 68 opens 146 with 8.
                ActionBarManager.openScreen(145 + (k - 67), new Integer(k - 67 + 7));
                break;

            case 69:
                ActionBarManager.openScreen(30, null);
                break;

            case 70:
                MainCanvas.postEvent(new Object[] { new Integer(-3), "sgr" }, 138);
                break;

            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
                // Codes 71 to 76 post 1 to 6 to event 122, and code 107 posts 7.
                MainCanvas.postEvent(new Byte((byte) (k - 70)), 122);
                break;

            case 77: {
                // The second slot stays 0.
                int args[] = new int[2];
                args[0] = 4;
                MainCanvas.postEvent(args, 117);
                break;
            }

            case 78: {
                // Builds a throwaway entry with serial -2 and kind 104. Because loaded is preset,
                // refreshActions skips buildActions, leaves actions null and, while the cache for
                // -2 is empty, queues 104. read fills messages for 104, not the list, so each use
                // of code 78 queues again.
                CommandEntry notice = new CommandEntry();
                notice.serial = -2;
                notice.title = "\u516c\u544a";
                notice.kind = 104;
                notice.col = -100;
                notice.loaded = true;
                notice.refreshActions();
                ActionBarManager.openScreen(148, notice);
                break;
            }

            case 79: {
                int args[] = new int[3];
                // The other two slots stay 0; goBack runs after the event is posted.
                args[0] = -1;
                MainCanvas.postEvent(args, 135);
                ActionBarManager.goBack();
                break;
            }

            case 80:
                ActionBarManager.openScreen(135, null);
                MainCanvas.postEvent(null, 89);
                break;

            case 81:
                // pageStart is set back to 0 before the search input opens.
                MainCanvas.pageStart = 0;
                GameAssets.footer = "";
                ActionBarManager.openScreen(139, new Object[] {
                        new int[] { -30, 38 }, "\u519b\u56e2\u540d\u79f0\uff1a"
                });
                break;

            case 82:
                MainCanvas.postEvent(new Integer(0), 87);
                break;

            case 83:
                // GameAssets.gameCanvas.data must already hold an Object[] with at least two
                // elements, or the cast or index throws.
                ActionBarManager.openScreen(210, ((Object[]) GameAssets.gameCanvas.data)[1]);
                break;

            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
                // Codes 84 to 94 open screen 158 with 0 to 10, and code 102 with 12.
                ActionBarManager.openScreen(158, new Integer(k - 84));
                break;

            case 95:
            case 97:
            case 98:
                // Codes 95, 97 and 98 post the loaded map id to events 140, 142 and 143; only 97
                // also opens screen 238.
                MainCanvas.postEvent(new Short(MainCanvas.loadedMapId), k + 140 - 95);
                if (k == 97)
                    ActionBarManager.openScreen(238, null);
                break;

            case 99:
                MainCanvas.postEvent(new Short(serial), 144);
                break;

            case 100:
                MainCanvas.postEvent(new Integer(5), 99);
                ActionBarManager.openScreen(137, null);
                break;

            case 101:
                MainCanvas.enqueueDialog(1248, -1, "\u662f\u5426\u4fee\u7406\u4f60\u8eab\u4e0a\u7a7f\u7684\u6240\u6709\u88c5\u5907?", 1);
                break;

            case 102:
                ActionBarManager.openScreen(158, new Integer(12));
                break;

            case 104:
                // The screen opens at once with this entry; the request goes out only when no
                // messages are held, and read for 104 fills them later.
                if (messages.isEmpty())
                    MainCanvas.gameSession.send(this, 104);
                ActionBarManager.openScreen(138, this);
                break;

            case 105:
                MainCanvas.postEvent(new Integer(2), 139);
                break;

            case 106:
                MainCanvas.postEvent(new Integer(7), 99);
                ActionBarManager.openScreen(17, null);
                break;

            case 107:
                MainCanvas.postEvent(new Byte((byte) 7), 122);
                break;

            case 109:
            case 110:
            case 111:
                MainCanvas.postEvent(new Byte((byte) (k + 6 - 108)), 57);
                break;

            case 119:
                if (pendingItems != null)
                    ActionBarManager.openScreen(141, pendingItems);
                break;

            case 120:
                ActionBarManager.openScreen(144, null);
                // Quiz entries and the list area are cleared before event 124 is posted.
                MainCanvas.quizEntries.removeAllElements();
                UiUtil.listArea.resetState();
                UiUtil.listArea.resetScroll();
                MainCanvas.postEvent(null, 124);
                break;

            case 121:
                if (pendingItems != null)
                    ActionBarManager.openScreen(256, pendingItems);
                break;

            default:
                break;
        }
        // Unknown codes reach here through the default case and still return true.
        return true;
    }

    /**
     * Returns "" for codes with no label. The switch uses the absolute value, but the array
     * indexes are computed from code.
     */
    public static String describeAction(int code) {
        String s = "";
        byte k = (byte) UiUtil.absValue(code);
        switch (k) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // The label follows the player's profession: below 2 it names the profession of
                // code - 2, otherwise the one already chosen, e.g. profession 4 names
                // professionNames[2].
                if (MainCanvas.localPlayer.getEquipInfo().profession < 2)
                    s = new StringBuffer().append("\u52a0\u5165").append(professionNames[code - 2]).append("\u5b66\u4e60\u6280\u80fd").toString();
                else
                    s = new StringBuffer().append("\u4f60\u5df2\u52a0\u5165").append(professionNames[MainCanvas.localPlayer.getEquipInfo().profession - 2]).append("\uff01").toString();
                break;

            case 20:
                s = "\u7ec4\u5efa\u519b\u56e2";
                break;

            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // Code 21 gives entry 0 and 25 gives entry 4.
                s = corpsActionNames[code - 21];
                break;

            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                // Uses the same 15 + (code - 26) * 10 tier formula as executeAction; the two must
                // change together.
                s = new StringBuffer().append("\u6253\u9020").append(15 + (code - 26) * 10).append("\u7ea7\u88c5\u5907").toString();
                break;

            case 33:
                s = "\u653b\u57ce\u82f1\u96c4\u5e16";
                break;

            case 35:
                s = "\u6392\u884c\u699c";
                break;

            case 36:
                s = "\u7ade\u62cd";
                break;

            case 37:
                s = "\u62cd\u5356";
                break;

            case 38:
                s = "\u519b\u56e2\u76df\u53cb";
                break;

            case 39:
                s = "\u63d0\u5347\u5e08\u7236\u8d44\u8d28";
                break;

            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                // Codes 40 to 46 give entries 0 to 6.
                s = eventNames[code - 40];
                break;

            case 47:
                s = "\u8dd1\u73af\u4efb\u52a1";
                break;

            case 48:
                s = "\u65b0\u90ce\u4e0a\u83dc";
                break;

            case 49:
                s = "\u65b0\u5a18\u62bd\u5956";
                break;

            case 50:
                s = "\u6253\u5f00\u5e93\u623f";
                break;

            case 52:
                s = "\u4ea4\u6613\u4e70\u5356";
                break;

            case 53:
                s = "\u804c\u4e1a\u6392\u540d\u8d5b";
                break;

            case 54:
                s = "\u5206\u6bb5\u64c2\u53f0\u8d5b";
                break;

            case 55:
                s = "\u5f53\u524d\u79ef\u5206";
                break;

            case 56:
                s = "\u91d1\u5e02";
                break;

            case 57:
                s = "\u514d\u8d39\u6ce8\u518c";
                break;

            case 58:
                s = "\u6307\u5b9a\u63a8\u8350\u4eba";
                break;

            case 59:
                s = "\u83b7\u53d6\u81ea\u5df1\u7f16\u53f7";
                break;

            case 60:
                s = "\u67e5\u770b\u5956\u52b1";
                break;

            case 61:
                s = "\u6bcf\u7ea7\u9b45\u529b\u5956\u52b1";
                break;

            case 62:
                s = "\u6bcf\u7ea7\u7ecf\u9a8c\u5956\u52b1";
                break;

            case 63:
                s = "20\u7ea7\u6210\u957f\u5956";
                break;

            case 64:
                s = "30\u7ea7\u51fa\u5e08\u5956";
                break;

            case 65:
                s = "\u559c\u7cd6\u5151\u6362";
                break;

            case 66:
                s = "\u519b\u56e2\u4efb\u52a1";
                break;

            case 67:
            case 68:
                // 67 gives the first name and 68 the second.
                s = rankingNames[code - 67];
                break;

            case 69:
                s = "\u4ec7\u4eba\u699c";
                break;

            case 70:
                s = "\u7b49\u7ea7\u6c47\u62a5";
                break;

            case 71:
                s = "\u6392\u540d\u8d5b\u5956\u52b1";
                break;

            case 72:
                s = "\u64c2\u53f0\u8d5b\u5956\u52b1";
                break;

            case 73:
                s = "\u56e2\u6218\u5956\u52b1";
                break;

            case 74:
                s = "\u653b\u57ce\u5956\u52b1";
                break;

            case 75:
                s = "\u519b\u529f\u79f0\u53f7";
                break;

            case 76:
                s = "\u57ce\u4e3b\u6bcf\u65e5\u5956\u52b1";
                break;

            case 77:
                s = "\u6d17\u7ea2\u84dd\u540d";
                break;

            case 78:
                s = "\u516c\u544a";
                break;

            case 79:
                s = "\u4e09\u56fd\u8003\u8bd5";
                break;

            case 80:
                s = "\u516c\u544a\u67e5\u770b";
                break;

            case 81:
                s = "\u641c\u7d22\u519b\u56e2";
                break;

            case 82:
                s = "\u8fdb\u5165\u6218\u573a";
                break;

            case 83:
                s = "\u9a7f\u7ad9\u5217\u8868";
                break;

            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
                // Code 84 gives entry 0 and 94 gives entry 10.
                s = gemActionNames[code - 84];
                break;

            case 95:
                s = "\u653b\u57ce\u7533\u8bf7";
                break;

            case 97:
                s = "\u653b\u57ce\u72b6\u51b5";
                break;

            case 98:
                s = "\u53d1\u52a8\u4e89\u593a\u6218";
                break;

            case 99:
                s = "\u4e0a\u7f34\u519b\u7cae";
                break;

            case 100:
                s = "\u82f1\u96c4\u699c";
                break;

            case 101:
                s = "\u5168\u8eab\u4fee\u7406";
                break;

            case 102:
                s = "\u70bc\u5316\u9a6c\u9b42";
                break;

            case 104:
                s = "\u8be2\u95ee";
                break;

            case 105:
                s = "\u6bd4\u6b66\u5927\u4f1a";
                break;

            case 106:
                s = "\u6bd4\u6b66\u5bf9\u6218\u8868";
                break;

            case 107:
                s = "\u6bd4\u6b66\u5956\u52b1";
                break;

            case 109:
                s = "\u9886\u53d6\u9a6c\u9b42";
                break;

            case 110:
                s = "\u6218\u9a6c\u5347\u7ea7";
                break;

            case 111:
                s = "\u6218\u9a6c\u8fdb\u6bb5";
                break;

            case 119:
                s = "\u5151\u6362\u5217\u8868";
                break;

            case 120:
                s = "\u6709\u5956\u7ade\u731c";
                break;

            case 121:
                s = "\u4f63\u5175\u7ea6\u6218\u8d5b";
                break;

            default:
                break;
        }

        // Codes 0, 34, 51, 96, 103, 108 and any others without a case return the empty string set
        // at the start.
        return s;
    }

    /**
     * Drops this entry's list from listCache and clears loaded, so the next buildActions or
     * refreshActions rebuilds the menu, emptying the existing actions Vector, and a later refresh
     * requests the list again.
     */
    public final void reset(boolean force) {
        loaded = false;
        listCache.remove(new Short(serial));
        pendingItems = null;
    }

    /**
     * Every message except 50 and 154 carries serial as a two-byte short; those two send nothing
     * from this entry.
     */
    public final void write(int msgType, DataOutputStream dos) {
        try {
            if (msgType != 50 && msgType != 154)
                dos.writeShort(serial);
        } catch (Throwable thrown) {
            // rethrow never returns normally; the throw here only ends this path.
            throw rethrow(thrown);
        }
    }

    /**
     * Counts are read with dis.read(), one unsigned byte, so lists hold 0 to 255 entries; at end
     * of stream it gives -1 and the loop adds nothing.
     */
    public final void read(int msgType, DataInputStream dis) {
        try {
            switch (msgType) {
                case 26: {
                    int count = dis.read();
                    // Message 26 creates its own Vector if none exists; that new Vector is not put
                    // into listCache.
                    if (pendingItems == null)
                        pendingItems = new Vector();
                    else
                        pendingItems.removeAllElements();
                    for (int i = 0; i < count; i++) {
                        Hero h = new Hero();
                        h.read(msgType, dis);
                        pendingItems.addElement(h);
                    }
                    return;
                }

                case 34: {
                    int count = dis.read();
                    pendingItems.removeAllElements();
                    for (int i = 0; i < count; i++) {
                        Quest quest = new Quest();
                        quest.questId = dis.readShort();
                        quest.title = MainCanvas.readString(dis);
                        quest.description = MainCanvas.readString(dis);
                        pendingItems.addElement(quest);
                        // Each quest is marked with status 18 and its description set as the view
                        // text.
                        quest.status = 18;
                        quest.view.setText(quest.description);
                    }
                    // When screen 147, opened by codes 47 and 66, is showing, it is pointed at the
                    // new list and its stage reset to 0; otherwise only pendingItems changes.
                    if (GameAssets.gameCanvas.screenId == 147) {
                        GameAssets.gameCanvas.stage = 0;
                        GameAssets.gameCanvas.data = pendingItems;
                        return;
                    }
                    break;
                }

                case 41: {
                    int count = dis.read();
                    for (int i = 0; i < count; i++) {
                        Quest q = new Quest();
                        // Each quest is preceded by a byte, which is passed to Quest.read as its
                        // message type.
                        q.read(dis.read(), dis);
                        // reuse the known quest instance where one exists
                        if (q.status != 0 && q.status != 6) {
                            // Quests with other statuses are swapped for the matching instance in
                            // Quest.instances, found by indexOf, and skipped when there is none;
                            // statuses 0 and 6 keep the new object.
                            int idx;
                            if ((idx = Quest.instances.indexOf(q)) < 0)
                                continue;
                            q = (Quest) Quest.instances.elementAt(idx);
                        }
                        // actions must already exist, as buildActions creates it before queuing
                        // 41.
                        actions.addElement(new Object[] { new Byte((byte) 0), q });
                    }
                    // The new quest entries at once update state and the unit's subState.
                    updateState();
                    return;
                }

                case 50: {
                    // Fills the shared Item.storageItems, not this entry's list; matching
                    // write, the request carries no serial.
                    Item.storageItems.removeAllElements();
                    // Per entry: int id, string name, byte subtype, byte count, int price.
                    int count = dis.read();
                    for (int i = 0; i < count; i++) {
                        ItemEntry entry = new ItemEntry();
                        entry.item = new Item();
                        entry.item.id = dis.readInt();
                        entry.item.name = MainCanvas.readString(dis);
                        entry.item.subtype = dis.readByte();
                        entry.count = dis.readByte();
                        entry.item.price = dis.readInt();
                        Item.storageItems.addElement(entry);
                    }
                    return;
                }

                case 52: {
                    int count = dis.read();
                    for (int i = 0; i < count; i++) {
                        ItemEntry item = new ItemEntry();
                        item.item = new Item();
                        // 99 is the type executeAction also forces for code 52.
                        item.type = 99;
                        item.item.id = dis.readInt();
                        item.item.name = MainCanvas.readString(dis);
                        item.item.subtype = dis.readByte();
                        item.item.category = dis.readByte();
                        // The mask keeps the short unsigned: -1 becomes 65535.
                        item.item.flags = 0xffff & dis.readShort();
                        // Serial 0 routes items to the shared portable-shop list; any other serial needs
                        // pendingItems non-null.
                        if (serial == 0)
                            Item.portableShopGoods.addElement(item);
                        else
                            pendingItems.addElement(item);
                    }
                    return;
                }

                case 83: {
                    int itemCount = dis.read();
                    for (int i = 0; i < itemCount; i++) {
                        String name = MainCanvas.readString(dis);
                        short mapId = dis.readShort();
                        short fare = dis.readShort();
                        // Entries are appended without clearing, so this relies on refreshActions
                        // sending 83 only while the list is empty.
                        pendingItems.addElement(new Object[] {
                                name, new Short(mapId), new Short(fare)
                        });
                    }
                    return;
                }

                case 104: {
                    messages.removeAllElements();
                    int msgCount = dis.read();
                    for (int i = 0; i < msgCount; i++) {
                        int senderId = dis.readInt();
                        // Names are numbered from 1, giving 1.name, 2.name and so on.
                        String senderName = new StringBuffer().append(i + 1).append(".").append(MainCanvas.readString(dis)).toString();
                        ServerNotice notice = new ServerNotice(senderId, senderName);
                        // Code 104 gives messages the same Object[] shape as actions.
                        messages.addElement(new Object[] {
                            new Byte((byte) 104), notice
                        });
                    }
                    return;
                }

                case 121: {
                    int count = dis.read();
                    if (pendingItems == null)
                        pendingItems = new Vector();
                    else
                        pendingItems.removeAllElements();
                    for (int i = 0; i < count; i++) {
                        // Per entry: int id, string name, then a string stored as the notice text.
                        int id = dis.readInt();
                        String name = MainCanvas.readString(dis);
                        String key = MainCanvas.readString(dis);
                        ServerNotice notice = new ServerNotice(id, name);
                        notice.text = key;
                        pendingItems.addElement(notice);
                    }
                    return;
                }

                case 154: {
                    int count = dis.read();
                    if (pendingItems == null)
                        pendingItems = new Vector();
                    else
                        pendingItems.removeAllElements();
                    for (int i = 0; i < count; i++) {
                        String name = MainCanvas.readString(dis);
                        // This local kind shadows the field; the field keeps its value.
                        byte kind = dis.readByte();
                        byte level = dis.readByte();
                        // Each entry is {name, byte[] {kind, level}}.
                        Object item[] = {
                            name, new byte[] { kind, level }
                        };
                        pendingItems.addElement(item);
                    }
                    // 256 is the command executeAction uses to show this list; the filled list is
                    // handed to the canvas, as for 147.
                    if (GameAssets.gameCanvas.screenId == 256) {
                        GameAssets.gameCanvas.stage = 0;
                        GameAssets.gameCanvas.data = pendingItems;
                    }
                    break;
                }

                default:
                    break;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Passes checked stream exceptions on without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable propagates
        // unchanged; call sites let T be inferred as an unchecked type, so no throws clause is
        // needed.
        throw (T) thrown;
    }
}
