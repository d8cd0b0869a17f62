import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * People against the stand-in server, one player in the game from the start: chat, mail, friends,
 * team, legion, the player menu and the info screens, duels, nearby players, the siege. The other
 * player is the stand-in's own (StandInServer.bot), online on the same map. The map's keys (42
 * chat, -5 on a player) are opened here with openScreen as those keys do.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PeopleTest {

    /**
     * Only the first enter() logs in; every later test reuses that session and role.
     */
    private static boolean entered;

    /**
     * Presses back (-7) at most ten times, so a screen that never closes ends in the failed
     * assert, not an endless loop; the assert message names the open dialog and the pending action
     * to show what blocked the way.
     */
    private static void enter() throws Exception {
        if (!entered) {
            entered = true;
            Client.enterGame("people", "Zhang");
        }
        for (int i = 0; i < 10 && Client.screen() != 0; i++) {
            Client.press(-7);
        }
        assertEquals("the map (dialog " + MainCanvas.dialogActive + ", pending " + MainCanvas.actionPending + ")", 0,
                Client.screen());
    }

    private static DataStore bot() {
        DataStore bot = new DataStore(StandInServer.bot.id);
        bot.name = StandInServer.BOT_NAME;
        return bot;
    }

    /**
     * Waits for that screen id to be on top, so the caller can read or fire its rows straight
     * away.
     */
    private static void open(int id, Object arg) throws Exception {
        ActionBarManager.openScreen(id, arg);
        Client.waitForScreen(id);
    }

    /** Fires row n of the list on top. */
    private static void choose(int n) throws Exception {
        // The list must hold its Object[] data and a nonzero stage before selected is set, so the
        // index lands on a built list rather than one still loading.
        Client.waitFor("the list", new Client.Check() {
            public boolean ok() {
                return GameAssets.gameCanvas.data instanceof Object[] && GameAssets.gameCanvas.stage > 0;
            }
        });
        GameAssets.gameCanvas.selected = n;
        Client.press(-5);
    }

    /**
     * The labels sit three levels deep: data is an Object[] whose element 0 is an Object[] whose
     * element 0 is the String[]; if the top screen is not such a list, the casts throw.
     */
    private static String[] rows() {
        return (String[]) ((Object[]) ((Object[]) GameAssets.gameCanvas.data)[0])[0];
    }

    /**
     * Passes when any row contains what as a substring; what is also the label of the wait, so a
     * timeout names the missing row.
     */
    private static void waitForRows(final String what) throws Exception {
        Client.waitFor(what, new Client.Check() {
            public boolean ok() {
                // The same readiness test as choose, so rows() only runs once the list data is
                // there.
                if (!(GameAssets.gameCanvas.data instanceof Object[]) || GameAssets.gameCanvas.stage == 0) {
                    return false;
                }
                for (String row : rows()) {
                    if (row.indexOf(what) >= 0) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * A newline follows each line, so a search for text that a wrap split over two lines does not
     * match.
     */
    private static String text(RichTextView view) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < view.lines.size(); i++) {
            all.append(view.lines.elementAt(i)).append('\n');
        }
        return all.toString();
    }

    private static void waitForText(final RichTextView view, final String what) throws Exception {
        Client.waitFor("\"" + what + "\"", new Client.Check() {
            public boolean ok() {
                return text(view).indexOf(what) >= 0;
            }
        });
    }

    /** Types text into the open form and sends it with the form command of that label. */
    private static void send(String text, String command) throws Exception {
        // Commands are fired by calling commandAction directly with a new Command of that label,
        // not by a key.
        Client.waitFor("the input form", new Client.Check() {
            public boolean ok() {
                return MainCanvas.display.getCurrent() == MainCanvas.inputForm;
            }
        });
        MainCanvas.inputForm.inputField.setString(text);
        MainCanvas.inputForm.commandAction(new Command(command, Command.SCREEN, 1), MainCanvas.inputForm);
        // The pause leaves the form's action time to run before the caller's next step.
        Thread.sleep(250);
    }

    @Test
    public void a_chatOnEachChannelWithEmotesPrivateLinesAndTheUnreadTab() throws Exception {
        enter();
        open(163, null);
        // Fire on the chat screen opens the input form that send waits for.
        Client.press(-5);
        // an emote from the picker goes into the text
        send("hello", "\u8868\u60c5"); // 表情
        // The 表情 command hands the display to the emote picker; fire there appends the first
        // emote, as "[表情0]", to the text already typed.
        Client.waitFor("the emote picker", new Client.Check() {
            public boolean ok() {
                return MainCanvas.display.getCurrent() == MainCanvas.emotePicker;
            }
        });
        MainCanvas.emotePicker.keyPressed(-5);
        Client.waitFor("the emote", new Client.Check() {
            public boolean ok() {
                return MainCanvas.display.getCurrent() == MainCanvas.inputForm
                        && MainCanvas.inputForm.inputField.getString().equals("hello[\u8868\u60c50]");
            }
        });
        // In the world channel the typed "[表情0]" comes out as "<表情0>" and the line gets the [世]
        // prefix.
        send("hello[\u8868\u60c50]", "\u4e16\u754c\u9891\u9053"); // 世界频道
        waitForText(UiUtil.channelViews[0], "[\u4e16]"); // [世]
        assertTrue(text(UiUtil.channelViews[0]).indexOf("<\u8868\u60c50>") >= 0);
        // a closing bracket before an opening one is plain text
        Client.press(-5);
        // The view text expected is a]b[c: each angle bracket the player typed appears as a square
        // one.
        send("a>b<c", "\u4e16\u754c\u9891\u9053");
        waitForText(UiUtil.channelViews[0], "a]b[c");
        // The assert expects tab 1 to be active after -4.
        Client.press(-4);
        assertEquals(1, GameAssets.activeChannel);
        Client.press(-7);

        // a private line to the other player from its menu; its answer makes the private tab unread
        open(38, bot());
        // Row 0 of the player menu is the private line; after the text is typed the client is back
        // on the map.
        choose(0);
        Client.type("hi");
        Client.waitForScreen(0);
        waitForText(UiUtil.channelViews[GameAssets.privateTab], "[\u79c1]"); // [私]
        assertTrue(UiUtil.channelUnread[GameAssets.privateTab]);
        // the HUD alert opens that tab, which marks it read
        GameAssets.activeChannel = GameAssets.privateTab;
        open(163, null);
        Client.waitFor("the tab read", new Client.Check() {
            public boolean ok() {
                return !UiUtil.channelUnread[GameAssets.privateTab];
            }
        });
        // the history tab asks for the lines
        Client.press(54);
        waitForText(UiUtil.channelViews[GameAssets.historyTab], "hi");

        // refused: an empty line, and a private line to a player who is not there
        Client.press(-5);
        send("", "\u4e16\u754c\u9891\u9053");
        assertTrue(Client.answerDialog(-6).startsWith("\u8bf7\u8f93\u5165\u5185\u5bb9")); // 请输入内容
        Client.press(-7);
        DataStore nobody = new DataStore(99999);
        nobody.name = "Nobody";
        open(38, nobody);
        choose(0);
        Client.type("hi");
        assertTrue(Client.answerDialog(-6).startsWith("\u5bf9\u65b9\u4e0d\u5728\u7ebf")); // 对方不在线
    }

    @Test
    public void b_mailSendReadAndDelete() throws Exception {
        enter();
        // refused: an empty letter
        open(38, bot());
        // Row 3 of the player menu opens the letter form (237); the left key (-6) on an empty form
        // is refused.
        choose(3);
        Client.waitForScreen(237);
        Client.press(-6);
        assertTrue(Client.answerDialog(-6).startsWith("\u8bf7\u8f93\u5165\u5185\u5bb9")); // 请输入内容
        choose(3);
        Client.waitForScreen(237);
        Client.fill(UiUtil.listArea, 0, "letter");
        Client.press(-6);
        Client.waitForScreen(38);
        // the other player writes back: the HUD letter counts it
        Client.waitFor("new mail", new Client.Check() {
            public boolean ok() {
                return Role.mailCount == 1 && PendingAction.outboxQueue.size() == 1;
            }
        });
        Client.press(-7);
        // Screen 9 is the mailbox: row 0 opens the received letters (117), row 1 the sent ones
        // (118).
        open(9, null);
        choose(0);
        Client.waitForScreen(117);
        waitForRows(StandInServer.BOT_NAME);
        choose(0);
        Client.waitForScreen(259);
        assertTrue(text(UiUtil.listArea).indexOf("letter") >= 0);
        // In the letter view (259) the left key asks for the deletion, and -6 confirms it; the
        // list then shows again with the inbox queue empty.
        Client.press(-6);
        Client.answerDialog(-6);
        Client.waitFor("the letter deleted", new Client.Check() {
            public boolean ok() {
                return PendingAction.inboxQueue.isEmpty() && Client.screen() == 117;
            }
        });
        Client.press(-7);
        choose(1);
        Client.waitForScreen(118);
        waitForRows(StandInServer.BOT_NAME);
    }

    @Test
    public void c_friendsAndTheBlockList() throws Exception {
        enter();
        open(38, bot());
        // Rows 4 and 5 of the player menu switch friend and block; each asks for a confirm first.
        choose(4);
        Client.answerDialog(-6);
        Client.waitFor("a friend", new Client.Check() {
            public boolean ok() {
                return DataStore.friends.size() == 1 && ((DataStore) DataStore.friends.firstElement()).status == 89;
            }
        });
        choose(5);
        Client.answerDialog(-6);
        Client.waitFor("blocked", new Client.Check() {
            public boolean ok() {
                return DataStore.blockedList.contains(bot());
            }
        });
        // Choosing row 5 again on the same menu undoes the block.
        choose(5);
        Client.answerDialog(-6);
        Client.waitFor("unblocked", new Client.Check() {
            public boolean ok() {
                return DataStore.blockedList.isEmpty();
            }
        });
        Client.press(-7);
        // The friend list (26) shows the name with its online mark; picking it opens the player
        // menu again, where row 4 now removes the friend.
        open(26, null);
        assertEquals(StandInServer.BOT_NAME + "(\u5728\u7ebf)", rows()[0]); // (在线)
        choose(0);
        Client.waitForScreen(38);
        choose(4);
        Client.answerDialog(-6);
        Client.waitFor("no friend", new Client.Check() {
            public boolean ok() {
                return DataStore.friends.isEmpty();
            }
        });
        // refused: a player who is not there
        Client.press(-7);
        Client.press(-7);
        DataStore nobody = new DataStore(99999);
        nobody.name = "Nobody";
        open(38, nobody);
        choose(4);
        Client.answerDialog(-6);
        // The first dialog was the confirm; this second one is the server's refusal.
        assertTrue(Client.answerDialog(-6).startsWith("\u6ca1\u6709\u8fd9\u4e2a\u89d2\u8272: Nobody")); // 没有这个角色
    }

    @Test
    public void d_teamInviteAcceptTeamChatAndLeave() throws Exception {
        enter();
        // the other player answers with its invitation, accepted with 1
        open(38, bot());
        choose(6);
        Client.answerDialog(49);
        Client.waitFor("the team on the HUD", new Client.Check() {
            public boolean ok() {
                return MainCanvas.playerList.size() == 2 && Role.playerState.inTeam && MainCanvas.teamMembers.size() == 2;
            }
        });
        Client.press(-7);
        open(163, null);
        Client.press(-5);
        send("go", "\u5c0f\u961f\u9891\u9053"); // 小队频道
        waitForText(UiUtil.channelViews[GameAssets.teamTab], "[\u961f]"); // [队]
        Client.press(-7);
        open(28, null);
        assertEquals(StandInServer.BOT_NAME + "(\u961f\u957f)", rows()[3]); // (队长)
        // Row 0 opens the member list (267); row 1 leaves the team.
        choose(0);
        Client.waitForScreen(267);
        waitForRows(StandInServer.BOT_NAME);
        Client.press(-7);
        choose(1);
        Client.waitFor("the team left", new Client.Check() {
            public boolean ok() {
                return MainCanvas.playerList.isEmpty() && !Role.playerState.inTeam;
            }
        });
        // refused: a player who is not there
        Client.press(-7);
        DataStore nobody = new DataStore(99999);
        nobody.name = "Nobody";
        open(38, nobody);
        choose(6);
        assertTrue(Client.answerDialog(-6).startsWith("\u5bf9\u65b9\u4e0d\u5728\u7ebf")); // 对方不在线
    }

    @Test
    public void e_legionSearchJoinMembersAlliesNoticeQuitAndCreate() throws Exception {
        enter();
        // search (军团使者: 81), 20 a page
        NpcTest.action(17, 81);
        Client.waitForScreen(139);
        Client.press(-5);
        Client.type("L");
        Client.press(-6);
        Client.waitForScreen(156);
        // The first page ends at L20; -4 turns to the next page, which reaches L25, and -3 turns
        // back to the first, where row 0 is L01.
        waitForRows("L20");
        Client.press(-4);
        waitForRows("L25");
        Client.press(-3);
        waitForRows("L01");
        choose(0);
        Client.waitFor("the legion joined", new Client.Check() {
            public boolean ok() {
                return MainCanvas.legionStatus == 1 && MainCanvas.localPlayer.legionName.equals("L01");
            }
        });
        Client.press(-7);
        open(163, null);
        Client.press(-5);
        send("hail", "\u519b\u56e2\u9891\u9053"); // 军团频道
        waitForText(UiUtil.channelViews[GameAssets.legionTab], "[\u56e2]"); // [团]
        Client.press(-7);
        // members, the notice
        open(27, null);
        waitForRows(StandInServer.BOT_NAME + "(\u5728\u7ebf)");
        waitForRows("Zhang(\u5728\u7ebf)");
        choose(0);
        Client.waitForScreen(47);
        waitForText(UiUtil.listArea, "L01: " + StandInServer.BOT_NAME);
        Client.press(-7);
        Client.press(-7);
        // allies (38)
        NpcTest.action(17, 38);
        Client.waitForScreen(226);
        waitForRows("L02");
        Client.press(-7);
        // quit (21)
        NpcTest.action(17, 21);
        Client.answerDialog(-6);
        Client.waitFor("the legion left", new Client.Check() {
            public boolean ok() {
                return MainCanvas.legionStatus == 0;
            }
        });
        // create (20); refused: a name that is taken
        NpcTest.action(17, 20);
        Client.waitForScreen(139);
        Client.press(-5);
        Client.type("L01");
        Client.press(-6);
        assertTrue(Client.answerDialog(-6).startsWith("\u519b\u56e2\u540d\u5df2\u88ab\u5360\u7528: L01")); // 军团名已被占用
        Client.press(-5);
        Client.type("Shu");
        Client.press(-6);
        Client.waitFor("the legion created", new Client.Check() {
            public boolean ok() {
                return MainCanvas.legionStatus == 1 && MainCanvas.localPlayer.legionName.equals("Shu") && Client.screen() == 24;
            }
        });
        // the leader writes the notice
        enter();
        open(27, null);
        choose(0);
        Client.waitForScreen(47);
        Client.press(-6);
        Client.waitForScreen(48);
        choose(0);
        Client.type("news");
        Client.press(-7);
        Client.press(-7);
        choose(0);
        Client.waitForScreen(47);
        waitForText(UiUtil.listArea, "news");
    }

    @Test
    public void f_playerMenuAndInfoScreens() throws Exception {
        enter();
        open(38, bot());
        // Row 1 opens the other player's info (35); row 2 opens its attributes (19), which wait
        // for its data and stage 1.
        choose(1);
        Client.waitForScreen(35);
        waitForText(UiUtil.listArea, StandInServer.BOT_NAME);
        Client.press(-7);
        choose(2);
        Client.waitForScreen(19);
        Client.waitFor("the other player's attributes", new Client.Check() {
            public boolean ok() {
                return Role.loadRole(StandInServer.bot.id).currentHp >= 0 && Client.screen() == 19
                        && GameAssets.gameCanvas.stage == 1;
            }
        });
        Client.press(-7);
        Client.press(-7);
        SystemTest.menu("\u8be6\u7ec6\u4fe1\u606f"); // 详细信息
        Client.waitForScreen(13);
        assertTrue(text(UiUtil.listArea).indexOf("Zhang") >= 0);
        Client.press(-7);
        Client.press(-7);
        // own attributes: a point of potential goes to the first attribute and is saved (123)
        SystemTest.menu("\u5c5e\u6027"); // 属性
        Client.waitForScreen(15);
        // counts refers to the live attribute array, so the asserts below see the changes the keys
        // make; per these asserts index 5 holds the free potential and index 6 the first
        // attribute.
        final short[] counts = MainCanvas.localPlayer.getEquipInfo().attributes;
        Client.waitFor("the potential", new Client.Check() {
            public boolean ok() {
                return counts[5] == StandInServer.START_POTENTIAL;
            }
        });
        // Down (-2) then fire puts one point into the first attribute: potential goes one down and
        // index 6 from 0 to 1.
        Client.press(-2);
        Client.press(-5);
        assertEquals(StandInServer.START_POTENTIAL - 1, counts[5]);
        assertEquals(1, counts[6]);
        Client.press(-1);
        Client.press(-5);
        Client.press(-7);
        Client.press(-7);
        Client.waitForScreen(0);
        // The check after this send expects the player's attributes to keep the point that was
        // moved.
        MainCanvas.gameSession.send(MainCanvas.localPlayer, 6);
        Client.waitFor("the saved point", new Client.Check() {
            public boolean ok() {
                return MainCanvas.localPlayer.getEquipInfo().attributes[6] == 1
                        && MainCanvas.localPlayer.getEquipInfo().attributes[5] == StandInServer.START_POTENTIAL - 1;
            }
        });
    }

    @Test
    public void g_duelsListJoinAndCreate() throws Exception {
        enter();
        SystemTest.menu("\u7ea6\u6218\u5217\u8868"); // 约战列表
        Client.waitForScreen(257);
        waitForRows("Arena|" + StandInServer.BOT_NAME);
        choose(2);
        Client.waitForScreen(259);
        waitForText(UiUtil.listArea, "Arena");
        // refused: a wrong password
        Client.press(-6);
        Client.waitForScreen(264);
        Client.fill(UiUtil.listArea, 1, "1111");
        Client.press(-6);
        assertTrue(Client.answerDialog(-6).startsWith("\u53e3\u4ee4\u9519\u8bef")); // 口令错误
        choose(2);
        Client.waitForScreen(259);
        Client.press(-6);
        Client.waitForScreen(264);
        Client.fill(UiUtil.listArea, 1, StandInServer.BOT_DUEL_PASSWORD);
        Client.press(-6);
        Client.waitForScreen(257);
        waitForRows("\uff08\u5df2\u5f00\u6218\uff09"); // （已开战）
        // a new duel; refused without a title
        choose(0);
        Client.waitForScreen(260);
        Client.press(-6);
        assertTrue(Client.answerDialog(-6).startsWith("\u8bf7\u8f93\u5165\u7ea6\u6218\u6807\u9898")); // 请输入约战标题
        choose(0);
        Client.waitForScreen(260);
        Client.fill(UiUtil.listArea, 0, "Duel2");
        Client.fill(UiUtil.listArea, 2, "50");
        Client.press(-6);
        waitForRows("Duel2|Zhang");
    }

    @Test
    public void h_nearbyPlayersOpenThePlayerMenu() throws Exception {
        enter();
        // Screen 25 lists the nearby players, so this waits until at least one actor is known.
        Client.waitFor("the other player nearby", new Client.Check() {
            public boolean ok() {
                return ActorManager.currentActors.size() > 0;
            }
        });
        open(25, null);
        assertEquals(StandInServer.BOT_NAME, rows()[0]);
        choose(0);
        Client.waitForScreen(38);
        // The player menu's first label is the chosen player's name.
        assertEquals(StandInServer.BOT_NAME, GameAssets.gameCanvas.labels[0]);
    }

    @Test
    public void i_theLegionLeaderTakesTheCityItsRewardAndItsBattlefield() throws Exception {
        // the legion of e (Shu) applies for the city that no legion holds, and gets it
        enter();
        NpcTest.action(12, 95); // 攻城申请
        assertTrue(Client.answerDialog(-6).startsWith("Shu\u4e0d\u6218\u800c\u5f97\u6843\u56ed")); // 不战而得桃园
        NpcTest.choose(NpcTest.row("\u653b\u57ce\u72b6\u51b5")); // 攻城状况
        waitForRows("\u5b88\u57ce\uff1aShu"); // 守城：
        Client.press(-7);
        // Money is read before the reward so the check can expect exactly 500 more.
        final int money = Role.money;
        NpcTest.choose(NpcTest.row(CommandEntry.describeAction(74)));
        assertTrue(Client.answerDialog(-6).startsWith("\u83b7\u5f97\u94f6\u4e24500")); // 获得银两
        Client.waitFor("the reward", () -> Role.money == money + 500);
        // the battlefield: the arrival point of the city (the server's in-map move puts the
        // player elsewhere first)
        StandInServer.push("Zhang", 136, new StandInWire.Body().b(2).b(5).toBytes());
        Client.waitFor("the move", () -> Role.playerState.cellRow == 5 && Role.playerState.cellCol == 2);
        NpcTest.action(12, 82);
        Client.waitFor("the battlefield", () -> Role.playerState.cellRow == 6 && Role.playerState.cellCol == 4);
    }

    @Test
    public void j_aChatLineWhoseSpeakerWentUpOutOfTheViewAndANameWiderThanTheView() throws Exception {
        enter();
        RichTextView view = new RichTextView(10, 40, 150, 100);
        view.maxItems = 3;
        view.setText("<\u89d2\u8272Guan,10001>:" + "\u4f60\u597d\u4f60\u597d\u4f60\u597d\u4f60\u597d\u4f60\u597d\u4f60\u597d\u4f60\u597d\u4f60\u597d\u4f60\u597d\u4f60\u597d\u4f60\u597d\u4f60\u597d"); // <角色…> 你好…
        view.setText("<\u89d2\u8272Liu,3>:hi");
        view.setText("<\u89d2\u8272Zhang,2>:hi");
        view.selectedLine = 0; // the rest of Guan's line, whose first row was dropped
        view.activateSelected();
        assertEquals("Guan", GameAssets.dataStore.name);

        // A 30-pixel width is narrower than the name, so the line wraps into two, yet the name
        // stays one link object.
        view = new RichTextView(10, 40, 30, 100);
        view.setText("<\u89d2\u8272\u5173\u7fbd\u4e91\u957f,10001>:hi"); // 关羽云长
        assertEquals(2, view.lines.size());
        assertEquals(1, view.objs.size());
    }
}
