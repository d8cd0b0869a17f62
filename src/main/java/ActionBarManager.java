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
		GameAssets.shortcutPage = 0;
	}

	static GameCanvas newScreen(GameCanvas parent, Object data, int id) {
		GameCanvas c = new GameCanvas();
		c.parent = parent;
		c.data = data;
		c.screenId = id;
		return c;
	}

	/**
	 * Back one screen; the root screen stays.
	 */
	static void goBack() {
		if (GameAssets.gameCanvas != null && GameAssets.gameCanvas.parent != null) {
			GameAssets.gameCanvas = GameAssets.gameCanvas.parent;
		}
	}

	static void openScreen(int id, Object arg) {
		switch (id) {
		case 191:
			MainCanvas.enqueueDialog(-101, 0, loginEntries(0), 1).kind = 5;
			// fall through
		case 192:
			if (GameAssets.loginAccount.length() == 0) {
				GameAssets.loginAccount = Role.accountName;
				GameAssets.loginPassword = Role.accountPassword;
			}
			break;
		case 194:
			GameAssets.newRoleName = "";
			break;
		// people
		case 27:
			DataStore.entries.removeAllElements();
			MainCanvas.pageStart = 0;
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
			GameAssets.duelTitle = "";
			GameAssets.duelTime = "";
			GameAssets.duelStake = "";
			GameAssets.duelShare = "";
			GameAssets.duelPassword = "";
			break;
		}
		GameCanvas top = GameAssets.gameCanvas;
		// a screen opened again over itself (a list that arrives again) takes its own place
		if (top != null && top.screenId == id && top.parent != null) {
			top = top.parent;
		}
		GameAssets.gameCanvas = newScreen(top, arg, id);
		buildScreen(id);
	}

	private static String loginEntries(int i) {
		if (i == 0) {
			return Role.accountName.length() > 0 ? "快速登入" : "注册账号";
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
			text.append("游戏账号<输入文字").append(GameAssets.loginAccount).append(">\n");
			text.append("游戏密码<输入文字").append(GameAssets.loginPassword).append(">");
			if (id == 191) {
				text.append("\n推荐账号<输入文字").append(GameAssets.referrerAccount).append(">");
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
		case 24:
			buildNpcMenu(c);
			return;
		case 23:
			buildQuestDetail(c);
			return;
		case 2:
			buildQuestLog(c);
			return;
		case 149:
			c.labels[0] = GameAssets.actionNames[1];
			MainCanvas.postEvent(new Byte((byte) 0), 133);
			return;
		case 138:
		case 148:
			c.labels[0] = ((CommandEntry) c.data).title;
			c.labels[1] = "发布信息";
			return;
		case 152:
			buildPost(c);
			return;
		case 141:
		case 210:
		case 256:
		case 144:
			c.labels[0] = CommandEntry.describeAction(id == 141 ? 119 : id == 210 ? 83 : id == 256 ? 121 : 120);
			return;
		case 136:
			c.labels[0] = CommandEntry.describeAction(35);
			c.data = new Object[] { new Object[] { new String[] { CommandEntry.describeAction(67), CommandEntry.describeAction(68) }, new boolean[2], new int[] { 145, 146 } },
					new Object[] { new Integer(7), new Integer(8) } };
			return;
		case 145:
		case 146:
			// the ranking of type 7 or 8 (CommandEntry codes 67 and 68) comes with reply 99
			c.labels[0] = CommandEntry.describeAction(id - 145 + 67);
			MainCanvas.friendNames.removeAllElements();
			MainCanvas.postEvent(c.data, 99);
			return;
		case 137:
		case 238:
			// their request (99, 142) went out before the screen; the reply fills friendNames
			c.labels[0] = CommandEntry.describeAction(id == 137 ? 100 : 97);
			MainCanvas.friendNames.removeAllElements();
			return;
		case 157:
			// the question on top; reply 134 replaces it while this screen shows
			c.labels[0] = ((ServerNotice) c.data).label;
			GameAssets.contextObject = c.data;
			return;
		case 135:
			c.labels[0] = CommandEntry.describeAction(80);
			setFormText(GameAssets.announcement);
			return;

		// items
		case 32:
			MainCanvas.postEvent(c.data, 95);
			return;
		case 91:
			Item.portableShopGoods.removeAllElements();
			MainCanvas.postEvent(null, 52);
			return;
		case 95:
			MainCanvas.gameSession.queue(new CommandEntry(), 50);
			return;
		case 73:
			Item.mallGoods.removeAllElements();
			MainCanvas.postEvent(new Byte((byte) 0), 116);
			return;
		case 41:
		case 43:
		case 93:
		case 96:
		case 97: {
			Item item = ((ItemEntry) ((Object[]) c.data)[1]).item;
			setDialogText("<颜色" + ItemText.qualityColor(item.name) + ">" + item.name + "\n<输入数字" + UiUtil.dialogEntry.count + ">");
			return;
		}
		case 131:
		case 132:
			if (orderPrice > 0) {
				UiUtil.dialogEntry.item.price = orderPrice / 1000;
				orderPrice = 0;
			}
			setDialogText(orderSides[id - 131] + "\n单价：\n<输入数字" + UiUtil.dialogEntry.item.price * 1000 + ">\n手金\n<输入数字" + UiUtil.dialogEntry.quantity + ">");
			return;
		case 127:
			c.data = new Object[] { new Object[] { orderSides, new boolean[2] }, null };
			return;
		case 158:
			for (int i = 0; i < GameAssets.forgeItems.length; i++) {
				GameAssets.forgeItems[i] = null;
			}
			c.cursorY = 0;
			return;
		case 247:
		case 248:
			if (id == 248) {
				askMount(c, 0);
			}
			return;
		case 18: {
			StringBuffer text = new StringBuffer();
			text.append("等级<输入文字").append(GameAssets.suffix).append(">\n");
			text.append("物品名称<输入文字").append(GameAssets.prefix).append(">");
			for (int i = 0; i < Recipe.activeTrades.size(); i++) {
				text.append("\n").append(((Recipe) Recipe.activeTrades.elementAt(i)).name);
			}
			setFormText(text.toString());
			return;
		}
		case 103: {
			StringBuffer text = new StringBuffer();
			if (saleItem == null) {
				text.append("<包裹>");
			} else {
				text.append("<物品").append(saleItem.item.id).append("数量").append(saleItem.count & 0xff).append(">").append(saleItem.item.name);
			}
			text.append("\n起拍价<输入文字").append(GameAssets.token).append(">");
			text.append("\n一口价<输入文字").append(GameAssets.locale).append(">");
			setFormText(text.toString());
			return;
		}

		// people
		case 9:
			c.data = new Object[] { new Object[] { mailEntries, new boolean[2], new int[] { 117, 118 } }, null };
			return;
		case 13:
			UiUtil.listArea.clearAll();
			GameAssets.inputFields.removeAllElements();
			ScreenPainter.roleHeader(MainCanvas.localPlayer);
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
			setFormText("邮件内容<输入文字" + GameAssets.accountName + ">");
			return;
		case 38:
		case 49:
			playerMenu(c);
			return;
		case 47:
		case 225:
			// the legion's texts come from the server: ServerNotice.read appends them
			resetTextState();
			MainCanvas.gameSession.send(new ServerNotice(id, ""), 37);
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
			if (c.parent != null && c.parent.screenId == 134) {
				// the key prompt of a combo step shows the key
				UiUtil.menuArea.setText(((Object[]) c.data)[1] + " " + GameAssets.footer);
			} else {
				UiUtil.menuArea.setText(((Object[]) c.data)[1] + "<输入文字" + GameAssets.footer + ">");
			}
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
			setFormText("约战标题<输入文字" + GameAssets.duelTitle + ">\n约战时间<输入文字" + GameAssets.duelTime
					+ ">\n金额<输入文字" + GameAssets.duelStake + ">\n分红比例<输入文字" + GameAssets.duelShare
					+ ">\n口令<输入文字" + GameAssets.duelPassword + ">");
			return;
		case 264:
			setFormText("分红比例<输入文字" + GameAssets.duelShare + ">\n口令<输入文字" + GameAssets.duelPassword + ">");
			return;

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
		case 183:
			UiUtil.listArea.resetScroll();
			buildSettings();
			return;
		case 196:
			decodeCode();
			setFormText((GameAssets.captchaImage != null ? "<验证>\n" : "") + "验证码<输入文字" + GameAssets.prefix + ">");
			return;
		case 197:
			setFormText("序列号/卡号<输入文字" + GameAssets.suffix + ">\n充值卡密码<输入文字" + GameAssets.hint + ">");
			return;
		case 208:
			setFormText("输入旧密码<输入文字" + GameAssets.oldPassword + ">\n输入新密码<输入文字" + GameAssets.newPassword + ">\n输入新密码<输入文字" + GameAssets.confirmPassword + ">");
			return;
		case 245:
			setFormText("输入新密码<输入文字" + GameAssets.newPassword + ">\n输入新密码<输入文字" + GameAssets.confirmPassword + ">");
			return;
		case 246:
			setFormText("输入旧密码<输入文字" + GameAssets.oldPassword + ">");
			return;
		}
	}

	/**
	 * Shows text with input fields on listArea.
	 */
	private static void setFormText(String text) {
		UiUtil.listArea.clearAll();
		setFields(UiUtil.listArea, text);
	}

	/**
	 * Shows text with input fields on view; each field becomes an entry {object, line} of
	 * GameAssets.inputFields, in the order of the text.
	 */
	private static void setFields(RichTextView view, String text) {
		view.setText(text);
		GameAssets.inputFields.removeAllElements();
		for (int n = 0; n < view.objs.size(); n++) {
			int[] info = (int[]) ((Object[]) view.objs.elementAt(n))[0];
			if (info[0] == 2) {
				GameAssets.inputFields.addElement(new Object[] { new Integer(n), new Integer(info[1]) });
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
		// NPCs and quests: while the notice shows on the map, the soft keys answer it (its taps
		// leave -6 and -7, ScreenPainter.drawNotice); OK opens the news prompt
		if (c.screenId == 0 && GameAssets.notice.length() > 0 && (key == -6 || key == -7)) {
			GameAssets.notice = "";
			if (key == -6) {
				openScreen(209, null);
			}
			return;
		}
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
		case 23:
			questKey(c, key);
			return;
		case 138:
		case 148:
			if (key == -6) {
				openScreen(152, null);
				return;
			}
			break;
		case 157:
			if (key == -5 && answerQuestion()) {
				return;
			}
			break;
		case 209:
			if (key == -6) {
				try {
					MainCanvas.midlet.platformRequest(MainCanvas.downloadUrl);
				} catch (Exception e) {
				}
			}
			if (key == -6 || key == -7) {
				goBack();
			}
			return;

		// items
		case 14:
		case 42:
		case 198:
			bagKey(c, key);
			return;
		case 32:
		case 73:
		case 91:
		case 95:
		case 125:
		case 272:
			tradeKey(c, key);
			return;
		case 158:
			forgeKey(c, key);
			return;
		case 247:
		case 248:
			mountKey(c, key);
			return;
		case 80:
			if (key == -6 || key == -5 && c.parent.screenId != 221) {
				MainCanvas.postEvent(new Object[] { ((Recipe) c.data).name, new Byte((byte) 1) }, 80);
			} else if (key == -7) {
				goBack();
			}
			return;
		case 126:
		case 128:
			marketKey(c, key);
			return;
		case 103:
			if (key == -7) {
				saleItem = null;
			} else if (key == -5 && !UiUtil.listArea.objs.isEmpty()) {
				int type = ((int[]) ((Object[]) UiUtil.listArea.objs.elementAt(UiUtil.listArea.selectIndex))[0])[0];
				if (type == 5 || type == 0) {
					openScreen(42, null);
					return;
				}
			}
			break;

		// people
		case 163:
			chatKey(c, key);
			return;
		case 139:
			if (c.parent != null && c.parent.screenId == 134) {
				comboKeyPrompt(c, key);
				return;
			}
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
		case 16:
			skillTreeKey(c, key);
			return;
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
				// names the combo (InputForm 205 reads the index from contextObject)
				GameAssets.contextObject = new Integer(UiUtil.wrapIndex(c.selected, GameAssets.chainNames.length));
				InputForm.showEditForm(0, MainCanvas.inputForm);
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
				request.payload = new String[] { GameAssets.loginAccount, GameAssets.loginPassword, String.valueOf(GameAssets.accountFlag) };
				MainCanvas.centerSession.send(request, 9);
			} else {
				request.payload = new String[] { GameAssets.loginAccount, GameAssets.loginPassword, GameAssets.referrerAccount };
				MainCanvas.centerSession.send(request, 10);
			}
			return;
		}

		// the map

		// NPCs and quests
		case 152:
			if (c.data != null) {
				return;
			}
			// the post: title and text (request 132: B, T, T)
			MainCanvas.postEvent(new Object[] { new Integer(0), GameAssets.postTitle, GameAssets.postText }, 132);
			GameAssets.postTitle = "";
			GameAssets.postText = "";
			goBack();
			return;

		// items
		case 21:
		case 216:
			actOnDetail(c);
			return;
		case 41:
		case 43:
		case 93:
		case 96:
		case 97:
			sendCount(c);
			return;
		case 131:
		case 132: {
			int[] order = { UiUtil.dialogEntry.item.category + 1, UiUtil.dialogEntry.quantity, UiUtil.dialogEntry.item.price * 1000 };
			while (GameAssets.gameCanvas.screenId != 126 && GameAssets.gameCanvas.parent != null) {
				goBack();
			}
			MainCanvas.postEvent(order, 119);
			openScreen(128, null);
			return;
		}
		case 18:
			MainCanvas.pageStart = 0;
			MainCanvas.postEvent(new Object[] { new byte[] { (byte) number(GameAssets.suffix), 0 }, GameAssets.prefix }, 64);
			return;
		case 103: {
			ItemEntry sale = saleItem;
			saleItem = null;
			goBack();
			MainCanvas.postEvent(new int[] { sale == null ? 0 : sale.item.id, sale == null ? 0 : sale.count & 0xff, number(GameAssets.token),
					number(GameAssets.locale), 0 }, 66);
			return;
		}

		// people
		case 237:
			sendLetter(c);
			return;
		case 259:
			if (c.data instanceof PendingAction) {
				deleteLetter((PendingAction) c.data);
			} else {
				openScreen(264, c.data);
			}
			return;
		case 260:
			createDuel();
			return;
		case 264:
			joinDuel((MailItem) c.data);
			return;
		case 47:
			openScreen(48, null);
			return;

		// account and system
		case 196:
			MainCanvas.postEvent(GameAssets.prefix, 92);
			return;
		case 197:
			// the card form of notice 111: data {Integer id, url}
			MainCanvas.postEvent(new Object[] { ((Object[]) c.data)[0], Config.loginCode, GameAssets.suffix, GameAssets.hint, new Integer(60) }, 114);
			return;
		case 208:
		case 245:
			// the new password twice; 245 is the second half of 208 after 246 took the old one
			if (GameAssets.newPassword.equals(GameAssets.confirmPassword)) {
				MainCanvas.postEvent(new Object[] { new Integer(1), GameAssets.oldPassword, GameAssets.newPassword }, 132);
			}
			return;
		case 246:
			openScreen(245, null);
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
			enterLine((Object[]) MainCanvas.serverLines.elementAt(row));
			return;

		// the map
		case 5: {
			int[] cell = ((int[][]) data[1])[row];
			goBack();
			GameAssets.loaded = true;
			walkTo(MainCanvas.currentMap.mapId, cell[1], cell[0]);
			return;
		}

		// NPCs and quests
		case 24:
			((CommandEntry) data[1]).executeAction(row);
			if (GameAssets.gameCanvas.screenId == 23) {
				// a quest handed in on opening (executeAction) has left the log
				buildScreen(23);
			}
			return;
		case 138:
		case 148:
			openScreen(152, ((Object[]) backing(data[1], row))[1]);
			return;
		case 141:
			openScreen(152, backing(data[1], row));
			return;
		case 149:
			openScreen(152, backing(((Object[]) data[1])[0], row));
			return;
		case 210:
			travel((Object[]) backing(((CommandEntry) data[1]).pendingItems, row));
			return;

		// items
		case 75:
		case 111:
		case 221:
		case 241:
			openScreen(80, backing(data[1], row));
			return;
		case 127:
			openOrder(131 + row);
			return;

		// people
		case 27:
			if (row < 2) {
				openScreen(row == 0 ? 47 : 225, null);
			} else {
				openScreen(49, backing(data[1], row - 2));
			}
			return;
		case 28:
			if (row == 0) {
				openScreen(267, null);
			} else if (row == 1) {
				MainCanvas.postEvent(new Object[] { new Integer(MainCanvas.localPlayer.roleId), new Boolean(false) }, 160);
			} else if (row == 2) {
				// following the leader's trail (23 tells the server), or not
				Role.playerState.following = !Role.playerState.following;
				MainCanvas.postEvent(null, 23);
				buildScreen(28);
			} else if (backing(data[1], row) != null) {
				openScreen(38, backing(data[1], row));
			}
			return;
		case 30:
		case 267:
			if (backing(data[1], row) != null) {
				openScreen(38, backing(data[1], row));
			}
			return;
		case 38:
		case 49:
			playerAction((DataStore) backing(data[1], row), row);
			return;
		case 48:
			InputForm.showEditForm(0, MainCanvas.inputForm);
			return;
		case 117:
			openScreen(259, PendingAction.inboxQueue.elementAt(row));
			return;
		case 118:
			openScreen(259, PendingAction.outboxQueue.elementAt(row));
			return;
		case 156:
			MainCanvas.postEvent(new Integer(((DataStore) backing(data[1], row)).id), 22);
			return;
		case 257:
			if (row == 0) {
				openScreen(260, null);
			} else if (row == 1) {
				MainCanvas.postEvent(null, 155);
			} else {
				int id = ((Integer) ((Object[]) backing(data[1], row - 2))[0]).intValue();
				openScreen(259, MainCanvas.getOrRequestDuel(id));
			}
			return;

		// account and system
		case 1:
			openMenuEntry(((int[]) list[2])[row]);
			return;
		case 205:
			openScreen(134, new Integer(row));
			return;
		case 134: {
			// the key of step row: its "N键" is edited as N
			String step = GameAssets.slotNames[((Integer) data[1]).intValue()][row];
			GameAssets.footer = step.endsWith("键") ? step : "";
			openScreen(139, new Object[] { new int[] { row, 0 }, GameAssets.chainNames[((Integer) data[1]).intValue()] });
			return;
		}
		}
		if (list.length > 2 && list[2] instanceof int[]) {
			openScreen(((int[]) list[2])[row], backing(data[1], row));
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
			if (Role.accountName.length() > 0) {
				// the account and password of record 1; reply 9 then sends title with request 1
				GameAssets.loginAccount = Role.accountName;
				GameAssets.loginPassword = Role.accountPassword;
				Config request = new Config();
				request.payload = new String[] { GameAssets.loginAccount, GameAssets.loginPassword, String.valueOf(GameAssets.accountFlag) };
				MainCanvas.centerSession.send(request, 9);
			} else {
				openScreen(191, null);
			}
			return;
		}
		int target = loginTargets[i - 1];
		if (target == -1) {
			MainCanvas.enqueueDialog(-1, 3, MainCanvas.loginHint, -1);
		} else if (target == -2) {
			MainCanvas.gameState = 14;
		} else {
			openScreen(target, null);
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
			break;
		case -2:
		case 56:
			c.selected++;
			break;
		case -3:
			c.selected -= UiUtil.visibleRows;
			break;
		case -4:
			c.selected += UiUtil.visibleRows;
			break;
		case -7:
			goBack();
			return true;
		default:
			return false;
		}
		// the rows shown follow the selection (the painters centre c.scroll)
		c.scroll = c.selected;
		return true;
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
					InputForm.showEditForm(view.selectIndex, MainCanvas.inputForm);
				} else if (info[0] == 4) {
					// <寻路name,map,column,row>: back to the map and walk there
					int[] to = (int[]) link[1];
					while (GameAssets.gameCanvas.screenId != 0 && GameAssets.gameCanvas.parent != null) {
						goBack();
					}
					walkTo(to[0], to[1], to[2]);
				}
			}
			return true;
		case -7:
			goBack();
			return true;
		}
		return false;
	}

	/**
	 * The server row: the game session opens as connectionType says, then request 1 asks for the
	 * roles. The last row asks the center for the list again.
	 */
	private static void chooseServer(String[] row) {
		if (row[0] == null) {
			MainCanvas.centerSession.queue(MainCanvas.sessionHandler, 150);
			MainCanvas.pendingRefresh = true;
			GameAssets.gameCanvas.stage = 0;
			return;
		}
		MainCanvas.lastServer = row;
		MainCanvas.currentServer = row;
		if (MainCanvas.gameSession != null) {
			MainCanvas.gameSession.close();
		}
		Config.openSession();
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
				openScreen(194, null);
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
			goBack();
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
				GameAssets.inputFields.removeAllElements();
				InputForm.showEditForm(0, MainCanvas.inputForm);
			}
			return;
		case -6:
			if (GameAssets.newRoleName.length() > 0) {
				MainCanvas.postEvent(new Object[] { new int[] { c.focusArea, UiUtil.wrapIndex(c.cursorX, 2), 0 }, GameAssets.newRoleName }, 5);
			}
			return;
		case -7:
			goBack();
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
			InputForm.showEditForm(0, MainCanvas.inputForm);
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
		int index = chain - 100;
		if (index < 0 || index >= GameAssets.slotValues.length) {
			return;
		}
		Vector steps = GameAssets.activeTasks;
		if (steps.isEmpty()) {
			for (int i = 0; i < GameAssets.slotValues[index].length; i++) {
				int skill = GameAssets.slotValues[index][i] - 1000;
				if (skill >= 0 && skill < ProtocolTables.skillTable.length) {
					steps.addElement(new Integer(skill));
				}
			}
		}
		if (!steps.isEmpty() && fire(((Integer) steps.firstElement()).intValue())) {
			steps.removeElementAt(0);
		}
	}

	/**
	 * Notice 1147, confirmed on the detail of a bag item opened from the forge (158): the item
	 * goes into the forge's current slot and the cursor moves on to the next empty slot.
	 */
	static void moveItemToSlot() {
		GameCanvas detail = GameAssets.gameCanvas;
		GameCanvas forge = detail.parent;
		if (detail.screenId != 21 || forge == null || forge.screenId != 158) {
			return;
		}
		int slots = forgeSlots(((Integer) forge.data).intValue());
		int slot = UiUtil.wrapIndex(forge.cursorY, slots);
		GameAssets.forgeItems[slot] = (Item) detail.data;
		for (int i = 1; i < slots; i++) {
			if (GameAssets.forgeItems[(slot + i) % slots] == null) {
				forge.cursorY = (slot + i) % slots;
				break;
			}
		}
	}

	/**
	 * Notice 1247, confirmed on a bag item picked for the auction sell form (103): the form keeps
	 * the bag entry of that item and shows it.
	 */
	static void pickSaleItem(int id) {
		Item probe = new Item();
		probe.id = id;
		int index = Item.bagItems.indexOf(probe);
		saleItem = index < 0 ? null : (ItemEntry) Item.bagItems.elementAt(index);
		goBack();
		if (GameAssets.gameCanvas.screenId == 103) {
			buildScreen(103);
		}
	}

	static void resetStateFields() {
		GameAssets.prefix = "";
		GameAssets.suffix = "";
		GameAssets.token = "";
		GameAssets.locale = "";
	}

	static void resetTextState() {
		UiUtil.listArea.clearAll();
		GameAssets.inputFields.removeAllElements();
	}

	/**
	 * The first shortcut of the first page is the mount while one is ready, else the plain attack
	 * (as Config sets it when the mount changes).
	 */
	static void refreshButtons() {
		if (ActorManager.hasMount) {
			GameAssets.shortcutLabels[0][0] = "<图标55>战马";
			GameAssets.shortcutIcons[0][0] = 55;
			GameAssets.shortcutActions[0][0] = 203;
		} else {
			GameAssets.shortcutLabels[0][0] = "<图标13>普通攻击";
			GameAssets.shortcutIcons[0][0] = 13;
			GameAssets.shortcutActions[0][0] = 1000;
		}
	}

	/**
	 * Closes the text form if one is over the game, so that the quiz question shows.
	 */
	static void dismiss() {
		if (MainCanvas.display.getCurrent() != Wine.gameCanvas) {
			MainCanvas.display.setCurrent(Wine.gameCanvas);
		}
	}
	// ---------------------------------------------------------------- the map

	/**
	 * Keys on the map. The direction keys and the attack key also reach ActorManager through
	 * Role.heldDirection (MainCanvas.drawMap); here the shortcuts 1-9 of the current page, 0 (the next
	 * page), * (chat), the soft keys and fire on the target.
	 */
	private static void mapKey(int key) {
		UnitState player = Role.playerState;
		if (key >= 49 && key <= 57) {
			shortcut(key, GameAssets.shortcutActions[GameAssets.shortcutPage][key - 49]);
			return;
		}
		switch (key) {
		case 48:
			nextShortcutPage();
			return;
		case 35:
			openCodeNotice();
			return;
		case 42:
			openScreen(163, null);
			return;
		case -7:
			openScreen(1, null);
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
			if (target.kind == 2) {
				openScreen(24, null);
			} else if (target.kind == 1) {
				ActorManager.handleCommand(-6, player, MainCanvas.currentMap);
			} else if (target.kind == 0) {
				DataStore other = new DataStore(target.id);
				other.name = Role.getOrCreateRole(target.id).roleName;
				openScreen(38, other);
			}
			return;
		}
		}
	}

	/**
	 * The shortcut id on the key's slot (GameAssets.shortcutActions).
	 */
	private static void shortcut(int key, int id) {
		UnitState player = Role.playerState;
		UnitState target = player.target;
		if (id >= 179 && id <= 182) {
			// up, down, left, right while the key is held (keyReleased clears Role.heldDirection)
			if (Role.heldDirection == key) {
				Role.heldDirection = 178 - id;
			}
		} else if (id >= 1000) {
			player.skillId = id - 1000;
			if (target != null && (target.kind == 1 || target.kind == 0 && !target.ready)) {
				ActorManager.attackPending = true;
			}
			if (player.skillId >= 100) {
				GameAssets.activeTasks.removeAllElements();
				queueSkillChain(player.skillId);
			} else {
				tryPerformAction(player.skillId);
			}
		} else if (id == 214 || id == 215) {
			// the first potion of the bag: 214 health (category 2), 215 mana (category 3)
			for (int i = 0; i < Item.bagItems.size(); i++) {
				Item item = ((ItemEntry) Item.bagItems.elementAt(i)).item;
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
			if (MainCanvas.hoverItemId >= 0) {
				MainCanvas.postEvent(new Short((short) MainCanvas.hoverItemId), 71);
			}
		} else if (id == 203) {
			if (ActorManager.hasMount) {
				player.blinking = !player.blinking;
				MainCanvas.postEvent(null, 85);
			}
		} else if (id == 115) {
			// names over the units: none, legion, names and bars, titles (ActorManager.drawActor)
			GameAssets.nameDisplayMode = (byte) ((GameAssets.nameDisplayMode + 1) % 4);
		} else if (id >= 0) {
			openScreen(id, null);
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
					player.target.targeted = false;
				}
				player.target = (UnitState) unit;
				player.target.targeted = true;
				return;
			}
		}
	}

	/**
	 * Uses the skill (ProtocolTables.skillTable) when nothing stops it: no status text (rooted,
	 * stunned, dead), the type the Role flags allow (as the lock icon of the bar), its timer and,
	 * for the skills of the shared timer, ProtocolTables.sharedCooldown idle, and for the skills on
	 * a target a live one. A target beyond the next cells is walked to first. Then
	 * ActorManager.useSkill sends 11 and the timers start. Answers whether the skill went.
	 */
	private static boolean fire(int skill) {
		if (skill < 0 || skill >= ProtocolTables.skillTable.length || ProtocolTables.skillTable[skill][1] == null
				|| MainCanvas.getStatusText().length() > 0 || !typeAllowed(ProtocolTables.skillTypes[skill])) {
			return false;
		}
		int[] timer = (int[]) ProtocolTables.skillTable[skill][1];
		boolean shared = ProtocolTables.usesSharedCooldown(skill);
		if (timer[0] != timer[1] || shared && ProtocolTables.sharedCooldown[0] != ProtocolTables.sharedCooldown[1]) {
			return false;
		}
		UnitState player = Role.playerState;
		UnitState target = player.target;
		if (ProtocolTables.skillTargets[skill] == 2) {
			if (target == null || target.hp <= 0 || (target.statusFlags & 4) == 4) {
				return false;
			}
			if (UiUtil.absValue(player.cellRow - target.cellRow) > 1 || UiUtil.absValue(player.cellCol - target.cellCol) > 1) {
				if (player.path.isEmpty()) {
					Collision.planPathTo(player.currentCell, Collision.fallbackCell(target.cellRow * MainCanvas.currentMap.mapWidth + target.cellCol), player.path);
				}
				return false;
			}
			player.path.removeAllElements();
		}
		ActorManager.useSkill(player, skill);
		ActorManager.performAction(player, skill);
		timer[0]--;
		if (shared) {
			ProtocolTables.sharedCooldown[0]--;
		}
		return true;
	}

	/**
	 * The skill types the Role flags allow (the lock icon of MainCanvas.drawHud).
	 */
	private static boolean typeAllowed(int type) {
		switch (type) {
		case 2:
			return Role.skillType2Usable;
		case 3:
			return Role.skillType3Usable;
		case 4:
			return Role.skillType4Usable;
		case 5:
		case 12:
			return Role.comboActive;
		case 6:
			return Role.skillType6Usable;
		case 7:
			return Role.targetBelowThirdHp;
		case 8:
		case 13:
			return Role.targetBelowTwoThirdsHp;
		case 9:
		case 14:
			return Role.skillType9Usable;
		case 10:
			return Role.skillType10Usable;
		case 11:
			return Role.skillType11Usable;
		}
		return true;
	}

	/**
	 * The player walks to a cell of this map along a planned path (Collision.pendingTile), and
	 * stops following.
	 */
	private static void walkToCell(int cell) {
		UnitState player = Role.playerState;
		if (player.following) {
			player.following = false;
			MainCanvas.postEventLater(null, 23);
		}
		ActorManager.attackPending = false;
		Collision.pendingTile = (short) cell;
		Collision.planPathTo(player.currentCell, cell, player.path);
	}

	/**
	 * Walks to column col, row row of map mapId; on another map to the exit that leads there,
	 * and on from where it arrives (TileMap.pendingDestination, TileMap.checkSpawns).
	 */
	private static void walkTo(int mapId, int col, int row) {
		TileMap map = MainCanvas.currentMap;
		if (mapId == map.mapId) {
			walkToCell(row * map.mapWidth + col);
			return;
		}
		for (int i = 0; i < map.spawnPositions.length; i++) {
			if (map.spawnTargetMaps[i] == mapId) {
				walkToCell(map.spawnPositions[i]);
				TileMap.pendingDestination[0] = mapId;
				TileMap.pendingDestination[1] = col;
				TileMap.pendingDestination[2] = row;
				return;
			}
		}
	}

	/**
	 * Screen 5: the NPCs of the map, then its monster groups, each with its cell {row, column};
	 * an NPC's icon is its quest mark (CommandEntry.sessionState.subState), a group's the map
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
			icons[i] = entry.sessionState.subState;
			cells[i] = new int[] { entry.row, entry.col };
		}
		for (int i = 0; i < groups; i++) {
			names[npcs + i] = StateRecord.labels[i];
			icons[npcs + i] = 3;
			cells[npcs + i] = new int[] { StateRecord.buffer[(i << 1) + 1], StateRecord.buffer[i << 1] };
		}
		c.labels[0] = GameAssets.actionNames[3];
		c.data = new Object[] { new Object[] { names, new boolean[names.length], icons }, cells };
	}

	/**
	 * Screen 8: the cursor and the marker on the region of the map the player is on.
	 */
	private static void buildWorldMap(GameCanvas c) {
		c.labels[0] = GameAssets.actionNames[4];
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
				if (map.spawnTargetMaps[i] > 0 && region.length() > 0 && region.equals(map.spawnNames[i])) {
					goBack();
					walkToCell(map.spawnPositions[i]);
					return;
				}
			}
			return;
		}
		case -7:
			goBack();
			return;
		}
	}

	// ---------------------------------------------------------------- NPCs and quests

	// quest statuses that the detail screen 23 offers to accept (Quest.applyState mode 0; 18 =
	// the quests of reply 34)
	private static final int[] offeredStatuses = { 0, 6, 7, 10, 18 };

	/**
	 * The marker of a quest status, as CommandEntry.updateState derives the NPC's: 2 hand in, 0
	 * to take, 1 under way, -1 none.
	 */
	private static int questMark(int status) {
		if (status == 2) {
			return 2;
		}
		if (status == 0 || status == 3 || status == 6 || status == 7) {
			return 0;
		}
		if (status == 1 || status == 8 || status == 10) {
			return 1;
		}
		return -1;
	}

	/**
	 * The NPC menu: one row per action of the target NPC (the same NPC again when the menu is
	 * rebuilt), a quest's title for its code 0 rows.
	 */
	private static void buildNpcMenu(GameCanvas c) {
		CommandEntry entry = c.data instanceof Object[] ? (CommandEntry) ((Object[]) c.data)[1] : TileMap.findMapObject(Role.playerState.target.id);
		entry.refreshActions();
		int n = entry.actions.size();
		String[] names = new String[n];
		int[] icons = new int[n];
		for (int i = 0; i < n; i++) {
			Object[] action = (Object[]) entry.actions.elementAt(i);
			int code = ((Byte) action[0]).byteValue();
			if (code == 0) {
				Quest quest = (Quest) action[1];
				names[i] = quest.title;
				icons[i] = questMark(quest.status);
			} else {
				names[i] = CommandEntry.describeAction(code);
				icons[i] = -1;
			}
		}
		c.data = new Object[] { new Object[] { names, new boolean[n], null, icons }, entry };
	}

	/**
	 * A quest: the left soft key gives up a quest of the log (notice 1001) or accepts an offered
	 * one.
	 */
	private static void buildQuestDetail(GameCanvas c) {
		Quest quest = (Quest) c.data;
		c.labels[0] = quest.title;
		if (Quest.instances.indexOf(quest) == -1) {
			c.labels[1] = isOneOf(quest.status, offeredStatuses) ? "接受" : "";
		}
	}

	/**
	 * The quest log: row 0 leads to the linked entries (149, request 133), then the quests of
	 * Quest.instances with their markers.
	 */
	private static void buildQuestLog(GameCanvas c) {
		int n = Quest.instances.size();
		String[] names = new String[n + 1];
		int[] targets = new int[n + 1];
		int[] icons = new int[n];
		Object[] rows = new Object[n + 1];
		names[0] = GameAssets.actionNames[1];
		targets[0] = 149;
		for (int i = 0; i < n; i++) {
			Quest quest = (Quest) Quest.instances.elementAt(i);
			names[i + 1] = quest.title;
			targets[i + 1] = 23;
			icons[i] = questMark(quest.status);
			rows[i + 1] = quest;
		}
		c.labels[0] = GameAssets.actionNames[1];
		c.data = new Object[] { new Object[] { names, new boolean[n + 1], targets, icons }, rows };
	}

	private static void questKey(GameCanvas c, int key) {
		Quest quest = (Quest) c.data;
		if (key == -7) {
			goBack();
			// the NPC menu and the log below show the quests as they are now
			int below = GameAssets.gameCanvas.screenId;
			if (below == 24 || below == 2) {
				buildScreen(below);
			}
		} else if (key == -6) {
			if (Quest.instances.indexOf(quest) != -1) {
				MainCanvas.enqueueDialog(1001, quest.questId, quest.title, 1);
			} else if (isOneOf(quest.status, offeredStatuses)) {
				UnitState npc = Role.playerState.target;
				Quest.setState(quest, 0, (short) (npc != null ? npc.id : 0));
				questKey(c, -7);
			}
		} else {
			textKey(quest.view, key);
		}
	}

	/**
	 * The message post: a message of a list (its text is key, or reply 53 to request 53 with
	 * its id appends it), and the fields of a new post.
	 */
	private static void buildPost(GameCanvas c) {
		ServerNotice message = c.data instanceof ServerNotice ? (ServerNotice) c.data : null;
		// "查看" titles the screen after the row chosen below (ScreenPainter.drawPanel)
		c.labels[0] = message != null ? "查看" : "发布信息";
		if (message == null) {
			setFormText("标题<输入文字" + GameAssets.postTitle + ">\n发布信息<输入文字" + GameAssets.postText + ">");
			return;
		}
		// a message read: its title, then its text; nothing to post
		c.labels[1] = "";
		setFormText(message.label);
		if (message.text.length() > 0) {
			UiUtil.listArea.setText(message.text);
		} else {
			MainCanvas.gameSession.send(message, 53);
		}
	}

	/**
	 * A post station row {name, Short map, Short price}: request 84 (S, S, T and the map cache
	 * bits) asks to go there; the answer moves the player.
	 */
	private static void travel(Object[] station) {
		MainCanvas.postEvent(new Object[] { new short[] { ((Short) station[1]).shortValue(), ((Short) station[2]).shortValue() }, station[0] }, 84);
		while (GameAssets.gameCanvas.parent != null) {
			goBack();
		}
	}

	/**
	 * Fire on an answer link "<确定N >" of the question: request 135 (S question, I id, B N).
	 */
	private static boolean answerQuestion() {
		RichTextView view = UiUtil.listArea;
		if (view.objs.isEmpty()) {
			return false;
		}
		Object[] link = (Object[]) view.objs.elementAt(view.selectIndex);
		String label = link[1] instanceof String ? ((String) link[1]).trim() : "";
		if (((int[]) link[0])[0] != 3 || label.length() == 0 || label.charAt(label.length() - 1) < '0' || label.charAt(label.length() - 1) > '9') {
			return false;
		}
		ServerNotice question = (ServerNotice) GameAssets.contextObject;
		MainCanvas.postEvent(new int[] { question.data, question.id, label.charAt(label.length() - 1) - '0' }, 135);
		return true;
	}

	// ---------------------------------------------------------------- items

	// the bag entry picked for the auction sell form (103)
	private static ItemEntry saleItem;
	// the unit price of the market order chosen on 126, for the order dialog it opens
	private static int orderPrice;
	// the sides of a gold order, as the market list names them (kind 1 buys, 2 sells)
	private static final String[] orderSides = { "买", "卖" };

	/**
	 * The entry at index i of a list of ItemEntry, or null.
	 */
	private static ItemEntry entryAt(Vector items, int i) {
		return i >= 0 && i < items.size() ? (ItemEntry) items.elementAt(i) : null;
	}

	/**
	 * Arrows on the focused grid of an item screen: left and right step one cell, up and down one
	 * row of UiUtil.gridCols; area 1 keeps its cell in cursorY, the others in selected. Answers
	 * false when up or down leaves the grid's cells, for the caller to move the focus.
	 */
	private static boolean gridKey(GameCanvas c, int key, int cells) {
		int step = key == -3 ? -1 : key == -4 ? 1 : key == -1 ? -UiUtil.gridCols : UiUtil.gridCols;
		int i = (c.focusArea == 1 ? c.cursorY : c.selected) + step;
		if (i < 0 || i >= cells) {
			return key == -3 || key == -4;
		}
		if (c.focusArea == 1) {
			c.cursorY = i;
		} else {
			c.selected = i;
		}
		return true;
	}

	/**
	 * Text with input fields on dialogArea, as setFormText does on listArea.
	 */
	private static void setDialogText(String text) {
		RichTextView view = UiUtil.dialogArea;
		view.setBounds((UiUtil.screenWidth - 124) / 2, (UiUtil.screenHeight - 14 - 112) / 2, 124, 112);
		view.resetState();
		view.select = true;
		setFields(view, text);
	}

	/**
	 * The bag with the equipment bar (14, 42; the chat form's picker 198). Area 0 is the bag grid,
	 * area 1 the bar of the 8 worn items. Fire shows an item (the comparison with the worn item
	 * of its kind, 216, else its detail, 21); the left soft key uses or equips a bag item and
	 * takes off a worn one; 1 drops from a stack and 3 splits it (count dialogs 41 and 43). In 198
	 * fire puts the item's link into the chat form; in 42 over the auction sell form it picks the
	 * item for it (notice 1247).
	 */
	private static void bagKey(GameCanvas c, int key) {
		if (c.focusArea == 1) {
			Item worn = Role.wornItems[UiUtil.wrapIndex(c.cursorY, 8)];
			if (key == -3 || key == -4) {
				c.cursorY += key == -3 ? -1 : 1;
			} else if (key == -2) {
				c.focusArea = 0;
			} else if (key == -7) {
				goBack();
			} else if (worn != null && key == -5 && c.screenId != 198) {
				openScreen(21, worn);
			} else if (worn != null && key == -6 && c.screenId != 198) {
				MainCanvas.postEvent(new Integer(worn.id), 21);
			}
			return;
		}
		if (key >= -4 && key <= -1) {
			if (!gridKey(c, key, Math.max(Item.bagItems.size(), UiUtil.bagCapacity)) && key == -1) {
				c.focusArea = 1;
			}
			return;
		}
		if (key == -7) {
			goBack();
			return;
		}
		ItemEntry entry = entryAt(Item.bagItems, c.selected);
		if (entry == null) {
			return;
		}
		if (c.screenId == 198) {
			if (key == -5) {
				pickForChat(c.selected);
			}
			return;
		}
		switch (key) {
		case -5:
			if (c.screenId == 42 && c.parent != null && c.parent.screenId == 103) {
				MainCanvas.enqueueDialog(1247, entry.item.id, entry.item.name, 1);
				return;
			}
			Item worn = wornLike(entry.item);
			if (worn != null) {
				openScreen(216, new Item[] { worn, entry.item });
			} else {
				openScreen(21, entry.item);
			}
			return;
		case -6:
			useBagItem(entry.item);
			return;
		case 49:
			countDialog(41, entry, entry.count & 0xff, null);
			return;
		case 51:
			countDialog(43, entry, entry.count & 0xff, null);
			return;
		}
	}

	/**
	 * The worn item of the same kind as a bag item of equipment, or null.
	 */
	private static Item wornLike(Item item) {
		if (item.category < 41 || item.category > 108) {
			return null;
		}
		for (int i = 0; i < Role.wornItems.length; i++) {
			if (Role.wornItems[i] != null && Role.wornItems[i].category == item.category) {
				return Role.wornItems[i];
			}
		}
		return null;
	}

	/**
	 * Uses a bag item through ItemText.useItem; equipment that passes its checks is put on (17).
	 */
	private static void useBagItem(Item item) {
		if (ItemText.useItem(item) && item.category >= 41 && item.category <= 108) {
			MainCanvas.postEvent(new Integer(item.id), 17);
		}
	}

	/**
	 * The left soft key on an item's detail (21) or comparison (216): over the bag it uses or puts
	 * on the bag item, or takes off the worn one when the bar has the focus; elsewhere it closes.
	 */
	private static void actOnDetail(GameCanvas c) {
		Item item = c.screenId == 21 ? (Item) c.data : ((Item[]) c.data)[1];
		GameCanvas under = c.parent;
		goBack();
		if (under.screenId == 14 || under.screenId == 42) {
			if (under.focusArea == 1) {
				MainCanvas.postEvent(new Integer(item.id), 21);
			} else {
				useBagItem(item);
			}
		}
	}

	/**
	 * The detail of an item of a list: list rows carry no attributes, so the item is asked for
	 * (45) when they are missing.
	 */
	private static void showDetail(Item item) {
		openScreen(21, item.values == null ? Item.findById(item.id) : item);
	}

	/**
	 * Opens count dialog id for an entry; the dialog's data is {context, entry capped at most},
	 * the count it edits is UiUtil.dialogEntry.count.
	 */
	private static void countDialog(int id, ItemEntry entry, int most, int[] context) {
		ItemEntry capped = new ItemEntry();
		capped.item = entry.item;
		capped.maxCount = (byte) most;
		UiUtil.dialogEntry = new ItemEntry();
		UiUtil.dialogEntry.item = entry.item;
		UiUtil.dialogEntry.count = 1;
		openScreen(id, new Object[] { context, capped });
	}

	/**
	 * The left soft key of a count dialog: drop (41, request 162), split (43, 161), sell (93, 125),
	 * buy (96, 96), store or take (97, 110, then the storage list again).
	 */
	private static void sendCount(GameCanvas c) {
		int[] context = (int[]) ((Object[]) c.data)[0];
		int id = ((ItemEntry) ((Object[]) c.data)[1]).item.id;
		int count = UiUtil.dialogEntry.count;
		goBack();
		switch (c.screenId) {
		case 41:
			MainCanvas.postEvent(new int[] { count, id }, 162);
			return;
		case 43:
			MainCanvas.postEvent(new int[] { id, count }, 161);
			return;
		case 93:
			MainCanvas.postEvent(new int[] { id, count, context[0] }, 125);
			return;
		case 96:
			MainCanvas.postEvent(new int[] { context[0], id, context[1], count }, 96);
			return;
		case 97:
			MainCanvas.postEvent(new int[] { context[0], id, count }, 110);
			MainCanvas.gameSession.queue(new CommandEntry(), 50);
			return;
		}
	}

	/**
	 * Trade screens: area 1 is the upper grid of goods, area 0 the lower grid of the bag (32 NPC
	 * shop, 91 portable shop, 125 NPC goods: buy 96, sell 93; 95 storage: take and store, 97; 73
	 * mall: buy 112, use a mall item) and 272 the mall bag alone (use). Fire acts on the focused
	 * item; the left soft key shows its detail.
	 */
	private static void tradeKey(GameCanvas c, int key) {
		int screen = c.screenId;
		Vector goods = screen == 32 ? Item.shopGoods : screen == 73 ? Item.mallGoods : screen == 91 ? Item.portableShopGoods
				: screen == 95 ? Item.storageItems : screen == 125 ? (Vector) c.data : new Vector();
		Vector owned = screen == 73 || screen == 272 ? Item.mallBagItems : Item.bagItems;
		if (key >= -4 && key <= -1) {
			int cells = c.focusArea == 1 ? (screen == 95 ? UiUtil.storageCapacity : Math.max(goods.size(), 1))
					: Math.max(owned.size(), UiUtil.bagCapacity);
			if (!gridKey(c, key, cells) && screen != 272) {
				c.focusArea = key == -1 ? 1 : 0;
			}
			return;
		}
		if (key == -7) {
			goBack();
			return;
		}
		boolean upper = c.focusArea == 1;
		ItemEntry entry = upper ? entryAt(goods, c.cursorY) : entryAt(owned, c.selected);
		if (entry == null) {
			return;
		}
		if (key == -6) {
			showDetail(entry.item);
			return;
		}
		if (key != -5) {
			return;
		}
		if (screen == 73 || screen == 272) {
			if (upper) {
				MainCanvas.postEvent(new Integer(entry.item.id), 112);
			} else {
				ItemText.useItem(entry.item);
			}
		} else if (screen == 95) {
			countDialog(97, entry, entry.count & 0xff, new int[] { upper ? 1 : 0 });
		} else {
			int shop = screen == 32 ? ((Integer) c.data).intValue() : screen == 91 ? -1 : npcSerial(c);
			if (upper) {
				countDialog(96, entry, 99, new int[] { shop, screen == 32 ? entry.item.price : entry.item.flags });
			} else {
				countDialog(93, entry, entry.count & 0xff, new int[] { shop });
			}
		}
	}

	/**
	 * The serial of the NPC whose goods (125) are shown: the entry of the NPC menu under them.
	 */
	private static int npcSerial(GameCanvas c) {
		if (c.parent != null && c.parent.data instanceof Object[] && ((Object[]) c.parent.data)[1] instanceof CommandEntry) {
			return ((CommandEntry) ((Object[]) c.parent.data)[1]).serial;
		}
		return 0;
	}

	/**
	 * Puts "[n]" (n = the item's place in the bag) into the chat form that opened the picker 198,
	 * and goes back to it; InputForm.formatChatText turns it into the item's link.
	 */
	private static void pickForChat(int index) {
		goBack();
		if (GameAssets.contextObject instanceof InputForm) {
			InputForm form = (InputForm) GameAssets.contextObject;
			String text = form.inputField.getString() + "[" + index + "]";
			if (text.length() <= form.inputField.getMaxSize()) {
				form.inputField.setString(text);
			}
			MainCanvas.display.setCurrent(form);
		}
	}

	/**
	 * The forge slots a mode uses (drawForge): the centre one for 3 and 8-11, else five.
	 */
	private static int forgeSlots(int mode) {
		return mode >= 8 && mode < 12 || mode == 3 ? 1 : 5;
	}

	/**
	 * The forge (158, data = the mode of CommandEntry.gemActionNames): arrows move on the lower
	 * grid (the bag, or the horse souls for mode 12), 1-5 pick the slot, fire shows the item with
	 * notice 1147 to put it into the slot, the left soft key sends the slots (129); mode 3 asks
	 * first which item's gem comes out (notice 129).
	 */
	private static void forgeKey(GameCanvas c, int key) {
		int mode = ((Integer) c.data).intValue();
		Vector items = mode == 12 ? Item.horseSouls : Item.bagItems;
		Item[] slots = GameAssets.forgeItems;
		if (key >= -4 && key <= -1) {
			gridKey(c, key, Math.max(items.size(), mode == 12 ? UiUtil.soulCapacity : UiUtil.bagCapacity));
		} else if (key == -7) {
			goBack();
		} else if (key >= 49 && key < 49 + forgeSlots(mode)) {
			c.cursorY = key - 49;
		} else if (key == -5) {
			ItemEntry entry = entryAt(items, c.selected);
			if (entry != null) {
				openScreen(21, entry.item);
				MainCanvas.enqueueDialog(1147, entry.item.id, entry.item.name, 1);
			}
		} else if (key == -6) {
			if (mode == 3) {
				Item item = slots[0];
				if (item == null) {
					return;
				}
				int gem = 0;
				while (gem < 10 && (item.values == null || item.values.length < 22 || item.values[11 + gem] == 0)) {
					gem++;
				}
				MainCanvas.enqueueDialogWithData(129, item.id, item.name, 1, gem);
			} else {
				int[] request = new int[6];
				request[0] = mode;
				for (int i = 0; i < 5; i++) {
					request[i + 1] = slots[i] == null ? 0 : slots[i].id;
				}
				MainCanvas.postEvent(request, 129);
			}
			for (int i = 0; i < slots.length; i++) {
				slots[i] = null;
			}
			c.cursorY = 0;
		}
	}

	/**
	 * Asks for the mount panel's stats (152): 0 for the mount with its horse soul, a soul's id for
	 * the mount with that soul (UiUtil.candidatePet). The panel waits for the answer (petType).
	 */
	private static void askMount(GameCanvas c, int soul) {
		GameAssets.petType = -1;
		c.stage = 0;
		MainCanvas.postEvent(new Integer(soul), 152);
	}

	/**
	 * The mount (248: its horse soul and stats; fire opens 247) and the choice of a horse soul
	 * (247: the souls' grid, area 0, and the soul slot, area 2; fire on a soul shows the mount
	 * with it, the left soft key makes the shown soul the mount's, 30).
	 */
	private static void mountKey(GameCanvas c, int key) {
		if (c.screenId == 248) {
			if (key == -5) {
				openScreen(247, null);
			} else if (key == -7) {
				goBack();
			}
			return;
		}
		ItemEntry soul = UiUtil.candidatePet;
		if (key >= -4 && key <= -1) {
			if (c.focusArea == 2) {
				if (key == -2) {
					c.focusArea = 0;
				}
			} else if (!gridKey(c, key, Math.max(Item.horseSouls.size(), UiUtil.soulCapacity)) && key == -1) {
				c.focusArea = 2;
			}
		} else if (key == -5) {
			ItemEntry entry = entryAt(Item.horseSouls, c.selected);
			if (c.focusArea == 2) {
				if (soul != null) {
					openScreen(21, soul.item);
				}
			} else if (entry != null) {
				askMount(c, entry.item.id);
			}
		} else if (key == -6 || key == -7) {
			if (key == -6 && soul != null) {
				MainCanvas.postEvent(new Integer(soul.item.id), 30);
			}
			UiUtil.candidatePet = null;
			goBack();
			if (GameAssets.gameCanvas.screenId == 248) {
				askMount(GameAssets.gameCanvas, 0);
			}
		}
	}

	/**
	 * The gold market (126: the orders, from 111; its left soft key opens the menu 127) and the
	 * player's own orders (128). Fire on an order of 126 offers the other side of it (notice
	 * 1114, then 131 to buy or 132 to sell at its price); on 128 it offers to cancel it (notice
	 * 39).
	 */
	private static void marketKey(GameCanvas c, int key) {
		if (c.screenId == 126 && key == -6) {
			openScreen(127, null);
			return;
		}
		if (key != -5) {
			listKey(c, key);
			return;
		}
		if (c.stage != 1) {
			return;
		}
		Object[] data = (Object[]) c.data;
		String[] names = (String[]) ((Object[]) data[0])[0];
		int row = UiUtil.wrapIndex(c.selected, names.length);
		int[] order = (int[]) ((Vector) data[1]).elementAt(row);
		if (c.screenId == 126) {
			orderPrice = order[3];
			MainCanvas.enqueueDialog(1114, UiUtil.absValue(order[1]) == 1 ? 132 : 131, names[row], 1);
		} else {
			MainCanvas.enqueueDialog(39, order[0], names[row], 1);
		}
	}

	/**
	 * A new order dialog (131 buys gold, 132 sells it), as notice 1114 opens it.
	 */
	private static void openOrder(int id) {
		UiUtil.dialogEntry = new ItemEntry();
		UiUtil.dialogEntry.item = new Item();
		UiUtil.dialogEntry.item.category = (byte) (id - 131);
		UiUtil.dialogEntry.count = 0;
		UiUtil.dialogEntry.quantity = 1;
		openScreen(id, null);
	}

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
			openScreen(70, player);
			GameAssets.inputFields.removeAllElements();
			InputForm.showEditForm(0, MainCanvas.inputForm);
		} else if (target == -1 || target == -3) {
			boolean listed = (target == -1 ? DataStore.friends : DataStore.blockedList).contains(player);
			MainCanvas.enqueueDialogWithText(24, player.id, (listed ? "删除" : "加入") + playerEntries[row] + " " + player.name, 1,
					-target + (listed ? 1 : 0), player.name);
		} else if (target == -160) {
			MainCanvas.postEvent(new Object[] { new Integer(player.id), new Boolean(true) }, 160);
		} else {
			openScreen(target, player);
		}
	}

	/**
	 * Chat 163: left and right or the keys 1 to 7 pick a tab; fire on a tab picked by the pointer
	 * takes it, fire or reply on the text opens the input form with the speaker of the selected
	 * line as the private target.
	 */
	private static void chatKey(GameCanvas c, int key) {
		RichTextView view = UiUtil.channelViews[GameAssets.activeChannel];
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
			InputForm.showEditForm(0, MainCanvas.inputForm);
		} else if (key == -7) {
			goBack();
		}
	}

	/**
	 * The history tab asks the server for the lines (137) again.
	 */
	private static void pickTab(GameCanvas c, int tab) {
		c.cursorX = UiUtil.wrapIndex(tab, UiUtil.channelViews.length);
		GameAssets.activeChannel = c.cursorX;
		if (c.cursorX == GameAssets.historyTab) {
			UiUtil.channelViews[GameAssets.historyTab].clearAll();
			MainCanvas.pageStart = 0;
			MainCanvas.postEvent(null, 137);
		}
	}

	/**
	 * The text prompt 139 {int[] {a, event}, title}: fire edits GameAssets.footer, the left soft key
	 * sends {a, footer} as the event.
	 */
	private static void promptKey(GameCanvas c, int key) {
		if (key == -5) {
			InputForm.showEditForm(0, MainCanvas.inputForm);
		} else if (key == -6) {
			int[] request = (int[]) ((Object[]) c.data)[0];
			MainCanvas.postEvent(new Object[] { new Integer(request[0]), GameAssets.footer }, request[1]);
		} else if (key == -7) {
			goBack();
		}
	}

	/**
	 * Own attributes 15: up and down pick the save button (0) or an attribute's plus (1-5); fire
	 * gives a point of potential to the attribute, or saves the points given (123). Back takes
	 * unsaved points back.
	 */
	private static void attributeKey(GameCanvas c, int key) {
		short[] counts = MainCanvas.localPlayer.getEquipInfo().attributes;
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
			goBack();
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
			MainCanvas.gameSession.send(Role.loadRole(((DataStore) c.data).id), 6);
		} else if (key == -7) {
			goBack();
		}
	}

	/**
	 * Pages of 20 of the legion members (27, request 32) and of a legion search (156, request 38,
	 * whose reply opens 156 again); MainCanvas.pageTotal is the count the last page gave.
	 */
	private static void turnPage(GameCanvas c, int key) {
		int from = MainCanvas.pageStart + (key == -3 ? -20 : 20);
		if (from < 0 || from >= MainCanvas.pageTotal) {
			return;
		}
		MainCanvas.pageStart = from;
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
		goBack();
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
		goBack();
		MainCanvas.enqueueDialog(51, 0, "删除邮件", 1);
	}

	private static String duelText(MailItem duel) {
		StringBuffer text = new StringBuffer();
		if (duel.locked) {
			text.append("【私】");
		}
		text.append("约战标题  ").append(duel.title).append("\n").append(duel.ownerName);
		text.append("\n约战时间  ").append(duel.time);
		text.append("\n金额  ").append(duel.stake);
		text.append("\n分红比例  ").append(duel.shareRatio);
		if (duel.started) {
			text.append("\n（已开战）");
		}
		return text.toString();
	}

	/**
	 * The form 260 as a new duel (157): title, time, stake, share and password; a password makes it
	 * private.
	 */
	private static void createDuel() {
		MailItem duel = new MailItem(GameAssets.duelTitle, (byte) number(GameAssets.duelTime), (byte) 0,
				GameAssets.duelPassword.length() > 0, number(GameAssets.duelStake), (byte) number(GameAssets.duelShare),
				GameAssets.duelPassword);
		goBack(); // back on the list before its answer (155) comes
		MainCanvas.gameSession.send(duel, 157);
	}

	/**
	 * The form 264 takes up the duel (158) with the share and the password.
	 */
	private static void joinDuel(MailItem duel) {
		duel.joinShareRatio = (byte) number(GameAssets.duelShare);
		duel.joinPassword = GameAssets.duelPassword;
		goBack();
		goBack();
		MainCanvas.gameSession.send(duel, 158);
	}

	// a form field as a number, 0 when it is none (the duel fields are free text of up to 10)
	private static int number(String text) {
		return UiUtil.isNumeric(text) && text.length() < 10 ? Integer.parseInt(text) : 0;
	}

	/**
	 * Nearby players 25: the other players of the last heartbeat, the team leaders marked.
	 */
	private static void nearbyPlayers(GameCanvas c) {
		Vector players = new Vector();
		Vector names = new Vector();
		for (int i = 0; i < ActorManager.currentActors.size(); i++) {
			UnitState unit = (UnitState) ActorManager.currentActors.elementAt(i);
			if (unit.kind == 0) {
				DataStore player = new DataStore(unit.id);
				player.name = Role.getOrCreateRole(unit.id).roleName;
				players.addElement(player);
				names.addElement(unit.teamLeader ? player.name + "(队长)" : player.name);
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
			dimmed[i] = friend.status != 89;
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
		names.addElement(Role.playerState.following ? "停止跟随" : "跟随队长");
		rows.addElement(null);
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

	// The main menu 1: the code holds no entries for it. It lists the screens of the first nine
	// shortcut actions (GameAssets.actionNames and actionIds 0-8), then the screens nothing else
	// opens, under the titles their painters draw or the names the code gives them (the mall and
	// the recipe lists have none), and exit. Targets below 0: -1 recharge help, -2 exit, -3 the
	// anti-bot code; 32 is shop 1.
	private static final String[] menuNames = { "详细信息", "属性", "学习技能", "连续技", "键", "约战列表", "商城", "商城道具", "随身商店",
			"商店", "战马", "配方", "配方分类", "最近打造", "设置", "充值帮助", "游戏密码", "验证码", "退出" };
	private static final int[] menuTargets = { 13, 15, 16, 205, 178, 257, 73, 272, 91, 32, 248, 75, 111, 241, 183, -1, 208, -3, -2 };

	private static void buildMainMenu(GameCanvas c) {
		String[] names = new String[9 + menuNames.length];
		int[] targets = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = i < 9 ? GameAssets.actionNames[i] : menuNames[i - 9];
			targets[i] = i < 9 ? GameAssets.actionIds[i] : menuTargets[i - 9];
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
		} else if (target == 32) {
			openScreen(32, new Integer(1));
		} else if (target == 208 && UiUtil.isSmallScreen()) {
			// a small screen takes the password change in two forms: the old password, then the new
			openScreen(246, null);
		} else {
			openScreen(target, null);
		}
	}

	/**
	 * Key 0: the next of the three shortcut pages, kept with the page in the shortcut record.
	 */
	static void nextShortcutPage() {
		GameAssets.shortcutPage = (GameAssets.shortcutPage + 1) % GameAssets.shortcutActions.length;
		MainCanvas.saveGame(7);
	}

	/**
	 * Screen 178, what a shortcut can be: the actions of the actionNames/actionIcons/actionIds table,
	 * its blank places taken by the skills that go on the bar (slot not 0), the combos under their
	 * names. data = {{names, icons}, actions}.
	 */
	private static void buildShortcutChoices(GameCanvas c) {
		int count = GameAssets.actionNames.length;
		String[] names = new String[count];
		int[] icons = new int[count];
		int[] actions = new int[count];
		int next = 0;
		for (int i = 0; i < count; i++) {
			names[i] = GameAssets.actionNames[i];
			icons[i] = GameAssets.actionIcons[i];
			actions[i] = GameAssets.actionIds[i];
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
			goBack();
			return;
		case 48:
			nextShortcutPage();
			return;
		case -5:
			int[] page = GameAssets.shortcutActions[GameAssets.shortcutPage];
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
		GameAssets.shortcutActions[GameAssets.shortcutPage][slot] = actions[i];
		GameAssets.shortcutIcons[GameAssets.shortcutPage][slot] = icon;
		GameAssets.shortcutLabels[GameAssets.shortcutPage][slot] = "<图标" + icon + ">" + ((String[]) list[0])[i];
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
			InputForm.showEditForm(0, MainCanvas.inputForm);
			return;
		case -6: {
			int step = ((int[]) ((Object[]) c.data)[0])[0];
			int chain = ((Integer) ((Object[]) c.parent.data)[1]).intValue();
			int value = 0;
			String name = "空";
			if (GameAssets.footer.length() > 0) {
				int slot = GameAssets.footer.charAt(0) - '1';
				if (slot < 0 || slot > 8) {
					return;
				}
				value = GameAssets.shortcutActions[GameAssets.shortcutPage][slot];
				if (value < 1000 || value >= 1100) {
					return;
				}
				name = GameAssets.footer;
			}
			GameAssets.slotValues[chain][step] = value;
			GameAssets.slotNames[chain][step] = name;
			MainCanvas.saveGame(3);
			goBack();
			buildScreen(134);
			return;
		}
		case -7:
			goBack();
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
			goBack();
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
	// their value. Then the chat lines (0-3), the skin (0-4), sound, vibration and auto battle.
	private static final int[] shownFlags = { 3, 4, 5, 6, 7 };
	private static final String[] flagNames = { GameAssets.actionNames[4], "区域频道", "世界频道", "军团频道", "势力频道" };
	// the check boxes of the screen in order: {setting, value}; settings 0-8 are the flags, 9 the
	// chat lines, 10 the skin, 11 sound, 12 vibration, 13 auto battle
	private static int[][] settingBoxes = new int[0][];

	private static void buildSettings() {
		StringBuffer text = new StringBuffer();
		Vector boxes = new Vector();
		for (int i = 0; i < shownFlags.length; i++) {
			text.append(flagNames[i]).append(box(boxes, "选择", MainCanvas.featureFlags[shownFlags[i]], shownFlags[i], 0)).append('\n');
		}
		text.append("聊天行数");
		for (int v = 0; v <= 3; v++) {
			text.append(box(boxes, "选1", GameAssets.chatLineCount == v, 9, v)).append(v);
		}
		text.append("\n皮肤");
		for (int v = 0; v <= 4; v++) {
			text.append(box(boxes, "选1", GameAssets.skinIndex == v, 10, v)).append(v);
		}
		text.append("\n声音").append(box(boxes, "选择", GameAssets.soundSetting != 0, 11, 0));
		text.append("\n振动").append(box(boxes, "选择", GameAssets.vibrateSetting != 0, 12, 0));
		text.append("\n自动战斗").append(box(boxes, "选择", ActorManager.autoBattle, 13, 0));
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
			GameAssets.chatLineCount = box[1];
			UiUtil.messageArea.setBounds(UiUtil.messageArea.left, UiUtil.screenHeight - 22 - GameAssets.chatLineCount * RichTextView.textH,
					UiUtil.screenWidth, GameAssets.chatLineCount * RichTextView.textH);
			break;
		case 10:
			GameAssets.skinIndex = (byte) box[1];
			break;
		case 11:
			GameAssets.soundSetting = (byte) (GameAssets.soundSetting == 0 ? 1 : 0);
			break;
		case 12:
			GameAssets.vibrateSetting = (byte) (GameAssets.vibrateSetting == 0 ? 1 : 0);
			break;
		case 13:
			// auto battle (record 4) needs the mall item of kind 5, as the bag lists (44, 46) say
			boolean battleItem = false;
			for (int i = 0; i < Item.mallBagItems.size(); i++) {
				Item item = ((ItemEntry) Item.mallBagItems.elementAt(i)).item;
				battleItem |= item.category == 21 && (item.flags & 0xff) == 5;
			}
			ActorManager.autoBattle = !ActorManager.autoBattle && battleItem;
			MainCanvas.saveGame(4);
			break;
		default:
			MainCanvas.featureFlags[box[0]] = !MainCanvas.featureFlags[box[0]];
			MainCanvas.postEvent(new Byte(MainCanvas.featureByte()), 100);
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
	 * The anti-bot picture of reply 92 (GameAssets.captchaData) as an image.
	 */
	private static void decodeCode() {
		if (GameAssets.captchaData != null) {
			try {
				GameAssets.captchaImage = Image.createImage(GameAssets.captchaData, 0, GameAssets.captchaData.length);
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
		MainCanvas.enqueueDialog(113, 0, GameAssets.captchaImage != null ? "<验证>" : "验证码", 1);
	}

	/**
	 * The anti-bot code typed on the dialog itself (code entry: notice 92 with the picture above
	 * its input line; yes sends 92).
	 */
	private static void openCodeEntry() {
		decodeCode();
		MainCanvas.inputText = "";
		MainCanvas.codeEntryMode = true;
		MainCanvas.enqueueDialog(92, 0, (GameAssets.captchaImage != null ? "<验证>\r\n" : "") + "<输入文字>", 1);
	}
}
