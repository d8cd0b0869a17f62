/*
 * Shows a full-screen emote picker and renders tagged rich text. The picker draws the emote sheet
 * as a grid of 15-pixel cells centred on the screen and moves a cursor over it with keys or the
 * pointer. On confirm it appends "[表情N]" to the input form's text field and switches back to that
 * form. Key and pointer handlers only record a pending action or pointer state in the shared
 * static pointer object and request a repaint. paint does all hit testing, acts on that state and
 * then clears it. Separately, drawRichText splits a string on <..> tags and draws each kind
 * inline, using drawIcon to map numeric ids to 15x15 cells on several icon sheets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EmotePickerCanvas extends Canvas {
    /**
     * Shared by paint, which draws it whole at the origin, and by drawRichText, which cuts single
     * cells from it; both assume six 15-pixel cells per row.
     */
    static Image emoteSheet;
    private int screenWidth = UiUtil.screenWidth;
    private int screenHeight = UiUtil.screenHeight;
    /**
     * Centres a 90x75 box, which is 6 columns by 5 rows of 15 pixels; on a 176x208 screen originX
     * is 43 and originY is 66.
     */
    private int originX = (this.screenWidth - 90) / 2;
    private int originY = (this.screenHeight - 75) / 2;
    /**
     * Filled in by the constructor from emoteCount; 30 emotes give 6 columns and 5 rows, which
     * fits the 90x75 box exactly.
     */
    private byte rowCount = 0;
    private byte columnCount = 0;
    private static String[] emoteNames = new String[]{
            "害羞", "坏笑", "色色", "呲牙", "睡觉", "大哭", "生气", "呕吐",
            "难过", "可爱", "发困", "流汗", "疑问", "丢脸", "囧", "吃惊",
            "再见", "眩晕", "得意", "鲜花", "亲吻", "爱心", "心碎", "佩服",
            "鄙视", "握手", "胜利", "弱", "礼物", "蛋糕"};
    /**
     * The names are used here only for their count, which drives the grid size and every bounds
     * check on the cursor.
     */
    private static byte emoteCount = (byte) emoteNames.length;
    /**
     * Cursor position in pixels, always the origin plus a multiple of 15; the chosen emote index
     * is rebuilt from it as row * 6 + column.
     */
    private int cursorX = this.originX;
    private int cursorY = this.originY;
    /**
     * A static holder for pointer coordinates, the pointer event code (1 for press or drag, 2 for
     * release, 0 when consumed) and the screen labels; every picker instance shares it.
     */
    private static GameCanvas pointer = new GameCanvas();
    /**
     * Holds the last key code, or -5 or -7 from a pointer hit, until paint acts on it; 0 means
     * nothing is pending.
     */
    private int pendingAction;

    public EmotePickerCanvas() {
        this.setFullScreenMode(true);
        // Up to six emotes fit in one row; beyond that the row count is rounded up, so 30 gives 5
        // rows and 31 would give 6.
        if (emoteCount <= 6) {
            this.rowCount = 1;
            this.columnCount = emoteCount;
        } else {
            this.columnCount = 6;
            if (emoteCount % 6 > 0) {
                this.rowCount = (byte) (emoteNames.length / 6 + 1);
            } else {
                this.rowCount = (byte) (emoteNames.length / 6);
            }
        }
    }

    /**
     * Each id range maps to its own icon sheet, and firstId is the first id on that sheet. Ids outside
     * every range draw nothing.
     */
    static void drawIcon(Graphics g, int id, int x, int y, RichTextView view) {
        int firstId;
        Image sheet;
        // Each branch picks the sheet and the first id on it, so (id - firstId) is the cell index
        // on that sheet.
        if (id > 0 && id <= 50) {
            firstId = 1;
            sheet = GameAssets.useIcon;
        } else if (id >= 51 && id <= 80) {
            firstId = 51;
            sheet = GameAssets.taskIcon;
        } else if (id >= 81 && id <= 144) {
            firstId = 81;
            sheet = GameAssets.defenceIcon;
        } else if (id >= 145 && id <= 208) {
            firstId = 145;
            sheet = GameAssets.weaponIcon;
        } else if (id >= 209 && id <= 223) {
            firstId = 209;
            sheet = GameAssets.hotkeyIcon;
        } else {
            // Ids 301 to 399 are skill icons, split into sheets of Hero.perRow ids each.
            if (id < 301 || id > 399) {
                return;
            }

            int index;
            // With perRow 10, id 325 gives index 2 and firstId 321, so it is the fifth cell of the
            // third sheet.
            if ((index = (id - 301) / Hero.perRow) < 0) {
                return;
            }

            firstId = 301 + index * Hero.perRow;
            // Skill sheets are decoded on first use and cached in skillIconSheets, so later draws
            // reuse the image.
            if (GameAssets.skillIconSheets[index] == null) {
                GameAssets.skillIconSheets[index] = UiUtil.decodeImage("/skillicon" + index + ".h");
            }
            sheet = GameAssets.skillIconSheets[index];
        }

        if (sheet == null) {
            return;
        }
        // Default layout: as many 15-pixel columns as the sheet width holds.
        int columns = sheet.getWidth() / 15;
        if (id >= 301 && id <= 399) {
            columns = Hero.perRow;
        } else if (id >= 81 && id <= 208) {
            // Defence and weapon sheets hold 8 ids per row but draw only five distinct columns:
            // ids in columns 3 to 6 of a group share column 3, and column 7 draws column 4. For id
            // 87, (87 - 81) % 8 is 6, so col becomes 3 and id becomes 84.
            columns = 8;
            int col = (id - 81) % 8;
            switch (col) {
                case 3:
                case 4:
                case 5:
                case 6:
                    col = 3;
                    break;
                case 7:
                    col = 4;
            }

            id = id - (id - 81) % 8 + col;
        }

        // Source cell is (offset % columns, offset / columns) times 15; id 20 on a 150-wide use
        // sheet has offset 19, so it is cut from x 135, y 15. With a view, drawImageInArea gets
        // the view to bound the draw.
        if (view == null) {
            UiUtil.drawImageAt(g, sheet, x, y, (id - firstId) % columns * 15, (id - firstId) / columns * 15, 15, 15);
        } else {
            UiUtil.drawImageInArea(g, sheet, x, y, (id - firstId) % columns * 15, (id - firstId) / columns * 15, 15, 15, 0, view);
        }

    }

    // Draws text with inline <..> tags; the two characters after '<' select what a tag draws.
    public static void drawRichText(Graphics g, String text, int x, int y, RichTextView view, boolean clipped) {
        // Any parse or index failure inside ends the whole call quietly, so the rest of the line
        // is left undrawn.
        try {
            int tagStart = 0;
            int tagEnd = 0;
            int tagCount = 0;
            // At most 20 tags are recorded; a 21st throws and the outer catch ends drawing.
            int[] tagStarts = new int[20];
            String[] tags = new String[20];

            int penX;
            // Each pass finds the next '<' and the first '>' after it; a '<' without a closing '>'
            // stops the scan and the rest is treated as plain text.
            for (penX = 0; (tagStart = text.indexOf("<", penX)) >= 0; penX = tagEnd + 1) {
                if ((tagEnd = text.indexOf(">", tagStart + 1)) < 0) {
                    break;
                }

                tagStarts[tagCount] = tagStart;
                tags[tagCount] = text.substring(tagStart, tagEnd + 1);
                ++tagCount;
            }

            // Untagged text is drawn in one call in the view's current colour, shifted up by the
            // view's scroll.
            if (tagCount == 0) {
                g.setColor(view._lastColor);
                g.drawString(text, x, y - view.scrollPixel + 2, 0);
                return;
            }

            String[] chunks;
            (chunks = new String[tagCount + 1])[0] = text.substring(0, tagStarts[0]);

            int n;
            for (n = 1; n < tagCount; ++n) {
                chunks[n] = text.substring(tagStarts[n - 1] + tags[n - 1].length(), tagStarts[n]);
            }

            chunks[tagCount] = text.substring(tagStarts[tagCount - 1] + tags[tagCount - 1].length(), text.length());
            penX = x;

            // Each pass draws one chunk and then the tag that follows it, advancing penX past
            // both; the last chunk has no tag after it.
            for (n = 0; n < tagCount + 1; ++n) {
                int textWidth = UiUtil.font.stringWidth(chunks[n]);
                g.setColor(view._lastColor);
                g.drawString(chunks[n], penX, y - view.scrollPixel + 2, 0);
                penX += textWidth;
                if (n < tagCount && tags[n].indexOf("<") >= 0 && tags[n].indexOf(">") >= 0) {
                    // A tag shorter than four characters has no room for a two-character kind, and
                    // it ends drawing for the rest of the line.
                    if (tags[n].substring(tags[n].indexOf("<"), tags[n].indexOf(">") + 1).length() < 4) {
                        return;
                    }

                    // The kind is the two characters after '<'; most kinds read their argument
                    // from index 3 up to the closing '>'.
                    String kind = tags[n].substring(1, 3);
                    int val;
                    int count;
                    int index;
                    int w;
                    Item item;
                    String param;
                    if (kind.equals("表情")) {
                        // Emote n is cut from column n % 6 and row n / 6, so 14 comes from x 30, y
                        // 30, centred vertically in a textH line.
                        val = Integer.parseInt(tags[n].substring(3, tags[n].length() - 1));
                        if (clipped) {
                            UiUtil.drawImageInArea(g, emoteSheet, penX, y - view.scrollPixel + (RichTextView.textH - 15) / 2, val % 6 * 15, val / 6 * 15, 15, 15, 0, view);
                        } else {
                            UiUtil.drawImageAt(g, emoteSheet, penX, y + (RichTextView.textH - 15) / 2, val % 6 * 15, val / 6 * 15, 15, 15);
                        }

                        // Inline icons advance 20 pixels: 15 for the cell plus a 5-pixel gap.
                        penX += 20;
                    } else if (kind.equals("图标")) {
                        drawIcon(g, Integer.parseInt(tags[n].substring(3, tags[n].length() - 1)), penX, y + (RichTextView.textH - 15) / 2, null);
                        penX += 20;
                    } else if (kind.equals("交换")) {
                        // The argument is an id, then "数量", then a count; an empty id draws only
                        // the two-rectangle frame.
                        int pos = tags[n].indexOf("数量");
                        String id = tags[n].substring(3, pos);
                        g.setColor(GameAssets.skinColors[GameAssets.skinIndex][1]);
                        g.drawRect(penX, y + (RichTextView.textH - 15) / 2, 15, 15);
                        g.setColor(GameAssets.skinColors[GameAssets.skinIndex][2]);
                        g.drawRect(penX + 1, y + 1 + (RichTextView.textH - 15) / 2, 13, 13);
                        if (!id.equals("")) {
                            item = Item.findById(Integer.parseInt(id));
                            ItemText.drawItem(g, penX, y + (RichTextView.textH - 15) / 2, item);
                            count = Integer.parseInt(tags[n].substring(pos + 2, tags[n].length() - 1));
                            if (count > 0) {
                                // The count is drawn in yellow (0xFFFF00) near the icon's right
                                // edge, and only when it is positive.
                                UiUtil.drawSignedNumber(g, count, penX + 20 - 8, (RichTextView.textH - 4) / 2 + y, 16776960);
                            }
                        }

                        penX += 20;
                    } else if (kind.equals("物品")) {
                        int pos = tags[n].indexOf("数量");
                        val = Integer.parseInt(tags[n].substring(3, pos));
                        count = Integer.parseInt(tags[n].substring(pos + 2, tags[n].length() - 1));
                        // Id -24 draws the context object, always with count 1.
                        if (val == -24) {
                            item = (Item) GameAssets.contextObject;
                            count = 1;
                        } else {
                            item = Item.findById(val);
                        }

                        ItemText.drawItem(g, penX, y + (RichTextView.textH - 15) / 2, item);
                        if (count > 0) {
                            UiUtil.drawSignedNumber(g, count, penX + 20 - 8, (RichTextView.textH - 4) / 2 + y, 16776960);
                        }

                        penX += 20;
                    } else if (kind.equals("图片")) {
                        // Only the number after the first comma is used, as an icon id.
                        index = tags[n].indexOf(",");
                        val = Integer.parseInt(tags[n].substring(index + 1, tags[n].length() - 1));
                        if (clipped) {
                            drawIcon(g, val, penX, y - view.scrollPixel + (RichTextView.textH - 15) / 2, view);
                        } else {
                            drawIcon(g, val, penX, y + (RichTextView.textH - 15) / 2, null);
                        }

                        penX += 20;
                    } else if (kind.equals("验证")) {
                        // The captcha is centred on the line and reserves 100 pixels.
                        g.drawImage(GameAssets.captchaImage, penX, y + (RichTextView.textH - GameAssets.captchaImage.getHeight()) / 2, 0);
                        penX += 100;
                    } else if (kind.equals("增效")) {
                        drawIcon(g, Integer.parseInt(tags[n].substring(3, tags[n].length() - 1)), penX, y + (RichTextView.textH - 15) / 2, null);
                        g.setColor(GameAssets.skinColors[GameAssets.skinIndex][1]);
                        g.drawRect(penX, y + (RichTextView.textH - 15) / 2, 15, 15);
                        g.setColor(GameAssets.skinColors[GameAssets.skinIndex][2]);
                        g.drawRect(penX + 1, y + 1 + (RichTextView.textH - 15) / 2, 13, 13);
                        // This kind advances 16 pixels, not the 20 used by the other icon kinds.
                        penX += 16;
                    } else if (kind.equals("包裹")) {
                        drawIcon(g, 209, penX, y + (RichTextView.textH - 15) / 2, null);
                        penX += 20;
                    } else if (kind.equals("数量")) {
                        param = tags[n].substring(3, tags[n].length() - 1);
                        UiUtil.drawSignedNumber(g, Integer.parseInt(param), penX, (RichTextView.textH - 4) / 2 + y, 16777215);
                        // Width is estimated at 4 pixels per character of the number text,
                        // including any sign.
                        penX += 4 * param.length();
                    } else if (kind.equals("金钱")) {
                        param = tags[n].substring(3, tags[n].length() - 1);
                        val = Integer.parseInt(param);
                        UiUtil.drawNumber(g, GameAssets.attackSmallNumbers, val, penX, (RichTextView.textH - 10) / 2 + y, 9, 10, 1);
                        // Width is estimated at 9 pixels per digit, matching the 9-pixel glyph
                        // width passed to drawNumber.
                        penX += 9 * param.length();
                    } else if (kind.equals("差值")) {
                        param = tags[n].substring(3, tags[n].length() - 1);
                        val = param.indexOf(",");
                        // The argument is two integers split at the first comma, both handed to
                        // drawNumberBadge.
                        String firstText = param.substring(0, val);
                        String secondText = param.substring(val + 1, param.length());
                        int first = Integer.parseInt(firstText);
                        int second = Integer.parseInt(secondText);
                        UiUtil.drawNumberBadge(g, penX, (RichTextView.textH - 4) / 2 + y, first, second, 16777215);
                        penX += 4 * param.length();
                    } else if (kind.equals("角色")) {
                        // The text before the first comma is drawn in white, and like plain chunks
                        // it follows the view's scroll.
                        String roleName = tags[n].substring(3, tags[n].indexOf(","));
                        g.setColor(16777215);
                        w = UiUtil.font.stringWidth(roleName);
                        g.drawString(roleName, penX, y - view.scrollPixel + 2, 0);
                        penX += w;
                    } else if (kind.equals("网址")) {
                        param = tags[n].substring(3, tags[n].length() - 1);
                        w = UiUtil.font.stringWidth(param);
                        g.setColor(view._lastColor);
                        // Drawn with an underline at font height; unlike plain chunks it is not
                        // shifted by the scroll.
                        g.drawString(param, penX, y + 2, 0);
                        g.drawLine(penX, y + UiUtil.fontHeight, penX + w, y + UiUtil.fontHeight);
                        penX += w;
                    } else if (kind.equals("线框")) {
                        // Format is width, divider count, then each divider x followed by a comma;
                        // "<线框60,2,20,40,>" draws a 60-wide box with lines at 20 and 40. penX does
                        // not advance.
                        index = tags[n].indexOf(",");
                        int lastComma = tags[n].indexOf(",", index + 1);
                        val = Integer.parseInt(tags[n].substring(3, index));
                        count = Integer.parseInt(tags[n].substring(index + 1, lastComma));
                        g.setColor(view._lastColor);
                        g.drawRect(penX, y, val, RichTextView.textH);

                        for (int i = 0; i < count; ++i) {
                            int nextComma = tags[n].indexOf(",", lastComma + 1);
                            int lineX = Integer.parseInt(tags[n].substring(lastComma + 1, nextComma));
                            g.drawLine(penX + lineX, y, penX + lineX, y + RichTextView.textH);
                            lastComma = nextComma;
                        }
                    } else if (kind.equals("线条")) {
                        // The argument is a length and a flag: 0 draws a horizontal line, anything
                        // else a vertical one; penX does not advance.
                        index = tags[n].indexOf(",");
                        val = Integer.parseInt(tags[n].substring(3, index));
                        count = Integer.parseInt(tags[n].substring(index + 1, tags[n].length() - 1));
                        g.setColor(view._lastColor);
                        if (count == 0) {
                            g.drawLine(penX, y, penX + val, y);
                        } else {
                            g.drawLine(penX, y, penX, y + val);
                        }
                    } else if (kind.equals("确定")) {
                        // For "<确定买入12>" index starts at the '>', steps back over '2' and '1', and
                        // stops at 5, so the label is "买入". An empty label falls back to the kind
                        // text.
                        index = tags[n].length() - 1;
                        char ch = tags[n].charAt(index - 1);
                        // step back over the digits that end the tag
                        while (ch >= '0' && ch <= '9') {
                            --index;
                            if (index - 1 >= 0) {
                                ch = tags[n].charAt(index - 1);
                            } else {
                                ch = '\0';
                            }
                        }

                        if (!(param = tags[n].substring(3, index)).equals("")) {
                            kind = param;
                        }

                        g.setColor(16776960);
                        g.drawString(kind, penX, y + 2, 0);
                        penX += UiUtil.font.stringWidth(kind);
                    } else if (kind.equals("寻路")) {
                        // The text before the first comma is drawn in yellow.
                        param = tags[n].substring(3, tags[n].indexOf(","));
                        g.setColor(16776960);
                        g.drawString(param, penX, y + 2, 0);
                        penX += UiUtil.font.stringWidth(param);
                    } else if (kind.equals("输入")) {
                        // Draws a 102-pixel field box; content is drawn only when the tag carries
                        // a two-character sub-kind and more after it.
                        g.setColor(GameAssets.skinColors[GameAssets.skinIndex][0]);
                        int ypos = y + 2;
                        g.fillRect(penX, ypos - 1, 102, UiUtil.fontHeight + 1);
                        g.setColor(0);
                        g.drawRect(penX, ypos - 1, 102, UiUtil.fontHeight + 1);
                        if (5 < tags[n].length() - 1) {
                            String inputKind;
                            if ((inputKind = tags[n].substring(3, 5)).equals("物品")) {
                                index = tags[n].indexOf("数量");
                                item = Item.findById(Integer.parseInt(tags[n].substring(5, index)));
                                ItemText.drawItem(g, penX + 2, y + (RichTextView.textH - 15) / 2, item);
                                count = Integer.parseInt(tags[n].substring(index + 2, tags[n].length() - 1));
                                if (count > 0) {
                                    UiUtil.drawSignedNumber(g, count, penX + 20 - 8, (RichTextView.textH - 4) / 2 + y, 16776960);
                                }
                            } else if (inputKind.equals("文字") || inputKind.equals("数字")) {
                                param = tags[n].substring(5, tags[n].length() - 1);
                                index = param.length();
                                // index keeps the original length, so "..." is appended whenever
                                // cutting to 11 characters or to 100 pixels removed anything.
                                if (param.length() > 11) {
                                    param = param.substring(0, 11);
                                }

                                while (param.length() > 0 && UiUtil.font.stringWidth(param) > 100) {
                                    param = param.substring(0, param.length() - 1);
                                }

                                if (param.length() < index) {
                                    param = param + "...";
                                }

                                g.setColor(view._lastColor);
                                g.drawString(param, penX + 2, ypos, 0);
                            }
                        }
                        penX += 102;
                    } else if (kind.equals("间隔")) {
                        // Adds a gap in pixels, while the next kind sets penX to an offset from
                        // the line's start x.
                        penX += Integer.parseInt(tags[n].substring(3, tags[n].length() - 1));
                    } else if (kind.equals("定位")) {
                        penX = x + Integer.parseInt(tags[n].substring(3, tags[n].length() - 1));
                    } else if (kind.equals("选择") || kind.equals("选1")) {
                        // Draws a checkbox; a value of 1 fills it to show it as selected.
                        val = Integer.parseInt(tags[n].substring(3, tags[n].length() - 1));
                        g.setColor(GameAssets.skinColors[GameAssets.skinIndex][1]);
                        g.drawRect(penX, y + (RichTextView.textH - 10) / 2, 10, 10);
                        g.setColor(0);
                        g.drawRect(penX + 1, y + (RichTextView.textH - 10) / 2 + 1, 8, 8);
                        if (val == 1) {
                            g.setColor(15335168);
                            g.fillRect(penX + 2, y + (RichTextView.textH - 10) / 2 + 2, 7, 7);
                            g.setColor(0);
                            g.drawRect(penX + 3, y + (RichTextView.textH - 10) / 2 + 3, 4, 4);
                        }
                        penX += 20;
                    } else if (kind.equals("自己")) {
                        g.setColor(16776960);
                        g.drawString(MainCanvas.localPlayer.roleName, penX + 2, y + 2, 0);
                        penX += UiUtil.font.stringWidth(MainCanvas.localPlayer.roleName);
                    } else if (kind.equals("颜色")) {
                        try {
                            // The hex colour is kept in the view, so it applies to every later
                            // chunk and to later calls until changed; an unparsable value is
                            // ignored.
                            view._lastColor = Integer.parseInt(tags[n].substring(3, tags[n].length() - 1), 16);
                        } catch (Exception ignored) {
                        }
                    } else {
                        // Unknown tags are drawn as literal text, angle brackets included.
                        g.setColor(view._lastColor);
                        w = UiUtil.font.stringWidth(tags[n]);
                        g.drawString(tags[n], penX + 2, y - view.scrollPixel + 2, 0);
                        penX += w;
                    }
                }
            }
        } catch (Exception ignored) {
        }

    }

    protected final void paint(Graphics g) {
        byte row;
        // Hit-tests each emote cell with a 1x1 pointer rect. A press or drag moves the cursor
        // there, and a release over a cell confirms with -5. Zeroing pointerEvent consumes it so
        // later repaints do not act again.
        for (row = 0; row < this.rowCount; ++row) {
            // The index check stops the loop at the last emote, so a partly filled last row has no
            // phantom cells.
            for (byte col = 0; col < 6 && this.columnCount * row + col < emoteCount; ++col) {
                if (UiUtil.rectsIntersect(pointer.pointerX, pointer.pointerY, 1, 1, this.originX + col * 15, this.originY + row * 15, 15, 15)) {
                    if (pointer.pointerEvent == 1) {
                        this.cursorX = this.originX + col * 15;
                        this.cursorY = this.originY + row * 15;
                        pointer.pointerEvent = 0;
                    } else if (pointer.pointerEvent == 2) {
                        pointer.pointerEvent = 0;
                        this.pendingAction = -5;
                    }
                }
            }
        }

        // The bottom bar is split in half: a press on the left half confirms (-5) and one on the
        // right half cancels (-7).
        if (UiUtil.rectsIntersect(pointer.pointerX, pointer.pointerY, 1, 1, 0, UiUtil.screenHeight - 9 - UiUtil.rowPitch, UiUtil.screenWidth / 2, UiUtil.rowPitch)) {
            if (pointer.pointerEvent == 1) {
                pointer.pointerEvent = 0;
                this.pendingAction = -5;
            }
        } else if (UiUtil.rectsIntersect(pointer.pointerX, pointer.pointerY, 1, 1, UiUtil.screenWidth / 2, UiUtil.screenHeight - 9 - UiUtil.rowPitch, UiUtil.screenWidth / 2, UiUtil.rowPitch) && pointer.pointerEvent == 1) {
            pointer.pointerEvent = 0;
            this.pendingAction = -7;
        }

        pointer.labels[0] = "插入表情";
        ScreenPainter.drawScreenFrame(g, pointer, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, true);
        int textX = UiUtil.screenWidth / 2;
        int ypos = 9 + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
        // Anchors 17, 0 and 24 are HCENTER|TOP, TOP|LEFT and RIGHT|TOP, so labels 1 and 2 sit at
        // the left and right ends of the bottom bar.
        UiUtil.drawShadowedText(g, pointer.labels[0], textX, ypos, 17, 16776960);
        textX = 15;
        ypos = UiUtil.screenHeight - 9 - UiUtil.rowPitch + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
        UiUtil.drawShadowedText(g, pointer.labels[1], textX, ypos, 0, 16776960);
        textX = UiUtil.screenWidth - 15;
        UiUtil.drawShadowedText(g, pointer.labels[2], textX, ypos, 24, 16776960);
        g.drawImage(emoteSheet, this.originX, this.originY, 0);
        String newText;
        int i;
        // Codes -1 to -4 move the cursor up, down, left and right; -5 and -6 insert the emote; -7
        // returns without inserting.
        switch (this.pendingAction) {
            case -7:
                this.keyReleased(this.pendingAction);
                MainCanvas.display.setCurrent(MainCanvas.inputForm);
                break;
            case -6:
            case -5:
                // The cursor at row 2, column 3 gives 2 * 6 + 3 = 15, so "[表情15]" is appended.
                i = (this.cursorY - this.originY) / 15 * 6 + (this.cursorX - this.originX) / 15;
                newText = new StringBuffer(String.valueOf(MainCanvas.inputForm.inputField.getString())).append("[表情").append(i).append("]").toString();
                // If the new text exceeds the field's maximum size it is dropped, but the form is
                // still shown.
                if (newText.length() <= MainCanvas.inputForm.inputField.getMaxSize()) {
                    MainCanvas.inputForm.inputField.setString(newText);
                }

                this.keyReleased(this.pendingAction);
                MainCanvas.display.setCurrent(MainCanvas.inputForm);
                break;
            case -4:
                // Right moves stop at column 5 on full rows and at the last emote on a partial
                // last row; with 30 emotes the count is a multiple of 6, so the final branch
                // applies.
                if (emoteCount < 6) {
                    if (this.cursorX < this.originX + (emoteCount - 1) * 15) {
                        this.cursorX += 15;
                    }
                } else if (emoteCount % 6 > 0) {
                    if (this.cursorY < this.originY + (this.rowCount - 1) * 15) {
                        if (this.cursorX < this.originX + 75) {
                            this.cursorX += 15;
                        }
                    } else if (this.cursorX < this.originX + (emoteCount % 6 - 1) * 15) {
                        this.cursorX += 15;
                    }
                } else if (this.cursorX < this.originX + 75) {
                    this.cursorX += 15;
                }
                break;
            case -3:
                if (this.cursorX > this.originX) {
                    this.cursorX -= 15;
                }
                break;
            case -2:
                // Moves down only when the cell below exists, checked with 6 * (row + 1) + column
                // < emoteCount.
                if (this.cursorY < this.originY + 15 * (this.rowCount - 1)) {
                    i = (this.cursorY - this.originY) / 15;
                    int j = (this.cursorX - this.originX) / 15;
                    if (6 * (i + 1) + j < emoteCount) {
                        this.cursorY += 15;
                    }
                }
                break;
            case -1:
                if (this.cursorY > this.originY) {
                    this.cursorY -= 15;
                }
        }
        // A move is made once per key press, not again at each later repaint.
        this.pendingAction = 0;

        // Drawn after the action is handled, so the green frame already shows this paint's move.
        UiUtil.drawCornerFrame(g, this.cursorX, this.cursorY, 15, 15, 0xff00);
    }

    /**
     * Input is only recorded here; paint reads pendingAction and does the work.
     */
    public final void keyPressed(int key) {
        this.pendingAction = key;
        this.repaint();
    }

    public final void keyReleased(int key) {
        // Also called from paint after confirm or cancel, so the action is cleared before the form
        // is shown.
        this.pendingAction = 0;
    }

    public final void pointerDragged(int x, int y) {
        if (pointer == null) {
            return;
        }
        pointer.pointerX = x;
        pointer.pointerY = y;
        // A drag is stored as a press (event 1), so the cursor follows the pointer across cells.
        pointer.pointerEvent = 1;
        this.repaint();
    }

    public final void pointerPressed(int x, int y) {
        if (pointer == null) {
            return;
        }
        pointer.pointerX = x;
        pointer.pointerY = y;
        pointer.pressX = x;
        pointer.pressY = y;
        pointer.pointerEvent = 1;
        this.repaint();
    }

    public final void pointerReleased(int x, int y) {
        if (pointer == null) {
            return;
        }
        pointer.pointerX = x;
        pointer.pointerY = y;
        pointer.pressX = x;
        pointer.pressY = y;
        // Event 2 marks a release; in paint a release over an emote cell confirms it.
        pointer.pointerEvent = 2;
        this.repaint();
    }
}
