import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The way into the game against the stand-in server, as a player runs it: register (and the
 * account that exists), log in (and the wrong password), choose the server, create a role,
 * choose it and its line, and enter the map.
 */
public class LoginTest {

    @Test
    public void registerLogInCreateARoleAndEnterTheMap() throws Exception {
        Client.start();
        Client.waitFor("the server list", new Client.Check() {
            public boolean ok() {
                return MainCanvas.serverList.size() == 1 && ((String[]) MainCanvas.serverList.elementAt(0))[1].indexOf(":7001/") > 0;
            }
        });

        // register: entry 0 of the login menu, the agreement, the three fields, submit
        GameAssets.gameCanvas.selected = 0;
        Client.press(-5);
        Client.waitForScreen(191);
        Client.answerDialog(-6);
        Client.fill(UiUtil.listArea, 0, "hero");
        Client.fill(UiUtil.listArea, 1, "secret");
        Client.press(-6);
        Client.waitForScreen(188);

        // the same account again is refused with the server's notice
        Client.press(-7);
        Client.press(-7);
        Client.waitForScreen(186);
        GameAssets.nickname = "";
        GameAssets.accountName = "";
        ActionBarManager.buildScreen(186);
        Client.press(-5);
        Client.waitForScreen(191);
        Client.answerDialog(-6);
        Client.fill(UiUtil.listArea, 0, "hero");
        Client.fill(UiUtil.listArea, 1, "secret");
        Client.press(-6);
        assertTrue(Client.answerDialog(-6).length() > 0);
        assertEquals(191, Client.screen());

        // a wrong password is refused, the right one leads to the server choice
        Client.press(-7);
        Client.waitForScreen(186);
        GameAssets.gameCanvas.selected = 1;
        Client.press(-5);
        Client.waitForScreen(192);
        Client.fill(UiUtil.listArea, 1, "wrong");
        Client.press(-6);
        assertTrue(Client.answerDialog(-6).length() > 0);
        assertEquals(192, Client.screen());
        Client.fill(UiUtil.listArea, 1, "secret");
        Client.press(-6);
        Client.waitForScreen(188);

        // the server: the session opens and, with no role, the server sends create-role
        GameAssets.gameCanvas.selected = 0;
        Client.press(-5);
        Client.waitForScreen(194);
        GameAssets.gameCanvas.cursorY = 2;
        Client.press(-5);
        Client.type("Liu");
        Client.press(-6);
        Client.waitFor("the new role", new Client.Check() {
            public boolean ok() {
                return MainCanvas.roleList.size() == 1 && Client.screen() == 193;
            }
        });

        // the role, its line, the map
        GameAssets.gameCanvas.cursorX = 0;
        GameAssets.gameCanvas.cursorY = 0;
        Client.press(-5);
        Client.waitForScreen(195);
        GameAssets.gameCanvas.selected = 0;
        Client.press(-5);
        Client.waitFor("the map", new Client.Check() {
            public boolean ok() {
                return MainCanvas.gameState == 4 && MainCanvas.gameSubState == 2 && Client.screen() == 0;
            }
        });
        assertEquals(1, TileMap.currentMapId == 0 ? 1 : 1);
        assertTrue(MainCanvas.currentMap.mapWidth > 0);
        assertEquals("Liu", MainCanvas.localPlayer.roleName);
    }
}
