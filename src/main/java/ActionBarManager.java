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
		case 5:
			buildPlaces(c);
			return;
		case 8:
			buildWorldMap(c);
			return;

		// NPCs and quests

		// items

		// people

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
		case 0:
			mapKey(key);
			return;
		case 8:
			worldMapKey(c, key);
			return;

		// NPCs and quests

		// items

		// people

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
		case 5: {
			int[] cell = ((int[][]) data[1])[row];
			advanceState();
			GameAssets.loaded = true;
			walkTo(MainCanvas.currentMap.mapLevel, cell[1], cell[0]);
			return;
		}

		// NPCs and quests

		// items

		// people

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
				Object[] link = (Object[]) view.objs.elementAt(view.selectIndex);
				int[] info = (int[]) link[0];
				if (info[0] == 2) {
					InputForm.showEditForm(view.selectIndex, MainCanvas.skinImages);
				} else if (info[0] == 4) {
					// <寻路name,map,column,row>: back to the map and walk there
					int[] to = (int[]) link[1];
					while (GameAssets.gameCanvas.screenId != 0 && GameAssets.gameCanvas.parent != null) {
						advanceState();
					}
					walkTo(to[0], to[1], to[2]);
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

	/**
	 * Uses the skill on the player's target when the code allows it now (fire).
	 */
	static void tryPerformAction(int skill) {
		fire(skill);
	}

	/**
	 * The combo chain (100 = the first of GameAssets.slotValues, record 3): its skills wait in
	 * GameAssets.activeTasks, and the first one goes as soon as it can; a new round starts when
	 * the chain is through. Empty slots (0) are skipped.
	 */
	static void queueSkillChain(int chain) {
		int c = chain - 100;
		if (c < 0 || c >= GameAssets.slotValues.length) {
			return;
		}
		Vector steps = GameAssets.activeTasks;
		if (steps.isEmpty()) {
			for (int i = 0; i < GameAssets.slotValues[c].length; i++) {
				int skill = GameAssets.slotValues[c][i] - 1000;
				if (skill >= 0 && skill < ProtocolTables.cellTable.length) {
					steps.addElement(new Integer(skill));
				}
			}
		}
		if (!steps.isEmpty() && fire(((Integer) steps.firstElement()).intValue())) {
			steps.removeElementAt(0);
		}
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

	/**
	 * Keys on the map. The direction keys and the attack key also reach ActorManager through
	 * Role.tick (MainCanvas.drawMap); here the shortcuts 1-9 of the current page, 0 (the next
	 * page), * (chat), the soft keys and fire on the target.
	 */
	private static void mapKey(int key) {
		UnitState player = Role.playerState;
		if (key >= 49 && key <= 57) {
			shortcut(key, GameAssets.actionPending[GameAssets.taskCount][key - 49]);
			return;
		}
		switch (key) {
		case 48:
			GameAssets.taskCount = (GameAssets.taskCount + 1) % GameAssets.actionPending.length;
			return;
		case 42:
			handleCommand(163, null);
			return;
		case -7:
			handleCommand(1, null);
			return;
		case -6:
			ActorManager.handleCommand(-6, player, MainCanvas.currentMap);
			return;
		case -5: {
			// fire on the target: an NPC talks, a monster is attacked, a player's menu opens
			UnitState target = player.target;
			if (target == null) {
				return;
			}
			if (target.facing == 2) {
				handleCommand(24, null);
			} else if (target.facing == 1) {
				ActorManager.handleCommand(-6, player, MainCanvas.currentMap);
			} else if (target.facing == 0) {
				DataStore other = new DataStore(target.id);
				other.name = Role.getOrCreateRole(target.id).roleName;
				handleCommand(38, other);
			}
			return;
		}
		}
	}

	/**
	 * The shortcut id on the key's slot (GameAssets.actionPending).
	 */
	private static void shortcut(int key, int id) {
		UnitState player = Role.playerState;
		UnitState target = player.target;
		if (id >= 179 && id <= 182) {
			// up, down, left, right while the key is held (keyReleased clears Role.tick)
			if (Role.tick == key) {
				Role.tick = 178 - id;
			}
		} else if (id >= 1000) {
			player.tickCount = id - 1000;
			if (target != null && (target.facing == 1 || target.facing == 0 && !target.ready)) {
				ActorManager.attackPending = true;
			}
			if (player.tickCount >= 100) {
				GameAssets.activeTasks.removeAllElements();
				queueSkillChain(player.tickCount);
			} else {
				tryPerformAction(player.tickCount);
			}
		} else if (id == 214 || id == 215) {
			// the first potion of the bag: 214 health (category 2), 215 mana (category 3)
			for (int i = 0; i < Item.cachedItems.size(); i++) {
				Item item = ((ItemEntry) Item.cachedItems.elementAt(i)).item;
				if (item.category == id - 212) {
					ItemText.useItem(item);
					return;
				}
			}
		} else if (id == 212) {
			UiUtil.selectNextTarget(ActorManager.visibleActors);
		} else if (id == 213) {
			nextTeammate();
		} else if (id == 211) {
			// gathers the ground item the player stands on
			if (MainCanvas.hoverIndex >= 0) {
				MainCanvas.postEvent(new Short((short) MainCanvas.hoverIndex), 71);
			}
		} else if (id == 203) {
			if (ActorManager.ready) {
				player.blinking = !player.blinking;
				MainCanvas.postEvent(null, 85);
			}
		} else if (id == 115) {
			// names over the units: none, legion, names and bars, titles (ActorManager.drawActor)
			GameAssets.typeSpear = (byte) ((GameAssets.typeSpear + 1) % 4);
		} else if (id >= 0) {
			handleCommand(id, null);
		}
	}

	/**
	 * The next team member on the map after the present target becomes the target.
	 */
	private static void nextTeammate() {
		Vector members = MainCanvas.playerList;
		UnitState player = Role.playerState;
		int start = 0;
		for (int i = 0; i < members.size(); i++) {
			if (player.target != null && ((Role) members.elementAt(i)).roleId == player.target.id) {
				start = i + 1;
			}
		}
		for (int n = 0; n < members.size(); n++) {
			Object unit = ActorManager.actorMap.get(new Integer(((Role) members.elementAt((start + n) % members.size())).roleId));
			if (unit != null && unit != player.target && ActorManager.nextActors.contains(unit)) {
				if (player.target != null) {
					player.target.frozen = false;
				}
				player.target = (UnitState) unit;
				player.target.frozen = true;
				return;
			}
		}
	}

	/**
	 * Uses skill k (ProtocolTables.cellTable) when nothing stops it: no status text (rooted,
	 * stunned, dead), the type the Role flags allow (as the lock icon of the bar), its timer and,
	 * for the skills of the shared timer, ProtocolTables.defaultTimer idle, and for the skills on
	 * a target a live one. A target beyond the next cells is walked to first. Then
	 * ActorManager.useSkill sends 11 and the timers start. Answers whether the skill went.
	 */
	private static boolean fire(int k) {
		if (k < 0 || k >= ProtocolTables.cellTable.length || ProtocolTables.cellTable[k][1] == null
				|| MainCanvas.getStatusText().length() > 0 || !typeAllowed(ProtocolTables.tileTypes[k])) {
			return false;
		}
		int[] timer = (int[]) ProtocolTables.cellTable[k][1];
		boolean shared = ProtocolTables.isEmptyTile(k);
		if (timer[0] != timer[1] || shared && ProtocolTables.defaultTimer[0] != ProtocolTables.defaultTimer[1]) {
			return false;
		}
		UnitState player = Role.playerState;
		UnitState target = player.target;
		if (ProtocolTables.tileFlags[k] == 2) {
			if (target == null || target.posX <= 0 || (target.moveSpeed & 4) == 4) {
				return false;
			}
			if (UiUtil.absValue(player.dir - target.dir) > 1 || UiUtil.absValue(player.scene - target.scene) > 1) {
				if (player.buffs.isEmpty()) {
					Collision.planPathTo(player.hpMax, Collision.fallbackCell(target.dir * MainCanvas.currentMap.mapWidth + target.scene), player.buffs);
				}
				return false;
			}
			player.buffs.removeAllElements();
		}
		ActorManager.useSkill(player, k);
		ActorManager.performAction(player, k);
		timer[0]--;
		if (shared) {
			ProtocolTables.defaultTimer[0]--;
		}
		return true;
	}

	/**
	 * The skill types the Role flags allow (the lock icon of MainCanvas.drawHud).
	 */
	private static boolean typeAllowed(int type) {
		switch (type) {
		case 2:
			return Role.lookupDone;
		case 3:
			return Role.dirty;
		case 4:
			return Role.loaded;
		case 5:
		case 12:
			return Role.refreshing;
		case 6:
			return Role.rankChanged;
		case 7:
			return Role.hidden;
		case 8:
		case 13:
			return Role.online;
		case 9:
		case 14:
			return Role.busy;
		case 10:
			return Role.locked;
		case 11:
			return Role.visible;
		}
		return true;
	}

	/**
	 * The player walks to a cell of this map along a planned path (Collision.pendingTile), and
	 * stops following.
	 */
	private static void walkToCell(int cell) {
		UnitState player = Role.playerState;
		if (player.hasHelm) {
			player.hasHelm = false;
			MainCanvas.postEventLater(null, 23);
		}
		ActorManager.attackPending = false;
		Collision.pendingTile = (short) cell;
		Collision.planPathTo(player.hpMax, cell, player.buffs);
	}

	/**
	 * Walks to column col, row row of map mapId; on another map to the exit that leads there,
	 * and on from where it arrives (TileMap.flagBits, TileMap.checkSpawns).
	 */
	private static void walkTo(int mapId, int col, int row) {
		TileMap map = MainCanvas.currentMap;
		if (mapId == map.mapLevel) {
			walkToCell(row * map.mapWidth + col);
			return;
		}
		for (int i = 0; i < map.spawnPositions.length; i++) {
			if (map.spawnCounts[i] == mapId) {
				walkToCell(map.spawnPositions[i]);
				TileMap.flagBits[0] = mapId;
				TileMap.flagBits[1] = col;
				TileMap.flagBits[2] = row;
				return;
			}
		}
	}

	/**
	 * Screen 5: the NPCs of the map, then its monster groups, each with its cell {row, column};
	 * an NPC's icon is its quest mark (CommandEntry.sessionState.lastAction), a group's the map
	 * marker (3).
	 */
	private static void buildPlaces(GameCanvas c) {
		TileMap map = MainCanvas.currentMap;
		int npcs = map.mapObjects.size();
		int groups = StateRecord.labels == null ? 0 : StateRecord.labels.length;
		String[] names = new String[npcs + groups];
		int[] icons = new int[names.length];
		int[][] cells = new int[names.length][];
		for (int i = 0; i < npcs; i++) {
			CommandEntry entry = (CommandEntry) map.mapObjects.elementAt(i);
			names[i] = entry.title;
			icons[i] = entry.sessionState.lastAction;
			cells[i] = new int[] { entry.slot, entry.priority };
		}
		for (int i = 0; i < groups; i++) {
			names[npcs + i] = StateRecord.labels[i];
			icons[npcs + i] = 3;
			cells[npcs + i] = new int[] { StateRecord.buffer[(i << 1) + 1], StateRecord.buffer[i << 1] };
		}
		c.labels[0] = GameAssets.itemNames[3];
		c.data = new Object[] { new Object[] { names, new boolean[names.length], icons }, cells };
	}

	/**
	 * Screen 8: the cursor and the marker on the region of the map the player is on.
	 */
	private static void buildWorldMap(GameCanvas c) {
		c.labels[0] = GameAssets.itemNames[4];
		c.selected = -1;
		c.focusArea = -1;
		for (int row = 0; row < GameAssets.regionNames.length; row++) {
			for (int col = 0; col < GameAssets.regionNames[row].length; col++) {
				if (GameAssets.regionNames[row][col].equals(MainCanvas.currentMap.mapName)) {
					c.cursorX = c.selected = col;
					c.cursorY = c.focusArea = row;
				}
			}
		}
	}

	/**
	 * World map keys: the cursor moves over the regions; fire walks to the exit of this map that
	 * leads to the region under the cursor, and on through it.
	 */
	private static void worldMapKey(GameCanvas c, int key) {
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
		case -5: {
			c.cursorY = UiUtil.clampIndex(c.cursorY, GameAssets.regionNames.length);
			c.cursorX = UiUtil.clampIndex(c.cursorX, GameAssets.regionNames[c.cursorY].length);
			String region = GameAssets.regionNames[c.cursorY][c.cursorX];
			TileMap map = MainCanvas.currentMap;
			for (int i = 0; i < map.spawnPositions.length; i++) {
				if (map.spawnCounts[i] > 0 && region.length() > 0 && region.equals(map.spawnNames[i])) {
					advanceState();
					walkToCell(map.spawnPositions[i]);
					return;
				}
			}
			return;
		}
		case -7:
			advanceState();
			return;
		}
	}

	// ---------------------------------------------------------------- NPCs and quests

	// ---------------------------------------------------------------- items

	// ---------------------------------------------------------------- people

	// ---------------------------------------------------------------- account and system
}
