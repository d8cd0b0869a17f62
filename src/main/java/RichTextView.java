/*
 * Lays out marked-up text as display rows and draws them as a scrollable, selectable list.
 * wrapText splits the source text at line breaks and then into rows that fit the width. It stores
 * each row string in lines and records each tag that becomes an on-screen object in objs, with its
 * row, its place in the row, its x offset and its width. paint draws the visible rows through
 * EmotePickerCanvas.drawRichText, carries the text color over from earlier rows, handles pointer
 * input and draws a scroll bar, while the select and scroll methods move the selection by keys.
 * dropFirstLine removes the top row and keeps objs and the selection in step. A marquee mode, fed
 * by appendLine and drawn by paintFirstLine, stores {text, color} arrays in lines instead of
 * strings, so the two modes cast entries differently and cannot share one view's rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RichTextView {

	/**
	 * Step counter for paintFirstLine; it goes back to 0 and the first entry is dropped once it
	 * reaches maxMarqueeOffset.
	 */
	int marqueeOffset;
	private int maxMarqueeOffset;
	/**
	 * Row height in pixels, shared by every instance because it is static; the constructor sets it
	 * to the font height plus 4.
	 */
	static int textH = 20;
	int left;
	int top;
	int width;
	int h; // 区域总高度(画背景用)
	/**
	 * Number of whole rows that fit in the height passed to the constructor or setBounds.
	 */
	int itemNum;
	/**
	 * Index into lines of the highlighted row; keyboard and pointer selection both move it.
	 */
	int selectedLine;
	/**
	 * First argument to UiUtil.viewportRange in paint, which picks the rows to draw; most
	 * selection changes set it to selectedLine.
	 */
	int scrollOffset;
	/**
	 * selectIndex is the objs index of the framed object, selectBase is the objs index of the
	 * first object on the selected row, and selectOffset is the step from base to index, kept in
	 * range by the segment methods.
	 */
	int selectOffset;
	int selectIndex;
	int selectBase;
	/**
	 * trimToLimit drops rows from the top until no more than this many remain, except in
	 * autoScroll views.
	 */
	int maxItems = 40;
	int _lastColor = 16777215;
	/**
	 * Color for row 0 that dropFirstLine takes from the last 颜色 tag of a removed row; -1 means
	 * none, and paint then uses its built-in color.
	 */
	private int _defaultColor = -1;
	/**
	 * When false, paint draws no row highlight or object frame and both pointer handlers return at
	 * once.
	 */
	boolean select = true;
	/**
	 * Chat-style mode: paint shows one extra row, advances scrollPixel and drops the top row
	 * itself, and trimToLimit does not trim.
	 */
	boolean autoScroll;
	/**
	 * Role data of the last type 7 object removed with a top row; activateSelected uses it when
	 * the selected row lies above every remaining role object.
	 */
	private DataStore lastRole;
	private String srcText = null;
	Vector lines = new Vector();
	private Vector lineObjs = new Vector(); // 暂存一行数据里面的各图元信息和 tag 数据
	// 每项: { int[] {类型, 行号, 行内序号, x, 宽度, 该行图元数}, tag 数据 }
	Vector objs = new Vector();
	int scrollPixel = 0;
	/**
	 * Starts as a private canvas; focus() swaps in GameAssets.gameCanvas, and while a dialog is
	 * active paint handles pointer input only if this is MainCanvas.pointerState.
	 */
	GameCanvas pointer = new GameCanvas();
	/**
	 * Cleared while trimToLimit drops rows, so selectNext, selectPrevious and the segment methods
	 * do nothing during it.
	 */
	private boolean navEnabled = true;

	RichTextView(int left, int top, int width, int height) {
		// Sets the font shared through UiUtil: MIDP proportional face, plain style, small size.
		UiUtil.font = Font.getFont(64, 0, 8);
		textH = UiUtil.fontHeight + 4;
		itemNum = height / textH;
		this.left = left;
		this.top = top;
		this.width = width;
		// A height below one row still gets one row of background, unlike in setBounds where h
		// becomes 0.
		if (itemNum == 0) {
			h = textH;
		} else {
			h = itemNum * textH;
		}

		srcText = "";
		// Wrapping the empty text adds no rows; it only clears srcText and runs trimToLimit.
		wrapText(width);
	}

	/**
	 * Rows already in lines are not rewrapped to the new width, and top is not used to recompute
	 * textH.
	 */
	final void setBounds(int left, int top, int width, int height) {
		itemNum = height / textH;
		this.left = left;
		this.width = width;
		this.top = top;
		h = itemNum * textH;
	}

	/**
	 * Appends rows to lines without clearing it, so rows from earlier calls stay above the new
	 * ones.
	 */
	private void wrapText(int maxWidth) {
		try {
			String text = srcText;
			Vector out = lines;
			int start = 0;
			int next = 0;
			if (text != null) {
				// Example "ab\r\ncd": the first pass finds the break at 3, drops the '\r' so "ab"
				// is cut, and next++ moves past the break to 4; the second pass finds no break, so
				// next is 6 and "cd" is cut.
				for (; start < text.length(); start = next) {
					int lineEnd = text.indexOf('\n', next);
					next = lineEnd;
					if (lineEnd == -1) {
						next = lineEnd = text.length();
					}

					// This checks the character before next, so a '\r' at the very end of the text
					// is dropped too.
					if (next > 0 && text.charAt(next - 1) == '\r') {
						lineEnd--;
					}

					if (start < lineEnd) {
						String rest = text.substring(start, lineEnd);
						while (rest.length() > 0) {
							String line = rest;
							lineObjs.removeAllElements();
							int charW = UiUtil.cjkCharWidth;
							String head;
							String tail;
							// With tags, text before the first '<' is measured in one call; if
							// that prefix alone is wider than the row, scanning starts again from
							// index 0 one character at a time.
							if (line.indexOf("<") >= 0) {
								int tagStart = line.indexOf("<");
								int prefixWidth = UiUtil.font.stringWidth(line.substring(0, tagStart));
								int x = prefixWidth;
								if (prefixWidth > maxWidth) {
									x = 0;
									tagStart = 0;
								}

								int pos;
								// The next character is assumed to be as wide as a CJK character,
								// so scanning stops while at least that much space is still free.
								for (pos = tagStart; x + charW < maxWidth && pos < line.length(); pos++) {
									int tagEnd;
									// A '<' counts as a tag only if a '>' follows; otherwise it is
									// measured as a plain character. The tag name is the two
									// characters after '<'.
									if (line.substring(pos, pos + 1).equals("<")
											&& (tagEnd = line.indexOf(">", pos + 1)) > 0) {
										if (pos + 3 < line.length()) {
											String tag = line.substring(pos + 1, pos + 3);
											// Content before 数量 is the id; this records a 20 px
											// type 0 object, and breaking here leaves pos on the
											// '<' so the tag opens the next row.
											if (tag.equals("物品")) {
												int itemId = Integer.parseInt(
														line.substring(pos + 3, line.indexOf("数量", pos + 3)));
												if (x + 20 >= maxWidth) {
													break;
												}

												lineObjs.addElement(new Object[] { new int[] { x, 20, 0 },
														new Integer(itemId) });
												x += 20;
											} else if (tag.equals("交换")) {
												int countPos = line.indexOf("数量", pos + 3);
												String idText = line.substring(pos + 3, countPos);
												if (x + 20 >= maxWidth) {
													break;
												}

												if (!idText.equals("")) {
													int itemId = Integer.parseInt(line.substring(pos + 3, countPos));
													lineObjs.addElement(new Object[] { new int[] { x, 20, 0 },
															new Integer(itemId) });
												}

												x += 20;
											} else if (tag.equals("图片")) {
												int imageId = Integer.parseInt(
														line.substring(pos + 3, line.indexOf(",", pos + 3)));
												if (x + 20 >= maxWidth) {
													break;
												}

												lineObjs.addElement(new Object[] { new int[] { x, 20, 18 },
														new Integer(imageId) });
												x += 20;
											} else if (tag.equals("商品")) {
												int countPos = line.indexOf("数量", pos + 4);
												String kind = line.substring(pos + 3, pos + 4);
												int goodsId = Integer.parseInt(line.substring(pos + 4, countPos));
												if (x + 20 >= maxWidth) {
													break;
												}

												lineObjs.addElement(new Object[] { new int[] { x, 20, 6 },
														new Object[] { kind, new Integer(goodsId) } });
												x += 20;
											} else if (tag.equals("图标")) {
												x += 20;
											} else if (tag.equals("网址")) {
												String url = line.substring(pos + 3, tagEnd);
												int urlWidth = UiUtil.font.stringWidth(url);
												if (pos > 0 && x + urlWidth >= maxWidth) {
													break;
												}

												lineObjs.addElement(new Object[] { new int[] { x, urlWidth, 1 }, url });
												x += urlWidth;
											} else if (tag.endsWith("角色")) {
												int comma = line.indexOf(",", pos + 3);
												String roleName = line.substring(pos + 3, comma);
												int nameWidth = UiUtil.font.stringWidth(roleName);
												if (pos > 0 && x + nameWidth >= maxWidth) {
													break;
												}

												int roleId = Integer.parseInt(line.substring(comma + 1, tagEnd));
												lineObjs.addElement(new Object[] { new int[] { x, nameWidth, 7 },
														new Object[] { new Integer(roleId), roleName } });
												x += nameWidth;
											} else if (tag.equals("确定")) {
												// Trailing digits are stripped only to get the
												// caption whose width is measured; the stored data
												// keeps the full text. "OK12" measures "OK", while
												// "12" strips to "" and the width of the tag name 确定
												// is used instead.
												String label = line.substring(pos + 3, tagEnd);
												if (!label.equals("")) {
													// 去掉结尾的数字后作为按钮文字
													int len = label.length();
													char c = label.charAt(len - 1);
													while (c >= '0' && c <= '9') {
														len--;
														if (len - 1 >= 0) {
															c = label.charAt(len - 1);
															continue;
														}
														c = '\0';
													}

													String caption = label.substring(0, len);
													if (!caption.equals("")) {
														tag = caption;
													}
												}

												int labelWidth = UiUtil.font.stringWidth(tag);
												if (pos > 0 && x + labelWidth >= maxWidth) {
													break;
												}

												lineObjs.addElement(new Object[] { new int[] { x, labelWidth, 3 }, label });
												x += labelWidth;
											} else if (tag.equals("寻路")) {
												// Content is "label,map,x,y"; the label sets the
												// width and the data is {map, x, y}.
												String args = line.substring(pos + 3, tagEnd);
												int comma1 = args.indexOf(",");
												String label = args.substring(0, comma1);
												int comma2 = args.indexOf(",", comma1 + 1);
												int mapId = Integer.parseInt(args.substring(comma1 + 1, comma2));
												int comma3 = args.indexOf(",", comma2 + 1);
												int destX = Integer.parseInt(args.substring(comma2 + 1, comma3));
												int destY = Integer.parseInt(args.substring(comma3 + 1, args.length()));
												int labelWidth = UiUtil.font.stringWidth(label);
												if (pos > 0 && x + labelWidth >= maxWidth) {
													break;
												}

												lineObjs.addElement(new Object[] { new int[] { x, labelWidth, 4 },
														new int[] { mapId, destX, destY } });
												x += labelWidth;
											} else if (!tag.equals("数量") && !tag.equals("差值")) {
												if (tag.equals("金钱")) {
													// Takes 9 px per content character and records no
													// object.
													x += 9 * line.substring(pos + 3, tagEnd).length();
												} else if (tag.equals("验证")) {
													x += 100;
												} else if (tag.equals("输入")) {
													// The fit check uses 100 px but the field advances x
													// by 102; if the content starts with 物品, a 20 px
													// type 0 object is also recorded 2 px inside the
													// field.
													if (pos > 0 && x + 100 >= maxWidth) {
														break;
													}

													lineObjs.addElement(new Object[] { new int[] { x, 102, 2 }, null });
													if (pos + 5 < tagEnd
															&& line.substring(pos + 3, pos + 5).equals("物品")) {
														int itemId = Integer.parseInt(
																line.substring(pos + 5, line.indexOf("数量", pos + 5)));
														lineObjs.addElement(new Object[] { new int[] { x + 2, 20, 0 },
																new Integer(itemId) });
													}

													x += 102;
												} else if (tag.equals("包裹")) {
													if (x + 20 >= maxWidth) {
														break;
													}

													lineObjs.addElement(new Object[] { new int[] { x, 20, 5 }, null });
													x += 20;
												} else if (tag.equals("间隔")) {
													// 间隔 adds a pixel gap, while 定位 sets x absolutely
													// and can move it back.
													x += Integer.parseInt(line.substring(pos + 3, tagEnd));
												} else if (tag.equals("定位")) {
													x = Integer.parseInt(line.substring(pos + 3, tagEnd));
												} else if (tag.equals("增效")) {
													x += 16;
												} else if (!tag.equals("颜色")) {
													if (tag.equals("选择")) {
														// Records a 10 px wide type 17 object but advances x
														// by 20; 选1 below does the same with type 20.
														int choice = Integer.parseInt(line.substring(pos + 3, tagEnd));
														lineObjs.addElement(new Object[] { new int[] { x, 10, 17 },
																new Integer(choice) });
														x += 20;
													} else if (tag.equals("选1")) {
														int choice = Integer.parseInt(line.substring(pos + 3, tagEnd));
														lineObjs.addElement(new Object[] { new int[] { x, 10, 20 },
																new Integer(choice) });
														x += 20;
													} else if (tag.equals("自己")) {
														x += UiUtil.font.stringWidth(MainCanvas.localPlayer.roleName);
													} else if (tag.equals("表情")) {
														x += 20;
													}
												}
											} else {
												// pos then points at '>' and the loop's pos++ moves
												// past it.
												x += 4 * line.substring(pos + 3, tagEnd).length();
											}
										}

										// pos still points at the '<', so a tag that overflows the
										// row moves whole to the next line. A tag that starts the
										// row (pos 0) stays on it, however wide, so that each row
										// takes something.
										if (pos > 0 && x > maxWidth) {
											break;
										}

										pos = tagEnd;
									} else {
										x += UiUtil.font.charWidth(line.charAt(pos));
									}
								}

								// head is the scanned part of the row; tail is what remains and is
								// wrapped on the next pass of the while loop.
								head = line.substring(0, pos);
								tail = line.substring(pos, line.length());
							} else if (UiUtil.font.stringWidth(line) <= maxWidth) {
								head = line;
								tail = "";
							} else {
								// Starts with as many characters as fit at CJK width, then adds
								// characters while the row stays under maxWidth; with maxWidth 100
								// and a CJK width of 12 it starts with 8.
								int cut = maxWidth / charW;
								for (head = line.substring(0, cut); cut < line.length()
										&& UiUtil.font.stringWidth(head)
												+ UiUtil.font.charWidth(line.charAt(cut)) < maxWidth; cut++) {
									head += line.charAt(cut);
								}

								tail = line.substring(cut, line.length());
							}

							rest = tail;

							// Each object is recorded with out.size(), the index that head is
							// about to take, so this must run before head is added. n is the
							// object's position within the line, and lineObjs.size() is the number of
							// objects on that line.
							for (int n = 0; n < lineObjs.size(); n++) {
								Object[] entry = (Object[]) lineObjs.elementAt(n);
								int[] info = (int[]) entry[0];
								objs.addElement(new Object[] {
										new int[] { info[2], out.size(), n, info[0], info[1], lineObjs.size() },
										entry[1] });
							}

							out.addElement(head);
						}
					} else {
						// An empty source line becomes an empty row.
						out.addElement("");
					}

					next++;
				}
			}
		} catch (Exception e) {
			// 格式错误的标记只会让换行提前结束
		}

		// The source text is consumed; setText or setColoredText must supply it again.
		srcText = null;
		trimToLimit(true);
	}

	/**
	 * Splits the text the same way as wrapText but joins the lines with no separator; each empty
	 * line becomes two spaces, so "a\n\nb" gives "a  b" and a trailing '\n' adds nothing.
	 */
	static String joinLines(String text) {
		String result = "";
		int start = 0;
		int next = 0;
		if (text != null) {
			for (; start < text.length(); start = next) {
				int lineEnd = text.indexOf('\n', next);
				next = lineEnd;
				if (lineEnd == -1) {
					next = lineEnd = text.length();
				}

				if (next > 0 && text.charAt(next - 1) == '\r') {
					lineEnd--;
				}

				if (start < lineEnd) {
					result = result + text.substring(start, lineEnd);
				} else {
					result = result + "  ";
				}

				next++;
			}
		}

		return result;
	}

	/**
	 * Returns early when there are no rows, before any pointer handling or scroll bar.
	 */
	final void paint(Graphics g, boolean withFrame) {
		if (withFrame) {
			ScreenPainter.drawMenuFrame(g, GameAssets.frameImages[GameAssets.skinIndex << 1], left - 4, top - 7, width + 12,
					itemNum, textH, 2);
		}

		if (lines.isEmpty()) {
			return;
		}

		int size = lines.size();
		// range is used as [first row, end row) in the drawing loop below.
		int[] range = UiUtil.viewportRange(scrollOffset, size, itemNum);
		// 消息在flash中
		if (autoScroll) {
			range = UiUtil.viewportRange(scrollOffset, size, itemNum + 1);
		}

		// Wrapped rows keep only the color tags written in them, so the first visible row is given
		// the color of the last 颜色 tag in the nearest earlier row that has one.
		int color = 16777215;
		if (range[0] > 0) {
			// 向上查找最近一次设置的颜色
			int found = 16777215;
			for (int n = range[0] - 1; n >= 0; n--) {
				String text = (String) lines.elementAt(n);
				int idx = text.indexOf("<颜色");
				int last = idx;
				if (idx != -1) {
					// After 20 further searches in one row it queues an error dialog and uses the
					// last tag found so far.
					int guard = 0;
					while (idx >= 0) {
						if (++guard > 20) {
							MainCanvas.enqueueDialog(-1, 1, "setColor error while break;", -1);
							break;
						}

						if ((idx = text.indexOf("<颜色", idx + 3)) >= 0) {
							last = idx;
						}
					}

					if (last >= 0) {
						found = Integer.parseInt(text.substring(last + 3, text.indexOf(">", last + 3)), 16);
						break;
					}
				} else if (n == 0 && _defaultColor >= 0) {
					found = _defaultColor;
				}
			}

			color = found;
		} else if (range[0] == 0 && _defaultColor >= 0) {
			color = _defaultColor;
		}

		for (int n = range[0]; n < range[1]; n++) {
			if (n >= lines.size()) {
				return;
			}

			String text = (String) lines.elementAt(n);
			// Only the first visible row gets the color prefix; later rows are drawn as stored.
			if (n == range[0]) {
				text = new StringBuffer("<颜色").append(Integer.toHexString(color)).append(">").append(text)
						.toString();
			}

			if (select && n == selectedLine) {
				g.setColor(GameAssets.skinColors[GameAssets.skinIndex][5]);
				g.fillRect(left, top + (n - range[0]) * textH, width, textH);
			}

			EmotePickerCanvas.drawRichText(g, text, left, top + (n - range[0]) * textH, this, autoScroll);
		}

		// With more rows than GameAssets.chatLineCount, scrollPixel climbs 2 per paint; with textH
		// 20 it reaches 20, and on the next paint it resets and the top row is dropped, keeping
		// its color.
		if (autoScroll) {
			if (lines.size() > GameAssets.chatLineCount) {
				if (scrollPixel + 2 <= textH) {
					scrollPixel += 2;
				} else {
					scrollPixel = 0;
					dropFirstLine(true);
				}
			} else {
				scrollPixel = 0;
			}
		}

		// Rows with objects use handleSelect and plain rows use handleTouch; while a dialog is
		// active only the view holding MainCanvas.pointerState reacts.
		if (!objs.isEmpty()) {
			if (MainCanvas.dialogActive) {
				if (pointer == MainCanvas.pointerState) {
					handleSelect(MainCanvas.pointerState, range[0]);
				}
			} else {
				handleSelect(pointer, range[0]);
			}

			selectIndex = UiUtil.clampIndex(selectIndex, objs.size());
			int[] info = (int[]) ((Object[]) objs.elementAt(selectIndex))[0];
			// Blinks on even ticks, and only when the framed object is on the selected row and
			// that row lies fully inside the area.
			if (info[1] == selectedLine && select && MainCanvas.tickCounter % 2L == 0L) {
				g.setColor(16774656);
				int boxX = left + info[3];
				int boxY = top + (info[1] - range[0]) * textH;
				if (boxY + textH <= top + h && boxY >= top) {
					// Types 0, 5, 6 and 18 are the 20 px icon entries, framed 16 px wide; the
					// others use their recorded width.
					if (info[0] != 0 && info[0] != 5 && info[0] != 6 && info[0] != 18) {
						UiUtil.drawCornerFrame(g, boxX, boxY, info[4], textH, 16776960);
					} else {
						UiUtil.drawCornerFrame(g, boxX, boxY, 16, textH, 16776960);
					}
				}
			}
		} else if (MainCanvas.dialogActive) {
			if (pointer == MainCanvas.pointerState) {
				handleTouch(MainCanvas.pointerState, range[0]);
			}
		} else {
			handleTouch(pointer, range[0]);
		}

		// 滚动条
		int barX = left + width;
		int barY = top;
		int barH = h;
		int total = lines.size();
		if (total > itemNum) {
			// Integer division: with barH 100, total 8 and itemNum 5, barH/total is 12 and the
			// thumb is 100 - 36 = 64 px, at least 5.
			int thumbH = barH - barH / total * (total - itemNum);
			if (thumbH <= 4) {
				thumbH = 5;
			}

			int thumbY;
			// With itemNum 5 the thumb stays at 0 for scrollOffset 0 to 1, moves 12 px per row
			// after that, and from offset 6 stays at 36, so its end lands at 100.
			if (scrollOffset < itemNum / 2) {
				thumbY = 0;
			} else if (scrollOffset < total - itemNum / 2) {
				thumbY = (scrollOffset - itemNum / 2) * (barH / total);
			} else {
				thumbY = (total - itemNum) * (barH / total);
			}

			g.setColor(GameAssets.skinColors[GameAssets.skinIndex][2]);
			g.fillRect(barX, barY, 3, barH);
			g.setColor(0);
			g.fillRect(barX, barY, 1, 1);
			g.fillRect(barX + 2, barY, 1, 1);
			g.fillRect(barX, barY + barH - 1, 1, 1);
			g.fillRect(barX + 2, barY + barH - 1, 1, 1);
			g.setColor(13628549);
			g.drawLine(barX + 1, barY + thumbY + 1, barX + 1, barY + thumbY + thumbH - 1);
			g.setColor(8824130);
			g.drawLine(barX, barY + thumbY + 2, barX, barY + thumbY + thumbH - 2);
			g.drawLine(barX + 2, barY + thumbY + 2, barX + 2, barY + thumbY + thumbH - 2);
			g.fillRect(barX + 1, barY + thumbY, 1, 1);
			g.fillRect(barX + 1, barY + thumbY + thumbH - 1, 1, 1);
			g.setColor(5201723);
			g.fillRect(barX, barY + thumbY + 1, 1, 1);
			g.fillRect(barX + 2, barY + thumbY + 1, 1, 1);
			g.fillRect(barX, barY + thumbY + thumbH - 2, 1, 1);
			g.fillRect(barX + 2, barY + thumbY + thumbH - 2, 1, 1);
			int belowH = barH - thumbH - thumbY;
			int touchX = GameAssets.gameCanvas.pointerX;
			int touchY = GameAssets.gameCanvas.pointerY;
			int touchState = GameAssets.gameCanvas.pointerEvent;
			if (MainCanvas.dialogActive) {
				touchX = MainCanvas.pointerState.pointerX;
				touchY = MainCanvas.pointerState.pointerY;
				touchState = MainCanvas.pointerState.pointerEvent;
			}

			// Hit areas start 20 px left of the bar and are 32 px wide. Event 1 on the thumb jumps
			// to the row under the pointer; event 2 above or below it moves one row.
			if (UiUtil.rectsIntersect(touchX, touchY, 1, 1, barX - 20, barY + thumbY, 32, thumbH)) {
				if (touchState == 1) {
					// The event is reset to 0 so later code reading the same canvas does not act
					// on it again.
					if (MainCanvas.dialogActive) {
						MainCanvas.pointerState.pointerEvent = 0;
					} else {
						GameAssets.gameCanvas.pointerEvent = 0;
					}

					// Example with barH 100, thumbH 64, total 8, itemNum 5 and the pointer 50 px
					// down: (50 - 1 - 32) * 8 / 100 + 2 gives 3.
					int target = (touchY - barY - 1 - thumbH / 2) * total / barH + itemNum / 2;
					if (target < 0) {
						target = 0;
					} else if (target > total - 1) {
						target = total - 1;
					}

					scrollOffset = target;
					return;
				}
			} else if (UiUtil.rectsIntersect(touchX, touchY, 1, 1, barX - 20, barY, 32, thumbY)) {
				if (touchState == 2) {
					if (MainCanvas.dialogActive) {
						MainCanvas.pointerState.pointerEvent = 0;
					} else {
						GameAssets.gameCanvas.pointerEvent = 0;
					}

					scrollOffset = UiUtil.clampToViewport(scrollOffset, total, itemNum, -1);
					return;
				}
			} else if (UiUtil.rectsIntersect(touchX, touchY, 1, 1, barX - 20, barY + thumbY + thumbH, 32, belowH)
					&& touchState == 2) {
				if (MainCanvas.dialogActive) {
					MainCanvas.pointerState.pointerEvent = 0;
				} else {
					GameAssets.gameCanvas.pointerEvent = 0;
				}

				scrollOffset = UiUtil.clampToViewport(scrollOffset, total, itemNum, 1);
			}
		}
	}

	/**
	 * For views without objects: event 1 highlights the row under the pointer, and event 2 inside
	 * the area sends key code -5 to Wine.gameCanvas.
	 */
	private void handleTouch(GameCanvas p, int firstLine) {
		if (!select) {
			return;
		}

		if (UiUtil.rectsIntersect(p.pointerX, p.pointerY, 1, 1, left, top, width - 10, h)) {
			if (p.pointerEvent == 1) {
				// Example: top 40, textH 20 and pointer y 95 give row 2 past firstLine.
				selectedLine = (p.pointerY - top) / textH + firstLine;
				p.pointerEvent = 0;
				return;
			}

			if (p.pointerEvent == 2) {
				p.pointerEvent = 0;
				Wine.gameCanvas.keyPressed(-5);
			}
		}
	}

	/**
	 * Scans objs from the last to the first for one whose box holds the pointer. If none does,
	 * event 1 highlights the row under the pointer once the scan reaches index 0; a hit with
	 * another event ends the scan.
	 */
	private void handleSelect(GameCanvas p, int firstLine) {
		if (!select) {
			return;
		}

		if (!UiUtil.rectsIntersect(p.pointerX, p.pointerY, 1, 1, left, top, width - 10, h)) {
			return;
		}

		int n = objs.size() - 1;
		while (n >= 0) {
			Object[] entry = (Object[]) objs.elementAt(n);
			int[] info = (int[]) entry[0];
			if (!UiUtil.rectsIntersect(p.pointerX, p.pointerY, 1, 1, left + info[3], top + (info[1] - firstLine) * textH,
					info[4], textH)) {
				if (n == 0 && p.pointerEvent == 1) {
					p.pointerEvent = 0;
					selectedLine = (p.pointerY - top) / textH + firstLine;
				}
				n--;
				continue;
			}

			if (p.pointerEvent == 1) {
				selectIndex = n;
				selectBase = n;
				selectOffset = info[2];
				selectedLine = info[1];
				// Type 7 entries come from role tags; selecting one stores a new DataStore with
				// that id and name in GameAssets.dataStore.
				if (info[0] == 7) {
					Object[] roleData = (Object[]) entry[1];
					DataStore role = new DataStore(((Integer) roleData[0]).intValue());
					role.name = (String) roleData[1];
					GameAssets.dataStore = role;
				}
				p.pointerEvent = 0;
				return;
			}

			if (p.pointerEvent == 2) {
				p.pointerEvent = 0;
				scrollOffset = selectedLine;
				Wine.gameCanvas.keyPressed(-5);
				return;
			}

			break;
		}
	}

	/**
	 * Picks the role object that governs the selected row: the nearest type 7 object at or above
	 * that row with no other type 7 object before it, or lastRole if the row lies above every type
	 * 7 object. With role objects on rows 2 and 6, row 4 gets the first, row 7 the second and row
	 * 1 lastRole; with no type 7 object, GameAssets.dataStore is left as it is.
	 */
	public final void activateSelected() {
		for (int n = 0; n < objs.size(); n++) {
			Object[] entry = (Object[]) objs.elementAt(n);
			int[] info = (int[]) entry[0];
			if (n == objs.size() - 1 && info[0] == 7) {
				Object[] roleData = (Object[]) entry[1];
				DataStore role = new DataStore(((Integer) roleData[0]).intValue());
				role.name = (String) roleData[1];
				GameAssets.dataStore = role;
				return;
			}

			if (info[0] == 7) {
				if (selectedLine < info[1]) {
					GameAssets.dataStore = lastRole;
					return;
				}

				for (int m = n + 1; m < objs.size(); m++) {
					int[] nextInfo = (int[]) ((Object[]) objs.elementAt(m))[0];
					if (nextInfo[0] == 7) {
						if (selectedLine >= info[1] && selectedLine < nextInfo[1]) {
							Object[] roleData = (Object[]) entry[1];
							DataStore role = new DataStore(((Integer) roleData[0]).intValue());
							role.name = (String) roleData[1];
							GameAssets.dataStore = role;
							return;
						}
						break;
					}

					// No later type 7 object exists, so this role covers every row from its own
					// down.
					if (m == objs.size() - 1) {
						Object[] roleData = (Object[]) entry[1];
						DataStore role = new DataStore(((Integer) roleData[0]).intValue());
						role.name = (String) roleData[1];
						GameAssets.dataStore = role;
						return;
					}
				}
			}
		}
	}

	/**
	 * Marquee mode reads entries as {text, color}. It draws a black copy 1 px lower as a shadow,
	 * then the text in its color, and drops the line after textW / (marqueeSpeed + 1) frames.
	 */
	final void paintFirstLine(Graphics g) {
		if (lines.isEmpty()) {
			return;
		}

		Object[] first = (Object[]) lines.firstElement();
		String text = (String) first[0];
		int color = ((Integer) first[1]).intValue();
		int textW = UiUtil.font.stringWidth(text);
		drawMarqueeFrame(g, text, left, top + 1, width, textW, 0, marqueeOffset, this);
		drawMarqueeFrame(g, text, left, top, width, textW, color, marqueeOffset, this);
		marqueeOffset++;
		// Recomputed on each frame; with a 120 px text and marqueeSpeed 2 the entry lasts 40
		// frames.
		maxMarqueeOffset = textW / (GameAssets.marqueeSpeed + 1);
		if (marqueeOffset >= maxMarqueeOffset) {
			marqueeOffset = 0;
			// keepColor is false because marquee entries are arrays, not strings with color tags.
			dropFirstLine(false);
		}
	}

	private static void drawMarqueeFrame(Graphics g, String text, int x, int y, int areaW, int textW, int color,
			int step, RichTextView view) {
		// The text starts 100 px right of x and moves left by marqueeSpeed + 1 per step, wrapping
		// every textW + areaW px.
		int shift = step * (GameAssets.marqueeSpeed + 1) % (textW + areaW);
		EmotePickerCanvas.drawRichText(g,
				new StringBuffer("<颜色").append(Integer.toHexString(color)).append(">").append(text).toString(),
				x + 100 - shift, y + 1, view, false);
	}

	/**
	 * Removes row 0 and moves every object and selection index up one row, so the rest of the view
	 * keeps pointing at the same content.
	 */
	private void dropFirstLine(boolean keepColor) {
		if (!lines.isEmpty()) {
			Object first = lines.firstElement();
			if (keepColor) {
				String text = (String) first;
				// Every tag is read, so _defaultColor ends with the last color set in the removed
				// row, the one still in effect where the next row starts.
				for (int idx = text.indexOf("<颜色"); idx >= 0; idx = text.indexOf("<颜色", idx + 3)) {
					int close = text.indexOf(">", idx + 3);
					if (close >= 0) {
						_defaultColor = Integer.parseInt(text.substring(idx + 3, close), 16);
					}
				}
			}

			lines.removeElement(first);

			for (int n = 0; n < objs.size(); n++) {
				Object[] entry = (Object[]) objs.elementAt(n);
				int[] info = (int[]) entry[0];
				if (info[1] == 0) {
					if (info[0] == 7) {
						Object[] roleData = (Object[]) entry[1];
						DataStore role = new DataStore(((Integer) roleData[0]).intValue());
						role.name = (String) roleData[1];
						lastRole = role;
					}

					objs.removeElementAt(n);
					selectIndex--;
					selectBase--;
					// n is decremented so the entry that moved into slot n is checked next.
					n--;
				} else {
					info[1]--;
				}
			}

			if (selectIndex < 0) {
				selectIndex = 0;
				selectOffset = 0;
			}

			if (selectBase < 0) {
				selectBase = 0;
			}

			selectedLine--;
			if (selectedLine < 0) {
				selectedLine = 0;
			}

			// The view scrolls to follow the selected row after the shift.
			scrollOffset = selectedLine;
		}
	}

	/**
	 * Lets this view take the pointer of the top screen.
	 */
	final void focus() {
		pointer = GameAssets.gameCanvas;
	}

	/**
	 * selectNext does not move a selection that is already past the end, for example when lines is
	 * empty, so that case falls back to the top.
	 */
	final void selectNextOrRestart() {
		selectNext();
		if (selectedLine > lines.size() - 1) {
			resetScroll();
		}
	}

	final void selectPrevious() {
		if (navEnabled && !lines.isEmpty()) {
			if (selectedLine != 0) {
				if (selectedLine > 0) {
					selectedLine--;
				}

				// objs is in row order, so this finds the first object on the new row; if the row
				// has none, the indexes keep their old values.
				for (int n = 0; n < objs.size(); n++) {
					int[] info = (int[]) ((Object[]) objs.elementAt(n))[0];
					if (selectedLine == info[1]) {
						selectBase = n;
						selectIndex = n;
						break;
					}
				}
			} else {
				selectedLine = lines.size() - 1;
				if (!objs.isEmpty()) {
					int[] info = (int[]) ((Object[]) objs.lastElement())[0];
					// info[5] of the last object is the number of objects on its row, so with 7
					// objects and 3 on that row the selection starts at index 4.
					selectBase = objs.size() - info[5];
					selectIndex = selectBase;
				}
			}

			selectOffset = 0;
			scrollOffset = selectedLine;
		}
	}

	final void selectNext() {
		if (navEnabled && !lines.isEmpty()) {
			int size = lines.size();
			if (selectedLine != lines.size() - 1) {
				if (size - 1 > selectedLine) {
					selectedLine++;
				}

				for (int n = 0; n < objs.size(); n++) {
					int[] info = (int[]) ((Object[]) objs.elementAt(n))[0];
					if (selectedLine == info[1]) {
						selectBase = n;
						selectIndex = n;
						break;
					}
				}
			} else {
				// Wrapping to row 0 sets both indexes to 0 even if the first object lies on a
				// later row; the segment methods then do nothing until the row matches.
				selectedLine = 0;
				selectBase = 0;
				selectIndex = 0;
			}

			selectOffset = 0;
			scrollOffset = selectedLine;
		}
	}

	final void scrollSegmentPrev() {
		if (!navEnabled) {
			return;
		}

		if (!objs.isEmpty()) {
			int[] info = (int[]) ((Object[]) objs.elementAt(selectIndex))[0];
			if (selectedLine == info[1]) {
				selectOffset--;
				// Moves only among the info[5] objects of the selected line, counting from
				// selectBase. This has an effect only when the current object is on selectedLine.
				selectOffset = UiUtil.clampIndex(selectOffset, info[5]);
				selectIndex = selectBase + selectOffset;
			}
		}
	}

	/**
	 * Same as scrollSegmentPrev but one step to the right within the selected row.
	 */
	final void scrollSegmentNext() {
		if (!navEnabled) {
			return;
		}

		if (!objs.isEmpty()) {
			int[] info = (int[]) ((Object[]) objs.elementAt(selectIndex))[0];
			if (selectedLine == info[1]) {
				selectOffset++;
				selectOffset = UiUtil.clampIndex(selectOffset, info[5]);
				selectIndex = selectBase + selectOffset;
			}
		}
	}

	final void resetScroll() {
		selectBase = 0;
		selectIndex = 0;
		selectOffset = 0;
		selectedLine = 0;
		scrollOffset = 0;
	}

	private void trimToLimit(boolean keepColor) {
		if (!lines.isEmpty()) {
			navEnabled = false;
			if (!autoScroll) {
				// Example: 45 rows with maxItems 40 means five drops, each shifting objs and the
				// selection up one row.
				while (lines.size() > maxItems) {
					dropFirstLine(keepColor);
				}
			}

			navEnabled = true;
		}
	}

	/**
	 * Adds the wrapped rows below any existing ones; call resetState first to replace them.
	 */
	final void setText(String text) {
		srcText = text;
		wrapText(width);
	}

	final void appendLine(String text, int color) {
		// An entry equal to the last one is skipped. Empty or null text is not added, but trimming
		// still runs.
		if (!lines.isEmpty() && ((String) ((Object[]) lines.lastElement())[0]).equals(text)) {
			return;
		}

		if (text != null && !text.equals("")) {
			lines.addElement(new Object[] { text, new Integer(color) });
		}

		trimToLimit(false);
	}

	final void setColoredText(String text) {
		// Clears all rows and objects before wrapping, so the new text replaces the old, starting
		// with a 颜色 tag.
		srcText = new StringBuffer("<颜色ffffff>").append(text).toString();
		resetState();
		wrapText(width);
	}

	final void resetState() {
		resetScroll();
		clearAll();
	}

	final void clearAll() {
		lines.removeAllElements();
		objs.removeAllElements();
		lineObjs.removeAllElements();
		// With no default color, paint falls back to its built-in color for row 0.
		_defaultColor = -1;
	}
}
