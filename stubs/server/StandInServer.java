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
        /** Changed by request 132 (account and system). */
        String password;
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
        flushPushes(ctx);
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
        case 41: // quests: B n, n x (B op, QuestRecord)
        case 118: // friend requests: B n, n x (B kind, T name)
            ctx.frames.reply(req.seq, req.cmd, new StandInWire.Body().b(0).toBytes());
            return;
        case 109: // notice text: T
            ctx.frames.reply(req.seq, 109, new StandInWire.Body().t("").toBytes());
            return;
        case 100: // feature flags: nothing comes back
            if (ctx.session != null) {
                ctx.session.featureFlags = req.i(0) & 0xff;
            }
            ctx.frames.ack(req.seq);
            return;

        // the map (issue 5)

        // NPCs and quests (issue 6)

        // items (issue 7)

        // people (issue 8)

        // account and system (issue 9)
        case 108:
            learnSkill(ctx, req);
            return;
        case 114:
            recharge(ctx, req);
            return;
        case 132:
            changePassword(ctx, req);
            return;
        case 92:
            checkCode(ctx, req);
            return;
        case 120:
        case 226: case 227: case 228: case 229: case 230: case 231: case 232: case 233: case 234: case 235:
        case 236: case 237: case 238: case 239: case 240: case 241: case 242: case 243: case 244: case 245:
        case 246: case 247: case 248: case 249: case 250: case 251: case 252: case 253: case 254: case 255:
            // answers to prompts (120) and notices the client sends back: kept for whoever sent them
            seen(req);
            ctx.frames.ack(req.seq);
            return;

        default:
            ctx.frames.ack(req.seq);
        }
    }

    // ------------------------------------------------------------------ the map (issue 5)

    // ------------------------------------------------------------------ NPCs and quests (issue 6)

    // ------------------------------------------------------------------ items (issue 7)

    // ------------------------------------------------------------------ people (issue 8)

    // ------------------------------------------------------------------ account and system (issue 9)

    /** Requests of this area as they arrived, newest last (the notices and prompts answered, 92, 114, 132). */
    static final List<StandInWire.Request> seen = Collections.synchronizedList(new ArrayList<StandInWire.Request>());
    /** Pushes waiting for the next reply to a session. */
    private static final Map<GameSession, List<Object[]>> pushes = new HashMap<GameSession, List<Object[]>>();
    /** The anti-bot code each session was last shown (92), until it is answered. */
    private static final Map<GameSession, String> codes = new HashMap<GameSession, String>();
    /** Learned skills: role id -> skill id -> level. */
    private static final Map<Integer, Map<Integer, Integer>> learned = new HashMap<Integer, Map<Integer, Integer>>();

    /**
     * The skill tree every role has: id (an index of the client's skill table), parent id (0 for
     * the root), level needed, cooldown seconds, column, row, name, description.
     */
    static final Object[][] SKILLS = {
        {1, 0, 1, 2, 1, 0, "\u91cd\u51fb", "\u5bf9\u76ee\u6807\u9020\u6210\u4e00\u6b21\u91cd\u51fb"},        // 重击 对目标造成一次重击
        {2, 1, 1, 5, 0, 1, "\u75be\u98ce", "\u8fde\u7eed\u653b\u51fb\u4e24\u6b21"},                          // 疾风 连续攻击两次
        {6, 1, 2, 30, 2, 1, "\u94c1\u58c1", "\u63d0\u9ad8\u9632\u5fa1"},                                    // 铁壁 提高防御
        {7, 2, 3, 30, 0, 2, "\u65ad\u6c34", "\u5bf9\u5468\u56f4\u654c\u4eba\u9020\u6210\u4f24\u5bb3"},          // 断水 对周围敌人造成伤害
        {10, 6, 3, 60, 2, 2, "\u5b88\u62a4", "\u4e3a\u961f\u53cb\u62b5\u6321\u4f24\u5bb3"},                   // 守护 为队友抵挡伤害
    };
    /** 战力 (Role.sortKey, 98 field 14) of every role: learning needs more than 0. */
    static final int POWER = 10;
    /** The recharge help (97 with a field below 0, GameAssets.caption). */
    static final String RECHARGE_HELP = "\u672c\u673a\u6d4b\u8bd5\u670d\uff1a\u5145\u503c\u4e0d\u6263\u8d39\uff0c\u4e5f\u4e0d\u5230\u8d26"; // 本机测试服：充值不扣费，也不到账

    private static void seen(StandInWire.Request req) {
        seen.add(req);
    }

    /** The session playing the named role, or null. */
    private static GameSession sessionOf(String roleName) {
        for (RoleRec r : roles.values()) {
            if (r.name.equals(roleName) && r.online()) {
                return r.session;
            }
        }
        return null;
    }

    /** Queues a push to the session playing the named role; it goes with that session's next reply. */
    static void push(String roleName, int cmd, byte[] body) {
        synchronized (LOCK) {
            GameSession s = sessionOf(roleName);
            if (s == null) {
                throw new IllegalStateException("no session plays " + roleName);
            }
            List<Object[]> list = pushes.get(s);
            if (list == null) {
                pushes.put(s, list = new ArrayList<Object[]>());
            }
            list.add(new Object[] {cmd, body});
        }
    }

    /** A text notice of the given code (-1 text, -9 logout, -13/-14 yes/no, -16 web link, ...). */
    static void pushNotice(String roleName, int code, String text) {
        push(roleName, 256 + code, new StandInWire.Body().t(text).toBytes());
    }

    /** Shows the role an anti-bot code (92: S len, a blank PNG) and gives back the code it stands for. */
    static String pushCode(String roleName) {
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        byte[] png = blankPng();
        synchronized (LOCK) {
            codes.put(sessionOf(roleName), code);
        }
        push(roleName, 92, new StandInWire.Body().s(png.length).raw(png).toBytes());
        return code;
    }

    private static byte[] blankPng() {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void flushPushes(Ctx ctx) {
        synchronized (LOCK) {
            List<Object[]> list = ctx.session != null ? pushes.remove(ctx.session) : null;
            if (list != null) {
                for (Object[] p : list) {
                    ctx.frames.push((Integer) p[0], (byte[]) p[1]);
                }
            }
        }
    }

    /** After reply 5: the role's own info (6), its 战力 (98 field 14), its skills (107), the recharge help (97). */
    private static void enterPushes(Ctx ctx, RoleRec r) {
        Ctx info = new Ctx(ctx.side, ctx.via);
        info.session = ctx.session;
        roleInfo(info, new StandInWire.Request(-1, 6, new Object[] {-1}));
        for (byte[] f : info.frames.frames) {
            f[0] = -1; // the reply to "6 for -1" goes out as a push
            ctx.frames.frames.add(f);
        }
        ctx.frames.push(98, new StandInWire.Body().b(14).i(POWER).toBytes());
        ctx.frames.push(107, skillList(r));
        ctx.frames.push(97, new StandInWire.Body().b(-1).t(RECHARGE_HELP).toBytes());
    }

    private static Map<Integer, Integer> skillsOf(RoleRec r) {
        Map<Integer, Integer> m = learned.get(r.id);
        if (m == null) {
            learned.put(r.id, m = new HashMap<Integer, Integer>());
        }
        return m;
    }

    /** 108 SkillRec: B id, B slot + 1 (slot 0 = not on the bar: not learned), S cost, B parent, I cooldown, T name, T desc. */
    private static void skillRec(StandInWire.Body b, Object[] k, int level) {
        b.b((Integer) k[0]).b(level > 0 ? 2 : 1).s((Integer) k[2]).b((Integer) k[1]).i((Integer) k[3]);
        b.t((String) k[6]).t((String) k[7]);
    }

    /** 107: B n, n x (B 108, SkillRec, B level, B (column + 1) << 4 | row). */
    private static byte[] skillList(RoleRec r) {
        Map<Integer, Integer> m = skillsOf(r);
        StandInWire.Body b = new StandInWire.Body().b(SKILLS.length);
        for (Object[] k : SKILLS) {
            Integer level = m.get(k[0]);
            b.b(108);
            skillRec(b, k, level == null ? 0 : level);
            b.b(level == null ? 0 : level).b((((Integer) k[4] + 1) << 4) | (Integer) k[5]);
        }
        return b.toBytes();
    }

    /** 108 B id: learns a skill whose parent is learned and whose level the role has. */
    private static void learnSkill(Ctx ctx, StandInWire.Request req) {
        seen(req);
        RoleRec r = ctx.session != null ? ctx.session.role : null;
        if (r == null) {
            ctx.frames.notice(req.seq, -1, "\u8bf7\u5148\u767b\u5f55"); // 请先登录
            return;
        }
        Map<Integer, Integer> m = skillsOf(r);
        for (Object[] k : SKILLS) {
            if ((Integer) k[0] != req.i(0)) {
                continue;
            }
            if (m.containsKey(k[0])) {
                ctx.frames.notice(req.seq, -1, "\u5df2\u7ecf\u5b66\u4f1a\u4e86"); // 已经学会了
            } else if ((Integer) k[1] != 0 && !m.containsKey(k[1])) {
                ctx.frames.notice(req.seq, -1, "\u8bf7\u5148\u5b66\u4f1a\u524d\u4e00\u4e2a\u6280\u80fd"); // 请先学会前一个技能
            } else if (r.level < (Integer) k[2]) {
                ctx.frames.notice(req.seq, -1, "\u7b49\u7ea7\u4e0d\u591f\uff01"); // 等级不够！
            } else {
                m.put((Integer) k[0], 1);
                log("role " + r.id + " learns skill " + k[0]);
                StandInWire.Body b = new StandInWire.Body();
                skillRec(b, k, 1);
                ctx.frames.reply(req.seq, 108, b.toBytes());
                ctx.frames.push(107, skillList(r));
            }
            return;
        }
        ctx.frames.notice(req.seq, -1, "\u6ca1\u6709\u8fd9\u4e2a\u6280\u80fd"); // 没有这个技能
    }

    /** 114 I id, T key, T serial, T card password, I amount: a billing stand-in, nothing is paid or credited. */
    private static void recharge(Ctx ctx, StandInWire.Request req) {
        seen(req);
        ctx.frames.notice(req.seq, -1, "\u5145\u503c\u672a\u5230\u8d26\uff08\u672c\u673a\u6d4b\u8bd5\u670d\u4e0d\u6536\u8d39\uff09"); // 充值未到账（本机测试服不收费）
    }

    /** 132 B op, T old password, T new password: op 1 changes the account's password. */
    private static void changePassword(Ctx ctx, StandInWire.Request req) {
        seen(req);
        Account acc = ctx.session != null ? ctx.session.account : null;
        if (acc == null || req.i(0) != 1) {
            ctx.frames.notice(req.seq, -1, "\u8bf7\u5148\u767b\u5f55"); // 请先登录
        } else if (!acc.password.equals(req.t(1))) {
            ctx.frames.notice(req.seq, -1, "\u65e7\u5bc6\u7801\u9519\u8bef"); // 旧密码错误
        } else if (req.t(2).length() == 0) {
            ctx.frames.notice(req.seq, -1, "\u65b0\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a"); // 新密码不能为空
        } else {
            acc.password = req.t(2);
            log("account " + acc.name + ": password changed");
            ctx.frames.push(97, new StandInWire.Body().b(8).t(acc.password).toBytes()); // the client saves it
            ctx.frames.notice(req.seq, -1, "\u5bc6\u7801\u5df2\u4fee\u6539"); // 密码已修改
        }
    }

    /** 92 T code: the anti-bot code the session was shown. */
    private static void checkCode(Ctx ctx, StandInWire.Request req) {
        seen(req);
        String code = ctx.session != null ? codes.get(ctx.session) : null;
        if (code == null) {
            ctx.frames.notice(req.seq, -1, "\u6ca1\u6709\u9700\u8981\u8f93\u5165\u7684\u9a8c\u8bc1\u7801"); // 没有需要输入的验证码
        } else if (code.equals(req.t(0))) {
            codes.remove(ctx.session);
            ctx.frames.notice(req.seq, -1, "\u9a8c\u8bc1\u901a\u8fc7"); // 验证通过
        } else {
            ctx.frames.notice(req.seq, -1, "\u9a8c\u8bc1\u7801\u9519\u8bef"); // 验证码错误
        }
    }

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
        // the job byte: the client sends 0; kind 1 is a role without a profession (kind < 2 shows
        // none), whose shortcut bar the client keeps in record 1 + 6
        RoleRec r = new RoleRec(nextRoleId++, name, req.i(1), req.i(2), Math.max(1, req.i(3)), acc);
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
        enterPushes(ctx, r);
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
