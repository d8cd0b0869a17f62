/**
 * The screen controller: the screen stack (GameAssets.gameCanvas is the top), what each screen
 * holds, what its keys do, the requests screens send, dialog links, and the combat checks.
 */
public final class ActionBarManager {

	static void prepare() {
	}

	static GameCanvas createItemEntry(GameCanvas parent, Object data, int id) {
		GameCanvas c = new GameCanvas();
		c.parent = parent;
		c.data = data;
		c.screenId = id;
		return c;
	}

	static void advanceState() {
		if (GameAssets.gameCanvas != null && GameAssets.gameCanvas.parent != null) {
			GameAssets.gameCanvas = GameAssets.gameCanvas.parent;
		}
	}

	static void handleCommand(int id, Object arg) {
		GameAssets.gameCanvas = createItemEntry(GameAssets.gameCanvas, arg, id);
		buildScreen(id);
	}

	static void buildScreen(int id) {
	}

	static void handleKey(int key) {
	}

	static void activateDialog(RichTextView v) {
	}

	static void openLink(RichTextView v) {
	}

	static void refreshRolePreview() {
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
	}

	static void resetTextState() {
	}

	static void refreshButtons() {
	}

	static void dismiss() {
	}
}
