/**
 * Starts the MIDlet Wine in MicroEmulator, headless and in this JVM, once for all tests, with the
 * hosts file and the proxy setting pointing at this machine. Keys are pressed on its canvas.
 */
public final class Client {

    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        System.setProperty("wine.proxy", "127.0.0.1:7001");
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
        }, 30000);
    }

    static int screen() {
        GameCanvas c = GameAssets.gameCanvas;
        return c == null ? -100 : c.screenId;
    }

    static void press(int key) throws Exception {
        Wine.gameCanvas.keyPressed(key);
        Wine.gameCanvas.keyReleased(key);
        Thread.sleep(150);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            }
            Thread.sleep(50);
        }
    }
}
