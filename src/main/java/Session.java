/**
 * A connection to the game or the center: NetworkThread (HTTP) or ServerConnection (socket).
 */
public interface Session {

    /**
     * The session token: replies 1 and 2 fill it, every HTTP request starts with it. The heartbeat
     * thread also waits on it.
     */
    public static final byte[] SESSION_TOKEN = new byte[8];

    /**
     * Sends unless the same command is still waiting for its reply.
     */
    public void send(PacketHandler handler, int cmd);

    /**
     * Always sends.
     */
    public void queue(PacketHandler handler, int cmd);

    public void onTick(int cmd, long now);

    public void initKey(String account, String digits);

    public void close();
}
