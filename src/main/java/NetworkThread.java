/*
 * Runs a background HTTP client that batches queued game commands into one encrypted POST per
 * round trip and routes each reply frame to the handler that queued it. Callers use send or queue
 * to add entries to the shared Dispatcher and notify the thread; run then waits, drains the
 * dispatcher, writes a framed request and reads frames until the stream ends. onTick watches
 * connState to replace a stalled session with a new one, and close stops the loop. Ciphers are
 * built once and cached in static fields shared by all instances.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkThread extends Thread implements Session {
	private static int failCount = 0;
	private boolean stopRequested;
	private int serverType;
	/**
	 * Static, so request sequence numbers continue across reconnections; queue cycles it through
	 * 2..127.
	 */
	private static byte sequence = 2;
	/**
	 * Set to 1 while the request body is written and 3 once it is sent; onTick bumps these to 2
	 * and 4 and times how long state 2 lasts.
	 */
	private byte connState = 4;
	private long lastActive;
	private String url = "";
	private String path = "";
	private String hostHeader = "";
	private Dispatcher queue;
	private Hashtable pending;
	private HttpConnection connection;
	private DataOutputStream output;
	private DataInputStream input;
	private PacketHandler handler;
	private static BooleanListener listener;
	static String baseUrl;
	// the CMWAP proxy; the setting wine.proxy (host:port) points it elsewhere
	static String proxy = System.getProperty("wine.proxy") != null ? System.getProperty("wine.proxy") : "10.0.0.172:80";
	private static String keyPrefix = "renwu";
	private static String keySuffix = "wupin";
	private ByteCipher cipher = null;
	private static ByteCipher sharedCipher = null;
	private static ByteCipher initCipher = null;
	private static String initNames = null; // the account and key initCipher was made from
	
	public NetworkThread(BooleanListener listener, int serverType) {
		this.initKey(Config.account, Config.accountKey);
		this.serverType = serverType;
		this.queue = new Dispatcher();
		this.pending = new Hashtable(16);
		NetworkThread.listener = listener;
		this.parseUrl(baseUrl);
		start();
	}

	/**
	 * The shared cipher is derived by three chained rounds over the two key strings, each round's
	 * output keying the next, and is cached so later instances skip the work.
	 */
	public NetworkThread(BooleanListener listener, int serverType,
			Dispatcher dispatch, Hashtable cmdSet, String baseUrl) {
		try {
			if (sharedCipher == null) {
				byte[] data = new StringBuffer(keyPrefix)
				.append(keySuffix).toString().getBytes();
				
				this.cipher = new ByteCipher(ListData.createByType(2), data);
				data = this.cipher.encrypt(data);

				this.cipher = new ByteCipher(ListData.createByType(0), data);
				data = this.cipher.encrypt(data);

				this.cipher = new ByteCipher(ListData.createByType(1), data);
				sharedCipher = this.cipher;
			} else {
				this.cipher = sharedCipher;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.queue = dispatch;
		this.pending = cmdSet;
		this.serverType = serverType;
		NetworkThread.listener = listener;
		this.parseUrl(baseUrl);
		start();
	}

	private void parseUrl(String baseUrl) {
		int slash;
		if ((slash = baseUrl.indexOf("/", 7)) != -1) {
			this.url = baseUrl.substring(7, slash);
			this.path = baseUrl.substring(slash, baseUrl.length());

			// These server types go through the proxy (10.0.0.172 unless set); the real
			// host is then sent in the X-Online-Host header.
			if (this.serverType == 12 || this.serverType == 10
					|| this.serverType == 2
					|| this.serverType == 14) {
				this.hostHeader = this.url;
				this.url = new StringBuffer("http://")
						.append(proxy).append(this.path)
						.toString();
			} else {
				this.url = new StringBuffer("http://").append(this.url)
						.append(this.path).toString();
			}
		}

		MainCanvas.actionPending = false;
	}

	/**
	 * notify wakes run if it is blocked in wait, so it can see stopRequested and exit.
	 */
	public synchronized void close() {
		this.stopRequested = true;
		this.queue.clear();
		this.pending.clear();
		this.notify();
	}

	public void run() {
		for (;;) {
			if (this.stopRequested) {
				break;
			}
			Object[][] entries = null;
			try {
				synchronized (this) {
					// An empty dispatcher parks the thread until queue or close calls notify.
					if (this.queue.count == 0) {
						Thread.yield();
						this.wait();
					}
				}
				if (this.stopRequested) {
					break;
				}
				ByteArrayOutputStream sendBuffer = new ByteArrayOutputStream();
				this.connection = (HttpConnection) Connector.open(this.url);
				if (this.serverType == 12 || this.serverType == 10
						|| this.serverType == 2
						|| this.serverType == 14) {
					this.connection.setRequestProperty("X-Online-Host",
							this.hostHeader);
				}
				this.connection.setRequestMethod("POST");
				this.connection.setRequestProperty("Connection", "Keep-Alive");
				this.output = new DataOutputStream(sendBuffer);
				entries = this.queue.takePending();
				for (int i = 0; i < entries.length; ++i) {
					// Entries are written last to first, each as sequence byte, command byte, then
					// the handler's body.
					Object[] entry = entries[entries.length - 1 - i];
					int cmd = (Integer) ((Object[]) entry[1])[1];

					this.output.writeByte((Byte) ((Object[]) entry[1])[0]);
					this.output.writeByte(cmd);

					try {
						((PacketHandler) ((Object[]) entry[1])[2]).write(cmd,
								this.output);
					} catch (Exception e) {
						MainCanvas.enqueueDialog(-1, 1,
								new StringBuffer("解包错误 cmd:").append(cmd)
										.append(" ").append(e).toString(), -1);
						throw e;
					}
				}

				DataOutputStream rawOut = this.connection
						.openDataOutputStream();
				// Request layout: 8 session bytes, the marker byte 128, the UTF version string, a
				// short length, then the encrypted batch.
				rawOut.write(Session.SESSION_TOKEN, 0, 8);
				rawOut.write(128);

				rawOut.writeUTF(Wine.version);
				byte[] encryptedData = this.cipher.encrypt(sendBuffer
						.toByteArray());

				this.connState = 1;
				rawOut.writeShort(encryptedData.length);
				rawOut.write(encryptedData, 0, encryptedData.length);
				rawOut.close();
				sendBuffer.reset();
				this.output.close();
				this.output = null;
				this.connState = 3;

				if (this.connection.getResponseCode() != 200) {
					Thread.sleep(2000L);
				} else {
					this.input = this.connection.openDataInputStream();
					// Counts replies that open with status 200; it is reset whenever a frame is
					// parsed, so more than ten replies in a row without any frame stops the
					// session.
					if (++failCount > 10) {
						MainCanvas.actionPending = false;
						MainCanvas
								.enqueueDialog(
										-100,
										1,
										"网络信号中断，请重新启动游戏.",
										-1);
						this.stopRequested = true;
					}

					int flags;
					// Each reply frame is a flag byte (1 means encrypted), a short length and that
					// many bytes, read until the stream ends.
					while ((flags = this.input.read()) >= 0) {
						short dataLen = this.input.readShort();
						byte[] responseData = new byte[dataLen];
						this.input.readFully(responseData);

						if (flags == 1) {
							responseData = this.cipher.decrypt(responseData);
						}

						DataInputStream dataIn = new DataInputStream(
								new ByteArrayInputStream(responseData));
						byte cmd = dataIn.readByte();
						failCount = 0;
						Object[] entry;
						// Sequence numbers never go below 2, so -1 marks data not tied to a
						// request and goes to the listener.
						if (cmd == -1) {
							this.handler = listener;
						} else {
							// The reply's first byte is the sequence number written in the
							// request, used to find the entry and its handler.
							entry = (Object[]) this.queue.get(new Byte(cmd));
							// An unknown sequence ends parsing of this reply. Sessions with
							// serverType below 10 also close.
							if (entry == null) {
								if (MainCanvas.connectionType == 1
										&& this.serverType == 2) {
									MainCanvas.connectionType = this.serverType;
								}

								if (this.serverType < 10) {
									this.close();
								}
								break;
							}

							this.handler = (PacketHandler) entry[2];
							this.pending.remove(entry[1]);
							listener.onChanged(((Integer) entry[1]).intValue(),
									false);
						}

						boolean hasBody = dataIn.readByte() != 0;
						if (hasBody) {
							if ((flags = dataIn.read()) < 0) {
								throw new EOFException();
							}

							// Packet types above 226 go to the listener even when a request
							// handler was found.
							if (flags > 226) {
								this.handler = listener;
							} else if (MainCanvas.connectionType < 10) {
								// The global connection type becomes this serverType unless it is
								// 2 and this session is below 10. Type 150 also makes this the
								// center session.
								if (MainCanvas.connectionType != 2
										|| this.serverType >= 10) {
									MainCanvas.connectionType = this.serverType;
								}

								if (flags == 150) {
									MainCanvas.centerSession = this;
								}
							}

							this.handler.read(flags, dataIn);
						}
					}
					// Clearing entries after a full read keeps the finally block from releasing
					// commands that were answered.
					entries = null;
				}
			} catch (IOException e) {
				try {
					if (this.input != null) {
						this.input.close();
						this.input = null;
					}
				} catch (Exception ignored) {
				}
				try {
					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
					}
				} catch (Exception ignored) {
				}
			} catch (Exception e) {
				try {
					if (this.input != null) {
						this.input.close();
						this.input = null;
					}
				} catch (Exception ignored) {
				}
				try {
					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
					}
				} catch (Exception ignored) {
				}
			} finally {
				try {
					if (this.input != null) {
						this.input.close();
						this.input = null;
					}
				} catch (Exception e) {
				}
				try {
					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
					}
				} catch (Exception e) {
				}
				// a failed exchange gives up the commands it took, so they can be sent again
				for (int i = 0; entries != null && i < entries.length; ++i) {
					Integer cmd = (Integer) ((Object[]) entries[i][1])[1];
					if (this.pending.remove(cmd) != null) {
						listener.onChanged(cmd.intValue(), false);
					}
				}
			}
		}
	}

	/**
	 * Keys the entry by the current sequence byte; after 127 the next number is 2, so at most 126
	 * entries can have distinct keys.
	 */
	public synchronized void queue(PacketHandler packetHandler, int cmd) {
		this.queue.put(new Byte(sequence), new Object[] {
				new Byte(sequence), new Integer(cmd), packetHandler });
		if (sequence == 127) {
			sequence = 2;
		} else {
			++sequence;
		}

		this.notify();
	}

	public void send(PacketHandler packetHandler, int cmd) {
		// A command already pending is not queued again; the caller returns without a second
		// request.
		if (this.pending.put(new Integer(cmd), packetHandler) != null) {
			return;
		}

		// busy before an answer can clear it; the heartbeat (0) waits for its answer once queued
		if (cmd != 0) {
			listener.onChanged(cmd, true);
		}
		this.queue(packetHandler, cmd);
		if (cmd == 0) {
			listener.onChanged(cmd, true);
		}
	}

	/**
	 * A send that starts at t=1000 moves connState to 2 on the next tick. If it is still 2 at
	 * t=26000, 25000 ms have passed and a new session replaces this one.
	 */
	public void onTick(int cmd, long now) {
		if (this.connState == 1 || this.connState == 3) {
			this.lastActive = now;
			this.connState++;
		} else if (this.connState == 2) {
			if (now - this.lastActive >= 25000L) {
				MainCanvas.gameSession = new NetworkThread(listener,
						this.serverType);
				this.close();
			}
		}

		// Command 0 is the heartbeat, sent through the listener on each tick that carries it.
		if (cmd == 0) {
			this.send(listener, cmd);
		}
	}

	/**
	 * The cache key is "account/key". Each key character minus '0' picks the list for one chained
	 * round. Key "31" runs rounds 3 then 1 and builds the final cipher from list 1. accountKey
	 * must be non-empty for the last-digit read.
	 */
	public void initKey(String accountName, String accountKey) {
		if (initCipher == null || !new StringBuffer(accountName).append('/').append(accountKey).toString().equals(initNames)) {
			byte[] data = new StringBuffer("guaiwu").append(accountName)
					.append("jiaoyou").toString().getBytes();
			for (int i = 0; i < accountKey.length(); ++i) {
				int digit = accountKey.charAt(i) - 48;
				this.cipher = new ByteCipher(ListData.createByType(digit), data);

				try {
					data = this.cipher.encrypt(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			int lastDigit = accountKey.charAt(accountKey.length() - 1) - 48;
			this.cipher = new ByteCipher(ListData.createByType(lastDigit), data);
			initCipher = this.cipher;
			initNames = new StringBuffer(accountName).append('/').append(accountKey).toString();
		} else {
			this.cipher = initCipher;
		}
	}
}
