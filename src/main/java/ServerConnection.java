/*
 * Runs one socket session with a game server on its own thread. A constructor opens the socket,
 * writes a handshake and starts the thread; run reads framed packets and hands each to a
 * PacketHandler; send and queue write encrypted packets. Each outgoing packet carries a sequence
 * byte, and pendingRequests maps that byte to the sender and command so the reply echoing it is
 * routed back to the sender. pendingCallbacks stops a command being sent again until its reply
 * arrives, and screen is told through onChanged when a request starts and ends. initKey builds the
 * cipher from the account and key and keeps it static for reuse.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * run is the only reader of input. queue is synchronized so concurrent senders do not mix bytes in
 * the shared outBuffer.
 */
public final class ServerConnection extends Thread implements Session
{
    private boolean closed = false;
    private int serverType;

    /**
     * Keyed by the Byte sequence number; each value is Object[]{handler, Integer command}.
     */
    private Hashtable pendingRequests = new Hashtable(32);
    /**
     * Keyed by Integer command. A present entry means a request with that command is still
     * outstanding.
     */
    private Hashtable pendingCallbacks = new Hashtable(16);
    /**
     * Starts at 0 and wraps from 127 to 2.
     */
    private byte sequence;

    private StreamConnection connection;
    private DataInputStream input;
    private DataOutputStream output;

    private PacketHandler handler;
    private BooleanListener screen;

    static String defaultHost;
    static String fallbackHost;
    static String lastHost;

    private ByteCipher cipher = null;
    private static ByteCipher sharedCipher = null; // 密钥统一
    private static String sharedKey = null; // the account and key sharedCipher was made from

    private int command;
    private short length;
    private byte[] buffer;

    private ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
    private DataOutputStream outStream = new DataOutputStream(outBuffer);

    public ServerConnection(BooleanListener screen, int mode)
    {
        // Mode 11 uses defaultHost; mode 14 uses lastHost when it is non-empty, so lastHost must
        // not be null then; any other mode uses fallbackHost.
        initKey(Config.account, Config.accountKey);
        if (mode == 11)
            connect(screen, defaultHost, false);
        else if (mode == 14 && lastHost.length() > 0)
            connect(screen, lastHost, false);
        else
            connect(screen, fallbackHost, false);
    }

    private void connect(BooleanListener screen, String address, boolean silent)
    {
        try
        {
            // address is host/version/resource. For example, "h:1/1.2/x" gives host "h:1", version
            // "1.2" and resource "/x". Without a second slash, substring throws and the generic
            // catch below reports the failure.
            String host = address;
            String path = "";
            int slashIndex;
            if ((slashIndex = address.indexOf("/", 0)) != -1)
            {
                host = address.substring(0, slashIndex);
                path = address.substring(slashIndex, address.length());
            }
            int secondSlash = path.indexOf("/", 1);
            String versionText = path.substring(1, secondSlash);
            String resource = path.substring(secondSlash);

            this.connection = (StreamConnection) Connector.open(
                new StringBuffer("socket://").append(host).toString(), 
                Connector.READ_WRITE, 
                true);

            this.input = ((InputConnection) this.connection).openDataInputStream();
            this.output = ((OutputConnection) this.connection).openDataOutputStream();
            // A dot is appended so every part ends with one. Each part is parsed with
            // Byte.parseByte and sent as a single byte; for example, "1.2" sends the bytes 1 and
            // 2.
            String versionDots = new StringBuffer(versionText).append(".").toString();
            int count = 0;
            byte[] versionBytes = new byte[versionDots.length()];
            int dot;
            for (int start = 0; (dot = versionDots.indexOf(".", start)) != -1; start = dot + 1)
                versionBytes[count++] = Byte.parseByte(versionDots.substring(start, dot));
            // The handshake order is fixed: version bytes, resource as UTF, the byte 128, then
            // Wine.version as UTF.
            this.output.write(versionBytes, 0, count);
            this.output.writeUTF(resource);
            this.output.write(128);
            this.output.writeUTF(Wine.version);
            this.pendingRequests.clear();
            this.pendingCallbacks.clear();
            this.screen = screen;
        }
        catch (IOException e)
        {
            if (!silent)
                MainCanvas.enqueueDialog(-9, 1, "联网失败，请到网络设置其他接入方式.", -1);
            close();
        }
        catch (Exception e)
        {
            if (!silent)
                MainCanvas.enqueueDialog(-9, 1, new StringBuffer("联网失败.").append(e.getMessage()).toString(), -1);
            close();
        }
        finally
        {
            // The thread is started even after a failure. Because close has already set closed,
            // run's loop does not begin in that case.
            start();
        }
    }

    public ServerConnection(BooleanListener screen, String address, int serverType)
    {
        // serverType is stored before connecting because run compares it with
        // MainCanvas.connectionType when command 150 or 90 arrives.
        this.serverType = serverType;
        connect(screen, address, true);
        // Only when the socket opened does it set up the key and send command 90 on behalf of
        // screen.
        if (this.connection != null)
        {
            initKey(Config.account, Config.accountKey);
            send(screen, 90);
        }
    }

    public final void close()
    {
        // closed is set first, so the error handlers in run and queue, which fail once the streams
        // close, skip their notices. Each stream is closed in its own try so one failure does not
        // block the others.
        this.closed = true;
        this.pendingRequests.clear();
        this.pendingCallbacks.clear();
        try
        {
            if (this.output != null)
            {
                this.output.close();
                this.output = null;
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (this.input != null)
            {
                this.input.close();
                this.input = null;
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (this.connection == null)
                return;
            this.connection.close();
            this.connection = null;
        }
        catch (Exception e)
        {
        }
    }

    public final void run()
    {
        try
        {
            while (!this.closed)
            {
                Thread.yield();
                // An outer frame is a flag byte, a short length and the body. Flag 1 means the
                // body is decrypted with cipher, and a decrypt failure skips only that frame.
                byte flag = this.input.readByte();
                this.length = this.input.readShort();
                this.buffer = new byte[this.length];
                this.input.readFully(this.buffer, 0, this.length);
                try
                {
                    if (flag == 1)
                        this.buffer = this.cipher.decrypt(this.buffer);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    continue;
                }
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.buffer));
                // The first inner byte is the echoed sequence. A zero second byte marks a bare
                // acknowledgement: the pending request is ended and no body is read.
                this.command = stream.readByte();
                this.length = stream.readByte();

                if (this.length == 0)
                {
                    dispatchPending((Object[]) this.pendingRequests.remove(new Byte((byte)command)));
                    continue;
                }

                // Sequence -1 marks an unsolicited packet for screen. Otherwise the pending sender
                // becomes the handler, and a packet with no pending request is dropped.
                if (this.command == -1)
                    this.handler = this.screen;

                else if (dispatchPending((Object[]) this.pendingRequests.remove(new Byte((byte)command))))
                    continue;

                try
                {
                    // Commands above 0xE2 always go to screen. Commands 150 and 90 reach no
                    // handler; they record serverType as connectionType unless that is 11, and the
                    // first 90 makes this the game session.
                    this.command = stream.read();
                    if (this.command > 0xE2)
                        this.handler = this.screen;
                    if (this.command != 150 && this.command != 90)
                    {
                        this.handler.read(this.command, stream);
                    }
                    else
                    {
                        if (MainCanvas.connectionType != this.serverType && MainCanvas.connectionType != 11)
                        {
                            MainCanvas.connectionType = this.serverType;
                            MainCanvas.saveGame(1);
                        }
                        if (MainCanvas.gameSession == null && this.command == 90)
                            MainCanvas.gameSession = this;
                    }
                    this.buffer = null;

                }
                catch (Exception e)
                {
                    // A failure in one packet shows a dialog and the loop continues. A stream
                    // failure reaches the outer catch and ends the session.
                    e.printStackTrace();
                    MainCanvas.enqueueDialog(-1, 1, 
                            new StringBuffer("解包错误 cmd:").append(this.command).append(" ").append(e.getMessage()).toString(), -1);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (!this.closed)
            {
                MainCanvas.actionPending = false;
                MainCanvas.enqueueDialog(-9, 1, "网络信号中断1#，请重新登陆游戏.", -1);
                close();
            }
        }
    }

    private boolean dispatchPending(Object[] request)
    {
        // Returns true when nothing is pending, so the caller drops the packet. Otherwise it sets
        // the handler, tells screen the command has ended and frees the command for another send.
        if (request == null)
            return true;
        this.handler = (PacketHandler)request[0];
        this.screen.onChanged(((Integer)request[1]).intValue(), false);
        this.pendingCallbacks.remove(request[1]);
        return false;
    }

    public final synchronized void queue(PacketHandler target, int cmd)
    {
        try
        {
            // The body is sequence, command and the target's payload, all encrypted together. It
            // is sent as a short length and the bytes, with no flag byte.
            this.outStream.writeByte(this.sequence);
            this.outStream.writeByte(cmd);
            try
            {
                target.write(cmd, this.outStream);
            }
            catch (Exception e)
            {
                // If write fails, whatever it had already written is still encrypted and sent.
                MainCanvas.enqueueDialog(-1, 1, 
                        new StringBuffer("打包错误 cmd:").append(cmd).append(" ").append(e.getMessage()).toString(), -1);
            }
            byte[] bytes = this.cipher.encrypt(this.outBuffer.toByteArray());
            this.output.writeShort(bytes.length);
            this.output.write(bytes, 0, bytes.length);
            this.output.flush();
            this.outBuffer.reset();
            this.pendingRequests.put(new Byte(this.sequence), new Object[] { target, new Integer(cmd) });
            // Wrapping from 127 to 2 means sequences 0 and 1 are used only before the first wrap.
            if (this.sequence == 127)
            {
                this.sequence = 2;
                return;
            }
            this.sequence = (byte) (this.sequence + 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (!this.closed)
            {
                MainCanvas.actionPending = false;
                close();
            }
        }
    }

    public final void send(PacketHandler target, int cmd)
    {
        try
        {
            // put returns the earlier target. If one exists, the command is still outstanding and
            // nothing is sent, though the map now holds the new target.
            if (this.pendingCallbacks.put(new Integer(cmd), target) != null)
                return;
            // as NetworkThread.send
            if (cmd != 0)
                this.screen.onChanged(cmd, true);
            queue(target, cmd);
            if (cmd == 0)
                this.screen.onChanged(cmd, true);
        }
        catch (Exception e)
        {
        }
    }

    public final void onTick(int cmd, long time)
    {
        // Only command 0 causes a resend, with screen as the target.
        if (cmd == 0)
            send(this.screen, cmd);
    }

    public final void initKey(String user, String secret)
    {
        // The shared cipher is reused when the user/secret pair matches sharedKey. Otherwise the
        // key is derived afresh and both statics are replaced.
        if (sharedCipher == null || !new StringBuffer(user).append('/').append(secret).toString().equals(sharedKey))
        {
            // The key starts as user wrapped between two fixed strings. Each digit of secret (its
            // char minus '0') picks a cipher type that, keyed by the current bytes, encrypts them.
            // Example: secret "37" encrypts with type 3, then type 7, and the final cipher is type
            // 7 keyed by the result.
            byte[] keyBytes = new StringBuffer("guaiwu").append(user).append("jiaoyou").toString().getBytes();
            for (int i = 0; i < secret.length(); i++)
            {
                int digit = secret.charAt(i) - 48;
                this.cipher = new ByteCipher(ListData.createByType(digit), keyBytes);
                try
                {
                    keyBytes = this.cipher.encrypt(keyBytes);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // An empty secret makes charAt throw here.
            int last = secret.charAt(secret.length() - 1) - 48;
            this.cipher = new ByteCipher(ListData.createByType(last), keyBytes);
            sharedCipher = this.cipher;
            sharedKey = new StringBuffer(user).append('/').append(secret).toString();
        }
        else
        {
            this.cipher = sharedCipher;
        }
    }
}
