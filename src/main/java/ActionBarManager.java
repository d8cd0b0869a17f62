import java.util.Vector;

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
		// people
		case 27:
			DataStore.entries.removeAllElements();
			MainCanvas.menuState = 0;
			MainCanvas.postEvent(null, 32);
			break;
		case 35:
		case 236:
		case 237:
			resetStateFields();
			GameAssets.accountName = "";
			break;
		case 117:
		case 118:
			requestMail(id);
			break;
		case 257:
			MainCanvas.postEvent(null, 155);
			break;
		case 260:
		case 264:
			GameAssets.errorText = "";
			GameAssets.warningText = "";
			GameAssets.serverName = "";
			GameAssets.serverAddress = "";
			GameAssets.serverPort = "";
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
		case 9:
			c.data = new Object[] { new Object[] { mailEntries, new boolean[2], new int[] { 117, 118 } }, null };
			return;
		case 13:
			setFormText(ownInfo());
			return;
		case 25:
			nearbyPlayers(c);
			return;
		case 26:
			friendRows(c);
			return;
		case 28:
			teamRows(c);
			return;
		case 35:
		case 236:
			resetTextState();
			return;
		case 237:
			setFormText("邮件内容<输入" + GameAssets.accountName + ">");
			return;
		case 38:
		case 49:
			playerMenu(c);
			return;
		case 47:
		case 225:
			// the legion's texts come from the server: ServerNotice.read appends them
			resetTextState();
			MainCanvas.eventDispatcher.send(new ServerNotice(id, ""), 37);
			return;
		case 48:
			c.data = new Object[] { new Object[] { new String[] { "军团公告" }, new boolean[1] }, null };
			return;
		case 117:
		case 118:
			c.data = null;
			return;
		case 139:
			UiUtil.menuArea.clearAll();
			UiUtil.menuArea.setText(((Object[]) c.data)[1] + "<输入" + GameAssets.footer + ">");
			return;
		case 163:
			c.cursorX = GameAssets.activeChannel;
			return;
		case 259:
			if (c.data instanceof PendingAction) {
				setFormText(letterText((PendingAction) c.data));
			} else {
				setFormText(duelText((MailItem) c.data));
			}
			return;
		case 260:
			setFormText("约战标题<输入" + GameAssets.errorText + ">\n约战时间<输入" + GameAssets.warningText
					+ ">\n金额<输入" + GameAssets.serverName + ">\n分红比例<输入" + GameAssets.serverAddress
					+ ">\n口令<输入" + GameAssets.serverPort + ">");
			return;
		case 264:
			setFormText("分红比例<输入" + GameAssets.serverAddress + ">\n口令<输入" + GameAssets.serverPort + ">");
			return;

		// account and system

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
		case 163:
			chatKey(c, key);
			return;
		case 139:
			promptKey(c, key);
			return;
		case 15:
			attributeKey(c, key);
			return;
		case 19:
			otherRoleKey(c, key);
			return;
		case 27:
		case 156:
			if (key == -3 || key == -4) {
				turnPage(c, key);
				return;
			}
			break;

		// account and system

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
		case 237:
			sendLetter(c);
			return;
		case 259:
			if (c.data instanceof PendingAction) {
				deleteLetter((PendingAction) c.data);
			} else {
				handleCommand(264, c.data);
			}
			return;
		case 260:
			createDuel();
			return;
		case 264:
			joinDuel((MailItem) c.data);
			return;
		case 47:
			handleCommand(48, null);
			return;

		// account and system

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
		case 27:
			if (row < 2) {
				handleCommand(row == 0 ? 47 : 225, null);
			} else {
				handleCommand(49, backing(data[1], row - 2));
			}
			return;
		case 28:
			if (row == 0) {
				handleCommand(267, null);
			} else if (row == 1) {
				MainCanvas.postEvent(new Object[] { new Integer(MainCanvas.localPlayer.roleId), new Boolean(false) }, 160);
			} else if (backing(data[1], row) != null) {
				handleCommand(38, backing(data[1], row));
			}
			return;
		case 30:
		case 267:
			if (backing(data[1], row) != null) {
				handleCommand(38, backing(data[1], row));
			}
			return;
		case 38:
		case 49:
			playerAction((DataStore) backing(data[1], row), row);
			return;
		case 48:
			InputForm.showEditForm(0, MainCanvas.skinImages);
			return;
		case 117:
			handleCommand(259, PendingAction.inboxQueue.elementAt(row));
			return;
		case 118:
			handleCommand(259, PendingAction.outboxQueue.elementAt(row));
			return;
		case 156:
			MainCanvas.postEvent(new int[] { ((DataStore) backing(data[1], row)).id }, 39);
			return;
		case 257:
			if (row == 0) {
				handleCommand(260, null);
			} else if (row == 1) {
				MainCanvas.postEvent(null, 155);
			} else {
				int id = ((Integer) ((Object[]) backing(data[1], row - 2))[0]).intValue();
				handleCommand(259, MainCanvas.getOrRequestCharacter(id));
			}
			return;

		// account and system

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

	static void refreshButtons() {
	}

	static void dismiss() {
	}
	// ---------------------------------------------------------------- the map

	// ---------------------------------------------------------------- NPCs and quests

	// ---------------------------------------------------------------- items

	// ---------------------------------------------------------------- people

	// the mail menu 9: the code reaches the inbox 117 and the outbox 118 from it
	private static final String[] mailEntries = { "收件箱", "发件箱" };

	// the player menu (38, and 49 on a legion member): what the code reaches for another player,
	// the private message 70, the details 35, the attributes 19, a letter 237, the friend and block
	// lists (notice 24: -1 and -3 are the add modes, remove is one more) and a team (160)
	private static final String[] playerEntries = { "密语", "详细信息", "属性", "邮件", "好友", "屏蔽", "队伍" };
	private static final int[] playerTargets = { 70, 35, 19, 237, -1, -3, -160 };

	// attribute points given on screen 15 and not yet saved (request 123)
	private static final int[] pointsGiven = new int[5];

	private static void playerMenu(GameCanvas c) {
		DataStore player = (DataStore) c.data;
		Object[] rows = new Object[playerEntries.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = player;
		}
		c.labels[0] = player.name;
		c.data = new Object[] { new Object[] { playerEntries, new boolean[rows.length], playerTargets }, rows };
	}

	private static void playerAction(DataStore player, int row) {
		int target = playerTargets[row];
		if (target == 70) {
			GameAssets.dataStore = player;
			handleCommand(70, player);
			GameAssets.pendingMessages.removeAllElements();
			InputForm.showEditForm(0, MainCanvas.skinImages);
		} else if (target == -1 || target == -3) {
			boolean listed = (target == -1 ? DataStore.friends : DataStore.blockedList).contains(player);
			MainCanvas.enqueueDialogWithText(24, player.id, (listed ? "删除" : "加入") + playerEntries[row] + " " + player.name, 1,
					-target + (listed ? 1 : 0), player.name);
		} else if (target == -160) {
			MainCanvas.postEvent(new Object[] { new Integer(player.id), new Boolean(true) }, 160);
		} else {
			handleCommand(target, player);
		}
	}

	/**
	 * Chat 163: left and right or the keys 1 to 7 pick a tab; fire on a tab picked by the pointer
	 * takes it, fire or reply on the text opens the input form with the speaker of the selected
	 * line as the private target.
	 */
	private static void chatKey(GameCanvas c, int key) {
		RichTextView view = UiUtil.itemAreas[GameAssets.activeChannel];
		if (key == -3 || key == -4) {
			pickTab(c, c.cursorX + (key == -3 ? -1 : 1));
		} else if (key >= 49 && key <= 55) {
			pickTab(c, key - 49);
		} else if (key == -1 || key == -2) {
			c.focusArea = 0;
			if (key == -1) {
				view.selectPrevious();
			} else {
				view.selectNext();
			}
		} else if (key == -5 && c.focusArea == 1) {
			c.focusArea = 0;
			pickTab(c, c.cursorX);
		} else if (key == -5 || key == -6) {
			view.activateSelected();
			InputForm.showEditForm(0, MainCanvas.skinImages);
		} else if (key == -7) {
			advanceState();
		}
	}

	/**
	 * The history tab asks the server for the lines (137) again.
	 */
	private static void pickTab(GameCanvas c, int tab) {
		c.cursorX = UiUtil.wrapIndex(tab, UiUtil.itemAreas.length);
		GameAssets.activeChannel = c.cursorX;
		if (c.cursorX == GameAssets.modeMove) {
			UiUtil.itemAreas[GameAssets.modeMove].clearAll();
			MainCanvas.menuState = 0;
			MainCanvas.postEvent(null, 137);
		}
	}

	/**
	 * The text prompt 139 {int[] {a, event}, title}: fire edits GameAssets.footer, the left soft key
	 * sends {a, footer} as the event.
	 */
	private static void promptKey(GameCanvas c, int key) {
		if (key == -5) {
			InputForm.showEditForm(0, MainCanvas.skinImages);
		} else if (key == -6) {
			int[] request = (int[]) ((Object[]) c.data)[0];
			MainCanvas.postEvent(new Object[] { new Integer(request[0]), GameAssets.footer }, request[1]);
		} else if (key == -7) {
			advanceState();
		}
	}

	/**
	 * Own attributes 15: up and down pick the save button (0) or an attribute's plus (1-5); fire
	 * gives a point of potential to the attribute, or saves the points given (123). Back takes
	 * unsaved points back.
	 */
	private static void attributeKey(GameCanvas c, int key) {
		short[] counts = MainCanvas.localPlayer.getEquipInfo().counts;
		if (key == -1) {
			c.focusArea = UiUtil.clampIndex(c.focusArea - 1, 6);
		} else if (key == -2) {
			c.focusArea = UiUtil.clampIndex(c.focusArea + 1, 6);
		} else if (key == -5 && c.focusArea == 0) {
			int[] points = new int[pointsGiven.length];
			System.arraycopy(pointsGiven, 0, points, 0, points.length);
			MainCanvas.postEvent(points, 123);
			for (int i = 0; i < pointsGiven.length; i++) {
				pointsGiven[i] = 0;
			}
		} else if (key == -5 && counts[5] > 0) {
			counts[5]--;
			counts[c.focusArea + 5]++;
			pointsGiven[c.focusArea - 1]++;
		} else if (key == -7) {
			for (int i = 0; i < pointsGiven.length; i++) {
				counts[5] += pointsGiven[i];
				counts[i + 6] -= pointsGiven[i];
				pointsGiven[i] = 0;
			}
			advanceState();
		}
	}

	/**
	 * Another player's attributes 19: up and down switch between the text and the equipment bar,
	 * left and right move on the bar, the left soft key asks for the role again (6).
	 */
	private static void otherRoleKey(GameCanvas c, int key) {
		if (key == -1 || key == -2) {
			c.focusArea += key == -1 ? -1 : 1;
		} else if (key == -3 || key == -4) {
			c.cursorX += key == -3 ? -1 : 1;
		} else if (key == -6) {
			MainCanvas.eventDispatcher.send(Role.loadRole(((DataStore) c.data).id), 6);
		} else if (key == -7) {
			advanceState();
		}
	}

	/**
	 * Pages of 20 of the legion members (27, request 32) and of a legion search (156, request 38,
	 * whose reply opens 156 again); MainCanvas.pendingInt is the count the last page gave.
	 */
	private static void turnPage(GameCanvas c, int key) {
		int from = MainCanvas.menuState + (key == -3 ? -20 : 20);
		if (from < 0 || from >= MainCanvas.pendingInt) {
			return;
		}
		MainCanvas.menuState = from;
		if (c.screenId == 27) {
			DataStore.entries.removeAllElements();
			c.stage = 0;
			c.selected = 0;
			MainCanvas.postEvent(null, 32);
		} else {
			MainCanvas.postEvent(null, 38);
		}
	}

	private static void requestMail(int id) {
		(id == 117 ? PendingAction.inboxQueue : PendingAction.outboxQueue).removeAllElements();
		PendingAction.requestList(id == 117 ? PendingAction.REQUEST_INBOX : PendingAction.REQUEST_OUTBOX);
	}

	/**
	 * A letter to the player of screen 237 (49); the letter joins the outbox when the reply comes.
	 */
	private static void sendLetter(GameCanvas c) {
		DataStore player = (DataStore) c.data;
		PendingAction letter = new PendingAction();
		letter.amount = player.id;
		letter.name = player.name;
		letter.message = GameAssets.accountName;
		letter.target = new ItemEntry();
		letter.target.item = new Item();
		letter.target.count = 0;
		letter.sendAdd();
		advanceState();
	}

	private static String letterText(PendingAction letter) {
		StringBuffer text = new StringBuffer(letter.name).append("\n").append(letter.message);
		if (letter.value > 0) {
			text.append("\n金钱 ").append(letter.value);
		}
		if (letter.target != null && letter.target.item.id != 0) {
			text.append("\n").append(letter.target.item.name);
		}
		return text.toString();
	}

	/**
	 * The left soft key on a letter: confirm (notice 51), then 51 takes it out of its box (result 3
	 * for the outbox); the box is shown again when the reply rebuilds it.
	 */
	private static void deleteLetter(PendingAction letter) {
		letter.result = (byte) (PendingAction.outboxQueue.contains(letter) ? 3 : 2);
		MainCanvas.stateListener = letter;
		advanceState();
		MainCanvas.enqueueDialog(51, 0, "删除邮件", 1);
	}

	private static String duelText(MailItem duel) {
		StringBuffer text = new StringBuffer();
		if (duel.bound) {
			text.append("【私】");
		}
		text.append("约战标题  ").append(duel.name).append("\n").append(duel.desc);
		text.append("\n约战时间  ").append(duel.quality);
		text.append("\n金额  ").append(duel.price);
		text.append("\n分红比例  ").append(duel.level);
		if (duel.expired) {
			text.append("\n（已开战）");
		}
		return text.toString();
	}

	/**
	 * The form 260 as a new duel (157): title, time, stake, share and password; a password makes it
	 * private.
	 */
	private static void createDuel() {
		MailItem duel = new MailItem(GameAssets.errorText, (byte) number(GameAssets.warningText), (byte) 0,
				GameAssets.serverPort.length() > 0, number(GameAssets.serverName), (byte) number(GameAssets.serverAddress),
				GameAssets.serverPort);
		MainCanvas.eventDispatcher.send(duel, 157);
		advanceState();
	}

	/**
	 * The form 264 takes up the duel (158) with the share and the password.
	 */
	private static void joinDuel(MailItem duel) {
		duel.slot = (byte) number(GameAssets.serverAddress);
		duel.content = GameAssets.serverPort;
		MainCanvas.eventDispatcher.send(duel, 158);
		advanceState();
		advanceState();
	}

	// the digits of a form field (the duel fields are free text)
	private static int number(String text) {
		int n = 0;
		for (int i = 0; i < text.length() && i < 9; i++) {
			char ch = text.charAt(i);
			if (ch >= '0' && ch <= '9') {
				n = n * 10 + ch - '0';
			}
		}
		return n;
	}

	private static String ownInfo() {
		Role self = MainCanvas.localPlayer;
		StringBuffer text = new StringBuffer("名字  ").append(self.roleName);
		text.append("\n等级  <颜色ff0000>").append(self.vipFlag).append("<颜色ffffff>");
		if (self.getEquipInfo().kind >= 2) {
			text.append("\n职业  ").append(CommandEntry.professionNames[self.getEquipInfo().kind - 2]);
		}
		if (Role.title.length() > 0) {
			text.append("\n称号  ").append(Role.title);
		}
		return text.toString();
	}

	/**
	 * Nearby players 25: the other players of the last heartbeat, the team leaders marked.
	 */
	private static void nearbyPlayers(GameCanvas c) {
		Vector players = new Vector();
		Vector names = new Vector();
		for (int i = 0; i < ActorManager.currentActors.size(); i++) {
			UnitState unit = (UnitState) ActorManager.currentActors.elementAt(i);
			if (unit.facing == 0) {
				DataStore player = new DataStore(unit.id);
				player.name = Role.getOrCreateRole(unit.id).roleName;
				players.addElement(player);
				names.addElement(unit.hasArmor ? player.name + "(队长)" : player.name);
			}
		}
		listOf(c, names, null, 38, players);
	}

	/**
	 * Friends 26, online ones first as they come, offline ones dimmed.
	 */
	private static void friendRows(GameCanvas c) {
		Vector names = new Vector();
		boolean[] dimmed = new boolean[DataStore.friends.size()];
		for (int i = 0; i < dimmed.length; i++) {
			DataStore friend = (DataStore) DataStore.friends.elementAt(i);
			dimmed[i] = friend.code != 89;
			names.addElement(friend.name + (dimmed[i] ? "(离线)" : "(在线)"));
		}
		listOf(c, names, dimmed, 38, DataStore.friends);
	}

	/**
	 * Team 28: the member list 267, leaving the team (160 with the own id), then the members of
	 * the roster 18, the leader first.
	 */
	private static void teamRows(GameCanvas c) {
		Vector names = new Vector();
		Vector rows = new Vector();
		names.addElement("队员列表");
		names.addElement("退出");
		rows.addElement(null);
		rows.addElement(null);
		for (int i = 0; i < MainCanvas.playerList.size(); i++) {
			Role member = (Role) MainCanvas.playerList.elementAt(i);
			DataStore player = null;
			if (member.roleId != MainCanvas.localPlayer.roleId) {
				player = new DataStore(member.roleId);
				player.name = member.roleName;
			}
			names.addElement(i == 0 ? member.roleName + "(队长)" : member.roleName);
			rows.addElement(player);
		}
		listOf(c, names, null, 38, rows);
	}

	private static void listOf(GameCanvas c, Vector names, boolean[] dimmed, int target, Vector rows) {
		String[] list = new String[names.size()];
		int[] targets = new int[list.length];
		names.copyInto(list);
		for (int i = 0; i < targets.length; i++) {
			targets[i] = target;
		}
		c.data = new Object[] { new Object[] { list, dimmed != null ? dimmed : new boolean[list.length], targets }, rows };
	}


	// ---------------------------------------------------------------- account and system
}
