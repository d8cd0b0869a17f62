/*
 * Draws and lays out the game's user interface on a MIDP canvas, and loads its packed images.
 * `initLayout` reads the font and canvas size into the shared static metrics and builds the text
 * views; `font` must be set and the canvas must exist before it runs. Drawing helpers funnel into
 * `drawRotatedImage`, which uses the Nokia DirectGraphics API for rotated or flipped cells and
 * then resets the clip to the full screen. Scrollbar helpers draw a bar and also consume pointer
 * events, queuing key codes on `MainCanvas` or returning a new focus. Images travel from
 * `loadImage` to `decodeImage` to `openResource`, and a failure there sets `resourceError`, after
 * which every later resource open returns null.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiUtil {
    /**
     * Must be assigned before `initLayout`, which measures row height and character width from it;
     * the text helpers below also measure strings with it.
     */
    public static Font font;

    /**
     * One shared generator serves both random helpers.
     */
    private static Random random = new Random();
    /**
     * Target the player had when the last `selectNextTarget` call got past its early return;
     * comparing it with the current target makes the call stop once a previous call left the
     * target unchanged.
     */
    public static UnitState lastTarget;



    public static ItemEntry activePet;
    public static ItemEntry candidatePet;
    /**
     * Defaults to 9; `initLayout` recomputes it from the screen height and caps it at 9.
     */
    public static int visibleRows = 9;
    public static int bagCapacity = 21;
    public static int storageCapacity = 32;
    public static int soulCapacity = 10;
    /**
     * Set by `initLayout` as the number of 20-pixel cells that fit across the screen after a
     * 22-pixel margin.
     */
    public static int gridCols;
    /**
     * Set by `initLayout` from the screen height minus title rows and fixed margins, in 20-pixel
     * cells.
     */
    public static int gridRows;
    /**
     * Set by `initLayout` from half of the space left below the title rows, in 20-pixel cells.
     */
    public static int halfGridRows;
    /**
     * Defaults to 9; `initLayout` recomputes it in 15-pixel columns and caps it at 9.
     */
    public static int visibleColumns = 9;
    public static String priceLine = "";
    public static ItemEntry dialogEntry;
    /**
     * Filled by `initLayout` from `font`; `rowPitch` adds 8 pixels of spacing to it.
     */
    public static int fontHeight;
    public static int cjkCharWidth;
    public static int rowPitch;

    /**
     * 176 by 208 stays in effect when the canvas reports a zero size; otherwise `initLayout`
     * replaces both values. Many helpers reset the clip to this full rectangle.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Camera offsets written by `updateCamera` and narrowed through a short cast there.
     */
    public static int scrollX;
    public static int scrollY;
    public static int lastScrollX;
    public static int lastScrollY;
    /**
     * Written by `clampScroll`; an axis whose content fits its viewport keeps its earlier value.
     */
    public static int clampedX;
    public static int clampedY;
    public static RichTextView listArea;
    public static RichTextView dialogArea;
    /**
     * One view per channel number 0 to 6, filled by `initLayout` and written by `setChannelText`;
     * `channelUnread` uses the same indices.
     */
    public static RichTextView[] channelViews = new RichTextView[7];
    public static RichTextView messageArea;
    public static RichTextView menuArea;
    public static boolean[] channelUnread = new boolean[7];
    public static boolean messageShown;
    /**
     * Cycling selection in `collectTargets` skips entries kept here; the list is trimmed to its
     * newest 31 entries.
     */
    public static boolean progressBarShown;
    // Targets already visited while cycling through nearby units
    static Vector recentTargets = new Vector(32);
    // Set once a resource could not be opened or decoded
    static boolean resourceError = false;


    /**
     * Copies a `cellWidth` by `cellHeight` cell starting at (`sourceX`, `sourceY`) of `source` to
     * (`targetX`, `targetY`). The cell is isolated by clipping to the target rectangle and
     * shifting the whole image so the cell lands inside the clip. Values 1 to 8 for `direction`
     * pick a rotation or flip; any other value draws nothing but still resets the clip.
     */
    public static void drawRotatedImage(Graphics canvas, Image source, int targetX, int targetY, int sourceX, int sourceY, int cellWidth, int cellHeight, int direction) {
        if (source == null) {
            return;
        }
        // The cell is trimmed to the image's right and bottom edges before negative source
        // coordinates are raised to 0. A negative `sourceX` therefore still counts in the width
        // trim but not in the image offset.
        if (sourceX + cellWidth > source.getWidth()) {
            cellWidth = source.getWidth() - sourceX;
        }
        if (sourceY + cellHeight > source.getHeight()) {
            cellHeight = source.getHeight() - sourceY;
        }
        if (sourceX < 0) {
            sourceX = 0;
        }
        if (sourceY < 0) {
            sourceY = 0;
        }
        // A cell trimmed to nothing, for example `sourceX` at or past the image width, is skipped
        // so no empty clip is set.
        if (cellWidth <= 0 || cellHeight <= 0) {
            return;
        }
        switch (direction) {
            case 0:
                // Without rotation the image is drawn shifted by the source position; for example,
                // source (32, 16) at target (100, 50) puts the image origin at (68, 34).
                canvas.setClip(targetX, targetY,  cellWidth, cellHeight);
                canvas.drawImage(source, targetX - sourceX, targetY - sourceY, 0);
                break;
            case 1:
                // Quarter turns swap the cell's width and height on screen, so the clip is
                // `cellHeight` wide and `cellWidth` tall.
                canvas.setClip(targetX, targetY,  cellHeight, cellWidth);
                DirectUtils.getDirectGraphics(canvas).drawImage(source, targetX - (source.getHeight() - sourceY - cellHeight), targetY - sourceX, 0, DirectGraphics.ROTATE_270);
                break;
            case 2:
                canvas.setClip(targetX, targetY,  cellWidth, cellHeight);
                // After a half turn the cell sits at the mirrored position. With an image 64 wide,
                // `sourceX` 16 and `cellWidth` 16, the cell starts 64 - 16 - 16 = 32 pixels in, so
                // the image is drawn at `targetX` - 32; rows are handled the same way.
                DirectUtils.getDirectGraphics(canvas).drawImage(source, targetX - (source.getWidth() - sourceX - cellWidth), targetY - (source.getHeight() - sourceY - cellHeight), 0, DirectGraphics.ROTATE_180);
                break;
            case 3:
                canvas.setClip(targetX, targetY,  cellHeight, cellWidth);
                DirectUtils.getDirectGraphics(canvas).drawImage(source, targetX - sourceY, targetY - (source.getWidth() - sourceX - cellWidth), 0, DirectGraphics.ROTATE_90);
                break;
            case 4:
                // The horizontal flip mirrors columns. The cell's left edge in the flipped image
                // is width - `sourceX` - `cellWidth`, which gives the x offset used below.
                canvas.setClip(targetX, targetY,  cellWidth, cellHeight);
                // 8462 and 8282 below are FLIP_HORIZONTAL (8192) with a 270 or 90 degree
                // rotation added.
                DirectUtils.getDirectGraphics(canvas).drawImage(source, targetX - source.getWidth() + cellWidth + sourceX, targetY - sourceY, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 5:
                canvas.setClip(targetX, targetY,  cellWidth, cellHeight);
                // The vertical flip mirrors rows, so the y offset uses the image height minus
                // `sourceY` and `cellHeight`, matching the x offset used for the horizontal flip.
                DirectUtils.getDirectGraphics(canvas).drawImage(source, targetX - sourceX, targetY - source.getHeight() + cellHeight + sourceY, 0, DirectGraphics.FLIP_VERTICAL);
                break;
            case 6:
                canvas.setClip(targetX, targetY,  cellWidth, cellHeight);
                // Draws exactly as the half turn above, with the same offsets.
                DirectUtils.getDirectGraphics(canvas).drawImage(source, targetX - (source.getWidth() - sourceX - cellWidth), targetY - (source.getHeight() - sourceY - cellHeight), 0, DirectGraphics.ROTATE_180);
                break;
            case 7:
                canvas.setClip(targetX, targetY,  cellHeight, cellWidth);
                DirectUtils.getDirectGraphics(canvas).drawImage(source, targetX - sourceY, targetY - sourceX, 0, 8462);
                break;
            case 8:
                canvas.setClip(targetX, targetY,  cellHeight, cellWidth);
                DirectUtils.getDirectGraphics(canvas).drawImage(source, targetX - (source.getHeight() - sourceY - cellHeight), targetY - (source.getWidth() - sourceX - cellWidth), 0, 8282);
                break;
        }
        // The clip is reset to the whole screen on every path that gets past the early returns, so
        // a caller that needs its own clip afterwards must set it again, as `drawImageInArea`
        // does.
        canvas.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Widths of 240 pixels and more count as large screens.
     */
    static boolean isSmallScreen() {
        return screenWidth < 240;
    }

    /**
     * Reads the font metrics and canvas size, then derives every grid and row count and builds the
     * text views. With a 176 by 208 screen and a 12-pixel font, `rowPitch` is 20, `gridCols` is
     * (176 - 22) / 20 = 7, `gridRows` is 92 / 20 = 4, `halfGridRows` is (122 / 2 - 16) / 20 = 2,
     * and `visibleRows` and `visibleColumns` both reach 9.
     */
    static void initLayout() {
        fontHeight = font.getHeight();
        // The width of one wide CJK glyph is measured once and kept as the per-character width for
        // layout.
        cjkCharWidth = font.stringWidth("\u6211");
        rowPitch = fontHeight + 8;
        int canvasWidth = Wine.gameCanvas.getWidth();
        int canvasHeight = Wine.gameCanvas.getHeight();
        if (canvasWidth > 0) {
            screenWidth = canvasWidth;
        }
        if (canvasHeight > 0) {
            screenHeight = canvasHeight;
        }
        gridCols = (screenWidth - 16 - 6) / 20;
        // Subtracts the title area, two row pitches and several fixed margins from the height;
        // integer division then drops any partial cell.
        gridRows = (screenHeight - 18 - (rowPitch << 1) + 2 - 37 + 1 - 14 - 10) / 20;
        halfGridRows = ((screenHeight - 18 - (rowPitch << 1) + 2 - rowPitch - 10) / 2 - 16) / 20;
        visibleRows = (screenHeight - 14 - 18) / (rowPitch - 1);
        if (visibleRows > 9) {
            visibleRows = 9;
        }
        visibleColumns = (screenWidth - 18 - 15) / 15;
        if (visibleColumns > 9) {
            visibleColumns = 9;
        }
        // The list view starts below one title row and spans the width minus a 23-pixel margin.
        listArea = new RichTextView(10, 9 + rowPitch + 7, screenWidth - 23, screenHeight - 18 - (rowPitch << 1) + 2 - 14);
        // Dialog and menu boxes are 124 pixels wide and centred horizontally; their vertical
        // centring leaves out 14 pixels at the bottom of the screen.
        dialogArea = new RichTextView((screenWidth - 124) / 2, (screenHeight - 14 - 16 * 7) / 2, 124, 16 * 7);
        menuArea = new RichTextView((screenWidth - 124) / 2, (screenHeight - 14 - RichTextView.textH * 3) / 2, 124, RichTextView.textH * 3);
        int i = 0;
        // Each channel view gets its own instance with the same rectangle as listArea.
        while (i < channelViews.length) {
            channelViews[i] = new RichTextView(10, 9 + rowPitch + 7, screenWidth - 23, screenHeight - 18 - (rowPitch << 1) + 2 - 14);
            ++i;
        }
        // The message strip sits 22 pixels above the bottom edge and is GameAssets.chatLineCount
        // lines high.
        messageArea = new RichTextView(0, screenHeight - GameAssets.chatLineCount * RichTextView.textH - 22, screenWidth, GameAssets.chatLineCount * RichTextView.textH);
        // The message strip keeps up to 4 items, has no selection and scrolls on its own as text
        // arrives.
        messageArea.maxItems = 4;
        messageArea.select = false;
        messageArea.autoScroll = true;
    }

    /**
     * Channels below 0 or above GameAssets.systemTab are ignored. systemTab must stay below 7,
     * the size of channelViews and channelUnread.
     */
    static void setChannelText(String message, int color, int channel) {
        // Marks the channel unread, then prefixes the message with a markup tag that carries the
        // colour as hex digits. `Integer.toHexString` adds no leading zeros, so colour 255 becomes
        // "ff" inside the tag.
        if (channel >= 0 && channel <= GameAssets.systemTab) {
            channelUnread[channel] = true;
            message = new StringBuffer("<\u989c\u8272").append(Integer.toHexString(color)).append(">").append(message).toString();
            channelViews[channel].setText(message);
            // Channels 0, privateTab and tradeTab are also mirrored to the message strip,
            // restarting its marquee.
            if (channel == 0 || channel == GameAssets.privateTab || channel == GameAssets.tradeTab) {
                // Mirroring raises `messageShown` and resets the strip's marquee offset before the
                // new text is set.
                messageShown = true;
                messageArea.marqueeOffset = 0;
                messageArea.setText(message);
            }
        }
    }

    /**
     * Draws a 15-pixel-wide cell only where it falls inside the vertical bounds of `area`. A cell
     * partly above the area is cut at the top by advancing the source row: with `area.top` 40 and
     * `targetY` 35, five rows are skipped, drawing starts at y 40 and the height becomes 10. The
     * clip is set back to the area afterwards, because `drawRotatedImage` leaves it at the full
     * screen.
     */
    public static void drawImageInArea(Graphics canvas, Image source, int targetX, int targetY, int sourceX, int sourceY, int unusedWidth, int cellHeight, int unusedDirection, RichTextView area) {
        // A cell starting at or below the area's bottom, or ending at or above its top, is skipped
        // entirely.
        if (targetY >= area.top + area.h || targetY + 15 <= area.top) {
            return;
        }
        if (targetY < area.top) {
            int clippedTop = area.top - targetY;
            targetY = area.top;
            sourceY += clippedTop;
            cellHeight = 15 - clippedTop;
        }
        // Cuts off whatever runs past the area's bottom edge.
        if (targetY + cellHeight > area.top + area.h) {
            cellHeight -= targetY + cellHeight - (area.top + area.h);
        }
        drawRotatedImage(canvas, source, targetX, targetY, sourceX, sourceY, 15, cellHeight, 0);
        canvas.setClip(area.left, area.top, area.width, area.h);
    }

    /**
     * Convenience form of `drawRotatedImage` with no rotation.
     */
    public static void drawImageAt(Graphics canvas, Image source, int targetX, int targetY, int sourceX, int sourceY, int cellWidth, int cellHeight) {
        drawRotatedImage(canvas, source, targetX, targetY, sourceX, sourceY, cellWidth, cellHeight, 0);
    }

    /**
     * Here `cellWidth` and `cellHeight` act as an offset added to the target point rather than as
     * a size. A `flipMode` of 3, or a `direction` of 0, mirrors the x offset to -(`cellWidth` +
     * `rectWidth`). In the `direction` 0 case the cell is drawn with the horizontal flip
     * (direction 4).
     */
    public static void drawImageFlipped(Graphics canvas, Image source, int cellWidth, int cellHeight, int sourceX, int sourceY, int rectWidth, int rectHeight, int targetX, int targetY, int direction, int flipMode) {
        if (source == null) {
            return;
        }
        if (flipMode == 3) {
            // For `flipMode` 3 the mirrored position is combined with the caller's `direction`,
            // rather than the flip used in the last branch.
            drawRotatedImage(canvas, source, -(cellWidth + rectWidth) + targetX, cellHeight + targetY, sourceX, sourceY, rectWidth, rectHeight, direction);
            return;
        }
        if (direction != 0) {
            drawRotatedImage(canvas, source, cellWidth + targetX, cellHeight + targetY, sourceX, sourceY, rectWidth, rectHeight, direction);
            return;
        }
        drawRotatedImage(canvas, source, -(cellWidth + rectWidth) + targetX, cellHeight + targetY, sourceX, sourceY, rectWidth, rectHeight, 4);
    }

    /**
     * Draws only the four L-shaped corners of the rectangle covering x to x + width - 1. Each arm
     * spans `cornerLength` + 1 = 4 pixels.
     */
    static void drawCornerFrame(Graphics canvas, int x, int y, int width, int height, int color) {
        int cornerLength = 3;
        canvas.setColor(color);
        canvas.drawLine(x, y, x + cornerLength, y);
        canvas.drawLine(x, y, x, y + cornerLength);
        canvas.drawLine(x + width - cornerLength - 1, y, x + width - 1, y);
        canvas.drawLine(x + width - 1, y, x + width - 1, y + cornerLength);
        canvas.drawLine(x, y + height - 1, x + cornerLength, y + height - 1);
        canvas.drawLine(x, y + height - cornerLength - 1, x, y + height - 1);
        canvas.drawLine(x + width - cornerLength - 1, y + height - 1, x + width - 1, y + height - 1);
        canvas.drawLine(x + width - 1, y + height - cornerLength - 1, x + width - 1, y + height - 1);
    }

    /**
     * `totalValue` is the bar's inner width in pixels, and the frame is `totalValue` + 2 by 4
     * pixels. The fill is `currentValue` pixels long after clamping into 0..`totalValue`. A
     * `colorMode` outside 0 to 2 leaves the track colour set, so the fill matches the track.
     */
    static void drawProgressBar(Graphics canvas, int x, int y, int currentValue, int totalValue, int colorMode) {
        canvas.setColor(0);
        canvas.fillRect(x, y, totalValue + 2, 4);
        canvas.setColor(8618883);
        canvas.fillRect(x + 1, y + 1, totalValue, 2);
        if (colorMode == 0) {
            canvas.setColor(16646154);
        } else if (colorMode == 1) {
            canvas.setColor(27903);
        } else if (colorMode == 2) {
            canvas.setColor(16776960);
        }
        if (currentValue > totalValue) {
            currentValue = totalValue;
        } else if (currentValue < 0) {
            currentValue = 0;
        }
        canvas.fillRect(x + 1, y + 1, currentValue, 2);
    }

    /**
     * The black copy one pixel down and right gives the shadow; drawing it first keeps it behind
     * the text.
     */
    static void drawShadowedText(Graphics canvas, String text, int x, int y, int anchor, int color) {
        canvas.setColor(0);
        canvas.drawString(text, x + 1, y + 1, anchor);
        canvas.setColor(color);
        canvas.drawString(text, x, y, anchor);
    }

    /**
     * Scrolls the text leftwards as `tick` grows, wrapping every `textWidth` pixels of travel.
     * With `textWidth` 100, `width` 60 and `tick` 10, the offset is 70 % 100 + 20 = 90, so the
     * text starts at x - 30. Empty text is skipped, which also keeps the modulo away from a zero
     * divisor.
     */
    static void drawScrollingText(Graphics canvas, String text, int x, int y, int width, int height, int color, long tick) {
        int textWidth = font.stringWidth(text);
        if (textWidth <= 0) {
            return;
        }
        int offset = (int)(tick * 7L % textWidth) + width / 3;
        canvas.setColor(color);
        canvas.setClip(x, y, width, height);
        canvas.drawString(text, x + width - offset, y + 1, 0);
        canvas.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Edges are compared inclusively, so rectangles that only touch count as intersecting; a box
     * at 0 wide 10 meets one starting at 10.
     */
    static boolean rectsIntersect(int aLeft, int aTop, int aWidth, int aHeight, int bLeft, int bTop, int bWidth, int bHeight) {
        return aLeft + aWidth >= bLeft && aLeft <= bLeft + bWidth && aTop + aHeight >= bTop && aTop <= bTop + bHeight;
    }

    /**
     * The world extent is (mapWidth + mapHeight) * tileHalfWidth (or Height) / 2. Maps no larger than
     * the screen never scroll, and vertical scrolling is shifted down by 50 pixels. Example: width
     * 176 and extent 1000 give scrollX 0 at x 100, 412 at x 500 and 824 at x 950.
     */
    static void updateCamera(int x, int y, TileMap tileMap) {
        // Each axis falls into one of three zones: near the start it stays at 0, near the far edge
        // it is pinned so the screen ends at the map edge, and in between it centres on the point.
        if (screenWidth >= (tileMap.mapWidth + tileMap.mapHeight) * TileMap.tileHalfWidth / 2) {
            scrollX = 0;
        } else if (x < screenWidth / 2) {
            scrollX = 0;
        } else if (x >= (tileMap.mapWidth + tileMap.mapHeight) * TileMap.tileHalfWidth / 2 - screenWidth / 2) {
            scrollX = (short)((tileMap.mapWidth + tileMap.mapHeight) * TileMap.tileHalfWidth / 2 - screenWidth);
        } else {
            scrollX = (short)(x - screenWidth / 2);
        }
        if (screenHeight >= (tileMap.mapWidth + tileMap.mapHeight) * TileMap.tileHalfHeight / 2) {
            scrollY = 0;
        } else if (y + 50 < screenHeight / 2) {
            scrollY = 0;
        } else if (y >= (tileMap.mapWidth + tileMap.mapHeight) * TileMap.tileHalfHeight / 2 - screenHeight / 2) {
            // The pinned vertical value keeps the same 50-pixel shift as the centred case, so
            // scrolling does not jump between the two zones.
            scrollY = (short)(50 + (tileMap.mapWidth + tileMap.mapHeight) * TileMap.tileHalfHeight / 2 - screenHeight);
        } else {
            scrollY = (short)(y + 50 - screenHeight / 2);
        }
    }

    /**
     * Centres the viewport on the target and keeps it inside the content, using the same three
     * zones as `updateCamera`. For a total of 300 and a viewport of 100, target 40 gives 0, 150
     * gives 100 and 280 gives 200.
     */
    static void clampScroll(int targetX, int targetY, int totalWidth, int totalHeight, int viewportWidth, int viewportHeight) {
        if (totalWidth > viewportWidth) {
            if (targetX < viewportWidth / 2) {
                clampedX = 0;
            } else if (targetX >= totalWidth - viewportWidth / 2) {
                clampedX = totalWidth - viewportWidth;
            } else {
                clampedX = targetX - viewportWidth / 2;
            }
        }
        if (totalHeight > viewportHeight) {
            if (targetY < viewportHeight / 2) {
                clampedY = 0;
            } else if (targetY >= totalHeight - viewportHeight / 2) {
                clampedY = totalHeight - viewportHeight;
            } else {
                clampedY = targetY - viewportHeight / 2;
            }
        }
    }

    /**
     * Draws a 3-by-5 pixel digit from line segments. Values outside 0 to 9 only set the colour and
     * draw nothing.
     */
    private static void drawDigitGlyph(Graphics canvas, int digit, int x, int y, int color) {
        canvas.setColor(color);
        switch (digit) {
            case 0:
                canvas.drawLine(x + 0, y + 0, x + 2, y + 0);
                canvas.drawLine(x + 2, y + 1, x + 2, y + 4);
                canvas.drawLine(x + 0, y + 4, x + 1, y + 4);
                canvas.drawLine(x + 0, y + 1, x + 0, y + 4);
                break;
            case 1:
                canvas.drawLine(x + 1, y + 0, x + 1, y + 4);
                break;
            case 2:
                canvas.drawLine(x + 0, y + 0, x + 2, y + 0);
                canvas.drawLine(x + 2, y + 1, x + 2, y + 2);
                canvas.drawLine(x + 0, y + 2, x + 1, y + 2);
                canvas.drawLine(x + 0, y + 3, x + 0, y + 4);
                canvas.drawLine(x + 1, y + 4, x + 2, y + 4);
                break;
            case 3:
                canvas.drawLine(x + 0, y + 0, x + 2, y + 0);
                canvas.drawLine(x + 2, y + 1, x + 2, y + 4);
                canvas.drawLine(x + 0, y + 2, x + 1, y + 2);
                canvas.drawLine(x + 0, y + 4, x + 1, y + 4);
                break;
            case 4:
                canvas.drawLine(x + 0, y + 0, x + 0, y + 2);
                canvas.drawLine(x + 1, y + 2, x + 1, y + 2);
                canvas.drawLine(x + 2, y + 0, x + 2, y + 4);
                break;
            case 5:
                canvas.drawLine(x + 0, y + 0, x + 2, y + 0);
                canvas.drawLine(x + 0, y + 1, x + 0, y + 2);
                canvas.drawLine(x + 1, y + 2, x + 2, y + 2);
                canvas.drawLine(x + 2, y + 3, x + 2, y + 4);
                canvas.drawLine(x + 0, y + 4, x + 1, y + 4);
                break;
            case 6:
                canvas.drawLine(x + 0, y + 0, x + 2, y + 0);
                canvas.drawLine(x + 0, y + 1, x + 0, y + 4);
                canvas.drawLine(x + 1, y + 2, x + 2, y + 2);
                canvas.drawLine(x + 2, y + 3, x + 2, y + 3);
                canvas.drawLine(x + 1, y + 4, x + 2, y + 4);
                break;
            case 7:
                canvas.drawLine(x + 0, y + 0, x + 2, y + 0);
                canvas.drawLine(x + 2, y + 1, x + 2, y + 4);
                break;
            case 8:
                canvas.drawLine(x + 0, y + 0, x + 2, y + 0);
                canvas.drawLine(x + 0, y + 1, x + 0, y + 4);
                canvas.drawLine(x + 2, y + 1, x + 2, y + 4);
                canvas.drawLine(x + 1, y + 2, x + 1, y + 2);
                canvas.drawLine(x + 1, y + 4, x + 1, y + 4);
                break;
            case 9:
                canvas.drawLine(x + 0, y + 0, x + 2, y + 0);
                canvas.drawLine(x + 0, y + 1, x + 0, y + 2);
                canvas.drawLine(x + 2, y + 1, x + 2, y + 4);
                canvas.drawLine(x + 0, y + 4, x + 1, y + 4);
                canvas.drawLine(x + 1, y + 2, x + 1, y + 2);
                break;
        }
    }

    /**
     * Java's `%` keeps the sign of `nextInt()`, so the result lies strictly between -`bound` and
     * `bound`. A `bound` of 0 throws `ArithmeticException`.
     */
    static int randomInt(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * Returns a value from 0 to 13; the argument is not read.
     */
    static int randomAbsMod14(int unused) {
        return absValue(random.nextInt() % 14);
    }

    static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Wraps by one step only: -1 and every other negative index give `length` - 1, and `length` or
     * more gives 0. This suits cursor movement of one step at a time.
     */
    static int wrapIndex(int index, int length) {
        return index < 0 ? length - 1 : (index >= length ? 0 : index);
    }

    /**
     * Pins the index into 0..`length` - 1. An empty length of 0 yields -1 for any index of 0 or
     * more.
     */
    static int clampIndex(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }

    /**
     * Draws the absolute value with glyphs from an image strip where digit d sits at x d *
     * `glyphWidth`. When `align` is 0, the glyph at slot 10 is drawn first and the digits shift
     * right by one glyph.
     */
    static void drawNumber(Graphics canvas, Image source, int value, int x, int y, int glyphWidth, int glyphHeight, int align) {
        int absValue = value < 0 ? -value : value;
        String text = Integer.toString(absValue);
        int digitCount = text.length();
        StringBuffer stringBuffer = new StringBuffer(digitCount);
        stringBuffer.append(absValue);
        String digits = stringBuffer.toString();
        int startX;
        if (align == 0) {
            startX = glyphWidth;
            drawRotatedImage(canvas, source, x, y, glyphWidth * 10, 0, glyphWidth, glyphHeight, 0);
        } else {
            startX = 0;
        }
        int index = 0;
        while (index < digitCount) {
            // Each character of the decimal string is parsed back to its digit value to pick the
            // strip column.
            drawRotatedImage(canvas, source, x + startX + index * glyphWidth, y, Integer.parseInt(digits.substring(index, index + 1)) * glyphWidth, 0, glyphWidth, glyphHeight, 0);
            ++index;
        }
    }

    /**
     * Draws a number in 4-pixel-wide vector digits, each with a black copy one pixel down and
     * right behind it. A negative value first gets a 5-pixel minus sign with a black backing box.
     * Returns the drawn character count including the sign, which callers multiply by 4 to find
     * the width; -25 returns 3.
     */
    static int drawSignedNumber(Graphics canvas, int value, int x, int y, int color) {
        int textX = x;
        int textY = y - 1;
        int displayValue = value;
        int signWidth = 0;
        if (displayValue < 0) {
            displayValue = -displayValue;
            canvas.setColor(0);
            canvas.fillRect(textX - 1, textY + 1, 5, 3);
            canvas.setColor(color);
            canvas.drawLine(textX, textY + 2, textX + 3, textY + 2);
            signWidth = 5;
        }
        String text = Integer.toString(displayValue);
        int digitCount = text.length();
        StringBuffer stringBuffer = new StringBuffer(digitCount);
        stringBuffer.append(displayValue);
        String digits = stringBuffer.toString();
        int index = 0;
        while (index < digitCount) {
            String digit = digits.substring(index, index + 1);
            drawDigitGlyph(canvas, Integer.parseInt(digit), signWidth + textX + (index << 2) + 1, textY + 1, 0);
            drawDigitGlyph(canvas, Integer.parseInt(digit), signWidth + textX + (index << 2), textY, color);
            ++index;
        }
        if (signWidth > 0) {
            ++digitCount;
        }
        return digitCount;
    }

    /**
     * The digits end left of `x`: for three digits the starts are x - 16, x - 12 and x - 8,
     * because the shift applies to (`index` - `digitCount` - 1). The sign is dropped, the `width`
     * argument is not read and the colour is fixed.
     */
    static void drawNumberRightAligned(Graphics canvas, int value, int x, int y, int width) {
        int displayValue = value < 0 ? -value : value;
        int textY = y - 1;
        String text = Integer.toString(displayValue);
        int digitCount = text.length();
        StringBuffer stringBuffer = new StringBuffer(digitCount);
        stringBuffer.append(displayValue);
        String digits = stringBuffer.toString();
        canvas.setColor(16777215);
        int index = 0;
        while (index < digitCount) {
            String digit = digits.substring(index, index + 1);
            drawDigitGlyph(canvas, Integer.parseInt(digit), x + (index - digitCount - 1 << 2) + 1, textY + 1, 0);
            drawDigitGlyph(canvas, Integer.parseInt(digit), x + (index - digitCount - 1 << 2), textY, 16777215);
            ++index;
        }
    }

    /**
     * Moves the focus by `delta`, but at either end of a long list the first step away from the
     * edge jumps past half a viewport. With 20 items and 9 visible (half 4), focus 2 with `delta`
     * +1 becomes 7, focus 17 with `delta` -1 becomes 12, and focus 10 becomes 11. The result is
     * then clamped into 0..`totalCount` - 1.
     */
    public static int clampToViewport(int focus, int totalCount, int viewportCount, int delta) {
        int half = viewportCount / 2;
        if (totalCount > viewportCount) {
            if (focus < half) {
                if (delta > 0) {
                    focus = delta + half + focus;
                }
            } else if (focus >= totalCount - half) {
                if (delta < 0) {
                    focus = delta - half + focus;
                }
            } else {
                focus = delta + focus;
            }
        }
        // When `totalCount` is 0, the result is -1 because the upper clamp runs after the lower
        // one.
        if (focus < 0) {
            focus = 0;
        } else if (focus >= totalCount - 1) {
            focus = totalCount - 1;
        }
        return focus;
    }

    /**
     * Returns the half-open index range [start, end) to show around the focus. With 20 items, 9
     * visible and focus 10, it returns {6, 15}. Near the start it returns {0, 9}, and from focus
     * 16 on it returns {11, 20}.
     */
    public static int[] viewportRange(int focus, int totalCount, int viewportCount) {
        int half = viewportCount / 2;
        int start = 0;
        int end = totalCount;
        if (totalCount > viewportCount) {
            if (focus < half) {
                start = 0;
                end = viewportCount;
            } else if (focus >= totalCount - half) {
                start = totalCount - viewportCount;
                end = totalCount;
            } else {
                start = focus - half;
                end = start + viewportCount;
            }
        }
        return new int[]{start, end};
    }

    /**
     * Draws "first/second": a slash with a black shadow is placed after the first number's width
     * (4 pixels per character returned by `drawSignedNumber`), and the second number starts 7
     * pixels past that.
     */
    static void drawNumberBadge(Graphics canvas, int x, int y, int first, int second, int unusedColor) {
        int firstLength = drawSignedNumber(canvas, first, x, y, 16777215);
        canvas.setColor(0);
        canvas.drawLine(x + 1 + 4 + (firstLength << 2), y, x + 1 + (firstLength << 2), y + 4);
        canvas.setColor(16777215);
        canvas.drawLine(x + 4 + (firstLength << 2), y - 1, x + (firstLength << 2), y + 3);
        drawSignedNumber(canvas, second, x + 7 + (firstLength << 2), y, 16777215);
    }

    /**
     * Draws clipped text in one of three states. Highlighted text scrolls, focused text uses the
     * selected or normal colour, and anything else uses the dimmed colour; all but the scrolling
     * case get the one-pixel black shadow. The clip is reset to the full screen at the end, and
     * `drawScrollingText` does the same on its path.
     */
    static void drawPlainOutlinedText(Graphics canvas, String text, int x, int y, int width, int height, boolean highlighted, boolean focused, boolean selected) {
        canvas.setClip(x, y, width, height);
        if (highlighted) {
            drawScrollingText(canvas, text, x, y, width, height, 16776960, MainCanvas.tickCounter);
            return;
        }
        canvas.setColor(0);
        canvas.drawString(text, x + 1, y + 1, 0);
        if (focused) {
            if (selected) {
                canvas.setColor(16776960);
            } else {
                canvas.setColor(16777215);
            }
        } else {
            canvas.setColor(11842740);
        }
        canvas.drawString(text, x, y, 0);
        canvas.setClip(0, 0, screenWidth, screenHeight);
    }

    static void drawOutlinedText(Graphics canvas, String text, int x, int y, int width, int height, boolean highlighted, boolean focused, boolean selected) {
        canvas.setClip(x, y, width, height);
        if (highlighted) {
            drawScrollingText(canvas, text, x, y, width, height, 16776960, MainCanvas.tickCounter);
            return;
        }
        canvas.setColor(0);
        canvas.drawString(text, x + 1, y + 1, 0);
        if (focused) {
            if (selected) {
                canvas.setColor(16776960);
            } else if (text.indexOf("\u706b\u70ed\u63a8\u8350") != -1) {
                canvas.setColor(16711680);
            } else if (text.indexOf("\u6d3b\u52a8") != -1) {
                canvas.setColor(65280);
            } else {
                canvas.setColor(16777215);
            }
        } else {
            canvas.setColor(11842740);
        }
        canvas.drawString(text, x, y, 0);
        canvas.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Like `drawPlainOutlinedText`, but the caller picks the colour for both the scrolling and the
     * enabled state.
     */
    static void drawColoredText(Graphics canvas, String text, int x, int y, int width, int height, boolean active, boolean enabled, int color) {
        canvas.setClip(x, y, width, height);
        if (active) {
            drawScrollingText(canvas, text, x, y, width, height, color, MainCanvas.tickCounter);
            return;
        }
        canvas.setColor(0);
        canvas.drawString(text, x + 1, y + 1, 0);
        if (enabled) {
            canvas.setColor(color);
        } else {
            canvas.setColor(11842740);
        }
        canvas.drawString(text, x, y, 0);
        canvas.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * `viewportHeight` serves both as the visible item count and as the bar length in pixels. With
     * a 40-pixel bar and 100 items, the knob is 40 - 40 * 60 / 100 = 16 pixels; at scroll index 50
     * it sits (50 - 20) * 40 / 100 = 12 pixels down. Knobs of 4 pixels or less are raised to 5.
     */
    static void drawVerticalScrollbar(Graphics canvas, GameCanvas listView, int x, int y, int unused, int viewportHeight, int totalCount, int scrollIndex) {
        if (totalCount <= viewportHeight) {
            return;
        }
        int knobHeight = viewportHeight - viewportHeight * (totalCount - viewportHeight) / totalCount;
        if (knobHeight <= 4) {
            knobHeight = 5;
        }
        int knobOffset = 0;
        if (scrollIndex < viewportHeight / 2) {
            knobOffset = 0;
        } else if (scrollIndex >= totalCount - viewportHeight / 2) {
            knobOffset = viewportHeight - knobHeight;
        } else {
            knobOffset = (scrollIndex - viewportHeight / 2) * viewportHeight / totalCount;
        }
        canvas.setColor(GameAssets.skinColors[GameAssets.skinIndex][2]);
        canvas.fillRect(x, y, 3, viewportHeight);
        canvas.setColor(0);
        canvas.fillRect(x, y, 1, 1);
        canvas.fillRect(x + 2, y, 1, 1);
        canvas.fillRect(x, y + viewportHeight - 1, 1, 1);
        canvas.fillRect(x + 2, y + viewportHeight - 1, 1, 1);
        canvas.setColor(13628549);
        canvas.drawLine(x + 1, y + knobOffset + 1, x + 1, y + knobOffset + knobHeight - 1);
        canvas.setColor(8824130);
        canvas.drawLine(x, y + knobOffset + 2, x, y + knobOffset + knobHeight - 2);
        canvas.drawLine(x + 2, y + knobOffset + 2, x + 2, y + knobOffset + knobHeight - 2);
        canvas.fillRect(x + 1, y + knobOffset, 1, 1);
        canvas.fillRect(x + 1, y + knobOffset + knobHeight - 1, 1, 1);
        canvas.setColor(5201723);
        canvas.fillRect(x, y + knobOffset + 1, 1, 1);
        canvas.fillRect(x + 2, y + knobOffset + 1, 1, 1);
        canvas.fillRect(x, y + knobOffset + knobHeight - 2, 1, 1);
        canvas.fillRect(x + 2, y + knobOffset + knobHeight - 2, 1, 1);
        // Pointer handling after drawing: event 2 in the track above the knob queues key -1, and
        // below it queues -2. On the knob, event 1 queues -2 or -1 according to whether the
        // pointer moved down or up since the press. Each consumed event 2 resets `pointerEvent` to
        // 0 so later frames do not handle it again.
        if (!rectsIntersect(listView.pointerX, listView.pointerY, 1, 1, x, y, 3, knobOffset)) {
            if (!rectsIntersect(listView.pointerX, listView.pointerY, 1, 1, x, y + knobOffset + knobHeight, 6, viewportHeight - knobHeight - knobOffset)) {
                if (rectsIntersect(listView.pointerX, listView.pointerY, 1, 1, x, y + knobOffset, 6, knobHeight)) {
                    if (listView.pointerEvent == 1) {
                        if (listView.pointerY - listView.pressY > 0) {
                            MainCanvas.queuedKey = -2;
                        } else if (listView.pointerY - listView.pressY < 0) {
                            MainCanvas.queuedKey = -1;
                        }
                    } else if (listView.pointerEvent == 2) {
                        listView.pointerEvent = 0;
                    }
                }
            } else if (listView.pointerEvent == 2) {
                MainCanvas.queuedKey = -2;
                listView.pointerEvent = 0;
            }
        } else if (listView.pointerEvent == 2) {
            MainCanvas.queuedKey = -1;
            listView.pointerEvent = 0;
        }
    }

    /**
     * Horizontal counterpart of `drawVerticalScrollbar`, with the same knob arithmetic along x. It
     * queues -3 for the track left of the knob and -4 for the track right of it, and chooses
     * between them by x movement when dragging the knob.
     */
    static void drawHorizontalScrollbar(Graphics canvas, GameCanvas listView, int x, int y, int viewportWidth, int unused, int totalCount, int scrollIndex) {
        if (totalCount <= viewportWidth) {
            return;
        }
        int knobWidth = viewportWidth - viewportWidth * (totalCount - viewportWidth) / totalCount;
        if (knobWidth <= 4) {
            knobWidth = 5;
        }
        int knobOffset = 0;
        if (scrollIndex < viewportWidth / 2) {
            knobOffset = 0;
        } else if (scrollIndex >= totalCount - viewportWidth / 2) {
            knobOffset = viewportWidth - knobWidth;
        } else {
            knobOffset = (scrollIndex - viewportWidth / 2) * viewportWidth / totalCount;
        }
        canvas.setColor(GameAssets.skinColors[GameAssets.skinIndex][2]);
        canvas.fillRect(x, y, viewportWidth, 3);
        canvas.setColor(0);
        canvas.fillRect(x, y, 1, 1);
        canvas.fillRect(x, y + 2, 1, 1);
        canvas.fillRect(x + viewportWidth - 1, y, 1, 1);
        canvas.fillRect(x + viewportWidth - 1, y + 2, 1, 1);
        canvas.setColor(13628549);
        canvas.drawLine(x + knobOffset + 1, y + 1, x + knobOffset + knobWidth - 1, y + 1);
        canvas.setColor(8824130);
        canvas.drawLine(x + knobOffset + 2, y, x + knobOffset + knobWidth - 2, y);
        canvas.drawLine(x + knobOffset + 2, y + 2, x + knobOffset + knobWidth - 2, y + 2);
        canvas.fillRect(x + knobOffset, y + 1, 1, 1);
        canvas.fillRect(x + knobOffset + knobWidth - 1, y + 1, 1, 1);
        canvas.setColor(5201723);
        canvas.fillRect(x + knobOffset + 1, y, 1, 1);
        canvas.fillRect(x + knobOffset + 1, y + 2, 1, 1);
        canvas.fillRect(x + knobOffset + knobWidth - 2, y, 1, 1);
        canvas.fillRect(x + knobOffset + knobWidth - 2, y + 2, 1, 1);
        if (!rectsIntersect(listView.pointerX, listView.pointerY, 1, 1, x, y, knobOffset, 3)) {
            if (!rectsIntersect(listView.pointerX, listView.pointerY, 1, 1, x + knobOffset + knobWidth, y, viewportWidth - knobWidth - knobOffset, 6)) {
                if (rectsIntersect(listView.pointerX, listView.pointerY, 1, 1, x + knobOffset, y, knobWidth, 6)) {
                    if (listView.pointerEvent == 1) {
                        if (listView.pointerX - listView.pressX > 0) {
                            MainCanvas.queuedKey = -4;
                        } else if (listView.pointerX - listView.pressX < 0) {
                            MainCanvas.queuedKey = -3;
                        }
                    } else if (listView.pointerEvent == 2) {
                        listView.pointerEvent = 0;
                    }
                }
            } else if (listView.pointerEvent == 2) {
                MainCanvas.queuedKey = -4;
                listView.pointerEvent = 0;
            }
        } else if (listView.pointerEvent == 2) {
            MainCanvas.queuedKey = -3;
            listView.pointerEvent = 0;
        }
    }

    /**
     * Here visibleCount is the visible row count and viewportHeight is the bar height in pixels.
     * Returns the new focus.
     */
    static int dragScrollbar(Graphics canvas, GameCanvas listView, int current, int x, int y, int unused, int viewportHeight, int totalCount, int visibleCount) {
        // A list that fits in `visibleCount` rows has no bar, and the focus comes back unchanged.
        if (totalCount <= visibleCount) {
            return current;
        }
        int currentFocus = current;
        int knobHeight = viewportHeight - viewportHeight * (totalCount - visibleCount) / totalCount;
        if (knobHeight <= 4) {
            knobHeight = 5;
        }
        int knobOffset = 0;
        // Focus values up to half a page keep the knob at the top, and values in the last half
        // page pin it to (`totalCount` - `visibleCount`) * `viewportHeight` / `totalCount`.
        if (currentFocus <= visibleCount / 2) {
            knobOffset = 0;
        } else if (currentFocus > visibleCount / 2 && currentFocus < totalCount - visibleCount / 2) {
            knobOffset = (currentFocus - visibleCount / 2) * viewportHeight / totalCount;
        } else {
            knobOffset = (totalCount - visibleCount) * viewportHeight / totalCount;
        }
        canvas.setColor(GameAssets.skinColors[GameAssets.skinIndex][2]);
        canvas.fillRect(x, y, 3, viewportHeight);
        canvas.setColor(0);
        canvas.fillRect(x, y, 1, 1);
        canvas.fillRect(x + 2, y, 1, 1);
        canvas.fillRect(x, y + viewportHeight - 1, 1, 1);
        canvas.fillRect(x + 2, y + viewportHeight - 1, 1, 1);
        canvas.setColor(13628549);
        canvas.drawLine(x + 1, y + knobOffset + 1, x + 1, y + knobOffset + knobHeight - 1);
        canvas.setColor(8824130);
        canvas.drawLine(x, y + knobOffset + 2, x, y + knobOffset + knobHeight - 2);
        canvas.drawLine(x + 2, y + knobOffset + 2, x + 2, y + knobOffset + knobHeight - 2);
        canvas.fillRect(x + 1, y + knobOffset, 1, 1);
        canvas.fillRect(x + 1, y + knobOffset + knobHeight - 1, 1, 1);
        canvas.setColor(5201723);
        canvas.fillRect(x, y + knobOffset + 1, 1, 1);
        canvas.fillRect(x + 2, y + knobOffset + 1, 1, 1);
        canvas.fillRect(x, y + knobOffset + knobHeight - 2, 1, 1);
        canvas.fillRect(x + 2, y + knobOffset + knobHeight - 2, 1, 1);
        // Input is handled only when this list belongs to the screen the game canvas currently
        // shows. Hit zones extend 10 pixels left of the bar and are 22 pixels wide, easing touch
        // input.
        if (listView.screenId == GameAssets.gameCanvas.screenId) {
            int maxOffset = viewportHeight - knobHeight;
            int spaceAbove = knobOffset;
            int spaceBelow = maxOffset - spaceAbove;
            if (rectsIntersect(GameAssets.gameCanvas.pointerX, GameAssets.gameCanvas.pointerY, 1, 1, x - 10, y + knobOffset, 22, knobHeight)) {
                if (GameAssets.gameCanvas.pointerEvent == 1) {
                    // Dragging maps the pointer back to a focus. With the bar at y 50, 100 pixels
                    // tall, 40 items and 10 visible, the knob is 25 pixels, and pointer y 100
                    // gives (100 - 50 - 1 - 12) * 40 / 100 + 5 = 19.
                    currentFocus = (GameAssets.gameCanvas.pointerY - y - 1 - knobHeight / 2) * totalCount / viewportHeight + visibleCount / 2;
                    if (currentFocus < 0) {
                        currentFocus = 0;
                    } else if (currentFocus > totalCount - 1) {
                        currentFocus = totalCount - 1;
                    }
                }
                // The pointer event is cleared after a hit on the knob or the track, so one tap
                // moves the focus by at most one step.
                GameAssets.gameCanvas.pointerEvent = 0;
            } else if (rectsIntersect(GameAssets.gameCanvas.pointerX, GameAssets.gameCanvas.pointerY, 1, 1, x - 10, y, 22, spaceAbove)) {
                if (GameAssets.gameCanvas.pointerEvent == 2) {
                    // Taps in the track step the focus through `clampToViewport`, so near either
                    // end the step can jump half a page.
                    currentFocus = clampToViewport(currentFocus, totalCount, visibleCount, -1);
                }
                GameAssets.gameCanvas.pointerEvent = 0;
            } else if (rectsIntersect(GameAssets.gameCanvas.pointerX, GameAssets.gameCanvas.pointerY, 1, 1, x - 10, y + spaceAbove + knobHeight, 22, spaceBelow)) {
                if (GameAssets.gameCanvas.pointerEvent == 2) {
                    currentFocus = clampToViewport(currentFocus, totalCount, visibleCount, 1);
                }
                GameAssets.gameCanvas.pointerEvent = 0;
            }
        }
        return currentFocus;
    }

    /**
     * Looks the image up in `cache` under its Integer id, else decodes "<prefix><id>.h" and stores
     * the result. The id is stored even when the result is null, so a failed image is not decoded
     * again.
     */
    static synchronized Image loadImage(int id, Dispatcher cache, String prefix) {
        Object cached;
        if ((cached = cache.get(new Integer(id))) != null) {
            return (Image) cached;
        }
        // A cached null marks an image that already failed to load
        if (cache.containsKey(new Integer(id))) {
            return null;
        }
        Image image = null;
        try {
            // `decodeImage` reports most failures by returning null rather than throwing, so the
            // dialog below appears only for exceptions that escape it.
            image = decodeImage(new StringBuffer(String.valueOf(prefix)).append(id).append(".h").toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainCanvas.enqueueDialog(-1, 0,
                    new StringBuffer("\u8bfb\u53d6\u56fe\u7247\u8d44\u6e90\u5931\u8d25\u3002").append(prefix).append(id)
                    .append(".h").toString(), -1);
        }
        cache.put(new Integer(id), image);
        return image;
    }

    /**
     * Moves the player's target to another nearby unit, preferring units in front. The method
     * returns early when the list is empty or when the current target equals the one recorded by
     * the previous call that got past this check, which happens after a call found nothing to
     * choose. Exceptions are printed and swallowed.
     */
    static void selectNextTarget(Vector units) {
        try {
            UnitState currentTarget = Role.playerState.target;
            if (units.isEmpty() || currentTarget != null && lastTarget == currentTarget) {
                return;
            }
            lastTarget = currentTarget;
            Vector nearby = new Vector();
            Vector ahead = new Vector();
            // Gathers candidates without cycling, so `recentTargets` is neither consulted nor
            // changed here.
            collectTargets(nearby, units, false);
            filterByFacing(ahead, nearby);
            UnitState chosen;
            // Units lying in the facing direction are preferred. Without any, the nearest unit
            // inside the nearby square is used.
            if (ahead.isEmpty()) {
                chosen = findNearest(nearby, false);
            } else {
                chosen = findNearest(ahead, false);
            }
            if (chosen == null) {
                return;
            }
            // The old target's `targeted` mark is cleared before the new one is set, so only one
            // unit is marked.
            if (Role.playerState.target != null) {
                Role.playerState.target.targeted = false;
            }
            chosen.targeted = true;
            Role.playerState.target = chosen;
            // The index comes from ActorManager.nextActors and is -1 when the chosen unit is not in
            // that list.
            MainCanvas.selectedIndex = ActorManager.nextActors.indexOf(chosen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds to `result` every unit that qualifies. A unit whose `kind` is 1 needs a clean NPC
     * record and a clear 4 bit in `statusFlags`; any other unit merely must not be the player. Its
     * 30-pixel box must meet the 160-pixel square centred on the player, and it must not be the
     * current target. With `cycle`, units already in `recentTargets` are skipped, and the nearest
     * pick is recorded and returned. Without it, the method returns null.
     */
    static UnitState collectTargets(Vector result, Vector units, boolean cycle) {
        for (int i = 0; i < units.size(); i++) {
            UnitState unit = (UnitState) units.elementAt(i);
            StateRecord info;
            if ((unit.kind == 1
                    ? (info = TileMap.findNpc(unit.id)) != null && !info.dirty && (unit.statusFlags & 4) != 4
                    : unit != Role.playerState)
                    && rectsIntersect(unit.mapX - 15, unit.mapY - 15, 30, 30, Role.playerState.mapX - 80, Role.playerState.mapY - 80, 160, 160)
                    && Role.playerState.target != unit && (!recentTargets.contains(unit) || !cycle)) {
                result.addElement(unit);
            }
        }
        if (cycle) {
            UnitState nearest = findNearest(result, true);
            // The history resets when only one candidate remains or none can be chosen, so cycling
            // starts over instead of running out of targets.
            if (result.size() != 1 && nearest != null) {
                if (!recentTargets.contains(nearest)) {
                    recentTargets.addElement(nearest);
                    if (recentTargets.size() > 31) {
                        recentTargets.removeElementAt(0);
                    }
                }
            } else {
                recentTargets.removeAllElements();
            }
            return nearest;
        }
        return null;
    }

    // Keeps the units lying in the direction the player faces
    private static void filterByFacing(Vector result, Vector units) {
        for (int i = 0; i < units.size(); i++) {
            UnitState unit = (UnitState) units.elementAt(i);
            StateRecord info;
            if ((unit.kind != 1
                    || (info = TileMap.findNpc(unit.id)) != null && !info.dirty && (unit.statusFlags & 4) != 4) && unit.kind != 3) {
                switch (Role.playerState.direction) {
                    case 1:
                        if (unit.mapY < Role.playerState.mapY) {
                            result.addElement(unit);
                        }
                        break;
                    case 2:
                        if (unit.mapY > Role.playerState.mapY) {
                            result.addElement(unit);
                        }
                        break;
                    case 3:
                        if (unit.mapX < Role.playerState.mapX) {
                            result.addElement(unit);
                        }
                        break;
                    case 4:
                        if (unit.mapX > Role.playerState.mapX) {
                            result.addElement(unit);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Picks the unit closest to the player by squared distance and skips kind 3 units. The first
     * unit found wins ties, because the comparison is strict. The starting distance of 1000 on
     * each axis means only units within a squared distance of 2,000,000 can be chosen.
     */
    private static UnitState findNearest(Vector units, boolean preferKindTwo) {
        UnitState nearest = null;
        int[] distance = {1000, 1000};
        for (int i = 0; i < units.size(); i++) {
            UnitState unit = (UnitState) units.elementAt(i);
            if (unit.kind != 3) {
                // With `preferKindTwo`, the first kind 2 unit replaces any non-kind-2 pick
                // regardless of distance. After that, non-kind-2 units are skipped and kind 2
                // units compete by distance as usual.
                if (preferKindTwo) {
                    if (nearest != null && nearest.kind == 2 && unit.kind != 2) {
                        continue;
                    }
                    if (unit.kind == 2 && (nearest == null || nearest.kind != 2)) {
                        nearest = unit;
                        distance[0] = absValue(unit.mapX - Role.playerState.mapX);
                        distance[1] = absValue(unit.mapY - Role.playerState.mapY);
                        continue;
                    }
                }
                int best = distance[0] * distance[0] + distance[1] * distance[1];
                int dx = absValue(unit.mapX - Role.playerState.mapX);
                int dy = absValue(unit.mapY - Role.playerState.mapY);
                if (best > dx * dx + dy * dy) {
                    nearest = unit;
                    distance[0] = absValue(unit.mapX - Role.playerState.mapX);
                    distance[1] = absValue(unit.mapY - Role.playerState.mapY);
                }
            }
        }
        return nearest;
    }

    /**
     * After one failure every later call returns null without a lookup, so a single missing file
     * disables all further resource loads. The dialog for the missing path is queued only on that
     * first failure.
     */
    static synchronized InputStream openResource(String path) {
        if (resourceError) {
            return null;
        }
        InputStream stream;
        if ((stream = Wine.gameCanvas.getClass().getResourceAsStream(path)) == null) {
            resourceError = true;
            MainCanvas.enqueueDialog(-100, 1,
                    new StringBuffer(String.valueOf(path))
                    .append("\u539f\u59cb\u6587\u4ef6\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u542f\u52a8\u6e38\u620f.")
                    .toString(), -1);
            return null;
        }
        return stream;
    }

    // Rebuilds a palette PNG from the packed resource format by adding the fixed chunk headers
    static synchronized Image decodeImage(String path) {
        Image image = null;
        DataInputStream input = null;
        ByteArrayOutputStream buffer = null;
        DataOutputStream output = null;
        try {
            InputStream resource;
            if ((resource = openResource(path)) == null) {
                return null;
            }
            input = new DataInputStream(resource);
            buffer = new ByteArrayOutputStream();
            output = new DataOutputStream(buffer);
            // PNG signature
            output.writeInt(-1991225785);
            output.writeInt(218765834);
            // IHDR: width, height, bit depth, palette colour type, CRC
            output.writeInt(13);
            output.writeInt(1229472850);
            output.writeInt(input.readInt());
            output.writeInt(input.readInt());
            output.writeByte(input.readByte());
            // Writes the four remaining IHDR data bytes, which completes the 13-byte IHDR body
            // together with the two ints and one byte before it.
            output.writeInt(50331648);
            output.writeInt(input.readInt());
            // PLTE
            int paletteLength = input.readInt();
            output.writeInt(paletteLength);
            output.writeInt(1347179589);
            for (int i = 0; i < paletteLength; i++) {
                output.writeByte(input.readByte());
            }
            output.writeInt(input.readInt());
            boolean hasTransparency = input.readBoolean();
            int transparencyLength = 0;
            int transparencyCrc = 0;
            if (hasTransparency) {
                // Only the transparency length and CRC are stored; the entry bytes are produced
                // below, so the stored CRC must match that generated pattern.
                transparencyLength = input.readInt();
                transparencyCrc = input.readInt();
            }
            if (hasTransparency) {
                // tRNS: every entry opaque except the last one
                output.writeInt(transparencyLength);
                output.writeInt(1951551059);
                for (int i = 0; i < transparencyLength; i++) {
                    if (i < transparencyLength - 1) {
                        output.writeByte(255);
                    } else {
                        output.writeByte(0);
                    }
                }
                output.writeInt(transparencyCrc);
            }
            // The chunk count is a signed byte, so at most 127 data chunks are read, and a
            // negative count reads none.
            byte chunkCount = input.readByte();
            for (int chunk = 0; chunk < chunkCount; chunk++) {
                // IDAT
                int dataLength = input.readInt();
                output.writeInt(dataLength);
                output.writeInt(1229209940);
                for (int i = 0; i < dataLength; i++) {
                    output.writeByte(input.readByte());
                }
                output.writeInt(input.readInt());
            }
            input.close();
            // Nulling the stream after closing it keeps the `finally` block from closing it a
            // second time.
            input = null;
            // IEND
            output.writeInt(0);
            output.writeInt(1229278788);
            output.writeInt(-1371381630);
            byte[] bytes = buffer.toByteArray();
            // `Image.createImage` receives the rebuilt bytes as an ordinary PNG; if it throws,
            // `image` stays null and `resourceError` is set.
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            resourceError = true;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (buffer != null) {
                    buffer.close();
                }
            } catch (Exception e) {
                resourceError = true;
            }
        }
        return image;
    }

    /**
     * Returns `value` with one bit changed: `clear` true clears it, false sets it. Clearing bit 2
     * of 5 gives 1, and setting bit 1 of 5 gives 7.
     */
    static byte setFlag(boolean clear, int bit, byte value) {
        byte result;
        if (clear) {
            result = (byte) (value & ~(1 << bit));
        } else {
            result = (byte) (value | 1 << bit);
        }
        return result;
    }

    /**
     * Keeps a point within `limit` of the target on each axis, returning a new array. An axis that
     * is out of range is moved to `limit` - 1 from the target on the same side. For current (100,
     * 10), target (0, 0) and limit 20, the result is (19, 10).
     */
    static int[] clampPosition(int currentX, int currentY, int targetX, int targetY, int limit) {
        int dx = currentX - targetX;
        int dy = currentY - targetY;
        if (absValue(dx) <= limit && absValue(dy) <= limit) {
            return new int[]{currentX, currentY};
        }
        int x = currentX;
        if (absValue(dx) > limit) {
            int step = dx < 0 ? -1 : 1;
            x = targetX + (limit - 1) * step;
        }
        int y = currentY;
        if (absValue(dy) > limit) {
            int step = dy < 0 ? -1 : 1;
            y = targetY + (limit - 1) * step;
        }
        return new int[]{x, y};
    }

    /**
     * Accepts only ASCII digits 0 to 9, so signs, spaces and the empty string give false. A null
     * argument throws `NullPointerException` at `equals`.
     */
    static boolean isNumeric(String input) {
        if (input.equals("")) {
            return false;
        }
        int i = 0;
        while (i < input.length()) {
            if (input.charAt(i) < '0' || input.charAt(i) > '9') {
                return false;
            }
            i++;
        }
        return true;
    }
}
