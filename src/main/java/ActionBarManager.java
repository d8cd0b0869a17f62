import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The screen controller: the screen stack (GameAssets.gameCanvas is the top), what each screen
 * holds, what its keys do, the requests screens send, dialog links, and the combat checks.
 */
public final class ActionBarManager {

	// entries of the login menu 186 after entry 0, and the screens they open (-1 recharge help,
	// -2 exit)
	private static final String[] loginEntries = { "登陆", "服务器", "充值帮助", "退出" };
	private static final int[] loginTargets = { 192, 187, -1, -2 };

	static void prepare() {
		GameAssets.gameCanvas = null;
		GameAssets.activeChannel = 0;
		GameAssets.taskCount = 0;
	}

	static GameCanvas createItemEntry(GameCanvas parent, Object data, int id) {
		GameCanvas c = new GameCanvas();
		c.parent = parent;
		c.data = data;
		c.screenId = id;
		return c;
	}

	/**
	 * Back one screen; the root screen stays.
	 */
	static void advanceState() {
		if (GameAssets.gameCanvas != null && GameAssets.gameCanvas.parent != null) {
			GameAssets.gameCanvas = GameAssets.gameCanvas.parent;
		}
	}

	static void handleCommand(int id, Object arg) {
		switch (id) {
		case 191:
			MainCanvas.enqueueDialog(-101, 0, loginEntries(0), 1).kind = 5;
			// fall through
		case 192:
			if (GameAssets.nickname.length() == 0) {
				GameAssets.nickname = GameAssets.accountName;
				GameAssets.title = GameAssets.password;
			}
			break;
		case 194:
			GameAssets.tooltip = "";
			break;
		}
		GameCanvas top = GameAssets.gameCanvas;
		// a screen opened again over itself (a list that arrives again) takes its own place
		if (top != null && top.screenId == id && top.parent != null) {
			top = top.parent;
		}
		GameAssets.gameCanvas = createItemEntry(top, arg, id);
		buildScreen(id);
	}

	private static String loginEntries(int i) {
		if (i == 0) {
			return GameAssets.accountName.length() > 0 ? "快速登入" : "注册账号";
		}
		return loginEntries[i - 1];
	}

	/**
	 * Fills the top screen, whose id is id.
	 */
	static void buildScreen(int id) {
		GameCanvas c = GameAssets.gameCanvas;
		c.stage = 0;
		c.labels = new String[] { "", "确定", "返回" };
		switch (id) {
		case 186: {
			String[] names = new String[5];
			for (int i = 0; i < names.length; i++) {
				names[i] = loginEntries(i);
			}
			c.data = new Object[] { new Object[] { names, new boolean[5] }, null };
			return;
		}
		case 191:
		case 192: {
			StringBuffer text = new StringBuffer();
			text.append("游戏账号<输入").append(GameAssets.nickname).append(">\n");
			text.append("游戏密码<输入").append(GameAssets.title).append(">");
			if (id == 191) {
				text.append("\n推荐账号<输入").append(GameAssets.subtitle).append(">");
			}
			setFormText(text.toString());
			return;
		}
		case 194:
			refreshRolePreview();
			return;

		// the map

		// NPCs and quests

		// items

		// people

		// account and system
		case 1:
			buildMainMenu(c);
			return;
		case 16:
			c.data = skillTreeSize();
			return;
		case 178:
			buildShortcutChoices(c);
			return;
		case 205:
			c.data = new Object[] { new Object[] { GameAssets.chainNames, new boolean[GameAssets.chainNames.length] }, null };
			MainCanvas.saveGame(3);
			return;
		case 134: {
			// the steps of the combo c.data (an Integer): "N键" for the skill on key N, or empty
			Integer chain = (Integer) (c.data instanceof Integer ? c.data : ((Object[]) c.data)[1]);
			String[] steps = GameAssets.slotNames[chain.intValue()];
			c.data = new Object[] { new Object[] { steps, new boolean[steps.length] }, chain };
			return;
		}
		case 139:
			// the key prompt of a combo step; the other prompts of 139 are the people's
			if (c.parent != null && c.parent.screenId == 134) {
				UiUtil.menuArea.clearAll();
				UiUtil.menuArea.setText(((Object[]) c.data)[1] + " " + GameAssets.footer);
			}
			return;
		case 183:
			UiUtil.listArea.resetScroll();
			buildSettings();
			return;
		case 196:
			decodeCode();
			setFormText((GameAssets.backgroundImage != null ? "<验证>\n" : "") + "验证码<输入" + GameAssets.prefix + ">");
			return;
		case 197:
			setFormText("序列号/卡号<输入" + GameAssets.suffix + ">\n充值卡密码<输入" + GameAssets.hint + ">");
			return;
		case 208:
			setFormText("输入旧密码<输入" + GameAssets.deviceId + ">\n输入新密码<输入" + GameAssets.region + ">\n输入新密码<输入" + GameAssets.channel + ">");
			return;
		case 245:
			setFormText("输入新密码<输入" + GameAssets.region + ">\n输入新密码<输入" + GameAssets.channel + ">");
			return;
		case 246:
			setFormText("输入旧密码<输入" + GameAssets.deviceId + ">");
			return;
		}
	}

	/**
	 * Shows text with input fields on listArea; each field becomes an entry {object, line} of
	 * GameAssets.pendingMessages, in the order of the text.
	 */
	private static void setFormText(String text) {
		RichTextView view = UiUtil.listArea;
		view.clearAll();
		view.setText(text);
		GameAssets.pendingMessages.removeAllElements();
		for (int n = 0; n < view.objs.size(); n++) {
			int[] info = (int[]) ((Object[]) view.objs.elementAt(n))[0];
			if (info[0] == 2) {
				GameAssets.pendingMessages.addElement(new Object[] { new Integer(n), new Integer(info[1]) });
			}
		}
	}

	// screens whose body is text with links on UiUtil.listArea, and on UiUtil.dialogArea
	private static final int[] textScreens = { 10, 11, 13, 18, 35, 47, 103, 123, 124, 135, 144, 151, 152, 157, 183,
			189, 191, 192, 196, 197, 208, 225, 233, 236, 237, 243, 245, 246, 259, 260, 264 };
	private static final int[] dialogScreens = { 21, 41, 43, 93, 96, 97, 98, 131, 132, 201, 216, 244 };

	static boolean isOneOf(int id, int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return true;
			}
		}
		return false;
	}

	static void handleKey(int key) {
		GameCanvas c = GameAssets.gameCanvas;
		switch (c.screenId) {
		// the way into the game
		case 186:
			if (key == -1 || key == -3) {
				c.selected--;
			} else if (key == -2 || key == -4) {
				c.selected++;
			} else if (key == -5 || key == -6) {
				openLoginEntry(UiUtil.wrapIndex(c.selected, 5));
			}
			return;
		case 193:
			roleKey(c, key);
			return;
		case 194:
			createRoleKey(c, key);
			return;

		// the map

		// NPCs and quests

		// items

		// people

		// account and system
		case 0:
			// key 0 turns the shortcut page, # opens the anti-bot code; the other map keys are the
			// map's
			if (key == 48) {
				nextShortcutPage();
				return;
			}
			if (key == 35) {
				openCodeNotice();
				return;
			}
			break;
		case 16:
			skillTreeKey(c, key);
			return;
		case 139:
			if (c.parent != null && c.parent.screenId == 134) {
				comboKeyPrompt(c, key);
				return;
			}
			break;
		case 178:
			shortcutKey(c, key);
			return;
		case 183:
			if (key == -5) {
				toggleSetting();
				return;
			}
			break;
		case 205:
			if (key == -6) {
				// names the combo (InputForm 205 reads the index from lockObject)
				GameAssets.lockObject = new Integer(UiUtil.wrapIndex(c.selected, GameAssets.chainNames.length));
				InputForm.showEditForm(0, MainCanvas.skinImages);
				return;
			}
			break;
		}
		if (isOneOf(c.screenId, textScreens)) {
			if (!textKey(UiUtil.listArea, key) && key == -6) {
				submit(c);
			}
		} else if (isOneOf(c.screenId, dialogScreens)) {
			if (!textKey(UiUtil.dialogArea, key) && key == -6) {
				submit(c);
			}
		} else if (!listKey(c, key) && key == -5) {
			choose(c);
		}
	}

	/**
	 * The left soft key of a text or dialog screen.
	 */
	private static void submit(GameCanvas c) {
		switch (c.screenId) {
		case 191:
		case 192: {
			Config request = new Config();
			if (c.screenId == 192) {
				request.payload = new String[] { GameAssets.nickname, GameAssets.title, String.valueOf(GameAssets.accountFlag) };
				MainCanvas.loaderThread.send(request, 9);
			} else {
				request.payload = new String[] { GameAssets.nickname, GameAssets.title, GameAssets.subtitle };
				MainCanvas.loaderThread.send(request, 10);
			}
			return;
		}

		// the map

		// NPCs and quests

		// items

		// people

		// account and system
		case 196:
			MainCanvas.postEvent(GameAssets.prefix, 92);
			return;
		case 197:
			// the card form of notice 111: data {Integer id, url}
			MainCanvas.postEvent(new Object[] { ((Object[]) c.data)[0], GameAssets.sessionKey, GameAssets.suffix, GameAssets.hint, new Integer(60) }, 114);
			return;
		case 208:
		case 245:
			// the new password twice; 245 is the second half of 208 after 246 took the old one
			if (GameAssets.region.equals(GameAssets.channel)) {
				MainCanvas.postEvent(new Object[] { new Integer(1), GameAssets.deviceId, GameAssets.region }, 132);
			}
			return;
		case 246:
			handleCommand(245, null);
			return;
		}
	}

	/**
	 * Fire on a list row: the screen's own action, else the row's target screen with the row's
	 * backing object.
	 */
	private static void choose(GameCanvas c) {
		if (c.data == null || !(c.data instanceof Object[])) {
			return;
		}
		Object[] data = (Object[]) c.data;
		Object[] list = (Object[]) data[0];
		int count = ((String[]) list[0]).length;
		if (count == 0) {
			return;
		}
		int row = UiUtil.wrapIndex(c.selected, count);
		switch (c.screenId) {
		case 187:
		case 188:
			chooseServer(((String[][]) data[1])[row]);
			return;
		case 195:
			enterLine((Object[]) MainCanvas.messageQueue.elementAt(row));
			return;

		// the map

		// NPCs and quests

		// items

		// people

		// account and system
		case 1:
			openMenuEntry(((int[]) list[2])[row]);
			return;
		case 205:
			handleCommand(134, new Integer(row));
			return;
		case 134: {
			// the key of step row: its "N键" is edited as N
			String step = GameAssets.slotNames[((Integer) data[1]).intValue()][row];
			GameAssets.footer = step.endsWith("键") ? step : "";
			handleCommand(139, new Object[] { new int[] { row, 0 }, GameAssets.chainNames[((Integer) data[1]).intValue()] });
			return;
		}
		}
		if (list.length > 2 && list[2] instanceof int[]) {
			handleCommand(((int[]) list[2])[row], backing(data[1], row));
		}
	}

	/**
	 * Row i of a list's backing: an array, a Vector, or nothing.
	 */
	static Object backing(Object rows, int i) {
		if (rows instanceof Object[]) {
			return ((Object[]) rows)[i];
		}
		if (rows instanceof Vector && i < ((Vector) rows).size()) {
			return ((Vector) rows).elementAt(i);
		}
		return null;
	}

	private static void openLoginEntry(int i) {
		if (i == 0) {
			if (GameAssets.accountName.length() > 0) {
				Config request = new Config();
				request.payload = new String[] { GameAssets.accountName, GameAssets.password, String.valueOf(GameAssets.accountFlag) };
				MainCanvas.loaderThread.send(request, 9);
			} else {
				handleCommand(191, null);
			}
			return;
		}
		int target = loginTargets[i - 1];
		if (target == -1) {
			MainCanvas.enqueueDialog(-1, 3, MainCanvas.loginHint, -1);
		} else if (target == -2) {
			MainCanvas.gameState = 14;
		} else {
			handleCommand(target, null);
		}
	}

	/**
	 * Up and down move the selection of a list, back closes it. Answers whether the key was used.
	 */
	private static boolean listKey(GameCanvas c, int key) {
		switch (key) {
		case -1:
		case 50:
			c.selected--;
			return true;
		case -2:
		case 56:
			c.selected++;
			return true;
		case -3:
			c.selected -= UiUtil.visibleRows;
			return true;
		case -4:
			c.selected += UiUtil.visibleRows;
			return true;
		case -7:
			advanceState();
			return true;
		}
		return false;
	}

	/**
	 * Keys of a text screen: move between links, page, fire on a link, back. Answers whether the
	 * key was used.
	 */
	private static boolean textKey(RichTextView view, int key) {
		switch (key) {
		case -1:
			view.selectPrevious();
			return true;
		case -2:
			view.selectNext();
			return true;
		case -3:
			view.scrollSegmentPrev();
			return true;
		case -4:
			view.scrollSegmentNext();
			return true;
		case -5:
			if (!view.objs.isEmpty()) {
				int[] info = (int[]) ((Object[]) view.objs.elementAt(view.selectIndex))[0];
				if (info[0] == 2) {
					InputForm.showEditForm(view.selectIndex, MainCanvas.skinImages);
				}
			}
			return true;
		case -7:
			advanceState();
			return true;
		}
		return false;
	}

	/**
	 * The server row: the game session opens as pendingAction says, then request 1 asks for the
	 * roles. The last row asks the center for the list again.
	 */
	private static void chooseServer(String[] row) {
		if (row[0] == null) {
			MainCanvas.loaderThread.queue(MainCanvas.sessionData, 150);
			MainCanvas.pendingRefresh = true;
			GameAssets.gameCanvas.stage = 0;
			return;
		}
		MainCanvas.serverNames = row;
		MainCanvas.serverTips = row;
		NetworkThread.baseUrl = row[1];
		ServerConnection.defaultHost = row[2];
		ServerConnection.fallbackHost = row[3];
		ServerConnection.lastHost = row[4];
		if (MainCanvas.eventDispatcher != null) {
			MainCanvas.eventDispatcher.close();
		}
		if (MainCanvas.pendingAction == 1) {
			MainCanvas.eventDispatcher = new NetworkThread(MainCanvas.sessionData, 13);
		} else if (MainCanvas.pendingAction < 10) {
			MainCanvas.eventDispatcher = new NetworkThread(MainCanvas.sessionData, 12);
		} else if (MainCanvas.pendingAction > 11 && MainCanvas.pendingAction != 14) {
			MainCanvas.eventDispatcher = new NetworkThread(MainCanvas.sessionData, MainCanvas.pendingAction);
		} else {
			MainCanvas.eventDispatcher = new ServerConnection(MainCanvas.sessionData, MainCanvas.pendingAction);
		}
		MainCanvas.postEvent(new String[] { Config.loginMessage, GameAssets.title, Config.loginCode }, 1);
	}

	/**
	 * Role cards: left and right pick a card, up and down the card or its button. Fire on a role
	 * asks for its lines (4), on its button deletes it (notice 3); an empty card creates one.
	 */
	private static void roleKey(GameCanvas c, int key) {
		switch (key) {
		case -3:
			c.cursorX--;
			return;
		case -4:
			c.cursorX++;
			return;
		case -1:
			c.cursorY--;
			return;
		case -2:
			c.cursorY++;
			return;
		case -5:
		case -6:
			if (c.cursorX >= MainCanvas.roleList.size()) {
				handleCommand(194, null);
				return;
			}
			Object[] role = (Object[]) MainCanvas.roleList.elementAt(c.cursorX);
			int roleId = ((int[]) role[1])[0];
			if (c.cursorY == 1) {
				MainCanvas.enqueueDialogWithData(3, roleId, "删除角色" + role[0], 1, 0);
				return;
			}
			MainCanvas.localPlayer.roleId = roleId;
			MainCanvas.postEvent(new Integer(roleId), 4);
			return;
		case -7:
			advanceState();
			return;
		}
	}

	/**
	 * The line row {text, Integer id}: request 3 enters the game with the chosen role on it.
	 */
	private static void enterLine(Object[] row) {
		MainCanvas.postEvent(new int[] { MainCanvas.localPlayer.roleId, ((Integer) row[1]).intValue() }, 3);
	}

	/**
	 * Create-role rows: 0 faction (focusArea), 1 sex (cursorX), 2 the name, 3 the description.
	 */
	private static void createRoleKey(GameCanvas c, int key) {
		switch (key) {
		case -1:
			c.cursorY--;
			return;
		case -2:
			c.cursorY++;
			return;
		case -3:
		case -4:
			if (c.cursorY == 0) {
				c.focusArea += key == -3 ? -1 : 1;
				c.focusArea = UiUtil.wrapIndex(c.focusArea, 2);
				refreshRolePreview();
			} else if (c.cursorY == 1) {
				c.cursorX += key == -3 ? -1 : 1;
			}
			return;
		case -5:
			if (c.cursorY == 2) {
				GameAssets.pendingMessages.removeAllElements();
				InputForm.showEditForm(0, MainCanvas.skinImages);
			}
			return;
		case -6:
			if (GameAssets.tooltip.length() > 0) {
				MainCanvas.postEvent(new Object[] { new int[] { c.focusArea, UiUtil.wrapIndex(c.cursorX, 2), 0 }, GameAssets.tooltip }, 5);
			}
			return;
		case -7:
			advanceState();
			return;
		}
	}

	static void activateDialog(RichTextView v) {
		MainCanvas.pendingKeyAction = linkKey(v);
	}

	static void openLink(RichTextView v) {
		MainCanvas.queuedKey = linkKey(v);
	}

	/**
	 * The key a dialog's selected link stands for: yes or OK is the left soft key, no or back the
	 * right one, a digit N the key of N; anything else is fire.
	 */
	private static int linkKey(RichTextView v) {
		if (v.objs.isEmpty() || v.selectIndex >= v.objs.size()) {
			return -5;
		}
		Object[] entry = (Object[]) v.objs.elementAt(v.selectIndex);
		int type = ((int[]) entry[0])[0];
		if (type == 3) {
			String label = (String) entry[1];
			if (label.startsWith("是") || label.startsWith("确定") || label.length() == 0) {
				return -6;
			}
			if (label.startsWith("否") || label.startsWith("返回")) {
				return -7;
			}
			char last = label.charAt(label.length() - 1);
			if (last >= '0' && last <= '9') {
				return 48 + (last - '0');
			}
		} else if (type == 2) {
			InputForm.showEditForm(0, MainCanvas.skinImages);
			return 0;
		} else if (type == 1) {
			try {
				MainCanvas.midlet.platformRequest((String) entry[1]);
			} catch (Exception e) {
			}
			return 0;
		}
		return -5;
	}

	/**
	 * The create-role description of the chosen faction; the code holds no faction texts.
	 */
	static void refreshRolePreview() {
		UiUtil.dialogArea.clearAll();
		UiUtil.dialogArea.setText((new String[] { "蜀汉", "曹魏" })[UiUtil.wrapIndex(GameAssets.gameCanvas.focusArea, 2)]);
	}

	static void tryPerformAction(int skill) {
	}

	static void queueSkillChain(int chain) {
	}

	static void moveItemToSlot() {
	}

	static void addItemRecord(int id) {
	}

	static void resetStateFields() {
		GameAssets.prefix = "";
		GameAssets.suffix = "";
		GameAssets.token = "";
		GameAssets.locale = "";
	}

	static void resetTextState() {
		UiUtil.listArea.clearAll();
		GameAssets.pendingMessages.removeAllElements();
	}

	/**
	 * The first shortcut of the first page is the mount while one is ready, else the plain attack
	 * (as Config sets it when the mount changes).
	 */
	static void refreshButtons() {
		if (ActorManager.ready) {
			GameAssets.commandHints[0][0] = "<图标55>战马";
			GameAssets.commandPending[0][0] = 55;
			GameAssets.actionPending[0][0] = 203;
		} else {
			GameAssets.commandHints[0][0] = "<图标13>普通攻击";
			GameAssets.commandPending[0][0] = 13;
			GameAssets.actionPending[0][0] = 1000;
		}
	}

	static void dismiss() {
	}
	// ---------------------------------------------------------------- the map

	// ---------------------------------------------------------------- NPCs and quests

	// ---------------------------------------------------------------- items

	// ---------------------------------------------------------------- people

	// ---------------------------------------------------------------- account and system

	// The main menu 1: the code holds no entries for it. It lists the screens of the first nine
	// shortcut actions (GameAssets.itemNames and iconIds 0-8), then what this area reaches under
	// names the code holds for it, and exit. Targets below 0: -1 recharge help, -2 exit, -3 the
	// anti-bot code.
	private static final String[] menuNames = { "学习技能", "连续技", "键", "设置", "充值帮助", "游戏密码", "验证码", "退出" };
	private static final int[] menuTargets = { 16, 205, 178, 183, -1, 208, -3, -2 };

	private static void buildMainMenu(GameCanvas c) {
		String[] names = new String[9 + menuNames.length];
		int[] targets = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = i < 9 ? GameAssets.itemNames[i] : menuNames[i - 9];
			targets[i] = i < 9 ? GameAssets.iconIds[i] : menuTargets[i - 9];
		}
		c.data = new Object[] { new Object[] { names, new boolean[names.length], targets }, null };
	}

	private static void openMenuEntry(int target) {
		if (target == -1) {
			rechargeHelp();
		} else if (target == -2) {
			MainCanvas.gameState = 14;
		} else if (target == -3) {
			openCodeEntry();
		} else if (target == 208 && UiUtil.isSmallScreen()) {
			// a small screen takes the password change in two forms: the old password, then the new
			handleCommand(246, null);
		} else {
			handleCommand(target, null);
		}
	}

	/**
	 * Key 0: the next of the three shortcut pages, kept with the page in the shortcut record.
	 */
	static void nextShortcutPage() {
		GameAssets.taskCount = (GameAssets.taskCount + 1) % GameAssets.actionPending.length;
		MainCanvas.saveGame(7);
	}

	/**
	 * Screen 178, what a shortcut can be: the actions of the itemNames/buttonIds/iconIds table,
	 * its blank places taken by the skills that go on the bar (slot not 0), the combos under their
	 * names. data = {{names, icons}, actions}.
	 */
	private static void buildShortcutChoices(GameCanvas c) {
		int count = GameAssets.itemNames.length;
		String[] names = new String[count];
		int[] icons = new int[count];
		int[] actions = new int[count];
		int next = 0;
		for (int i = 0; i < count; i++) {
			names[i] = GameAssets.itemNames[i];
			icons[i] = GameAssets.buttonIds[i];
			actions[i] = GameAssets.iconIds[i];
			if (actions[i] >= 1100) {
				names[i] = GameAssets.chainNames[actions[i] - 1100];
			} else if (actions[i] == -1) {
				while (next < Hero.all.size() && ((Hero) Hero.all.elementAt(next)).slot == 0) {
					next++;
				}
				if (next < Hero.all.size()) {
					Hero hero = (Hero) Hero.all.elementAt(next++);
					names[i] = hero.name;
					icons[i] = 300 + hero.id;
					actions[i] = 1000 + hero.id;
				}
			}
		}
		c.data = new Object[] { new Object[] { names, icons }, actions };
	}

	/**
	 * Screen 178: the arrows move the cursor, key 1-9 puts the chosen action on that key of the
	 * shown page, fire on the first free key, key 0 turns the page.
	 */
	private static void shortcutKey(GameCanvas c, int key) {
		int slot = -1;
		switch (key) {
		case -1:
			c.cursorY--;
			return;
		case -2:
			c.cursorY++;
			return;
		case -3:
			c.cursorX--;
			return;
		case -4:
			c.cursorX++;
			return;
		case -7:
			advanceState();
			return;
		case 48:
			nextShortcutPage();
			return;
		case -5:
			int[] page = GameAssets.actionPending[GameAssets.taskCount];
			for (int i = page.length - 1; i >= 0; i--) {
				if (page[i] == -1) {
					slot = i;
				}
			}
			break;
		default:
			if (key >= 49 && key <= 57) {
				slot = key - 49;
			}
		}
		Object[] list = (Object[]) ((Object[]) c.data)[0];
		int[] actions = (int[]) ((Object[]) c.data)[1];
		int i = c.selected;
		if (slot < 0 || i < 0 || i >= actions.length || actions[i] < 0) {
			return;
		}
		int icon = ((int[]) list[1])[i];
		GameAssets.actionPending[GameAssets.taskCount][slot] = actions[i];
		GameAssets.commandPending[GameAssets.taskCount][slot] = icon;
		GameAssets.commandHints[GameAssets.taskCount][slot] = "<图标" + icon + ">" + ((String[]) list[0])[i];
		MainCanvas.saveGame(7);
	}

	/**
	 * The key prompt (139 over the steps 134 of a combo): fire edits the key, the left soft key
	 * makes the step the skill on that key of the shown page (no key empties it), back leaves it.
	 * A step is a skill: a key holding another action changes nothing.
	 */
	private static void comboKeyPrompt(GameCanvas c, int key) {
		switch (key) {
		case -5:
			InputForm.showEditForm(0, MainCanvas.skinImages);
			return;
		case -6: {
			int step = ((int[]) ((Object[]) c.data)[0])[0];
			int chain = ((Integer) ((Object[]) c.parent.data)[1]).intValue();
			int value = 0;
			String name = "空";
			if (GameAssets.footer.length() > 0) {
				int k = GameAssets.footer.charAt(0) - '1';
				if (k < 0 || k > 8) {
					return;
				}
				value = GameAssets.actionPending[GameAssets.taskCount][k];
				if (value < 1000 || value >= 1100) {
					return;
				}
				name = GameAssets.footer;
			}
			GameAssets.slotValues[chain][step] = value;
			GameAssets.slotNames[chain][step] = name;
			MainCanvas.saveGame(3);
			advanceState();
			buildScreen(134);
			return;
		}
		case -7:
			advanceState();
			return;
		}
	}

	/**
	 * The skill tree 16: data {columns, rows} of the nodes of Hero.all.
	 */
	private static int[] skillTreeSize() {
		int[] size = { 1, 1 };
		for (int i = 0; i < Hero.all.size(); i++) {
			Hero hero = (Hero) Hero.all.elementAt(i);
			size[0] = Math.max(size[0], hero.position + 1);
			size[1] = Math.max(size[1], hero.tier + 1);
		}
		return size;
	}

	/**
	 * The skill tree: the arrows go to the nearest node that way (focusArea is the node), fire
	 * asks whether to learn it (notice 1002, whose yes sends 108).
	 */
	private static void skillTreeKey(GameCanvas c, int key) {
		if (key == -7) {
			advanceState();
			return;
		}
		if (Hero.all.isEmpty()) {
			return;
		}
		Hero focused = (Hero) Hero.all.elementAt(UiUtil.clampIndex(c.focusArea, Hero.all.size()));
		if (key == -5 || key == -6) {
			MainCanvas.enqueueDialog(1002, focused.id, focused.name + "\n" + focused.description, 1);
			return;
		}
		int best = -1;
		int bestDistance = 0;
		for (int i = 0; i < Hero.all.size(); i++) {
			Hero hero = (Hero) Hero.all.elementAt(i);
			int dx = hero.position - focused.position;
			int dy = hero.tier - focused.tier;
			boolean ahead = key == -1 ? dy < 0 : key == -2 ? dy > 0 : dy == 0 && (key == -3 ? dx < 0 : key == -4 && dx > 0);
			int distance = UiUtil.absValue(dy) * 16 + UiUtil.absValue(dx);
			if (ahead && (best < 0 || distance < bestDistance)) {
				best = i;
				bestDistance = distance;
			}
		}
		if (best >= 0) {
			c.focusArea = best;
		}
	}

	// The settings of record 2 on the text screen 183, as check boxes. The feature flags the client
	// reads, under the names the code gives what they switch: 3 the minimap (of the map), 4-7 the
	// chat channels the chat form offers; flags 0-2 and 8 only go to the server (100) and keep
	// their value. Then the chat lines (0-3), the skin (0-4), sound and vibration, whose names the
	// code does not hold.
	private static final int[] shownFlags = { 3, 4, 5, 6, 7 };
	private static final String[] flagNames = { GameAssets.itemNames[4], "区域频道", "世界频道", "军团频道", "势力频道" };
	// the check boxes of the screen in order: {setting, value}; settings 0-8 are the flags, 9 the
	// chat lines, 10 the skin, 11 sound, 12 vibration
	private static int[][] settingBoxes = new int[0][];

	private static void buildSettings() {
		StringBuffer text = new StringBuffer();
		Vector boxes = new Vector();
		for (int i = 0; i < shownFlags.length; i++) {
			text.append(flagNames[i]).append(box(boxes, "选择", MainCanvas.featureFlags[shownFlags[i]], shownFlags[i], 0)).append('\n');
		}
		for (int v = 0; v <= 3; v++) {
			text.append(box(boxes, "选1", GameAssets.defaultLevel == v, 9, v)).append(v);
		}
		text.append('\n');
		for (int v = 0; v <= 4; v++) {
			text.append(box(boxes, "选1", GameAssets.typeBow == v, 10, v)).append(v);
		}
		text.append('\n').append(box(boxes, "选择", GameAssets.soundSetting != 0, 11, 0));
		text.append('\n').append(box(boxes, "选择", GameAssets.vibrateSetting != 0, 12, 0));
		setFormText(text.toString());
		settingBoxes = new int[boxes.size()][];
		boxes.copyInto(settingBoxes);
	}

	private static String box(Vector boxes, String tag, boolean on, int setting, int value) {
		boxes.addElement(new int[] { setting, value });
		return "<" + tag + (on ? 1 : 0) + ">";
	}

	/**
	 * Fire on a check box of 183: the setting changes at once, record 2 keeps it, and a changed
	 * flag goes to the server as at the start of the game (100).
	 */
	private static void toggleSetting() {
		int n = UiUtil.listArea.selectIndex;
		if (n >= settingBoxes.length) {
			return;
		}
		int[] box = settingBoxes[n];
		switch (box[0]) {
		case 9:
			GameAssets.defaultLevel = box[1];
			UiUtil.messageArea.setBounds(UiUtil.messageArea.left, UiUtil.screenHeight - 22 - GameAssets.defaultLevel * RichTextView.textH,
					UiUtil.screenWidth, GameAssets.defaultLevel * RichTextView.textH);
			break;
		case 10:
			GameAssets.typeBow = (byte) box[1];
			break;
		case 11:
			GameAssets.soundSetting = (byte) (GameAssets.soundSetting == 0 ? 1 : 0);
			break;
		case 12:
			GameAssets.vibrateSetting = (byte) (GameAssets.vibrateSetting == 0 ? 1 : 0);
			break;
		default:
			boolean[] f = MainCanvas.featureFlags;
			f[box[0]] = !f[box[0]];
			// the flags byte of the start of the game (MainCanvas, game sub-state 1)
			byte flags = UiUtil.setFlag(f[0], 0, (byte) 0);
			flags = UiUtil.setFlag(f[1], 1, flags);
			flags = UiUtil.setFlag(f[4], 2, flags);
			flags = UiUtil.setFlag(f[5], 3, flags);
			flags = UiUtil.setFlag(f[6], 4, flags);
			flags = UiUtil.setFlag(f[8], 5, flags);
			flags = UiUtil.setFlag(f[7], 6, flags);
			flags = UiUtil.setFlag(f[2], 7, flags);
			MainCanvas.postEvent(new Byte(flags), 100);
		}
		MainCanvas.saveGame(2);
		buildSettings();
	}

	/**
	 * The recharge help, on the panel of that title: the server's help text (97, a field below
	 * 0), whose yes recharges by SMS (notice 105); then the card (notice 111, yes opens the card
	 * form 197). The notices carry the role id.
	 */
	private static void rechargeHelp() {
		int id = MainCanvas.localPlayer.roleId;
		MainCanvas.enqueueDialogWithType(105, id, GameAssets.caption.length() > 0 ? GameAssets.caption : MainCanvas.loginHint, 1, (byte) 3);
		MainCanvas.enqueueDialogWithType(111, id, "充值卡密码", 1, (byte) 3);
	}

	/**
	 * The anti-bot picture of reply 92 (GameAssets.cachedData) as an image.
	 */
	private static void decodeCode() {
		if (GameAssets.cachedData != null) {
			try {
				GameAssets.backgroundImage = Image.createImage(GameAssets.cachedData, 0, GameAssets.cachedData.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Key # (as reply 92 asks): the anti-bot picture on notice 113, whose yes opens the code form 196.
	 */
	private static void openCodeNotice() {
		decodeCode();
		MainCanvas.enqueueDialog(113, 0, GameAssets.backgroundImage != null ? "<验证>" : "验证码", 1);
	}

	/**
	 * The anti-bot code typed on the dialog itself (code entry: notice 92 with the picture above
	 * its input line; yes sends 92).
	 */
	private static void openCodeEntry() {
		decodeCode();
		MainCanvas.inputText = "";
		MainCanvas.codeEntryMode = true;
		MainCanvas.enqueueDialog(92, 0, (GameAssets.backgroundImage != null ? "<验证>\r\n" : "") + "<输入文字>", 1);
	}
}
