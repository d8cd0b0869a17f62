/*
 * STAND-IN of the game server, NOT the real server. Written from the client's own code in
 * src/main/java so that the client can be run and tested; it knows nothing the client does not.
 *
 * One map of the stand-in world, held as plain data, and its encoding into the bit stream that
 * the client's TileMap.readMapData parses.
 */
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

final class StandInMap {

    /** A spawn point; with targetMap > 0 and a non-empty name it is an exit. */
    static final class Spawn {
        final int col, row, targetMap, arrival;
        final String name;

        Spawn(int col, int row, int targetMap, String name, int arrival) {
            this.col = col;
            this.row = row;
            this.targetMap = targetMap;
            this.name = name;
            this.arrival = arrival;
        }
    }

    /** A map object (frame id of /mr/collide.bin, drawn from /mr/), anchored at a cell. */
    static final class Obj {
        final int id, col, row;
        final boolean flip;

        Obj(int id, int col, int row, boolean flip) {
            this.id = id;
            this.col = col;
            this.row = row;
            this.flip = flip;
        }
    }

    /** An NPC: readMapData's CommandEntry (serial, title, kind, col, row, hp, subType). */
    static final class Npc {
        final int serial, kind, col, row, hp, subType;
        final String title;

        Npc(int serial, String title, int kind, int col, int row, int hp, int subType) {
            this.serial = serial;
            this.title = title;
            this.kind = kind;
            this.col = col;
            this.row = row;
            this.hp = hp;
            this.subType = subType;
        }
    }

    /** A monster group: name, signed code (status * 100 + kind), max hp, members {id, col, row}. */
    static final class Group {
        final String name;
        final int code, maxHp;
        final int[][] members;

        Group(String name, int code, int maxHp, int[][] members) {
            this.name = name;
            this.code = code;
            this.maxHp = maxHp;
            this.members = members;
        }
    }

    /** Ground items of one kind: members {id, col, row}. */
    static final class ItemKind {
        final int kind;
        final int[][] members;

        ItemKind(int kind, int[][] members) {
            this.kind = kind;
            this.members = members;
        }
    }

    final int id;
    final String name;
    final int width, height;
    /** Per cell (row * width + col): the tile number, or -1 for an empty cell (not walkable). */
    final int[] tiles;
    final List<Spawn> spawns = new ArrayList<Spawn>();
    final List<Obj> objects = new ArrayList<Obj>();
    final List<Npc> npcs = new ArrayList<Npc>();
    final List<Group> groups = new ArrayList<Group>();
    final List<ItemKind> items = new ArrayList<ItemKind>();
    /** Diamond size as in the plainest map: 32 x 16. */
    int tileHalfWidth = 32, tileHalfHeight = 16;

    /**
     * rows: one string per map row; '#' = empty cell (a wall: the client walks only on set
     * tiles), '.' = tile 0, a digit = that tile number.
     */
    StandInMap(int id, String name, String... rows) {
        if (id < 1 || id > 127) {
            throw new IllegalArgumentException("map ids must be 1..127: " + id);
        }
        this.id = id;
        this.name = name;
        this.height = rows.length;
        this.width = rows[0].length();
        if (width > 127 || height > 127 || width * height > 8191) {
            throw new IllegalArgumentException("map too large");
        }
        tiles = new int[width * height];
        for (int r = 0; r < height; ++r) {
            if (rows[r].length() != width) {
                throw new IllegalArgumentException("ragged map row " + r);
            }
            for (int c = 0; c < width; ++c) {
                char ch = rows[r].charAt(c);
                tiles[r * width + c] = ch == '#' ? -1 : ch == '.' ? 0 : ch - '0';
            }
        }
    }

    StandInMap spawn(int col, int row) {
        spawns.add(new Spawn(col, row, 0, "", 0));
        return this;
    }

    StandInMap exit(int col, int row, int targetMap, String name, int arrival) {
        spawns.add(new Spawn(col, row, targetMap, name, arrival));
        return this;
    }

    int cell(int col, int row) {
        return row * width + col;
    }

    boolean walkable(int col, int row) {
        return col >= 0 && row >= 0 && col < width && row < height && tiles[cell(col, row)] >= 0;
    }

    /** TileMap.pickSpawn: -1 = first spawn that is not an exit; out of range = spawn 0. */
    Spawn pickSpawn(int index) {
        if (index == -1) {
            for (Spawn s : spawns) {
                if (s.targetMap <= 0) {
                    return s;
                }
            }
            return spawns.get(0);
        }
        if (index < 0 || index >= spawns.size()) {
            return spawns.get(0);
        }
        return spawns.get(index);
    }

    // ------------------------------------------------------------------ encoding

    private byte[] encoded;

    /** The bytes of the 82 / 86 replies (after S key). */
    synchronized byte[] data() {
        if (encoded == null) {
            encoded = encode();
        }
        return encoded;
    }

    private static final class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, used;

        void bits(int value, int n) {
            if (n < 32 && n > 0 && (value < 0 || value >= (1 << n))) {
                throw new IllegalArgumentException(value + " does not fit " + n + " bits");
            }
            for (int i = n - 1; i >= 0; --i) {
                current = (current << 1) | ((value >>> i) & 1);
                if (++used == 8) {
                    out.write(current);
                    current = 0;
                    used = 0;
                }
            }
        }

        /** The reader skips the rest of a started byte before a string. */
        void align() {
            while (used != 0) {
                bits(0, 1);
            }
        }

        void str(String s) {
            align();
            bits(s.length(), 8);
            for (int i = 0; i < s.length(); ++i) {
                bits(s.charAt(i), 16);
            }
        }

        byte[] toBytes() {
            align();
            return out.toByteArray();
        }
    }

    private static int bitsFor(int maxValue) {
        int b = 1;
        while ((1 << b) <= maxValue) {
            ++b;
        }
        return b;
    }

    private byte[] encode() {
        if (spawns.isEmpty() || spawns.size() > 7) {
            throw new IllegalStateException("map " + id + ": 1..7 spawns needed");
        }
        BitWriter w = new BitWriter();
        w.str(name);
        w.bits(width, 7);
        w.bits(height, 7);
        // one tile per group, row-major, 2-bit repeat coding
        int maxTile = 0;
        for (int t : tiles) {
            maxTile = Math.max(maxTile, t);
        }
        int tileBits = bitsFor(maxTile + 1); // the all-ones code stays free for "empty"
        int emptyCode = (1 << tileBits) - 1;
        w.bits(0, 1);
        w.bits(0, 1);
        w.bits(0, 1);
        w.bits(0, 9); // tileOffset
        w.bits(tileBits, 4);
        // objects: no animated ids (animMask 511), base 0
        int maxObj = 0;
        for (Obj o : objects) {
            maxObj = Math.max(maxObj, o.id);
        }
        int objBits = bitsFor(maxObj);
        w.bits(511, 9);
        w.bits(0, 9);
        w.bits(objBits, 10);
        w.bits(tileHalfWidth, 7);
        w.bits(tileHalfHeight, 7);
        w.bits(0, 13);
        // tiles: each group, then its repeat count k (2 bits) and k bits; repeats copy the tile
        int n = tiles.length;
        int ch = 0;
        while (ch < n) {
            int t = tiles[ch];
            if (t < 0) {
                w.bits(emptyCode, tileBits);
            } else {
                w.bits(t, tileBits);
                w.bits(0, 1); // no flip
            }
            int repeats = 0;
            while (ch + repeats + 1 < n && tiles[ch + repeats + 1] == t && repeats < 14) {
                ++repeats;
            }
            // k bits hold repeats - (2^k - 1): k 0 -> 0, 1 -> 1..2, 2 -> 3..6, 3 -> 7..14
            int k = repeats == 0 ? 0 : repeats <= 2 ? 1 : repeats <= 6 ? 2 : 3;
            w.bits(k, 2);
            w.bits(repeats - ((1 << k) - 1), k);
            ch += repeats + 1;
        }
        w.bits(objects.size(), 10);
        for (Obj o : objects) {
            w.bits(o.id, objBits);
            w.bits(o.flip ? 1 : 0, 1);
            w.bits(cell(o.col, o.row), 13);
        }
        w.bits(spawns.size(), 3);
        for (Spawn s : spawns) {
            w.bits(cell(s.col, s.row), 13);
            w.bits(s.targetMap, 14);
            w.str(s.name);
            w.bits(s.arrival, 3);
        }
        w.bits(npcs.size(), 6);
        for (Npc p : npcs) {
            w.bits(p.serial, 15);
            w.str(p.title);
            w.bits(p.kind & 0xff, 8);
            w.bits(p.col, 7);
            w.bits(p.row, 7);
            w.bits(p.hp, 21);
            w.bits(p.subType, 7);
        }
        w.bits(groups.size(), 7);
        for (Group g : groups) {
            w.str(g.name);
            w.bits(g.code & 0xffff, 16);
            w.bits(g.maxHp, 20);
            w.bits(g.members.length, 6);
            for (int[] m : g.members) {
                w.bits(m[0], 13);
                w.bits(m[1], 7);
                w.bits(m[2], 7);
            }
        }
        w.bits(items.size(), 6);
        for (ItemKind k : items) {
            w.bits(k.kind & 0xff, 8);
            w.bits(k.members.length, 6);
            for (int[] m : k.members) {
                w.bits(m[0], 11);
                w.bits(m[1], 7);
                w.bits(m[2], 7);
            }
        }
        return w.toBytes();
    }

    // ------------------------------------------------------------------ the world's maps

    /**
     * The stand-in world: two small maps joined by an exit. Map 1's exit (spawn 1) leads to map
     * 2's spawn 1, which is the exit back to map 1's spawn 1. Spawn 0 of each map is the plain
     * arrival point (TileMap.pickSpawn(-1) takes the first spawn that is not an exit).
     */
    static List<StandInMap> world() {
        List<StandInMap> maps = new ArrayList<StandInMap>();
        maps.add(new StandInMap(1, "\u6843\u56ed", // 桃园 (names of GameAssets.regionNames: the world map finds them)
                "##########",
                "#........#",
                "#........#",
                "#..##....#",
                "#..##.....",
                "#.........",
                "#........#",
                "#....#...#",
                "#........#",
                "##########")
                .spawn(4, 6)
                .exit(9, 4, 2, "\u6dbf\u53bf\u90ca\u5916", 1)); // 涿县郊外
        maps.add(new StandInMap(2, "\u6dbf\u53bf\u90ca\u5916", // 涿县郊外
                "############",
                "#..........#",
                "#....#.....#",
                ".....#.....#",
                "...........#",
                "#...##.....#",
                "#..........#",
                "############")
                .spawn(6, 4)
                .exit(0, 3, 1, "\u6843\u56ed", 1));
        // the map: an object with a footprint (frame 1 of /mr/collide.bin), monster
        // groups (code = status * 100 + kind, kind = the group's index) and ground items
        StandInMap village = maps.get(0), outskirts = maps.get(1);
        village.objects.add(new Obj(1, 6, 7, false));
        // (the wolves wander two cells about their own, west of the arrival point: a player who
        // fights them stays clear of the exit's trigger box, cells (8..9, 2..5) and (7, 3))
        village.groups.add(new Group("\u91ce\u72fc", 0, 60, new int[][] {{1001, 2, 5}, {1002, 3, 7}})); // 野狼
        village.items.add(new ItemKind(0, new int[][] {{1, 5, 8}, {2, 5, 1}}));
        npcs(village);
        outskirts.groups.add(new Group("\u9ec4\u5dfe\u8d3c", 400, 60, new int[][] {{3001, 9, 2}, {3002, 10, 5}})); // 黄巾贼
        return maps;
    }

    /**
     * The NPCs of map 1, one per kind of action list the client knows
     * (CommandEntry.buildActions): a negative kind also has quests (request 41). All stand where
     * the screen shows them from the arrival point (column - row at most 3), since an NPC's menu
     * is built when it comes on screen.
     */
    private static void npcs(StandInMap m) {
        m.npcs.add(new Npc(1, "\u6751\u957f", -10, 1, 1, 0, 0));        // 村长: quests
        m.npcs.add(new Npc(2, "\u4fe1\u4f7f", 104, 3, 1, 0, 0));        // 信使: inquiry only
        m.npcs.add(new Npc(3, "\u5b88\u536b", -10, 2, 2, 0, 0));        // 守卫: quests
        m.npcs.add(new Npc(4, "\u8dd1\u73af\u4f7f\u8005", -47, 4, 2, 0, 0)); // 跑环使者: ring quests (34)
        m.npcs.add(new Npc(5, "\u544a\u793a\u724c", 78, 1, 3, 0, 0));  // 告示牌: notice board
        m.npcs.add(new Npc(6, "\u9a7f\u7ad9", 83, 8, 6, 0, 0));         // 驿站: post stations
        m.npcs.add(new Npc(7, "\u5e02\u5b98", 80, 1, 5, 0, 0));         // 市官: announcement, rankings
        m.npcs.add(new Npc(8, "\u5151\u6362\u5b98", 119, 2, 8, 0, 0)); // 兑换官: exchange list
        m.npcs.add(new Npc(9, "\u4f63\u5175\u5b98", 121, 3, 8, 0, 0)); // 佣兵官: mercenaries
        m.npcs.add(new Npc(10, "\u8003\u5b98", 79, 4, 8, 0, 0));        // 考官: exam
        m.npcs.add(new Npc(11, "\u7ade\u731c\u5b98", 120, 6, 8, 0, 0)); // 竞猜官: quiz
        m.npcs.add(new Npc(12, "\u57ce\u4e3b", 81, 8, 8, 0, 0));        // 城主: siege
        m.npcs.add(new Npc(13, "\u6b66\u9986", 53, 5, 3, 0, 0));        // 武馆: contests, hero list
        m.npcs.add(new Npc(14, "\u699c\u5b98", 67, 6, 4, 0, 0));        // 榜官: rankings
        m.npcs.add(new Npc(15, "\u4ed3\u5e93", 50, 6, 5, 0, 0));        // 仓库: storage
        m.npcs.add(new Npc(16, "\u6742\u8d27\u5546", 52, 1, 8, 0, 0)); // 杂货商: goods
        m.npcs.add(new Npc(17, "\u519b\u56e2\u4f7f\u8005", 20, 2, 1, 0, 0)); // 军团使者: legions (create, search and join, allies, quit)
        m.npcs.add(new Npc(18, "\u6218\u573a\u4f7f\u8005", 82, 1, 2, 0, 0)); // 战场使者: legions, the battlefield
        m.npcs.add(new Npc(19, "\u94c1\u5320", 84, 3, 2, 0, 0));     // 铁匠: forge and gems, the horse-soul forge
        m.npcs.add(new Npc(20, "\u4fee\u7406\u5320", 93, 2, 3, 0, 0)); // 修理匠: repair
        m.npcs.add(new Npc(21, "\u5de5\u5320", 26, 4, 1, 0, 0));     // 工匠: crafting (221)
    }
}
