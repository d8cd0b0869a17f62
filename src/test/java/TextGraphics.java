/*
 * Keeps each string given to drawString, one per line, and draws nothing else, so a test can read
 * the text a screen painted. Color, font and clip are stored and handed back when asked for.
 * Clipping starts as a 1000 by 1000 area at the origin.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Graphics that keeps the words drawn on it, a line each, and draws nothing else: what a screen
 * shows in text, for Client.painted.
 */
final class TextGraphics extends Graphics {

    final StringBuffer text = new StringBuffer();
    /**
     * Before any setClip, this clip covers any screen up to 1000 by 1000.
     */
    private int color, clipX, clipY, clipWidth = 1000, clipHeight = 1000;
    private Font font = Font.getDefaultFont();

    public void drawString(String s, int x, int y, int anchor) {
        text.append(s).append('\n');
    }

    public void setColor(int rgb) {
        // Only the low 24 bits are kept, so setColor(0xFF112233) stores 0x112233.
        color = rgb & 0xffffff;
    }

    public int getColor() {
        return color;
    }

    public void setFont(Font f) {
        // A null font falls back to the default, so getFont never returns null.
        font = f == null ? Font.getDefaultFont() : f;
    }

    public Font getFont() {
        return font;
    }

    public void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Narrows the current clip to where it overlaps the given rectangle. With clip (0,0,100,100)
     * and clipRect(50,60,100,100), right and bottom are both 100, leaving (50,60,50,40). A
     * rectangle that does not overlap gives zero width or height, never a negative one.
     */
    public void clipRect(int x, int y, int width, int height) {
        int right = Math.min(clipX + clipWidth, x + width);
        int bottom = Math.min(clipY + clipHeight, y + height);
        clipX = Math.max(clipX, x);
        clipY = Math.max(clipY, y);
        clipWidth = Math.max(0, right - clipX);
        clipHeight = Math.max(0, bottom - clipY);
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    /**
     * Colors come back exactly as given, with no mapping to a display palette.
     */
    public int getDisplayColor(int rgb) {
        return rgb;
    }

    // nothing but text is kept
    public void drawArc(int x, int y, int w, int h, int start, int arc) {
    }

    public void fillArc(int x, int y, int w, int h, int start, int arc) {
    }

    public void drawImage(Image img, int x, int y, int anchor) {
    }

    public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
    }

    public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void drawRect(int x, int y, int w, int h) {
    }

    public void fillRect(int x, int y, int w, int h) {
    }

    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
    }

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    }

    public void copyArea(int sx, int sy, int w, int h, int x, int y, int anchor) {
    }
}
