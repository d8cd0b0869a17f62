import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NPCs and quests against the stand-in server, in one game (the tests run in name order: each
 * goes on from where the one before left the role). An NPC is talked to as the map does it: the
 * NPC's unit becomes the target and screen 24 opens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcTest {

    static final String NOTICE = "\u4eca\u665a\u653b\u57ce"; // 今晚攻城

    @BeforeClass
    public static void enter() throws Exception {
        StandInServer.mapNotice = NOTICE;
        Client.enterGame("npcs", "Zhang");
    }

    @Test
    public void a_theNoticeOnTheMapLeadsToTheNewsAndTheAnnouncementShows() throws Exception {
        Client.waitFor("the notice on the map", () -> NOTICE.equals(GameAssets.notice));
        Client.press(-6);
        Client.waitForScreen(209);
        assertEquals("", GameAssets.notice);
        Client.press(-7);
        Client.waitForScreen(0);

        talkTo(7);
        choose(row("\u516c\u544a\u67e5\u770b")); // 公告查看
        Client.waitFor("the announcement", () -> Client.screen() == 135 && text(UiUtil.listArea).contains(StandInServer.announcement));
        back(0);
    }

    @Test
    public void b_aQuestIsTakenDoneAndHandedInAndTheMarkersFollow() throws Exception {
        final CommandEntry chief = quests(1);
        assertEquals(0, chief.state);
        talkTo(1);
        choose(row("\u9001\u4fe1")); // 送信
        Client.waitForScreen(23);
        assertEquals("\u63a5\u53d7", GameAssets.gameCanvas.labels[1]); // 接受
        Client.press(-6);
        Client.waitFor("the quest in the log, under way at the chief", () -> Quest.findById((short) 101) != null && chief.state == 1);
        assertEquals(24, Client.screen());
        back(0);

        // asking the messenger is the quest's step
        talkTo(2);
        Client.waitFor("the step done, the chief waiting", () -> Quest.findById((short) 101).stepCounts[0] == 1 && chief.state == 2);
        back(0);

        // handing in pays the quest's money (100) and experience (50)
        final int money = Role.money, exp = Role.currentExp;
        talkTo(1);
        choose(row("\u9001\u4fe1"));
        Client.waitForScreen(23);
        Client.waitFor("the quest handed in and the next offered", () -> Quest.findById((short) 101) == null && chief.state == 0);
        Client.waitFor("the reward", () -> Role.money == money + 100 && Role.currentExp == exp + 50);
        Client.press(-7);
        Client.waitFor("the next quest in the menu", () -> Client.screen() == 24 && names(GameAssets.gameCanvas).contains("\u56de\u62a5\u5b88\u536b")); // 回报守卫
        back(0);
    }

    @Test
    public void c_ringQuestsAreDoneAtTheirNpcOrGivenUpFromTheLog() throws Exception {
        for (int i = 0; i < 2; i++) {
            final short id = (short) (201 + i);
            ringQuests();
            choose(i);
            Client.waitForScreen(23);
            Client.press(-6);
            Client.waitFor("the quest in the log", () -> Quest.findById(id) != null);
            back(0);
        }

        // a new game entry asks for the list again: it still holds both, taken, without 接受
        StandInServer.pushNotice("Zhang", -9, "bye");
        Client.waitFor("the logout", () -> MainCanvas.gameSession == null);
        Client.answerDialog(-6);
        SystemTest.logIn();
        ringQuests();
        choose(0);
        Client.waitForScreen(23);
        assertNotEquals("\u63a5\u53d7", GameAssets.gameCanvas.labels[1]); // 接受
        back(0);

        // 201's step is its row at the chief; then it is handed in at the ring messenger
        final CommandEntry messenger = quests(4);
        String title = Quest.findById((short) 201).title;
        talkTo(1);
        choose(row(title));
        Client.waitFor("the step done, the messenger waiting", () -> Quest.findById((short) 201) != null
                && Quest.findById((short) 201).stepCounts[0] == 1 && messenger.state == 2);
        back(0);
        talkTo(4);
        choose(row(title));
        Client.waitFor("201 handed in", () -> Quest.findById((short) 201) == null);
        back(0);

        // 202 is given up from the log; the list offers it again
        ActionBarManager.openScreen(2, null);
        title = Quest.findById((short) 202).title;
        choose(row(title));
        Client.waitForScreen(23);
        Client.press(-6);
        Client.answerDialog(-6);
        Client.waitFor("the quest gone", () -> Quest.findById((short) 202) == null);
        assertEquals("\u5df2\u5220\u9664\u4efb\u52a1", GameAssets.gameCanvas.labels[1]); // 已删除任务
        Client.press(-7);
        Client.waitForScreen(2);
        assertEquals(-1, names(GameAssets.gameCanvas).indexOf(title));
        back(0);
        ringQuests();
        choose(1);
        Client.waitForScreen(23);
        assertEquals("\u63a5\u53d7", GameAssets.gameCanvas.labels[1]); // 接受
        back(0);
    }

    /** The ring messenger's list of ring quests (147). */
    static void ringQuests() throws Exception {
        talkTo(4);
        choose(row("\u8dd1\u73af\u4efb\u52a1")); // 跑环任务
        Client.waitFor("the NPC's quests", () -> Client.screen() == 147 && names(GameAssets.gameCanvas).size() == 2);
    }

    @Test
    public void d_aQuestWhoseConditionsAreNotMetIsRefused() throws Exception {
        final CommandEntry guard = quests(3);
        talkTo(3);
        choose(row("\u52c7\u8005\u8bd5\u70bc")); // 勇者试炼
        Client.waitForScreen(23);
        Client.press(-6);
        assertTrue(Client.answerDialog(-6).indexOf("10") >= 0);
        assertNull(Quest.findById((short) 103));
        Client.waitFor("the quest offered again", () -> guard.state == 0);
        back(0);
    }

    @Test
    public void e_boardMessagesAreReadAndPosted() throws Exception {
        talkTo(5);
        choose(row("\u516c\u544a")); // 公告
        Client.waitFor("the notice board", () -> Client.screen() == 148 && names(GameAssets.gameCanvas).size() > 0);
        choose(0);
        Client.waitFor("the message", () -> Client.screen() == 152 && text(UiUtil.listArea).contains(StandInServer.announcement));
        // a message read shows its title and no post form; the left key posts nothing
        assertTrue(text(UiUtil.listArea).startsWith("1.\u5f00\u670d\u516c\u544a")); // 开服公告
        assertEquals(0, GameAssets.inputFields.size());
        Client.press(-6);
        assertEquals(152, Client.screen());
        Client.press(-7);
        Client.waitForScreen(148);
        Client.press(-6);
        Client.waitForScreen(152);
        Client.fill(UiUtil.listArea, 0, "Hi");
        Client.fill(UiUtil.listArea, 1, "Hello all");
        Client.press(-6);
        Client.waitForScreen(148);
        Client.press(-7);
        Client.waitForScreen(24);
        choose(row("\u516c\u544a"));
        Client.waitFor("the post on the board", () -> Client.screen() == 148 && names(GameAssets.gameCanvas).contains("2.Hi"));
        back(0);

        talkTo(8);
        choose(row("\u5151\u6362\u5217\u8868")); // 兑换列表
        Client.waitFor("the exchange list", () -> Client.screen() == 141 && names(GameAssets.gameCanvas).size() == 2);
        choose(0);
        Client.waitFor("its text", () -> Client.screen() == 152 && text(UiUtil.listArea).contains("\u91d1\u521b\u836f")); // 金创药
        back(0);
    }

    @Test
    public void f_rankingsHeroListSiegeAndMercenaries() throws Exception {
        talkTo(7);
        choose(row("\u6392\u884c\u699c")); // 排行榜
        Client.waitForScreen(136);
        choose(0);
        Client.waitFor("the hero ranking", () -> Client.screen() == 145 && names(GameAssets.gameCanvas).stream().anyMatch(n -> String.valueOf(n).endsWith(".Zhang 1\u7ea7")));
        back(0);

        talkTo(13);
        choose(row("\u82f1\u96c4\u699c")); // 英雄榜
        Client.waitFor("the hero list", () -> Client.screen() == 137 && names(GameAssets.gameCanvas).stream().anyMatch(n -> String.valueOf(n).endsWith(".Zhang 1\u7ea7")));
        back(0);

        talkTo(12);
        choose(row("\u653b\u57ce\u72b6\u51b5")); // 攻城状况
        Client.waitFor("the siege status", () -> Client.screen() == 238 && names(GameAssets.gameCanvas).size() == 3);
        assertEquals("\u6843\u56ed", names(GameAssets.gameCanvas).elementAt(0)); // 桃园, the city the player is in
        back(0);

        talkTo(9);
        choose(row("\u4f63\u5175\u7ea6\u6218\u8d5b")); // 佣兵约战赛
        Client.waitFor("the mercenaries", () -> Client.screen() == 256 && names(GameAssets.gameCanvas).contains("Zhang"));
        back(0);
    }

    @Test
    public void g_quizQuestionsAreAnsweredUntilTheResult() throws Exception {
        talkTo(11);
        choose(row("\u6709\u5956\u7ade\u731c")); // 有奖竞猜
        Client.waitFor("the first question", () -> Client.screen() == 157 && text(UiUtil.listArea).contains("\u6843\u56ed")); // 桃园
        answer(1);
        Client.waitFor("the second question", () -> text(UiUtil.listArea).contains("\u8bf8\u845b\u4eae")); // 诸葛亮
        answer(1);
        assertTrue(Client.answerDialog(-6).startsWith("\u7b54\u5bf91\u9898\uff0c\u51712\u9898")); // 答对1题，共2题
        back(0);
    }

    @Test
    public void gs_theBattlefieldTheContestsAndRedNamesAreAnswered() throws Exception {
        action(12, 82); // 进入战场
        assertTrue(Client.answerDialog(-6).startsWith("\u4f60\u6ca1\u6709\u519b\u56e2")); // 你没有军团
        // the contests of the jobs (武馆), each with its own entrants; the red and blue names (榜官)
        action(13, 53);
        assertTrue(Client.answerDialog(-6).startsWith("\u62a5\u540d\u6210\u529f")); // 报名成功
        choose(row(CommandEntry.describeAction(54)));
        assertTrue(Client.answerDialog(-6).startsWith("\u62a5\u540d\u6210\u529f"));
        action(14, 77);
        assertTrue(Client.answerDialog(-6).startsWith("\u4f60\u7684\u540d\u5b57\u65e0\u9700\u6e05\u6d17")); // 你的名字无需清洗
        back(0);
    }

    @Test
    public void h_theNpcMenuRunsItsActionsAndThePostStationMovesThePlayer() throws Exception {
        talkTo(6);
        Vector rows = names(GameAssets.gameCanvas);
        assertEquals(CommandEntry.describeAction(83), rows.elementAt(0));
        assertEquals(CommandEntry.describeAction(104), rows.lastElement());
        choose(0);
        Client.waitFor("the post stations", () -> Client.screen() == 210 && names(GameAssets.gameCanvas).size() == 2);
        choose(1);
        Client.waitFor("the other map", () -> MainCanvas.loadedMapId == 2 && Client.screen() == 0);
    }

    @Test
    public void i_aQuestSentWithoutStepsShowsItsProgress() throws Exception {
        // status 5 carries no step block
        StandInServer.push("Zhang", 43, new StandInWire.Body().b(5).s(301).t("t").t("d").t("g").toBytes());
        Client.waitFor("the quest", () -> Quest.findById((short) 301) != null);
        Thread.sleep(500);
        assertTrue(MainCanvas.dialogList.isEmpty()); // no error notice of the reply
        assertEquals("g", Quest.findById((short) 301).view.lines.lastElement());
    }

    // ---------------------------------------------------------------- helpers

    /** The NPC of the map, once its menu is built (it is on screen). */
    static CommandEntry npc(final int serial) throws Exception {
        Client.waitFor("NPC " + serial, () -> TileMap.findMapObject(serial) != null && TileMap.findMapObject(serial).loaded);
        return TileMap.findMapObject(serial);
    }

    /** An NPC with quests, once its quests have come (request 41). */
    static CommandEntry quests(int serial) throws Exception {
        final CommandEntry entry = npc(serial);
        Client.waitFor("the quests of NPC " + serial, () -> entry.state != -1);
        return entry;
    }

    /** As a player does it: the NPC's unit is the target (as a tap makes it), fire opens its menu. */
    static void talkTo(int serial) throws Exception {
        Role.playerState.target = npc(serial).sessionState;
        Role.playerState.target.targeted = true;
        Client.press(-5);
        Client.waitForScreen(24);
    }

    /** From the map, the row of an action (its CommandEntry code) of the NPC serial's menu. */
    static void action(int serial, int code) throws Exception {
        back(0);
        talkTo(serial);
        choose(row(CommandEntry.describeAction(code)));
    }

    static Vector names(GameCanvas c) {
        Vector v = new Vector();
        if (c.data instanceof Object[]) {
            String[] names = (String[]) ((Object[]) ((Object[]) c.data)[0])[0];
            for (int i = 0; i < names.length; i++) {
                v.addElement(names[i]);
            }
        }
        return v;
    }

    static int row(String name) {
        int i = names(GameAssets.gameCanvas).indexOf(name);
        assertTrue(name + " in " + names(GameAssets.gameCanvas), i >= 0);
        return i;
    }

    static void choose(int row) throws Exception {
        GameAssets.gameCanvas.selected = row;
        Client.press(-5);
    }

    static String text(RichTextView view) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < view.lines.size(); i++) {
            b.append(view.lines.elementAt(i));
        }
        return b.toString();
    }

    /** Fires on the answer link N of the question. */
    static void answer(int n) throws Exception {
        RichTextView view = UiUtil.listArea;
        for (int i = 0; i < view.objs.size(); i++) {
            Object[] link = (Object[]) view.objs.elementAt(i);
            if (((int[]) link[0])[0] == 3 && String.valueOf(n).equals(((String) link[1]).trim())) {
                view.selectIndex = i;
                Client.press(-5);
                return;
            }
        }
        fail("no answer " + n);
    }

    /** Back (-7) screen by screen to the given one. */
    static void back(int screen) throws Exception {
        for (int i = 0; i < 6 && Client.screen() != screen; i++) {
            final GameCanvas was = GameAssets.gameCanvas;
            Client.press(-7);
            Client.waitFor("the screen below", () -> GameAssets.gameCanvas != was);
        }
        Client.waitForScreen(screen);
    }
}
