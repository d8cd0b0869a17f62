import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * Items against the stand-in server, as a player runs them: the bag and equipment, item detail,
 * using items, shops and storage, the mall, the forge, crafting, the gold market and the
 * auction, the mount, the chat form's bag picker. The screens that NPC actions open are opened
 * the way CommandEntry.executeAction opens them.
 */
public class ItemTest {

    /** In the game with the role "Bao" and its bag, from the first test of the class on. */
    private static void inGame() throws Exception {
        // Client.start returns at once after its first call. enterGame runs only while gameState
        // is not 4, and enterGame itself waits for that state, so the account and role are created
        // only once.
        Client.start();
        if (MainCanvas.gameState != 4) {
            Client.enterGame("items", "Bao");
        }
        // Waits until the bag has arrived with capacity 15 before any item is touched.
        Client.waitFor("the bag", new Client.Check() {
            public boolean ok() {
                return Item.bagItems.size() > 0 && UiUtil.bagCapacity == 15;
            }
        });
        // Dismisses dialogs left over from an earlier test first, so that later presses reach the
        // screen below them.
        while (!MainCanvas.dialogList.isEmpty()) {
            Client.answerDialog(-7);
        }
        // Makes at most eight presses to back out of nested screens; if the map is still not
        // reached, waitForScreen fails after 30 seconds.
        for (int i = 0; i < 8 && Client.screen() != 0; i++) {
            Client.press(-7);
        }
        Client.waitForScreen(0);
    }

    /**
     * Opens screen id directly and waits until it is on top with no action pending.
     */
    private static void open(int id, Object arg) throws Exception {
        ActionBarManager.openScreen(id, arg);
        Client.waitForScreen(id);
    }

    /** From the map, the main menu's entry that opens screen id. */
    private static void menu(String entry, int id) throws Exception {
        // Goes back to the map first, because the main menu entries are reached from there.
        NpcTest.back(0);
        SystemTest.menu(entry);
        Client.waitForScreen(id);
    }

    /**
     * Returns the position of the first entry whose item has this name, or -1. Callers write the
     * result straight into selected or cursorY without checking it.
     */
    static int index(Vector items, String name) {
        for (int i = 0; i < items.size(); i++) {
            if (((ItemEntry) items.elementAt(i)).item.name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static int count(final String name) {
        int n = 0;
        for (int i = 0; i < Item.bagItems.size(); i++) {
            ItemEntry e = (ItemEntry) Item.bagItems.elementAt(i);
            // The count is masked with 0xff so that a byte above 127 adds as its unsigned value;
            // for example, byte -56 counts as 200. The sum runs over every stack, so splitting a
            // stack leaves the total unchanged.
            n += e.item.name.equals(name) ? e.count & 0xff : 0;
        }
        return n;
    }

    private static Item worn(String name) {
        // Scans the eight equipment slots and skips the empty ones.
        for (int i = 0; i < 8; i++) {
            if (Role.wornItems[i] != null && Role.wornItems[i].name.equals(name)) {
                return Role.wornItems[i];
            }
        }
        return null;
    }

    private static String text(RichTextView view) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < view.lines.size(); i++) {
            Object line = view.lines.elementAt(i);
            // A line of a RichTextView is either a plain value or an array whose element 0 is the
            // text; both kinds are joined with newlines so the tests can use indexOf.
            all.append(line instanceof Object[] ? ((Object[]) line)[0] : line).append('\n');
        }
        return all.toString();
    }

    private static void waitCount(final String name, final int n) throws Exception {
        Client.waitFor(name + " x" + n, new Client.Check() {
            public boolean ok() {
                return count(name) == n;
            }
        });
    }

    private static void waitMoney(final int money) throws Exception {
        Client.waitFor("money " + money, new Client.Check() {
            public boolean ok() {
                return Role.money == money;
            }
        });
    }

    /** The lines put on the notice bar since the last call (it scrolls them away as it paints). */
    private static final Vector notices = new Vector();

    /**
     * Replaces the notice bar's vector with one that also copies each line's text into notices,
     * because the bar removes lines as it paints and a polling check could miss them. Call this
     * before the action whose notice is awaited.
     */
    static void watchNotices() {
        notices.removeAllElements();
        MainCanvas.noticeBar.lines = new Vector() {
            public synchronized void addElement(Object line) {
                notices.addElement(((Object[]) line)[0]);
                super.addElement(line);
            }
        };
    }

    static void waitNotice(final String text) throws Exception {
        Client.waitFor("the notice " + text, new Client.Check() {
            public boolean ok() {
                return notices.contains(text);
            }
        });
    }

    /** Fire on the bag item of that name (area 0 of a grid screen). */
    private static void pick(Vector items, String name, int key) throws Exception {
        // Focus area 0 is the grid of the vector passed in, and selected is the index in that
        // vector. The key picks the action; in the first test, -6 uses or equips, 49 drops and 51
        // splits.
        GameAssets.gameCanvas.focusArea = 0;
        GameAssets.gameCanvas.selected = index(items, name);
        Client.press(key);
    }

    /** Count dialog: types the count and confirms it. */
    private static void confirmCount(int dialog, String count) throws Exception {
        // Field 0 of the dialog's text area takes the count, then -6 confirms it.
        Client.waitForScreen(dialog);
        Client.fill(UiUtil.dialogArea, 0, count);
        Client.press(-6);
    }

    @Test
    public void bagEquipTakeOffDropAndSplit() throws Exception {
        inGame();
        // Screen 14 is the bag.
        open(14, null);
        // the sword goes on, then comes off again from the equipment bar
        pick(Item.bagItems, "新手剑", -6);
        Client.waitFor("the sword worn", new Client.Check() {
            public boolean ok() {
                return worn("新手剑") != null && count("新手剑") == 0;
            }
        });
        assertTrue(MainCanvas.localPlayer.getEquipInfo().attributes[0] >= 10);
        // Focus area 1 is the equipment bar, and row 6 is where this test expects the sword; -6
        // there takes it off.
        GameAssets.gameCanvas.focusArea = 1;
        GameAssets.gameCanvas.cursorY = 6;
        Client.press(-6);
        waitCount("新手剑", 1);
        assertNull(worn("新手剑"));

        // drop one of the mana potions (dialog 41), then split one off (43)
        int potions = count("回气丹");
        pick(Item.bagItems, "回气丹", 49);
        confirmCount(41, "1");
        waitCount("回气丹", potions - 1);
        // stacks is final so that the anonymous Check can read it; a split keeps the total but
        // adds one stack.
        final int stacks = Item.bagItems.size();
        pick(Item.bagItems, "回气丹", 51);
        confirmCount(43, "1");
        Client.waitFor("the split stack", new Client.Check() {
            public boolean ok() {
                return Item.bagItems.size() == stacks + 1;
            }
        });
        // The drop took one potion and the split took none, so the total is potions - 1.
        assertEquals(potions - 1, count("回气丹"));

        // refused by ItemText.useItem: the level, then the job
        watchNotices();
        pick(Item.bagItems, "大还丹", -6);
        waitNotice("等级不够！");
        pick(Item.bagItems, "勇将铠", -6);
        waitNotice("职业不相符！");
        assertEquals(1, count("勇将铠"));
    }

    @Test
    public void detailAndComparisonWithTheWornSword() throws Exception {
        inGame();
        open(14, null);
        // -5 on a bag item opens detail screen 21. Waiting for the durability line makes sure the
        // detail reply has arrived before the set name is checked.
        pick(Item.bagItems, "勇将铠", -5);
        Client.waitForScreen(21);
        Client.waitFor("the detail", new Client.Check() {
            public boolean ok() {
                return text(UiUtil.dialogArea).indexOf("耐久  60/60") >= 0;
            }
        });
        assertTrue(text(UiUtil.dialogArea).indexOf("勇将套装") >= 0);
        Client.press(-7);

        pick(Item.bagItems, "新手剑", -6);
        Client.waitFor("the sword worn", new Client.Check() {
            public boolean ok() {
                return worn("新手剑") != null;
            }
        });
        // With a sword worn, the detail of another sword opens comparison screen 216. The worn
        // item is listed first, and the attack line reads 10 -> 6.
        pick(Item.bagItems, "木剑", -5);
        Client.waitForScreen(216);
        Client.waitFor("the comparison", new Client.Check() {
            public boolean ok() {
                return text(UiUtil.dialogArea).indexOf("比较装备") >= 0;
            }
        });
        String shown = text(UiUtil.dialogArea);
        assertTrue(shown, shown.indexOf("新手剑") < shown.indexOf("木剑"));
        assertTrue(shown, shown.indexOf("攻击 10 -> 6") >= 0);
        Client.press(-7);
        // Takes the sword off again so that other tests find it in the bag.
        GameAssets.gameCanvas.focusArea = 1;
        GameAssets.gameCanvas.cursorY = 6;
        Client.press(-6);
        waitCount("新手剑", 1);
    }

    @Test
    public void potionHealsAndCoolsDown() throws Exception {
        inGame();
        // The server-side role is set to 40 hp, so the reply to one potion, which leaves 70, means
        // 30 were healed.
        StandInServer.roleNamed("Bao").hp = 40;
        final int potions = count("金创药");
        open(14, null);
        pick(Item.bagItems, "金创药", -6);
        Client.waitFor("the hp of the answer", new Client.Check() {
            public boolean ok() {
                return MainCanvas.localPlayer.currentHp == 70 && count("金创药") == potions - 1;
            }
        });
        // refused while healthPotionCooldown runs
        assertTrue(MainCanvas.healthPotionCooldown[0] != MainCanvas.healthPotionCooldown[1]);
        watchNotices();
        pick(Item.bagItems, "金创药", -6);
        waitNotice("药品冷却中！");
        // After a second, both the count and the hp are unchanged, so the refused use had no
        // effect on the server.
        Thread.sleep(1000);
        assertEquals(potions - 1, count("金创药"));
        assertEquals(70, MainCanvas.localPlayer.currentHp);
    }

    @Test
    public void storageNpcGoodsAndShops() throws Exception {
        inGame();
        // storage (打开库房): store an ore, the storage grid counts it, take it back
        NpcTest.action(15, 50);
        // The storage screen is 95. Dialog 97 asks for the count both when storing and when taking
        // back.
        Client.waitForScreen(95);
        int ore = count("铁矿石");
        pick(Item.bagItems, "铁矿石", -5);
        confirmCount(97, "1");
        Client.waitFor("the ore stored", new Client.Check() {
            public boolean ok() {
                return index(Item.storageItems, "铁矿石") >= 0;
            }
        });
        waitCount("铁矿石", ore - 1);
        // On this screen, focus area 1 is the storage grid, and cursorY indexes Item.storageItems.
        GameAssets.gameCanvas.focusArea = 1;
        GameAssets.gameCanvas.cursorY = index(Item.storageItems, "铁矿石");
        assertEquals(1, ((ItemEntry) Item.storageItems.elementAt(GameAssets.gameCanvas.cursorY)).count);
        Client.press(-5);
        confirmCount(97, "1");
        waitCount("铁矿石", ore);
        Client.press(-7);

        // NPC goods (交易买卖): buy two potions, sell one ore
        // (杂货商 picked by a tap, as a player does at 176x220; fire on the target opens its menu)
        final CommandEntry trader = NpcTest.npc(16);
        // Leaves storage, then selects the trader by tapping its unit. Fire then opens target menu
        // 24, and the row describing action 52 is chosen.
        Client.press(-7);
        MapCombatTest.tapUnit(trader.sessionState);
        Client.press(-5);
        Client.waitForScreen(24);
        NpcTest.choose(NpcTest.row(CommandEntry.describeAction(52)));
        Client.waitFor("the goods", new Client.Check() {
            public boolean ok() {
                // The goods arrive in trader.pendingItems, and three entries are expected.
                return Client.screen() == 125 && trader.pendingItems != null && trader.pendingItems.size() == 3;
            }
        });
        int money = Role.money;
        int potions = count("金创药");
        GameAssets.gameCanvas.focusArea = 1;
        GameAssets.gameCanvas.cursorY = index(trader.pendingItems, "金创药");
        Client.press(-5);
        confirmCount(96, "2");
        waitCount("金创药", potions + 2);
        // Two potions cost 20 in all, and selling one ore gives back 2.
        waitMoney(money - 20);
        pick(Item.bagItems, "铁矿石", -5);
        confirmCount(93, "1");
        waitMoney(money - 20 + 2);
        // The stored ore came back and one was sold, so the count is ore - 1.
        waitCount("铁矿石", ore - 1);
        Client.press(-7);

        // the portable shop, then shop 1: too little money, a full bag
        menu("随身商店", 91);
        Client.waitFor("the portable shop", new Client.Check() {
            public boolean ok() {
                return Item.portableShopGoods.size() == 3;
            }
        });
        // The price line follows the cursor, so setting cursorY alone shows the ruby's unit price
        // without a key press.
        GameAssets.gameCanvas.focusArea = 1;
        GameAssets.gameCanvas.cursorY = index(Item.portableShopGoods, "红宝石");
        Client.waitFor("the price line", new Client.Check() {
            public boolean ok() {
                return UiUtil.priceLine.equals("单价：100");
            }
        });
        GameAssets.gameCanvas.cursorY = index(Item.portableShopGoods, "大还丹");
        int big = count("大还丹");
        Client.press(-5);
        confirmCount(96, "1");
        waitCount("大还丹", big + 1);
        Client.press(-7);
        menu("商店", 32);
        Client.waitFor("the shop", new Client.Check() {
            public boolean ok() {
                return Item.shopGoods.size() == 4;
            }
        });
        GameAssets.gameCanvas.focusArea = 1;
        GameAssets.gameCanvas.cursorY = index(Item.shopGoods, "玄铁重剑");
        Client.press(-5);
        confirmCount(96, "1");
        // Only the first four characters of the dialog text are compared, so the rest of the
        // message may vary.
        assertEquals("银两不足", Client.answerDialog(-6).substring(0, 4));
        GameAssets.gameCanvas.cursorY = index(Item.shopGoods, "新手剑");
        Client.press(-5);
        // Buying 15 at once does not fit in the bag; afterwards the bag must still be within its
        // capacity.
        confirmCount(96, "15");
        assertEquals("包裹已满", Client.answerDialog(-6).substring(0, 4));
        assertTrue(Item.bagItems.size() <= UiUtil.bagCapacity);
    }

    @Test
    public void mallShowsItsGoodsAndRefusesWithoutIngots() throws Exception {
        inGame();
        menu("商城", 73);
        Client.waitFor("the mall's goods", new Client.Check() {
            public boolean ok() {
                return Item.mallGoods.size() == 3;
            }
        });
        GameAssets.gameCanvas.focusArea = 1;
        GameAssets.gameCanvas.cursorY = index(Item.mallGoods, "双倍经验卡");
        // -6 on a mall item opens detail screen 21 with its price. After going back, -5 tries to
        // buy and is refused for lack of ingots.
        Client.press(-6);
        Client.waitForScreen(21);
        Client.waitFor("the price", new Client.Check() {
            public boolean ok() {
                return text(UiUtil.dialogArea).indexOf("价格 50元宝") >= 0;
            }
        });
        Client.press(-7);
        Client.press(-5);
        assertEquals("元宝不足", Client.answerDialog(-6).substring(0, 4));
        // flashTimer stays 0 after the refusal.
        assertEquals(0, Role.flashTimer);
        // a mall item of the mall bag (商城道具) is used (117)
        menu("商城道具", 272);
        // Using the card removes it from Item.mallBagItems, and that removal is what the wait
        // watches for.
        pick(Item.mallBagItems, "双倍经验卡", -5);
        Client.waitFor("the card used", new Client.Check() {
            public boolean ok() {
                return index(Item.mallBagItems, "双倍经验卡") < 0;
            }
        });
    }

    @Test
    public void forgeRepairsAndSetsAGem() throws Exception {
        inGame();
        int money = Role.money;
        // 普通修理 (修理匠): the bracer into the slot (notice 1147), then the forge
        NpcTest.action(20, 93);
        Client.waitForScreen(158);
        pick(Item.bagItems, "损坏的护腕", -5);
        Client.waitForScreen(21);
        Client.answerDialog(-6);
        Client.waitForScreen(158);
        assertEquals("损坏的护腕", GameAssets.forgeItems[0].name);
        Client.press(-6);
        Client.waitFor("the bracer repaired", new Client.Check() {
            public boolean ok() {
                return ((ItemEntry) Item.bagItems.elementAt(index(Item.bagItems, "损坏的护腕"))).item.values[24] == 40;
            }
        });
        assertEquals(money - 70, Role.money);
        Client.press(-7);

        // 镶嵌宝石 (铁匠): the sword in slot 1, the ruby in slot 2
        NpcTest.action(19, 86);
        Client.waitForScreen(158);
        pick(Item.bagItems, "新手剑", -5);
        Client.answerDialog(-6);
        Client.waitForScreen(158);
        pick(Item.bagItems, "红宝石", -5);
        Client.answerDialog(-6);
        Client.waitForScreen(158);
        Client.press(-6);
        Client.waitFor("the ruby set", new Client.Check() {
            public boolean ok() {
                int i = index(Item.bagItems, "新手剑");
                return i >= 0 && ((ItemEntry) Item.bagItems.elementAt(i)).item.values[15] == 5;
            }
        });
        assertEquals(0, count("红宝石"));
    }

    @Test
    public void craftingLearnsAndMakesARecipe() throws Exception {
        inGame();
        // the recipe book teaches 铁剑 (126 into Recipe.learned, screen 75)
        open(14, null);
        pick(Item.bagItems, "铁剑配方", -6);
        Client.waitFor("the learned recipe", new Client.Check() {
            public boolean ok() {
                return Recipe.learned.size() == 1;
            }
        });
        Client.press(-7);
        menu("配方", 75);
        Client.waitFor("the list of learned recipes", new Client.Check() {
            public boolean ok() {
                return GameAssets.gameCanvas.stage == 1;
            }
        });
        Client.press(-7);

        // 打造15级装备: the craftable list (221), the recipe (80), make it
        NpcTest.action(21, 26);
        Client.waitForScreen(221);
        // Reply 130 clears Recipe.craftable before filling it, so a size of 2 comes from this
        // reply alone.
        Client.waitFor("the craftable list", new Client.Check() {
            public boolean ok() {
                return Recipe.craftable.size() == 2 && GameAssets.gameCanvas.stage == 1;
            }
        });
        GameAssets.gameCanvas.selected = 0;
        Client.press(-5);
        Client.waitForScreen(80);
        int ore = count("铁矿石");
        int points = Role.proficiency;
        // Making the sword uses two ores and adds one proficiency point; reply 127 appends the
        // recipe to Recipe.recent.
        Client.press(-6);
        waitCount("铁剑", 1);
        assertEquals(ore - 2, count("铁矿石"));
        assertEquals(points + 1, Role.proficiency);
        assertEquals("铁剑", ((Recipe) Recipe.recent.lastElement()).name);
        // the lists of the recipes made (241) and of all recipes (111, reply 59)
        menu("最近打造", 241);
        Client.waitFor("the recipes made", new Client.Check() {
            public boolean ok() {
                return GameAssets.gameCanvas.stage == 1 && "铁剑".equals(NpcTest.names(GameAssets.gameCanvas).elementAt(0));
            }
        });
        // The list of all recipes is expected to hold two names, and choosing one opens recipe
        // screen 80.
        menu("配方分类", 111);
        Client.waitFor("all recipes", new Client.Check() {
            public boolean ok() {
                return GameAssets.gameCanvas.stage == 1 && NpcTest.names(GameAssets.gameCanvas).size() == 2;
            }
        });
        NpcTest.choose(NpcTest.row("铁剑"));
        Client.waitForScreen(80);
        // one ore is left at most: the next one is refused
        Client.press(-6);
        assertEquals("材料不足", Client.answerDialog(-6).substring(0, 4));
    }

    @Test
    public void goldMarketOrdersAndAuction() throws Exception {
        inGame();
        // 金市: a buy order keeps its money until it is taken back
        NpcTest.action(7, 56);
        Client.waitForScreen(126);
        int money = Role.money;
        Client.press(-6);
        Client.waitForScreen(127);
        GameAssets.gameCanvas.selected = 0;
        Client.press(-5);
        Client.waitForScreen(131);
        Client.fill(UiUtil.dialogArea, 0, "1000");
        Client.fill(UiUtil.dialogArea, 1, "1");
        Client.press(-6);
        Client.waitForScreen(128);
        waitMoney(money - 1000);
        Client.waitFor("my order", new Client.Check() {
            public boolean ok() {
                return GameAssets.eventList.size() == 1 && GameAssets.gameCanvas.stage == 1;
            }
        });
        Client.press(-5);
        Client.answerDialog(-6);
        waitMoney(money);
        assertEquals(0, GameAssets.eventList.size());
        // selling gold needs the ingots that only a recharge brings
        Client.press(-7);
        Client.press(-6);
        Client.waitForScreen(127);
        GameAssets.gameCanvas.selected = 1;
        Client.press(-5);
        Client.waitForScreen(132);
        Client.fill(UiUtil.dialogArea, 0, "1000");
        Client.press(-6);
        assertEquals("元宝不足", Client.answerDialog(-6).substring(0, 4));
        Client.press(-7);
        Client.press(-7);

        // 拍卖: the jade from the bag (42, notice 1247), prices, put up
        NpcTest.action(7, 37);
        Client.waitForScreen(103);
        // Row 0 with -5 opens bag picker 42. The jade is chosen, prices 100 and 200 are entered,
        // and putting it up removes it from the bag.
        UiUtil.listArea.selectIndex = 0;
        Client.press(-5);
        Client.waitForScreen(42);
        pick(Item.bagItems, "玉佩", -5);
        Client.answerDialog(-6);
        Client.waitForScreen(103);
        Client.fill(UiUtil.listArea, 0, "100");
        Client.fill(UiUtil.listArea, 1, "200");
        Client.press(-6);
        waitCount("玉佩", 0);
        // 竞拍: the search finds it
        NpcTest.action(7, 36);
        // On the bid screen, field 1 takes the name to search for; the lot line shows the name and
        // both prices.
        Client.waitForScreen(18);
        Client.fill(UiUtil.listArea, 1, "玉佩");
        Client.press(-6);
        Client.waitFor("the lot", new Client.Check() {
            public boolean ok() {
                return text(UiUtil.listArea).indexOf("玉佩 100/200") >= 0;
            }
        });
    }

    @Test
    public void mountTakesAnotherHorseSoulAndRides() throws Exception {
        inGame();
        menu("战马", 248);
        Client.waitFor("the mount", new Client.Check() {
            public boolean ok() {
                // petType >= 0 together with stage 1 is taken as the mount screen having loaded; 4
                // is the strength of the current soul.
                return GameAssets.petType >= 0 && GameAssets.gameCanvas.stage == 1;
            }
        });
        assertEquals("战马", GameAssets.petTitle);
        assertEquals(4, Role.petStrength);
        Client.press(-5);
        Client.waitForScreen(247);
        // selected indexes Item.horseSouls. The candidate shows strength 2 both before and after
        // it is taken.
        GameAssets.gameCanvas.selected = index(Item.horseSouls, "的卢马魂");
        Client.press(-5);
        Client.waitFor("the soul shown", new Client.Check() {
            public boolean ok() {
                return UiUtil.candidatePet != null && GameAssets.petType >= 0;
            }
        });
        assertEquals(2, Role.petStrength);
        Client.press(-6);
        Client.waitForScreen(248);
        Client.waitFor("the new soul", new Client.Check() {
            public boolean ok() {
                return UiUtil.activePet != null && UiUtil.activePet.item.name.equals("的卢马魂") && GameAssets.petType >= 0;
            }
        });
        assertEquals(2, Role.petStrength);
        // The soul given up comes back first in Item.horseSouls.
        assertEquals("赤兔马魂", ((ItemEntry) Item.horseSouls.firstElement()).item.name);
        // the mount of the mall bag (kind 4) gives the 战马 shortcut that rides (85)
        assertTrue(ActorManager.hasMount);

        // 炼化马魂 (铁匠): a soul of the list gains experience for money
        int money = Role.money;
        // soul is the Item object held in the list, so its exp field can be watched. Refining
        // costs 100 money and adds 50 exp.
        final Item soul = ((ItemEntry) Item.horseSouls.elementAt(index(Item.horseSouls, "赤兔马魂"))).item;
        final int exp = soul.exp;
        NpcTest.action(19, 102);
        Client.waitForScreen(158);
        pick(Item.horseSouls, "赤兔马魂", -5);
        Client.answerDialog(-6);
        Client.waitForScreen(158);
        Client.press(-6);
        waitMoney(money - 100);
        Client.waitFor("the soul refined", new Client.Check() {
            public boolean ok() {
                return soul.exp == exp + 50;
            }
        });
    }

    @Test
    public void chatFormPicksAnItemFromTheBag() throws Exception {
        inGame();
        open(163, null);
        // Opens the chat form on screen 163; its bag command opens picker screen 198.
        InputForm.showEditForm(0, MainCanvas.inputForm);
        Client.waitFor("the chat form", new Client.Check() {
            public boolean ok() {
                return MainCanvas.display.getCurrent() == MainCanvas.inputForm;
            }
        });
        MainCanvas.inputForm.inputField.setString("hi");
        MainCanvas.inputForm.commandAction(new Command("包裹", Command.SCREEN, 1), MainCanvas.inputForm);
        Client.waitForScreen(198);
        pick(Item.bagItems, "勇将铠", -5);
        Client.waitFor("the form again", new Client.Check() {
            public boolean ok() {
                return MainCanvas.display.getCurrent() == MainCanvas.inputForm;
            }
        });
        // The picked item's bag index is appended in brackets to the typed text, and the canvas is
        // back on 163; cancel then closes the form.
        assertEquals("hi[" + index(Item.bagItems, "勇将铠") + "]", MainCanvas.inputForm.inputField.getString());
        assertEquals(163, Client.screen());
        MainCanvas.inputForm.commandAction(new Command("返回", Command.CANCEL, 1), MainCanvas.inputForm);
    }
}
