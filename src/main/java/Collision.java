import java.util.Vector;

/**
 * Static walk grid of the current map and 8-neighbour path planning over it. Cells are linear
 * indices row * width + column, as TileMap lays them out. Everything is static; setMap rebuilds
 * the grid whenever a map is loaded.
 */
public class Collision {
    // Goal of the player's walk; ActorManager.updateActor re-plans toward it, -1 when none.
    static short pendingTile = -1;

    private static int width;
    private static int height;
    // walk[cell] is true when the cell can be stood on.
    private static boolean[] walk = new boolean[0];
    // BFS work arrays, one slot per cell; parent holds the previous cell + 1, 0 = unvisited.
    private static short[] queue = new short[0];
    private static short[] parent = new short[0];

    // Row and column steps of direction 0..7 as seen on screen (row + 1 goes down-left, column + 1
    // down-right): up, down, left, right, up-left, down-left, down-right, up-right.
    private static final int[] DR = {-1, 1, 1, -1, 0, 1, 0, -1};
    private static final int[] DC = {-1, 1, -1, 1, -1, 0, 1, 0};

    /**
     * Builds the grid: a cell is walkable when its tile is set (tileIndex != 0, tiles are stored
     * + 1, negative = flipped) and no object footprint covers it. Object i is anchored at
     * objectFlags[2i] and spans frameExtents[2f] rows by frameExtents[2f + 1] columns up and left of
     * the anchor (swapped for shape 4), the geometry of TileMap.checkCollision.
     */
    static synchronized void setMap(TileMap map) {
        pendingTile = -1;
        width = 0;
        height = 0;
        if (map == null || map.tileIndex == null || map.mapWidth <= 0 || map.mapHeight <= 0) {
            walk = new boolean[0];
            return;
        }
        width = map.mapWidth;
        height = map.mapHeight;
        int n = width * height;
        if (walk.length != n) {
            walk = new boolean[n];
            queue = new short[n];
            parent = new short[n];
        }
        for (int i = 0; i < n; ++i) walk[i] = i < map.tileIndex.length && map.tileIndex[i] != 0;
        short[] flags = map.objectFlags;
        short[] ids = map.objectIds;
        byte[] extents = TileMap.frameExtents;
        if (flags == null || ids == null || extents == null) return;
        int count = Math.min(flags.length >> 1, ids.length);
        for (int i = 0; i < count; ++i) {
            int f = ids[i];
            if (f < 0) f = TileMap.staticObjectCount - f - 1;
            if ((f << 1) + 1 >= extents.length) continue;
            int rows = extents[f << 1];
            int cols = extents[(f << 1) + 1];
            if (flags[(i << 1) + 1] == 4) {
                int t = rows;
                rows = cols;
                cols = t;
            }
            int anchor = flags[i << 1];
            if (anchor < 0 || anchor >= n) continue;
            int ar = anchor / width;
            int ac = anchor % width;
            for (int r = Math.max(0, ar - rows + 1); r <= ar; ++r) {
                for (int c = Math.max(0, ac - cols + 1); c <= ac; ++c) walk[r * width + c] = false;
            }
        }
    }

    /** In bounds and walkable. */
    static boolean isPassable(int row, int col) {
        return row >= 0 && col >= 0 && row < height && col < width && walk[row * width + col];
    }

    /**
     * True when the cell is in bounds and walkable; TileMap.isBlocked returns its negation.
     */
    static boolean isWalkable(int cell) {
        return cell >= 0 && cell < width * height && walk[cell];
    }

    /** Nearest walkable cell by growing square rings around the cell, else the cell itself. */
    static int findFreeCell(int cell) {
        if (width <= 0 || cell < 0 || cell >= width * height) return cell;
        if (walk[cell]) return cell;
        int row = cell / width;
        int col = cell % width;
        int max = Math.max(width, height);
        for (int d = 1; d < max; ++d) {
            for (int r = row - d; r <= row + d; ++r) {
                // Full top and bottom edges, only the two side cells in between.
                int step = (r == row - d || r == row + d) ? 1 : 2 * d;
                for (int c = col - d; c <= col + d; c += step) {
                    if (isPassable(r, c)) return r * width + c;
                }
            }
        }
        return cell;
    }

    /** The walkable neighbour of the cell in direction dir8 (0..7), else -1. */
    static int findEdgeCell(int cell, int dir8) {
        if (width <= 0 || cell < 0 || cell >= width * height || dir8 < 0 || dir8 > 7) return -1;
        int r = cell / width + DR[dir8];
        int c = cell % width + DC[dir8];
        return isPassable(r, c) ? r * width + c : -1;
    }

    /** The first walkable neighbour of the cell, else the cell itself. */
    static int fallbackCell(int cell) {
        for (int d = 0; d < 8; ++d) {
            int e = findEdgeCell(cell, d);
            if (e >= 0) return e;
        }
        return cell;
    }

    /** planPathTo from (r1, c1) to (r2, c2). */
    static void planPath(int r1, int c1, int r2, int c2, Vector out) {
        planPathTo(cellOf(r1, c1), cellOf(r2, c2), out);
    }

    /** The same with the goal given first: from (r1, c1) to (r2, c2). */
    static void planPathFrom(int r2, int c2, int r1, int c1, Vector out) {
        planPathTo(cellOf(r1, c1), cellOf(r2, c2), out);
    }

    /**
     * Clears out and fills it with Integer cells from the first step to the goal (start
     * excluded), by breadth-first search over 8 neighbours; empty when the goal is blocked or
     * unreachable. The start itself need not be walkable. A diagonal step is refused only when
     * both cells beside it are blocked.
     */
    static synchronized void planPathTo(int from, int to, Vector out) {
        out.removeAllElements();
        int n = width * height;
        if (from < 0 || from >= n || to < 0 || to >= n || from == to || !walk[to]) {
            if (to == pendingTile && from != to) pendingTile = -1;
            return;
        }
        for (int i = 0; i < n; ++i) parent[i] = 0;
        parent[from] = (short) (from + 1);
        int head = 0;
        int tail = 0;
        queue[tail++] = (short) from;
        boolean found = false;
        while (head < tail && !found) {
            int cell = queue[head++];
            int row = cell / width;
            int col = cell % width;
            // Grid-orthogonal steps (4..7) first: among equally short paths this keeps straight
            // runs instead of zigzags.
            for (int k = 4; k < 12; ++k) {
                int d = k & 7;
                int r = row + DR[d];
                int c = col + DC[d];
                if (!isPassable(r, c)) continue;
                int next = r * width + c;
                if (parent[next] != 0) continue;
                // Diagonal step on the grid: not through a gap between two blocked cells.
                if (DR[d] != 0 && DC[d] != 0 && !isPassable(row, c) && !isPassable(r, col)) continue;
                parent[next] = (short) (cell + 1);
                if (next == to) {
                    found = true;
                    break;
                }
                queue[tail++] = (short) next;
            }
        }
        if (!found) {
            // Unreachable: drop the player's goal so updateActor does not re-plan every frame.
            if (to == pendingTile) pendingTile = -1;
            return;
        }
        for (int cell = to; cell != from; cell = parent[cell] - 1) out.insertElementAt(new Integer(cell), 0);
    }

    private static int cellOf(int row, int col) {
        if (row < 0 || col < 0 || row >= height || col >= width) return -1;
        return row * width + col;
    }
}
