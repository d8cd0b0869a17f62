/*
 * Paints the stack of GameCanvas screens onto a MIDP Graphics and turns touches on them into key
 * codes. paintAll starts at gameCanvas, follows parent links to the first opaque screen and paints
 * it with paintScreen, then paints the top screen as well when it is a different one. paintScreen
 * switches on screenId. On stage 0, many list screens copy a shared Vector into c.data as { {
 * names, dimmed, extra arrays }, source }, and drawListBox draws that structure on later frames.
 * The helpers share layout values from UiUtil and skin tables from GameAssets. Several of them
 * borrow UiUtil.listArea, dialogArea or menuArea, and some rebind those views' bounds only for the
 * duration of one paint. Touch results leave these methods only through MainCanvas.queuedKey and
 * the cursor, focus and scroll fields of c.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static painters for every GameCanvas screen. c.screenId picks the layout, and c.stage tracks
 * progress within a screen: 0 means the list data is not built yet, and 1 or more means it is
 * built. Touch handling follows one pattern throughout: pointerEvent 1 moves focus, pointerEvent 2
 * activates, and a handler that consumes an event resets it to 0 and leaves its result in
 * MainCanvas.queuedKey.
 */
public class ScreenPainter extends GameAssets
{
	/**
	 * Runs once per frame for one screen. Each case either builds c.data and advances c.stage, or
	 * draws from data built earlier. Many single-frame screens set stage to 1 on every frame, so a
	 * stage of 1 does not show whether this is the first frame.
	 */
	static void paintScreen(Graphics g, GameCanvas c)
	{
		// Several groups here end in drawListBox, which has its own switch on screenId. An id that
		// reaches drawListBox but matches none of its cases draws nothing there.
		switch (c.screenId)
		{
		// Turns a pending message into a new Hero. With no message it draws nothing.
		case -1:
			// decrypts a pending message into a new node
			if (message.length() != 0)
			{
				// getBytes with a named charset can throw UnsupportedEncodingException. The catch
				// below handles that together with any failure inside the cipher.
				try
				{
					byte[] bytes = message.getBytes("utf-8");
					// The message is emptied before decryption starts, so a failing decrypt is not
					// tried again on the next frame.
					message = "";
					// Subtracting 48 turns the ASCII digit that starts Config.accountKey into its value,
					// so '3' selects type 3.
					ByteCipher cipher = new ByteCipher(ListData.createByType(Config.accountKey.charAt(0) - 48), "CIPHER_KEY".getBytes());
					// incomingNode is overwritten on every successful decode. It takes incomingId
					// as that field stands at this moment.
					incomingNode = new Hero();
					incomingNode.payload = cipher.decrypt(bytes);
					incomingNode.id = incomingId;
					return;
				}
				catch (Exception e)
				{
					return;
				}
			}
			// With an empty message, case -1 falls out of the switch and the frame paints nothing
			// for this screen.
			break;
		case 0:
			// Marking the map screen opaque makes paintAll stop its parent walk here, so screens
			// beneath the map are not painted.
			c.opaque = true;
			Wine.gameCanvas.drawMap(g, c, MainCanvas.currentMap, true);
			return;
		// Popup menus. The box is centred on screen, and its height comes from the entry count
		// capped at UiUtil.visibleRows.
		case 1:
		case 3:
		case 12:
		case 20:
		case 38:
		case 40:
		case 44:
		case 48:
		case 49:
		case 61:
		case 64:
		case 66:
		case 74:
		case 87:
		case 92:
		case 99:
		case 127:
		case 134:
		case 142:
		case 150:
		case 155:
		case 159:
		case 164:
		case 174:
		case 206:
		case 219:
		case 222:
		case 223:
		case 227:
		case 232:
		case 234:
		case 235:
		case 242:
		case 249:
		case 250:
		case 258:
		case 263:
		case 268:
			{
				c.stage = 1;
				Object[] data = (Object[])c.data;
				Object[] list = (Object[])data[0];
				// The row count comes from the names array. A list longer than visibleRows scrolls
				// inside the capped box instead of growing it.
				int rows = ((String[])list[0]).length;
				if (rows > UiUtil.visibleRows)
				{
					rows = UiUtil.visibleRows;
				}
				// The two widths here must match the ones drawListBox uses for the same ids (130
				// and 89). If they differ, the centred origin computed below will not line up with
				// the box that is actually drawn.
				int boxWidth;
				switch (c.screenId)
				{
				case 12:
				case 48:
				case 174:
				case 219:
				case 222:
				case 223:
				case 227:
				case 232:
				case 235:
				case 242:
					boxWidth = 130;
					break;
				default:
					boxWidth = 89;
					break;
				}
				// Box height is 14 for the frame plus rowPitch - 1 per row. With screenWidth 240,
				// screenHeight 320, rowPitch 20, an 89 px box and 5 rows: x = (240 - 89) / 2 = 75
				// and y = (320 - (14 + 19 * 5)) / 2 = 211 / 2 = 105.
				drawListBox(g, c, (UiUtil.screenWidth - boxWidth) / 2, (UiUtil.screenHeight - (14 + (UiUtil.rowPitch - 1) * rows)) / 2);
				return;
			}
		// Full-screen lists whose c.data is already in list form when this method first sees them.
		// No list is built here for these ids.
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 24:
		case 25:
		case 26:
		case 28:
		case 29:
		case 88:
		case 89:
		case 136:
		case 205:
			c.stage = 1;
			drawListBox(g, c, 0, 0);
			// This break leaves the switch, and nothing follows the switch, so it ends the method
			// just as a return would.
			break;
		case 8:
			c.stage = 1;
			drawWorldMap(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		// These text screens draw UiUtil.listArea as it stands. For these ids this method adds no
		// lines to it.
		case 10:
		case 11:
		case 18:
		case 47:
		case 103:
		case 123:
		case 124:
		case 135:
		case 144:
		case 151:
		case 152:
		case 157:
		case 183:
		case 189:
		case 191:
		case 192:
		case 196:
		case 197:
		case 208:
		case 225:
		case 233:
		case 243:
		case 245:
		case 246:
		case 259:
		case 260:
		case 264:
			c.stage = 1;
			drawTextPanel(g, c, UiUtil.listArea, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		case 13:
			c.stage = 1;
			drawSelfInfo(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		case 14:
		case 42:
		case 198:
			c.stage = 1;
			drawBagEquip(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		case 15:
		case 19:
			{
				// Screen 19 shows another role, loaded through the id of the DataStore in c.data.
				// Screen 15 shows the local player.
				Role role = null;
				if (c.screenId == 19)
				{
					role = Role.loadRole(((DataStore)c.data).id);
				}
				else if (c.screenId == 15)
				{
					role = MainCanvas.localPlayer;
				}
				// A negative currentHp means the role is not ready yet. The frame then draws only
				// the empty panel and leaves stage unchanged, so the check runs again next frame.
				if (role.currentHp >= 0)
				{
					c.stage = 1;
					// Shift binds looser than + and -, so the whole difference is doubled before
					// dividing. With screenHeight 320, rowPitch 20 and fontHeight 14:
					// 320-18-40+2-25-14 = 225, doubled to 450, divided by 3 gives 150, minus 14
					// gives 136.
					int viewHeight = (UiUtil.screenHeight - 18 - (UiUtil.rowPitch << 1) + 2 - 25 - UiUtil.fontHeight << 1) / 3 - 14;
					// The view's top, 9 + rowPitch + 7, places it just under the title bar, which
					// drawScreenFrame draws 9 px from the top and rowPitch tall.
					RichTextView view = new RichTextView(10, 9 + UiUtil.rowPitch + 7, UiUtil.screenWidth - 23, viewHeight);
					// For another role, each line pairs two values, with a position tag at half
					// the screen width between them. Each setText call appends one line.
					if (c.screenId == 19)
					{
						String profession;
						// profession values from 2 up index professionNames at profession - 2.
						// Lower values show a fixed placeholder.
						if (role.getEquipInfo().profession < 2)
						{
							profession = "\u65e0";
						}
						else
						{
							profession = CommandEntry.professionNames[role.getEquipInfo().profession - 2];
						}
						// Lines for screen 19 read attributes 0 and 1, then 4, then 2 and 3.
						// Screen 15 reads the same five indexes in a different order.
						view.setText("\u804c\u4e1a\uff1a " + profession + "<\u5b9a\u4f4d" + UiUtil.screenWidth / 2 + ">\u653b\u51fb\uff1a<\u6570\u91cf" + role.getEquipInfo().attributes[0] + ">");
						view.setText("\u751f\u547d\uff1a<\u5dee\u503c" + role.currentHp + "," + role.maxHp + "><\u5b9a\u4f4d" + UiUtil.screenWidth / 2 + ">\u9632\u5fa1\uff1a<\u6570\u91cf" + role.getEquipInfo().attributes[1] + ">");
						view.setText("\u5185\u529b\uff1a<\u5dee\u503c" + role.currentMp + "," + role.maxMp + "><\u5b9a\u4f4d" + UiUtil.screenWidth / 2 + ">\u66b4\u51fb\uff1a<\u6570\u91cf" + role.getEquipInfo().attributes[4] + ">");
						view.setText("\u547d\u4e2d\uff1a<\u6570\u91cf" + role.getEquipInfo().attributes[2] + "><\u5b9a\u4f4d" + UiUtil.screenWidth / 2 + ">\u95ea\u907f\uff1a<\u6570\u91cf" + role.getEquipInfo().attributes[3] + ">");
						String title;
						// An empty comment shows the same fixed placeholder text as a profession
						// below 2.
						if (role.comment.equals(""))
						{
							title = "\u65e0";
						}
						else
						{
							title = role.comment;
						}
						view.setText("\u79f0\u53f7\uff1a " + title);
						// The equipment label becomes a coloured extra line only when it is
						// non-empty.
						if (!role.getEquipInfo().label.equals(""))
						{
							view.setText("<\u989c\u827240f651>" + role.getEquipInfo().label);
						}
					}
					else if (c.screenId == 15)
					{
						// Screen 15 lines use the form label, full-width colon, then either one
						// value or current,max. drawRoleInfo splits them on that colon and comma
						// and parses the numbers, so this format and that parser must change
						// together.
						view.setText("\u751f\u547d\uff1a" + role.currentHp + "," + role.maxHp);
						view.setText("\u5185\u529b\uff1a" + role.currentMp + "," + role.maxMp);
						view.setText("\u653b\u51fb\uff1a" + role.getEquipInfo().attributes[0]);
						view.setText("\u9632\u5fa1\uff1a" + role.getEquipInfo().attributes[1]);
						view.setText("\u66b4\u51fb\uff1a" + role.getEquipInfo().attributes[4]);
						view.setText("\u95ea\u907f\uff1a" + role.getEquipInfo().attributes[3]);
						view.setText("\u547d\u4e2d\uff1a" + role.getEquipInfo().attributes[2]);
						// drawRoleInfo removes the leading colour tag from this line before it
						// looks for the colon.
						if (!role.getEquipInfo().label.equals(""))
						{
							view.setText("<\u989c\u827240f651>" + role.getEquipInfo().label);
						}
					}
					// UiUtil.listArea takes over the view's line and link vectors by reference, and
					// drawRoleInfo reads them on every frame after this one.
					UiUtil.listArea.resetState();
					UiUtil.listArea.lines = view.lines;
					UiUtil.listArea.objs = view.objs;
					// The lines are rebuilt and listArea is reset on every frame where the role is
					// ready, because this branch does not test stage. drawRoleInfo therefore
					// always reads the latest values.
					drawRoleInfo(g, c, role, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
					return;
				}
				// A role that is not ready gets only the bare panel, and none of drawRoleInfo's
				// touch handling runs.
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				return;
			}
		case 16:
			c.stage = 1;
			drawSkillTree(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		// Friend-name lists. Stage 0 waits until MainCanvas.friendNames has entries, then copies
		// them into a names array.
		case 17:
		case 68:
		case 69:
		case 71:
		case 72:
		case 137:
		case 140:
		case 145:
		case 146:
		case 238:
		case 270:
		case 271:
			switch (c.stage)
			{
			case 0:
				// While the vector is null or empty, stage stays 0 and only the empty panel is
				// drawn, so the screen checks again on every frame.
				if (MainCanvas.friendNames != null && !MainCanvas.friendNames.isEmpty())
				{
					c.stage = 1;
					String[] names = new String[MainCanvas.friendNames.size()];
					// A new boolean array starts all false, so every entry is drawn as active.
					boolean[] dimmed = new boolean[names.length];
					for (int i = 0; i < MainCanvas.friendNames.size(); i++)
					{
						names[i] = (String)MainCanvas.friendNames.elementAt(i);
					}
					// data[1] stays null. These screens keep no source vector beside the list.
					Object[] data = new Object[2];
					data[0] = new Object[] { names, dimmed };
					c.data = data;
				}
				// Even on the frame the list is built, only the panel is drawn. The list first
				// appears on the next frame, at stage 1.
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				return;
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		// Item detail popup in three stages. Stage 0 waits for item.values, stage 1 sizes the
		// dialog to its text, and stage 2 draws it.
		case 21:
			switch (c.stage)
			{
			case 0:
				{
					Item item = (Item)c.data;
					// While values is null the stage stays 0 and nothing is drawn for this screen.
					if (item.values != null)
					{
						c.stage = 1;
						UiUtil.dialogArea.select = false;
						// Stage 1 sizes the box from UiUtil.dialogArea.lines, so the detail text
						// has to be in dialogArea by the next frame.
						ItemText.showItemDetail(-1, item);
						return;
					}
					return;
				}
			case 1:
				{
					c.stage = 2;
					int boxHeight;
					// The height is one textH per line, capped at screenHeight - 14. With textH
					// 16, 25 lines and screenHeight 320, 400 is capped to 306.
					if ((boxHeight = UiUtil.dialogArea.lines.size() * RichTextView.textH) > UiUtil.screenHeight - 14)
					{
						boxHeight = UiUtil.screenHeight - 14;
					}
					int boxTop = (UiUtil.screenHeight - boxHeight) / 2;
					UiUtil.dialogArea.setBounds(UiUtil.dialogArea.left, boxTop, UiUtil.dialogArea.width, boxHeight);
					UiUtil.dialogArea.scrollOffset = UiUtil.dialogArea.itemNum / 2;
					// The frame sits 4 px left of the text and 7 px above it, and is 12 px wider.
					// drawMenuFrame adds 14 to rows * rowHeight for its height. This stage draws
					// only the frame, and the text follows at stage 2.
					drawMenuFrame(g, frameImages[skinIndex << 1], UiUtil.dialogArea.left - 4, UiUtil.dialogArea.top - 7, UiUtil.dialogArea.width + 12, UiUtil.dialogArea.itemNum, RichTextView.textH, 2);
					return;
				}
			case 2:
				// drawDialog also handles taps. Inside the box it opens a link, on the left soft
				// key it queues -6, and anywhere else it queues -7.
				drawDialog(g, c);
				break;
			default:
				break;
			}
			return;
		// Same build steps as the friend list above, but it also sets the second label once. In
		// drawListBox, activating a row of screen 22 queues no key.
		case 22:
			switch (c.stage)
			{
			case 0:
				if (MainCanvas.friendNames != null && !MainCanvas.friendNames.isEmpty())
				{
					c.stage = 1;
					String[] names = new String[MainCanvas.friendNames.size()];
					for (int i = 0; i < MainCanvas.friendNames.size(); i++)
					{
						names[i] = (String)MainCanvas.friendNames.elementAt(i);
					}
					boolean[] dimmed = new boolean[names.length];
					Object[] data = new Object[2];
					data[0] = new Object[] { names, dimmed };
					c.data = data;
					c.labels[1] = "\u5237\u65b0";
				}
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				return;
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 23:
			c.stage = 1;
			drawQuestDetail(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		// The list starts with two fixed entries whose targets are 47 and 225. Each
		// DataStore.entries member then follows with target 49, so a member's list index is its
		// vector index plus 2.
		case 27:
			switch (c.stage)
			{
			case 0:
				if (DataStore.entries != null && !DataStore.entries.isEmpty())
				{
					c.stage = 1;
					String[] names = new String[DataStore.entries.size() + 2];
					boolean[] dimmed = new boolean[names.length];
					int[] targets = new int[names.length];
					names[0] = "\u519b\u56e2\u516c\u544a";
					names[1] = "\u519b\u56e2\u4fe1\u606f";
					targets[0] = 47;
					targets[1] = 225;
					for (int i = 0; i < DataStore.entries.size(); i++)
					{
						DataStore member = (DataStore)DataStore.entries.elementAt(i);
						names[i + 2] = member.name;
						targets[i + 2] = 49;
						// A status above 0 appends one suffix. A status of 0 or less appends the
						// other suffix and dims the row.
						if (member.status > 0)
						{
							names[i + 2] = names[i + 2] + "(\u5728\u7ebf)";
						}
						else
						{
							dimmed[i + 2] = true;
							names[i + 2] = names[i + 2] + "(\u79bb\u7ebf)";
						}
					}
					// targets sits at list[2]. data[1] holds the DataStore.entries vector itself,
					// so later changes to it show through data[1] but not through names.
					c.data = new Object[] { new Object[] { names, dimmed, targets }, DataStore.entries };
				}
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				return;
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		// Friend list. Only members whose status is exactly 89 are drawn undimmed.
		case 30:
			switch (c.stage)
			{
			case 0:
				if (DataStore.friends != null && !DataStore.friends.isEmpty())
				{
					c.stage = 1;
					int size = DataStore.friends.size();
					String[] names = new String[size];
					boolean[] dimmed = new boolean[names.length];
					for (int i = 0; i < size; i++)
					{
						DataStore member = (DataStore)DataStore.friends.elementAt(i);
						names[i] = member.name;
						dimmed[i] = member.status != 89;
					}
					c.data = new Object[] { new Object[] { names, dimmed }, DataStore.friends };
				}
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				return;
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		// Two-column popup sized from the width of the first name. A 60 px name gives 60 * 2 + 40
		// = 160, which exceeds 130, so the box is 160 wide.
		case 31:
			{
				c.stage = 1;
				Object[] data = (Object[])c.data;
				Object[] list = (Object[])data[0];
				String[] names = (String[])list[0];
				int boxWidth = 130;
				int textWidth;
				if (((textWidth = UiUtil.font.stringWidth(names[0])) << 1) + 40 > 130)
				{
					boxWidth = (textWidth << 1) + 40;
				}
				// The box is centred as if it were boxWidth + 8 wide and always visibleRows tall,
				// whatever the number of entries.
				drawListBox(g, c, (UiUtil.screenWidth - boxWidth - 8) / 2, (UiUtil.screenHeight - UiUtil.visibleRows * (UiUtil.rowPitch - 1) - 14) / 2);
				return;
			}
		case 32:
			c.stage = 1;
			// The upper grid's capacity is the number of goods, so it has no empty cells past
			// them. drawTradeScreen raises a capacity of 0 to 1.
			drawTradeScreen(g, Item.shopGoods, Item.bagItems, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, Item.shopGoods.size());
			return;
		case 35:
		case 236:
		case 237:
			{
				Role role;
				// The header lines are appended only once, on the frame the role's reply 6 has
				// arrived (currentHp is -1 until then). Until then the stage stays at 0 and only the
				// text panel is drawn.
				if (c.stage == 0 && (role = Role.loadRole(((DataStore)c.data).id)).currentHp >= 0)
				{
					// Stage 2 means the header lines are on listArea but the equipment icons are
					// still pending. Stage 1 means everything has been appended.
					c.stage = 2;
					// setText appends, and nothing in this case clears listArea, so the header
					// follows whatever listArea already holds when the screen opens.
					UiUtil.listArea.setText("<\u989c\u8272ffffff>\u5bf9\u65b9\u8be6\u7ec6\u4fe1\u606f\uff1a");
					roleHeader(role);
				}
				if (c.stage == 2)
				{
					Role owner = Role.loadRole(((DataStore)c.data).id);
					Item[] equipment = new Item[8];
					int loaded = 0;
					// waits until every equipped item has its icon
					for (int slot = 0; slot < equipment.length; slot++)
					{
						equipment[slot] = Item.findById(owner.getEquipInfo().slotItemIds[slot]);
						// An item that is found but whose subtype low byte is 0 has no icon yet.
						// The loop stops, loaded stays 0, and the whole check repeats next frame.
						// Slots whose id finds no item count as ready.
						if (equipment[slot] != null && (equipment[slot].subtype & 0xff) == 0)
						{
							break;
						}
						// loaded becomes 1 only if the loop reaches the last slot without
						// breaking.
						if (slot == equipment.length - 1)
						{
							loaded = 1;
						}
					}
					if (loaded != 0)
					{
						// Stage moves to 1 before the appends, so the equipment lines are added
						// exactly once.
						c.stage = 1;
						for (int slot = 0; slot < equipment.length; slot++)
						{
							if (equipment[slot] != null)
							{
								int icon = equipment[slot].subtype & 0xff;
								String name = equipment[slot].name;
								// Appends to UiUtil.listArea without clearing it, so the equipment
								// lines follow the header lines added in stage 0.
								UiUtil.listArea.setText("<\u56fe\u6807" + icon + "><\u989c\u8272" + ItemText.qualityColor(name) + ">" + name);
							}
						}
					}
				}
				drawTextPanel(g, c, UiUtil.listArea, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
				return;
			}
		// Dialog screens. Their text already sits in UiUtil.dialogArea, and drawDialog paints it
		// and handles taps.
		case 41:
		case 43:
		case 93:
		case 96:
		case 97:
		case 98:
		case 131:
		case 132:
		case 201:
		case 244:
			c.stage = 1;
			drawDialog(g, c);
			return;
		case 73:
			c.stage = 1;
			// mallBagItems fills the lower grid. For screen 73, drawTradeScreen shows two counters
			// in place of the money box.
			drawTradeScreen(g, Item.mallGoods, Item.mallBagItems, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, Item.mallGoods.size());
			return;
		// Learned recipes. Each row shows the name of the item in the recipe's first slot.
		case 75:
			switch (c.stage)
			{
			case 0:
				if (Recipe.learned != null && !Recipe.learned.isEmpty())
				{
					c.stage = 1;
					Vector recipes = Recipe.learned;
					String[] names = new String[recipes.size()];
					boolean[] dimmed = new boolean[names.length];
					for (int i = 0; i < recipes.size(); i++)
					{
						names[i] = ((Recipe)recipes.elementAt(i)).slots[0].item.name;
					}
					c.data = new Object[] { new Object[] { names, dimmed }, recipes };
				}
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				return;
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 80:
			c.stage = 1;
			drawRecipe(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		case 91:
			c.stage = 1;
			drawTradeScreen(g, Item.portableShopGoods, Item.bagItems, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, Item.portableShopGoods.size());
			return;
		case 95:
			c.stage = 1;
			// Storage uses UiUtil.storageCapacity for the upper grid, so empty cells are drawn up
			// to that size.
			drawTradeScreen(g, Item.storageItems, Item.bagItems, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, UiUtil.storageCapacity);
			return;
		// Recipe lists. Screen 111 lists Recipe.categories by recipe name, and screen 241 lists
		// Recipe.recent by the item in the first slot.
		case 111:
		case 241:
			{
				Vector recipes = null;
				if (c.screenId == 111)
				{
					recipes = Recipe.categories;
				}
				else if (c.screenId == 241)
				{
					recipes = Recipe.recent;
				}
				switch (c.stage)
				{
				case 0:
					if (recipes != null && !recipes.isEmpty())
					{
						c.stage = 1;
						String[] names = new String[recipes.size()];
						for (int i = 0; i < recipes.size(); i++)
						{
							Recipe recipe = (Recipe)recipes.elementAt(i);
							if (c.screenId == 111)
							{
								names[i] = recipe.name;
							}
							else if (c.screenId == 241)
							{
								names[i] = recipe.slots[0].item.name;
							}
						}
						boolean[] dimmed = new boolean[recipes.size()];
						c.data = new Object[] { new Object[] { names, dimmed }, recipes };
					}
					drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
					return;
				case 1:
					drawListBox(g, c, 0, 0);
					break;
				default:
					break;
				}
				return;
			}
		// Screens 117 and 118 list PendingAction.inboxQueue and outboxQueue by name.
		case 117:
		case 118:
			switch (c.stage)
			{
			case 0:
				{
					Vector notices = null;
					if (c.screenId == 118)
					{
						notices = PendingAction.outboxQueue;
					}
					else if (c.screenId == 117)
					{
						notices = PendingAction.inboxQueue;
					}
					if (notices != null && !notices.isEmpty())
					{
						c.stage = 1;
						String[] texts = new String[notices.size()];
						for (int i = 0; i < notices.size(); i++)
						{
							texts[i] = ((PendingAction)notices.elementAt(i)).name;
						}
						boolean[] dimmed = new boolean[texts.length];
						// Wrapping the old c.data keeps whatever the opener passed in reachable as
						// data[1].
						c.data = new Object[] { new Object[] { texts, dimmed }, c.data };
					}
					drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
					return;
				}
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 125:
			{
				c.stage = 1;
				Vector goods = (Vector)c.data;
				drawTradeScreen(g, goods, Item.bagItems, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, goods.size());
				return;
			}
		// Order lists from teamList (126) or eventList (128). Each element is an int array in
		// which element 1 gives the side, 2 the amount and 3 the unit price.
		case 126:
		case 128:
			switch (c.stage)
			{
			case 0:
				{
					if (c.screenId == 126)
					{
						c.labels[1] = "\u83dc\u5355";
					}
					Vector orders = teamList;
					if (c.screenId == 128)
					{
						orders = eventList;
					}
					if (orders != null && !orders.isEmpty())
					{
						c.stage = 1;
						String[] texts = new String[orders.size()];
						String[] sides = { "\u4e70", "\u5356" };
						for (int i = 0; i < orders.size(); i++)
						{
							int[] order = (int[])orders.elementAt(i);
							// The side index is abs(order[1]) - 1, so order[1] must be 1, -1, 2 or
							// -2 to select one of the two labels.
							byte side = (byte)(UiUtil.absValue(order[1]) - 1);
							int unitPrice = order[3];
							int amount = order[2];
							texts[i] = sides[side] + amount + "\u624b\u91d1 \u5355\u4ef7" + unitPrice;
						}
						boolean[] dimmed = new boolean[texts.length];
						c.data = new Object[] { new Object[] { texts, dimmed }, orders };
					}
					drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
					return;
				}
			case 1:
				drawListBox(g, c, 0, 0);
				return;
			// No code in this method sets stage 2. When it is set, only the panel is drawn.
			case 2:
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				break;
			default:
				break;
			}
			return;
		// npc.messages holds Object arrays whose element 1 is a ServerNotice, and that notice's
		// label becomes the row text.
		case 138:
		case 148:
			switch (c.stage)
			{
			case 0:
				{
					CommandEntry npc = (CommandEntry)c.data;
					if (npc.messages != null && !npc.messages.isEmpty())
					{
						c.stage = 1;
						String[] titles = new String[npc.messages.size()];
						boolean[] dimmed = new boolean[titles.length];
						for (int i = 0; i < npc.messages.size(); i++)
						{
							titles[i] = ((ServerNotice)((Object[])npc.messages.elementAt(i))[1]).label;
						}
						// data[1] refers to npc.messages itself, not to a copy.
						c.data = new Object[] { new Object[] { titles, dimmed }, npc.messages };
					}
					drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
					return;
				}
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 139:
			c.stage = 1;
			drawNotice(g, c);
			return;
		// c.data arrives as a Vector of ServerNotice. It is replaced by the list structure, and
		// the vector moves to data[1].
		case 141:
			switch (c.stage)
			{
			case 0:
				{
					Vector tasks;
					if ((tasks = (Vector)c.data) != null && !tasks.isEmpty())
					{
						c.stage = 1;
						String[] titles = new String[tasks.size()];
						for (int i = 0; i < titles.length; i++)
						{
							titles[i] = ((ServerNotice)tasks.elementAt(i)).label;
						}
						boolean[] dimmed = new boolean[titles.length];
						c.data = new Object[] { new Object[] { titles, dimmed }, tasks };
					}
					drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
					return;
				}
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		// Every row targets 23, the id paintScreen sends to drawQuestDetail.
		case 147:
			switch (c.stage)
			{
			case 0:
				{
					Vector quests;
					if ((quests = (Vector)c.data) != null && !quests.isEmpty())
					{
						c.stage = 1;
						String[] titles = new String[quests.size()];
						int[] statuses = new int[quests.size()];
						int[] targets = new int[titles.length];
						for (int i = 0; i < quests.size(); i++)
						{
							targets[i] = 23;
							Quest quest = (Quest)quests.elementAt(i);
							titles[i] = quest.title;
							statuses[i] = quest.status;
						}
						boolean[] dimmed = new boolean[titles.length];
						// statuses sits at list[3]. drawListBox loads list[3] as icons for 147 but
						// draws icons only for 2, 24 and 5.
						c.data = new Object[] { new Object[] { titles, dimmed, targets, statuses }, c.data };
					}
					drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
					return;
				}
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		// labels[1] is written on every frame. data[1] becomes a pair: the linked entries vector
		// and whatever c.data held on entry.
		case 149:
			c.labels[1] = "\u83dc\u5355";
			switch (c.stage)
			{
			case 0:
				{
					Vector tasks;
					if ((tasks = CommandEntry.linkedEntries) != null && !tasks.isEmpty())
					{
						c.stage = 1;
						String[] titles = new String[tasks.size()];
						for (int i = 0; i < tasks.size(); i++)
						{
							titles[i] = ((ServerNotice)tasks.elementAt(i)).label;
						}
						boolean[] dimmed = new boolean[titles.length];
						c.data = new Object[] { new Object[] { titles, dimmed }, new Object[] { tasks, c.data } };
					}
					drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
					return;
				}
			case 1:
				drawListBox(g, c, 0, 0);
				return;
			case 2:
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				break;
			default:
				break;
			}
			return;
		// The title is rewritten on every frame. drawListBox adds arrows to these two screens that
		// queue -3 and -4.
		case 156:
		case 226:
			if (c.screenId == 156)
			{
				c.labels[0] = "\u519b\u56e2\u641c\u7d22";
			}
			else
			{
				c.labels[0] = "\u76df\u53cb\u5217\u8868";
			}
			switch (c.stage)
			{
			case 0:
				if (DataStore.entries != null && !DataStore.entries.isEmpty())
				{
					c.stage = 1;
					String[] names = new String[DataStore.entries.size()];
					for (int i = 0; i < DataStore.entries.size(); i++)
					{
						names[i] = ((DataStore)DataStore.entries.elementAt(i)).name;
					}
					boolean[] dimmed = new boolean[names.length];
					c.data = new Object[] { new Object[] { names, dimmed }, DataStore.entries };
				}
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				return;
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 158:
			c.stage = 1;
			drawForge(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		case 163:
			c.stage = 1;
			// Clearing the flag on every frame keeps the active channel's tab from blinking in
			// drawChatTabs while the screen is open.
			UiUtil.channelUnread[activeChannel] = false;
			drawChatTabs(g, c, UiUtil.channelViews[activeChannel], 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		case 178:
			c.stage = 1;
			drawIconGrid(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		// The login menu. Its c.data must already hold the list structure, and drawListBox draws
		// it with images when they are loaded.
		case 186:
			c.stage = 1;
			drawListBox(g, c, 0, 0);
			return;
		// The server list is built on the first frame without waiting for data. An empty
		// serverList still gives the refresh entry, plus the last server if one is recorded.
		case 187:
		case 188:
			switch (c.stage)
			{
			case 0:
				{
					c.stage = 1;
					int offset = 0;
					// offset is 1 when a last-used server is recorded. That entry takes index 0
					// and shifts the server list down by one.
					if (!MainCanvas.lastServer[0].equals(""))
					{
						offset = 1;
					}
					// With 3 servers and a recorded last server, names has 3 + 1 + 1 = 5 slots.
					// Index 0 is the last server, 1 to 3 are the servers, and 4 is the refresh
					// entry.
					String[] names = new String[MainCanvas.serverList.size() + offset + 1];
					// servers[i] holds the String array for row i. The refresh row keeps a fresh
					// three-element array of nulls.
					String[][] servers = new String[names.length][3];
					if (!MainCanvas.lastServer[0].equals(""))
					{
						names[0] = "\u4e0a\u6b21\u767b\u9646" + MainCanvas.lastServer[0];
						servers[0] = MainCanvas.lastServer;
					}
					names[names.length - 1] = "\u5237\u65b0\u5217\u8868";
					for (int i = 0; i < MainCanvas.serverList.size(); i++)
					{
						servers[i + offset] = (String[])MainCanvas.serverList.elementAt(i);
						names[i + offset] = servers[i + offset][0];
					}
					boolean[] dimmed = new boolean[names.length];
					c.data = new Object[] { new Object[] { names, dimmed }, servers };
					drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
					return;
				}
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 193:
			c.stage = 1;
			drawRoleSelect(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		case 194:
			c.stage = 1;
			drawCreateRole(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		case 195:
			switch (c.stage)
			{
			case 0:
				if (MainCanvas.serverLines != null && !MainCanvas.serverLines.isEmpty())
				{
					// pendingRefresh is cleared as soon as the lines have arrived.
					MainCanvas.pendingRefresh = false;
					c.stage = 1;
					c.labels[0] = "\u9009\u62e9\u7ebf(\u89d2\u8272\u4e92\u901a)";
					String[] names = new String[MainCanvas.serverLines.size()];
					for (int i = 0; i < MainCanvas.serverLines.size(); i++)
					{
						names[i] = (String)((Object[])MainCanvas.serverLines.elementAt(i))[0];
					}
					boolean[] dimmed = new boolean[names.length];
					c.data = new Object[] { new Object[] { names, dimmed }, MainCanvas.serverLines };
				}
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				return;
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 209:
			c.stage = 1;
			drawNewsPrompt(g, c);
			return;
		// npc.pendingItems holds Object arrays with the name at 0 and the price at 2. The unboxing
		// cast requires element 2 to be a Short.
		case 210:
			switch (c.stage)
			{
			case 0:
				{
					CommandEntry npc = (CommandEntry)c.data;
					if (npc.pendingItems != null && !npc.pendingItems.isEmpty())
					{
						c.stage = 1;
						String[] texts = new String[npc.pendingItems.size()];
						for (int i = 0; i < npc.pendingItems.size(); i++)
						{
							Object[] entry = (Object[])npc.pendingItems.elementAt(i);
							String name = (String)entry[0];
							short price = (Short)entry[2];
							texts[i] = name + "$:" + price;
						}
						boolean[] dimmed = new boolean[texts.length];
						// data[1] keeps the CommandEntry itself, not its vector.
						c.data = new Object[] { new Object[] { texts, dimmed }, npc };
					}
					drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
					return;
				}
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		// Item comparison. It waits until both items have a non-zero category, then sizes and
		// draws the dialog with the same steps as case 21.
		case 216:
			{
				Item[] items = (Item[])c.data;
				switch (c.stage)
				{
				case 0:
					if (items[0].category != 0 && items[1].category != 0)
					{
						c.stage = 1;
						UiUtil.dialogArea.select = false;
						ItemText.compareItems(items[0], items[1]);
						return;
					}
					return;
				case 1:
					{
						c.stage = 2;
						int boxHeight;
						if ((boxHeight = UiUtil.dialogArea.lines.size() * RichTextView.textH) > UiUtil.screenHeight - 14)
						{
							boxHeight = UiUtil.screenHeight - 14;
						}
						int boxTop = (UiUtil.screenHeight - boxHeight) / 2;
						UiUtil.dialogArea.setBounds(UiUtil.dialogArea.left, boxTop, UiUtil.dialogArea.width, boxHeight);
						UiUtil.dialogArea.scrollOffset = UiUtil.dialogArea.itemNum / 2;
						drawMenuFrame(g, frameImages[skinIndex << 1], UiUtil.dialogArea.left - 4, UiUtil.dialogArea.top - 7, UiUtil.dialogArea.width + 12, UiUtil.dialogArea.itemNum, RichTextView.textH, 2);
						return;
					}
				case 2:
					drawDialog(g, c);
					break;
				default:
					break;
				}
				return;
			}
		// Craftable recipes, listed by the item in each recipe's first slot.
		case 221:
			switch (c.stage)
			{
			case 0:
				if (Recipe.craftable != null && !Recipe.craftable.isEmpty())
				{
					c.stage = 1;
					String[] names = new String[Recipe.craftable.size()];
					for (int i = 0; i < Recipe.craftable.size(); i++)
					{
						names[i] = ((Recipe)Recipe.craftable.elementAt(i)).slots[0].item.name;
					}
					boolean[] dimmed = new boolean[names.length];
					c.data = new Object[] { new Object[] { names, dimmed }, Recipe.craftable };
				}
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				return;
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 247:
		case 248:
			if (c.stage == 0)
			{
				// While petType is negative, no text is built and the panel is drawn without it.
				if (petType >= 0)
				{
					c.stage = 1;
					// With screenHeight 320 and rowPitch 20: 320 - 18 - 40 + 2 - 64 = 200.
					int viewHeight = UiUtil.screenHeight - 18 - (UiUtil.rowPitch << 1) + 2 - 64;
					RichTextView view = new RichTextView(10, 9 + UiUtil.rowPitch + 7, UiUtil.screenWidth - 23, viewHeight);
					// A name of the form "abc-12" is split at the first '-'. petTitle keeps "abc"
					// and the rest replaces the percentage line. Since petTitle is overwritten,
					// this runs only on the stage-0 frame.
					int dash = petTitle.indexOf("-");
					String inherited = "";
					if (dash > 0)
					{
						inherited = petTitle.substring(dash + 1, petTitle.length());
						petTitle = petTitle.substring(0, dash);
					}
					view.setText("\u6218\u9a6c\u540d\u5b57\uff1a" + petTitle);
					view.setText("\u6218\u9a6c\u7b49\u7ea7\uff1a" + petType);
					if (inherited.equals(""))
					{
						view.setText("\u9a6c\u9b42\u7ee7\u627f\uff1a" + petRate + "%");
					}
					else
					{
						view.setText("\u9a6c\u9b42\u7ee7\u627f\uff1a" + inherited);
					}
					// Each attribute line is added only when its value is positive.
					if (Role.petStrength > 0)
					{
						view.setText("\u6218\u9a6c\u529b\u91cf\uff1a" + Role.petStrength);
					}
					if (Role.petToughness > 0)
					{
						view.setText("\u6218\u9a6c\u575a\u97e7\uff1a" + Role.petToughness);
					}
					if (Role.petStamina > 0)
					{
						view.setText("\u6218\u9a6c\u8010\u529b\uff1a" + Role.petStamina);
					}
					if (Role.petAgility > 0)
					{
						view.setText("\u6218\u9a6c\u654f\u6377\uff1a" + Role.petAgility);
					}
					if (Role.petTechnique > 0)
					{
						view.setText("\u6218\u9a6c\u6280\u5de7\uff1a" + Role.petTechnique);
					}
					view.setText("<\u989c\u82721192ff>\u6218\u9a6c\u6280\u80fd\uff1a" + petSubtitle);
					// As in case 15, listArea takes over the view's vectors. drawMountPanel paints
					// them from stage 1 onward.
					UiUtil.listArea.resetState();
					UiUtil.listArea.lines = view.lines;
					UiUtil.listArea.objs = view.objs;
				}
				// showText is false on the build frame, so the text first appears on the next
				// frame.
				drawMountPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, false);
				return;
			}
			drawMountPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, true);
			return;
		// There is no emptiness test. An empty vector gives an empty list, and the full-screen
		// branch of drawListBox then draws only the panel.
		case 256:
			switch (c.stage)
			{
			case 0:
				{
					Vector entries = (Vector)c.data;
					String[] names = new String[entries.size()];
					for (int i = 0; i < entries.size(); i++)
					{
						names[i] = (String)((Object[])entries.elementAt(i))[0];
					}
					boolean[] dimmed = new boolean[entries.size()];
					c.data = new Object[] { new Object[] { names, dimmed }, c.data };
					c.stage = 1;
					drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
					return;
				}
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		// Two fixed entries head the list, followed by one entry per duel. Colours sit at list[2],
		// and only the 257 branch of drawListBox uses them.
		case 257:
			switch (c.stage)
			{
			case 0:
				{
					Vector duels = MainCanvas.duels;
					boolean[] dimmed = new boolean[duels.size() + 2];
					String[] texts = new String[duels.size() + 2];
					int[] colors = new int[duels.size() + 2];
					dimmed[1] = false;
					dimmed[0] = false;
					texts[0] = "[\u521b\u5efa\u7ea6\u6218]";
					texts[1] = "[\u5237\u65b0\u5217\u8868]";
					colors[1] = 16777215;
					colors[0] = 16777215;
					if (!duels.isEmpty())
					{
						for (int i = 0; i < duels.size(); i++)
						{
							colors[i + 2] = 16777215;
							// Each duel is an Object array. Element 1 holds the two side names,
							// and element 2 holds flags: 0 adds a prefix, 2 adds a suffix with one
							// colour, and 1 adds a suffix with another.
							Object[] duel = (Object[])duels.elementAt(i);
							String[] sides = (String[])duel[1];
							boolean[] flags = (boolean[])duel[2];
							String text;
							if (flags[0])
							{
								text = "\u3010\u79c1\u3011" + sides[0] + "|" + sides[1];
							}
							else
							{
								text = sides[0] + "|" + sides[1];
							}
							if (flags[2])
							{
								text = text + "\u3010\u91d1\u3011";
								colors[i + 2] = 16763904;
							}
							// When flags 1 and 2 are both set, flag 1's colour wins because it is
							// assigned last.
							if (flags[1])
							{
								text = text + "\uff08\u5df2\u5f00\u6218\uff09";
								colors[i + 2] = 16711680;
							}
							texts[i + 2] = text;
						}
					}
					c.data = new Object[] { new Object[] { texts, dimmed, colors }, duels };
					c.labels[0] = "\u7ea6\u6218\u5217\u8868";
					c.stage = 1;
					// Unlike the other lists, this one is drawn on the frame it is built.
					drawListBox(g, c, 0, 0);
					return;
				}
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 267:
			switch (c.stage)
			{
			case 0:
				{
					String[] names = { "" };
					boolean[] dimmed = new boolean[1];
					// An empty team still gets a one-entry list with an empty name, so drawListBox
					// always has a names[0] to read.
					if (!MainCanvas.teamMembers.isEmpty())
					{
						names = new String[MainCanvas.teamMembers.size()];
						for (int i = 0; i < MainCanvas.teamMembers.size(); i++)
						{
							names[i] = ((DataStore)MainCanvas.teamMembers.elementAt(i)).name;
						}
						dimmed = new boolean[MainCanvas.teamMembers.size()];
					}
					c.data = new Object[] { new Object[] { names, dimmed }, MainCanvas.teamMembers };
					c.labels[0] = "\u961f\u5458\u5217\u8868";
					c.labels[1] = "\u83dc\u5355";
					c.stage = 1;
					drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
					return;
				}
			case 1:
				drawListBox(g, c, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 272:
			c.stage = 1;
			drawBagScreen(g, Item.mallBagItems, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
			return;
		default:
			break;
		}
	}

	/**
	 * Draws the icons of c.data in 16 px cells across the screen width. Taps move the cursor
	 * (event 1) or queue -5 (event 2), and a tooltip names the cell under the cursor.
	 */
	private static void drawIconGrid(Graphics g, GameCanvas c, int left, int top, int width, int height)
	{
		drawPanel(g, c, 0, 0, width, height, 0, true);
		Object[] data = (Object[])c.data;
		Object[] list = (Object[])data[0];
		String[] names = (String[])list[0];
		int[] icons = (int[])list[1];
		// The active cell count is 22 when Hero.all is empty and 28 when it holds exactly six
		// nodes. Otherwise it is the number of icons.
		int count = icons.length;
		if (Hero.all.isEmpty())
		{
			count = 22;
		}
		else if (Hero.all.size() == 6)
		{
			count = 28;
		}
		g.setColor(skinColors[skinIndex][3]);
		// With screenWidth 240 there are (240 - 8) / 16 = 14 columns. 22 cells then need 22 / 14 +
		// 1 = 2 rows, and the grid starts at (240 - 224) / 2 = 8.
		int columns = (UiUtil.screenWidth - 8) / 16;
		int rows = count / columns + (count % columns == 0 ? 0 : 1);
		int gridLeft = (UiUtil.screenWidth - (columns << 4)) / 2;
		int gridTop = 9 + UiUtil.rowPitch + 7;
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
				// Every cell of the last row gets a border, even past count. Only cells below
				// count draw an icon and accept taps.
				g.drawRect(gridLeft + col * 16, gridTop + row * 16, 16, 16);
				if (col + row * columns < count)
				{
					int cellX = gridLeft + col * 16;
					int cellY = gridTop + row * 16;
					EmotePickerCanvas.drawIcon(g, icons[col + row * columns], cellX + 1, cellY + 1, null);
					if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, cellX, cellY, 16, 16))
					{
						if (c.pointerEvent == 1)
						{
							c.cursorX = col;
							c.cursorY = row;
						}
						else if (c.pointerEvent == 2)
						{
							c.pointerEvent = 0;
							MainCanvas.queuedKey = -5;
						}
					}
				}
			}
		}
		// cursor wraps across rows
		if (c.cursorX < 0)
		{
			c.cursorX = columns - 1;
			c.cursorY--;
			if (c.cursorY < 0)
			{
				c.cursorY = rows - 1;
			}
		}
		else if (c.cursorX > columns - 1)
		{
			c.cursorX = 0;
			c.cursorY++;
			if (c.cursorY > rows - 1)
			{
				c.cursorY = 0;
			}
		}
		// After the horizontal wrap, cursorY is wrapped again for any vertical overshoot.
		c.cursorY = UiUtil.wrapIndex(c.cursorY, rows);
		// selected is the cell index in row-major order: with 14 columns, row 1 and column 3 give
		// 17.
		c.selected = c.cursorY * columns + c.cursorX;
		int cursorLeft = gridLeft + (c.cursorX << 4);
		int cursorTop = gridTop + (c.cursorY << 4);
		// Alternating colours on even and odd ticks make the cursor frame blink.
		if (MainCanvas.tickCounter % 2L == 0L)
		{
			UiUtil.drawCornerFrame(g, cursorLeft, cursorTop, 17, 17, 16776960);
		}
		else
		{
			UiUtil.drawCornerFrame(g, cursorLeft, cursorTop, 17, 17, 1451556);
		}
		// A negative icon id shows no tooltip. The count check also keeps names[selected] within
		// the active cells.
		if (c.selected < count && icons[c.selected] >= 0)
		{
			int textWidth = UiUtil.font.stringWidth(names[c.selected]);
			// The tooltip slides left so that its right edge stays 4 px inside width.
			if (cursorLeft + (textWidth + 20) > width - 4)
			{
				cursorLeft = width - (textWidth + 20) - 4;
			}
			drawFrame(g, frameImages[(skinIndex << 1) + 1], cursorLeft, cursorTop + 16, textWidth + 20, UiUtil.rowPitch, 1, 1);
			UiUtil.drawShadowedText(g, names[c.selected], cursorLeft + 10, cursorTop + 16 + (UiUtil.rowPitch - UiUtil.fontHeight) / 2, 0, 16777215);
		}
	}

	/**
	 * Draws the chat view under a row of seven one-character tabs. focusArea 1 gives the tabs
	 * focus and shows a tooltip for the chosen tab, and focusArea 0 gives focus to the text view.
	 */
	private static void drawChatTabs(Graphics g, GameCanvas c, RichTextView view, int left, int top, int width, int height)
	{
		String[] tabNames = { "\u7efc", "\u8d38", "\u5bc6", "\u961f", "\u56e2", "\u53f2", "\u7cfb" };
		String[] tabTips = { "\u30101.\u7efc\u5408\u4fe1\u606f\u3011", "\u30102.\u8d38\u6613\u4fe1\u606f\u3011", "\u30103.\u5bc6\u8bed\u4fe1\u606f\u3011", "\u30104.\u5c0f\u961f\u4fe1\u606f\u3011", "\u30105.\u519b\u56e2\u4fe1\u606f\u3011", "\u30106.\u5386\u53f2\u4fe1\u606f\u3011", "\u30107.\u7cfb\u7edf\u4fe1\u606f\u3011" };
		c.labels[0] = "";
		c.labels[1] = "\u56de\u590d";
		drawPanel(g, c, 0, 0, width, height, 0, true);
		// With screenWidth 240 each tab gets (240 - 28) / 7 = 30 px, and tab i starts at 14 + 30 *
		// i.
		int tabWidth = (UiUtil.screenWidth - 28) / tabNames.length;
		int charWidth = UiUtil.font.stringWidth("\u7efc");
		int tipWidth = UiUtil.font.stringWidth("\u30101.\u7efc\u5408\u4fe1\u606f\u3011");
		// A tap on the view while the tabs have focus only moves focus back to the view. With the
		// view focused and no links in view.objs, the tap queues -5. With links present, the event
		// stays unconsumed for view.paint.
		if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, view.left, view.top, view.width, view.h) && c.pointerEvent == 2)
		{
			if (c.focusArea == 1)
			{
				c.focusArea = 0;
				c.pointerEvent = 0;
			}
			else if (c.focusArea == 0 && view.objs.isEmpty())
			{
				c.pointerEvent = 0;
				MainCanvas.queuedKey = -5;
			}
		}
		view.pointer = c;
		view.paint(g, false);
		// cursorX wraps among the seven tabs, so moving left from the first tab reaches the last.
		c.cursorX = UiUtil.wrapIndex(c.cursorX, tabNames.length);
		for (int i = 0; i < tabNames.length; i++)
		{
			int tabX = 14 + i * tabWidth;
			// The hit box covers only one character's width, not the whole tab.
			if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, tabX, 10, charWidth, UiUtil.rowPitch))
			{
				if (c.pointerEvent == 1)
				{
					c.focusArea = 1;
					c.cursorX = i;
				}
				else if (c.pointerEvent == 2)
				{
					c.pointerEvent = 0;
					MainCanvas.queuedKey = -5;
				}
			}
			if (i == c.cursorX)
			{
				g.setColor(skinColors[skinIndex][5]);
				g.drawRect(tabX, 10, charWidth + 2, UiUtil.rowPitch - 3);
			}
			int color = 16777215;
			// unread tabs blink red
			if (UiUtil.channelUnread[i] && MainCanvas.tickCounter % 10L < 5L)
			{
				// The tab is red for five ticks out of every ten while its channel flag is set.
				color = 16711680;
			}
			UiUtil.drawShadowedText(g, tabNames[i], tabX + 1, 10 + (UiUtil.rowPitch - 1 - UiUtil.fontHeight) / 2, 0, color);
		}
		if (c.focusArea == 1)
		{
			// The tooltip steps by tabWidth + 2 per tab and is moved left so that it ends 4 px
			// inside the screen.
			int tipX = 4 + c.cursorX * (tabWidth + 2);
			int tipY = 9 + UiUtil.rowPitch;
			if (tipX + (tipWidth + 2) > UiUtil.screenWidth - 4)
			{
				tipX = UiUtil.screenWidth - (tipWidth + 2) - 4;
			}
			drawFrame(g, frameImages[skinIndex << 1], tipX, tipY, tipWidth + 2, UiUtil.rowPitch, 0, 1);
			UiUtil.drawShadowedText(g, tabTips[c.cursorX], tipX + 1, tipY + (UiUtil.rowPitch - UiUtil.fontHeight) / 2, 0, 16777215);
		}
	}

	/**
	 * Draws UiUtil.menuArea inside a menu frame. A tap outside the UiUtil.dialogArea rectangle
	 * queues -6 on the left half of the soft-key row and -7 anywhere else. Taps inside are left
	 * for menuArea.paint.
	 */
	static void drawNotice(Graphics g, GameCanvas c)
	{
		int softKeyTop = UiUtil.screenHeight - 9 - UiUtil.rowPitch;
		if (!UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, UiUtil.dialogArea.left - 4, UiUtil.dialogArea.top - 7, UiUtil.dialogArea.width + 12, UiUtil.dialogArea.h + 14))
		{
			if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, 0, softKeyTop, UiUtil.screenWidth / 2, UiUtil.rowPitch))
			{
				if (c.pointerEvent == 2)
				{
					c.pointerEvent = 0;
					MainCanvas.queuedKey = -6;
				}
			}
			else if (c.pointerEvent == 2)
			{
				c.pointerEvent = 0;
				MainCanvas.queuedKey = -7;
			}
		}
		int rows = UiUtil.menuArea.itemNum;
		drawMenuFrame(g, frameImages[skinIndex << 1], UiUtil.menuArea.left - 4, UiUtil.menuArea.top - 7, UiUtil.menuArea.width + 8, rows, RichTextView.textH, 0);
		UiUtil.menuArea.pointer = c;
		UiUtil.menuArea.paint(g, false);
	}

	private static void drawTextPanel(Graphics g, GameCanvas c, RichTextView view, int left, int top, int width, int height)
	{
		// pointer must be set before paint so that the view reads this canvas's touch state.
		view.pointer = c;
		drawPanel(g, c, 0, 0, width, height, 0, true);
		view.paint(g, false);
	}

	private static void drawQuestDetail(Graphics g, GameCanvas c, int left, int top, int width, int height)
	{
		// c.data is the Quest itself, and the quest's own view holds its text.
		Quest quest = (Quest)c.data;
		drawPanel(g, c, 0, 0, width, height, 0, true);
		quest.view.pointer = c;
		quest.view.paint(g, false);
	}

	/**
	 * A fixed two-line prompt. Anchors 17, 24 and 20 are HCENTER|TOP, RIGHT|TOP and LEFT|TOP.
	 */
	private static void drawNewsPrompt(Graphics g, GameCanvas c)
	{
		g.setColor(skinColors[skinIndex][6]);
		g.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
		g.setColor(16777215);
		g.drawString("\u67e5\u770b\u65b0\u95fb\u6d3b\u52a8\u653b\u7565", UiUtil.screenWidth / 2, UiUtil.screenHeight / 2 - 45, 17);
		g.drawString("\u8bf7\u767b\u9646\u716e\u9152\u4e13\u533a", UiUtil.screenWidth / 2, UiUtil.screenHeight / 2 - 20, 17);
		g.setColor(skinColors[skinIndex][0]);
		g.drawString("\u9000\u51fa", UiUtil.screenWidth - 5, UiUtil.screenHeight - 20, 24);
		g.drawString("\u786e\u5b9a", 5, UiUtil.screenHeight - 20, 20);
		// The left third of the bottom rowPitch strip queues -6, and the right third queues -7.
		if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, 0, UiUtil.screenHeight - UiUtil.rowPitch, UiUtil.screenWidth / 3, UiUtil.rowPitch))
		{
			if (c.pointerEvent == 2)
			{
				c.pointerEvent = 0;
				MainCanvas.queuedKey = -6;
				return;
			}
		}
		else if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, (UiUtil.screenWidth << 1) / 3, UiUtil.screenHeight - UiUtil.rowPitch, UiUtil.screenWidth / 3, UiUtil.rowPitch) && c.pointerEvent == 2)
		{
			c.pointerEvent = 0;
			MainCanvas.queuedKey = -7;
		}
	}

	/**
	 * Shows the recipe's product as a one-row list, its materials in a two-column grid with owned
	 * and needed counts, and a proficiency bar at the bottom.
	 */
	private static void drawRecipe(Graphics g, GameCanvas c, int left, int top, int width, int height)
	{
		drawPanel(g, c, 0, 0, width, height, 0, true);
		int bodyHeight = height - 18 - (UiUtil.rowPitch << 1) + 2;
		drawFrame(g, frameImages[skinIndex << 1], 4, 0 + UiUtil.rowPitch + 9 - 1, width - 8, UiUtil.rowPitch + 14, 0, 1);
		drawFrame(g, frameImages[skinIndex << 1], 4, 0 + UiUtil.rowPitch + 9 - 1 + UiUtil.rowPitch + 14 - 1, width - 8, bodyHeight - UiUtil.rowPitch - 14 + 1, 0, 1);
		Recipe recipe = (Recipe)c.data;
		// rowPitch / (rowPitch - 1) is 1 for any rowPitch of 3 or more, so one row is visible.
		int visible = UiUtil.rowPitch / (UiUtil.rowPitch - 1);
		String[] names = { recipe.slots[0].item.name };
		boolean[] dimmed = new boolean[1];
		c.selected = UiUtil.clampIndex(c.selected, names.length);
		int rowHeight = UiUtil.rowPitch;
		int rowWidth = UiUtil.screenWidth - 20;
		int[] range = UiUtil.viewportRange(c.scroll, names.length, visible);
		for (int i = range[0]; i < range[1]; i++)
		{
			int rowX = 8;
			int textY = 9 + UiUtil.rowPitch + 5 + (i - range[0]) * (UiUtil.rowPitch - 1) + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
			boolean scrolling = false;
			boolean focused = false;
			int rowY = 9 + UiUtil.rowPitch + 5 + (i - range[0]) * (UiUtil.rowPitch - 1);
			if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, rowX, rowY, rowWidth, UiUtil.rowPitch - 1))
			{
				if (c.pointerEvent == 1)
				{
					c.selected = i;
					c.pointerEvent = 0;
				}
				else if (c.pointerEvent == 2)
				{
					c.pointerEvent = 0;
					// When the parent screen is 221, activating the product row queues no key.
					if (c.parent.screenId != 221)
					{
						MainCanvas.queuedKey = -5;
					}
				}
			}
			if (i == c.selected)
			{
				focused = true;
				g.setColor(skinColors[skinIndex][5]);
				g.fillRect(rowX, textY, rowWidth, UiUtil.fontHeight);
				if (UiUtil.font.stringWidth(names[i]) > UiUtil.screenWidth - 16)
				{
					scrolling = true;
				}
			}
			UiUtil.drawPlainOutlinedText(g, names[i], rowX, textY, rowWidth, UiUtil.fontHeight, scrolling, !dimmed[i], focused);
		}
		c.scroll = UiUtil.dragScrollbar(g, c, c.scroll, UiUtil.screenWidth - 12, 9 + UiUtil.rowPitch + 7, 3, rowHeight, names.length, visible);
		int materialsTop = 0 + UiUtil.rowPitch + 9 - 1 + UiUtil.rowPitch + 14 + 8;
		// owned has one entry per material, because slot 0 holds the product and is skipped.
		ItemEntry[] owned = new ItemEntry[recipe.slots.length - 1];
		int columnWidth = (UiUtil.screenWidth - 20) / 2;
		// Material rows are 27 px apart, or fontHeight apart if the font is taller.
		int lineHeight = 27 > UiUtil.fontHeight ? 27 : UiUtil.fontHeight;
		for (int i = 1; i < recipe.slots.length; i++)
		{
			int index;
			// Vector.indexOf calls equals on the Item with each bag element. When nothing matches,
			// a new ItemEntry supplies the owned count.
			if ((index = Item.bagItems.indexOf(recipe.slots[i].item)) != -1)
			{
				owned[i - 1] = (ItemEntry)Item.bagItems.elementAt(index);
			}
			else
			{
				owned[i - 1] = new ItemEntry();
			}
			// Material i goes to column (i - 1) % 2 and row (i - 1) / 2. With columnWidth 110,
			// material 2 lands at x 118 in row 0, and material 3 at x 8, 27 px lower.
			int cellX = 8 + columnWidth * ((i - 1) % 2);
			int cellY = (i - 1) / 2 * lineHeight + materialsTop;
			g.setColor(skinColors[skinIndex][0]);
			g.drawRect(cellX, cellY, 17, 17);
			g.setColor(skinColors[skinIndex][2]);
			g.drawRect(cellX + 1, cellY + 1, 15, 15);
			// placeholder items are replaced once their icon is known
			if (recipe.slots[i].item.subtype == 0)
			{
				// The looked-up item is drawn even while its subtype is still 0. The slot keeps
				// its old item until a looked-up copy has a subtype.
				Item loaded = Item.findById(recipe.slots[i].item.id);
				ItemText.drawItem(g, cellX + 1, cellY + 1, loaded);
				if (loaded.subtype != 0)
				{
					recipe.slots[i].item = loaded;
				}
			}
			else
			{
				ItemText.drawItem(g, cellX + 1, cellY + 1, recipe.slots[i].item);
			}
			// A name wider than the column, after the 17 px icon and 2 px gap, scrolls with
			// tickCounter.
			if (17 + UiUtil.font.stringWidth(recipe.slots[i].item.name) + 2 > columnWidth)
			{
				UiUtil.drawScrollingText(g, recipe.slots[i].item.name, cellX + 17 + 2, cellY + (17 - UiUtil.fontHeight) / 2, columnWidth - 17 - 2, UiUtil.fontHeight, skinColors[skinIndex][5], MainCanvas.tickCounter);
			}
			else
			{
				UiUtil.drawShadowedText(g, recipe.slots[i].item.name, cellX + 17 + 2, cellY + (17 - UiUtil.fontHeight) / 2, 0, skinColors[skinIndex][5]);
			}
			// The badge compares the owned count with the count the recipe needs.
			UiUtil.drawNumberBadge(g, cellX, cellY + 17 + 4, owned[i - 1].count, recipe.slots[i].count, 16777215);
		}
		g.setColor(skinColors[skinIndex][2]);
		g.fillRect(8, 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - UiUtil.fontHeight - 6, width - 16, UiUtil.fontHeight);
		// The 50 px value box is centred, so barX = width / 2 - 25. The label is drawn
		// right-aligned just left of it.
		int barX = 0 + width / 2 - 25;
		int barY = 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - UiUtil.fontHeight - 6 + 1;
		g.setColor(skinColors[skinIndex][6]);
		g.fillRect(barX, barY + 2, 50, 10);
		g.setColor(skinColors[skinIndex][1]);
		g.drawLine(barX, barY + 12, barX + 50, barY + 12);
		g.drawLine(barX + 50, barY + 2, barX + 50, barY + 12);
		UiUtil.drawShadowedText(g, "\u719f\u7ec3\u5ea6", barX - 4, barY, 24, 16777215);
		UiUtil.drawSignedNumber(g, Role.proficiency, barX + 2, barY + 6, 16776960);
	}

	/**
	 * Scrollable world map. 31 px background tiles fill the view, and region cells are 80 x 44 px.
	 * The cursor (cursorX column and cursorY row of regionNames) drives UiUtil.clampScroll, whose
	 * offsets are read back from UiUtil.clampedX and clampedY.
	 */
	private static void drawWorldMap(Graphics g, GameCanvas c, int left, int top, int width, int height)
	{
		int bodyHeight = height - 18 - (UiUtil.rowPitch << 1) + 2;
		int viewWidth = UiUtil.screenWidth - 16 - 3;
		int viewHeight = bodyHeight - 14 - 3;
		int viewTop = 0 + UiUtil.rowPitch + 9 - 1 + 7;
		// Ceiling division. With viewWidth 221, 221 / 31 = 7 with remainder 4, so 8 columns of
		// tiles cover the view.
		int tileColumns = viewWidth % 31 == 0 ? viewWidth / 31 : viewWidth / 31 + 1;
		int tileRows = viewHeight % 31 == 0 ? viewHeight / 31 : viewHeight / 31 + 1;
		c.cursorX = UiUtil.clampIndex(c.cursorX, regionNames[0].length);
		c.cursorY = UiUtil.clampIndex(c.cursorY, regionNames.length);
		for (int row = 0; row < tileRows; row++)
		{
			for (int col = 0; col < tileColumns; col++)
			{
				g.drawImage(worldMapImages[8], 8 + col * 31, viewTop + row * 31, 0);
			}
		}
		int cellColumns = viewWidth % 80 == 0 ? viewWidth / 80 : viewWidth / 80 + 1;
		int cellRows = viewHeight % 44 == 0 ? viewHeight / 44 : viewHeight / 44 + 1;
		int[] columnRange = UiUtil.viewportRange(c.cursorX, regionNames[0].length, cellColumns);
		int[] rowRange = UiUtil.viewportRange(c.cursorY, regionNames.length, cellRows);
		// The visible index ranges are widened by one on each side, so cells partly in view are
		// still drawn.
		if (columnRange[0] > 0)
		{
			columnRange[0]--;
		}
		if (columnRange[1] < regionNames[0].length - 1)
		{
			columnRange[1]++;
		}
		if (rowRange[0] > 0)
		{
			rowRange[0]--;
		}
		if (rowRange[1] < regionNames.length - 1)
		{
			rowRange[1]++;
		}
		// The map spans 20 px plus 80 px per column, minus 28, and 20 px plus 44 px per row.
		int mapWidth = 20 + regionNames[0].length * 80 - 28;
		int mapHeight = 20 + regionNames.length * 44;
		int focusX = c.cursorX * 80;
		int focusY = c.cursorY * 44;
		// clampScroll leaves its offsets in UiUtil.clampedX and clampedY, and every cell position
		// below subtracts them.
		UiUtil.clampScroll(focusX, focusY, mapWidth, mapHeight, viewWidth, viewHeight);
		for (int row = rowRange[0]; row < rowRange[1]; row++)
		{
			for (int col = columnRange[0]; col < columnRange[1]; col++)
			{
				// A zero cell is empty. Otherwise abs(value) encodes the image and roads, and a
				// negative value gives the red label.
				if (worldMapCells[row][col] != 0)
				{
					int cellX = 28 + col * 80 - UiUtil.clampedX;
					int cellY = viewTop + 20 + row * 44 - UiUtil.clampedY;
					// tens digit selects the city image, units digit the roads
					byte kind = (byte)(UiUtil.absValue(worldMapCells[row][col]) / 10);
					// A cell value of -32 gives kind 3, roads 2 and a red label.
					byte roads = (byte)(UiUtil.absValue(worldMapCells[row][col]) % 10);
					int lift = 0;
					if (kind == 1)
					{
						lift = 6;
					}
					else if (kind == 2)
					{
						lift = -1;
					}
					else if (kind == 5)
					{
						lift = 1;
					}
					else if (kind == 6)
					{
						lift = 1;
					}
					else if (kind == 7)
					{
						lift = 6;
					}
					else if (kind == 2)
					{
						lift = 2;
					}
					// kind indexes worldMapImages at kind - 1. Image 7 is the road piece and image
					// 8 the background tile.
					g.drawImage(worldMapImages[kind - 1], cellX, cellY - lift, 0);
					// The marker is drawn where c.selected equals the column and c.focusArea the
					// row, independent of the cursor.
					if (c.selected == col && c.focusArea == row)
					{
						g.drawImage(markerIcon, cellX + 16, cellY, 0);
					}
					// Roads 1 draws one rotated piece below the city, 2 draws two horizontal
					// pieces to its right, and 3 draws both.
					if (roads == 1)
					{
						UiUtil.drawRotatedImage(g, worldMapImages[7], cellX + 14, cellY + 20, 0, 0, 24, 4, 1);
					}
					else if (roads == 2)
					{
						g.drawImage(worldMapImages[7], cellX + 32, cellY + 8, 0);
						g.drawImage(worldMapImages[7], cellX + 56, cellY + 8, 0);
					}
					else if (roads == 3)
					{
						UiUtil.drawRotatedImage(g, worldMapImages[7], cellX + 14, cellY + 20, 0, 0, 24, 4, 1);
						g.drawImage(worldMapImages[7], cellX + 32, cellY + 8, 0);
						g.drawImage(worldMapImages[7], cellX + 56, cellY + 8, 0);
					}
					int color = 1617374;
					if (worldMapCells[row][col] < 0)
					{
						color = 16711680;
					}
					UiUtil.drawShadowedText(g, regionNames[row][col], cellX + 16, cellY + 20, 17, color);
					// The hit box is the 32 x 20 area at the top-left of the cell.
					if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, cellX, cellY, 32, 20))
					{
						if (c.pointerEvent == 1)
						{
							c.cursorX = col;
							c.cursorY = row;
							c.pointerEvent = 0;
						}
						else if (c.pointerEvent == 2)
						{
							c.pointerEvent = 0;
							MainCanvas.queuedKey = -5;
						}
					}
				}
			}
		}
		MapRenderer.drawAnimated(g, 3, ProtocolTables.anim111_0[0], -1, -1, ProtocolTables.anim111_0, null, focusX + 28 + 16, viewTop + 20 + focusY + 10, UiUtil.clampedX, UiUtil.clampedY, true, (byte)1);
		// With fill false, the panel is drawn over the map without clearing it, so the map stays
		// visible in the body while the bars cover its edges. It is drawn a second time after the
		// scrollbars.
		drawPanel(g, c, 0, 0, width, height, 0, false);
		UiUtil.drawVerticalScrollbar(g, c, viewWidth + 8, viewTop, 3, viewHeight + 3, mapHeight, focusY);
		UiUtil.drawHorizontalScrollbar(g, c, 8, viewTop + viewHeight, viewWidth, 3, mapWidth, focusX);
		drawPanel(g, c, 0, 0, width, height, 0, false);
	}

	/**
	 * With no nodes, it draws only the panel and the combat-power bar. Otherwise it lays Hero.all
	 * out on a 20 px grid by position (column) and tier (row), draws a connector from each node to
	 * its parent, and scrolls so that the focused node stays in view.
	 */
	private static void drawSkillTree(Graphics g, GameCanvas c, int left, int top, int width, int height)
	{
		int bodyHeight = height - 18 - (UiUtil.rowPitch << 1) + 2;
		if (Hero.all.isEmpty())
		{
			drawPanel(g, c, 0, 0, width, height, 0, true);
			g.setColor(skinColors[skinIndex][2]);
			g.fillRect(8, 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - UiUtil.fontHeight - 6, width - 16, UiUtil.fontHeight);
			int barX = 0 + width / 2 - 25;
			int barY = 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - UiUtil.fontHeight - 6 + 1;
			g.setColor(skinColors[skinIndex][6]);
			g.fillRect(barX, barY + 2, 50, 10);
			g.setColor(skinColors[skinIndex][1]);
			g.drawLine(barX, barY + 12, barX + 50, barY + 12);
			g.drawLine(barX + 50, barY + 2, barX + 50, barY + 12);
			UiUtil.drawShadowedText(g, "\u6218\u529b", barX - 4, barY, 24, 16777215);
			UiUtil.drawSignedNumber(g, Role.combatPower, barX + 2, barY + 6, 16776960);
			return;
		}
		g.setColor(skinColors[skinIndex][6]);
		g.fillRect(0, 0, width, height);
		// c.data is an int array of the tree's column and row counts.
		int[] treeSize = (int[])c.data;
		int treeColumns = treeSize[0];
		int treeRows = treeSize[1];
		int viewWidth = UiUtil.screenWidth - 16 - 3;
		int viewHeight = bodyHeight - UiUtil.fontHeight - 14 - 6;
		int treeWidth = treeColumns * 20;
		int treeHeight = treeRows * 20;
		int treeTop = 0 + UiUtil.rowPitch + 9 - 1 + 10;
		int treeLeft = 8;
		// A tree 5 columns wide is 100 px. In a 221 px view it starts at 8 + (221 - 100) / 2 = 68.
		if (treeWidth < viewWidth)
		{
			treeLeft = 8 + (viewWidth - treeWidth) / 2;
		}
		// focusArea holds the index of the focused node in Hero.all, and the grid cursor is
		// derived from that node's column and row rather than stored on its own.
		c.focusArea = UiUtil.clampIndex(c.focusArea, Hero.all.size());
		Hero focused = (Hero)Hero.all.elementAt(c.focusArea);
		c.cursorX = focused.position;
		c.cursorY = focused.tier;
		UiUtil.clampScroll(c.cursorX * 20, c.cursorY * 20, treeWidth, treeHeight, viewWidth, viewHeight);
		for (int i = 0; i < Hero.all.size(); i++)
		{
			Hero node = (Hero)Hero.all.elementAt(i);
			int sheet;
			// Integer division truncates toward zero, so only ids of 1 - perRow or below give a
			// negative sheet. That returns from the whole method, skipping the remaining nodes,
			// the bar and the tooltip.
			if ((sheet = (node.id - 1) / Hero.perRow) < 0)
			{
				return;
			}
			// Icons for one sheet live in a single image. With perRow 15, id 23 gives sheet 1 and
			// firstId 16, so the offset is 7 and the source x is 105. The offset is always below
			// perRow, so the source y stays 0.
			int firstId = Hero.perRow * sheet + 1;
			// Vector.indexOf compares with equals, so this probe finds the parent only if
			// Hero equality compares ids.
			Hero key = new Hero();
			key.id = node.parentId;
			int parentIndex;
			// connector from the parent node
			if ((parentIndex = Hero.all.indexOf(key)) >= 0)
			{
				Hero parent = (Hero)Hero.all.elementAt(parentIndex);
				// The connector runs down 10 px from 17 px below the parent's top, across to the
				// child's column, then down to the child's top. Each bar is 3 px wide in colour 0,
				// with a 1 px centre line in colour 6.
				int fromX = treeLeft + parent.position * 20 + 7;
				int fromY = treeTop + parent.tier * 20 + 17;
				int toX = treeLeft + node.position * 20 + 7;
				int toY = treeTop + node.tier * 20;
				g.setColor(skinColors[skinIndex][0]);
				g.fillRect(fromX - UiUtil.clampedX, fromY - UiUtil.clampedY, 3, 10);
				g.fillRect((toX < fromX ? toX : fromX) - UiUtil.clampedX, fromY + 10 - UiUtil.clampedY, UiUtil.absValue(toX - fromX) + 3, 3);
				g.fillRect(toX - UiUtil.clampedX, fromY + 10 - UiUtil.clampedY, 3, toY - fromY - 10);
				g.setColor(skinColors[skinIndex][6]);
				g.fillRect(fromX - UiUtil.clampedX + 1, fromY - UiUtil.clampedY + 1, 1, 10);
				g.fillRect((toX < fromX ? toX + 1 : fromX + 1) - UiUtil.clampedX, fromY + 10 - UiUtil.clampedY + 1, UiUtil.absValue(toX - fromX) + 1, 1);
				g.fillRect(toX - UiUtil.clampedX + 1, fromY + 10 - UiUtil.clampedY + 1, 1, toY - fromY - 10 - 1);
			}
			int cellX = treeLeft + node.position * 20;
			int cellY = treeTop + node.tier * 20;
			// Only cells that intersect the view are drawn or hit-tested. Connectors are drawn
			// whatever their position.
			if (UiUtil.rectsIntersect(cellX - UiUtil.clampedX, cellY - UiUtil.clampedY, 20, 20, 8, treeTop, viewWidth, viewHeight))
			{
				if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, cellX - UiUtil.clampedX, cellY - UiUtil.clampedY, 20, 20) && c.pointerEvent == 2)
				{
					c.pointerEvent = 0;
					c.focusArea = i;
					// The first tap on a node focuses it and records its id. A second tap on the
					// same node queues -5.
					if (Hero.lastTappedId != node.id)
					{
						Hero.lastTappedId = node.id;
					}
					else
					{
						MainCanvas.queuedKey = -5;
					}
				}
				g.setColor(skinColors[skinIndex][0]);
				g.drawRect(cellX - UiUtil.clampedX, cellY - UiUtil.clampedY, 17, 17);
				g.setColor(skinColors[skinIndex][2]);
				g.drawRect(cellX + 1 - UiUtil.clampedX, cellY + 1 - UiUtil.clampedY, 15, 15);
				// If the sheet is still null after the load attempt, the icon, lock and level are
				// skipped and the load is tried again on the next frame.
				if (skillIconSheets[sheet] == null)
				{
					skillIconSheets[sheet] = UiUtil.decodeImage("/skillicon" + sheet + ".h");
				}
				if (skillIconSheets[sheet] != null)
				{
					int offset = node.id - firstId;
					UiUtil.drawImageAt(g, skillIconSheets[sheet], cellX + 1 - UiUtil.clampedX, cellY + 1 - UiUtil.clampedY, offset % Hero.perRow * 15, offset / Hero.perRow * 15, 15, 15);
					// The lock is shown while the player's level is below the node's requiredLevel
					// and the node's level is 0 or less.
					if (MainCanvas.localPlayer.roleLevel < node.requiredLevel && node.level <= 0)
					{
						g.drawImage(lockIcon, cellX + 1 - UiUtil.clampedX, cellY + 1 - UiUtil.clampedY, 0);
					}
					UiUtil.drawSignedNumber(g, node.level, cellX + 2 - UiUtil.clampedX, cellY + 12 - UiUtil.clampedY, 16777215);
				}
			}
		}
		// The panel is drawn after the nodes with fill false, so its frame covers nodes scrolled
		// past the view edges.
		drawPanel(g, c, 0, 0, width, height, 0, false);
		g.setColor(skinColors[skinIndex][2]);
		g.fillRect(8, 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - UiUtil.fontHeight - 6, width - 16, UiUtil.fontHeight);
		int barX = 0 + width / 2 - 25;
		int barY = 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - UiUtil.fontHeight - 6 + 1;
		g.setColor(skinColors[skinIndex][6]);
		g.fillRect(barX, barY + 2, 50, 10);
		g.setColor(skinColors[skinIndex][1]);
		g.drawLine(barX, barY + 12, barX + 50, barY + 12);
		g.drawLine(barX + 50, barY + 2, barX + 50, barY + 12);
		UiUtil.drawShadowedText(g, "\u6218\u529b", barX - 4, barY, 24, 16777215);
		UiUtil.drawSignedNumber(g, Role.combatPower, barX + 2, barY + 6, 16776960);
		Hero selected = (Hero)Hero.all.elementAt(c.focusArea);
		int tipWidth = UiUtil.font.stringWidth(selected.name) + 20;
		int tipHeight = UiUtil.rowPitch;
		// The tooltip sits one cell right of the cursor and one row above it, and is moved left so
		// that its right edge stays 12 px inside the screen after scrolling.
		int tipX = 8 + c.cursorX * 20 + 20;
		int tipY = treeTop + c.cursorY * 20 - tipHeight;
		if (tipX - UiUtil.clampedX + tipWidth > UiUtil.screenWidth - 12)
		{
			tipX = UiUtil.screenWidth - 12 - tipWidth + UiUtil.clampedX;
		}
		drawFrame(g, frameImages[(skinIndex << 1) + 1], tipX - UiUtil.clampedX, tipY - UiUtil.clampedY, tipWidth, tipHeight, 1, 1);
		UiUtil.drawShadowedText(g, selected.name, tipX + 10 - UiUtil.clampedX, tipY + (UiUtil.rowPitch - UiUtil.fontHeight) / 2 - UiUtil.clampedY, 0, 16777215);
		UiUtil.drawCornerFrame(g, treeLeft + c.cursorX * 20 - UiUtil.clampedX, treeTop + c.cursorY * 20 - UiUtil.clampedY, 17, 17, 16776960);
		UiUtil.drawVerticalScrollbar(g, c, viewWidth + 8, treeTop, 3, viewHeight, treeHeight, c.cursorY * 20);
		UiUtil.drawHorizontalScrollbar(g, c, 8, treeTop + viewHeight, viewWidth, 3, treeWidth, c.cursorX * 20);
	}

	/**
	 * Draws a text box along the bottom (only when showText), an avatar box at top-left, an item
	 * slot beside it, and a grid of Item.horseSouls at top-right. Tapping the slot focuses it
	 * (focusArea 2) or queues -5.
	 */
	private static void drawMountPanel(Graphics g, GameCanvas c, int left, int top, int width, int height, boolean showText)
	{
		c.labels[0] = "\u6218\u9a6c";
		drawPanel(g, c, 0, 0, width, height, 0, true);
		int bodyHeight = height - 18 - (UiUtil.rowPitch << 1) + 2;
		int bodyTop = 0 + UiUtil.rowPitch + 9 - 1;
		drawFrame(g, frameImages[skinIndex << 1], 4, bodyTop + 64, width - 8, bodyHeight - 63, 0, 0);
		if (showText)
		{
			UiUtil.listArea.pointer = c;
			// listArea's bounds are saved and restored around the paint, because other screens
			// draw the same view at their own bounds.
			int savedLeft = UiUtil.listArea.left;
			int savedTop = UiUtil.listArea.top;
			int savedWidth = UiUtil.listArea.width;
			int savedHeight = UiUtil.listArea.h;
			UiUtil.listArea.setBounds(12, bodyTop + 64 + 8, width - 24, bodyHeight - 64 - 4);
			UiUtil.listArea.paint(g, false);
			UiUtil.listArea.setBounds(savedLeft, savedTop, savedWidth, savedHeight);
		}
		int boxTop = 0 + UiUtil.rowPitch + 9 - 1;
		drawFrame(g, frameImages[skinIndex << 1], 4, boxTop, (width - 8) / 2, 64, 0, 1);
		int avatarX = 4 + (width - 8) / 4;
		// boxTop moves down 57 px to the avatar's baseline. The slot position below subtracts the
		// same 57 again.
		boxTop += 57;
		UnitState avatar = new UnitState();
		avatar.kind = 5;
		// The mount avatar variant is offset by 10 from petGrade.
		avatar.frameRate = (byte)(10 + petGrade);
		MapRenderer.drawLayer(g, ActorManager.getSpriteSet(avatar.kind, 10), avatar, avatarX, boxTop, 0, 0, true, (byte)3);
		int slotX = 4 + (width - 8) / 2 - 22;
		int slotY = boxTop - 57 + 7;
		g.setColor(0);
		g.fillRect(slotX, slotY, 17, 17);
		g.setColor(skinColors[skinIndex][1]);
		g.drawRect(slotX, slotY, 17, 17);
		g.setColor(skinColors[skinIndex][2]);
		g.drawRect(slotX + 1, slotY + 1, 15, 15);
		// Screen 248 shows UiUtil.activePet's item and screen 247 shows candidatePet's, each only
		// when that pet is set.
		if (UiUtil.activePet != null && c.screenId == 248)
		{
			ItemText.drawItem(g, slotX + 2, slotY + 2, UiUtil.activePet.item);
		}
		else if (UiUtil.candidatePet != null && c.screenId == 247)
		{
			ItemText.drawItem(g, slotX + 2, slotY + 2, UiUtil.candidatePet.item);
		}
		if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, slotX, slotY, 17, 17))
		{
			if (c.pointerEvent == 1)
			{
				c.focusArea = 2;
			}
			else if (c.pointerEvent == 2)
			{
				c.pointerEvent = 0;
				MainCanvas.queuedKey = -5;
			}
		}
		if (c.focusArea == 2)
		{
			UiUtil.drawCornerFrame(g, slotX, slotY, 18, 18, 16776960);
		}
		int gridBoxX = 4 + (width - 8) / 2 - 1;
		slotY -= 7;
		drawFrame(g, frameImages[skinIndex << 1], gridBoxX, slotY, (width - 8) / 2 + 1, 64, 0, 2);
		// With width 240: (232 / 2 - 6) / 20 = 110 / 20 = 5 columns.
		int columns = ((width - 8) / 2 - 6) / 20;
		int gridX = gridBoxX + ((width - 8) / 2 - columns * 20) / 2;
		slotY += 12;
		// drawItemGrid returns before drawing items when screenId is 248, so that screen shows
		// only the empty cells.
		drawItemGrid(g, Item.horseSouls, c, gridX, slotY, columns, 2, UiUtil.soulCapacity, 0);
	}

	/**
	 * Shows a role's header and then one of two layouts. Screen 15 parses the stat lines on
	 * listArea and adds a potential bar and five attribute rows with plus boxes. Other screens
	 * paint listArea and an equipment bar of eight slots.
	 */
	private static void drawRoleInfo(Graphics g, GameCanvas c, Role role, int left, int top, int width, int height)
	{
		drawPanelBody(g, c, 0, 0, width, height, true);
		int bodyHeight = height - 18 - (UiUtil.rowPitch << 1) + 2;
		int labelWidth = UiUtil.font.stringWidth("\u59d3\u540d\uff1a");
		int lineHeight = UiUtil.fontHeight;
		// The header is centred using the icon's height as its width and a fixed two-digit level
		// text rather than the actual level.
		int nameX = 0 + (width - (roleIcons[0].getHeight() + UiUtil.font.stringWidth(role.roleName + "[88]"))) / 2;
		int iconY = 9 + (UiUtil.rowPitch - roleIcons[role.sex].getHeight()) / 2;
		g.drawImage(roleIcons[role.sex], nameX, iconY, 0);
		UiUtil.drawShadowedText(g, role.roleName + "[" + role.roleLevel + "]", nameX + roleIcons[role.sex].getWidth(), 9 + (UiUtil.rowPitch - lineHeight) / 2, 0, 16777215);
		int softKeyY = height + 0 - 9 - UiUtil.rowPitch + (UiUtil.rowPitch - lineHeight) / 2;
		// Screen 19 rewrites its second soft-key label on every frame.
		if (c.screenId == 19)
		{
			c.labels[1] = "\u5237\u65b0";
		}
		UiUtil.drawShadowedText(g, c.labels[1], 15, softKeyY, 0, 16776960);
		UiUtil.drawShadowedText(g, c.labels[2], width + 0 - 15, softKeyY, 24, 16776960);
		if (c.screenId == 15)
		{
			// focusArea 0 selects the button after the potential bar, and 1 to 5 select the plus
			// box of each attribute row.
			c.focusArea = UiUtil.clampIndex(c.focusArea, 6);
			int boxTop = 0 + UiUtil.rowPitch + 9 - 1;
			drawFrame(g, frameImages[skinIndex << 1], 4, boxTop, width - 8, height - (UiUtil.rowPitch + 9 << 1) + 2, 0, 1);
			RichTextView text = UiUtil.listArea;
			for (int i = 0; i < text.lines.size(); i++)
			{
				int lineY = boxTop + 8 + i * lineHeight;
				String line = (String)text.lines.elementAt(i);
				// The tag is "<" plus a two-character name, so the hex colour starts at index 3
				// and ends at the first ">". A bad hex leaves the colour unchanged.
				if (line.indexOf("<\u989c\u8272") != -1)
				{
					int end = line.indexOf(">");
					try
					{
						g.setColor(Integer.parseInt(line.substring(3, end), 16));
					}
					catch (NumberFormatException e)
					{
					}
					line = line.substring(end + 1);
				}
				int colon;
				// Lines with a full-width colon are split there. The label is drawn as text and
				// the value as a number.
				if ((colon = line.indexOf("\uff1a")) != -1)
				{
					String label = line.substring(0, colon + 1);
					g.drawString(label, 8, lineY, 0);
					int valueX = 8 + UiUtil.font.stringWidth(label);
					String value = line.substring(colon + 1);
					int comma;
					// A value such as 120,300 is drawn with drawNumberBadge(120, 300).
					if ((comma = value.indexOf(",")) != -1)
					{
						String current = value.substring(0, comma);
						String maximum = value.substring(comma + 1);
						UiUtil.drawNumberBadge(g, valueX, lineY + 8, Integer.parseInt(current), Integer.parseInt(maximum), 16777215);
					}
					else
					{
						// Without a comma, the part after the colon must be a plain integer for
						// parseInt.
						UiUtil.drawSignedNumber(g, Integer.parseInt(value), valueX, lineY + 8, 16777215);
					}
				}
				else
				{
					g.drawString(line, 8, lineY, 0);
				}
			}
			int potentialX = 0 + width / 2 + 8;
			int potentialY = 0 + UiUtil.rowPitch + 9 - 1 + 8 + lineHeight;
			UiUtil.drawShadowedText(g, "\u6f5c\u80fd", potentialX, potentialY, 0, 16777215);
			g.setColor(skinColors[skinIndex][6]);
			// The bar starts 9/8 of the label width to the right of the label and runs to just
			// before the plus-box column.
			int barX = potentialX + UiUtil.font.stringWidth("\u6f5c\u80fd") * 9 / 8;
			int barWidth = width + 0 - 15 - 16 - barX + UiUtil.font.stringWidth("\u6f5c") / 4;
			g.fillRect(barX, potentialY + 4, barWidth, 10);
			g.setColor(skinColors[skinIndex][1]);
			g.drawLine(barX, potentialY + 14, barX + barWidth, potentialY + 14);
			g.drawLine(barX + barWidth, potentialY + 4, barX + barWidth, potentialY + 14);
			int saveColor = 16777215;
			if (c.focusArea == 0)
			{
				saveColor = 16776960;
				UiUtil.drawCornerFrame(g, barX + barWidth + 5, potentialY, UiUtil.font.stringWidth("\u5b58"), lineHeight, 16776960);
			}
			UiUtil.drawShadowedText(g, "\u5b58", barX + barWidth + 5, potentialY, 0, saveColor);
			if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, barX + barWidth + 5 - 1, potentialY - 1, UiUtil.font.stringWidth("\u5b58") + 2, lineHeight + 2))
			{
				if (c.pointerEvent == 1)
				{
					c.focusArea = 0;
				}
				else if (c.pointerEvent == 2)
				{
					c.pointerEvent = 0;
					MainCanvas.queuedKey = -5;
				}
			}
			// The potential shown is attributes[5] plus Role.petPotential.
			UiUtil.drawSignedNumber(g, role.getEquipInfo().attributes[5] + Role.petPotential, barX + 2, potentialY + 8, 16776960);
			String[] attributeNames = { "\u529b\u91cf\uff1a", "\u575a\u97e7\uff1a", "\u6280\u5de7\uff1a", "\u654f\u6377\uff1a", "\u8010\u529b\uff1a" };
			String[] attributeTips = { "+\u653b\u51fb+\u547d\u4e2d", "+\u9632\u5fa1+\u547d\u4e2d", "+\u66b4\u51fb+\u547d\u4e2d", "+\u95ea\u907f+\u547d\u4e2d", "+\u751f\u547d+\u547d\u4e2d" };
			// bonuses[i] is added to attributes[i + 6], so the five rows read attributes 6 to 10.
			int[] bonuses = { Role.petStrength, Role.petToughness, Role.petTechnique, Role.petAgility, Role.petStamina };
			for (int i = 0; i < 5; i++)
			{
				int[] colors = { 16777215, 16777215 };
				if (c.focusArea != 0 && c.focusArea == i + 1)
				{
					colors[0] = 16711680;
					colors[1] = 16776960;
				}
				int rowX = 0 + width / 2 + 8;
				int rowY = 0 + UiUtil.rowPitch + 9 - 1 + 8 + lineHeight * (i + 2);
				UiUtil.drawShadowedText(g, attributeNames[i], rowX, rowY, 0, colors[0]);
				UiUtil.drawSignedNumber(g, role.getEquipInfo().attributes[i + 6] + bonuses[i], rowX + labelWidth, rowY + (lineHeight - 4) / 2, colors[0]);
				g.setColor(colors[1]);
				int plusX = width + 0 - 15 - 16 + 8;
				int plusY = rowY + (lineHeight - 11) / 2;
				g.drawRect(plusX, plusY, 11, 11);
				g.fillRect(plusX + 5, plusY + 3, 2, 6);
				g.fillRect(plusX + 3, plusY + 5, 6, 2);
				// The hit box is 10 x 10, while the drawn box is 11 x 11.
				if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, plusX, plusY, 10, 10))
				{
					if (c.pointerEvent == 1)
					{
						c.focusArea = i + 1;
					}
					else if (c.pointerEvent == 2)
					{
						c.pointerEvent = 0;
						MainCanvas.queuedKey = -5;
					}
				}
				if (c.focusArea == i + 1)
				{
					int tipWidth = UiUtil.font.stringWidth(attributeTips[i]) + 20;
					int tipHeight = UiUtil.rowPitch;
					int tipX;
					// The tooltip sits left of the plus box and one row above it, and is clamped
					// at x 0.
					if (plusX - tipWidth < 0)
					{
						tipX = 0;
					}
					else
					{
						tipX = plusX - tipWidth;
					}
					int tipY = plusY - tipHeight;
					drawFrame(g, frameImages[(skinIndex << 1) + 1], tipX, tipY, tipWidth, tipHeight, 1, 1);
					UiUtil.drawShadowedText(g, attributeTips[i], tipX + 10, tipY + (UiUtil.rowPitch - lineHeight) / 2, 0, 16777215);
				}
			}
			return;
		}
		// For other roles, focusArea is clamped to two values, and cursorX wraps over the eight
		// equipment slots.
		c.focusArea = UiUtil.clampIndex(c.focusArea, 2);
		c.cursorX = UiUtil.wrapIndex(c.cursorX, 8);
		int boxTop = 0 + UiUtil.rowPitch + 9 - 1;
		drawFrame(g, frameImages[skinIndex << 1], 4, boxTop, width - 8, bodyHeight - 25, 0, 1);
		drawFrame(g, frameImages[skinIndex << 1], 4, boxTop + bodyHeight - 25 - 1, width - 8, 25, 0, 1);
		UiUtil.listArea.pointer = c;
		// listArea holds the lines built in case 19 and painted through the role view's vectors.
		UiUtil.listArea.paint(g, false);
		int barWidth = equipmentBarImage.getWidth();
		int barHeight = equipmentBarImage.getHeight();
		int barX = 0 + (width - barWidth) / 2;
		int barY = boxTop + bodyHeight - 25 - 1 + (25 - barHeight) / 2;
		g.drawImage(equipmentBarImage, barX, barY, 0);
		Item[] equipment = new Item[8];
		for (int slot = 0; slot < equipment.length; slot++)
		{
			// A roleId of -1 takes the local Role.wornItems. Any other role resolves its items
			// from the ids in its equipment slots.
			if (role.roleId == -1)
			{
				equipment[slot] = Role.wornItems[slot];
			}
			else
			{
				equipment[slot] = Item.findById(role.getEquipInfo().slotItemIds[slot]);
			}
			if (equipment[slot] != null)
			{
				ItemText.drawItem(g, barX + 9 + slot * 18, barY + 3, equipment[slot]);
				// blinking red frame for nearly worn-out items
				if (MainCanvas.tickCounter % 2L == 0L && equipment[slot].values != null && (0xffff & equipment[slot].values[equipment[slot].values.length - 2]) < 10)
				{
					// The test reads the low 16 bits of the item's second-to-last value. Below 10,
					// the red frame is drawn on even ticks only.
					int frameX = barX + 8 + slot * 18;
					int frameY = barY + 2;
					g.setColor(16711680);
					g.drawRect(frameX, frameY, 17, 17);
				}
				byte quality;
				if ((quality = ItemText.qualityRank(equipment[slot].name)) >= 2)
				{
					// Frame index 1 becomes quality + 35, so rank 2 uses frame 37 and rank 3 uses
					// frame 38.
					qualityGlowFrames[slot][1] = (byte)(quality + 37 - 2);
					MapRenderer.drawAnimated(g, 4, 9, -1, -1, qualityGlowFrames[slot], null, barX + 9 + slot * 18, barY + 3, 0, 0, true, (byte)1);
				}
				if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, barX + 8 + slot * 18, barY + 2, 17, 17))
				{
					if (c.pointerEvent == 1)
					{
						c.focusArea = 1;
						c.cursorX = slot;
					}
					else if (c.pointerEvent == 2)
					{
						c.pointerEvent = 0;
						MainCanvas.queuedKey = -5;
					}
				}
			}
		}
		if (c.focusArea == 1)
		{
			g.setColor(16776960);
			int focusX = barX + 8 + c.cursorX * 18;
			int focusY = barY + 2;
			UiUtil.drawCornerFrame(g, focusX, focusY, 17, 17, 16776960);
			if (c.cursorX < equipment.length)
			{
				// A focused empty slot returns before drawing a tooltip.
				if (equipment[c.cursorX] == null)
				{
					return;
				}
				int tipWidth = UiUtil.font.stringWidth(equipment[c.cursorX].name) + 20;
				int tipHeight = UiUtil.rowPitch;
				if (focusX + tipWidth > UiUtil.screenWidth)
				{
					focusX = UiUtil.screenWidth - tipWidth - 4;
				}
				drawFrame(g, frameImages[(skinIndex << 1) + 1], focusX, focusY - UiUtil.rowPitch, tipWidth, tipHeight, 1, 1);
				// qualityColor returns a hex string that is parsed in base 16 for the name colour.
				UiUtil.drawShadowedText(g, equipment[c.cursorX].name, focusX + 10, focusY - UiUtil.rowPitch + (UiUtil.rowPitch - UiUtil.fontHeight) / 2, 0, Integer.parseInt(ItemText.qualityColor(equipment[c.cursorX].name), 16));
			}
		}
	}

	/**
	 * The lines that name a role on listArea: name, level, job, title (35, 236, 237 and own 13).
	 */
	static void roleHeader(Role role)
	{
		// Lines are appended after whatever listArea already holds.
		UiUtil.listArea.setText("\u540d\u5b57  " + role.roleName);
		UiUtil.listArea.setText("\u7b49\u7ea7  <\u989c\u8272ff0000>" + role.roleLevel + "<\u989c\u8272ffffff>");
		// Here a profession below 2 adds no line, unlike screen 19, which shows a placeholder.
		if (role.getEquipInfo().profession >= 2)
		{
			UiUtil.listArea.setText("\u804c\u4e1a  " + CommandEntry.professionNames[role.getEquipInfo().profession - 2]);
		}
		if (!role.comment.equals(""))
		{
			UiUtil.listArea.setText("\u79f0\u53f7  " + role.comment);
		}
	}

	/**
	 * Draws the local player's header with icon, name and sex suffix, the soft-key labels, and
	 * then listArea.
	 */
	private static void drawSelfInfo(Graphics g, GameCanvas c, int left, int top, int width, int height)
	{
		drawPanelBody(g, c, 0, 0, width, height, true);
		int headerWidth = roleIcons[0].getHeight() + UiUtil.font.stringWidth(MainCanvas.localPlayer.roleName + "[\u7537\u6027]");
		String sex;
		// The sex suffix follows the parity of sex. The header is measured with one suffix,
		// and the two suffixes are the same length.
		if (MainCanvas.localPlayer.sex % 2 == 0)
		{
			sex = "[\u5973\u6027]";
		}
		else
		{
			sex = "[\u7537\u6027]";
		}
		int headerX = 0 + (width - headerWidth) / 2;
		// roleIcons is indexed by sex directly, so it needs an entry for each sex value.
		int iconY = 9 + (UiUtil.rowPitch - roleIcons[MainCanvas.localPlayer.sex].getHeight()) / 2;
		g.drawImage(roleIcons[MainCanvas.localPlayer.sex], headerX, iconY, 0);
		UiUtil.drawShadowedText(g, MainCanvas.localPlayer.roleName + sex, headerX + roleIcons[MainCanvas.localPlayer.sex].getWidth(), 9 + (UiUtil.rowPitch - UiUtil.fontHeight) / 2, 0, 16777215);
		int softKeyY = height + 0 - 9 - UiUtil.rowPitch + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
		UiUtil.drawShadowedText(g, c.labels[1], 15, softKeyY, 0, 16776960);
		UiUtil.drawShadowedText(g, c.labels[2], width + 0 - 15, softKeyY, 24, 16776960);
		UiUtil.listArea.pointer = c;
		UiUtil.listArea.paint(g, false);
	}

	/**
	 * A form with rows by cursorY. Row 0's choice is held in focusArea, row 1's in cursorX, and
	 * row 2 shows newRoleName; row 3 is the dialogArea text box. A preview avatar reflects the
	 * first two choices.
	 */
	private static void drawCreateRole(Graphics g, GameCanvas c, int left, int top, int width, int height)
	{
		c.labels[0] = "\u521b\u5efa\u89d2\u8272";
		drawPanel(g, c, 0, 0, width, height, 0, true);
		int bodyHeight = height - 18 - (UiUtil.rowPitch << 1) + 2;
		int bodyTop = 0 + UiUtil.rowPitch + 9 - 1;
		int innerWidth = width - 8;
		int[] focused = new int[4];
		// focused marks the row under cursorY as it stands before the clamp below.
		for (int i = 0; i < focused.length; i++)
		{
			if (i == c.cursorY)
			{
				focused[i] = 1;
			}
			else
			{
				focused[i] = 0;
			}
		}
		c.cursorY = UiUtil.clampIndex(c.cursorY, focused.length);
		// Both choices wrap over two values, so a decrement from 0 becomes 1 on the next frame.
		c.cursorX = UiUtil.wrapIndex(c.cursorX, 2);
		c.focusArea = UiUtil.wrapIndex(c.focusArea, 2);
		drawFrame(g, frameImages[skinIndex << 1], 4, bodyTop, innerWidth, UiUtil.rowPitch * 3 + 8, 0, 1);
		drawFrame(g, frameImages[skinIndex << 1], 4, bodyTop + (UiUtil.rowPitch * 3 + 8) - 1, innerWidth, bodyHeight - (UiUtil.rowPitch * 3 + 8) + 1, 0, 1);
		// dialogArea's bounds are saved and restored around the paint, so other screens keep their
		// own placement.
		int savedLeft = UiUtil.dialogArea.left;
		int savedTop = UiUtil.dialogArea.top;
		int savedWidth = UiUtil.dialogArea.width;
		int savedHeight = UiUtil.dialogArea.h;
		UiUtil.dialogArea.setBounds(12, bodyTop + (UiUtil.rowPitch * 3 + 8) - 1 + 7, innerWidth - 16, bodyHeight - (UiUtil.rowPitch * 3 + 8) + 1 - 11);
		UiUtil.dialogArea.paint(g, false);
		UiUtil.dialogArea.setBounds(savedLeft, savedTop, savedWidth, savedHeight);
		int factionColor = 16777215;
		int nameColor = 16777215;
		int sexColor = 16777215;
		if (c.cursorY == 0)
		{
			factionColor = 16776960;
		}
		else if (c.cursorY == 1)
		{
			sexColor = 16776960;
		}
		else if (c.cursorY == 2)
		{
			nameColor = 16776960;
		}
		int labelWidth = UiUtil.font.stringWidth("\u6027\u522b") + 16;
		int fieldWidth = UiUtil.font.stringWidth("\u6635\u79f0\u4e94\u4e2a\u5b57") + 16;
		int fieldX = labelWidth + 8;
		int factionY = bodyTop + 4;
		drawFrame(g, frameImages[skinIndex << 1], 8, factionY, labelWidth, UiUtil.rowPitch, 0, 1);
		UiUtil.drawShadowedText(g, "\u52bf\u529b", 16, factionY + 4, 0, factionColor);
		drawFrame(g, frameImages[(skinIndex << 1) + focused[0]], fieldX, factionY, fieldWidth, UiUtil.rowPitch, focused[0], 1);
		UiUtil.drawRotatedImage(g, arrowIcon, fieldX + 3, factionY + (UiUtil.rowPitch - 7) / 2, 7, 0, 7, 5, 1);
		UiUtil.drawRotatedImage(g, arrowIcon, fieldX + fieldWidth - 7, factionY + (UiUtil.rowPitch - 7) / 2, 7, 0, 7, 5, 3);
		UiUtil.drawShadowedText(g, (new String[] { "\u8700\u6c49", "\u66f9\u9b4f" })[c.focusArea], fieldX + 8 + UiUtil.font.stringWidth("\u4e24\u5b57") - UiUtil.font.stringWidth("\u534a") / 2, factionY + 4, 0, factionColor);
		int sexY = factionY + UiUtil.rowPitch;
		drawFrame(g, frameImages[skinIndex << 1], 8, sexY, labelWidth, UiUtil.rowPitch, 0, 1);
		UiUtil.drawShadowedText(g, "\u6027\u522b", 16, sexY + 4, 0, sexColor);
		drawFrame(g, frameImages[(skinIndex << 1) + focused[1]], fieldX, sexY, fieldWidth, UiUtil.rowPitch, focused[1], 1);
		UiUtil.drawRotatedImage(g, arrowIcon, fieldX + 3, sexY + (UiUtil.rowPitch - 7) / 2, 7, 0, 7, 5, 1);
		UiUtil.drawRotatedImage(g, arrowIcon, fieldX + fieldWidth - 7, sexY + (UiUtil.rowPitch - 7) / 2, 7, 0, 7, 5, 3);
		UiUtil.drawShadowedText(g, (new String[] { "\u5973", "\u7537" })[c.cursorX], fieldX + 8 + UiUtil.font.stringWidth("\u4e24\u5b57"), sexY + 4, 0, sexColor);
		int nameY = bodyTop + 4 + UiUtil.rowPitch + UiUtil.rowPitch;
		drawFrame(g, frameImages[skinIndex << 1], 8, nameY, labelWidth, UiUtil.rowPitch, 0, 1);
		UiUtil.drawShadowedText(g, "\u6635\u79f0", 16, nameY + 4, 0, nameColor);
		drawFrame(g, frameImages[(skinIndex << 1) + focused[2]], fieldX, nameY, fieldWidth, UiUtil.rowPitch, focused[2], 1);
		UiUtil.drawShadowedText(g, newRoleName, fieldX + 8, nameY + 4, 0, nameColor);
		// blinking caret behind the name
		if (c.cursorY == 2 && MainCanvas.tickCounter % 2L == 0L)
		{
			g.setColor(nameColor);
			int caretX = fieldX + UiUtil.font.stringWidth(newRoleName) + 8;
			g.drawLine(caretX, nameY + 4, caretX, nameY + 4 + UiUtil.fontHeight);
		}
		// The preview is centred in the space right of the label and field columns.
		int previewX = labelWidth + 8 + fieldWidth + (innerWidth - labelWidth - fieldWidth - 4) / 2;
		int previewY = bodyTop + (UiUtil.rowPitch * 3 + 8) / 2 + 20;
		UnitState avatar = new UnitState();
		avatar.pose = 3;
		MapRenderer.drawAnimated(g, 4, ProtocolTables.anim1_0[0], -1, -1, ProtocolTables.anim1_0, null, previewX, previewY, 0, 0, true, (byte)1);
		avatar.kind = 3;
		// look = focusArea * 2, plus 1 when cursorX is non-zero, so the two rows' choices give
		// four looks, 0 to 3.
		avatar.look = (byte)(c.focusArea << 1);
		if (c.cursorX != 0)
		{
			avatar.look++;
		}
		MapRenderer.drawLayer(g, ActorManager.getSpriteSet(avatar.kind, avatar.look), avatar, previewX, previewY, 0, 0, true, (byte)2);
		// Taps step a choice backwards. Row 0 decrements focusArea and refreshes the preview, and
		// row 1 or the preview area decrements cursorX. The wrapIndex calls bring them back into
		// range on the next frame.
		if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, labelWidth + 8, bodyTop + 4, fieldWidth, UiUtil.rowPitch))
		{
			if (c.pointerEvent == 2)
			{
				c.cursorY = 0;
				c.focusArea--;
				c.pointerEvent = 0;
				ActionBarManager.refreshRolePreview();
				return;
			}
		}
		else if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, labelWidth + 8, bodyTop + 4 + UiUtil.rowPitch, fieldWidth, UiUtil.rowPitch))
		{
			if (c.pointerEvent == 2)
			{
				c.cursorY = 1;
				c.cursorX--;
				c.pointerEvent = 0;
				return;
			}
		}
		else if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, labelWidth + 8 + fieldWidth, bodyTop + 4, innerWidth - labelWidth - fieldWidth - 4, UiUtil.rowPitch * 3 + 8))
		{
			if (c.pointerEvent == 2)
			{
				c.cursorY = 1;
				c.cursorX--;
				c.pointerEvent = 0;
				return;
			}
		}
		else if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, labelWidth + 8, bodyTop + 4 + UiUtil.rowPitch + UiUtil.rowPitch, fieldWidth, UiUtil.rowPitch))
		{
			if (c.pointerEvent == 2)
			{
				c.pointerEvent = 0;
				c.cursorY = 2;
				MainCanvas.queuedKey = -5;
				return;
			}
		}
		else if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, 4, bodyTop + (UiUtil.rowPitch * 3 + 8) - 1, innerWidth, bodyHeight - (UiUtil.rowPitch * 3 + 8) + 1))
		{
			if (c.pointerEvent == 1)
			{
				// Event 1 on the text box focuses dialogArea without consuming the event.
				c.cursorY = 3;
				UiUtil.dialogArea.focus();
				return;
			}
			if (c.pointerEvent == 2)
			{
				c.pointerEvent = 0;
				MainCanvas.queuedKey = -5;
			}
		}
	}

	/**
	 * Two role cards side by side, scrolled by cursorX over max(3, role count) slots. Slots past
	 * the role list show a create action. cursorY 0 is the card and 1 is the action bar below it.
	 */
	private static void drawRoleSelect(Graphics g, GameCanvas c, int left, int top, int width, int height)
	{
		c.labels[0] = "\u9009\u62e9\u89d2\u8272";
		drawPanel(g, c, 0, 0, width, height, 0, true);
		int bodyHeight = height - 18 - (UiUtil.rowPitch << 1) + 2;
		int bodyTop = 0 + UiUtil.rowPitch + 9 - 1;
		int cardWidth = (width - 8) / 2;
		int cardHeight = bodyHeight - UiUtil.rowPitch + 1;
		int roleCount = MainCanvas.roleList.size();
		// With one role there are 3 slots: slot 0 holds the role, and slots 1 and 2 are empty.
		int slots = 3;
		if (roleCount > 3)
		{
			slots = roleCount;
		}
		// The viewport is computed from cursorX before it is wrapped.
		int[] range = UiUtil.viewportRange(c.cursorX, slots, 2);
		c.cursorX = UiUtil.wrapIndex(c.cursorX, slots);
		c.cursorY = UiUtil.wrapIndex(c.cursorY, 2);
		for (int i = range[0]; i < range[1]; i++)
		{
			int column = i - range[0];
			int[] colors = new int[2];
			int[] focused = new int[2];
			int[] info = new int[2];
			String name = "";
			String action;
			if (i < roleCount)
			{
				// roleList entries are Object arrays with the name at 0 and an int array at 1,
				// whose element 1 mod 4 picks the look.
				Object[] entry = (Object[])MainCanvas.roleList.elementAt(i);
				name = (String)entry[0];
				info = (int[])entry[1];
				action = "\u5220\u9664\u89d2\u8272";
			}
			else
			{
				action = "\u521b\u5efa\u89d2\u8272";
			}
			int cardX = 4 + cardWidth * column;
			if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, cardX, bodyTop, cardWidth, cardHeight))
			{
				c.cursorY = 0;
				if (c.pointerEvent == 1)
				{
					c.cursorX = i;
				}
				else if (c.pointerEvent == 2)
				{
					c.pointerEvent = 0;
					MainCanvas.queuedKey = -5;
				}
			}
			else if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, cardX, bodyTop + cardHeight - 1, cardWidth, UiUtil.rowPitch))
			{
				c.cursorY = 1;
				if (c.pointerEvent == 1)
				{
					c.cursorX = i;
				}
				else if (c.pointerEvent == 2)
				{
					c.pointerEvent = 0;
					MainCanvas.queuedKey = -5;
				}
			}
			if (c.cursorX == i)
			{
				if (c.cursorY == 0)
				{
					focused[0] = 1;
					focused[1] = 0;
					colors[0] = 16776960;
					colors[1] = 16777215;
				}
				else if (c.cursorY == 1)
				{
					focused[0] = 0;
					focused[1] = 1;
					colors[0] = 16777215;
					colors[1] = 16776960;
				}
			}
			else
			{
				focused[0] = 0;
				focused[1] = 0;
				colors[0] = 16777215;
				colors[1] = 16777215;
			}
			drawFrame(g, frameImages[(skinIndex << 1) + focused[0]], cardX, bodyTop, cardWidth, (cardHeight << 2) / 5, focused[0], 1);
			drawFrame(g, frameImages[(skinIndex << 1) + focused[0]], cardX, bodyTop + (cardHeight << 2) / 5 - 1, cardWidth, cardHeight - (cardHeight << 2) / 5 + 1, focused[0], 1);
			drawFrame(g, frameImages[(skinIndex << 1) + focused[1]], cardX, bodyTop + cardHeight - 1, cardWidth, UiUtil.rowPitch, focused[1], 1);
			if (i < roleCount)
			{
				int centerX = cardX + cardWidth / 2;
				int baseY = bodyTop + (cardHeight << 2) / 5 / 2 + 20;
				g.drawImage(shadowIcon, centerX - 7, baseY - 2, 0);
				UnitState avatar = new UnitState();
				avatar.kind = 2;
				avatar.animStep = 0;
				avatar.look = (byte)(info[1] % 4);
				avatar.kind = 3;
				if (i == c.cursorX)
				{
					avatar.pose = 3;
				}
				else
				{
					avatar.pose = 4;
				}
				MapRenderer.drawLayer(g, ActorManager.getSpriteSet(avatar.kind, avatar.look), avatar, centerX, baseY, 0, 0, true, (byte)2);
				UiUtil.drawShadowedText(g, name, centerX - UiUtil.font.stringWidth(name) / 2, baseY - 40 - UiUtil.fontHeight, 0, colors[0]);
				String faction = "\u8700\u6c49";
				// Looks 0 and 1 show one label, and 2 and 3 show the other.
				if (avatar.look > 1)
				{
					faction = "\u66f9\u9b4f";
				}
				UiUtil.drawShadowedText(g, faction, cardX + (cardWidth - UiUtil.font.stringWidth(faction)) / 2, bodyTop + (cardHeight << 2) / 5 - 1 + (cardHeight - (cardHeight << 2) / 5 + 1 - UiUtil.fontHeight) / 2, 0, colors[0]);
			}
			UiUtil.drawShadowedText(g, action, cardX + (cardWidth - UiUtil.font.stringWidth(action)) / 2, bodyTop + cardHeight - 1 + (UiUtil.rowPitch - UiUtil.fontHeight) / 2, 0, colors[1]);
		}
		int arrowY = 9 + (UiUtil.rowPitch - 5) / 2;
		UiUtil.drawRotatedImage(g, arrowIcon, 10, arrowY, 7, 0, 7, 5, 1);
		UiUtil.drawRotatedImage(g, arrowIcon, width + 0 - 16, arrowY, 7, 0, 7, 5, 3);
		// Event 1 on the left arrow decrements cursorX and on the right arrow increments it. Event
		// 2 there is only consumed.
		if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, 0, arrowY, 16, UiUtil.rowPitch))
		{
			if (c.pointerEvent == 1)
			{
				c.cursorX--;
				return;
			}
			if (c.pointerEvent == 2)
			{
				c.pointerEvent = 0;
				return;
			}
		}
		else if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, width + 0 - 16, arrowY, 16, UiUtil.rowPitch))
		{
			if (c.pointerEvent == 1)
			{
				c.cursorX++;
				return;
			}
			if (c.pointerEvent == 2)
			{
				c.pointerEvent = 0;
			}
		}
	}

	/**
	 * Five slots in the upper box, a centre slot with four around it, and an item grid in the
	 * lower box. c.data is an Integer mode.
	 */
	private static void drawForge(Graphics g, GameCanvas c, int left, int top, int width, int height)
	{
		drawPanel(g, c, 0, 0, width, height, 0, true);
		int bodyHeight = height - 18 - (UiUtil.rowPitch << 1) + 2;
		g.setColor(skinColors[skinIndex][2]);
		g.fillRect(8, 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - 7 - 13, width - 16, 13);
		int bodyTop = 0 + UiUtil.rowPitch + 9 - 1;
		int half = (bodyHeight - 10) / 2;
		drawFrame(g, frameImages[skinIndex << 1], 4, bodyTop, width - 8, half, 0, 1);
		drawFrame(g, frameImages[skinIndex << 1], 4, bodyTop + half - 1, width - 8, half + 10, 0, 2);
		int moneyX = 0 + width / 2 - 25;
		int moneyY = 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - 7 - 10;
		g.drawImage(dollarIcon, moneyX - 10, moneyY + 2, 0);
		g.setColor(skinColors[skinIndex][6]);
		g.fillRect(moneyX, moneyY, 50, 10);
		g.setColor(skinColors[skinIndex][1]);
		g.drawLine(moneyX, moneyY + 10, moneyX + 50, moneyY + 10);
		g.drawLine(moneyX + 50, moneyY, moneyX + 50, moneyY + 10);
		UiUtil.drawSignedNumber(g, Role.money, moneyX + 2, moneyY + 4, 16776960);
		// With half 120, gap is (120 - 34) / 3 = 28.
		int gap = (half - 34) / 3;
		// centre slot plus four slots around it
		int[][] slots = new int[5][2];
		slots[0][0] = (width - 17) / 2;
		slots[0][1] = 9 + UiUtil.rowPitch - 1 + (half - 17) / 2;
		slots[1][0] = width / 4;
		slots[1][1] = 9 + UiUtil.rowPitch - 1 + gap;
		// spacing is the horizontal gap between a side slot and the centre slot, and the
		// right-hand slots mirror it.
		int spacing = slots[0][0] - slots[1][0] - 17;
		slots[2][0] = slots[1][0];
		slots[2][1] = slots[1][1] + 17 + gap;
		slots[3][0] = slots[0][0] + 17 + spacing;
		slots[3][1] = slots[1][1];
		slots[4][0] = slots[3][0];
		slots[4][1] = slots[2][1];
		int slotCount = slots.length;
		int mode;
		// Modes 8 to 11 and mode 3 use only the centre slot. Mode 12 shows Item.horseSouls in the
		// grid instead of the bag.
		if ((mode = (Integer)c.data) >= 8 && mode < 12 || mode == 3)
		{
			slotCount = 1;
		}
		// forgeItems is read at indexes 0 to slotCount - 1.
		Item[] slotItems = forgeItems;
		drawFrame(g, frameImages[skinIndex << 1], 0 + slots[0][0] - spacing / 2, 0 + slots[0][1] - spacing / 2, spacing + 17, spacing + 17, 0, 0);
		for (int i = 0; i < slotCount; i++)
		{
			g.setColor(skinColors[skinIndex][6]);
			g.drawRect(0 + slots[i][0], 0 + slots[i][1], 17, 17);
			g.setColor(skinColors[skinIndex][1]);
			g.drawRect(0 + slots[i][0] + 1, 0 + slots[i][1] + 1, 15, 15);
			g.setColor(skinColors[skinIndex][2]);
			g.drawRect(0 + slots[i][0] + 2, 0 + slots[i][1] + 2, 13, 13);
			UiUtil.drawSignedNumber(g, i + 1, 0 + slots[i][0] + 7, 0 + slots[i][1] + 6, 16777215);
			if (slotItems[i] != null)
			{
				ItemText.drawItem(g, slots[i][0] + 1, slots[i][1] + 1, slotItems[i]);
			}
		}
		// The cursor frame is drawn only on a slot that exists in the current mode.
		if (c.cursorY >= 0 && c.cursorY <= 4 && c.cursorY < slotCount)
		{
			UiUtil.drawCornerFrame(g, slots[c.cursorY][0] + 1, slots[c.cursorY][1] + 1, 16, 16, 16776960);
		}
		int gridX = 0 + (width - UiUtil.gridCols * 20) / 2;
		int gridY = 0 + UiUtil.rowPitch + 9 - 1 + half - 1 + 7 + (half - UiUtil.halfGridRows * 20 - 14) / 2;
		if (mode == 12)
		{
			drawItemGrid(g, Item.horseSouls, c, gridX, gridY, UiUtil.gridCols, UiUtil.halfGridRows, UiUtil.soulCapacity, 0);
			return;
		}
		drawItemGrid(g, Item.bagItems, c, gridX, gridY, UiUtil.gridCols, UiUtil.halfGridRows, UiUtil.bagCapacity, 0);
	}

	/**
	 * Two counters above a grid of items.
	 */
	private static void drawBagScreen(Graphics g, Vector items, GameCanvas c, int left, int top, int width, int height)
	{
		drawPanel(g, c, 0, 0, width, height, 0, true);
		int bodyHeight = height - 18 - (UiUtil.rowPitch << 1) + 2;
		g.setColor(skinColors[skinIndex][2]);
		g.fillRect(8, 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - 7 - 13, width - 16, 13);
		int bodyTop = 0 + UiUtil.rowPitch + 9 - 1;
		EmotePickerCanvas.drawIcon(g, 52, 19, bodyTop + 9 + (UiUtil.rowPitch - 15) / 2, null);
		UiUtil.drawSignedNumber(g, Role.flashTimer, 36, bodyTop + 9 + (UiUtil.rowPitch - 15) / 2 + 8, 16776960);
		EmotePickerCanvas.drawIcon(g, 70, 4 + (width - 8) / 2, bodyTop + 9 + (UiUtil.rowPitch - 15) / 2, null);
		UiUtil.drawSignedNumber(g, Role.energy, 4 + (width - 8) / 2 + 15 + 2, bodyTop + 9 + (UiUtil.rowPitch - 15) / 2 + 8, 16776960);
		drawItemGrid(g, items, c, 8 + (width - 16 - UiUtil.gridCols * 20) / 2, 0 + UiUtil.rowPitch + 9 - 1 + 37 + 7 + (bodyHeight - 37 + 1 - 14 - 10 - UiUtil.gridRows * 20) / 2 - 10, UiUtil.gridCols, UiUtil.gridRows, UiUtil.bagCapacity, 0);
	}

	/**
	 * The upper grid (area 1) shows goods, the middle strip shows UiUtil.priceLine, and the lower
	 * grid (area 0) shows owned.
	 */
	private static void drawTradeScreen(Graphics g, Vector goods, Vector owned, GameCanvas c, int left, int top, int width, int height, int capacity)
	{
		drawPanel(g, c, 0, 0, width, height, 0, true);
		int bodyHeight = height - 18 - (UiUtil.rowPitch << 1) + 2;
		g.setColor(skinColors[skinIndex][2]);
		g.fillRect(8, 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - 7 - 13, width - 16, 13);
		int bodyTop = 0 + UiUtil.rowPitch + 9 - 1;
		int half = (bodyHeight - UiUtil.rowPitch - 10) / 2;
		drawFrame(g, frameImages[skinIndex << 1], 4, bodyTop, width - 8, half, 0, 2);
		drawFrame(g, frameImages[skinIndex << 1], 4, bodyTop + half - 1, width - 8, UiUtil.rowPitch, 0, 0);
		drawFrame(g, frameImages[skinIndex << 1], 4, bodyTop + half - 1 + UiUtil.rowPitch - 1, width - 8, half + 10, 0, 2);
		// Screen 73 shows two counters in the middle strip. Every other screen shows the money box
		// at the bottom.
		if (c.screenId == 73)
		{
			EmotePickerCanvas.drawIcon(g, 52, 14, bodyTop + half - 1 + (UiUtil.rowPitch - 15) / 2, null);
			UiUtil.drawSignedNumber(g, Role.flashTimer, 31, bodyTop + half - 1 + (UiUtil.rowPitch - 15) / 2 + 8, 16776960);
			EmotePickerCanvas.drawIcon(g, 70, 4 + (width - 8) / 2, bodyTop + half - 1 + (UiUtil.rowPitch - 15) / 2, null);
			UiUtil.drawSignedNumber(g, Role.energy, 4 + (width - 8) / 2 + 15 + 2, bodyTop + half - 1 + (UiUtil.rowPitch - 15) / 2 + 8, 16776960);
		}
		int moneyX = 0 + width / 2 - 25;
		int moneyY = 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - 7 - 10;
		if (c.screenId != 73)
		{
			g.drawImage(dollarIcon, moneyX - 10, moneyY + 2, 0);
			g.setColor(skinColors[skinIndex][6]);
			g.fillRect(moneyX, moneyY, 50, 10);
			g.setColor(skinColors[skinIndex][1]);
			g.drawLine(moneyX, moneyY + 10, moneyX + 50, moneyY + 10);
			g.drawLine(moneyX + 50, moneyY, moneyX + 50, moneyY + 10);
			UiUtil.drawSignedNumber(g, Role.money, moneyX + 2, moneyY + 4, 16776960);
		}
		int gridX = 8 + (width - 16 - UiUtil.gridCols * 20) / 2;
		int upperY = 0 + UiUtil.rowPitch + 9 - 1 + 7 + (half - UiUtil.halfGridRows * 20 - 14) / 2;
		int priceY = 0 + UiUtil.rowPitch + 9 - 1 + (height - 18 - UiUtil.rowPitch * 3 + 2 - 10) / 2 - 1 + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
		// priceLine is drawn before the grids update it, so a change of selection shows in the
		// strip one frame later.
		UiUtil.drawShadowedText(g, UiUtil.priceLine, gridX, priceY, 0, 16777215);
		// A capacity of 0 becomes 1, so the upper grid has at least one cell.
		if (capacity == 0)
		{
			capacity = 1;
		}
		drawItemGrid(g, goods, c, gridX, upperY, UiUtil.gridCols, UiUtil.halfGridRows, capacity, 1);
		int lowerY = 0 + UiUtil.rowPitch + 9 - 1 + half - 1 + UiUtil.rowPitch - 1 + 7 + (half - UiUtil.halfGridRows * 20 - 14) / 2;
		// The lower grid has at least bagCapacity cells.
		int ownedSlots = owned.size() > UiUtil.bagCapacity ? owned.size() : UiUtil.bagCapacity;
		drawItemGrid(g, owned, c, gridX, lowerY, UiUtil.gridCols, UiUtil.halfGridRows, ownedSlots, 0);
	}

	/**
	 * Draws a grid of item slots; area selects which of the two grids of a screen this is.
	 */
	private static void drawItemGrid(Graphics g, Vector items, GameCanvas c, int left, int top, int columns, int rows, int capacity, int area)
	{
		// A list larger than capacity raises capacity to its size, so every item has a cell.
		int size;
		if ((size = items.size()) > capacity)
		{
			capacity = size;
		}
		int cellCount = capacity;
		// capacity 25 with 6 columns gives 25 / 6 = 4 rows, and the remainder of 1 adds a fifth.
		int totalRows = capacity / columns;
		if (cellCount % columns > 0)
		{
			totalRows++;
		}
		int shownRows = totalRows;
		if (totalRows > rows)
		{
			shownRows = rows;
		}
		// range starts at rows 0 to shownRows. Only the focused grid replaces it with the scrolled
		// viewport, so an unfocused grid shows its first rows.
		int[] range = new int[2];
		range[1] = shownRows;
		int cursorColumn = 0;
		int cursorRow = 0;
		if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, left, top, left + UiUtil.screenWidth, top + rows * 20) && c.pointerEvent == 1)
		{
			c.focusArea = area;
		}
		int scroll;
		// The two grids of a screen keep separate state. Area 0 uses selected and scroll, area 1
		// uses cursorY and secondScroll. selectedIndex is a shared static holding whichever grid
		// is focused.
		if (area == 0)
		{
			c.scroll = UiUtil.clampIndex(c.scroll, totalRows);
			scroll = c.scroll;
		}
		else
		{
			c.secondScroll = UiUtil.clampIndex(c.secondScroll, totalRows);
			scroll = c.secondScroll;
		}
		if (c.focusArea == area)
		{
			if (area == 0)
			{
				// selectedIndex is a shared static, so it holds whichever grid drew last while
				// focused.
				selectedIndex = c.selected = UiUtil.clampIndex(c.selected, cellCount);
			}
			else
			{
				selectedIndex = c.cursorY = UiUtil.clampIndex(c.cursorY, cellCount);
			}
			cursorColumn = selectedIndex % columns;
			cursorRow = selectedIndex / columns;
			range = UiUtil.viewportRange(scroll, totalRows, rows);
		}
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
				g.setColor(skinColors[skinIndex][1]);
				g.drawRect(left + col * 20, top + row * 20, 17, 17);
				g.setColor(skinColors[skinIndex][2]);
				g.drawRect(left + 1 + col * 20, top + 1 + row * 20, 15, 15);
				// Cells at or past capacity are filled as unavailable.
				if (row * columns + col > capacity - 1)
				{
					g.setColor(skinColors[skinIndex][2]);
					g.fillRect(left + 3 + col * 20, top + 3 + row * 20, 12, 12);
				}
			}
		}
		if (c.screenId == 248)
		{
			return;
		}
		for (int i = 0; i < size; i++)
		{
			// Item i is drawn at its offset from the first visible row.
			if (i >= range[0] * columns && i < range[1] * columns)
			{
				int col = (i - range[0] * columns) % columns;
				int row = (i - range[0] * columns) / columns;
				int cellX = left + col * 20;
				int cellY = top + row * 20;
				ItemEntry slot = null;
				if (i < items.size())
				{
					slot = (ItemEntry)items.elementAt(i);
				}
				ItemText.drawItem(g, cellX + 2, cellY + 2, slot.item);
				// Only the low 8 bits of count are shown.
				UiUtil.drawNumberRightAligned(g, 0xff & slot.count, cellX + 12, cellY + 12, 16777215);
				// cooldown sweep over usable items
				if (slot.item.category == 2)
				{
					int angle;
					// Element 0 is the time remaining and element 1 the total. With 3000 of 6000
					// left, the arc spans 180 degrees from 90 (the top) and 3 is shown. The clip
					// is reset to the whole screen afterwards.
					if (MainCanvas.healthPotionCooldown[1] > MainCanvas.healthPotionCooldown[0] && MainCanvas.healthPotionCooldown[1] > 0 && (angle = 360 * MainCanvas.healthPotionCooldown[0] / MainCanvas.healthPotionCooldown[1]) > 0 && angle < 360)
					{
						g.setColor(677887);
						g.setClip(cellX + 1, cellY + 2, 16, 15);
						g.fillArc(cellX + 2 + 8 - 12, cellY + 2 + 8 - 12, 24, 24, 90, angle);
						g.setClip(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
						UiUtil.drawSignedNumber(g, MainCanvas.healthPotionCooldown[0] / 1000, cellX + 4, cellY + 12, 16711680);
					}
				}
				else
				{
					int angle;
					if (slot.item.category == 3 && MainCanvas.manaPotionCooldown[1] > MainCanvas.manaPotionCooldown[0] && MainCanvas.manaPotionCooldown[1] > 0 && (angle = 360 * MainCanvas.manaPotionCooldown[0] / MainCanvas.manaPotionCooldown[1]) > 0 && angle < 360)
					{
						g.setColor(677887);
						g.setClip(cellX + 1, cellY + 2, 16, 15);
						g.fillArc(cellX + 2 + 8 - 12, cellY + 2 + 8 - 12, 24, 24, 90, angle);
						g.setClip(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
						UiUtil.drawSignedNumber(g, MainCanvas.manaPotionCooldown[0] / 1000, cellX + 4, cellY + 12, 16711680);
					}
				}
				if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, cellX, cellY, 20, 20))
				{
					if (c.pointerEvent == 1)
					{
						// On event 1 the tapped item becomes the selection, and its column and row
						// move the cursor frame.
						c.focusArea = area;
						selectedIndex = i;
						cursorColumn = i % columns;
						cursorRow = selectedIndex / columns;
					}
					else if (c.pointerEvent == 2)
					{
						c.pointerEvent = 0;
						MainCanvas.queuedKey = -5;
					}
					if (area == 0)
					{
						c.selected = selectedIndex;
					}
					else
					{
						c.cursorY = selectedIndex;
					}
				}
			}
		}
		if (c.focusArea == area)
		{
			g.setColor(16776960);
			int tipX = left + cursorColumn * 20;
			// tipY is relative to the first visible row.
			int tipY = top + (cursorRow - range[0]) * 20;
			if (cursorRow - range[0] >= 0 && cursorRow - range[0] < rows)
			{
				UiUtil.drawCornerFrame(g, tipX, tipY, 18, 18, 16776960);
				if (selectedIndex < size)
				{
					ItemEntry slot = null;
					if (selectedIndex < items.size())
					{
						slot = (ItemEntry)items.elementAt(selectedIndex);
					}
					// Price line rules: buying from the upper grid in states 32 and 95 shows
					// item.price, or a blank line when it is 0 or less. States 91 and 125 show
					// item.flags. Every other case clears the line.
					if (area == 1 && (c.screenId == 32 || c.screenId == 95))
					{
						if (slot.item.price > 0)
						{
							UiUtil.priceLine = "\u5355\u4ef7\uff1a" + ItemText.formatGrouped(slot.item.price);
						}
						else
						{
							UiUtil.priceLine = "";
						}
					}
					else if (c.screenId != 91 && c.screenId != 125)
					{
						UiUtil.priceLine = "";
					}
					else
					{
						UiUtil.priceLine = "\u5355\u4ef7\uff1a" + ItemText.formatGrouped(slot.item.flags);
					}
					int tipWidth = UiUtil.font.stringWidth(slot.item.name) + 20;
					int tipHeight = UiUtil.rowPitch;
					// The tooltip moves left so that it ends 12 px inside the screen.
					if (tipX + tipWidth > UiUtil.screenWidth)
					{
						tipX = UiUtil.screenWidth - tipWidth - 12;
					}
					// The upper grid's tooltip goes above the cell, and the lower grid's goes
					// below it.
					if (area == 1)
					{
						tipY -= tipHeight;
					}
					else if (area == 0)
					{
						tipY += 17;
					}
					drawFrame(g, frameImages[(skinIndex << 1) + 1], tipX, tipY, tipWidth, tipHeight, 1, 1);
					UiUtil.drawShadowedText(g, slot.item.name, tipX + 10, tipY + (UiUtil.rowPitch - UiUtil.fontHeight) / 2, 0, Integer.parseInt(ItemText.qualityColor(slot.item.name), 16));
				}
				else
				{
					UiUtil.priceLine = "";
				}
			}
		}
		// Each area keeps its own scroll field for the scrollbar.
		if (area == 0)
		{
			c.scroll = UiUtil.dragScrollbar(g, c, c.scroll, UiUtil.screenWidth - 12, top, 3, rows * 20, totalRows, rows);
			return;
		}
		c.secondScroll = UiUtil.dragScrollbar(g, c, c.secondScroll, UiUtil.screenWidth - 12, top, 3, rows * 20, totalRows, rows);
	}

	/**
	 * Money, the eight-slot equipment bar and the bag grid. Taps on an equipped slot focus it
	 * (focusArea 1, cursorY slot) or queue -5.
	 */
	private static void drawBagEquip(Graphics g, GameCanvas c, int left, int top, int width, int height)
	{
		drawPanel(g, c, 0, 0, width, height, 0, true);
		int bodyHeight = height - 18 - (UiUtil.rowPitch << 1) + 2;
		g.setColor(skinColors[skinIndex][2]);
		g.fillRect(8, 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - 7 - 13, width - 16, 13);
		drawFrame(g, frameImages[skinIndex << 1], 4, 0 + UiUtil.rowPitch + 9 - 1, width - 8, 37, 0, 1);
		drawFrame(g, frameImages[skinIndex << 1], 4, 0 + UiUtil.rowPitch + 9 - 1 + 37 - 1, width - 8, bodyHeight - 37 + 1, 0, 2);
		int moneyX = 0 + width / 2 - 25;
		int moneyY = 0 + UiUtil.rowPitch + 9 - 1 + bodyHeight - 7 - 10;
		g.drawImage(dollarIcon, moneyX - 10, moneyY + 2, 0);
		g.setColor(skinColors[skinIndex][6]);
		g.fillRect(moneyX, moneyY, 50, 10);
		g.setColor(skinColors[skinIndex][1]);
		g.drawLine(moneyX, moneyY + 10, moneyX + 50, moneyY + 10);
		g.drawLine(moneyX + 50, moneyY, moneyX + 50, moneyY + 10);
		UiUtil.drawSignedNumber(g, Role.money, moneyX + 2, moneyY + 4, 16776960);
		int barWidth = equipmentBarImage.getWidth();
		int barHeight = equipmentBarImage.getHeight();
		int barX = 0 + (width - barWidth) / 2;
		int barY = 9 + UiUtil.rowPitch + (37 - barHeight) / 2;
		g.drawImage(equipmentBarImage, barX, barY, 0);
		Item[] equipment = new Item[8];
		// The loop reads Role.wornItems directly. Slots are 18 px apart, starting 9 px into the
		// bar.
		for (int slot = 0; slot < equipment.length && (equipment = Role.wornItems) != null; slot++)
		{
			if (equipment[slot] != null)
			{
				ItemText.drawItem(g, barX + 9 + slot * 18, barY + 3, equipment[slot]);
				if (equipment[slot].values != null && MainCanvas.tickCounter % 2L == 0L && (0xffff & equipment[slot].values[equipment[slot].values.length - 2]) < 10)
				{
					int frameX = barX + 8 + slot * 18;
					int frameY = barY + 2;
					g.setColor(16711680);
					g.drawRect(frameX, frameY, 17, 17);
				}
				byte quality;
				if ((quality = ItemText.qualityRank(equipment[slot].name)) >= 2)
				{
					qualityGlowFrames[slot][1] = (byte)(quality + 37 - 2);
					MapRenderer.drawAnimated(g, 4, 9, -1, -1, qualityGlowFrames[slot], null, barX + 9 + slot * 18, barY + 3, 0, 0, true, (byte)1);
				}
				if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, barX + 8 + slot * 18, barY + 2, 17, 17))
				{
					if (c.pointerEvent == 1)
					{
						c.focusArea = 1;
						c.cursorY = slot;
					}
					else if (c.pointerEvent == 2)
					{
						c.pointerEvent = 0;
						MainCanvas.queuedKey = -5;
					}
				}
			}
		}
		// After the loop, equipment refers to Role.wornItems, so the wrap uses that array's
		// length.
		c.cursorY = UiUtil.wrapIndex(c.cursorY, equipment.length);
		if (c.focusArea == 1)
		{
			g.setColor(16776960);
			int focusX = barX + 8 + c.cursorY * 18;
			int focusY = barY + 2;
			UiUtil.drawCornerFrame(g, focusX, focusY, 17, 17, 16776960);
			if (c.cursorY < equipment.length && equipment[c.cursorY] != null)
			{
				int tipWidth = UiUtil.font.stringWidth(equipment[c.cursorY].name) + 20;
				int tipHeight = UiUtil.rowPitch;
				if (focusX + tipWidth > UiUtil.screenWidth)
				{
					focusX = UiUtil.screenWidth - tipWidth - 4;
				}
				drawFrame(g, frameImages[(skinIndex << 1) + 1], focusX, focusY - UiUtil.rowPitch, tipWidth, tipHeight, 1, 1);
				UiUtil.drawShadowedText(g, equipment[c.cursorY].name, focusX + 10, focusY - UiUtil.rowPitch + (UiUtil.rowPitch - UiUtil.fontHeight) / 2, 0, Integer.parseInt(ItemText.qualityColor(equipment[c.cursorY].name), 16));
			}
		}
		int gridX = 8 + (width - 16 - UiUtil.gridCols * 20) / 2;
		int gridY = 0 + UiUtil.rowPitch + 9 - 1 + 37 + 7 + (bodyHeight - 37 + 1 - 14 - 10 - UiUtil.gridRows * 20) / 2;
		drawItemGrid(g, Item.bagItems, c, gridX, gridY, UiUtil.gridCols, UiUtil.gridRows, UiUtil.bagCapacity, 0);
	}

	/**
	 * Handles taps and then paints UiUtil.dialogArea, which must already hold its text and bounds.
	 */
	private static void drawDialog(Graphics g, GameCanvas c)
	{
		int softKeyTop = UiUtil.screenHeight - 9 - UiUtil.rowPitch;
		if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, UiUtil.dialogArea.left - 4, UiUtil.dialogArea.top - 7, UiUtil.dialogArea.width + 12, UiUtil.dialogArea.h + 14))
		{
			if (c.pointerEvent == 2)
			{
				c.pointerEvent = 0;
				ActionBarManager.openLink(UiUtil.dialogArea);
			}
		}
		else if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, 0, softKeyTop, UiUtil.screenWidth / 2, UiUtil.rowPitch))
		{
			if (c.pointerEvent == 2)
			{
				c.pointerEvent = 0;
				MainCanvas.queuedKey = -6;
			}
		}
		else if (c.pointerEvent == 2)
		{
			c.pointerEvent = 0;
			MainCanvas.queuedKey = -7;
		}
		UiUtil.dialogArea.pointer = c;
		UiUtil.dialogArea.paint(g, true);
	}

	/**
	 * rows above 0 adds up and down arrows and centred row frames for fixed lists. labels[0] gets
	 * a title that depends on the screen.
	 */
	private static void drawPanel(Graphics g, GameCanvas c, int left, int top, int width, int height, int rows, boolean fill)
	{
		drawPanelBody(g, c, left, top, width, height, fill);
		if (rows > 0)
		{
			g.setColor(skinColors[skinIndex][2]);
			g.fillRect(4, 9 + UiUtil.rowPitch, width - 8, height - 18 - (UiUtil.rowPitch << 1));
			UiUtil.drawRotatedImage(g, arrowIcon, (width - 7) / 2, 9 + UiUtil.rowPitch, 7, 0, 7, 5, 5);
			UiUtil.drawRotatedImage(g, arrowIcon, (width - 7) / 2, height - 9 - UiUtil.rowPitch - 5, 7, 0, 7, 5, 0);
			// A tap in the middle third near the top queues -1, and near the bottom queues -2.
			if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, width / 3, 9, width / 3, 9 + UiUtil.rowPitch))
			{
				if (c.pointerEvent == 2)
				{
					MainCanvas.queuedKey = -1;
					c.pointerEvent = 0;
				}
			}
			else if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, width / 3, height - 9 - UiUtil.rowPitch - 5, width / 3, 9 + UiUtil.rowPitch) && c.pointerEvent == 2)
			{
				MainCanvas.queuedKey = -2;
				c.pointerEvent = 0;
			}
		}
		for (int i = 0; i < rows; i++)
		{
			int areaHeight = height - 18 - (UiUtil.rowPitch << 1) - 10;
			// With screenHeight 320 and rowPitch 20, areaHeight is 252. Thirteen rows take 247 px,
			// so the frames start 2 px into the area.
			drawFrame(g, frameImages[skinIndex << 1], 4, 9 + UiUtil.rowPitch + 5 + (areaHeight - rows * (UiUtil.rowPitch - 1)) / 2 + (UiUtil.rowPitch - 1) * i, width - 8, UiUtil.rowPitch, 0, 1);
		}
		if (c != null && c.screenId == 24 && c.data != null)
		{
			Object[] data = (Object[])c.data;
			c.labels[0] = ((CommandEntry)data[1]).title;
		}
		else if (c != null && (c.screenId == 42 || c.screenId == 14 || c.screenId == 198))
		{
			c.labels[0] = "\u5305\u88f9";
		}
		else if (c != null && c.screenId == 91)
		{
			c.labels[0] = "\u968f\u8eab\u5546\u5e97";
		}
		else if (c != null && c.screenId == 95)
		{
			c.labels[0] = "\u4ed3\u5e93";
		}
		else if (c.labels[0].equals("\u67e5\u770b") && c.parent != null && c.parent.data != null)
		{
			// titles a detail view after the entry chosen in the list below it
			try
			{
				Object[] data = (Object[])c.parent.data;
				Object[] list = (Object[])data[0];
				String[] names = (String[])list[0];
				String title = names[c.parent.selected];
				int dot;
				if ((title.charAt(0) >= '0' && title.charAt(0) <= '9' || title.charAt(0) == '#' || title.charAt(0) == '*') && (dot = title.indexOf(".")) >= 0)
				{
					title = title.substring(dot + 1, title.length());
				}
				c.labels[0] = title;
			}
			catch (Exception e)
			{
				// Any failure while reading the parent's list restores the default title.
				c.labels[0] = "\u67e5\u770b";
			}
		}
		int titleX = width / 2;
		int titleY = 9 + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
		// Anchor 17 centres the title, and 24 right-aligns the third label.
		UiUtil.drawShadowedText(g, c.labels[0], titleX, titleY, 17, 16776960);
		int softKeyY = height - 9 - UiUtil.rowPitch + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
		UiUtil.drawShadowedText(g, c.labels[1], 15, softKeyY, 0, 16776960);
		UiUtil.drawShadowedText(g, c.labels[2], width - 15, softKeyY, 24, 16776960);
	}

	/**
	 * Marks c opaque and draws the outer panel, the title bar, the soft-key bar and the body frame
	 * between them.
	 */
	static void drawScreenFrame(Graphics g, GameCanvas c, int left, int top, int width, int height, boolean fill)
	{
		c.opaque = true;
		drawPanelFrame(g, panelFrameImage, left, top, width, height, fill);
		drawFrame(g, frameImages[skinIndex << 1], left + 4, top + 9, width - 8, UiUtil.rowPitch, 0, 1);
		drawFrame(g, frameImages[skinIndex << 1], left + 4, height - UiUtil.rowPitch - 9, width - 8, UiUtil.rowPitch, 0, 1);
		// With rowPitch 20 and height 320, the body is 320 - (29 << 1) + 2 = 264 tall.
		drawFrame(g, frameImages[skinIndex << 1], left + 4, 9 + UiUtil.rowPitch - 1, width - 8, height - (UiUtil.rowPitch + 9 << 1) + 2, 0, 2);
	}

	static void drawPanelBody(Graphics g, GameCanvas c, int left, int top, int width, int height, boolean fill)
	{
		drawScreenFrame(g, c, left, top, width, height, fill);
		// Soft-key taps are ignored while MainCanvas.actionPending is set or there is no canvas.
		// The left third issues -6, and the right third clears pendingRefresh and issues -7.
		if (!MainCanvas.actionPending && c != null)
		{
			int softKeyTop = height - 9 - UiUtil.rowPitch;
			if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, 0, softKeyTop, width / 3, UiUtil.rowPitch))
			{
				if (c.pointerEvent == 2)
				{
					c.pointerEvent = 0;
					MainCanvas.queuedKey = -6;
					return;
				}
			}
			else if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, (width << 1) / 3, softKeyTop, width / 3, UiUtil.rowPitch) && c.pointerEvent == 2)
			{
				MainCanvas.pendingRefresh = false;
				c.pointerEvent = 0;
				MainCanvas.queuedKey = -7;
			}
			return;
		}
	}

	/**
	 * Draws 88 x 9 corners from the image and tiles the middle of the top and bottom edges in 17
	 * px pieces taken from x 71. The last argument picks the orientation of each piece.
	 */
	private static void drawPanelFrame(Graphics g, Image image, int left, int top, int width, int height, boolean fill)
	{
		if (image == null)
		{
			return;
		}
		int middle;
		// tiles the middle of the top and bottom borders
		if ((middle = width - 88 - 88) > 0)
		{
			// With width 240 the middle is 64, giving 64 / 17 = 3 tiles plus one for the
			// remainder. The fourth runs 4 px past the middle and is covered by the right corners
			// drawn next.
			int tiles = middle / 17 + (middle % 17 == 0 ? 0 : 1);
			for (int i = 0; i < tiles; i++)
			{
				UiUtil.drawRotatedImage(g, image, left + 88 + i * 17, top, 71, 0, 17, 9, 0);
				UiUtil.drawRotatedImage(g, image, left + 88 + i * 17, top + height - 9, 71, 0, 17, 9, 5);
			}
		}
		// Corners are at most half the width, so narrow panels do not overlap them.
		int corner = 88 > width / 2 ? width / 2 : 88;
		UiUtil.drawRotatedImage(g, image, left, top, 0, 0, corner, 9, 0);
		UiUtil.drawRotatedImage(g, image, left + width - corner, top, 0, 0, corner, 9, 4);
		UiUtil.drawRotatedImage(g, image, left, top + height - 9, 0, 0, corner, 9, 5);
		UiUtil.drawRotatedImage(g, image, left + width - corner, top + height - 9, 0, 0, corner, 9, 2);
		g.setColor(skinColors[skinIndex][6]);
		// fill clears the body. Otherwise only the side lines are drawn, and content behind stays
		// visible.
		if (fill)
		{
			g.fillRect(left, top + 9, width, height - 18);
		}
		else
		{
			g.drawLine(left, top + 9, left, top + height - 9);
			g.drawLine(left + 2, top + 9, left + 2, top + height - 9);
			g.drawLine(left + width - 1, top + 9, left + width - 1, top + height - 9);
			g.drawLine(left + width - 3, top + 9, left + width - 3, top + height - 9);
		}
		g.setColor(skinColors[skinIndex][0]);
		g.drawLine(left + 1, top + 9, left + 1, top + height - 9);
		g.drawLine(left + width - 2, top + 9, left + width - 2, top + height - 9);
		g.setColor(skinColors[skinIndex][2]);
		g.drawLine(left + 3, top + 9, left + 3, top + height - 9);
		g.drawLine(left + width - 4, top + 9, left + width - 4, top + height - 9);
	}

	static void drawMenuFrame(Graphics g, Image image, int left, int top, int width, int rows, int rowHeight, int style)
	{
		if (image == null)
		{
			return;
		}
		// The height is rows * rowHeight plus 7 px corner strips at top and bottom.
		int contentHeight = rows * rowHeight;
		int frameHeight = contentHeight + 14;
		g.setColor(skinColors[skinIndex][6]);
		g.fillRect(left, top, width, frameHeight);
		// Style 1 fills the inside, and style 2 fills only the top and bottom strips and outlines
		// the content area.
		if (style == 1)
		{
			g.setColor(skinColors[skinIndex][2]);
			g.fillRect(left + 1, top + 1, width - 2, frameHeight - 2);
		}
		else if (style == 2)
		{
			g.setColor(skinColors[skinIndex][2]);
			g.fillRect(left + 1, top + 1, width - 2, 6);
			g.fillRect(left + 1, top + frameHeight - 7, width - 2, 6);
			g.drawRect(left + 3, top + 7, width - 7, frameHeight - 15);
		}
		UiUtil.drawRotatedImage(g, image, left, top, 0, 0, 10, 7, 0);
		UiUtil.drawRotatedImage(g, image, left + width - 10, top, 0, 0, 10, 7, 4);
		UiUtil.drawRotatedImage(g, image, left, top + 7 + contentHeight, 0, 0, 10, 7, 5);
		UiUtil.drawRotatedImage(g, image, left + width - 10, top + 7 + contentHeight, 0, 0, 10, 7, 2);
		g.setColor(skinColors[skinIndex][0]);
		g.drawLine(left + 10, top + 1, left + width - 10, top + 1);
		g.setColor(skinColors[skinIndex][1]);
		g.drawLine(left + 1, top + 7, left + 1, top + contentHeight + 7);
		g.drawLine(left + width - 2, top + 7, left + width - 2, top + contentHeight + 7);
		g.drawLine(left + 1, top + frameHeight - 2, left + width - 2, top + frameHeight - 2);
		g.setColor(skinColors[skinIndex][6]);
		g.drawLine(left + 10, top + 2, left + width - 10, top + 2);
		g.drawLine(left + 10, top + frameHeight - 3, left + width - 10, top + frameHeight - 3);
	}

	private static void drawMenuRows(Graphics g, int left, int top, int width, int rows)
	{
		// Rows overlap by 1 px, because each is rowPitch tall but spaced rowPitch - 1 apart.
		drawMenuFrame(g, frameImages[skinIndex << 1], left, top, width, rows, UiUtil.rowPitch - 1, 2);
		for (int i = 0; i < rows; i++)
		{
			drawFrame(g, frameImages[skinIndex << 1], left + 4, top + 7 + i * (UiUtil.rowPitch - 1), width - 8, UiUtil.rowPitch, 0, 1);
		}
	}

	static void drawFrame(Graphics g, Image image, int left, int top, int width, int height, int shade, int style)
	{
		if (image == null)
		{
			return;
		}
		if (style == 1)
		{
			// shade selects a colour triple: shade 0 uses skinColors entries 0-2 and shade 1 uses
			// 3-5. It pairs with frameImages[(skinIndex << 1) + shade].
			g.setColor(skinColors[skinIndex][shade * 3 + 2]);
			g.fillRect(left + 1, top + 1, width - 2, height - 2);
		}
		else if (style == 2)
		{
			g.setColor(skinColors[skinIndex][shade * 3 + 2]);
			g.fillRect(left + 1, top + 1, width - 2, 6);
			g.fillRect(left + 1, top + height - 7, width - 2, 6);
			g.drawRect(left + 3, top + 7, width - 7, height - 15);
		}
		// Four 10 x 7 corner pieces cut from the image's top-left, each with its own orientation.
		UiUtil.drawRotatedImage(g, image, left, top, 0, 0, 10, 7, 0);
		UiUtil.drawRotatedImage(g, image, left + width - 10, top, 0, 0, 10, 7, 4);
		UiUtil.drawRotatedImage(g, image, left, top + height - 7, 0, 0, 10, 7, 5);
		UiUtil.drawRotatedImage(g, image, left + width - 10, top + height - 7, 0, 0, 10, 7, 2);
		g.setColor(skinColors[skinIndex][6]);
		g.drawRect(left, top, width - 1, height - 1);
		g.setColor(skinColors[skinIndex][shade * 3 + 1]);
		g.drawLine(left + 1, top + 7, left + 1, top + height - 7);
		g.drawLine(left + width - 2, top + 7, left + width - 2, top + height - 7);
		g.drawLine(left + 1, top + height - 2, left + width - 2, top + height - 2);
		g.setColor(skinColors[skinIndex][shade * 3]);
		g.drawLine(left + 10, top + 1, left + width - 10, top + 1);
		g.setColor(skinColors[skinIndex][6]);
		g.drawLine(left + 10, top + 2, left + width - 10, top + 2);
		g.drawLine(left + 10, top + height - 3, left + width - 10, top + height - 3);
		g.drawLine(left + 2, top + 7, left + 2, top + height - 7);
		g.drawLine(left + width - 3, top + 7, left + width - 3, top + height - 7);
	}

	/**
	 * Draws the list in c.data for the screen's layout group: centred popups, full-screen
	 * scrolling lists, fixed-row lists, the two-column popup 31, and the login menu 186. Row taps
	 * set selected (event 1) or queue -5 (event 2).
	 */
	private static void drawListBox(Graphics g, GameCanvas c, int left, int top)
	{
		if (c.data == null)
		{
			return;
		}
		Object[] data = (Object[])c.data;
		Object[] list = (Object[])data[0];
		String[] names = (String[])list[0];
		boolean[] dimmed = (boolean[])list[1];
		int count = names.length;
		// selected wraps to the entry count before any branch reads names[selected]. A list with
		// no entries leaves this to UiUtil.wrapIndex.
		c.selected = UiUtil.wrapIndex(c.selected, count);
		switch (c.screenId)
		{
		case 1:
		case 3:
		case 12:
		case 20:
		case 38:
		case 40:
		case 44:
		case 48:
		case 49:
		case 61:
		case 64:
		case 66:
		case 74:
		case 87:
		case 92:
		case 99:
		case 127:
		case 134:
		case 142:
		case 150:
		case 155:
		case 159:
		case 164:
		case 174:
		case 206:
		case 219:
		case 222:
		case 223:
		case 227:
		case 232:
		case 234:
		case 235:
		case 242:
		case 249:
		case 250:
		case 258:
		case 263:
		case 268:
			{
				int rows = count;
				if (count > UiUtil.visibleRows)
				{
					rows = UiUtil.visibleRows;
				}
				int rowWidth;
				switch (c.screenId)
				{
				case 12:
				case 48:
				case 174:
				case 219:
				case 222:
				case 223:
				case 227:
				case 232:
				case 235:
				case 242:
					rowWidth = 122;
					drawMenuRows(g, left, top, 130, rows);
					break;
				default:
					rowWidth = 81;
					drawMenuRows(g, left, top, 89, rows);
					break;
				}
				// Every row is positioned by the width of names[0], so all names start where a
				// centred first name would.
				int textWidth = UiUtil.font.stringWidth(names[0]);
				int[] range = UiUtil.viewportRange(c.scroll, count, rows);
				for (int i = range[0]; i < range[1]; i++)
				{
					int textX = left + (rowWidth + 8 - textWidth) / 2;
					int textY = top + 7 + (i - range[0]) * (UiUtil.rowPitch - 1) + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
					boolean focused = false;
					int rowX = left + 4;
					int rowY = top + 7 + (i - range[0]) * (UiUtil.rowPitch - 1);
					if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, rowX, rowY, rowWidth, UiUtil.rowPitch - 1))
					{
						if (c.pointerEvent == 1)
						{
							c.selected = i;
							c.pointerEvent = 0;
						}
						else if (c.pointerEvent == 2)
						{
							c.pointerEvent = 0;
							MainCanvas.queuedKey = -5;
						}
					}
					if (i == c.selected)
					{
						focused = true;
						drawFrame(g, frameImages[(skinIndex << 1) + 1], rowX, rowY, rowWidth, UiUtil.rowPitch, 1, 1);
					}
					UiUtil.drawPlainOutlinedText(g, names[i], textX, textY, rowWidth, UiUtil.fontHeight, false, !dimmed[i], focused);
				}
				// releasing outside the menu closes it
				if (!UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, left, top, rowWidth + 8 + 3, rows * (UiUtil.rowPitch - 1) + 14) && c.pointerEvent == 2)
				{
					c.pointerEvent = 0;
					MainCanvas.queuedKey = -7;
				}
				// scroll wraps before the scrollbar may change it by dragging.
				c.scroll = UiUtil.wrapIndex(c.scroll, count);
				c.scroll = UiUtil.dragScrollbar(g, c, c.scroll, left + rowWidth + 8, top, 3, rows * (UiUtil.rowPitch - 1) + 14, count, rows);
				return;
			}
		case 2:
		case 5:
		case 22:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 75:
		case 88:
		case 89:
		case 111:
		case 117:
		case 118:
		case 126:
		case 128:
		case 138:
		case 147:
		case 148:
		case 149:
		case 156:
		case 187:
		case 188:
		case 195:
		case 205:
		case 210:
		case 221:
		case 226:
		case 241:
		case 256:
		case 257:
		case 267:
			{
				// With screenHeight 320 and rowPitch 20: (320 - 18 - 40 - 14) / 19 = 13 visible
				// rows.
				int visible = (UiUtil.screenHeight - 18 - (UiUtil.rowPitch << 1) - 14) / (UiUtil.rowPitch - 1);
				int rowWidth = UiUtil.screenWidth - 23;
				int[] icons = null;
				int[][] coords = null;
				int[] colors = null;
				CommandEntry npc = null;
				// Extra per-state arrays sit in fixed places. State 24 uses list[3] and data[1]
				// for the CommandEntry. State 5 uses list[2] and data[1] for the coordinates. State 257
				// uses list[2] for colours. States 2 and 147 use list[3].
				if (c.screenId == 24)
				{
					npc = (CommandEntry)data[1];
					icons = (int[])list[3];
				}
				else if (c.screenId != 2 && c.screenId != 147)
				{
					if (c.screenId == 5)
					{
						icons = (int[])list[2];
						coords = (int[][])data[1];
					}
					else if (c.screenId == 257)
					{
						colors = (int[])list[2];
					}
				}
				else
				{
					icons = (int[])list[3];
				}
				int[] range = UiUtil.viewportRange(c.scroll, count, visible);
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, 0, true);
				// The arrows on these two screens queue -3 on the left and -4 on the right.
				if (c.screenId == 156 || c.screenId == 226)
				{
					int arrowY = top + 9 + (UiUtil.rowPitch - 5) / 2;
					UiUtil.drawRotatedImage(g, arrowIcon, left + 10, arrowY, 7, 0, 7, 5, 1);
					UiUtil.drawRotatedImage(g, arrowIcon, left + UiUtil.screenWidth - 16, arrowY, 7, 0, 7, 5, 3);
					if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, 0, top + 9, 20, UiUtil.rowPitch))
					{
						if (c.pointerEvent == 2)
						{
							MainCanvas.queuedKey = -3;
							c.pointerEvent = 0;
						}
					}
					else if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, UiUtil.screenWidth - 20, top + 9, 20, UiUtil.rowPitch) && c.pointerEvent == 2)
					{
						MainCanvas.queuedKey = -4;
						c.pointerEvent = 0;
					}
				}
				if (count != 0)
				{
					for (int i = range[0]; i < range[1]; i++)
					{
						int textX = left + 10;
						int textY = top + 9 + UiUtil.rowPitch + 5 + (i - range[0]) * (UiUtil.rowPitch - 1) + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
						boolean scrolling = false;
						boolean focused = false;
						int rowY = top + 9 + UiUtil.rowPitch + 5 + (i - range[0]) * (UiUtil.rowPitch - 1);
						if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, textX, rowY, rowWidth, UiUtil.rowPitch - 1))
						{
							if (c.pointerEvent == 1)
							{
								c.selected = i;
								c.pointerEvent = 0;
							}
							else if (c.pointerEvent == 2)
							{
								c.pointerEvent = 0;
								// For screen 22, activating a row consumes the event but queues no
								// key.
								if (c.screenId != 22)
								{
									MainCanvas.queuedKey = -5;
								}
							}
						}
						if (i == c.selected)
						{
							focused = true;
							g.setColor(skinColors[skinIndex][5]);
							g.fillRect(textX, textY, rowWidth, UiUtil.fontHeight);
							if (UiUtil.font.stringWidth(names[i]) > UiUtil.screenWidth - 16)
							{
								scrolling = true;
							}
						}
						if (c.screenId != 257)
						{
							UiUtil.drawPlainOutlinedText(g, names[i], textX, textY, rowWidth, UiUtil.fontHeight, scrolling, !dimmed[i], focused);
						}
						else
						{
							UiUtil.drawColoredText(g, names[i], textX, textY, rowWidth, UiUtil.fontHeight, scrolling, !dimmed[i], colors[i]);
						}
						// For screen 2, row i uses icons[i - 1], so row 0 never gets an icon.
						if (c.screenId == 2 && i > 0)
						{
							if (icons[i - 1] == 2)
							{
								g.drawImage(CommandEntry.largeIcons[0], UiUtil.screenWidth - 20 - 10, textY + (UiUtil.rowPitch - CommandEntry.largeIcons[0].getHeight()) / 2 - 4, 0);
							}
							else if (icons[i - 1] == 0)
							{
								g.drawImage(CommandEntry.smallIcons[0], UiUtil.screenWidth - 30, textY, 0);
							}
							else if (icons[i - 1] == 1)
							{
								g.drawImage(CommandEntry.smallIcons[1], UiUtil.screenWidth - 30, textY, 0);
							}
						}
						else if (c.screenId == 24)
						{
							// For screen 24, an icon is shown only for rows whose action's first
							// Byte is 0.
							if (i < npc.actions.size() && ((Byte)((Object[])npc.actions.elementAt(i))[0]).byteValue() == 0)
							{
								if (icons[i] == 2)
								{
									g.drawImage(CommandEntry.largeIcons[0], UiUtil.screenWidth - 30, textY, 0);
								}
								else if (icons[i] == 0)
								{
									g.drawImage(CommandEntry.smallIcons[0], UiUtil.screenWidth - 30, textY, 0);
								}
								else if (icons[i] == 1)
								{
									g.drawImage(CommandEntry.smallIcons[1], UiUtil.screenWidth - 30, textY, 0);
								}
							}
						}
						else if (c.screenId == 5)
						{
							// The coordinates are drawn right-aligned in the row after the name
							// and its icon.
							String position = "(" + String.valueOf(coords[i][0]) + "," + String.valueOf(coords[i][1]) + ")";
							int positionWidth = UiUtil.font.stringWidth(position);
							if (icons[i] == 2)
							{
								g.drawImage(CommandEntry.smallIcons[2], textX + 5 + UiUtil.font.stringWidth(names[i]), textY + (UiUtil.rowPitch - CommandEntry.largeIcons[2].getHeight()) / 2 - 3, 0);
							}
							else if (icons[i] == 0)
							{
								g.drawImage(CommandEntry.smallIcons[0], textX + 5 + UiUtil.font.stringWidth(names[i]), textY + (UiUtil.rowPitch - CommandEntry.largeIcons[0].getHeight()) / 2 - 3, 0);
							}
							else if (icons[i] == 1)
							{
								g.drawImage(CommandEntry.smallIcons[1], textX + 5 + UiUtil.font.stringWidth(names[i]), textY + (UiUtil.rowPitch - CommandEntry.largeIcons[1].getHeight()) / 2 - 3, 0);
							}
							else if (icons[i] == 3)
							{
								g.drawImage(markerIcon, textX + 5 + UiUtil.font.stringWidth(names[i]), textY + UiUtil.fontHeight - 11, 0);
							}
							UiUtil.drawPlainOutlinedText(g, position, textX + rowWidth - positionWidth, textY, rowWidth, UiUtil.fontHeight, scrolling, !dimmed[i], focused);
						}
						else if ((c.screenId == 25 || c.screenId == 26 || c.screenId == 27 || c.screenId == 29 || c.screenId == 28) && (c.screenId != 27 || i >= 2) && (c.screenId != 28 || i >= 2) && (c.screenId == 25 || c.screenId == 28))
						{
							// marks the team leader
							int open = names[i].indexOf("(");
							int close = names[i].indexOf(")");
							// The marker is drawn only when the text between the first parentheses
							// equals the fixed leader text.
							if (open > 0 && close > 0 && names[i].substring(open + 1, close).equals("\u961f\u957f"))
							{
								g.drawImage(markerIcon, textX + UiUtil.font.stringWidth(names[i]), textY + UiUtil.fontHeight - 11, 0);
							}
						}
					}
					c.scroll = UiUtil.wrapIndex(c.scroll, count);
					c.scroll = UiUtil.dragScrollbar(g, c, c.scroll, UiUtil.screenWidth - 12, 9 + UiUtil.rowPitch + 7, 3, UiUtil.screenHeight - 18 - (UiUtil.rowPitch << 1) - 14, count, visible);
					return;
				}
				break;
			}
		case 4:
		case 6:
		case 7:
		case 9:
		case 17:
		case 68:
		case 69:
		case 71:
		case 72:
		case 136:
		case 137:
		case 140:
		case 141:
		case 145:
		case 146:
		case 238:
		case 270:
		case 271:
			{
				// The same 13 rows as the example above, but drawPanel draws a frame for each row.
				int areaHeight = UiUtil.screenHeight - 18 - (UiUtil.rowPitch << 1) - 10;
				int rows = areaHeight / (UiUtil.rowPitch - 1);
				int rowWidth = UiUtil.screenWidth - 16;
				int[] range = UiUtil.viewportRange(c.scroll, count, rows);
				drawPanel(g, c, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, rows, true);
				if (count != 0)
				{
					for (int i = range[0]; i < range[1]; i++)
					{
						int textX = left + 16;
						int textY = top + 9 + UiUtil.rowPitch + 5 + (areaHeight - rows * (UiUtil.rowPitch - 1)) / 2 + (i - range[0]) * (UiUtil.rowPitch - 1) + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
						boolean scrolling = false;
						boolean focused = false;
						int rowX = left + 4;
						int rowY = top + 9 + UiUtil.rowPitch + 5 + (areaHeight - rows * (UiUtil.rowPitch - 1)) / 2 + (i - range[0]) * (UiUtil.rowPitch - 1);
						if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, rowX, rowY, UiUtil.screenWidth - 8, UiUtil.rowPitch - 1))
						{
							if (c.pointerEvent == 1)
							{
								c.selected = i;
								c.pointerEvent = 0;
							}
							else if (c.pointerEvent == 2)
							{
								c.pointerEvent = 0;
								MainCanvas.queuedKey = -5;
							}
						}
						if (i == c.selected)
						{
							focused = true;
							drawFrame(g, frameImages[(skinIndex << 1) + 1], rowX, top + 9 + UiUtil.rowPitch + 5 + (areaHeight - rows * (UiUtil.rowPitch - 1)) / 2 + (i - range[0]) * (UiUtil.rowPitch - 1), UiUtil.screenWidth - 8, UiUtil.rowPitch, 1, 1);
							if (UiUtil.font.stringWidth(names[i]) > UiUtil.screenWidth - 8)
							{
								scrolling = true;
							}
						}
						// Screen 4 uses drawOutlinedText. The others use the plain variant.
						if (c.screenId == 4)
						{
							UiUtil.drawOutlinedText(g, names[i], textX, textY, rowWidth, UiUtil.fontHeight, scrolling, !dimmed[i], focused);
						}
						else
						{
							UiUtil.drawPlainOutlinedText(g, names[i], textX, textY, rowWidth, UiUtil.fontHeight, scrolling, !dimmed[i], focused);
						}
					}
					// These lists draw no scrollbar, and scroll only wraps into range.
					c.scroll = UiUtil.wrapIndex(c.scroll, count);
				}
				break;
			}
		case 31:
			{
				int rows = count;
				if (count > UiUtil.visibleRows)
				{
					rows = UiUtil.visibleRows;
				}
				int textWidth = UiUtil.font.stringWidth(names[0]);
				int boxWidth = 130;
				if ((textWidth << 1) + 40 > 130)
				{
					boxWidth = (textWidth << 1) + 40;
				}
				drawPanelFrame(g, panelFrameImage, left - 4, top - 9, boxWidth + 8, rows * (UiUtil.rowPitch - 1) + 18 + 14, true);
				drawMenuFrame(g, frameImages[skinIndex << 1], left, top, boxWidth, rows, UiUtil.rowPitch - 1, 2);
				for (int i = 0; i < rows; i++)
				{
					drawFrame(g, frameImages[skinIndex << 1], left + 4, top + 7 + i * (UiUtil.rowPitch - 1), boxWidth - 8, UiUtil.rowPitch, 0, 1);
				}
				boxWidth -= 8;
				// two columns of entries
				for (int i = 0; i < count; i++)
				{
					// Entry i goes to column i / rows and row i % rows. With 6 entries and
					// visibleRows 4, entries 0 to 3 fill the left column and 4 and 5 the right.
					int textX = left + (boxWidth / 2 - textWidth) / 2 + i / rows * boxWidth / 2;
					int textY = top + 7 + i % rows * (UiUtil.rowPitch - 1) + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
					boolean focused = false;
					int cellX = left + 4 + i / rows * boxWidth / 2;
					int cellY = top + 7 + i % rows * (UiUtil.rowPitch - 1);
					if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, cellX, cellY, boxWidth / 2, UiUtil.rowPitch - 1))
					{
						if (c.pointerEvent == 1)
						{
							c.selected = i;
							c.pointerEvent = 0;
						}
						else if (c.pointerEvent == 2)
						{
							c.pointerEvent = 0;
							MainCanvas.queuedKey = -5;
						}
					}
					if (i == c.selected)
					{
						focused = true;
						drawFrame(g, frameImages[(skinIndex << 1) + 1], left + 4 + i / rows * boxWidth / 2, top + 7 + i % rows * (UiUtil.rowPitch - 1), boxWidth / 2, UiUtil.rowPitch, 1, 1);
					}
					UiUtil.drawPlainOutlinedText(g, names[i], textX, textY, boxWidth / 2, UiUtil.fontHeight, false, !dimmed[i], focused);
				}
				// A release outside the box queues -7.
				if (!UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, left, top, boxWidth, rows * (UiUtil.rowPitch - 1)) && c.pointerEvent == 2)
				{
					c.pointerEvent = 0;
					MainCanvas.queuedKey = -7;
					return;
				}
				break;
			}
		case 186:
			{
				g.setColor(0);
				g.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
				// All six login images must be loaded. Otherwise the plain text menu below is
				// used.
				if (loginImages != null && loginImages[0] != null && loginImages[1] != null && loginImages[2] != null && loginImages[3] != null && loginImages[4] != null && loginImages[5] != null)
				{
					if (loginImages != null)
					{
						// The option image holds six frames stacked vertically.
						int optionHeight = loginImages[5].getHeight() / 6;
						c.selected = UiUtil.wrapIndex(c.selected, count);
						int logoY = top + (UiUtil.screenHeight - loginImages[0].getHeight() - optionHeight - loginImages[4].getHeight() - 8) / 3;
						int logoX = left + (UiUtil.screenWidth - loginImages[0].getWidth()) / 2;
						g.drawImage(loginImages[0], logoX, logoY, 0);
						int footerX = left + (UiUtil.screenWidth - loginImages[4].getWidth()) / 2;
						int footerY = UiUtil.screenHeight - loginImages[4].getHeight() - 8;
						g.drawImage(loginImages[4], footerX, footerY, 0);
						int plateX = left + (UiUtil.screenWidth - loginImages[3].getWidth()) / 2;
						int plateY = (logoY << 1) + loginImages[0].getHeight() + optionHeight;
						g.drawImage(loginImages[3], plateX, plateY, 0);
						int optionX = left + (UiUtil.screenWidth - loginImages[5].getWidth()) / 2;
						int optionY = plateY + (loginImages[3].getHeight() - optionHeight);
						int optionFrame = 0;
						// With selected 0, the frame depends on the text of names[0]. Otherwise it
						// is selected + 1, so selected 2 shows frame 3.
						if (c.selected == 0)
						{
							if (names[0].equals("\u6ce8\u518c\u8d26\u53f7"))
							{
								optionFrame = 0;
							}
							else if (names[0].equals("\u5feb\u901f\u767b\u5165"))
							{
								optionFrame = 1;
							}
						}
						else
						{
							optionFrame = c.selected + 1;
						}
						UiUtil.drawRotatedImage(g, loginImages[5], optionX, optionY, 0, optionFrame * optionHeight, loginImages[5].getWidth(), optionHeight, 0);
						if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, optionX, optionY, loginImages[5].getWidth(), optionHeight) && c.pointerEvent == 2)
						{
							c.pointerEvent = 0;
							MainCanvas.queuedKey = -5;
						}
						int arrowBaseX = left + (UiUtil.screenWidth - loginImages[3].getWidth()) / 2;
						UiUtil.drawRotatedImage(g, loginArrow, arrowBaseX + 17 - loginArrow.getWidth(), optionY + 4, 0, 0, loginArrow.getWidth(), loginArrow.getHeight(), 4);
						g.drawImage(loginArrow, arrowBaseX + loginImages[3].getWidth() - 17, optionY + 4, 0);
						// Event 1 on the left arrow steps selected back, and on the right arrow
						// steps it forward. The wrap at the top of the method brings it into
						// range.
						if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, arrowBaseX + 17 - loginArrow.getWidth(), optionY, loginArrow.getWidth(), UiUtil.rowPitch))
						{
							if (c.pointerEvent == 1)
							{
								c.pointerEvent = 0;
								c.selected--;
								return;
							}
							break;
						}
						if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, arrowBaseX + loginImages[3].getWidth() - 17, optionY, loginArrow.getWidth(), UiUtil.rowPitch) && c.pointerEvent == 1)
						{
							c.pointerEvent = 0;
							c.selected++;
							return;
						}
					}
					break;
				}
				// text menu when the login images are missing
				int textWidth = UiUtil.font.stringWidth(names[0]);
				for (int i = 0; i < count; i++)
				{
					int textX = left + (UiUtil.screenWidth - textWidth) / 2;
					// The text entries are centred vertically, rowPitch apart.
					int textY = top + (UiUtil.screenHeight - UiUtil.rowPitch * count) / 2 + UiUtil.rowPitch * i;
					boolean focused = false;
					if (UiUtil.rectsIntersect(c.pointerX, c.pointerY, 1, 1, textX, textY, textWidth, UiUtil.rowPitch))
					{
						if (c.pointerEvent == 1)
						{
							c.selected = i;
							c.pointerEvent = 0;
						}
						else if (c.pointerEvent == 2)
						{
							c.pointerEvent = 0;
							MainCanvas.queuedKey = -5;
						}
					}
					if (i == c.selected)
					{
						focused = true;
					}
					UiUtil.drawPlainOutlinedText(g, names[i], textX, textY, textWidth, UiUtil.rowPitch, false, !dimmed[i], focused);
				}
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Only the first opaque screen from the top and the top screen itself are painted.
	 */
	static void paintAll(Graphics g)
	{
		GameCanvas screen = gameCanvas;
		// paints the first opaque screen of the stack
		while (screen != null)
		{
			if (!screen.opaque)
			{
				screen = screen.parent;
				continue;
			}
			paintScreen(g, screen);
			// In game state 4, a screen other than the map also gets the map drawn over it through
			// drawMap with false.
			if (MainCanvas.gameState == 4)
			{
				if (screen.screenId != 0)
				{
					Wine.gameCanvas.drawMap(g, screen, MainCanvas.currentMap, false);
				}
				// red border blinks on low health
				if (Role.lowHpWarning && (screen.screenId != 0 || MainCanvas.localPlayer.currentHp < MainCanvas.localPlayer.maxHp / 10) && MainCanvas.tickCounter % 3L == 0L)
				{
					// With lowHpWarning set, the border blinks on every third tick over any
					// non-map screen. On the map screen it blinks only below a tenth of maxHp, so
					// with maxHp 500 the threshold is 50.
					g.setColor(16711680);
					g.drawRect(0, 0, UiUtil.screenWidth - 1, UiUtil.screenHeight - 1);
				}
			}
			break;
		}
		// The top screen is painted last, over the opaque one, unless it is the screen already
		// painted.
		if (gameCanvas != null && !gameCanvas.equals(screen))
		{
			paintScreen(g, gameCanvas);
		}
	}
}
