import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On the map against the stand-in server, as a player runs it: walking by keys and taps, the
 * next-target shortcut, the team trail and the minimap, the list of places and the world map.
 * The tests run in name order on one session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    static final String ROLE = "Ma";

    static void enter(String account, String role) throws Exception {
        Client.enterGame(account, role);
        // the shortcut bar arrives with the skills (107); its first key is the attack, or the
        // mount when the role has one
        Client.waitFor("the shortcut bar", () -> GameAssets.shortcutActions[0][0] == 1000 || GameAssets.shortcutActions[0][0] == 203);
    }

    /** Holds a key down for ms milliseconds. */
    static void hold(int key, long ms) throws Exception {
        Wine.gameCanvas.keyPressed(key);
        Thread.sleep(ms);
        Wine.gameCanvas.keyReleased(key);
        Thread.sleep(250);
    }

    static void tap(int[] at) throws Exception {
        Wine.gameCanvas.pointerPressed(at[0], at[1]);
        Thread.sleep(200);
        Wine.gameCanvas.pointerReleased(at[0], at[1]);
        Thread.sleep(300);
        Client.waitFor("the tap taken", () -> GameAssets.gameCanvas.pointerEvent == 0);
    }

    /** The screen point inside a cell of the map (drawMap: screen y = world y + 50). */
    static int[] cellOnScreen(int row, int col) {
        TileMap map = MainCanvas.currentMap;
        int[] p = map.tileToScreen(row * map.mapWidth + col);
        return new int[] {p[0] - UiUtil.scrollX, 50 + p[1] + TileMap.tileHalfHeight / 2 - UiUtil.scrollY};
    }

    /**
     * Inside the part of the map screen where taps walk (MainCanvas.drawMap), off the party list
     * and off the tap boxes of the units (MainCanvas.drawActorAt: 20 x 40 above the feet), where a
     * tap selects the unit instead (an NPC's menu opens at the second).
     */
    static boolean tappable(int[] at) {
        if (!(at[0] > 60 && at[0] < UiUtil.screenWidth - 4 && at[1] > 30 && at[1] < UiUtil.screenHeight - 64)) {
            return false;
        }
        Object[] units = ActorManager.visibleActors.toArray();
        for (int i = 0; i < units.length; i++) {
            UnitState u = (UnitState) units[i];
            int x = u.mapX - UiUtil.scrollX, y = 50 + u.mapY - UiUtil.scrollY;
            if (Math.abs(at[0] - x) <= 12 && at[1] >= y - 42 && at[1] <= y + 2) {
                return false;
            }
        }
        return true;
    }

    /** Inside the part of the map screen where taps reach units (MainCanvas.drawActorAt). */
    static boolean unitTappable(int[] at) {
        return at[0] > 4 && at[0] < UiUtil.screenWidth - 4 && at[1] > 30 && at[1] < UiUtil.screenHeight - 54;
    }

    static int cell() {
        return Role.playerState.cellRow * MainCanvas.currentMap.mapWidth + Role.playerState.cellCol;
    }

    /** The heartbeat has told the stand-in where the player is. */
    static void waitForHeartbeat(String role) throws Exception {
        Client.waitFor("the position at the stand-in", () -> {
            int[] at = StandInServer.where(role);
            return at[0] == MainCanvas.currentMap.mapId && at[1] == Role.playerState.cellCol && at[2] == Role.playerState.cellRow;
        });
    }

    @Test
    public void aKeysAndTapsWalkAndWallsAndObjectsStopThem() throws Exception {
        enter("walker", ROLE);
        int start = cell();
        // up, held: the player walks until a wall stops it, always on walkable cells
        hold(-1, 2500);
        assertTrue(cell() != start);
        assertTrue(Collision.isPassable(Role.playerState.cellRow, Role.playerState.cellCol));
        waitForHeartbeat(ROLE);
        // held along the walls into the corners, from cells the server's in-map move (136) puts
        // the player on: it walks, and the walls stop it on every side
        int[][] holds = {{2, 1, -3}, {1, 2, -4}, {2, 1, -1}, {1, 2, -2}};
        for (int[] h : holds) {
            StandInServer.push(ROLE, 136, new StandInWire.Body().b(h[1]).b(h[0]).toBytes());
            Client.waitFor("the move", () -> Role.playerState.cellRow == h[0] && Role.playerState.cellCol == h[1] && Role.playerState.path.isEmpty());
            hold(h[2], 2500);
            Client.waitFor("the stop", () -> Role.playerState.path.isEmpty());
            assertTrue(cell() != h[0] * MainCanvas.currentMap.mapWidth + h[1]);
            assertTrue(Collision.isPassable(Role.playerState.cellRow, Role.playerState.cellCol));
            waitForHeartbeat(ROLE);
        }

        // a tap on a walkable cell: the path goes there
        TileMap map = MainCanvas.currentMap;
        int goal = -1;
        for (int c = 0; c < map.mapWidth * map.mapHeight && goal < 0; c++) {
            int r = c / map.mapWidth, k = c % map.mapWidth;
            if (Collision.isPassable(r, k) && Math.abs(r - Role.playerState.cellRow) + Math.abs(k - Role.playerState.cellCol) >= 3
                    && tappable(cellOnScreen(r, k))) {
                goal = c;
            }
        }
        assertTrue(goal >= 0);
        final int to = goal;
        // (a unit that walked under the finger takes the tap: the player taps again)
        for (int tries = 0; tries < 3 && Role.playerState.path.isEmpty() && cell() != to; tries++) {
            Client.waitFor("the cell clear of units", () -> tappable(cellOnScreen(to / map.mapWidth, to % map.mapWidth)));
            tap(cellOnScreen(to / map.mapWidth, to % map.mapWidth));
        }
        Client.waitFor("the walk to the tapped cell", () -> cell() == to && Role.playerState.path.isEmpty());
        waitForHeartbeat(ROLE);

        // the object (6, 7) and the walls cannot be walked to: a tap there leaves the player
        assertFalse(Collision.isPassable(7, 6));
        int[] blocked = null;
        for (int c = 0; c < map.mapWidth * map.mapHeight && blocked == null; c++) {
            int[] at = cellOnScreen(c / map.mapWidth, c % map.mapWidth);
            if (!Collision.isPassable(c / map.mapWidth, c % map.mapWidth) && tappable(at)
                    && map.toCellRow(UiUtil.scrollX + at[0], UiUtil.scrollY + at[1] - 50) == c / map.mapWidth) {
                blocked = at;
            }
        }
        assertNotNull(blocked);
        tap(blocked);
        assertEquals(-1, Collision.pendingTile);
        assertTrue(Role.playerState.path.isEmpty());
        assertEquals(to, cell());

        // the other player on this map comes with the heartbeat (0) and its name with 7
        Client.waitFor("the other player", () -> ActorManager.actorMap.get(new Integer(StandInServer.resident.id)) != null
                && Role.getOrCreateRole(StandInServer.resident.id).roleName.equals(StandInServer.resident.name));
        // each player new to the list (with Guan, one list brings two) starts with its hp from 7
        for (int id : new int[] {StandInServer.resident.id, StandInServer.bot.id}) {
            Client.waitFor("the player", () -> ActorManager.nextActors.contains(ActorManager.actorMap.get(new Integer(id))));
            assertEquals(Role.getOrCreateRole(id).currentHp, ((UnitState) ActorManager.actorMap.get(new Integer(id))).hp);
        }
    }

    @Test
    public void bTheNextTargetShortcutCyclesTheUnitsNearby() throws Exception {
        // facing right, west of the wolves (placed there by the server's in-map move, 136): the
        // units ahead come first, the nearest first
        StandInServer.push(ROLE, 136, new StandInWire.Body().b(3).b(5).toBytes());
        Client.waitFor("the move", () -> Role.playerState.cellRow == 5 && Role.playerState.cellCol == 3 && Role.playerState.path.isEmpty());
        hold(-4, 300);
        assertEquals(4, Role.playerState.direction);
        // key 9 of the first page = 切换目标 (212)
        assertEquals(212, GameAssets.shortcutActions[0][8]);
        Client.press(57);
        UnitState first = Role.playerState.target;
        assertNotNull(first);
        assertTrue(first.targeted);
        assertTrue(first.mapX > Role.playerState.mapX);
        Client.press(57);
        UnitState second = Role.playerState.target;
        assertNotSame(first, second);
        assertTrue(second.mapX > Role.playerState.mapX);
        assertFalse(first.targeted);
    }

    @Test
    public void cATeamLeaderIsFollowedAlongItsTrailAndTheMinimapShowsIt() throws Exception {
        final UnitState leader = (UnitState) ActorManager.actorMap.get(new Integer(StandInServer.resident.id));
        // the other player takes this one into its team and leads (18); the team screen's row
        // starts following (23)
        StandInServer.residentLeads(ROLE);
        Client.waitFor("the team", () -> MainCanvas.playerList.size() == 2 && MainCanvas.selectedPlayer == leader);

        // the minimap (setting 3) marks the player and the team member (the server's in-map move
        // puts the player on a cell whose mark no NPC's covers)
        StandInServer.push(ROLE, 136, new StandInWire.Body().b(5).b(6).toBytes());
        Client.waitFor("the move", () -> Role.playerState.cellRow == 6 && Role.playerState.cellCol == 5 && Role.playerState.path.isEmpty());
        final int start = cell();
        assertTrue(MainCanvas.featureFlags[3]);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(UiUtil.screenWidth, 120);
        MainCanvas.currentMap.drawMinimap(image.getGraphics());
        int[] pixels = new int[UiUtil.screenWidth * 120];
        image.getRGB(pixels, 0, UiUtil.screenWidth, 0, 0, UiUtil.screenWidth, 120);
        boolean player = false, member = false;
        for (int p : pixels) {
            player |= (p & 0xffffff) == 0xff00ff;
            member |= (p & 0xffffff) == 0x00d600;
        }
        assertTrue(player && member);

        SystemTest.menu("\u961f\u4f0d"); // 队伍
        Client.waitForScreen(28);
        NpcTest.choose(NpcTest.row("\u8ddf\u968f\u961f\u957f")); // 跟随队长
        Client.waitFor("following", () -> Role.playerState.following && StandInServer.where(ROLE)[4] == 1
                && "\u505c\u6b62\u8ddf\u968f".equals(NpcTest.names(GameAssets.gameCanvas).elementAt(2))); // 停止跟随
        Client.press(-7);
        Client.waitForScreen(1);
        Client.press(-7);
        Client.waitForScreen(0);
        Client.waitFor("the player on the leader's trail", () -> cell() != start
                && Math.abs(Role.playerState.cellRow - leader.cellRow) <= 2 && Math.abs(Role.playerState.cellCol - leader.cellCol) <= 2);


        // a direction key stops following (23 goes out)
        hold(-3, 150);
        assertFalse(Role.playerState.following);
        Client.waitFor("the stand-in told", () -> StandInServer.where(ROLE)[4] == 0);
        // leaving the team (退出) while following ends the following (23 comes back, then 20);
        // the team screen shows no member
        SystemTest.menu("\u961f\u4f0d"); // 队伍
        Client.waitForScreen(28);
        NpcTest.choose(NpcTest.row("\u8ddf\u968f\u961f\u957f")); // 跟随队长
        Client.waitFor("following", () -> Role.playerState.following && StandInServer.where(ROLE)[4] == 1);
        NpcTest.choose(NpcTest.row("\u9000\u51fa")); // 退出
        Client.waitFor("the team left", () -> !Role.playerState.following && StandInServer.where(ROLE)[4] == 0
                && MainCanvas.playerList.isEmpty() && !Role.playerState.inTeam && NpcTest.names(GameAssets.gameCanvas).size() == 3
                && "\u8ddf\u968f\u961f\u957f".equals(NpcTest.names(GameAssets.gameCanvas).elementAt(2)));
        NpcTest.back(0);
    }

    @Test
    public void dThePlacesListAndTheWorldMapWalkThePlayerThereAcrossMaps() throws Exception {
        // key 3 = 寻路 (5): the NPCs and the monster groups of the map, each with its cell
        Client.press(51);
        Client.waitForScreen(5);
        Object[] data = (Object[]) GameAssets.gameCanvas.data;
        String[] names = (String[]) ((Object[]) data[0])[0];
        int row = java.util.Arrays.asList(names).indexOf(StateRecord.labels[0]);
        assertTrue(row >= 0);
        final int[] at = ((int[][]) data[1])[row];
        GameAssets.gameCanvas.selected = row;
        Client.press(-5);
        assertEquals(0, Client.screen());
        Client.waitFor("the walk to the monsters", () -> Role.playerState.cellRow == at[0] && Role.playerState.cellCol == at[1]);

        // key 8 = 地图 (8): the cursor and the marker on this map's region
        Client.press(56);
        Client.waitForScreen(8);
        GameCanvas c = GameAssets.gameCanvas;
        assertEquals(MainCanvas.currentMap.mapName, GameAssets.regionNames[c.cursorY][c.cursorX]);
        assertEquals(c.cursorX, c.selected);
        assertEquals(c.cursorY, c.focusArea);
        // a region no exit of this map leads to: nothing happens
        Client.press(-3);
        Client.press(-5);
        assertEquals(8, Client.screen());
        assertTrue(Role.playerState.path.isEmpty());
        // the region of the map behind the exit: the player walks there and through
        Client.press(-3);
        assertEquals(MainCanvas.currentMap.spawnNames[1], GameAssets.regionNames[c.cursorY][c.cursorX]);
        Client.press(-5);
        assertEquals(0, Client.screen());
        Client.waitFor("the next map", () -> MainCanvas.currentMap.mapId == 2 && StandInServer.where(ROLE)[0] == 2);
        Client.waitFor("the player on it", () -> Collision.isPassable(Role.playerState.cellRow, Role.playerState.cellCol));
    }
}
