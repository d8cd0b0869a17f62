/**
 * Runs one of two jobs chosen by mode. Mode -1 loops until MainCanvas.exited, calling the game
 * session's onTick with tickCommand about every defaultInterval milliseconds once tickCommand is
 * non-negative. Modes 0, 1 and 2 each open one ServerConnection, passing 10 or 11 as its last
 * argument, and then return. The hosts are static, so a constructor that copies ServerConnection's
 * hosts changes them for every later instance.
 */
public final class HeartbeatThread extends Thread {
	private static String defaultHost = "center.example:8001/sgcenter/ggates";
	private static String fallbackHost = "";

	static int tickCommand = -1;
	private static long currentTime;
	private static int defaultInterval = 2500;
	private long sleepMs = defaultInterval;
	private long lastTime = 0L;
	private int mode;

	HeartbeatThread(int mode) {
		this.mode = mode;

		// The ServerConnection hosts override the defaults when set. Modes 0 and 2 connect to
		// fallbackHost, mode 1 to defaultHost.
		if (ServerConnection.defaultHost != null) {
			defaultHost = ServerConnection.defaultHost;
			fallbackHost = ServerConnection.fallbackHost;
		}
	}

	public final void run() {
		switch (mode) {
		case -1:
			while (!MainCanvas.exited) {
				try {

					currentTime = lastTime;
					if (sleepMs < 50L) {
						sleepMs = 50L;
					}
					synchronized (this) {
						Thread.yield();
						wait(sleepMs);
					}
					currentTime = lastTime = System.currentTimeMillis();
					if (tickCommand >= 0) {
						if (Role.playerState.dead
								&& currentTime - Role.lastLoginTime > 5000L) {
							Role.playerState.dead = false;
						}
						MainCanvas.gameSession.onTick(tickCommand, currentTime);
						// lastTime is read again after the tick so the tick's own duration is
						// taken off the next wait; when no tick runs, lastTime equals currentTime
						// and the full interval is waited.
						lastTime = System.currentTimeMillis();
					}
					// For a tick that took 600 ms, the wait is 2500 - 600 = 1900 ms. A result
					// under 50, including a negative one after a slow tick, is raised to 50 on the
					// next pass.
					sleepMs = defaultInterval - (lastTime - currentTime);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		case 0:
		case 2:
			new ServerConnection(MainCanvas.sessionHandler, fallbackHost, 10);
			break;
		case 1:
			new ServerConnection(MainCanvas.sessionHandler, defaultHost, 11);
		}
	}
}
