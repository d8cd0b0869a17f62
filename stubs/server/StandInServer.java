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
        resetPeople();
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
        deliver(ctx);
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
        case 39:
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

        // account and system (issue 9)

        default:
            ctx.frames.ack(req.seq);
        }
    }

    // ------------------------------------------------------------------ the map (issue 5)

    // ------------------------------------------------------------------ NPCs and quests (issue 6)

    // ------------------------------------------------------------------ items (issue 7)

    // ------------------------------------------------------------------ people (issue 8)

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
    private static Map<GameSession, List<Object[]>> outbox;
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
        outbox = new HashMap<GameSession, List<Object[]>>();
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

    private static RoleRec self(Ctx ctx) {
        return ctx.session != null ? ctx.session.role : null;
    }

    /** Queues a push for a role that is online (the stand-in player acts in the handlers instead). */
    private static void push(RoleRec to, int cmd, byte[] body) {
        if (to == null || to == bot || !to.online()) {
            return;
        }
        List<Object[]> q = outbox.get(to.session);
        if (q == null) {
            q = new ArrayList<Object[]>();
            outbox.put(to.session, q);
        }
        q.add(new Object[] {cmd, body});
    }

    private static void pushNotice(RoleRec to, String text) {
        push(to, 255, new StandInWire.Body().t(text).toBytes());
    }

    /** The pushes waiting for this batch's session go into its reply. */
    private static void deliver(Ctx ctx) {
        synchronized (LOCK) {
            List<Object[]> q = ctx.session != null && outbox != null ? outbox.remove(ctx.session) : null;
            if (q != null) {
                for (Object[] p : q) {
                    ctx.frames.push((Integer) p[0], (byte[]) p[1]);
                }
            }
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

    /** Heartbeat flag bits of another player: 4 in a team, 8 in self's team, 16 its leader. */
    static int teamFlags(RoleRec self, RoleRec o) {
        List<RoleRec> t = teams == null ? null : teams.get(o.id);
        if (t == null) {
            return 0;
        }
        return 4 | (t.contains(self) ? 8 : 0) | (t.get(0) == o ? 16 : 0);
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
        push(r, 20, new byte[0]);
        push(r, 160, teamList(r));
        if (t.size() < 2) {
            for (RoleRec m : t) {
                teams.remove(m.id);
                push(m, 20, new byte[0]);
                push(m, 160, teamList(m));
            }
        } else {
            sendTeam(t);
        }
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
            pushNotice(inviter, self.name + "\u62d2\u7edd\u4e86\u9080\u8bf7"); // 拒绝了邀请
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

    /** 39 (I legion id): self joins it. */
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
                .b(r.sex).b(r.faction).b(r.third).b(r.level);
        for (int i = 0; i < 8; ++i) {
            b.i(0); // equipped item ids: none
        }
        b.i(r.maxHp).i(r.hp).s(r.maxMp).s(r.mp);
        for (int i = 0; i < 11; ++i) {
            b.s(roleCount(r, i));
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
