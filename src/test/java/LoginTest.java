import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The way into the game against the stand-in server, as a player runs it.
 */
public class LoginTest {

    @Test
    public void registerChooseTheServerCreateARoleAndEnterTheMap() throws Exception {
        Client.enterGame("hero", "Liu");
        assertEquals("Liu", MainCanvas.localPlayer.roleName);
        assertTrue(MainCanvas.currentMap.mapWidth > 0);
        assertTrue(Collision.isPassable(Role.playerState.cellRow, Role.playerState.cellCol));

        // quick login: the account saved on entering (record 1), as the next start reads it with
        // the login form's fields empty; the letter screens (35, 236, 237) clear accountName,
        // which is not the account
        StandInServer.pushNotice("Liu", -9, "bye");
        Client.waitFor("the logout", new Client.Check() {
            public boolean ok() {
                return MainCanvas.gameSession == null;
            }
        });
        Client.answerDialog(-6);
        Client.waitForScreen(186);
        GameAssets.loginAccount = "";
        GameAssets.loginPassword = "";
        MainCanvas.loadRecord(1);
        GameAssets.accountName = "";
        ActionBarManager.buildScreen(186);
        assertEquals("快速登入", NpcTest.names(GameAssets.gameCanvas).elementAt(0));
        GameAssets.gameCanvas.selected = 0;
        Client.press(-5);
        Client.waitForScreen(193);
        assertEquals(1, MainCanvas.roleList.size());

        // a second role of the other faction: its name shows as it is typed, its card the faction
        GameAssets.gameCanvas.cursorX = 1;
        Client.press(-5);
        Client.waitForScreen(194);
        Client.press(-4);
        Client.press(-2);
        Client.press(-4);
        Client.press(-2);
        Client.press(-5);
        Client.type("Cao");
        assertTrue(Client.painted().contains("Cao"));
        Client.press(-6);
        Client.waitFor("the second role", new Client.Check() {
            public boolean ok() {
                return MainCanvas.roleList.size() == 2 && Client.screen() == 193;
            }
        });
        assertEquals(3, ((int[]) ((Object[]) MainCanvas.roleList.elementAt(1))[1])[1]);
        GameAssets.gameCanvas.cursorX = 1;
        assertTrue(Client.painted().contains("\u66f9\u9b4f")); // 曹魏
    }

    @Test
    public void anAccountThatExistsAndAWrongPasswordAreRefused() throws Exception {
        Client.start();
        Client.waitForScreen(186);
        // the first registration is taken, the second (as on a phone whose record 1 holds no
        // account, where entry 0 registers) is refused with the server's notice
        for (int i = 0; i < 2; i++) {
            Role.accountName = "";
            GameAssets.gameCanvas.selected = 0;
            Client.press(-5);
            Client.waitForScreen(191);
            Client.answerDialog(-6);
            Client.fill(UiUtil.listArea, 0, "taken");
            Client.fill(UiUtil.listArea, 1, "secret");
            Client.fill(UiUtil.listArea, 2, "friend");
            assertTrue(Client.painted().matches("(?s).*taken.*secret.*friend.*"));
            Client.press(-6);
            if (i == 0) {
                Client.waitForScreen(188);
                Client.press(-7);
                Client.press(-7);
            } else {
                assertTrue(Client.answerDialog(-6).startsWith("\u8d26\u53f7\u5df2\u5b58\u5728: taken")); // 账号已存在
                assertEquals(191, Client.screen());
                Client.press(-7);
            }
            Client.waitForScreen(186);
        }

        GameAssets.gameCanvas.selected = 1;
        Client.press(-5);
        Client.waitForScreen(192);
        Client.fill(UiUtil.listArea, 1, "wrong");
        assertTrue(Client.painted().matches("(?s).*taken.*wrong.*"));
        // a busy server fails the first try; the login can be sent again
        StandInServer.refuseNext = 1;
        Client.press(-6);
        Client.waitFor("the failed try", new Client.Check() {
            public boolean ok() {
                return StandInServer.refuseNext == 0 && !MainCanvas.actionPending;
            }
        });
        Client.press(-6);
        assertTrue(Client.answerDialog(-6).startsWith("\u5bc6\u7801\u9519\u8bef")); // 密码错误
        assertEquals(192, Client.screen());
        Client.fill(UiUtil.listArea, 1, "secret");
        Client.press(-6);
        Client.waitForScreen(188);
    }
}
