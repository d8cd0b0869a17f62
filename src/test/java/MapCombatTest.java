import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fighting on the map against the stand-in server, as a player runs it: targets by taps, the
 * attack, skills and combos with their cooldowns, auto battle, loot and ground items, death and
 * revival (the server's moves 136 and 88). The tests run in name order on one session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapCombatTest {

    static final String ROLE = "Zhao";


    static UnitState monster(int id) {
        return TileMap.findNpc(id).target;
    }

    /** How often the stand-in saw skill (or any skill, -1) used on target. */
    static int used(int target, int skill) {
        int n = 0;
        synchronized (StandInServer.skillsUsed) {
            for (int[] u : StandInServer.skillsUsed) {
                if (u[1] == target && (skill < 0 || u[3] == skill)) {
                    n++;
                }
            }
        }
        return n;
    }

    static boolean inBag(int itemId) {
        for (int i = 0; i < Item.bagItems.size(); i++) {
            if (((ItemEntry) Item.bagItems.elementAt(i)).item.id == itemId) {
                return true;
            }
        }
        return false;
    }

    /** A point of u's tap box (MainCanvas.drawActorAt: 20 x 40 above its feet) in no other unit's box. */
    static int[] spotOf(UnitState u) {
        for (int dy = -20; dy <= 18; dy += 2) {
            for (int dx = -9; dx <= 9; dx += 3) {
                int x = u.mapX - UiUtil.scrollX + dx, y = 50 + u.mapY - 20 - UiUtil.scrollY + dy;
                boolean free = MapTest.unitTappable(new int[] {x, y});
                for (int i = 0; i < ActorManager.visibleActors.size() && free; i++) {
                    UnitState o = (UnitState) ActorManager.visibleActors.elementAt(i);
                    free = o == u || Math.abs(o.mapX - UiUtil.scrollX - x) > 10 || y < 50 + o.mapY - 40 - UiUtil.scrollY
                            || y > 50 + o.mapY - UiUtil.scrollY;
                }
                if (free) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /**
     * Selects a unit by a tap, once it (walking about) is where a tap reaches it alone; if it is
     * not, the server's in-map move (136) first puts the player near it.
     */
    static void tapUnit(final UnitState u) throws Exception {
        for (int tries = 0; tries < 5 && Role.playerState.target != u; tries++) {
            if (spotOf(u) == null) {
                TileMap map = MainCanvas.currentMap;
                int best = -1, bestDistance = Integer.MAX_VALUE;
                for (int c = 0; c < map.mapWidth * map.mapHeight; c++) {
                    int d = Math.abs(c / map.mapWidth - u.cellRow) + Math.abs(c % map.mapWidth - u.cellCol);
                    boolean offExits = true;
                    for (int i = 0; i < map.spawnPositions.length; i++) {
                        int e = map.spawnPositions[i];
                        offExits &= map.spawnTargetMaps[i] <= 0 || Math.abs(e / map.mapWidth - c / map.mapWidth) + Math.abs(e % map.mapWidth - c % map.mapWidth) >= 4;
                    }
                    // west of it, as from the arrival points, and far from the exits
                    if (Collision.isPassable(c / map.mapWidth, c % map.mapWidth) && d >= 2 && c % map.mapWidth < u.cellCol && offExits
                            && d < bestDistance) {
                        best = c;
                        bestDistance = d;
                    }
                }
                final int row = best / map.mapWidth, col = best % map.mapWidth;
                StandInServer.push(MainCanvas.localPlayer.roleName, 136, new StandInWire.Body().b(col).b(row).toBytes());
                Client.waitFor("the move", () -> Role.playerState.cellRow == row && Role.playerState.cellCol == col);
                Client.waitFor("the unit within reach", () -> spotOf(u) != null);
            }
            MapTest.tap(spotOf(u));
        }
        assertSame(u, Role.playerState.target);
    }

    /** Shows the shortcut page p (0 = the first) by key 0. */
    static void page(int p) throws Exception {
        for (int i = 0; i < 3 && GameAssets.shortcutPage != p; i++) {
            Client.press(48);
        }
        assertEquals(p, GameAssets.shortcutPage);
    }

    /**
     * The attack by its key: key 1 of the second page (key 1 of the first holds the mount of the
     * starting kit, ActionBarManager.refreshButtons).
     */
    static void attack() throws Exception {
        page(1);
        assertEquals(1000, GameAssets.shortcutActions[1][0]);
        Client.press(49);
    }

    static void waitForPickup() throws Exception {
        Client.waitFor("the pickup prompt", () -> MainCanvas.dialogActive && !MainCanvas.warningList.isEmpty());
    }

    @Test
    public void aATapSelectsAMonsterASecondAttacksItItFallsAndItsLootIsPicked() throws Exception {
        MapTest.enter("fighter", ROLE);
        UnitState wolf = monster(1001);
        tapUnit(wolf);
        Thread.sleep(500);
        assertEquals(0, used(1001, -1));
        // (a wolf that walked from under the finger makes the release a walk, which stops the
        // attack, even after a first hit: the player taps it again)
        for (int tries = 0; tries < 5 && !ActorManager.attackPending; tries++) {
            Client.waitFor("the wolf clear of the other units", () -> spotOf(wolf) != null);
            MapTest.tap(spotOf(wolf));
        }
        // the player walks up to it and hits it until it falls (auto attack), hits shown
        Client.waitFor("the first hit", () -> wolf.hp > 0 && wolf.hp < 60);
        assertTrue(used(1001, 0) > 0);
        waitForPickup();
        assertEquals(0, wolf.hp);
        // the kill's experience, on the HUD's bar over the next level's
        Client.waitFor("the experience", () -> Role.currentExp == StandInServer.KILL_EXP && Role.nextLevelExp == 100);
        Client.press(-6);
        Client.waitFor("the loot in the bag", () -> inBag(501));
        Client.waitFor("the fallen monster gone", () -> TileMap.findNpc(1001).dirty);
    }

    @Test
    public void bSkillsAndCombosWaitForTheirCooldowns() throws Exception {
        // the second page: key 2 = skill 1, key 3 = skill 48 (placing them is the skill list's job)
        Client.press(48);
        GameAssets.shortcutActions[1][1] = 1001;
        GameAssets.shortcutActions[1][2] = 1048;
        UnitState wolf = monster(1002);
        tapUnit(wolf);
        Client.press(51);
        Client.waitFor("skill 48", () -> used(1002, 48) == 1 && wolf.hp == 30);
        // again at once: the skill's cooldown (20 s) refuses it
        Client.press(51);
        Thread.sleep(1000);
        assertEquals(1, used(1002, 48));
        int[] timer = (int[]) ProtocolTables.skillTable[48][1];
        assertTrue(timer[0] != timer[1]);

        // a combo (record 3) on a free key: skill 1, then the attack when the shared cooldown ends
        GameAssets.slotValues[0] = new int[] {1001, 1000, 0, 0, 0};
        GameAssets.shortcutActions[1][3] = 1100;
        Client.press(52);
        Client.waitFor("the combo's first skill", () -> used(1002, 1) == 1);
        assertEquals(0, used(1002, 0));
        Client.waitFor("the combo's attack", () -> used(1002, 0) == 1);
        waitForPickup();
        Client.press(-7);
    }

    @Test
    public void cAGroundItemIsGatheredWhereThePlayerStands() throws Exception {
        // the first page: key 5 = 采集 (211)
        Client.press(48);
        Client.press(48);
        assertEquals(211, GameAssets.shortcutActions[0][4]);
        StateRecord herb = TileMap.findItem(1);
        // not standing on it: nothing happens
        Client.press(53);
        Thread.sleep(1000);
        assertFalse(herb.dirty);
        assertFalse(inBag(502));
        StandInServer.push(ROLE, 136, new StandInWire.Body().b(herb.col).b(herb.row).toBytes());
        Client.waitFor("standing on the item", () -> MainCanvas.hoverItemId == 1);
        Client.press(53);
        Client.waitFor("the item taken and in the bag", () -> herb.dirty && inBag(502));
    }

    @Test
    public void dAutoBattleTakesTheNextLivingAttacker() throws Exception {
        Client.waitFor("both wolves back", () -> !TileMap.findNpc(1001).dirty && !TileMap.findNpc(1002).dirty);
        autoBattle(true);
        final UnitState first = monster(1001), second = monster(1002);
        final int hits = used(1002, -1);
        // the second wolf is hit once (the attack), then the first is taken instead
        tapUnit(second);
        attack();
        Client.waitFor("a hit on the second wolf", () -> used(1002, -1) > hits && second.hp < 60);
        tapUnit(first);
        attack(); // (a tap that walks the player nearer stops the attack)
        Client.waitFor("the first wolf fallen", () -> first.hp == 0);
        final int before = used(1002, -1);
        // nothing pressed: the attack goes on to the wolf still fighting
        Client.waitFor("the attack on the second wolf", () -> used(1002, -1) > before);
        assertSame(second, Role.playerState.target);
        Client.waitFor("the second wolf fallen", () -> second.hp == 0);
        while (!MainCanvas.warningList.isEmpty()) {
            waitForPickup();
            Client.press(-7);
        }
        autoBattle(false);
    }

    /**
     * The box of the settings (183, record 4); turning it on needs the mall's charm of kind 5,
     * bought with ingots that this test alone gives (the stand-in's billing answers unpaid).
     */
    static void autoBattle(boolean on) throws Exception {
        if (on && ItemTest.index(Item.mallBagItems, "\u81ea\u52a8\u6218\u6597\u7b26") < 0) { // 自动战斗符
            StandInServer.things(StandInServer.roleNamed(ROLE)).ingots = 30;
            SystemTest.menu("\u5546\u57ce"); // 商城
            Client.waitFor("the mall's goods", () -> Client.screen() == 73 && Item.mallGoods.size() == 3);
            GameAssets.gameCanvas.focusArea = 1;
            GameAssets.gameCanvas.cursorY = ItemTest.index(Item.mallGoods, "\u81ea\u52a8\u6218\u6597\u7b26");
            Client.press(-5);
            Client.waitFor("the charm bought", () -> ItemTest.index(Item.mallBagItems, "\u81ea\u52a8\u6218\u6597\u7b26") >= 0);
            Client.press(-7);
            Client.press(-7);
        }
        SystemTest.menu("\u8bbe\u7f6e"); // 设置
        Client.waitForScreen(183);
        UiUtil.listArea.selectIndex = UiUtil.listArea.objs.size() - 1;
        Client.press(-5);
        assertEquals(on, ActorManager.autoBattle);
        Client.press(-7);
        Client.press(-7);
        Client.waitForScreen(0);
    }

    @Test
    public void eAFallenPlayerRevivesWhereTheServerPutsIt() throws Exception {
        // to the second map by the world map (key 8 of the first page = 地图)
        page(0);
        Client.press(56);
        Client.waitForScreen(8);
        Client.press(-3);
        Client.press(-3);
        Client.press(-5);
        Client.waitFor("the second map", () -> MainCanvas.currentMap.mapId == 2);
        for (int choice = 2; choice >= 1; choice--) {
            // provoke a bandit (the attack), then stop attacking: it fights the player until the
            // player falls
            final UnitState bandit = monster(3001);
            final int hits = used(3001, -1);
            tapUnit(bandit);
            attack();
            Client.waitFor("a hit on the bandit", () -> used(bandit.id, -1) > hits);
            MapTest.hold(-3, 150);
            // it fights back (13 with the bandit first): its AI walks it up to the player
            Client.waitFor("the bandit at the player", () -> Math.abs(bandit.cellRow - Role.playerState.cellRow) <= 2
                    && Math.abs(bandit.cellCol - Role.playerState.cellCol) <= 2 && bandit.target == Role.playerState);
            Client.waitFor("the fall", () -> MainCanvas.dialogActive && !MainCanvas.dialogList.isEmpty()
                    && ((ServerNotice) MainCanvas.dialogList.firstElement()).type == 16);
            assertFalse(MainCanvas.getStatusText().equals(""));
            Client.answerDialog(48 + choice);
            // 2: this map's arrival point (136); 1: the first map's (88, then 82 brings it)
            final int map = choice == 2 ? 2 : 1, row = choice == 2 ? 4 : 6, col = choice == 2 ? 6 : 4;
            Client.waitFor("the revival", () -> MainCanvas.getStatusText().equals("") && MainCanvas.currentMap.mapId == map
                    && Role.playerState.cellRow == row && Role.playerState.cellCol == col);
        }
    }
}
