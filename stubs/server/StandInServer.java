/*
 * STAND-IN of the game server, NOT the real server. Written from the client's own code in
 * src/main/java (gaps/protocol.md) so that the client can be run and tested; the real server is
 * not rebuilt. Every answer is computed from the request and from a small world kept in memory
 * while it runs (accounts, roles, sessions; maps encoded at start).
 *
 * Transports, all on 127.0.0.1:
 *   HTTP 8001 (center, /sgcenter/ggates) and 7001 (game, /sanguo/ggates). Both ports route by the
 *   request path, so a request sent through the proxy setting (to 7001, real host in
 *   X-Online-Host) reaches the same code. Body: 8 token bytes, 0x80, writeUTF(version), S len,
 *   len encrypted bytes = a batch of (B seq, B cmd, body) with no lengths.
 *   Socket 8791, ServerConnection framing: handshake bytes 71, 49, writeUTF(path), 0x80,
 *   writeUTF(version); then per request S len + encrypted(B seq, B cmd, body).
 * Replies: frames B flag (0, plain), S len, B seq, B hasBody, [B cmd, body]; seq -1 = push.
 *
 * Java SE (com.sun.net.httpserver), default package. main() runs it; start()/stop() serve
 * JUnit tests in-process.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    // ------------------------------------------------------------------ settings

    static final String BIND = "127.0.0.1";
    static final int CENTER_PORT = 8001;
    static final int GAME_PORT = 7001;
    static final int SOCKET_PORT = 8791;
    static final String CENTER_PATH = "/sgcenter/ggates";
    static final String GAME_PATH = "/sanguo/ggates";

    /** The server row of reply 150 (the names resolve to 127.0.0.1 through the client's hosts file). */
    static String serverName = "\u672c\u673a\u6d4b\u8bd5\u670d"; // 本机测试服
    static String gameUrl = "http://center.gameserver.example:7001/sanguo/ggates";
    static String socketAddress = "center.gameserver.example:8791/71.49/sanguo/ggates";

    /** Lines offered by reply 4, numbered from 1. */
    static final int LINES = 2;
    static final int MAX_ROLES = 3;
    /** A session not heard from for this long is no longer shown to others. */
    static final long ALIVE_MS = 30000L;

    // ------------------------------------------------------------------ world state

    static final class Account {
        final String name;
        final String password;
        final String referrer;
        /** loginCode of replies 9/10; request 1 finds the account by it. */
        final String code;
        final List<RoleRec> roles = new ArrayList<RoleRec>();

        Account(String name, String password, String referrer, String code) {
            this.name = name;
            this.password = password;
            this.referrer = referrer;
            this.code = code;
        }
    }

    static final class RoleRec {
        final int id;
        final String name;
        final int faction, sex, third;
        final Account account;
        int level = 1;
        int hp = 100, maxHp = 100, mp = 50, maxMp = 50, energy = 100;
        int mapId, col, row, dir;
        /** The session playing this role, or null. */
        GameSession session;

        RoleRec(int id, String name, int faction, int sex, int third, Account account) {
            this.id = id;
            this.name = name;
            this.faction = faction;
            this.sex = sex;
            this.third = third;
            this.account = account;
        }

        /** The status int of heartbeat rows: race (look) << 24, job << 21, camp << 19. */
        int look() {
            return ((sex & 0xff) << 24) | ((third & 7) << 21) | ((faction & 3) << 19);
        }

        boolean online() {
            return session != null && session.role == this && session.alive();
        }
    }

    static final class GameSession {
        final long token;
        final byte[] tokenBytes;
        final Account account;
        int chosenRoleId;
        RoleRec role;
        int line;
        int featureFlags;
        long lastSeen = System.currentTimeMillis();
        /** Cache bits the client last reported (82/88): maps 1-64, 65-128. */
        long cacheLo, cacheHi;
        /** Maps whose data this session was sent. */
        final Set<Integer> mapsSent = new HashSet<Integer>();

        GameSession(long token, byte[] tokenBytes, Account account) {
            this.token = token;
            this.tokenBytes = tokenBytes;
            this.account = account;
        }

        boolean alive() {
            return System.currentTimeMillis() - lastSeen < ALIVE_MS;
        }
    }

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Map<String, Account> accounts;
    private static Map<String, Account> accountsByCode;
    private static Map<Integer, RoleRec> roles;
    private static Map<Long, GameSession> sessions;
    private static Map<Integer, StandInMap> maps;
    private static int nextRoleId;

    private static void resetWorld() {
        accounts = new LinkedHashMap<String, Account>();
        accountsByCode = new HashMap<String, Account>();
        roles = new LinkedHashMap<Integer, RoleRec>();
        sessions = new HashMap<Long, GameSession>();
        maps = new LinkedHashMap<Integer, StandInMap>();
        for (StandInMap m : StandInMap.world()) {
            m.data(); // encodes and reads back: a map the client could not parse stops the start
            maps.put(m.id, m);
        }
        nextRoleId = 10001;
    }

    // ------------------------------------------------------------------ start / stop

    private static HttpServer centerHttp;
    private static HttpServer gameHttp;
    private static ServerSocket socketServer;
    private static ExecutorService pool;
    private static final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());
    private static ByteCipher centerCipher;
    private static ByteCipher gameCipher;
    static volatile boolean verbose = true;

    public static void main(String[] args) throws Exception {
        start();
        log("stand-in server running: http " + BIND + ":" + CENTER_PORT + CENTER_PATH + ", http " + BIND + ":"
                + GAME_PORT + GAME_PATH + ", socket " + BIND + ":" + SOCKET_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                StandInServer.stop();
            }
        });
        synchronized (StandInServer.class) {
            StandInServer.class.wait();
        }
    }

    /** Starts the three listeners with a fresh world; does nothing if already running. */
    public static synchronized void start() throws IOException {
        if (pool != null) {
            return;
        }
        try {
            centerCipher = StandInWire.centerCipher();
            gameCipher = StandInWire.gameCipher(StandInWire.GAME_ACCOUNT, StandInWire.GAME_ACCOUNT_KEY);
        } catch (Exception e) {
            throw new IOException("cipher setup: " + e, e);
        }
        synchronized (LOCK) {
            resetWorld();
        }
        pool = Executors.newCachedThreadPool();
        try {
            InetAddress bind = InetAddress.getByName(BIND);
            HttpHandler handler = new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    handleHttp(exchange);
                }
            };
            centerHttp = HttpServer.create(new InetSocketAddress(bind, CENTER_PORT), 16);
            centerHttp.createContext("/", handler);
            centerHttp.setExecutor(pool);
            centerHttp.start();
            gameHttp = HttpServer.create(new InetSocketAddress(bind, GAME_PORT), 16);
            gameHttp.createContext("/", handler);
            gameHttp.setExecutor(pool);
            gameHttp.start();
            socketServer = new ServerSocket();
            socketServer.setReuseAddress(true);
            socketServer.bind(new InetSocketAddress(bind, SOCKET_PORT), 16);
            final ServerSocket listening = socketServer;
            pool.execute(new Runnable() {
                public void run() {
                    acceptLoop(listening);
                }
            });
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    /** Stops all listeners and closes open socket connections. */
    public static synchronized void stop() {
        if (centerHttp != null) {
            centerHttp.stop(0);
            centerHttp = null;
        }
        if (gameHttp != null) {
            gameHttp.stop(0);
            gameHttp = null;
        }
        if (socketServer != null) {
            try {
                socketServer.close();
            } catch (IOException ignored) {
            }
            socketServer = null;
        }
        synchronized (connections) {
            for (Socket s : connections) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            connections.clear();
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    static void log(String text) {
        if (verbose) {
            System.out.println("[stand-in] " + text);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static void handleHttp(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String online = exchange.getRequestHeaders().getFirst("X-Online-Host");
            boolean center = path != null && path.indexOf("/sgcenter/") >= 0;
            boolean game = path != null && path.indexOf("/sanguo/") >= 0;
            String via = "http:" + exchange.getLocalAddress().getPort() + " " + path
                    + (online != null ? " (X-Online-Host " + online + ")" : "");
            if (!center && !game) {
                log(via + ": unknown path, 404");
                respond(exchange, 404, new byte[0]);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            byte[] token = new byte[8];
            int marker;
            String version;
            byte[] data;
            try {
                in.readFully(token);
                marker = in.read();
                version = in.readUTF();
                int len = in.readShort();
                data = new byte[Math.max(0, len)];
                in.readFully(data);
            } catch (IOException e) {
                log(via + ": malformed body (" + body.length + " bytes), 400");
                respond(exchange, 400, new byte[0]);
                return;
            }
            if (marker != 0x80) {
                log(via + ": marker byte " + marker + " instead of 0x80");
            }
            Ctx ctx = new Ctx(center ? "center" : "game", via + " v" + version);
            synchronized (LOCK) {
                ctx.session = sessions.get(tokenValue(token));
            }
            handleBatch(ctx, center, data);
            respond(exchange, 200, ctx.frames.encode());
        } catch (Exception e) {
            log("http request failed: " + e);
            e.printStackTrace(System.out);
            respond(exchange, 500, new byte[0]);
        }
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    private static long tokenValue(byte[] token) {
        long v = 0;
        for (int i = 0; i < 8; ++i) {
            v = (v << 8) | (token[i] & 0xff);
        }
        return v;
    }

    // ------------------------------------------------------------------ socket

    private static void acceptLoop(ServerSocket listening) {
        while (!listening.isClosed()) {
            final Socket socket;
            try {
                socket = listening.accept();
            } catch (IOException e) {
                return;
            }
            connections.add(socket);
            ExecutorService p = pool;
            if (p == null) {
                closeQuietly(socket);
                return;
            }
            p.execute(new Runnable() {
                public void run() {
                    serveSocket(socket);
                }
            });
        }
    }

    private static void serveSocket(Socket socket) {
        String via = "socket:" + socket.getLocalPort() + " from " + socket.getPort();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // handshake: the numbers of "71.49" as bytes, writeUTF(path), 0x80, writeUTF(version)
            int a = in.readUnsignedByte();
            int b = in.readUnsignedByte();
            String path = in.readUTF();
            int marker = in.read();
            String version = in.readUTF();
            log(via + ": handshake " + a + "." + b + " " + path + " v" + version
                    + (marker != 0x80 ? " (marker " + marker + ")" : ""));
            boolean center = path.indexOf("/sgcenter/") >= 0;
            Ctx ctx = new Ctx(center ? "center" : "game", via + " " + path);
            for (;;) {
                int len = in.readShort();
                byte[] data = new byte[Math.max(0, len)];
                in.readFully(data);
                ctx.frames = new StandInWire.Frames();
                ctx.batchSent.clear();
                handleBatch(ctx, center, data);
                out.write(ctx.frames.encode());
                out.flush();
            }
        } catch (IOException e) {
            log(via + ": closed (" + e.getClass().getSimpleName() + ")");
        } catch (RuntimeException e) {
            log(via + ": failed: " + e);
            e.printStackTrace(System.out);
        } finally {
            connections.remove(socket);
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ------------------------------------------------------------------ batches

    /** One batch's context: the session (from the token, or the socket connection) and the reply. */
    static final class Ctx {
        final String side;
        final String via;
        GameSession session;
        StandInWire.Frames frames = new StandInWire.Frames();
        /** Maps whose data went into this reply. */
        final Set<Integer> batchSent = new HashSet<Integer>();

        Ctx(String side, String via) {
            this.side = side;
            this.via = via;
        }
    }

    private static void handleBatch(Ctx ctx, boolean center, byte[] data) {
        List<StandInWire.Request> requests = new ArrayList<StandInWire.Request>();
        if (data.length > 0) {
            byte[] plain = decrypt(ctx, center, data);
            if (plain == null) {
                log(ctx.via + ": cannot decrypt " + data.length + " bytes");
            } else {
                try {
                    StandInWire.parseBatch(plain, requests);
                } catch (StandInWire.UnknownCommand e) {
                    handleAll(ctx, requests);
                    requests.clear();
                    log(ctx.via + ": UNKNOWN cmd " + e.cmd + " seq " + e.seq
                            + ": its body layout is not known, the rest of the batch is dropped (the seq is acked)");
                    ctx.frames.ack(e.seq);
                } catch (IOException e) {
                    handleAll(ctx, requests);
                    requests.clear();
                    log(ctx.via + ": batch cut short: " + e);
                }
            }
        }
        handleAll(ctx, requests);
        if (ctx.frames.frames.isEmpty()) {
            // at least one frame, or the client counts a failed exchange: an empty push
            ctx.frames.frames.add(new byte[] {(byte) -1, 0});
        }
        StringBuilder sb = new StringBuilder("  -> ");
        for (byte[] f : ctx.frames.frames) {
            sb.append(f[0] == -1 ? "push" : "seq " + f[0]);
            sb.append(f[1] == 0 ? " ack" : " cmd " + (f[2] & 0xff) + " (" + (f.length - 3) + " bytes)").append("; ");
        }
        log(sb.toString());
    }

    private static byte[] decrypt(Ctx ctx, boolean center, byte[] data) {
        ByteCipher first = center ? centerCipher : gameCipher;
        ByteCipher second = center ? gameCipher : centerCipher;
        try {
            return first.decrypt(data);
        } catch (Exception e) {
            try {
                byte[] plain = second.decrypt(data);
                log(ctx.via + ": decrypted with the " + (center ? "game" : "center") + " key instead");
                return plain;
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    private static void handleAll(Ctx ctx, List<StandInWire.Request> requests) {
        for (StandInWire.Request req : requests) {
            log(ctx.side + " " + describe(req) + "  <- " + ctx.via);
            synchronized (LOCK) {
                if (ctx.session != null) {
                    ctx.session.lastSeen = System.currentTimeMillis();
                }
                try {
                    dispatch(ctx, req);
                } catch (RuntimeException e) {
                    log("cmd " + req.cmd + " failed: " + e);
                    e.printStackTrace(System.out);
                }
                if (!ctx.frames.isAnswered(req.seq)) {
                    ctx.frames.ack(req.seq);
                }
            }
        }
    }

    /** The log line of a request; passwords are not printed. */
    private static String describe(StandInWire.Request req) {
        if (req.cmd == 1 || req.cmd == 9 || req.cmd == 10) {
            Object[] f = req.fields.clone();
            f[1] = "***";
            return new StandInWire.Request(req.seq, req.cmd, f).toString();
        }
        return req.toString();
    }

    // ------------------------------------------------------------------ dispatch

    /** One case per cmd; a cmd without a case gets a bare ack (handleAll adds it). */
    private static void dispatch(Ctx ctx, StandInWire.Request req) {
        switch (req.cmd) {
        case 150:
            serverList(ctx, req);
            return;
        case 9:
            login(ctx, req);
            return;
        case 10:
            register(ctx, req);
            return;
        case 1:
            gameLogin(ctx, req);
            return;
        case 5:
            createRole(ctx, req);
            return;
        case 4:
            chooseRole(ctx, req);
            return;
        case 3:
            deleteOrEnter(ctx, req);
            return;
        case 0:
            heartbeat(ctx, req);
            return;
        case 6:
            roleInfo(ctx, req);
            return;
        case 7:
            roleNames(ctx, req);
            return;
        case 8:
            logout(ctx, req);
            return;
        case 82:
            mapRequest(ctx, req);
            return;
        case 86:
            mapPrefetch(ctx, req);
            return;
        case 88:
            mapResync(ctx, req);
            return;
        case 26: // friends: DataStore.read, B n, n x (I id, T name, B status)
        case 118: // friend requests: B n, n x (B kind, T name)
            ctx.frames.reply(req.seq, req.cmd, new StandInWire.Body().b(0).toBytes());
            return;
        case 100: // feature flags: nothing comes back
            if (ctx.session != null) {
                ctx.session.featureFlags = req.i(0) & 0xff;
            }
            ctx.frames.ack(req.seq);
            return;

        // the map (issue 5)

        // NPCs and quests (issue 6)
        case 41:
            quests(ctx, req);
            return;
        case 42:
            changeQuest(ctx, req);
            return;
        case 34:
            ringQuests(ctx, req);
            return;
        case 133:
            openQuests(ctx, req);
            return;
        case 104:
            messages(ctx, req);
            return;
        case 152:
            messageText(ctx, req);
            return;
        case 132:
            post(ctx, req);
            return;
        case 83:
            stations(ctx, req);
            return;
        case 84:
            travel(ctx, req);
            return;
        case 121:
            exchanges(ctx, req);
            return;
        case 154:
            mercenaries(ctx, req);
            return;
        case 50:
            ctx.frames.reply(req.seq, 50, new StandInWire.Body().b(0).toBytes()); // storage: nothing stored
            return;
        case 52:
            goods(ctx, req);
            return;
        case 89:
            ctx.frames.reply(req.seq, 89, new StandInWire.Body().t(announcement).toBytes());
            return;
        case 109:
            ctx.frames.reply(req.seq, 109, new StandInWire.Body().t(mapNotice).toBytes());
            return;
        case 99:
            ranking(ctx, req);
            return;
        case 142:
            siege(ctx, req);
            return;
        case 124:
            quizList(ctx, req);
            return;
        case 135:
            quizAnswer(ctx, req);
            return;

        // items (issue 7)

        // people (issue 8)

        // account and system (issue 9)

        default:
            ctx.frames.ack(req.seq);
        }
    }

    // ------------------------------------------------------------------ the map (issue 5)

    // ------------------------------------------------------------------ NPCs and quests (issue 6)

    /** The announcement (89) and the notice shown on the map after entering (109; "" = none). */
    static String announcement = "\u65b0\u624b\u6751\u5df2\u5f00\u653e\uff0c\u6b22\u8fce\u5404\u4f4d\u4e3b\u516c\u3002"; // 新手村已开放，欢迎各位主公。
    static String mapNotice = "";

    /**
     * A quest. It is taken at NPC giver (request 41) or, for a ring quest, from the list of reply
     * 34, and handed in at NPC taker. Step i (id i + 1) is done by asking NPC stepNpcs[i] (request
     * 104 with its serial). Conditions: the role's level and a quest done before.
     */
    static final class QuestDef {
        final int id;
        final String title, desc, goal;
        final int giver, taker;
        final boolean ring;
        final String[] steps;
        final int[] stepNpcs;
        final int needLevel, needQuest, money, exp;

        QuestDef(int id, String title, String desc, String goal, int giver, int taker, boolean ring, String[] steps,
                int[] stepNpcs, int needLevel, int needQuest, int money, int exp) {
            this.id = id;
            this.title = title;
            this.desc = desc;
            this.goal = goal;
            this.giver = giver;
            this.taker = taker;
            this.ring = ring;
            this.steps = steps;
            this.stepNpcs = stepNpcs;
            this.needLevel = needLevel;
            this.needQuest = needQuest;
            this.money = money;
            this.exp = exp;
        }
    }

    static final QuestDef[] QUESTS = {
        new QuestDef(101, "\u9001\u4fe1", "\u6751\u957f\u6258\u4f60\u53bb\u95ee\u5019\u4fe1\u4f7f\u3002", // 送信 / 村长托你去问候信使。
                "\u8be2\u95ee\u4fe1\u4f7f", 1, 1, false, new String[] {"\u8be2\u95ee\u4fe1\u4f7f"}, new int[] {2}, 0, 0, 100, 50), // 询问信使
        new QuestDef(102, "\u56de\u62a5\u5b88\u536b", "\u4fe1\u5df2\u9001\u5230\uff0c\u53bb\u544a\u8bc9\u5b88\u536b\u3002", // 回报守卫 / 信已送到，去告诉守卫。
                "\u4e0e\u5b88\u536b\u4ea4\u8c08", 1, 3, false, new String[0], new int[0], 0, 101, 50, 20), // 与守卫交谈
        new QuestDef(103, "\u52c7\u8005\u8bd5\u70bc", "\u5b88\u536b\u53ea\u8ba9\u5341\u7ea7\u4ee5\u4e0a\u7684\u52c7\u8005\u8bd5\u70bc\u3002", // 勇者试炼 / 守卫只让十级以上的勇者试炼。
                "\u8be2\u95ee\u4fe1\u4f7f", 3, 3, false, new String[] {"\u8be2\u95ee\u4fe1\u4f7f"}, new int[] {2}, 10, 0, 500, 200),
        new QuestDef(201, "\u8dd1\u73af\uff1a\u95ee\u5019\u6751\u957f", "\u8dd1\u73af\u4f7f\u8005\u8981\u4f60\u95ee\u5019\u6751\u957f\u3002", // 跑环：问候村长 / 跑环使者要你问候村长。
                "\u8be2\u95ee\u6751\u957f", 4, 4, true, new String[] {"\u8be2\u95ee\u6751\u957f"}, new int[] {1}, 0, 0, 30, 30), // 询问村长
        new QuestDef(202, "\u8dd1\u73af\uff1a\u95ee\u5019\u5b88\u536b", "\u8dd1\u73af\u4f7f\u8005\u8981\u4f60\u95ee\u5019\u5b88\u536b\u3002", // 跑环：问候守卫
                "\u8be2\u95ee\u5b88\u536b", 4, 4, true, new String[] {"\u8be2\u95ee\u5b88\u536b"}, new int[] {3}, 0, 0, 30, 30), // 询问守卫
    };

    /** A role's quests: taken (id -> done count of each step) and handed in. */
    static final class RoleQuests {
        final Map<Integer, int[]> taken = new LinkedHashMap<Integer, int[]>();
        final Set<Integer> done = new HashSet<Integer>();
    }

    private static final Map<RoleRec, RoleQuests> roleQuests = new java.util.WeakHashMap<RoleRec, RoleQuests>();

    private static RoleQuests questsOf(RoleRec r) {
        RoleQuests q = roleQuests.get(r);
        if (q == null) {
            q = new RoleQuests();
            roleQuests.put(r, q);
        }
        return q;
    }

    private static RoleRec playing(Ctx ctx) {
        return ctx.session != null ? ctx.session.role : null;
    }

    private static QuestDef questDef(int id) {
        for (QuestDef q : QUESTS) {
            if (q.id == id) {
                return q;
            }
        }
        return null;
    }

    private static boolean complete(int[] counts) {
        for (int c : counts) {
            if (c < 1) {
                return false;
            }
        }
        return true;
    }

    /** The condition of taking q, or null when it is met. */
    private static String refusal(RoleRec r, QuestDef q) {
        if (r.level < q.needLevel) {
            return "\u7b49\u7ea7\u4e0d\u8db3" + q.needLevel + "\u7ea7\uff0c\u4e0d\u80fd\u63a5\u53d7" + q.title; // 等级不足N级，不能接受…
        }
        QuestDef before = questDef(q.needQuest);
        if (before != null && !questsOf(r).done.contains(before.id)) {
            return "\u8bf7\u5148\u5b8c\u6210" + before.title; // 请先完成…
        }
        return null;
    }

    /**
     * Quest.read case 43: B status, S id, T title, T desc, T goal; with status 1/2 the steps
     * (S id, T name, B count, B total); with status not 4/5/6/8/10 the rewards (S amount, T name,
     * B type 3 money / 4 experience, B count).
     */
    private static StandInWire.Body record(StandInWire.Body b, int status, QuestDef q, int[] counts) {
        b.b(status).s(q.id).t(q.title).t(q.desc).t(q.goal);
        if (status == 1 || status == 2) {
            b.b(q.steps.length);
            for (int i = 0; i < q.steps.length; ++i) {
                b.s(i + 1).t(q.steps[i]).b(counts[i]).b(1);
            }
        }
        if (status != 4 && status != 5 && status != 6 && status != 8 && status != 10) {
            b.b(2).s(q.money).t("").b(3).b(0).s(q.exp).t("").b(4).b(0);
        }
        return b;
    }

    private static int statusOf(int[] counts) {
        return complete(counts) ? 2 : 1;
    }

    /** Push 55 (S npc, B 43, record): the NPC's marker and menu follow the quest. */
    private static void pushMarker(Ctx ctx, int npc, int status, QuestDef q, int[] counts) {
        ctx.frames.push(55, record(new StandInWire.Body().s(npc).b(43), status, q, counts).toBytes());
    }

    /** Offers q again at its giver (41 lists it anyway; this updates an NPC already listed). */
    private static void reoffer(Ctx ctx, QuestDef q) {
        if (!q.ring) {
            pushMarker(ctx, q.giver, 0, q, null);
        }
    }

    /**
     * 41 (S serial): -1 = the role's quest log (Config.read); an NPC serial = what that NPC
     * offers (status 0) and the role's quests it takes back (1 or 2), for CommandEntry.read.
     */
    private static void quests(Ctx ctx, StandInWire.Request req) {
        RoleRec r = playing(ctx);
        int serial = req.i(0);
        List<byte[]> rows = new ArrayList<byte[]>();
        if (r != null) {
            RoleQuests mine = questsOf(r);
            for (QuestDef q : QUESTS) {
                int[] counts = mine.taken.get(q.id);
                if (counts != null && (serial == -1 || q.taker == serial)) {
                    rows.add(record(new StandInWire.Body().b(43), statusOf(counts), q, counts).toBytes());
                } else if (counts == null && serial != -1 && !q.ring && q.giver == serial && !mine.done.contains(q.id)
                        && (q.needQuest == 0 || mine.done.contains(q.needQuest))) {
                    rows.add(record(new StandInWire.Body().b(43), 0, q, null).toBytes());
                }
            }
        }
        StandInWire.Body b = new StandInWire.Body().b(rows.size());
        for (byte[] row : rows) {
            b.raw(row);
        }
        ctx.frames.reply(req.seq, 41, b.toBytes());
    }

    /** 34 (S serial): the ring quests the NPC gives that the role has not taken: B n, n x (S id, T title, T desc). */
    private static void ringQuests(Ctx ctx, StandInWire.Request req) {
        RoleRec r = playing(ctx);
        List<QuestDef> list = new ArrayList<QuestDef>();
        for (QuestDef q : QUESTS) {
            if (r != null && q.ring && q.giver == req.i(0) && !questsOf(r).taken.containsKey(q.id)) {
                list.add(q);
            }
        }
        StandInWire.Body b = new StandInWire.Body().b(list.size());
        for (QuestDef q : list) {
            b.s(q.id).t(q.title).t(q.desc);
        }
        ctx.frames.reply(req.seq, 34, b.toBytes());
    }

    /** 133 (B): the quests the role may still take: B n, n x (I id, T title, T text). */
    private static void openQuests(Ctx ctx, StandInWire.Request req) {
        RoleRec r = playing(ctx);
        List<QuestDef> list = new ArrayList<QuestDef>();
        for (QuestDef q : QUESTS) {
            if (r != null && !questsOf(r).taken.containsKey(q.id) && !questsOf(r).done.contains(q.id)) {
                list.add(q);
            }
        }
        StandInWire.Body b = new StandInWire.Body().b(list.size());
        for (QuestDef q : list) {
            b.i(q.id).t(q.title).t(q.desc);
        }
        ctx.frames.reply(req.seq, 133, b.toBytes());
    }

    /**
     * 42 (B mode, S id): 0 take, 1 hand in, 2 give up. The reply is a bodiless 42 (Quest.read
     * applies a synced change); the log (43) and the NPC markers (55) follow as pushes. A refused
     * change comes back as a notice and the pushes undo what the client already applied.
     */
    private static void changeQuest(Ctx ctx, StandInWire.Request req) {
        RoleRec r = playing(ctx);
        QuestDef q = questDef(req.i(1));
        if (r == null || q == null) {
            ctx.frames.reply(req.seq, 42, new byte[0]);
            return;
        }
        RoleQuests mine = questsOf(r);
        int[] counts = mine.taken.get(q.id);
        switch (req.i(0)) {
        case 0: {
            if (counts != null || mine.done.contains(q.id)) {
                ctx.frames.reply(req.seq, 42, new byte[0]);
                return;
            }
            String no = refusal(r, q);
            if (no != null) {
                log("role " + r.id + " may not take quest " + q.id + ": " + no);
                ctx.frames.notice(req.seq, -1, no);
                reoffer(ctx, q);
                return;
            }
            counts = new int[q.steps.length];
            mine.taken.put(q.id, counts);
            log("role " + r.id + " takes quest " + q.id);
            ctx.frames.reply(req.seq, 42, new byte[0]);
            ctx.frames.push(43, record(new StandInWire.Body(), statusOf(counts), q, counts).toBytes());
            pushMarker(ctx, q.taker, statusOf(counts), q, counts);
            return;
        }
        case 1: {
            if (counts == null) {
                ctx.frames.reply(req.seq, 42, new byte[0]);
                return;
            }
            if (!complete(counts)) {
                ctx.frames.notice(req.seq, -1, q.title + "\u8fd8\u6ca1\u6709\u5b8c\u6210"); // …还没有完成
                ctx.frames.push(43, record(new StandInWire.Body(), 1, q, counts).toBytes());
                pushMarker(ctx, q.taker, 1, q, counts);
                return;
            }
            mine.taken.remove(q.id);
            mine.done.add(q.id);
            log("role " + r.id + " hands in quest " + q.id + " (money " + q.money + ", exp " + q.exp + ")");
            ctx.frames.reply(req.seq, 42, new byte[0]);
            for (QuestDef next : QUESTS) {
                if (next.needQuest == q.id && refusal(r, next) == null) {
                    reoffer(ctx, next);
                }
            }
            return;
        }
        case 2:
            if (counts != null) {
                mine.taken.remove(q.id);
                log("role " + r.id + " gives up quest " + q.id);
                pushMarker(ctx, q.taker, 5, q, counts);
                reoffer(ctx, q);
            }
            ctx.frames.reply(req.seq, 42, new byte[0]);
            return;
        default:
            ctx.frames.reply(req.seq, 42, new byte[0]);
        }
    }

    /**
     * Asking NPC serial (104) does the steps that ask for it: push 46 (ItemEntry of category 23:
     * B count, B 23, I step id, S quest id, T name, B icon, S 0), and push 56 (S npc, S quest,
     * T text) to the taker once every step is done.
     */
    private static void progress(Ctx ctx, RoleRec r, int serial) {
        for (Map.Entry<Integer, int[]> e : questsOf(r).taken.entrySet()) {
            QuestDef q = questDef(e.getKey());
            int[] counts = e.getValue();
            boolean moved = false;
            for (int i = 0; i < q.steps.length; ++i) {
                if (q.stepNpcs[i] == serial && counts[i] < 1) {
                    counts[i] = 1;
                    moved = true;
                    ctx.frames.push(46, new StandInWire.Body().b(counts[i]).b(23).i(i + 1).s(q.id).t(q.steps[i]).b(0).s(0)
                            .toBytes());
                }
            }
            if (moved && complete(counts)) {
                log("role " + r.id + " completes quest " + q.id);
                ctx.frames.push(56, new StandInWire.Body().s(q.taker).s(q.id).t(q.desc).toBytes());
            }
        }
    }

    /** A message of a board: what an NPC says when asked (104), or a post of the notice board. */
    static final class Message {
        final int id;
        final String name, text;

        Message(int id, String name, String text) {
            this.id = id;
            this.name = name;
            this.text = text;
        }
    }

    /** Boards by serial: -2 = the notice board (CommandEntry code 78), else the NPC's own. */
    private static final Map<Integer, List<Message>> boards = new HashMap<Integer, List<Message>>();
    private static final Map<GameSession, Integer> lastBoard = new java.util.WeakHashMap<GameSession, Integer>();
    private static int nextMessageId = 1;

    private static List<Message> board(int serial) {
        List<Message> list = boards.get(serial);
        if (list == null) {
            list = new ArrayList<Message>();
            if (serial == -2) {
                list.add(new Message(nextMessageId++, "\u5f00\u670d\u516c\u544a", announcement)); // 开服公告
            } else {
                for (StandInMap m : maps.values()) {
                    for (StandInMap.Npc n : m.npcs) {
                        if (n.serial == serial) {
                            // 欢迎来到<map>，我是<npc>。
                            list.add(new Message(nextMessageId++, n.title,
                                    "\u6b22\u8fce\u6765\u5230" + m.name + "\uff0c\u6211\u662f" + n.title + "\u3002"));
                        }
                    }
                }
            }
            boards.put(serial, list);
        }
        return list;
    }

    /** 104 (S serial): the board's messages, CommandEntry.read case 104: B n, n x (I id, T name). */
    private static void messages(Ctx ctx, StandInWire.Request req) {
        int serial = req.i(0);
        if (ctx.session != null) {
            lastBoard.put(ctx.session, serial);
        }
        List<Message> list = board(serial);
        StandInWire.Body b = new StandInWire.Body().b(list.size());
        for (Message m : list) {
            b.i(m.id).t(m.name);
        }
        ctx.frames.reply(req.seq, 104, b.toBytes());
        RoleRec r = playing(ctx);
        if (r != null) {
            progress(ctx, r, serial);
        }
    }

    /** 152 (I id, ServerNotice.write): the message's text, ServerNotice.read: T. */
    private static void messageText(Ctx ctx, StandInWire.Request req) {
        String text = "";
        for (List<Message> list : boards.values()) {
            for (Message m : list) {
                if (m.id == req.i(0)) {
                    text = m.text;
                }
            }
        }
        ctx.frames.reply(req.seq, 152, new StandInWire.Body().t(text).toBytes());
    }

    /** 132 (B, T title, T text): a post on the board the session last read. */
    private static void post(Ctx ctx, StandInWire.Request req) {
        Integer serial = ctx.session != null ? lastBoard.get(ctx.session) : null;
        List<Message> list = board(serial != null ? serial : -2);
        list.add(new Message(nextMessageId++, req.t(1), req.t(2)));
        log("post \"" + req.t(1) + "\" on board " + (serial != null ? serial : -2));
        ctx.frames.ack(req.seq);
    }

    /** The post stations: map id and fare. */
    static final int[][] STATIONS = { {1, 0}, {2, 20} };

    /** 83 (S serial): CommandEntry.read case 83: B n, n x (T name, S map, S fare). */
    private static void stations(Ctx ctx, StandInWire.Request req) {
        StandInWire.Body b = new StandInWire.Body().b(STATIONS.length);
        for (int[] st : STATIONS) {
            b.t(maps.get(st[0]).name).s(st[0]).s(st[1]);
        }
        ctx.frames.reply(req.seq, 83, b.toBytes());
    }

    /**
     * 84 (S map, S fare, T name, L, L cache bits as 82): to the station's arrival point; on the
     * same map reply 136 (B col, B row), else reply 82 with that map.
     */
    private static void travel(Ctx ctx, StandInWire.Request req) {
        RoleRec r = playing(ctx);
        StandInMap m = maps.get(req.i(0));
        if (r == null || m == null) {
            ctx.frames.notice(req.seq, -1, "\u6ca1\u6709\u8fd9\u4e2a\u9a7f\u7ad9"); // 没有这个驿站
            return;
        }
        StandInMap.Spawn sp = m.pickSpawn(-1);
        log("role " + r.id + " travels to map " + m.id + " (" + sp.col + "," + sp.row + ")");
        boolean same = r.mapId == m.id;
        r.mapId = m.id;
        r.col = sp.col;
        r.row = sp.row;
        if (same) {
            ctx.frames.reply(req.seq, 136, new StandInWire.Body().b(sp.col).b(sp.row).toBytes());
            return;
        }
        ctx.session.cacheLo = req.l(3);
        ctx.session.cacheHi = req.l(4);
        ctx.frames.reply(req.seq, 82, mapBody(ctx, m, -1,
                cached(ctx, m.id, req.l(3), req.l(4)) || ctx.session.mapsSent.contains(m.id)));
    }

    /** 121 (S serial): the exchange list, CommandEntry.read case 121: B n, n x (I id, T name, T text). */
    private static void exchanges(Ctx ctx, StandInWire.Request req) {
        ctx.frames.reply(req.seq, 121, new StandInWire.Body().b(2)
                .i(1).t("\u91d1\u521b\u836f").t("\u5341\u679a\u94dc\u94b1\u6362\u4e00\u74f6\u91d1\u521b\u836f\u3002") // 金创药 / 十枚铜钱换一瓶金创药。
                .i(2).t("\u56de\u57ce\u5377").t("\u4e8c\u5341\u679a\u94dc\u94b1\u6362\u4e00\u5f20\u56de\u57ce\u5377\u3002") // 回城卷 / 二十枚铜钱换一张回城卷。
                .toBytes());
    }

    /** 154: the roles online as mercenaries, CommandEntry.read case 154: B n, n x (T name, B kind, B level). */
    private static void mercenaries(Ctx ctx, StandInWire.Request req) {
        List<RoleRec> list = new ArrayList<RoleRec>();
        for (RoleRec r : roles.values()) {
            if (r.online()) {
                list.add(r);
            }
        }
        StandInWire.Body b = new StandInWire.Body().b(list.size());
        for (RoleRec r : list) {
            b.t(r.name).b(r.third).b(r.level);
        }
        ctx.frames.reply(req.seq, 154, b.toBytes());
    }

    /** 52 (S serial): the NPC's goods, CommandEntry.read case 52: B n, n x (I id, T name, B icon, B category, S price). */
    private static void goods(Ctx ctx, StandInWire.Request req) {
        ctx.frames.reply(req.seq, 52, new StandInWire.Body().b(2)
                .i(9001).t("\u91d1\u521b\u836f").b(1).b(2).s(10) // 金创药
                .i(9002).t("\u56de\u57ce\u5377").b(2).b(3).s(20) // 回城卷
                .toBytes());
    }

    /**
     * 99 (B type): a ranking, Config.read case 99: B n, n x T. 5 and 7 = the roles by level
     * (hero list), 6 = the asking role's points; others have no one on them.
     */
    private static void ranking(Ctx ctx, StandInWire.Request req) {
        int type = req.i(0);
        List<String> rows = new ArrayList<String>();
        if (type == 5 || type == 7) {
            List<RoleRec> list = new ArrayList<RoleRec>(roles.values());
            Collections.sort(list, new java.util.Comparator<RoleRec>() {
                public int compare(RoleRec a, RoleRec b) {
                    return a.level != b.level ? b.level - a.level : a.id - b.id;
                }
            });
            for (int i = 0; i < list.size() && i < 20; ++i) {
                rows.add((i + 1) + "." + list.get(i).name + " " + list.get(i).level + "\u7ea7"); // 级
            }
        } else if (type == 6 && playing(ctx) != null) {
            rows.add(playing(ctx).name + " 0");
        }
        StandInWire.Body b = new StandInWire.Body().b(rows.size());
        for (String row : rows) {
            b.t(row);
        }
        ctx.frames.reply(req.seq, 99, b.toBytes());
    }

    /** 142 (S city): the siege status, Config.read case 142: T title, B n, n x T. No legion holds a city here. */
    private static void siege(Ctx ctx, StandInWire.Request req) {
        ctx.frames.reply(req.seq, 142, new StandInWire.Body()
                .t("\u57ce\u6c60" + req.i(0)) // 城池N
                .b(2).t("\u5b88\u57ce\uff1a\u65e0").t("\u653b\u57ce\uff1a\u65e0") // 守城：无 / 攻城：无
                .toBytes());
    }

    /** A quiz question: its text marks the answers "1 ", "2 "... (Config.read case 134). */
    static final class Question {
        final int id, answer;
        final String text;
        final int options;

        Question(int id, String text, int options, int answer) {
            this.id = id;
            this.text = text;
            this.options = options;
            this.answer = answer;
        }
    }

    static final Question[] QUIZ = {
        new Question(1, "\u6843\u56ed\u7ed3\u4e49\u7684\u662f\u54ea\u4e09\u4eba\uff1f1 \u5218\u5173\u5f20 2 \u66f9\u5b59\u5218 3 \u8881\u66f9\u8463", 3, 1), // 桃园结义的是哪三人？
        new Question(2, "\u8bf8\u845b\u4eae\u7684\u5b57\u662f\uff1f1 \u5b50\u9f99 2 \u5b54\u660e", 2, 2), // 诸葛亮的字是？1 子龙 2 孔明
    };
    /** The quiz round id (the I of 134 and 135). */
    static final int QUIZ_ROUND = 1;

    /** Per session: the question asked and the right answers so far. */
    private static final Map<GameSession, int[]> quizzes = new java.util.WeakHashMap<GameSession, int[]>();

    /** Reply 134: S question, I round, T text, B options. */
    private static byte[] question(int index) {
        Question q = QUIZ[index];
        return new StandInWire.Body().s(q.id).i(QUIZ_ROUND).t(q.text).b(q.options).toBytes();
    }

    /**
     * 124 (B): the quiz of reply 124 (B, B n, n x (I id, T title, T text, B options)), and its
     * first question pushed (134).
     */
    private static void quizList(Ctx ctx, StandInWire.Request req) {
        ctx.frames.reply(req.seq, 124, new StandInWire.Body().b(0).b(1)
                .i(QUIZ_ROUND).t("\u6709\u5956\u7ade\u731c").t("\u5171" + QUIZ.length + "\u9898").b(QUIZ.length) // 有奖竞猜 / 共N题
                .toBytes());
        if (ctx.session != null) {
            quizzes.put(ctx.session, new int[] {0, 0});
            ctx.frames.push(134, question(0));
        }
    }

    /**
     * 135 (S question, I round, B answer): question -1 starts the quiz (CommandEntry code 79);
     * else the answer to the question asked: the next question (134), or the result as a notice.
     */
    private static void quizAnswer(Ctx ctx, StandInWire.Request req) {
        if (ctx.session == null) {
            ctx.frames.ack(req.seq);
            return;
        }
        int[] quiz = quizzes.get(ctx.session);
        if (req.i(0) == -1 || quiz == null) {
            quiz = new int[] {0, 0};
            quizzes.put(ctx.session, quiz);
            ctx.frames.reply(req.seq, 134, question(0));
            return;
        }
        if (quiz[0] >= QUIZ.length || QUIZ[quiz[0]].id != req.i(0)) {
            ctx.frames.ack(req.seq);
            return;
        }
        if (QUIZ[quiz[0]].answer == req.i(2)) {
            ++quiz[1];
        }
        ++quiz[0];
        if (quiz[0] < QUIZ.length) {
            ctx.frames.reply(req.seq, 134, question(quiz[0]));
            return;
        }
        quizzes.remove(ctx.session);
        // 答对N题，共M题
        ctx.frames.notice(req.seq, -1, "\u7b54\u5bf9" + quiz[1] + "\u9898\uff0c\u5171" + QUIZ.length + "\u9898");
    }

    // ------------------------------------------------------------------ items (issue 7)

    // ------------------------------------------------------------------ people (issue 8)

    // ------------------------------------------------------------------ account and system (issue 9)

    // ------------------------------------------------------------------ center: 150, 9, 10

    private static void serverList(Ctx ctx, StandInWire.Request req) {
        StandInWire.Body b = new StandInWire.Body().b(1);
        b.t(serverName).t(gameUrl).t(socketAddress).t(socketAddress).t(socketAddress);
        ctx.frames.reply(req.seq, 150, b.toBytes());
    }

    private static void login(Ctx ctx, StandInWire.Request req) {
        String name = req.t(0);
        String password = req.t(1);
        Account acc = accounts.get(name);
        if (acc == null) {
            ctx.frames.notice(req.seq, -1, "\u8d26\u53f7\u4e0d\u5b58\u5728: " + name); // 账号不存在
            return;
        }
        if (!acc.password.equals(password)) {
            ctx.frames.notice(req.seq, -1, "\u5bc6\u7801\u9519\u8bef"); // 密码错误
            return;
        }
        loginReply(ctx, req, acc);
    }

    private static void register(Ctx ctx, StandInWire.Request req) {
        String name = req.t(0);
        String password = req.t(1);
        if (name.length() == 0 || password.length() == 0) {
            ctx.frames.notice(req.seq, -1, "\u8d26\u53f7\u548c\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a"); // 账号和密码不能为空
            return;
        }
        if (accounts.containsKey(name)) {
            ctx.frames.notice(req.seq, -1, "\u8d26\u53f7\u5df2\u5b58\u5728: " + name); // 账号已存在
            return;
        }
        String code;
        do {
            code = Long.toHexString(RANDOM.nextLong() & 0xffffffffffffL);
        } while (accountsByCode.containsKey(code));
        Account acc = new Account(name, password, req.t(2), code);
        accounts.put(name, acc);
        accountsByCode.put(code, acc);
        log("registered account " + name);
        loginReply(ctx, req, acc);
    }

    /** 9 / 10: T loginMessage (the account), T loginCode, B mode. */
    private static void loginReply(Ctx ctx, StandInWire.Request req, Account acc) {
        ctx.frames.reply(req.seq, req.cmd, new StandInWire.Body().t(acc.name).t(acc.code).b(0).toBytes());
    }

    // ------------------------------------------------------------------ roles: 1, 5, 4, 3

    private static void gameLogin(Ctx ctx, StandInWire.Request req) {
        Account acc = accountsByCode.get(req.t(2));
        if (acc == null || !acc.name.equals(req.t(0)) || !acc.password.equals(req.t(1))) {
            ctx.frames.notice(req.seq, -1, "\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"); // 登录失败，请重新登录
            return;
        }
        byte[] tokenBytes = new byte[8];
        long token;
        do {
            RANDOM.nextBytes(tokenBytes);
            token = tokenValue(tokenBytes);
        } while (token == 0 || sessions.containsKey(token));
        GameSession s = new GameSession(token, tokenBytes, acc);
        sessions.put(token, s);
        if (ctx.session != null && ctx.session.role != null) {
            leave(ctx.session);
        }
        ctx.session = s;
        ctx.frames.reply(req.seq, 1, roleList(s));
        if (acc.roles.isEmpty()) {
            ctx.frames.pushNotice(-12, ""); // opens create-role (194)
        }
    }

    /** Body of reply 1: 8 token bytes, B n, n x (I id, T name, B kind). */
    private static byte[] roleList(GameSession s) {
        StandInWire.Body b = new StandInWire.Body().raw(s.tokenBytes).b(s.account.roles.size());
        for (RoleRec r : s.account.roles) {
            b.i(r.id).t(r.name).b(r.sex);
        }
        return b.toBytes();
    }

    private static boolean needSession(Ctx ctx, StandInWire.Request req) {
        if (ctx.session != null) {
            return true;
        }
        log("cmd " + req.cmd + " without a game session");
        ctx.frames.notice(req.seq, -1, "\u8bf7\u5148\u767b\u5f55"); // 请先登录
        return false;
    }

    private static void createRole(Ctx ctx, StandInWire.Request req) {
        if (!needSession(ctx, req)) {
            return;
        }
        Account acc = ctx.session.account;
        String name = req.t(0).trim();
        if (name.length() == 0) {
            ctx.frames.notice(req.seq, -1, "\u8bf7\u8f93\u5165\u89d2\u8272\u540d"); // 请输入角色名
            return;
        }
        for (RoleRec r : roles.values()) {
            if (r.name.equals(name)) {
                ctx.frames.notice(req.seq, -1, "\u89d2\u8272\u540d\u5df2\u88ab\u5360\u7528: " + name); // 角色名已被占用
                return;
            }
        }
        if (acc.roles.size() >= MAX_ROLES) {
            ctx.frames.notice(req.seq, -1, "\u89d2\u8272\u5df2\u6ee1"); // 角色已满
            return;
        }
        RoleRec r = new RoleRec(nextRoleId++, name, req.i(1), req.i(2), req.i(3), acc);
        StandInMap home = maps.values().iterator().next();
        StandInMap.Spawn s = home.pickSpawn(-1);
        r.mapId = home.id;
        r.col = s.col;
        r.row = s.row;
        roles.put(r.id, r);
        acc.roles.add(r);
        log("created role " + r.id + " \"" + name + "\" for " + acc.name);
        ctx.frames.reply(req.seq, 1, roleList(ctx.session));
    }

    private static RoleRec ownRole(Ctx ctx, int id) {
        RoleRec r = roles.get(id);
        return r != null && r.account == ctx.session.account ? r : null;
    }

    private static void chooseRole(Ctx ctx, StandInWire.Request req) {
        if (!needSession(ctx, req)) {
            return;
        }
        RoleRec r = ownRole(ctx, req.i(0));
        if (r == null) {
            ctx.frames.notice(req.seq, -1, "\u6ca1\u6709\u8fd9\u4e2a\u89d2\u8272"); // 没有这个角色
            return;
        }
        ctx.session.chosenRoleId = r.id;
        StandInWire.Body b = new StandInWire.Body().b(LINES);
        for (int line = 1; line <= LINES; ++line) {
            int n = 0;
            for (RoleRec o : roles.values()) {
                if (o.online() && o.session.line == line) {
                    ++n;
                }
            }
            b.i(line).t(line + "\u7ebf (" + n + "\u4eba\u5728\u7ebf)"); // N线 (n人在线)
        }
        ctx.frames.reply(req.seq, 4, b.toBytes());
    }

    private static void deleteOrEnter(Ctx ctx, StandInWire.Request req) {
        if (!needSession(ctx, req)) {
            return;
        }
        int id = req.i(0);
        int data = req.i(1);
        GameSession s = ctx.session;
        if (data == 0) {
            RoleRec r = ownRole(ctx, id);
            if (r == null) {
                ctx.frames.notice(req.seq, -1, "\u6ca1\u6709\u8fd9\u4e2a\u89d2\u8272");
                return;
            }
            if (r.session != null && r.session.role == r) {
                leave(r.session);
            }
            roles.remove(r.id);
            r.account.roles.remove(r);
            log("deleted role " + r.id + " \"" + r.name + "\"");
            ctx.frames.reply(req.seq, 1, roleList(s));
            return;
        }
        // enter: the role of the request if it is the account's, else the one chosen by 4
        RoleRec r = ownRole(ctx, id);
        if (r == null) {
            r = ownRole(ctx, s.chosenRoleId);
        }
        if (r == null) {
            ctx.frames.notice(req.seq, -1, "\u8bf7\u5148\u9009\u62e9\u89d2\u8272"); // 请先选择角色
            return;
        }
        if (data > LINES) {
            ctx.frames.notice(req.seq, -1, "\u6ca1\u6709\u8fd9\u6761\u7ebf\u8def"); // 没有这条线路
            return;
        }
        if (s.role != null && s.role != r) {
            leave(s);
        }
        if (r.session != null && r.session != s && r.session.role == r) {
            leave(r.session); // the role was played by another session
        }
        s.role = r;
        s.line = data;
        r.session = s;
        StandInMap m = maps.get(r.mapId);
        if (m == null) {
            m = maps.values().iterator().next();
            r.mapId = m.id;
        }
        if (!m.walkable(r.col, r.row)) {
            StandInMap.Spawn sp = m.pickSpawn(-1);
            r.col = sp.col;
            r.row = sp.row;
        }
        log("role " + r.id + " \"" + r.name + "\" enters line " + data + " on map " + m.id + " at (" + r.col + ","
                + r.row + ")");
        // the map first: reply 5 places the player on the loaded map
        ctx.frames.push(82, mapBody(ctx, m, -1, s.mapsSent.contains(m.id)));
        ctx.frames.reply(req.seq, 5, enterBody(r, m));
    }

    /**
     * Reply 5 (Config.read case 5): I roleId, S, B col, B row, I totalPoints, I cursor, I version,
     * B sceneId, I frame, I flashTimer, I energy, I level, T nickname, B pendingByte, T mapName,
     * T title, T signature, T motto, S sortKey, T statusText. The first placement byte is the
     * column (it goes to scene), the second the row (dir): setGridPos(state, row, col).
     */
    private static byte[] enterBody(RoleRec r, StandInMap m) {
        return new StandInWire.Body()
                .i(r.id).s(0).b(r.col).b(r.row)
                .i(0).i(0).i(0).b(0)
                .i(0).i(0).i(r.energy).i(r.level)
                .t("").b(0)
                .t(m.name).t("").t("").t("")
                .s(0).t("")
                .toBytes();
    }

    /** Takes the role out of the world (logout, another login, another session entering it). */
    private static void leave(GameSession s) {
        if (s.role != null) {
            log("role " + s.role.id + " \"" + s.role.name + "\" leaves");
            if (s.role.session == s) {
                s.role.session = null;
            }
            s.role = null;
        }
    }

    private static void logout(Ctx ctx, StandInWire.Request req) {
        if (ctx.session != null) {
            leave(ctx.session);
            sessions.remove(ctx.session.token);
            ctx.session = null;
        }
        // reply 8 closes the client's session (Config.read case 8)
        ctx.frames.reply(req.seq, 8, new byte[0]);
    }

    // ------------------------------------------------------------------ in the world: 0, 6, 7

    private static void heartbeat(Ctx ctx, StandInWire.Request req) {
        StandInWire.Body b = new StandInWire.Body();
        RoleRec self = ctx.session != null ? ctx.session.role : null;
        if (self == null) {
            ctx.frames.reply(req.seq, 0, b.b(0).toBytes());
            return;
        }
        StandInMap m = maps.get(self.mapId);
        int col = req.i(0), row = req.i(1);
        if (m != null && col >= 0 && row >= 0 && col < m.width && row < m.height) {
            self.col = col;
            self.row = row;
        }
        self.dir = req.i(2) & 3;
        List<RoleRec> others = new ArrayList<RoleRec>();
        for (RoleRec o : roles.values()) {
            if (o != self && o.mapId == self.mapId && o.online()) {
                others.add(o);
            }
        }
        b.b(others.size());
        for (RoleRec o : others) {
            // B col, B row, B flags (&3 = direction - 1), I roleId, I look/status
            b.b(o.col).b(o.row).b(o.dir & 3).i(o.id).i(o.look());
        }
        ctx.frames.reply(req.seq, 0, b.toBytes());
    }

    /** Role.read case 6: the reply repeats the asked id (-1 marks the local player). */
    private static void roleInfo(Ctx ctx, StandInWire.Request req) {
        int asked = req.i(0);
        RoleRec r = asked == -1 ? (ctx.session != null ? ctx.session.role : null) : roles.get(asked);
        if (r == null) {
            log("cmd 6: no role " + asked);
            ctx.frames.ack(req.seq);
            return;
        }
        StandInWire.Body b = new StandInWire.Body()
                .i(asked).t(r.name).t("")   // id, name, comment (title)
                .b(r.sex).b(r.faction).b(r.third).b(r.level);
        for (int i = 0; i < 8; ++i) {
            b.i(0); // equipped item ids: none
        }
        b.i(r.maxHp).i(r.hp).s(r.maxMp).s(r.mp);
        for (int i = 0; i < 11; ++i) {
            b.s(0);
        }
        b.t("");
        ctx.frames.reply(req.seq, 6, b.toBytes());
    }

    /** Role.read case 7: the known roles among the asked ids. */
    private static void roleNames(Ctx ctx, StandInWire.Request req) {
        List<RoleRec> found = new ArrayList<RoleRec>();
        for (Object[] row : req.list(0)) {
            RoleRec r = roles.get(((Number) row[0]).intValue());
            if (r != null) {
                found.add(r);
            }
        }
        StandInWire.Body b = new StandInWire.Body().b(found.size());
        for (RoleRec r : found) {
            // I id, T name, T nickname (legion), T comment (title), B sex, B level, I hp, S mp
            b.i(r.id).t(r.name).t("").t("").b(r.sex).b(r.level).i(r.hp).s(r.mp);
        }
        ctx.frames.reply(req.seq, 7, b.toBytes());
    }

    // ------------------------------------------------------------------ maps: 82, 86, 88

    /**
     * Reply/push 82: S mapId, B spawnIndex, S len, [S key, data]. len 0 = "use your cached copy":
     * the client must not be sent a map it holds, because TileMap.cacheMap casts the displaced
     * cache value (the old byte[]) to Short and throws.
     */
    private static byte[] mapBody(Ctx ctx, StandInMap m, int spawnIndex, boolean clientHas) {
        StandInWire.Body b = new StandInWire.Body().s(m.id).b(spawnIndex);
        if (clientHas) {
            b.s(0);
        } else {
            byte[] data = m.data();
            b.s(2 + data.length).s(m.id % 1000).raw(data);
            sent(ctx, m.id);
        }
        return b.toBytes();
    }

    private static void sent(Ctx ctx, int mapId) {
        ctx.batchSent.add(mapId);
        if (ctx.session != null) {
            ctx.session.mapsSent.add(mapId);
        }
    }

    /** The client's cache bits (82/88) show the map, or this batch already carried it. */
    private static boolean cached(Ctx ctx, int mapId, long lo, long hi) {
        if (ctx.batchSent.contains(mapId)) {
            return true;
        }
        int no = (byte) (mapId % 1000);
        if (no > 64) {
            return (hi & (1L << (no - 65))) != 0;
        }
        return no >= 1 && (lo & (1L << (no - 1))) != 0;
    }

    private static void mapRequest(Ctx ctx, StandInWire.Request req) {
        GameSession s = ctx.session;
        int mapId = req.i(0);
        int spawn = req.i(1);
        if (s != null) {
            s.cacheLo = req.l(2);
            s.cacheHi = req.l(3);
        }
        StandInMap m = maps.get(mapId);
        RoleRec r = s != null ? s.role : null;
        if (m == null) {
            log("cmd 82: no map " + mapId);
            m = maps.get(r != null ? r.mapId : 1);
            if (m == null) {
                m = maps.values().iterator().next();
            }
        }
        if (r != null) {
            // the client places the player on spawn `spawn` of that map (TileMap.loadMap)
            StandInMap.Spawn sp = m.pickSpawn(spawn);
            if (r.mapId != m.id) {
                log("role " + r.id + " goes to map " + m.id + " spawn " + spawn);
            }
            r.mapId = m.id;
            r.col = sp.col;
            r.row = sp.row;
        }
        ctx.frames.reply(req.seq, 82, mapBody(ctx, m, spawn, cached(ctx, m.id, req.l(2), req.l(3))));
    }

    private static void mapPrefetch(Ctx ctx, StandInWire.Request req) {
        GameSession s = ctx.session;
        List<Object[]> ids = req.list(0);
        StandInWire.Body b = new StandInWire.Body().b(ids.size());
        for (Object[] row : ids) {
            int id = ((Number) row[0]).intValue();
            StandInMap m = maps.get(id);
            if (m == null || (s != null && (s.mapsSent.contains(id) || cached(ctx, id, s.cacheLo, s.cacheHi)))
                    || ctx.batchSent.contains(id)) {
                b.s(0); // unknown, or the client has it: nothing for this entry
            } else {
                byte[] data = m.data();
                b.s(2 + data.length).s(id % 1000).raw(data);
                sent(ctx, id);
            }
        }
        ctx.frames.reply(req.seq, 86, b.toBytes());
    }

    /** 88 (L, L): the client's map differs from the server's; answer 82 with the role's map. */
    private static void mapResync(Ctx ctx, StandInWire.Request req) {
        GameSession s = ctx.session;
        if (s != null) {
            s.cacheLo = req.l(0);
            s.cacheHi = req.l(1);
        }
        RoleRec r = s != null ? s.role : null;
        StandInMap m = r != null ? maps.get(r.mapId) : null;
        if (m == null) {
            ctx.frames.ack(req.seq);
            return;
        }
        int spawn = -1;
        for (int i = 0; i < m.spawns.size(); ++i) {
            StandInMap.Spawn sp = m.spawns.get(i);
            if (sp.col == r.col && sp.row == r.row) {
                spawn = i;
            }
        }
        if (spawn == -1) {
            StandInMap.Spawn sp = m.pickSpawn(-1);
            r.col = sp.col;
            r.row = sp.row;
        }
        ctx.frames.reply(req.seq, 82, mapBody(ctx, m, spawn, cached(ctx, m.id, req.l(0), req.l(1))));
    }
}
