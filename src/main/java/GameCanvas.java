/**
 * One screen of the screen stack, and the pointer state the painter reads and resets.
 * pointerEvent: 0 none, 1 pressed or dragging, 2 released.
 */
public final class GameCanvas {

    int screenId;
    int stage;
    int pointerX;
    int pointerY;
    int pressX;
    int pressY;
    int pointerEvent;
    int key;
    int selected;
    int scroll;
    int secondScroll;
    int cursorX;
    int cursorY;
    int focusArea;
    Object data;
    String[] labels = {"", "确定", "返回"};
    boolean opaque;
    GameCanvas parent;
}
