/*
 * STAND-IN of the game server, NOT the real server. Written from the client's own code in
 * src/main/java so that the client can be run and tested; the real server is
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
        /** The level and the experience towards the next, which takes 100 x level. */
        int level = 1, exp;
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
            maps.put(m.id, m);
        }
        nextRoleId = 10001;
        cityHolders.clear();
        cityApplicants.clear();
        siegeRewarded.clear();
        lordRewarded.clear();
        contestants.clear();
        resetItems();
        resetPeople();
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
    /** How many of the next HTTP exchanges are answered 503, as by a busy server (a test sets it). */
    static volatile int refuseNext;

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
            if (refuseNext > 0) {
                refuseNext--;
                log(via + ": refused, 503");
                respond(exchange, 503, new byte[0]);
                return;
            }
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
        case 118:
            friendRequests(ctx, req);
            return;
        case 100: // feature flags: nothing comes back
            if (ctx.session != null) {
                ctx.session.featureFlags = req.i(0) & 0xff;
            }
            ctx.frames.ack(req.seq);
            return;

        // the map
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

        // NPCs and quests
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
        case 53:
            messageText(ctx, req);
            return;
        case 132: // B 0 = a post on a board, B 1 = the password (account and system)
            if (req.i(0) == 1) {
                changePassword(ctx, req);
            } else {
                post(ctx, req);
            }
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
        case 140:
        case 87:
        case 122:
        case 139:
            cityAction(ctx, req);
            return;
        case 124:
            quizList(ctx, req);
            return;
        case 135:
            quizAnswer(ctx, req);
            return;

        // items
        case 45:
        case 78:
        case 117:
        case 17:
        case 21:
        case 162:
        case 161:
        case 95:
        case 52:
        case 50:
        case 96:
        case 125:
        case 110:
        case 116:
        case 112:
        case 129:
        case 130:
        case 80:
        case 111:
        case 119:
        case 39:
        case 64:
        case 66:
        case 152:
        case 30:
        case 85:
            items(ctx, req);
            return;

        // people
        case 138:
            chat(ctx, req);
            return;
        case 137:
            chatHistory(ctx, req);
            return;
        case 26:
        case 102:
            friendList(ctx, req);
            return;
        case 24:
            friendChange(ctx, req);
            return;
        case 160:
            team(ctx, req);
            return;
        case 19:
            teamAnswer(ctx, req);
            return;
        case 48:
            mailList(ctx, req);
            return;
        case 49:
            mailSend(ctx, req);
            return;
        case 51:
            mailRemove(ctx, req);
            return;
        case 29:
            legionCreate(ctx, req);
            return;
        case 32:
        case 38:
            legionPage(ctx, req);
            return;
        case 22:
            legionJoin(ctx, req);
            return;
        case 145:
            legionAllies(ctx, req);
            return;
        case 33:
            legionAction(ctx, req);
            return;
        case 37:
            legionText(ctx, req);
            return;
        case 155:
            ctx.frames.reply(req.seq, 155, duelList());
            return;
        case 156:
            duelInfo(ctx, req);
            return;
        case 157:
            duelCreate(ctx, req);
            return;
        case 158:
            duelJoin(ctx, req);
            return;
        case 123:
            spendPoints(ctx, req);
            return;

        // account and system
        case 108:
            learnSkill(ctx, req);
            return;
        case 114:
            recharge(ctx, req);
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

    // ------------------------------------------------------------------ the map

    /*
     * Monsters, loot, ground items, skills, death and revival, the resident player and teams.
     * Monsters walk on the client (ActorManager's AI); here they have hit points, the role they
     * fight and a time of revival. What happens between requests rides on the heartbeat's reply.
     */

    /** What a skill adds to a hit: ProtocolTables index, cooldown s, power, name (the list is the skill tree, 107). */
    static final Object[][] SKILL_POWER = {
        {1, 5, 5, "\u731b\u51fb"},    // 猛击
        {48, 20, 10, "\u7834\u519b"}, // 破军
    };
    static final long MONSTER_REVIVE_MS = 10000L;
    static final long ITEM_REVIVE_MS = 30000L;
    static final long MONSTER_HIT_MS = 2000L;
    /** A monster's loot and a ground item's yield: id, category, icon, name (Item.read 45). */
    static final Object[] LOOT = {501, 2, 47, "\u91d1\u75ae\u836f"};   // 金疮药, a health potion
    static final Object[] HERB = {502, 17, 1, "\u8349\u836f"};         // 草药
    /** The resident player's walk on the first map, one cell per step, clear of the exit's trigger box. */
    static final int[][] RESIDENT_WALK = {{3, 2}, {4, 2}, {5, 2}, {6, 2}, {5, 2}, {4, 2}};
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

    /** What a session's client was last told about its map. */
    static final class View {
        GameSession session;
        int mapId = -1;
        Set<Integer> dead = new HashSet<Integer>();
        Set<Integer> taken = new HashSet<Integer>();
    }

    /** By mapId * 10000 + id. */
    private static Map<Integer, Mob> mobs;
    private static Map<Integer, Ground> grounds;
    /** By role id. */
    private static Map<Integer, View> views;
    /** Role ids that follow their team's leader (23). */
    private static Set<Integer> following;
    /** Loot waiting for a role: loot id -> item ids. */
    private static Map<Integer, Map<Integer, int[]>> loot;
    /** Another player, always on the first map. */
    static RoleRec resident;

    private static int key(int mapId, int id) {
        return mapId * 10000 + id;
    }

    private static void resetMapWorld() {
        mobs = new LinkedHashMap<Integer, Mob>();
        grounds = new LinkedHashMap<Integer, Ground>();
        views = new HashMap<Integer, View>();
        following = new HashSet<Integer>();
        loot = new HashMap<Integer, Map<Integer, int[]>>();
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
     * monsters (61, 63) and taken items (68, 70).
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
        for (Object[] k : SKILL_POWER) {
            if ((Integer) k[0] == skill) {
                power = (Integer) k[2];
            }
        }
        return 15 + 5 * r.level + power;
    }

    /** 11 (B col, B row, I target, B kind, B skill): a monster loses hit points and fights back. */
    private static void skill(Ctx ctx, StandInWire.Request req) {
        RoleRec r = self(ctx);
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
        gainExp(ctx, r, KILL_EXP);
    }

    /** Experience of a kill. */
    static final int KILL_EXP = 30;

    /**
     * Experience (98 field 16, Role.currentExp); a new level (push 12: I id, B level, I max hp, S max
     * mp) heals and sets the next level's experience (98 field 17, Role.nextLevelExp).
     */
    private static void gainExp(Ctx ctx, RoleRec r, int gain) {
        r.exp += gain;
        if (r.exp >= 100 * r.level) {
            r.exp -= 100 * r.level;
            r.level++;
            r.hp = r.maxHp += 20;
            r.mp = r.maxMp += 10;
            ctx.frames.push(12, new StandInWire.Body().i(r.id).b(r.level).i(r.maxHp).s(r.maxMp).toBytes());
            ctx.frames.push(98, new StandInWire.Body().b(17).i(100 * r.level).toBytes());
        }
        ctx.frames.push(98, new StandInWire.Body().b(16).i(r.exp).toBytes());
    }

    /** 77 (S loot id, n(I picked ids)): the picked items go into the bag (46). */
    private static void pick(Ctx ctx, StandInWire.Request req) {
        RoleRec r = self(ctx);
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
        RoleRec r = self(ctx);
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

    /** Loot and a ground item's yield go into the role's bag of the items world (46). */
    private static void give(Ctx ctx, RoleRec r, Object[] item) {
        Ware w = WARES.get((Integer) item[0]);
        if (w == null) {
            ware(w = new Ware((Integer) item[0], (Integer) item[1], 0, (String) item[3], (Integer) item[2], 0, new char[2]));
        }
        give(ctx, things(r), w, 1);
    }

    /**
     * 16 (B choice) while dead: revives (14) at the arrival point of the first map (1; 88 when
     * the role is on another map, which the client then asks for) or of its map (2; 136).
     */
    private static void revive(Ctx ctx, StandInWire.Request req) {
        RoleRec r = self(ctx);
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
        RoleRec r = self(ctx);
        List<RoleRec> t = r != null ? teams.get(r.id) : null;
        boolean on = req.z(0) && t != null && t.get(0) != r;
        if (on) {
            following.add(r.id);
        } else if (r != null) {
            following.remove(r.id);
        }
        ctx.frames.reply(req.seq, 23, new StandInWire.Body().z(on).toBytes());
    }

    /** For tests: the skills roles used (11), each {role id, target id, target kind, skill}. */
    static final List<int[]> skillsUsed = Collections.synchronizedList(new ArrayList<int[]>());

    /** For tests: where the named role is, {map, column, row, hit points, 1 = follows}, or null. */
    static int[] where(String roleName) {
        synchronized (LOCK) {
            RoleRec r = roleNamed(roleName);
            return r == null ? null : new int[] {r.mapId, r.col, r.row, r.hp, following.contains(r.id) ? 1 : 0};
        }
    }

    /** The resident (another player) takes the named role into its team and leads it (18). */
    static void residentLeads(String roleName) {
        synchronized (LOCK) {
            RoleRec r = roleNamed(roleName);
            List<RoleRec> t = new ArrayList<RoleRec>();
            t.add(resident);
            t.add(r);
            teams.put(resident.id, t);
            teams.put(r.id, t);
            push(r, 18, new StandInWire.Body().b(2).i(resident.id).i(r.id).toBytes());
        }
    }

    // ------------------------------------------------------------------ NPCs and quests

    /** The announcement (89) and the notice shown on the map after entering (109; "" = none). */
    static String announcement = "\u65b0\u624b\u6751\u5df2\u5f00\u653e\uff0c\u6b22\u8fce\u5404\u4f4d\u4e3b\u516c\u3002"; // 新手村已开放，欢迎各位主公。
    static String mapNotice = "";

    /**
     * A quest. It is taken at NPC giver (request 41) or, for a ring quest, from the list of reply
     * 34, and handed in at NPC taker. Step i (id i + 1) is done at NPC stepNpcs[i]: by asking it
     * (request 104 with its serial), or for a ring quest by choosing the quest's row there (42).
     * Conditions: the role's level and a quest done before.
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
        RoleRec r = self(ctx);
        int serial = req.i(0);
        List<byte[]> rows = new ArrayList<byte[]>();
        if (r != null) {
            RoleQuests mine = questsOf(r);
            for (QuestDef q : QUESTS) {
                int[] counts = mine.taken.get(q.id);
                if (counts != null && (serial == -1 || q.taker == serial)) {
                    rows.add(record(new StandInWire.Body().b(43), statusOf(counts), q, counts).toBytes());
                } else if (counts != null && q.ring && stepAt(q, counts, serial) >= 0) {
                    rows.add(record(new StandInWire.Body().b(43), 2, q, counts).toBytes());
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

    /**
     * 34 (S serial): the ring quests the NPC gives, B n, n x (S id, T title, T desc); all of them,
     * since the client keeps the list until the next map or game entry and shows a quest of its
     * log there without "接受".
     */
    private static void ringQuests(Ctx ctx, StandInWire.Request req) {
        RoleRec r = self(ctx);
        List<QuestDef> list = new ArrayList<QuestDef>();
        for (QuestDef q : QUESTS) {
            if (r != null && q.ring && q.giver == req.i(0)) {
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
        RoleRec r = self(ctx);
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

    /** The first step of q still to do at NPC serial, or -1. */
    private static int stepAt(QuestDef q, int[] counts, int serial) {
        for (int i = 0; i < q.steps.length; ++i) {
            if (q.stepNpcs[i] == serial && counts[i] < 1) {
                return i;
            }
        }
        return -1;
    }

    /** Step i of q is done: push 46 (its count), and push 56 to the taker once every step is. */
    private static void stepDone(Ctx ctx, RoleRec r, QuestDef q, int[] counts, int i) {
        counts[i] = 1;
        ctx.frames.push(46, new StandInWire.Body().b(counts[i]).b(23).i(i + 1).s(q.id).t(q.steps[i]).b(0).s(0).toBytes());
        if (complete(counts)) {
            log("role " + r.id + " completes quest " + q.id);
            ctx.frames.push(56, new StandInWire.Body().s(q.taker).s(q.id).t(q.desc).toBytes());
        }
    }

    /**
     * 42 (B mode, S id): 0 take, 1 hand in (its money and experience follow as pushes 98, as a
     * kill's do), 2 give up. The reply is a bodiless 42 (Quest.read applies a synced change); the
     * log (43) and the NPC markers (55) follow as pushes. A refused change comes back as a notice
     * and the pushes undo what the client already applied. A ring quest's step is a row of the
     * step's NPC (pushed when the quest is taken) whose hand-in (42, mode 1) does the step.
     */
    private static void changeQuest(Ctx ctx, StandInWire.Request req) {
        RoleRec r = self(ctx);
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
            for (int i = 0; q.ring && i < q.steps.length; ++i) {
                pushMarker(ctx, q.stepNpcs[i], 2, q, counts);
            }
            return;
        }
        case 1: {
            if (counts == null) {
                ctx.frames.reply(req.seq, 42, new byte[0]);
                return;
            }
            if (!complete(counts) && q.ring) {
                ctx.frames.reply(req.seq, 42, new byte[0]);
                ctx.frames.push(43, record(new StandInWire.Body(), 1, q, counts).toBytes());
                for (int i = 0; i < counts.length; ++i) {
                    if (counts[i] < 1) {
                        stepDone(ctx, r, q, counts, i);
                        break;
                    }
                }
                return;
            }
            if (!complete(counts)) {
                ctx.frames.notice(req.seq, -1, q.title + "\u8fd8\u6ca1\u6709\u5b8c\u6210"); // …还没有完成
                ctx.frames.push(43, record(new StandInWire.Body(), 1, q, counts).toBytes());
                pushMarker(ctx, q.taker, 1, q, counts);
                return;
            }
            mine.taken.remove(q.id);
            if (!q.ring) {
                mine.done.add(q.id); // a ring quest can be taken again
            }
            ctx.frames.reply(req.seq, 42, new byte[0]);
            Belongings t = things(r);
            t.money += q.money;
            pushMoney(ctx, t);
            gainExp(ctx, r, q.exp);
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
                for (int i = 0; q.ring && i < q.steps.length; ++i) {
                    pushMarker(ctx, q.stepNpcs[i], 5, q, counts);
                }
                reoffer(ctx, q);
            }
            ctx.frames.reply(req.seq, 42, new byte[0]);
            return;
        default:
            ctx.frames.reply(req.seq, 42, new byte[0]);
        }
    }

    /**
     * Asking NPC serial (104) does the steps of the (not ring) quests that ask for it: push 46
     * (ItemEntry of category 23: B count, B 23, I step id, S quest id, T name, B icon, S 0), and
     * push 56 (S npc, S quest, T text) to the taker once every step is done.
     */
    private static void progress(Ctx ctx, RoleRec r, int serial) {
        for (Map.Entry<Integer, int[]> e : questsOf(r).taken.entrySet()) {
            QuestDef q = questDef(e.getKey());
            int[] counts = e.getValue();
            for (int i = q.ring ? -1 : stepAt(q, counts, serial); i >= 0; i = stepAt(q, counts, serial)) {
                stepDone(ctx, r, q, counts, i);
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
        RoleRec r = self(ctx);
        if (r != null) {
            progress(ctx, r, serial);
        }
    }

    /** 53 (I id, ServerNotice.write): the message's text, ServerNotice.read: T. */
    private static void messageText(Ctx ctx, StandInWire.Request req) {
        String text = "";
        for (List<Message> list : boards.values()) {
            for (Message m : list) {
                if (m.id == req.i(0)) {
                    text = m.text;
                }
            }
        }
        ctx.frames.reply(req.seq, 53, new StandInWire.Body().t(text).toBytes());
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
        RoleRec r = self(ctx);
        StandInMap m = maps.get(req.i(0));
        if (r == null || m == null) {
            ctx.frames.notice(req.seq, -1, "\u6ca1\u6709\u8fd9\u4e2a\u9a7f\u7ad9"); // 没有这个驿站
            return;
        }
        moveTo(ctx, req, r, m, req.l(3), req.l(4));
    }

    /** The role goes to the arrival point of map m: reply 82 (the map), or 136 on its own map. */
    private static void moveTo(Ctx ctx, StandInWire.Request req, RoleRec r, StandInMap m, long cacheLo, long cacheHi) {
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
        ctx.session.cacheLo = cacheLo;
        ctx.session.cacheHi = cacheHi;
        ctx.frames.reply(req.seq, 82, mapBody(ctx, m, -1,
                cached(ctx, m.id, cacheLo, cacheHi) || ctx.session.mapsSent.contains(m.id)));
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
        } else if (type == 6 && self(ctx) != null) {
            rows.add(self(ctx).name + " 0");
        }
        StandInWire.Body b = new StandInWire.Body().b(rows.size());
        for (String row : rows) {
            b.t(row);
        }
        ctx.frames.reply(req.seq, 99, b.toBytes());
    }

    /**
     * 142 (S city, the map the client is on): the siege status, Config.read case 142: T title (the
     * city's map), B n, n x T: 守城 (the legion holding it) and 攻城 (the legions applying).
     */
    private static void siege(Ctx ctx, StandInWire.Request req) {
        StandInMap city = maps.get(req.i(0));
        Legion holder = cityHolders.get(req.i(0));
        StringBuilder attackers = new StringBuilder();
        for (Legion l : cityApplicants.containsKey(req.i(0)) ? cityApplicants.get(req.i(0)) : new ArrayList<Legion>()) {
            attackers.append(attackers.length() > 0 ? " " : "").append(l.name);
        }
        ctx.frames.reply(req.seq, 142, new StandInWire.Body()
                .t(city != null ? city.name : "\u57ce\u6c60" + req.i(0)) // 城池N
                .b(2).t("\u5b88\u57ce\uff1a" + (holder != null ? holder.name : "\u65e0")) // 守城：
                .t("\u653b\u57ce\uff1a" + (attackers.length() > 0 ? attackers : "\u65e0")) // 攻城：, 无
                .toBytes());
    }

    /** The city (map id) each legion holds, and the legions that applied to besiege one. */
    private static final Map<Integer, Legion> cityHolders = new HashMap<Integer, Legion>();
    private static final Map<Integer, List<Legion>> cityApplicants = new HashMap<Integer, List<Legion>>();
    /** Roles that took the siege reward of their legion's city; the day each city lord took its own. */
    private static final Set<Integer> siegeRewarded = new HashSet<Integer>();
    private static final Map<Integer, String> lordRewarded = new HashMap<Integer, String>();
    /** The roles entered in each contest (139 B 0, 1, 2). */
    private static final Map<Integer, Set<Integer>> contestants = new HashMap<Integer, Set<Integer>>();

    /**
     * The NPC actions of the siege and the contests, each answered by a notice unless it moves the
     * player: 140 (S city) a legion leader applies to besiege the city, which a city no legion
     * holds passes to at once; 87 (I, L, L) a legion's member enters the battlefield, the arrival
     * point of the city its legion holds or besieges; 122 (B) 4 the siege reward, once, for a
     * member of a legion holding a city, 6 the city lord's daily reward, any other finds none;
     * 139 (B contest 0-2, L, L) enters the role in that contest, once.
     */
    private static void cityAction(Ctx ctx, StandInWire.Request req) {
        RoleRec r = self(ctx);
        Legion legion = r != null ? legionOf(r) : null;
        Integer city = null, fought = null; // the city the legion holds, one it besieges
        for (Map.Entry<Integer, Legion> e : cityHolders.entrySet()) {
            city = e.getValue() == legion ? e.getKey() : city;
        }
        for (Map.Entry<Integer, List<Legion>> e : cityApplicants.entrySet()) {
            fought = e.getValue().contains(legion) ? e.getKey() : fought;
        }
        String text;
        if (r == null) {
            text = "\u8bf7\u5148\u767b\u5f55"; // 请先登录
        } else if (req.cmd == 139) {
            Set<Integer> entrants = contestants.get(req.i(0));
            if (entrants == null) {
                contestants.put(req.i(0), entrants = new HashSet<Integer>());
            }
            text = entrants.add(r.id) ? "\u62a5\u540d\u6210\u529f\uff0c\u7b2c" + entrants.size() + "\u4f4d\u53c2\u8d5b\u8005" // 报名成功，第N位参赛者
                    : "\u4f60\u5df2\u7ecf\u62a5\u540d\u4e86"; // 你已经报名了
        } else if (req.cmd == 122 && req.i(0) != 4 && req.i(0) != 6) {
            text = "\u6ca1\u6709\u53ef\u9886\u53d6\u7684\u5956\u52b1"; // 没有可领取的奖励 (no team battles, no merit here)
        } else if (legion == null) {
            text = "\u4f60\u6ca1\u6709\u519b\u56e2"; // 你没有军团
        } else if (req.cmd == 87 && city == null && fought == null) {
            text = "\u4f60\u7684\u519b\u56e2\u6ca1\u6709\u53c2\u52a0\u653b\u57ce"; // 你的军团没有参加攻城
        } else if (req.cmd == 87) {
            moveTo(ctx, req, r, maps.get(city != null ? city : fought), req.l(1), req.l(2));
            return;
        } else if (req.cmd == 140) {
            StandInMap m = maps.get(req.i(0));
            List<Legion> applied = cityApplicants.get(req.i(0));
            if (m == null || legion.leader != r) {
                text = "\u53ea\u6709\u519b\u56e2\u957f\u624d\u80fd\u7533\u8bf7\u653b\u57ce"; // 只有军团长才能申请攻城
            } else if (cityHolders.get(m.id) == legion || applied != null && applied.contains(legion)) {
                text = "\u5df2\u7ecf\u7533\u8bf7\u8fc7\u4e86"; // 已经申请过了
            } else if (cityHolders.get(m.id) == null) {
                cityHolders.put(m.id, legion);
                siegeRewarded.clear();
                text = legion.name + "\u4e0d\u6218\u800c\u5f97" + m.name; // 不战而得
            } else {
                if (applied == null) {
                    cityApplicants.put(m.id, applied = new ArrayList<Legion>());
                }
                applied.add(legion);
                text = legion.name + "\u7533\u8bf7\u653b\u6253" + m.name + "\u6210\u529f"; // 申请攻打…成功
            }
        } else if (city == null) {
            text = "\u4f60\u7684\u519b\u56e2\u6ca1\u6709\u57ce\u6c60"; // 你的军团没有城池
        } else if (req.i(0) == 6 && legion.leader != r) {
            text = "\u53ea\u6709\u57ce\u4e3b\u624d\u80fd\u9886\u53d6"; // 只有城主才能领取
        } else if (req.i(0) == 6 ? java.time.LocalDate.now().toString().equals(lordRewarded.get(r.id)) : siegeRewarded.contains(r.id)) {
            text = "\u5df2\u7ecf\u9886\u53d6\u8fc7\u4e86"; // 已经领取过了
        } else {
            int money = 500;
            if (req.i(0) == 6) {
                lordRewarded.put(r.id, java.time.LocalDate.now().toString());
                money = 1000;
            } else {
                siegeRewarded.add(r.id);
            }
            Belongings t = things(r);
            t.money += money;
            pushMoney(ctx, t);
            text = "\u83b7\u5f97\u94f6\u4e24" + money; // 获得银两
        }
        ctx.frames.notice(req.seq, -1, text);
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

    // ------------------------------------------------------------------ items

    /*
     * Each role's bag, equipment, money, storage, mall bag, horse souls and recipes; the goods of
     * the shops, the mall, the recipes, the gold market's orders and the auction's lots. Items go
     * to the client in reply 45's layout (Item.read): B category, I id, S flags, T name, B icon,
     * S len, len/2 chars. Equipment values: [0] level, [1..4] attack, defence, critical, dodge,
     * [5..10] six stats, [11..21] gems, [22] sockets << 8, [23] enhancement << 8 | bind,
     * [24] durability, [25] its maximum. Potions [0] level, [1] effect; other kinds carry text.
     * A stack of one kind in the bag has the kind's id (recipes count materials by it); a piece
     * of equipment and a stack split off have ids of their own.
     */

    /** An item kind: the fields of reply 45, its price, and what using it does. */
    static final class Ware {
        final int id, category, flags, icon, price;
        final String name;
        final char[] values;
        /** A recipe book: the recipe it teaches. A gem: its stat (values[11 + gem]) and amount. */
        int recipe, gem = -1, gemValue;

        Ware(int id, int category, int flags, String name, int icon, int price, char[] values) {
            this.id = id;
            this.category = category;
            this.flags = flags;
            this.name = name;
            this.icon = icon;
            this.price = price;
            this.values = values;
        }

        boolean equipment() {
            return category >= 41 && category <= 108;
        }
    }

    /** Items held: a stack in a bag, a storage, a mall bag, a worn piece or an auction lot. */
    static final class Stack {
        final int id;
        final Ware ware;
        int count;
        final char[] values;

        Stack(int id, Ware ware, int count) {
            this.id = id;
            this.ware = ware;
            this.count = count;
            this.values = ware.values.clone();
        }
    }

    /** A horse soul (category 24): Item.read's stat record, Config 151. type 1 = the mount's. */
    static final class Soul {
        final int id, icon;
        final String name;
        int type, exp, next;
        final int[] stats;

        Soul(int id, String name, int icon, int type, int exp, int next, int[] stats) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.type = type;
            this.exp = exp;
            this.next = next;
            this.stats = stats;
        }
    }

    /** A recipe (Recipe.read): product and count, materials {ware, count}, the forge tier. */
    static final class Formula {
        final int id, tier, product, count;
        final int[][] materials;

        Formula(int id, int tier, int product, int count, int[][] materials) {
            this.id = id;
            this.tier = tier;
            this.product = product;
            this.count = count;
            this.materials = materials;
        }
    }

    /** One role's things. Money is Role.money, ingots Role.flashTimer (only a recharge brings them). */
    static final class Belongings {
        final List<Stack> bag = new ArrayList<Stack>();
        final List<Stack> storage = new ArrayList<Stack>();
        final List<Stack> mallBag = new ArrayList<Stack>();
        final List<Soul> souls = new ArrayList<Soul>();
        final Stack[] worn = new Stack[8];
        final List<Integer> learned = new ArrayList<Integer>();
        int money = 2000, ingots, proficiency;
        int bagSize = 15, storageSize = 20;
    }

    /** A gold order: side 1 buys, 2 sells amount lots at price each; a buy keeps its money. */
    static final class Order {
        final int id, roleId, side, amount, price;

        Order(int id, int roleId, int side, int amount, int price) {
            this.id = id;
            this.roleId = roleId;
            this.side = side;
            this.amount = amount;
            this.price = price;
        }
    }

    /** An auction lot. */
    static final class Lot {
        final int id, roleId, start, buyout;
        final Stack stack;

        Lot(int id, int roleId, Stack stack, int start, int buyout) {
            this.id = id;
            this.roleId = roleId;
            this.stack = stack;
            this.start = start;
            this.buyout = buyout;
        }
    }

    private static final Map<Integer, Ware> WARES = new LinkedHashMap<Integer, Ware>();
    private static final Map<Integer, Formula> FORMULAS = new LinkedHashMap<Integer, Formula>();
    /** Shops of request 95 by id; the portable shop (52 with serial -1); every NPC's goods (52). */
    private static final Map<Integer, int[]> SHOPS = new HashMap<Integer, int[]>();
    private static final int[] PORTABLE_SHOP = {201, 203, 212};
    private static final int[] NPC_GOODS = {201, 202, 211};
    private static final int[] MALL = {402, 403, 404};
    private static final String MOUNT = "\u6218\u9a6c"; // 战马
    private static final String MOUNT_SKILL = "\u51b2\u950b"; // 冲锋
    private static final int MOUNT_RATE = 50;

    private static Map<Integer, Belongings> belongings;
    private static List<Order> orders;
    private static List<Lot> lots;
    private static int nextItemId, nextOrderId;

    private static char[] equip(int level, int attack, int defence, int sockets, int durability, int max) {
        char[] v = new char[26];
        v[0] = (char) level;
        v[1] = (char) attack;
        v[2] = (char) defence;
        v[22] = (char) (sockets << 8);
        v[24] = (char) durability;
        v[25] = (char) max;
        return v;
    }

    private static void ware(Ware w) {
        WARES.put(w.id, w);
    }

    static {
        ware(new Ware(201, 2, 0, "\u91d1\u521b\u836f", 1, 10, new char[] {1, 30})); // 金创药: hp
        ware(new Ware(202, 3, 0, "\u56de\u6c14\u4e39", 2, 10, new char[] {1, 20})); // 回气丹: mp
        ware(new Ware(203, 2, 0, "\u5927\u8fd8\u4e39", 3, 50, new char[] {5, 80})); // 大还丹: level 5
        ware(new Ware(211, 1, 0, "\u94c1\u77ff\u77f3", 4, 5, "\u6253\u9020\u6750\u6599".toCharArray())); // 铁矿石, 打造材料
        Ware ruby = new Ware(212, 1, 0, "\u7ea2\u5b9d\u77f3", 5, 100, "\u653b\u51fb+5".toCharArray()); // 红宝石, 攻击+5
        ruby.gem = 4;
        ruby.gemValue = 5;
        ware(ruby);
        Ware book = new Ware(221, 16, 0, "\u94c1\u5251\u914d\u65b9", 6, 20, "\u94c1\u5251".toCharArray()); // 铁剑配方
        book.recipe = 1;
        ware(book);
        ware(new Ware(301, 55, 0, "\u65b0\u624b\u5251", 7, 100, equip(1, 10, 0, 1, 50, 50))); // 新手剑
        ware(new Ware(302, 55, 0, "\u6728\u5251", 8, 60, equip(1, 6, 0, 0, 40, 40))); // 木剑
        ware(new Ware(303, 61, 0, "\u52c7\u5c06\u94e0", 9, 300, equip(1, 0, 20, 0, 60, 60))); // 勇将铠: job 2
        ware(new Ware(304, 56, 0, "\u635f\u574f\u7684\u62a4\u8155", 10, 40, equip(1, 0, 3, 0, 40, 40))); // 损坏的护腕
        ware(new Ware(305, 55, 0, "\u94c1\u5251", 11, 150, equip(1, 15, 0, 1, 60, 60))); // 铁剑
        ware(new Ware(306, 55, 0, "\u7384\u94c1\u91cd\u5251", 12, 99999, equip(1, 40, 0, 2, 80, 80))); // 玄铁重剑
        ware(new Ware(231, 17, 0, "\u7389\u4f69", 18, 80, "\u73cd\u8d35\u7684\u7389\u4f69".toCharArray())); // 玉佩, 珍贵的玉佩
        ware(new Ware(401, 21, 4, MOUNT, 13, 0, "\u5750\u9a91".toCharArray())); // 战马, kind 4: 坐骑
        ware(new Ware(402, 21, 0, "\u53cc\u500d\u7ecf\u9a8c\u5361", 14, 50, "\u4ef7\u683c 50\u5143\u5b9d".toCharArray())); // 双倍经验卡, 价格 50元宝
        ware(new Ware(403, 21, 0, "\u62db\u8d22\u7b26", 15, 20, "\u4ef7\u683c 20\u5143\u5b9d".toCharArray())); // 招财符, 价格 20元宝
        ware(new Ware(404, 21, 5, "\u81ea\u52a8\u6218\u6597\u7b26", 16, 30, "\u4ef7\u683c 30\u5143\u5b9d".toCharArray())); // 自动战斗符, kind 5: auto battle, 价格 30元宝
        FORMULAS.put(1, new Formula(1, 15, 305, 1, new int[][] {{211, 2}}));
        FORMULAS.put(2, new Formula(2, 15, 202, 2, new int[][] {{201, 1}, {211, 1}}));
        SHOPS.put(1, new int[] {201, 202, 301, 306});
    }

    private static void resetItems() {
        belongings = new HashMap<Integer, Belongings>();
        orders = new ArrayList<Order>();
        lots = new ArrayList<Lot>();
        nextItemId = 100001;
        nextOrderId = 1;
    }

    /** A role's things; a new role gets the starting kit. */
    static Belongings things(RoleRec r) {
        Belongings b = belongings.get(r.id);
        if (b == null) {
            b = new Belongings();
            b.bag.add(new Stack(201, WARES.get(201), 5));
            b.bag.add(new Stack(202, WARES.get(202), 3));
            b.bag.add(new Stack(203, WARES.get(203), 1));
            b.bag.add(new Stack(211, WARES.get(211), 3));
            b.bag.add(new Stack(212, WARES.get(212), 1));
            b.bag.add(new Stack(221, WARES.get(221), 1));
            b.bag.add(new Stack(231, WARES.get(231), 1));
            for (int w : new int[] {301, 302, 303, 304}) {
                b.bag.add(new Stack(nextItemId++, WARES.get(w), 1));
            }
            b.bag.get(b.bag.size() - 1).values[24] = 5; // the worn-out bracer
            b.mallBag.add(new Stack(401, WARES.get(401), 1));
            b.mallBag.add(new Stack(402, WARES.get(402), 1));
            b.souls.add(new Soul(nextItemId++, "\u8d64\u5154\u9a6c\u9b42", 16, 1, 10, 100, new int[] {8, 4, 6, 2, 3})); // 赤兔马魂
            b.souls.add(new Soul(nextItemId++, "\u7684\u5362\u9a6c\u9b42", 17, 0, 0, 100, new int[] {4, 8, 2, 6, 1})); // 的卢马魂
            belongings.put(r.id, b);
        }
        return b;
    }

    /** The role of this session, or null. */
    private static RoleRec self(Ctx ctx) {
        return ctx.session != null ? ctx.session.role : null;
    }

    /** The role of this name, or null. */
    static RoleRec roleNamed(String name) {
        synchronized (LOCK) {
            for (RoleRec r : roles.values()) {
                if (r.name.equals(name)) {
                    return r;
                }
            }
            return null;
        }
    }

    static int wornId(RoleRec r, int slot) {
        Stack s = things(r).worn[slot];
        return s == null ? 0 : s.id;
    }

    /** Role.read's 11 counts: [0] attack, [1] defence, [3] dodge, [4] critical from what is worn. */
    static int wornStat(RoleRec r, int i) {
        int[] from = {1, 2, -1, 4, 3};
        int sum = 0;
        for (Stack s : things(r).worn) {
            if (s != null && i < from.length && from[i] > 0) {
                sum += s.values[from[i]];
                if (from[i] == 1) {
                    sum += s.values[15]; // an attack gem
                }
            }
        }
        return sum;
    }

    /** The slot a kind of equipment is worn in: eight kinds per set. */
    private static int slotOf(Ware w) {
        return (w.category - (w.category >= 61 ? 61 : 41)) % 8;
    }

    private static void writeItem(StandInWire.Body b, int id, Ware w, char[] values) {
        b.b(w.category).i(id).s(w.flags).t(w.name).b(w.icon).s(values.length * 2);
        for (char c : values) {
            b.s(c);
        }
    }

    private static void writeSoulStats(StandInWire.Body b, Soul s) {
        b.i(s.exp).i(s.next);
        for (int v : s.stats) {
            b.s(v);
        }
    }

    /** ItemEntry.read: B count, then the item. A soul carries its stat record (len 2). */
    private static StandInWire.Body entry(StandInWire.Body b, int count, Stack s) {
        writeItem(b.b(count), s.id, s.ware, s.values);
        return b;
    }

    private static StandInWire.Body soulEntry(StandInWire.Body b, Soul s) {
        b.b(1).b(24).i(s.id).s(0).t(s.name).b(s.icon).s(2);
        b.b(0).i(s.id).t(s.name).b(s.type).b(s.icon);
        writeSoulStats(b, s);
        return b;
    }

    /** Push 46: one bag (or mall bag) entry; count 0 removes it, or refreshes a worn piece. */
    private static void pushEntry(Ctx ctx, Stack s, int count) {
        ctx.frames.push(46, entry(new StandInWire.Body(), count, s).toBytes());
    }

    private static void pushMoney(Ctx ctx, Belongings b) {
        ctx.frames.push(98, new StandInWire.Body().b(1).i(b.money).toBytes());
    }

    /** Push 6 for the local player (-1): its equipment and the stats it gives. */
    private static void pushSelf(Ctx ctx, RoleRec r) {
        StandInWire.Body b = new StandInWire.Body().i(-1).t(r.name).t("").b(r.sex).b(r.faction).b(r.third).b(r.level);
        for (int i = 0; i < 8; ++i) {
            b.i(wornId(r, i));
        }
        b.i(r.maxHp).i(r.hp).s(r.maxMp).s(r.mp);
        for (int i = 0; i < 11; ++i) {
            b.s(wornStat(r, i));
        }
        ctx.frames.push(6, b.t("").toBytes());
    }

    private static void pushSoul(Ctx ctx, Soul s) {
        StandInWire.Body b = new StandInWire.Body().i(s.id).t(s.name).b(s.type).b(s.icon);
        writeSoulStats(b, s);
        ctx.frames.push(151, b.toBytes());
    }

    private static byte[] recipe(Formula f) {
        Ware product = WARES.get(f.product);
        StandInWire.Body b = new StandInWire.Body().i(f.id).t(product.name).b(1 + f.materials.length);
        b.i(product.id).t(product.name).b(product.icon).b(f.count);
        for (int[] m : f.materials) {
            Ware w = WARES.get(m[0]);
            b.i(w.id).t(w.name).b(w.icon).b(m[1]);
        }
        return b.toBytes();
    }

    /** After reply 5: the bag, mall bag and souls (44), money, ingots, capacities, proficiency, recipes, all recipes. */
    private static void itemsOnEntry(Ctx ctx, RoleRec r) {
        Belongings t = things(r);
        StandInWire.Body b = new StandInWire.Body().b(t.bag.size() + t.mallBag.size() + t.souls.size());
        for (Stack s : t.bag) {
            entry(b, s.count, s);
        }
        for (Stack s : t.mallBag) {
            entry(b, s.count, s);
        }
        for (Soul s : t.souls) {
            soulEntry(b, s);
        }
        ctx.frames.push(44, b.toBytes());
        pushMoney(ctx, t);
        int[][] fields = {{2, t.ingots}, {19, t.bagSize}, {20, t.storageSize}, {15, t.proficiency}};
        for (int[] f : fields) {
            ctx.frames.push(98, new StandInWire.Body().b(f[0]).i(f[1]).toBytes());
        }
        for (int id : t.learned) {
            ctx.frames.push(126, recipe(FORMULAS.get(id)));
        }
        // 59: every recipe (B kind, recipe), the list of screen 111
        StandInWire.Body all = new StandInWire.Body().b(FORMULAS.size());
        for (Formula f : FORMULAS.values()) {
            all.b(0).raw(recipe(f));
        }
        ctx.frames.push(59, all.toBytes());
    }

    private static Stack find(List<Stack> list, int id) {
        for (Stack s : list) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    private static int owned(Belongings t, int ware) {
        int n = 0;
        for (Stack s : t.bag) {
            if (s.ware.id == ware) {
                n += s.count;
            }
        }
        return n;
    }

    /** Bag places the given count of a ware needs: a stack of its own id grows up to 99. */
    private static int placesFor(Belongings t, Ware w, int count) {
        if (w.equipment()) {
            return count;
        }
        Stack s = find(t.bag, w.id);
        return s == null ? 1 : (s.count + count > 99 ? -1 : 0);
    }

    /** Puts count of a ware into the bag (room checked before) and tells the client. */
    private static void give(Ctx ctx, Belongings t, Ware w, int count) {
        if (w.equipment()) {
            for (int i = 0; i < count; ++i) {
                Stack s = new Stack(nextItemId++, w, 1);
                t.bag.add(s);
                pushEntry(ctx, s, 1);
            }
            return;
        }
        Stack s = find(t.bag, w.id);
        if (s == null) {
            t.bag.add(s = new Stack(w.id, w, 0));
        }
        s.count += count;
        pushEntry(ctx, s, s.count);
    }

    /** Takes count from a bag stack and tells the client (count 0 removes the entry). */
    private static void take(Ctx ctx, Belongings t, Stack s, int count) {
        s.count -= count;
        if (s.count == 0) {
            t.bag.remove(s);
        }
        pushEntry(ctx, s, s.count);
    }

    /** Takes count of a ware from the bag's stacks (materials). */
    private static void takeWare(Ctx ctx, Belongings t, int ware, int count) {
        for (Stack s : new ArrayList<Stack>(t.bag)) {
            if (count > 0 && s.ware.id == ware) {
                int n = Math.min(count, s.count);
                take(ctx, t, s, n);
                count -= n;
            }
        }
    }

    private static void refuse(Ctx ctx, StandInWire.Request req, String text) {
        log("cmd " + req.cmd + " refused: " + text);
        ctx.frames.notice(req.seq, -1, text);
    }

    private static final String NO_ITEM = "\u6ca1\u6709\u8fd9\u4e2a\u7269\u54c1"; // 没有这个物品
    private static final String BAD_COUNT = "\u6570\u91cf\u4e0d\u5bf9"; // 数量不对
    private static final String NO_MONEY = "\u94f6\u4e24\u4e0d\u8db3"; // 银两不足
    private static final String NO_INGOTS = "\u5143\u5b9d\u4e0d\u8db3\uff0c\u8bf7\u5148\u5145\u503c"; // 元宝不足，请先充值
    private static final String BAG_FULL = "\u5305\u88f9\u5df2\u6ee1"; // 包裹已满
    private static final String STORAGE_FULL = "\u4ed3\u5e93\u5df2\u6ee1"; // 仓库已满
    private static final String NOT_SO = "\u4e0d\u80fd\u8fd9\u6837\u505a"; // 不能这样做

    /** The requests of the items area (dispatch); without a role in the world they get an ack. */
    private static void items(Ctx ctx, StandInWire.Request req) {
        RoleRec r = self(ctx);
        if (r == null) {
            return;
        }
        Belongings t = things(r);
        switch (req.cmd) {
        case 45:
            itemInfo(ctx, req);
            return;
        case 78:
            use(ctx, req, r, t);
            return;
        case 117:
            useMallItem(ctx, req, t);
            return;
        case 17:
            putOn(ctx, req, r, t);
            return;
        case 21:
            takeOff(ctx, req, r, t);
            return;
        case 162:
            drop(ctx, req, t);
            return;
        case 161:
            split(ctx, req, t);
            return;
        case 95:
        case 52:
        case 50:
            goods(ctx, req, t);
            return;
        case 96:
            buy(ctx, req, t);
            return;
        case 125:
            sell(ctx, req, t);
            return;
        case 110:
            store(ctx, req, t);
            return;
        case 116:
        case 112:
            mall(ctx, req, t);
            return;
        case 129:
            forge(ctx, req, r, t);
            return;
        case 130:
        case 80:
            craft(ctx, req, t);
            return;
        case 111:
        case 119:
        case 39:
            market(ctx, req, r, t);
            return;
        case 64:
        case 66:
            auction(ctx, req, r, t);
            return;
        case 152:
        case 30:
        case 85:
            mount(ctx, req, t);
            return;
        }
    }

    /** 45: an item by id, held by anyone or a kind of the world (Item.read). */
    private static void itemInfo(Ctx ctx, StandInWire.Request req) {
        int id = req.i(0);
        for (Belongings t : belongings.values()) {
            List<Stack> all = new ArrayList<Stack>(t.bag);
            all.addAll(t.storage);
            all.addAll(t.mallBag);
            for (Stack s : t.worn) {
                if (s != null) {
                    all.add(s);
                }
            }
            Stack s = find(all, id);
            if (s != null) {
                StandInWire.Body b = new StandInWire.Body();
                writeItem(b, s.id, s.ware, s.values);
                ctx.frames.reply(req.seq, 45, b.toBytes());
                return;
            }
        }
        for (Lot l : lots) {
            if (l.stack.id == id) {
                StandInWire.Body b = new StandInWire.Body();
                writeItem(b, id, l.stack.ware, l.stack.values);
                ctx.frames.reply(req.seq, 45, b.toBytes());
                return;
            }
        }
        Ware w = WARES.get(id);
        if (w != null) {
            StandInWire.Body b = new StandInWire.Body();
            writeItem(b, id, w, w.values);
            ctx.frames.reply(req.seq, 45, b.toBytes());
        }
    }

    /** 78 (ItemText.useItem): potions heal (push 14), a recipe book teaches (push 126); one is used up. */
    private static void use(Ctx ctx, StandInWire.Request req, RoleRec r, Belongings t) {
        Stack s = find(t.bag, req.i(0));
        if (s == null) {
            refuse(ctx, req, NO_ITEM);
            return;
        }
        Ware w = s.ware;
        if (w.equipment() || w.category == 1) {
            refuse(ctx, req, NOT_SO);
            return;
        }
        if (w.category == 16 && t.learned.contains(w.recipe)) {
            refuse(ctx, req, NOT_SO);
            return;
        }
        take(ctx, t, s, 1);
        if (w.category == 2) {
            r.hp = Math.min(r.maxHp, r.hp + w.values[1]);
        } else if (w.category == 3) {
            r.mp = Math.min(r.maxMp, r.mp + w.values[1]);
        } else if (w.category == 16) {
            t.learned.add(w.recipe);
            ctx.frames.push(126, recipe(FORMULAS.get(w.recipe)));
        }
        if (w.category == 2 || w.category == 3) {
            // Role.read 14: I id, I hp, S mp, I status
            ctx.frames.push(14, new StandInWire.Body().i(r.id).i(r.hp).s(r.mp).i(0).toBytes());
        }
    }

    /** 117 (B mode, I id): mode 1 uses up the mall item id (a mount stays), mode 4 washes a red or blue name. */
    private static void useMallItem(Ctx ctx, StandInWire.Request req, Belongings t) {
        if (req.i(0) == 4) {
            // 洗红蓝名: no one here has killed, so no name is red or blue
            ctx.frames.notice(req.seq, -1, "\u4f60\u7684\u540d\u5b57\u65e0\u9700\u6e05\u6d17"); // 你的名字无需清洗
            return;
        }
        Stack s = req.i(0) == 1 ? find(t.mallBag, req.i(1)) : null;
        if (s == null) {
            ctx.frames.ack(req.seq);
            return;
        }
        if ((s.ware.flags & 0xff) != 4) {
            s.count--;
            if (s.count == 0) {
                t.mallBag.remove(s);
            }
            pushEntry(ctx, s, s.count);
        }
    }

    /** 17: a bag piece goes on; what its slot held goes back into the bag. */
    private static void putOn(Ctx ctx, StandInWire.Request req, RoleRec r, Belongings t) {
        Stack s = find(t.bag, req.i(0));
        if (s == null || !s.ware.equipment()) {
            refuse(ctx, req, NO_ITEM);
            return;
        }
        if (s.values[0] > r.level) {
            refuse(ctx, req, "\u7b49\u7ea7\u4e0d\u591f"); // 等级不够
            return;
        }
        if (s.ware.category >= 61 && r.third - 2 != (s.ware.category - 61) / 8) {
            refuse(ctx, req, "\u804c\u4e1a\u4e0d\u76f8\u7b26"); // 职业不相符
            return;
        }
        int slot = slotOf(s.ware);
        Stack old = t.worn[slot];
        t.bag.remove(s);
        t.worn[slot] = s;
        pushEntry(ctx, s, 0);
        if (old != null) {
            t.bag.add(old);
            pushEntry(ctx, old, 1);
        }
        pushSelf(ctx, r);
    }

    /** 21: a worn piece goes back into the bag. */
    private static void takeOff(Ctx ctx, StandInWire.Request req, RoleRec r, Belongings t) {
        for (int i = 0; i < 8; ++i) {
            Stack s = t.worn[i];
            if (s != null && s.id == req.i(0)) {
                if (t.bag.size() >= t.bagSize) {
                    refuse(ctx, req, BAG_FULL);
                    return;
                }
                t.worn[i] = null;
                t.bag.add(s);
                pushEntry(ctx, s, 1);
                pushSelf(ctx, r);
                return;
            }
        }
        refuse(ctx, req, NO_ITEM);
    }

    /** A bag stack and a count of it (1 up to its count), or a refusal. */
    private static Stack counted(Ctx ctx, StandInWire.Request req, Belongings t, int id, int count) {
        Stack s = find(t.bag, id);
        if (s == null) {
            refuse(ctx, req, NO_ITEM);
            return null;
        }
        if (count < 1 || count > s.count) {
            refuse(ctx, req, BAD_COUNT);
            return null;
        }
        return s;
    }

    /** 162 {count, id}: thrown away. */
    private static void drop(Ctx ctx, StandInWire.Request req, Belongings t) {
        Stack s = counted(ctx, req, t, req.i(1), req.i(0));
        if (s != null) {
            take(ctx, t, s, req.i(0));
        }
    }

    /** 161 {id, count}: count of a stack becomes a stack of its own. */
    private static void split(Ctx ctx, StandInWire.Request req, Belongings t) {
        int count = req.i(1);
        Stack s = counted(ctx, req, t, req.i(0), count);
        if (s == null) {
            return;
        }
        if (count == s.count) {
            refuse(ctx, req, BAD_COUNT);
            return;
        }
        if (t.bag.size() >= t.bagSize) {
            refuse(ctx, req, BAG_FULL);
            return;
        }
        take(ctx, t, s, count);
        Stack part = new Stack(nextItemId++, s.ware, count);
        t.bag.add(part);
        pushEntry(ctx, part, count);
    }

    /** The wares a shop sells: 95's shop by id, the portable shop (-1), else an NPC's goods. */
    private static int[] shop(int id) {
        int[] goods = SHOPS.get(id);
        return goods != null ? goods : id == -1 ? PORTABLE_SHOP : NPC_GOODS;
    }

    private static boolean sells(int[] goods, int ware) {
        for (int g : goods) {
            if (g == ware) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lists: 95 {shop} B n, n x (I id, T name, B icon, B count, I price); 52 {serial} B n,
     * n x (I id, T name, B icon, B category, S price); 50 the storage, B n, n x (I id, T name,
     * B icon, B count, I price).
     */
    private static void goods(Ctx ctx, StandInWire.Request req, Belongings t) {
        StandInWire.Body b = new StandInWire.Body();
        if (req.cmd == 50) {
            b.b(t.storage.size());
            for (Stack s : t.storage) {
                b.i(s.id).t(s.ware.name).b(s.ware.icon).b(s.count).i(0);
            }
        } else {
            int[] goods = req.cmd == 95 ? SHOPS.get(req.i(0)) : shop(req.i(0));
            if (goods == null) {
                goods = new int[0];
            }
            b.b(goods.length);
            for (int id : goods) {
                Ware w = WARES.get(id);
                b.i(w.id).t(w.name).b(w.icon);
                if (req.cmd == 95) {
                    b.b(1).i(w.price);
                } else {
                    b.b(w.category).s(w.price);
                }
            }
        }
        ctx.frames.reply(req.seq, req.cmd, b.toBytes());
    }

    /** 96 {shop, ware, price, count}: at the shop's own price; the bag's room, then the money. */
    private static void buy(Ctx ctx, StandInWire.Request req, Belongings t) {
        Ware w = WARES.get(req.i(1));
        int count = req.i(3);
        if (w == null || !sells(shop(req.i(0)), w.id)) {
            refuse(ctx, req, NO_ITEM);
            return;
        }
        if (count < 1 || count > 99) {
            refuse(ctx, req, BAD_COUNT);
            return;
        }
        int places = placesFor(t, w, count);
        if (places < 0 || t.bag.size() + places > t.bagSize) {
            refuse(ctx, req, BAG_FULL);
            return;
        }
        if ((long) w.price * count > t.money) {
            refuse(ctx, req, NO_MONEY);
            return;
        }
        t.money -= w.price * count;
        give(ctx, t, w, count);
        pushMoney(ctx, t);
    }

    /** 125 {id, count, shop}: for half the price. */
    private static void sell(Ctx ctx, StandInWire.Request req, Belongings t) {
        int count = req.i(1);
        Stack s = counted(ctx, req, t, req.i(0), count);
        if (s == null) {
            return;
        }
        t.money += s.ware.price / 2 * count;
        take(ctx, t, s, count);
        pushMoney(ctx, t);
    }

    /** 110 {0 store / 1 take, id, count}: between the bag and the storage. */
    private static void store(Ctx ctx, StandInWire.Request req, Belongings t) {
        int count = req.i(2);
        if (req.i(0) == 0) {
            Stack s = counted(ctx, req, t, req.i(1), count);
            if (s == null) {
                return;
            }
            Stack kept = s.ware.equipment() ? null : find(t.storage, s.ware.id);
            if (kept == null && t.storage.size() >= t.storageSize) {
                refuse(ctx, req, STORAGE_FULL);
                return;
            }
            if (kept == null) {
                t.storage.add(kept = s.ware.equipment() ? s : new Stack(s.ware.id, s.ware, 0));
            }
            if (kept != s) {
                kept.count += count;
            }
            take(ctx, t, s, count);
            return;
        }
        Stack kept = find(t.storage, req.i(1));
        if (kept == null) {
            refuse(ctx, req, NO_ITEM);
            return;
        }
        if (count < 1 || count > kept.count) {
            refuse(ctx, req, BAD_COUNT);
            return;
        }
        int places = kept.ware.equipment() ? 1 : placesFor(t, kept.ware, count);
        if (places < 0 || t.bag.size() + places > t.bagSize) {
            refuse(ctx, req, BAG_FULL);
            return;
        }
        if (kept.ware.equipment()) {
            t.storage.remove(kept);
            t.bag.add(kept);
            pushEntry(ctx, kept, 1);
            return;
        }
        kept.count -= count;
        if (kept.count == 0) {
            t.storage.remove(kept);
        }
        give(ctx, t, kept.ware, count);
    }

    /** 116 the mall's goods: B n, n x (B 45, item); 112 {ware}: paid in ingots. */
    private static void mall(Ctx ctx, StandInWire.Request req, Belongings t) {
        if (req.cmd == 116) {
            StandInWire.Body b = new StandInWire.Body().b(MALL.length);
            for (int id : MALL) {
                Ware w = WARES.get(id);
                writeItem(b.b(45), id, w, w.values);
            }
            ctx.frames.reply(req.seq, 116, b.toBytes());
            return;
        }
        Ware w = WARES.get(req.i(0));
        if (w == null || !sells(MALL, w.id)) {
            refuse(ctx, req, NO_ITEM);
            return;
        }
        if (t.ingots < w.price) {
            refuse(ctx, req, NO_INGOTS);
            return;
        }
        t.ingots -= w.price;
        Stack s = find(t.mallBag, w.id);
        if (s == null) {
            t.mallBag.add(s = new Stack(w.id, w, 0));
        }
        s.count++;
        pushEntry(ctx, s, s.count);
        ctx.frames.push(98, new StandInWire.Body().b(2).i(t.ingots).toBytes());
    }

    private static Stack bagOrWorn(Belongings t, int id) {
        Stack s = find(t.bag, id);
        for (int i = 0; s == null && i < 8; ++i) {
            if (t.worn[i] != null && t.worn[i].id == id) {
                s = t.worn[i];
            }
        }
        return s;
    }

    /** A changed piece: a bag entry is replaced, a worn one refreshed (count 0). */
    private static void changed(Ctx ctx, Belongings t, Stack s) {
        pushEntry(ctx, s, t.bag.contains(s) ? s.count : 0);
    }

    private static boolean pay(Ctx ctx, StandInWire.Request req, Belongings t, int cost) {
        if (cost > t.money) {
            refuse(ctx, req, NO_MONEY);
            return false;
        }
        t.money -= cost;
        pushMoney(ctx, t);
        return true;
    }

    /**
     * 129 {op, 5 ids} (op 3: {3, gem, id}): the gem and repair work of CommandEntry.gemActionNames:
     * 1 drill a socket (100), 2 set the gem of slot 2 in the piece of slot 1 (50), 3 take a gem
     * out (50), 9 repair (2 a point), 10 special repair (4 a point), 11 repair all worn pieces,
     * 12 refine a horse soul.
     */
    private static void forge(Ctx ctx, StandInWire.Request req, RoleRec r, Belongings t) {
        int op = req.i(0);
        if (op == 11) {
            int cost = 0;
            for (Stack s : t.worn) {
                if (s != null) {
                    cost += 2 * (s.values[25] - s.values[24]);
                }
            }
            if (pay(ctx, req, t, cost)) {
                for (Stack s : t.worn) {
                    if (s != null) {
                        s.values[24] = s.values[25];
                        changed(ctx, t, s);
                    }
                }
            }
            return;
        }
        if (op == 12) {
            // 炼化马魂: the soul of slot 1 gains 50 experience for 100; at its next mark its
            // stats grow by 1 and the mark doubles
            Soul soul = null;
            for (Soul s : t.souls) {
                soul = s.id == req.i(1) ? s : soul;
            }
            if (soul == null) {
                refuse(ctx, req, NO_ITEM);
            } else if (pay(ctx, req, t, 100)) {
                soul.exp += 50;
                if (soul.exp >= soul.next) {
                    soul.exp -= soul.next;
                    soul.next *= 2;
                    for (int i = 0; i < soul.stats.length; ++i) {
                        soul.stats[i]++;
                    }
                }
                pushSoul(ctx, soul);
            }
            return;
        }
        Stack piece = bagOrWorn(t, req.i(op == 3 ? 2 : 1));
        if (piece == null || !piece.ware.equipment()) {
            refuse(ctx, req, NO_ITEM);
            return;
        }
        int sockets = piece.values[22] >> 8;
        int gems = 0;
        for (int i = 0; i < 11; ++i) {
            gems += piece.values[11 + i] != 0 ? 1 : 0;
        }
        switch (op) {
        case 1:
            if (sockets >= 3) {
                refuse(ctx, req, NOT_SO);
            } else if (pay(ctx, req, t, 100)) {
                piece.values[22] = (char) ((sockets + 1) << 8);
                changed(ctx, t, piece);
            }
            return;
        case 2: {
            Stack gem = find(t.bag, req.i(2));
            if (gem == null || gem.ware.gem < 0) {
                refuse(ctx, req, NO_ITEM);
            } else if (gems >= sockets) {
                refuse(ctx, req, "\u6ca1\u6709\u7a7a\u5b54"); // 没有空孔
            } else if (pay(ctx, req, t, 50)) {
                piece.values[11 + gem.ware.gem] += gem.ware.gemValue;
                take(ctx, t, gem, 1);
                changed(ctx, t, piece);
            }
            return;
        }
        case 3: {
            int i = req.i(1);
            Ware gem = null;
            for (Ware w : WARES.values()) {
                if (w.gem == i) {
                    gem = w;
                }
            }
            if (i < 0 || i > 10 || piece.values[11 + i] == 0 || gem == null) {
                refuse(ctx, req, NOT_SO);
            } else if (placesFor(t, gem, 1) < 0 || t.bag.size() + placesFor(t, gem, 1) > t.bagSize) {
                refuse(ctx, req, BAG_FULL);
            } else if (pay(ctx, req, t, 50)) {
                piece.values[11 + i] = 0;
                changed(ctx, t, piece);
                give(ctx, t, gem, 1);
            }
            return;
        }
        case 9:
        case 10:
            if (pay(ctx, req, t, (op == 9 ? 2 : 4) * (piece.values[25] - piece.values[24]))) {
                piece.values[24] = piece.values[25];
                changed(ctx, t, piece);
            }
            return;
        }
        refuse(ctx, req, NOT_SO);
    }

    /** 130 {tier}: the recipes of a tier; 80 {name, n}: makes a recipe from the bag's materials. */
    private static void craft(Ctx ctx, StandInWire.Request req, Belongings t) {
        if (req.cmd == 130) {
            List<byte[]> found = new ArrayList<byte[]>();
            for (Formula f : FORMULAS.values()) {
                if (f.tier == req.i(0)) {
                    found.add(recipe(f));
                }
            }
            StandInWire.Body b = new StandInWire.Body().b(found.size());
            for (byte[] f : found) {
                b.raw(f);
            }
            ctx.frames.reply(req.seq, 130, b.toBytes());
            return;
        }
        Formula f = null;
        for (Formula g : FORMULAS.values()) {
            if (WARES.get(g.product).name.equals(req.t(0))) {
                f = g;
            }
        }
        int n = req.i(1);
        if (f == null || n < 1) {
            refuse(ctx, req, NOT_SO);
            return;
        }
        for (int[] m : f.materials) {
            if (owned(t, m[0]) < m[1] * n) {
                refuse(ctx, req, "\u6750\u6599\u4e0d\u8db3"); // 材料不足
                return;
            }
        }
        Ware product = WARES.get(f.product);
        int places = placesFor(t, product, f.count * n);
        if (places < 0 || t.bag.size() + places > t.bagSize) {
            refuse(ctx, req, BAG_FULL);
            return;
        }
        for (int[] m : f.materials) {
            takeWare(ctx, t, m[0], m[1] * n);
        }
        give(ctx, t, product, f.count * n);
        t.proficiency += n;
        ctx.frames.push(98, new StandInWire.Body().b(15).i(t.proficiency).toBytes());
        ctx.frames.push(127, recipe(f));
    }

    /** Reply or push 111: B n, n x (I id, B kind, I amount, I price); kind < 0 for one's own. */
    private static byte[] orderList(RoleRec r) {
        StandInWire.Body b = new StandInWire.Body().b(orders.size());
        for (Order o : orders) {
            b.i(o.id).b(o.roleId == r.id ? -o.side : o.side).i(o.amount).i(o.price);
        }
        return b.toBytes();
    }

    /**
     * The gold market: 111 the orders; 119 {side, lots, price}: a buy order keeps its money, a
     * sale needs the gold (ingots) it sells; 39 {id}: one's own order is taken back.
     */
    private static void market(Ctx ctx, StandInWire.Request req, RoleRec r, Belongings t) {
        if (req.cmd == 111) {
            ctx.frames.reply(req.seq, 111, orderList(r));
            return;
        }
        if (req.cmd == 119) {
            int side = req.i(0), amount = req.i(1), price = req.i(2);
            if (side < 1 || side > 2 || amount < 1 || price < 1) {
                refuse(ctx, req, BAD_COUNT);
                return;
            }
            if (side == 2 && t.ingots < amount) {
                refuse(ctx, req, NO_INGOTS);
                return;
            }
            if (side == 1 && !pay(ctx, req, t, amount * price)) {
                return;
            }
            if (side == 2) {
                t.ingots -= amount;
                ctx.frames.push(98, new StandInWire.Body().b(2).i(t.ingots).toBytes());
            }
            orders.add(new Order(nextOrderId++, r.id, side, amount, price));
        } else {
            Order mine = null;
            for (Order o : orders) {
                if (o.id == req.i(0) && o.roleId == r.id) {
                    mine = o;
                }
            }
            if (mine == null) {
                refuse(ctx, req, NOT_SO);
                return;
            }
            orders.remove(mine);
            if (mine.side == 1) {
                t.money += mine.amount * mine.price;
                pushMoney(ctx, t);
            } else {
                t.ingots += mine.amount;
                ctx.frames.push(98, new StandInWire.Body().b(2).i(t.ingots).toBytes());
            }
        }
        ctx.frames.push(111, orderList(r));
    }

    /**
     * The auction: 66 {id, count, start, buyout, 0} puts a bag stack up; 64 {level, 0, name,
     * from, n}: the lots whose name holds the text and whose level is at most the given one (0 any),
     * I total, I from, B n, n x (I id, T "name start/buyout").
     */
    private static void auction(Ctx ctx, StandInWire.Request req, RoleRec r, Belongings t) {
        if (req.cmd == 66) {
            Stack s = counted(ctx, req, t, req.i(0), req.i(1));
            if (s == null) {
                return;
            }
            int start = req.i(2), buyout = req.i(3);
            if (start < 1 || buyout != 0 && buyout < start) {
                refuse(ctx, req, "\u4ef7\u683c\u4e0d\u5bf9"); // 价格不对
                return;
            }
            Stack sold = s.count == req.i(1) ? s : new Stack(nextItemId++, s.ware, req.i(1));
            take(ctx, t, s, req.i(1));
            lots.add(new Lot(nextOrderId++, r.id, sold, start, buyout));
            return;
        }
        int level = req.i(0);
        String text = req.t(2);
        List<Lot> found = new ArrayList<Lot>();
        for (Lot l : lots) {
            int needs = l.stack.ware.equipment() || l.stack.ware.category <= 4 ? l.stack.values[0] : 0;
            if (l.stack.ware.name.indexOf(text) >= 0 && (level <= 0 || needs <= level)) {
                found.add(l);
            }
        }
        int from = Math.max(0, req.i(3));
        int n = Math.max(0, Math.min(req.i(4), found.size() - from));
        StandInWire.Body b = new StandInWire.Body().i(found.size()).i(from).b(n);
        for (int i = from; i < from + n; ++i) {
            Lot l = found.get(i);
            b.i(l.id).t(l.stack.ware.name + " " + l.start + "/" + l.buyout);
        }
        ctx.frames.reply(req.seq, 64, b.toBytes());
    }

    /**
     * The mount: 152 {0} its name, level, skill and how much of its soul's stats it takes (the
     * client reckons them from UiUtil.activePet), {soul} the same with that soul; 30 {soul}: the
     * soul becomes the mount's (151 pushes); 85 {ride}: riding needs a mount (mall item kind 4).
     */
    private static void mount(Ctx ctx, StandInWire.Request req, Belongings t) {
        if (req.cmd == 85) {
            boolean hasMount = false;
            for (Stack s : t.mallBag) {
                hasMount |= (s.ware.flags & 0xff) == 4;
            }
            ctx.frames.reply(req.seq, 85, new StandInWire.Body().z(req.z(0) && hasMount).toBytes());
            return;
        }
        Soul chosen = null;
        Soul active = null;
        for (Soul s : t.souls) {
            if (s.id == req.i(0)) {
                chosen = s;
            }
            if (s.type == 1) {
                active = s;
            }
        }
        if (req.cmd == 30) {
            if (chosen == null || chosen == active) {
                refuse(ctx, req, NOT_SO);
                return;
            }
            if (active != null) {
                active.type = 0;
                pushSoul(ctx, active);
            }
            chosen.type = 1;
            pushSoul(ctx, chosen);
            return;
        }
        StandInWire.Body b = new StandInWire.Body().t(MOUNT).b(1).t(MOUNT_SKILL).b(MOUNT_RATE);
        if (chosen == null || chosen == active) {
            b.s(1).b(0);
        } else {
            b.s(0).b(0).b(0).i(chosen.id).t(chosen.name).b(chosen.type).b(chosen.icon);
            writeSoulStats(b, chosen);
        }
        ctx.frames.reply(req.seq, 152, b.toBytes());
    }

    // ------------------------------------------------------------------ people

    /*
     * Chat, mail, friends and the block list, teams, legions, duels, attribute points. Pushes for
     * a role wait in its session's outbox and go out with that session's next reply (the client
     * polls at least every heartbeat).
     *
     * The stand-in holds one role of its own, BOT_NAME, always online on the first map: it says
     * back a private line, writes back a letter, accepts no invitation but invites whoever asks it
     * for a team into its own (prompt 19), leads the first legion and owns one duel.
     */
    static final String BOT_NAME = "Guan";
    static final String BOT_DUEL_PASSWORD = "8888";
    /** Seeded legions L01 ... L25 (more than one search page of 20); the stand-in player leads L01. */
    static final int SEEDED_LEGIONS = 25;
    /** Attribute points a new role can spend on screen 15 (request 123). */
    static final int START_POTENTIAL = 5;

    static final class Legion {
        final int id;
        final String name;
        RoleRec leader;
        final List<RoleRec> members = new ArrayList<RoleRec>();
        final List<Legion> allies = new ArrayList<Legion>();
        String notice = "";

        Legion(int id, String name, RoleRec leader) {
            this.id = id;
            this.name = name;
            this.leader = leader;
            if (leader != null) {
                members.add(leader);
            }
        }
    }

    static final class Letter {
        final int id;
        final int time;
        final RoleRec from, to;
        final String text;
        final int money;
        boolean inInbox = true, inOutbox = true;

        Letter(int id, RoleRec from, RoleRec to, String text, int money) {
            this.id = id;
            this.time = (int) (System.currentTimeMillis() / 1000);
            this.from = from;
            this.to = to;
            this.text = text;
            this.money = money;
        }
    }

    static final class Duel {
        final int id;
        final RoleRec owner;
        final String title, password;
        final int time, count, money, ratio;
        final boolean locked;
        boolean started;

        Duel(int id, RoleRec owner, String title, int time, int count, boolean locked, int money, int ratio,
                String password) {
            this.id = id;
            this.owner = owner;
            this.title = title;
            this.time = time;
            this.count = count;
            this.locked = locked;
            this.money = money;
            this.ratio = ratio;
            this.password = password;
        }
    }

    static RoleRec bot;
    private static Map<Integer, List<Integer>> friendIds;
    private static Map<Integer, List<Integer>> blockedIds;
    /** Team by member id; one list per team, leader first. */
    private static Map<Integer, List<RoleRec>> teams;
    private static List<Legion> legions;
    private static List<Letter> letters;
    private static List<Duel> duels;
    /** Lines each role received: {sender id, sender name, text, time}. */
    private static Map<Integer, List<Object[]>> history;
    /** Potential, then the five attributes (6 counts[5..10]). */
    private static Map<Integer, int[]> attributes;
    private static int nextPeopleId;

    private static void resetPeople() {
        friendIds = new HashMap<Integer, List<Integer>>();
        blockedIds = new HashMap<Integer, List<Integer>>();
        teams = new HashMap<Integer, List<RoleRec>>();
        legions = new ArrayList<Legion>();
        letters = new ArrayList<Letter>();
        duels = new ArrayList<Duel>();
        history = new HashMap<Integer, List<Object[]>>();
        attributes = new HashMap<Integer, int[]>();
        nextPeopleId = 1;
        Account account = new Account("", "", "", "");
        bot = new RoleRec(nextRoleId++, BOT_NAME, 0, 1, 0, account);
        account.roles.add(bot);
        StandInMap home = maps.values().iterator().next();
        StandInMap.Spawn spawn = home.pickSpawn(-1);
        bot.mapId = home.id;
        bot.col = home.walkable(spawn.col + 2, spawn.row) ? spawn.col + 2 : spawn.col;
        bot.row = spawn.row;
        GameSession session = new GameSession(0, new byte[8], account);
        session.lastSeen = Long.MAX_VALUE / 2; // never times out
        session.role = bot;
        session.line = 1;
        bot.session = session;
        roles.put(bot.id, bot);
        for (int i = 1; i <= SEEDED_LEGIONS; ++i) {
            legions.add(new Legion(nextPeopleId++, (i < 10 ? "L0" : "L") + i, i == 1 ? bot : null));
        }
        legions.get(0).allies.add(legions.get(1));
        legions.get(1).allies.add(legions.get(0));
        legions.get(0).notice = legions.get(0).name + ": " + BOT_NAME;
        duels.add(new Duel(nextPeopleId++, bot, "Arena", 20, 2, true, 100, 10, BOT_DUEL_PASSWORD));
    }

    /**
     * Queues a push for a role that is online (the stand-in player acts in the handlers instead);
     * it goes with the next reply to that role's session.
     */
    private static void push(RoleRec to, int cmd, byte[] body) {
        synchronized (LOCK) {
            if (to == null || to == bot || !to.online()) {
                return;
            }
            List<Object[]> list = pushes.get(to.session);
            if (list == null) {
                pushes.put(to.session, list = new ArrayList<Object[]>());
            }
            list.add(new Object[] {cmd, body});
        }
    }

    private static List<RoleRec> online() {
        List<RoleRec> list = new ArrayList<RoleRec>();
        for (RoleRec r : roles.values()) {
            if (r.online()) {
                list.add(r);
            }
        }
        return list;
    }

    // ---- chat: 138, 137

    /** 138 push: I sender id, T "[prefix]name:text"; also kept for the history (137). */
    private static void chatLine(RoleRec to, int senderId, String senderName, String prefix, String name, String text) {
        if (to == bot) {
            return;
        }
        push(to, 138, new StandInWire.Body().i(senderId).t(prefix + name + ":" + text).toBytes());
        List<Object[]> h = history.get(to.id);
        if (h == null) {
            h = new ArrayList<Object[]>();
            history.put(to.id, h);
        }
        h.add(new Object[] {senderId, senderName, text, System.currentTimeMillis()});
    }

    /** 138: I target (-1 team, -3 region, -4 world, -5 legion, -7 faction, > 0 a role), T text. */
    private static void chat(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        if (self == null) {
            return;
        }
        int target = req.i(0);
        String text = req.t(1);
        if (text.trim().length() == 0) {
            ctx.frames.notice(req.seq, -1, "\u8bf7\u8f93\u5165\u5185\u5bb9"); // 请输入内容
            return;
        }
        if (text.startsWith("sgm")) { // the legion notice (screen 48)
            legionNotice(ctx, req, self, text.substring(3));
            return;
        }
        if (target > 0) {
            RoleRec to = roles.get(target);
            if (to == null || !to.online() || to == self) {
                ctx.frames.notice(req.seq, -1, "\u5bf9\u65b9\u4e0d\u5728\u7ebf"); // 对方不在线
                return;
            }
            chatLine(to, self.id, self.name, "[\u79c1]", self.name, text); // [私]
            chatLine(self, to.id, to.name, "[\u6211]", to.name, text); // [我]
            if (to == bot) {
                chatLine(self, bot.id, bot.name, "[\u79c1]", bot.name, text);
            }
            return;
        }
        List<RoleRec> to = new ArrayList<RoleRec>();
        String prefix;
        switch (target) {
        case -1:
            prefix = "[\u961f]"; // [队]
            if (teams.get(self.id) == null) {
                ctx.frames.notice(req.seq, -1, "\u4f60\u6ca1\u6709\u961f\u4f0d"); // 你没有队伍
                return;
            }
            to.addAll(teams.get(self.id));
            break;
        case -5: {
            prefix = "[\u56e2]"; // [团]
            Legion l = legionOf(self);
            if (l == null) {
                ctx.frames.notice(req.seq, -1, "\u4f60\u6ca1\u6709\u519b\u56e2"); // 你没有军团
                return;
            }
            to.addAll(l.members);
            break;
        }
        case -3:
            prefix = "[\u533a]"; // [区]
            for (RoleRec r : online()) {
                if (r.mapId == self.mapId) {
                    to.add(r);
                }
            }
            break;
        case -7:
            prefix = "[\u52bf]"; // [势]
            for (RoleRec r : online()) {
                if (r.faction == self.faction) {
                    to.add(r);
                }
            }
            break;
        default:
            prefix = "[\u4e16]"; // [世]
            to.addAll(online());
        }
        for (RoleRec r : to) {
            chatLine(r, self.id, self.name, prefix, self.name, text);
        }
    }

    /** 137 (I from, I count): I from, I total, B n, n x (I sender, T name + "MM-dd HH:mm" + " ", T text). */
    private static void chatHistory(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        List<Object[]> h = self != null && history.get(self.id) != null ? history.get(self.id)
                : new ArrayList<Object[]>();
        int from = Math.max(0, req.i(0));
        int end = Math.min(h.size(), from + Math.max(0, req.i(1)));
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("MM-dd HH:mm");
        StandInWire.Body b = new StandInWire.Body().i(from).i(h.size()).b(Math.max(0, end - from));
        for (int k = from; k < end; ++k) {
            Object[] line = h.get(k);
            b.i((Integer) line[0]).t(line[1] + time.format(new java.util.Date((Long) line[3])) + " ").t((String) line[2]);
        }
        ctx.frames.reply(req.seq, 137, b.toBytes());
    }

    // ---- friends and the block list: 26, 102, 24

    private static List<Integer> idList(Map<Integer, List<Integer>> lists, RoleRec r) {
        List<Integer> ids = lists.get(r.id);
        if (ids == null) {
            ids = new ArrayList<Integer>();
            lists.put(r.id, ids);
        }
        return ids;
    }

    /** 26 friends / 102 block list (DataStore.read): B n, n x (I id, T name, B status 'Y' online, else 'N'). */
    private static byte[] friendBody(RoleRec self, int cmd) {
        List<Integer> ids = idList(cmd == 26 ? friendIds : blockedIds, self);
        StandInWire.Body b = new StandInWire.Body().b(ids.size());
        for (int id : ids) {
            RoleRec r = roles.get(id);
            b.i(id).t(r != null ? r.name : "").b(r != null && r.online() ? 'Y' : 'N');
        }
        return b.toBytes();
    }

    /** 26 (at login) answers the friends and pushes the block list with it; 102 the block list. */
    private static void friendList(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        if (self == null) {
            ctx.frames.reply(req.seq, req.cmd, new StandInWire.Body().b(0).toBytes());
            return;
        }
        ctx.frames.reply(req.seq, req.cmd, friendBody(self, req.cmd));
        if (req.cmd == 26) {
            ctx.frames.push(102, friendBody(self, 102));
        }
    }

    /** 118: the roles that have this one among their friends and are not among its own: B n, n x (B kind 0, T name). */
    private static void friendRequests(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        List<RoleRec> from = new ArrayList<RoleRec>();
        if (self != null) {
            List<Integer> mine = idList(friendIds, self);
            for (Map.Entry<Integer, List<Integer>> e : friendIds.entrySet()) {
                RoleRec r = roles.get(e.getKey());
                if (r != null && e.getValue().contains(self.id) && !mine.contains(r.id)) {
                    from.add(r);
                }
            }
        }
        StandInWire.Body b = new StandInWire.Body().b(from.size());
        for (RoleRec r : from) {
            b.b(0).t(r.name);
        }
        ctx.frames.reply(req.seq, 118, b.toBytes());
    }

    /** 24 (I id, B mode, T name): mode 1 add a friend, 2 remove one, 3 block, 4 unblock; answers the list. */
    private static void friendChange(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        if (self == null) {
            return;
        }
        RoleRec r = roles.get(req.i(0));
        int mode = req.i(1);
        if (r == null || r == self) {
            ctx.frames.notice(req.seq, -1, "\u6ca1\u6709\u8fd9\u4e2a\u89d2\u8272: " + req.t(2)); // 没有这个角色
            return;
        }
        List<Integer> ids = idList(mode <= 2 ? friendIds : blockedIds, self);
        ids.remove(Integer.valueOf(r.id));
        if (mode == 1 || mode == 3) {
            ids.add(r.id);
        }
        ctx.frames.reply(req.seq, mode <= 2 ? 26 : 102, friendBody(self, mode <= 2 ? 26 : 102));
    }

    // ---- teams: 160, 19 (prompt answer), pushes 18, 20, 160

    /** Heartbeat flag bits of another player: 4 in a team, 8 in self's team, 16 its leader, 32 follows. */
    static int teamFlags(RoleRec self, RoleRec o) {
        List<RoleRec> t = teams == null ? null : teams.get(o.id);
        if (t == null) {
            return 0;
        }
        return 4 | (t.contains(self) ? 8 : 0) | (t.get(0) == o ? 16 : 0) | (following.contains(o.id) ? 32 : 0);
    }

    /** 160 body: B n, n x (T name, I id). */
    private static byte[] teamList(RoleRec self) {
        List<RoleRec> t = teams.get(self.id);
        StandInWire.Body b = new StandInWire.Body().b(t == null ? 0 : t.size());
        if (t != null) {
            for (RoleRec m : t) {
                b.t(m.name).i(m.id);
            }
        }
        return b.toBytes();
    }

    /** Every member gets the roster 18 (B n, n x I id, leader first) and the list 160. */
    private static void sendTeam(List<RoleRec> t) {
        StandInWire.Body roster = new StandInWire.Body().b(t.size());
        for (RoleRec m : t) {
            roster.i(m.id);
        }
        for (RoleRec m : t) {
            push(m, 18, roster.toBytes());
            push(m, 160, teamList(m));
        }
    }

    private static void leaveTeam(RoleRec r) {
        List<RoleRec> t = teams.remove(r.id);
        if (t == null) {
            return;
        }
        t.remove(r);
        leftTeam(r);
        if (t.size() < 2) {
            for (RoleRec m : t) {
                teams.remove(m.id);
                leftTeam(m);
            }
        } else {
            sendTeam(t);
        }
    }

    /** A role out of its team stops following (as reply 23 tells it), then hears 20 and 160. */
    private static void leftTeam(RoleRec r) {
        if (following.remove(r.id)) {
            push(r, 23, new StandInWire.Body().z(false).toBytes());
        }
        push(r, 20, new byte[0]);
        push(r, 160, teamList(r));
    }

    /**
     * 160 (I id, Z): true invites the role (prompt 19 to it; the stand-in player invites the asker
     * into its own team instead), false takes the role out of self's team (self: leave).
     */
    private static void team(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        if (self == null) {
            return;
        }
        RoleRec r = roles.get(req.i(0));
        if (req.z(1)) {
            if (r == null || !r.online() || r == self) {
                ctx.frames.notice(req.seq, -1, "\u5bf9\u65b9\u4e0d\u5728\u7ebf"); // 对方不在线
                return;
            }
            if (r == bot) {
                push(self, 19, new StandInWire.Body().i(bot.id).t(bot.name + "\u9080\u8bf7\u4f60\u52a0\u5165\u961f\u4f0d").toBytes()); // 邀请你加入队伍
            } else if (teams.get(r.id) != null) {
                ctx.frames.notice(req.seq, -1, r.name + "\u5df2\u6709\u961f\u4f0d"); // 已有队伍
                return;
            } else {
                push(r, 19, new StandInWire.Body().i(self.id).t(self.name + "\u9080\u8bf7\u4f60\u52a0\u5165\u961f\u4f0d").toBytes());
            }
        } else if (r == self) {
            leaveTeam(self);
        } else if (r != null && teams.get(self.id) != null && teams.get(self.id).get(0) == self
                && teams.get(self.id).contains(r)) {
            leaveTeam(r);
        }
        ctx.frames.reply(req.seq, 160, teamList(self));
    }

    /** 19 (I inviter, B choice): 1 joins the inviter's team, else the inviter hears the refusal. */
    private static void teamAnswer(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        RoleRec inviter = roles.get(req.i(0));
        if (self == null || inviter == null || !inviter.online()) {
            return;
        }
        if (req.i(1) != 1) {
            pushNotice(inviter.name, -1, self.name + "\u62d2\u7edd\u4e86\u9080\u8bf7"); // 拒绝了邀请
            return;
        }
        List<RoleRec> t = teams.get(inviter.id);
        if (t == null) {
            t = new ArrayList<RoleRec>();
            t.add(inviter);
            teams.put(inviter.id, t);
        }
        if (t.contains(self)) {
            return;
        }
        leaveTeam(self);
        t.add(self);
        teams.put(self.id, t);
        sendTeam(t);
    }

    // ---- mail: 48, 49, 51; push 98 field 18

    /** An ItemEntry on the wire (B count, then the 45 layout) holding no item. */
    private static StandInWire.Body noItem(StandInWire.Body b) {
        return b.b(0).b(0).i(0).s(0).t("").b(0).s(0);
    }

    private static void newMail(RoleRec to) {
        int n = 0;
        for (Letter l : letters) {
            if (l.to == to && l.inInbox) {
                ++n;
            }
        }
        push(to, 98, new StandInWire.Body().b(18).i(n).toBytes());
    }

    /** 48 (B box: 1 inbox, 2 outbox): B n, n x (I id, I time, T name, ItemEntry, I money, T text, B status). */
    private static void mailList(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        List<Letter> box = new ArrayList<Letter>();
        for (Letter l : letters) {
            if (req.i(0) == 1 ? l.to == self && l.inInbox : l.from == self && l.inOutbox) {
                box.add(l);
            }
        }
        StandInWire.Body b = new StandInWire.Body().b(box.size());
        for (Letter l : box) {
            b.i(l.id).i(l.time).t(req.i(0) == 1 ? l.from.name : l.to.name);
            noItem(b).i(l.money).t(l.text).b(0);
        }
        ctx.frames.reply(req.seq, 48, b.toBytes());
    }

    /** 49 (I to, I item, B count, I money, T text, B status): the stand-in player writes back. */
    private static void mailSend(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        RoleRec to = roles.get(req.i(0));
        if (self == null) {
            return;
        }
        if (to == null || to == self) {
            ctx.frames.notice(req.seq, -1, "\u6ca1\u6709\u8fd9\u4e2a\u89d2\u8272"); // 没有这个角色
            return;
        }
        if (req.t(4).trim().length() == 0) {
            ctx.frames.notice(req.seq, -1, "\u8bf7\u8f93\u5165\u5185\u5bb9"); // 请输入内容
            return;
        }
        letters.add(new Letter(nextPeopleId++, self, to, req.t(4), req.i(3)));
        ctx.frames.reply(req.seq, 49, new byte[0]); // with a body: PendingAction.read(49) files it
        newMail(to);
        if (to == bot) {
            letters.add(new Letter(nextPeopleId++, bot, self, req.t(4), 0));
            newMail(self);
        }
    }

    /** 51 (I id, B result): 3 takes the letter out of self's outbox, anything else out of the inbox. */
    private static void mailRemove(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        for (Letter l : letters) {
            if (l.id == req.i(0)) {
                if (req.i(1) == 3 && l.from == self) {
                    l.inOutbox = false;
                } else if (l.to == self) {
                    l.inInbox = false;
                }
            }
        }
        ctx.frames.reply(req.seq, 51, new byte[0]); // PendingAction.read(51) drops it and rebuilds the box
    }

    // ---- legions: 29, 38, 32, 39, 145, 33, 37; push 37

    private static Legion legionOf(RoleRec r) {
        for (Legion l : legions) {
            if (l.members.contains(r)) {
                return l;
            }
        }
        return null;
    }

    /** Push 37: T legion, T leader, I exp, B in a legion, B level, I rank, I hp, I attack, I defense. */
    private static void pushLegionInfo(RoleRec r) {
        Legion l = legionOf(r);
        StandInWire.Body b = new StandInWire.Body().t(l == null ? "" : l.name)
                .t(l == null || l.leader == null ? "" : l.leader.name).i(0).b(l == null ? 0 : 1).b(1);
        push(r, 37, b.i(0).i(0).i(0).i(0).toBytes());
    }

    /** 29 (T name): a new legion led by self; the reply has a body so Config.read(29) takes it. */
    private static void legionCreate(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        String name = req.t(0).trim();
        if (self == null) {
            return;
        }
        if (name.length() == 0) {
            ctx.frames.notice(req.seq, -1, "\u8bf7\u8f93\u5165\u519b\u56e2\u540d\u79f0"); // 请输入军团名称
            return;
        }
        if (legionOf(self) != null) {
            ctx.frames.notice(req.seq, -1, "\u4f60\u5df2\u6709\u519b\u56e2"); // 你已有军团
            return;
        }
        for (Legion l : legions) {
            if (l.name.equals(name)) {
                ctx.frames.notice(req.seq, -1, "\u519b\u56e2\u540d\u5df2\u88ab\u5360\u7528: " + name); // 军团名已被占用
                return;
            }
        }
        legions.add(new Legion(nextPeopleId++, name, self));
        ctx.frames.reply(req.seq, 29, new byte[0]);
        pushLegionInfo(self);
    }

    /** 38 (T key, I from, I count) / 32 (I from, I count): I total, I from, B n, n x (I id, T name[, B online]). */
    private static void legionPage(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        int k = req.cmd == 38 ? 1 : 0;
        List<Object[]> rows = new ArrayList<Object[]>();
        if (req.cmd == 38) {
            for (Legion l : legions) {
                if (l.name.indexOf(req.t(0).trim()) >= 0) {
                    rows.add(new Object[] {l.id, l.name});
                }
            }
        } else if (self != null && legionOf(self) != null) {
            for (RoleRec m : legionOf(self).members) {
                rows.add(new Object[] {m.id, m.name, m.online() ? 1 : 0});
            }
        }
        int from = Math.max(0, Math.min(req.i(k), rows.size()));
        int end = Math.min(rows.size(), from + Math.max(0, req.i(k + 1)));
        StandInWire.Body b = new StandInWire.Body().i(rows.size()).i(from).b(end - from);
        for (Object[] row : rows.subList(from, end)) {
            b.i((Integer) row[0]).t((String) row[1]);
            if (req.cmd == 32) {
                b.b((Integer) row[2]);
            }
        }
        ctx.frames.reply(req.seq, req.cmd, b.toBytes());
    }

    /** 22 (I legion id): self joins it. */
    private static void legionJoin(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        Legion join = null;
        for (Legion l : legions) {
            if (l.id == req.i(0)) {
                join = l;
            }
        }
        if (self == null) {
            return;
        }
        if (join == null) {
            ctx.frames.notice(req.seq, -1, "\u6ca1\u6709\u8fd9\u4e2a\u519b\u56e2"); // 没有这个军团
            return;
        }
        if (legionOf(self) != null) {
            ctx.frames.notice(req.seq, -1, "\u4f60\u5df2\u6709\u519b\u56e2"); // 你已有军团
            return;
        }
        join.members.add(self);
        if (join.leader == null) {
            join.leader = self;
        }
        pushLegionInfo(self);
    }

    /** 145: the allies of self's legion, B n, n x (I id, T name). */
    private static void legionAllies(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        Legion l = self != null ? legionOf(self) : null;
        List<Legion> allies = l != null ? l.allies : new ArrayList<Legion>();
        StandInWire.Body b = new StandInWire.Body().b(allies.size());
        for (Legion a : allies) {
            b.i(a.id).t(a.name);
        }
        ctx.frames.reply(req.seq, 145, b.toBytes());
    }

    /** 33 (B op): 1 quits self's legion (the last member closes it). */
    private static void legionAction(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        Legion l = self != null ? legionOf(self) : null;
        if (l == null) {
            ctx.frames.notice(req.seq, -1, "\u4f60\u6ca1\u6709\u519b\u56e2"); // 你没有军团
            return;
        }
        if (req.i(0) == 1) {
            l.members.remove(self);
            if (l.leader == self) {
                l.leader = l.members.isEmpty() ? null : l.members.get(0);
            }
            if (l.members.isEmpty() && l.id > SEEDED_LEGIONS) {
                legions.remove(l);
            }
            pushLegionInfo(self);
        }
    }

    /** 37 from a ServerNotice (I screen): T text of the legion screen, 47 its notice, 225 its info. */
    private static void legionText(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        Legion l = self != null ? legionOf(self) : null;
        String text = "";
        if (l != null && req.i(0) == 47) {
            text = l.notice;
        } else if (l != null) {
            text = l.name + "\n" + (l.leader != null ? l.leader.name : "") + "\n" + l.members.size();
        }
        ctx.frames.reply(req.seq, 37, new StandInWire.Body().t(text).toBytes());
    }

    /** The notice of self's legion, set by its leader through chat "sgm..." (screen 48). */
    private static void legionNotice(Ctx ctx, StandInWire.Request req, RoleRec self, String text) {
        Legion l = legionOf(self);
        if (l == null || l.leader != self) {
            ctx.frames.notice(req.seq, -1, "\u53ea\u6709\u56e2\u957f\u53ef\u4ee5\u4fee\u6539\u516c\u544a"); // 只有团长可以修改公告
            return;
        }
        l.notice = text;
    }

    // ---- duels: 155, 156, 157, 158

    private static Duel duel(int id) {
        for (Duel d : duels) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    /** 155: B n, n x (I id, T title, T owner, Z locked, Z started, Z money staked). */
    private static byte[] duelList() {
        StandInWire.Body b = new StandInWire.Body().b(duels.size());
        for (Duel d : duels) {
            b.i(d.id).t(d.title).t(d.owner.name).z(d.locked).z(d.started).z(d.money > 0);
        }
        return b.toBytes();
    }

    /** 156 (I id): B time, B count, Z locked, I money, T title, T owner, B ratio, B slot, Z started, Z read. */
    private static void duelInfo(Ctx ctx, StandInWire.Request req) {
        Duel d = duel(req.i(0));
        if (d == null) {
            ctx.frames.notice(req.seq, -1, "\u6ca1\u6709\u8fd9\u4e2a\u7ea6\u6218"); // 没有这个约战
            return;
        }
        ctx.frames.reply(req.seq, 156, new StandInWire.Body().b(d.time).b(d.count).z(d.locked).i(d.money)
                .t(d.title).t(d.owner.name).b(d.ratio).b(0).z(d.started).z(false).toBytes());
    }

    /** 157 (T title, B time, B count, Z locked, I money, B ratio, T password): a new duel of self's. */
    private static void duelCreate(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        if (self == null) {
            return;
        }
        if (req.t(0).trim().length() == 0) {
            ctx.frames.notice(req.seq, -1, "\u8bf7\u8f93\u5165\u7ea6\u6218\u6807\u9898"); // 请输入约战标题
            return;
        }
        duels.add(new Duel(nextPeopleId++, self, req.t(0), req.i(1), req.i(2), req.z(3), req.i(4), req.i(5),
                req.t(6)));
        ctx.frames.ack(req.seq);
        ctx.frames.push(155, duelList()); // a push: the reply would go to the MailItem that asked
    }

    /** 158 (I id, B ratio, T password): self takes up the duel. */
    private static void duelJoin(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        Duel d = duel(req.i(0));
        if (self == null) {
            return;
        }
        if (d == null || d.started || d.owner == self) {
            ctx.frames.notice(req.seq, -1, "\u4e0d\u80fd\u5e94\u6218"); // 不能应战
            return;
        }
        if (d.locked && !d.password.equals(req.t(2))) {
            ctx.frames.notice(req.seq, -1, "\u53e3\u4ee4\u9519\u8bef"); // 口令错误
            return;
        }
        d.started = true;
        ctx.frames.ack(req.seq);
        ctx.frames.push(155, duelList());
    }

    // ---- attribute points: 123, the counts of 6

    private static int[] attributesOf(RoleRec r) {
        int[] a = attributes.get(r.id);
        if (a == null) {
            a = new int[6];
            a[0] = START_POTENTIAL;
            attributes.put(r.id, a);
        }
        return a;
    }

    /** Counts 0..10 of reply 6: 5 is the potential, 6..10 the attributes. */
    static int roleCount(RoleRec r, int i) {
        return i < 5 ? 0 : attributesOf(r)[i - 5];
    }

    /** 123 (B n, n x (B attribute, B points)): spends potential. */
    private static void spendPoints(Ctx ctx, StandInWire.Request req) {
        RoleRec self = self(ctx);
        if (self == null) {
            return;
        }
        int[] a = attributesOf(self);
        int sum = 0;
        for (Object[] row : req.list(0)) {
            sum += Math.max(0, ((Number) row[1]).intValue());
        }
        if (sum > a[0]) {
            ctx.frames.notice(req.seq, -1, "\u6f5c\u80fd\u4e0d\u8db3"); // 潜能不足
            return;
        }
        for (Object[] row : req.list(0)) {
            int i = ((Number) row[0]).intValue();
            if (i >= 0 && i < 5) {
                a[1 + i] += Math.max(0, ((Number) row[1]).intValue());
            }
        }
        a[0] -= sum;
    }

    // ------------------------------------------------------------------ account and system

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
    /** 战力 (Role.combatPower, 98 field 14) of every role: learning needs more than 0. */
    static final int POWER = 10;
    /** The recharge help (97 with a field below 0, GameAssets.caption). */
    static final String RECHARGE_HELP = "\u672c\u673a\u6d4b\u8bd5\u670d\uff1a\u5145\u503c\u4e0d\u6263\u8d39\uff0c\u4e5f\u4e0d\u5230\u8d26"; // 本机测试服：充值不扣费，也不到账

    private static void seen(StandInWire.Request req) {
        seen.add(req);
    }

    /** Queues a push to the named role. */
    static void push(String roleName, int cmd, byte[] body) {
        push(roleNamed(roleName), cmd, body);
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
            codes.put(roleNamed(roleName).session, code);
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
        RoleRec r = self(ctx);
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
        if (ctx.session == null || accountsByCode.get(req.t(1)) != ctx.session.account) {
            ctx.frames.notice(req.seq, -1, "\u5145\u503c\u5931\u8d25"); // 充值失败: not the code of reply 9
            return;
        }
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

    /** Body of reply 1: 8 token bytes, B n, n x (I id, T name, B look = faction * 2 + sex). */
    private static byte[] roleList(GameSession s) {
        StandInWire.Body b = new StandInWire.Body().raw(s.tokenBytes).b(s.account.roles.size());
        for (RoleRec r : s.account.roles) {
            b.i(r.id).t(r.name).b(r.faction * 2 + r.sex);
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
        if (roleNamed(name) != null) {
            ctx.frames.notice(req.seq, -1, "\u89d2\u8272\u540d\u5df2\u88ab\u5360\u7528: " + name); // 角色名已被占用
            return;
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
        itemsOnEntry(ctx, r);
        enterPushes(ctx, r);
    }

    /**
     * Reply 5 (Config.read case 5): I roleId, S, B col, B row, I proficiency, I currentExp, I nextLevelExp,
     * B mailCount, I money, I flashTimer, I energy, I level, T legionName, B legionStatus, T mapName,
     * T title, T signature, T motto, S combatPower, T statusText. The first placement byte is the
     * column (it goes to scene), the second the row (dir): setGridPos(state, row, col).
     */
    private static byte[] enterBody(RoleRec r, StandInMap m) {
        return new StandInWire.Body()
                .i(r.id).s(0).b(r.col).b(r.row)
                .i(0).i(r.exp).i(100 * r.level).b(0) // proficiency, experience, the next level's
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
        RoleRec self = self(ctx);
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
        RoleRec r = asked == -1 ? self(ctx) : roles.get(asked);
        if (r == null) {
            log("cmd 6: no role " + asked);
            ctx.frames.ack(req.seq);
            return;
        }
        StandInWire.Body b = new StandInWire.Body()
                .i(asked).t(r.name).t("")   // id, name, comment (title)
                .b(r.sex).b(r.faction).b(Math.max(1, r.third)).b(r.level); // job 1..7: records 7-13 hold its shortcut page
        for (int i = 0; i < 8; ++i) {
            b.i(wornId(r, i)); // equipped item ids
        }
        b.i(r.maxHp).i(r.hp).s(r.maxMp).s(r.mp);
        for (int i = 0; i < 11; ++i) {
            b.s(i < 5 ? wornStat(r, i) : roleCount(r, i)); // equipment stats, then the points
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
            // I id, T name, T legionName, T comment (title), B sex, B level, I hp, S mp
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
