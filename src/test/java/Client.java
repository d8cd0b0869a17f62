import javax.microedition.lcdui.Command;

/**
 * Starts the stand-in server and then the MIDlet Wine in MicroEmulator, headless and in this JVM,
 * once for all tests (the build points the hosts file and the proxy setting at this machine).
 * Keys are pressed on its canvas; text goes in through its InputForm.
 */
public final class Client {

    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        StandInServer.start();
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Wine" });
            }
        };
        t.setDaemon(true);
        t.start();
        waitFor("the login menu", new Check() {
            public boolean ok() {
                return screen() == 186;
            }
        });
    }

    static int screen() {
        GameCanvas c = GameAssets.gameCanvas;
        return c == null ? -100 : c.screenId;
    }

    static void press(int key) throws Exception {
        Wine.gameCanvas.keyPressed(key);
        Wine.gameCanvas.keyReleased(key);
        Thread.sleep(250);
    }

    /**
     * Answers the notice on top with a key, once it is shown; gives back its text.
     */
    static String answerDialog(int key) throws Exception {
        waitFor("a dialog", new Check() {
            public boolean ok() {
                return MainCanvas.dialogActive;
            }
        });
        String text = ((ServerNotice) MainCanvas.dialogList.firstElement()).text;
        Thread.sleep(250);
        press(key);
        return text;
    }

    /**
     * Types text into the open InputForm and confirms it.
     */
    static void type(final String text) throws Exception {
        waitFor("the input form", new Check() {
            public boolean ok() {
                return MainCanvas.display.getCurrent() == MainCanvas.inputForm;
            }
        });
        MainCanvas.inputForm.inputField.setString(text);
        MainCanvas.inputForm.commandAction(new Command("确定", Command.OK, 1), MainCanvas.inputForm);
        Thread.sleep(250);
    }

    /**
     * Picks the text field n of the current text screen and types into it.
     */
    static void fill(RichTextView view, int n, String text) throws Exception {
        view.selectIndex = ((Integer) ((Object[]) GameAssets.inputFields.elementAt(n))[0]).intValue();
        press(-5);
        type(text);
    }

    /**
     * The words the top screen shows: it is painted once more on a TextGraphics, on the
     * emulator's event thread between its own paints.
     */
    static String painted() throws Exception {
        final TextGraphics g = new TextGraphics();
        java.util.concurrent.FutureTask<String> paint = new java.util.concurrent.FutureTask<String>(() -> {
            ScreenPainter.paintScreen(g, GameAssets.gameCanvas);
            return g.text.toString();
        });
        MainCanvas.display.callSerially(paint);
        return paint.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            }
            Thread.sleep(50);
        }
    }

    static void waitForScreen(final int id) throws Exception {
        waitFor("screen " + id, new Check() {
            public boolean ok() {
                return screen() == id && !MainCanvas.actionPending;
            }
        });
    }

    /**
     * From the login menu into the game as a player does it: registers the account, chooses the
     * server, creates the role, chooses it and its first line, and waits for the map.
     */
    static void enterGame(String account, String role) throws Exception {
        start();
        waitFor("the server list", new Check() {
            public boolean ok() {
                return MainCanvas.serverList.size() == 1 && ((String[]) MainCanvas.serverList.elementAt(0))[1].indexOf(":7001/") > 0;
            }
        });
        for (int i = 0; i < 5 && screen() != 186; i++) {
            press(-7);
        }
        waitForScreen(186);
        Role.accountName = ""; // as on a phone whose record 1 holds no account, entry 0 registers
        GameAssets.gameCanvas.selected = 0;
        press(-5);
        waitForScreen(191);
        answerDialog(-6);
        fill(UiUtil.listArea, 0, account);
        fill(UiUtil.listArea, 1, "secret");
        press(-6);
        waitForScreen(188);
        GameAssets.gameCanvas.selected = 0;
        press(-5);
        waitForScreen(194);
        GameAssets.gameCanvas.cursorY = 2;
        press(-5);
        type(role);
        press(-6);
        waitFor("the new role", new Check() {
            public boolean ok() {
                return MainCanvas.roleList.size() == 1 && screen() == 193;
            }
        });
        GameAssets.gameCanvas.cursorX = 0;
        GameAssets.gameCanvas.cursorY = 0;
        press(-5);
        waitForScreen(195);
        GameAssets.gameCanvas.selected = 0;
        press(-5);
        waitFor("the map", new Check() {
            public boolean ok() {
                return MainCanvas.gameState == 4 && MainCanvas.gameSubState == 2 && screen() == 0;
            }
        });
    }
}
