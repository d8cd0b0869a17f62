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
        resetMapWorld();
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
        case 11:
            skill(ctx, req);
            return;
        case 16:
            revive(ctx, req);
            return;
        case 23:
            follow(ctx, req);
            return;
        case 71:
            gather(ctx, req);
            return;
        case 77:
            pick(ctx, req);
            return;

        // NPCs and quests (issue 6)

        // items (issue 7)

        // people (issue 8)

        // account and system (issue 9)

        default:
            ctx.frames.ack(req.seq);
        }
    }

    // ------------------------------------------------------------------ the map (issue 5)

    /*
     * Monsters, loot, ground items, skills, death and revival, the resident player and teams.
     * Monsters walk on the client (ActorManager's AI); here they have hit points, the role they
     * fight and a time of revival. What happens between requests rides on the heartbeat's reply.
     */

    /** The skills of every role (reply 107): ProtocolTables index, cooldown s, power, name. */
    static final Object[][] SKILLS = {
        {1, 5, 5, "\u731b\u51fb"},    // 猛击
        {48, 20, 10, "\u7834\u519b"}, // 破军
    };
    static final long MONSTER_REVIVE_MS = 10000L;
    static final long ITEM_REVIVE_MS = 30000L;
    static final long MONSTER_HIT_MS = 2000L;
    /** A monster's loot and a ground item's yield: id, category, icon, name (Item.read 45). */
    static final Object[] LOOT = {501, 2, 47, "\u91d1\u75ae\u836f"};   // 金疮药, a health potion
    static final Object[] HERB = {502, 17, 1, "\u8349\u836f"};         // 草药
    /** The resident player's walk on the first map, one cell per step. */
    static final int[][] RESIDENT_WALK = {{5, 2}, {6, 2}, {7, 2}, {8, 2}, {7, 2}, {6, 2}};
    static final long RESIDENT_STEP_MS = 2500L;

    static final class Mob {
        final int mapId, id, maxHp, tier, col, row;
        int hp;
        long deadUntil, lastHit;
        /** The role it fights, 0 = none. */
        int aggro;

        Mob(int mapId, int id, int maxHp, int tier, int col, int row) {
            this.mapId = mapId;
            this.id = id;
            this.maxHp = maxHp;
            this.hp = maxHp;
            this.tier = tier;
            this.col = col;
            this.row = row;
        }
    }

    static final class Ground {
        final int mapId, id, col, row;
        /** 0 = lying there. */
        long takenUntil;

        Ground(int mapId, int id, int col, int row) {
            this.mapId = mapId;
            this.id = id;
            this.col = col;
            this.row = row;
        }
    }

    /** What a session's client was last told about its map, and pushes waiting for it. */
    static final class View {
        GameSession session;
        int mapId = -1;
        Set<Integer> dead = new HashSet<Integer>();
        Set<Integer> taken = new HashSet<Integer>();
        boolean skillsSent;
        final List<Object[]> outbox = new ArrayList<Object[]>();
    }

    /** A team: members[0] leads; the roles following it. */
    static final class Team {
        final List<RoleRec> members = new ArrayList<RoleRec>();
        final Set<Integer> following = new HashSet<Integer>();
    }

    /** By mapId * 10000 + id. */
    private static Map<Integer, Mob> mobs;
    private static Map<Integer, Ground> grounds;
    /** By role id. */
    private static Map<Integer, View> views;
    private static Map<Integer, Team> teams;
    /** Loot waiting for a role: loot id -> item ids. */
    private static Map<Integer, Map<Integer, int[]>> loot;
    /** What roles picked up: item id -> count. */
    private static Map<Integer, Map<Integer, Integer>> bags;
    /** Another player, always on the first map. */
    static RoleRec resident;

    private static int key(int mapId, int id) {
        return mapId * 10000 + id;
    }

    private static void resetMapWorld() {
        mobs = new LinkedHashMap<Integer, Mob>();
        grounds = new LinkedHashMap<Integer, Ground>();
        views = new HashMap<Integer, View>();
        teams = new HashMap<Integer, Team>();
        loot = new HashMap<Integer, Map<Integer, int[]>>();
        bags = new HashMap<Integer, Map<Integer, Integer>>();
        for (StandInMap m : maps.values()) {
            for (StandInMap.Group g : m.groups) {
                for (int[] u : g.members) {
                    mobs.put(key(m.id, u[0]), new Mob(m.id, u[0], g.maxHp, Math.abs(g.code) / 100, u[1], u[2]));
                }
            }
            for (StandInMap.ItemKind k : m.items) {
                for (int[] u : k.members) {
                    grounds.put(key(m.id, u[0]), new Ground(m.id, u[0], u[1], u[2]));
                }
            }
        }
        Account acc = new Account("\u8def\u4eba", "", "", ""); // 路人: no one logs in with it
        resident = new RoleRec(9001, "\u8def\u4eba", 0, 1, 1, acc);
        resident.mapId = maps.values().iterator().next().id;
        resident.col = RESIDENT_WALK[0][0];
        resident.row = RESIDENT_WALK[0][1];
        resident.session = new GameSession(0L, new byte[8], acc);
        resident.session.role = resident;
        resident.session.line = 1;
        roles.put(resident.id, resident);
    }

    private static View view(RoleRec r) {
        View v = views.get(r.id);
        if (v == null || v.session != r.session) {
            v = new View();
            v.session = r.session;
            views.put(r.id, v);
        }
        return v;
    }

    /**
     * On each heartbeat of role self: the resident walks; monsters and ground items revive; the
     * monsters fighting self hit it (13; 15 when it falls); the client learns of its map's dead
     * monsters (61, 63) and taken items (68, 70); the skills (107) once; waiting pushes.
     */
    private static void mapTick(Ctx ctx, RoleRec self) {
        long now = System.currentTimeMillis();
        resident.session.lastSeen = now;
        int step = (int) (now / RESIDENT_STEP_MS % RESIDENT_WALK.length);
        int nextStep = (step + 1) % RESIDENT_WALK.length;
        resident.dir = RESIDENT_WALK[nextStep][0] > RESIDENT_WALK[step][0] ? 3 : 2; // right, left
        resident.col = RESIDENT_WALK[step][0];
        resident.row = RESIDENT_WALK[step][1];
        View v = view(self);
        if (!v.skillsSent) {
            v.skillsSent = true;
            StandInWire.Body b = new StandInWire.Body().b(SKILLS.length);
            for (int i = 0; i < SKILLS.length; ++i) {
                // B 108, B id, B slot + 1 (on the shortcut bar), S cost, B quality, I cooldown,
                // T name, T description, B level, B position << 4
                b.b(108).b((Integer) SKILLS[i][0]).b(2).s(0).b(0).i((Integer) SKILLS[i][1])
                        .t((String) SKILLS[i][3]).t("").b(1).b((i + 1) << 4);
            }
            ctx.frames.push(107, b.toBytes());
        }
        for (Mob m : mobs.values()) {
            if (m.hp == 0 && now >= m.deadUntil) {
                m.hp = m.maxHp;
                m.aggro = 0;
            }
        }
        for (Ground g : grounds.values()) {
            if (g.takenUntil != 0 && now >= g.takenUntil) {
                g.takenUntil = 0;
            }
        }
        for (Mob m : mobs.values()) {
            if (m.aggro != self.id) {
                continue;
            }
            // the client's monster gives up beyond 7 cells of its home (ActorManager.updateAiState)
            if (m.hp == 0 || self.hp == 0 || m.mapId != self.mapId || Math.abs(self.col - m.col) > 7
                    || Math.abs(self.row - m.row) > 7) {
                m.aggro = 0;
                continue;
            }
            if (now - m.lastHit < MONSTER_HIT_MS) {
                continue;
            }
            m.lastHit = now;
            self.hp = Math.max(0, self.hp - (3 + 5 * m.tier));
            ctx.frames.push(13, result(0, m, self));
            if (self.hp == 0) {
                for (Mob o : mobs.values()) {
                    if (o.aggro == self.id) {
                        o.aggro = 0;
                    }
                }
                // 你被击败了 <确定回城复活1><确定就近复活2>: the digit is the choice of request 16
                ctx.frames.push(15, new StandInWire.Body().s(0).t("\u4f60\u88ab\u51fb\u8d25\u4e86\r\n"
                        + "<\u786e\u5b9a\u56de\u57ce\u590d\u6d3b1><\u786e\u5b9a\u5c31\u8fd1\u590d\u6d3b2>").toBytes());
            }
        }
        Set<Integer> dead = new HashSet<Integer>();
        for (Mob m : mobs.values()) {
            if (m.mapId == self.mapId && m.hp == 0) {
                dead.add(m.id);
            }
        }
        Set<Integer> taken = new HashSet<Integer>();
        for (Ground g : grounds.values()) {
            if (g.mapId == self.mapId && g.takenUntil != 0) {
                taken.add(g.id);
            }
        }
        boolean moved = v.mapId != self.mapId;
        if (!moved && dead.isEmpty() && !v.dead.isEmpty()) {
            ctx.frames.push(63, new byte[0]); // all revive
        } else if (moved || !dead.equals(v.dead)) {
            ctx.frames.push(61, shorts(dead)); // these are dead, the others live
        }
        if (!moved && !taken.containsAll(v.taken)) {
            ctx.frames.push(70, new byte[0]); // all lie again ...
        }
        if (!taken.isEmpty() && (moved || !taken.equals(v.taken))) {
            ctx.frames.push(68, shorts(taken)); // ... but these are taken
        }
        v.mapId = self.mapId;
        v.dead = dead;
        v.taken = taken;
        for (Object[] p : v.outbox) {
            ctx.frames.push((Integer) p[0], (byte[]) p[1]);
        }
        v.outbox.clear();
    }

    private static byte[] shorts(Set<Integer> ids) {
        StandInWire.Body b = new StandInWire.Body().b(ids.size());
        for (int id : ids) {
            b.s(id);
        }
        return b.toBytes();
    }

    /** 13: B skill, B n, n x (I id, B kind, I hp, S mp, I status 4 = dead); the attacker first. */
    private static byte[] result(int skill, Object... units) {
        StandInWire.Body b = new StandInWire.Body().b(skill).b(units.length);
        for (Object u : units) {
            if (u instanceof Mob) {
                Mob m = (Mob) u;
                b.i(m.id).b(1).i(m.hp).s(0).i(m.hp == 0 ? 4 : 0);
            } else {
                RoleRec r = (RoleRec) u;
                b.i(r.id).b(0).i(r.hp).s(r.mp).i(r.hp == 0 ? 4 : 0);
            }
        }
        return b.toBytes();
    }

    private static int damage(RoleRec r, int skill) {
        int power = 0;
        for (Object[] k : SKILLS) {
            if ((Integer) k[0] == skill) {
                power = (Integer) k[2];
            }
        }
        return 15 + 5 * r.level + power;
    }

    /** 11 (B col, B row, I target, B kind, B skill): a monster loses hit points and fights back. */
    private static void skill(Ctx ctx, StandInWire.Request req) {
        RoleRec r = ctx.session != null ? ctx.session.role : null;
        if (r == null || r.hp == 0) {
            ctx.frames.ack(req.seq);
            return;
        }
        int target = req.i(2), kind = req.i(3), skill = req.i(4) & 0xff;
        skillsUsed.add(new int[] {r.id, target, kind, skill});
        if (kind != 1) {
            // on oneself or another player: the units as they are
            RoleRec other = kind == 0 ? roles.get(target) : null;
            ctx.frames.reply(req.seq, 13, other != null && other != r ? result(skill, r, other) : result(skill, r));
            return;
        }
        Mob m = mobs.get(key(r.mapId, target));
        if (m == null || m.hp == 0) {
            ctx.frames.ack(req.seq);
            return;
        }
        m.hp = Math.max(0, m.hp - damage(r, skill));
        ctx.frames.reply(req.seq, 13, result(skill, r, m));
        if (m.hp > 0) {
            if (m.aggro != r.id) {
                m.aggro = r.id;
                m.lastHit = System.currentTimeMillis();
            }
            return;
        }
        m.deadUntil = System.currentTimeMillis() + MONSTER_REVIVE_MS;
        m.aggro = 0;
        view(r).dead.add(m.id); // the client sees it fall
        Map<Integer, int[]> mine = loot.get(r.id);
        if (mine == null) {
            loot.put(r.id, mine = new HashMap<Integer, int[]>());
        }
        mine.put(m.id, new int[] {(Integer) LOOT[0]});
        // 76: S loot id, B n, n x (I item id, T name): the pickup prompt
        ctx.frames.push(76, new StandInWire.Body().s(m.id).b(1).i((Integer) LOOT[0]).t((String) LOOT[3]).toBytes());
    }

    /** 77 (S loot id, n(I picked ids)): the picked items go into the bag (46). */
    private static void pick(Ctx ctx, StandInWire.Request req) {
        RoleRec r = ctx.session != null ? ctx.session.role : null;
        Map<Integer, int[]> mine = r != null ? loot.get(r.id) : null;
        int[] items = mine != null ? mine.remove(req.i(0)) : null;
        ctx.frames.ack(req.seq); // the request's handler (ListData) reads only 76: 46 is a push
        if (items == null) {
            return;
        }
        for (Object[] picked : req.list(1)) {
            for (int id : items) {
                if (id == ((Number) picked[0]).intValue() && id == (Integer) LOOT[0]) {
                    give(ctx, r, LOOT);
                }
            }
        }
    }

    /** 71 (S ground item id): the item is taken (69) and goes into the bag (46). */
    private static void gather(Ctx ctx, StandInWire.Request req) {
        RoleRec r = ctx.session != null ? ctx.session.role : null;
        Ground g = r != null ? grounds.get(key(r.mapId, req.i(0))) : null;
        if (g == null || g.takenUntil != 0) {
            ctx.frames.ack(req.seq);
            return;
        }
        g.takenUntil = System.currentTimeMillis() + ITEM_REVIVE_MS;
        view(r).taken.add(g.id);
        ctx.frames.reply(req.seq, 69, new StandInWire.Body().s(g.id).toBytes());
        give(ctx, r, HERB);
    }

    /** 46: B count (in the bag now), then Item.read 45: B category, I id, S flags, T name, B icon, S len, chars. */
    private static void give(Ctx ctx, RoleRec r, Object[] item) {
        Map<Integer, Integer> bag = bags.get(r.id);
        if (bag == null) {
            bags.put(r.id, bag = new HashMap<Integer, Integer>());
        }
        int id = (Integer) item[0];
        int count = (bag.containsKey(id) ? bag.get(id) : 0) + 1;
        bag.put(id, count);
        StandInWire.Body b = new StandInWire.Body().b(count).b((Integer) item[1]).i(id).s(0).t((String) item[3])
                .b((Integer) item[2]);
        if ((Integer) item[1] == 2) {
            b.s(2).s(0); // values[0]: the level it needs
        } else {
            b.s(0);
        }
        ctx.frames.push(46, b.toBytes());
    }

    /**
     * 16 (B choice) while dead: revives (14) at the arrival point of the first map (1; 88 when
     * the role is on another map, which the client then asks for) or of its map (2; 136).
     */
    private static void revive(Ctx ctx, StandInWire.Request req) {
        RoleRec r = ctx.session != null ? ctx.session.role : null;
        if (r == null || r.hp > 0) {
            ctx.frames.ack(req.seq);
            return;
        }
        r.hp = r.maxHp;
        r.mp = r.maxMp;
        ctx.frames.reply(req.seq, 16, new StandInWire.Body().z(false).toBytes());
        ctx.frames.push(14, new StandInWire.Body().i(r.id).i(r.hp).s(r.mp).i(0).toBytes());
        StandInMap m = req.i(0) == 1 ? maps.values().iterator().next() : maps.get(r.mapId);
        StandInMap.Spawn sp = m.pickSpawn(-1);
        r.col = sp.col;
        r.row = sp.row;
        if (r.mapId != m.id) {
            r.mapId = m.id;
            ctx.frames.push(88, new StandInWire.Body().s(m.id).toBytes());
        } else {
            ctx.frames.push(136, new StandInWire.Body().b(sp.col).b(sp.row).toBytes());
        }
    }

    /** 23 (Z following): a member of a team follows its leader or stops. */
    private static void follow(Ctx ctx, StandInWire.Request req) {
        RoleRec r = ctx.session != null ? ctx.session.role : null;
        Team t = r != null ? teams.get(r.id) : null;
        boolean on = req.z(0) && t != null && t.members.get(0) != r;
        if (t != null) {
            if (on) {
                t.following.add(r.id);
            } else {
                t.following.remove(r.id);
            }
        }
        ctx.frames.reply(req.seq, 23, new StandInWire.Body().z(on).toBytes());
    }

    /** Heartbeat row flags of o as self sees it: 4 in a team, 8 in self's, 16 leads, 32 follows. */
    private static int teamFlags(RoleRec self, RoleRec o) {
        Team t = teams.get(o.id);
        if (t == null) {
            return 0;
        }
        return 4 | (t == teams.get(self.id) ? 8 : 0) | (t.members.get(0) == o ? 16 : 0)
                | (t.following.contains(o.id) ? 32 : 0);
    }

    /** For tests: the skills roles used (11), each {role id, target id, target kind, skill}. */
    static final List<int[]> skillsUsed = Collections.synchronizedList(new ArrayList<int[]>());

    /** For tests: where the named role is, {map, column, row, hit points, 1 = follows}, or null. */
    static int[] where(String roleName) {
        synchronized (LOCK) {
            for (RoleRec r : roles.values()) {
                if (r.name.equals(roleName)) {
                    Team t = teams.get(r.id);
                    return new int[] {r.mapId, r.col, r.row, r.hp, t != null && t.following.contains(r.id) ? 1 : 0};
                }
            }
            return null;
        }
    }

    /** The resident (another player) takes the named role into its team and leads it: 18, then 23 (it follows). */
    static void residentLeads(String roleName) {
        synchronized (LOCK) {
            for (RoleRec r : roles.values()) {
                if (r.name.equals(roleName) && r != resident) {
                    Team t = new Team();
                    t.members.add(resident);
                    t.members.add(r);
                    t.following.add(r.id);
                    teams.put(resident.id, t);
                    teams.put(r.id, t);
                    View v = view(r);
                    v.outbox.add(new Object[] {18, new StandInWire.Body().b(2).i(resident.id).i(r.id).toBytes()});
                    v.outbox.add(new Object[] {23, new StandInWire.Body().z(true).toBytes()});
                }
            }
        }
    }

    /** The resident leaves its team: the others are told (20). */
    static void residentLeaves() {
        synchronized (LOCK) {
            Team t = teams.remove(resident.id);
            if (t == null) {
                return;
            }
            for (RoleRec r : t.members) {
                teams.remove(r.id);
                if (r != resident) {
                    view(r).outbox.add(new Object[] {20, new byte[0]});
                }
            }
        }
    }

    // ------------------------------------------------------------------ NPCs and quests (issue 6)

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
        mapTick(ctx, self);
        List<RoleRec> others = new ArrayList<RoleRec>();
        for (RoleRec o : roles.values()) {
            if (o != self && o.mapId == self.mapId && o.online()) {
                others.add(o);
            }
        }
        b.b(others.size());
        for (RoleRec o : others) {
            // B col, B row, B flags (&3 = direction - 1), I roleId, I look/status
            b.b(o.col).b(o.row).b((o.dir & 3) | teamFlags(self, o)).i(o.id).i(o.look());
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
                .b(r.sex).b(r.faction).b(Math.max(1, r.third)).b(r.level); // job 1..7: records 7-13 hold its shortcut page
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
