/*
 * Loads, holds and draws one map laid out as a diamond (isometric) grid of cells. readMapData
 * unpacks a bit-packed map into parallel arrays and Vectors: tiles, placed objects, spawn points,
 * map objects, NPC groups and items. loadMap swaps MainCanvas.currentMap for a freshly parsed map,
 * taking the raw bytes from a small cache that cacheMap fills. Static tables from
 * loadCollisionData give each frame its size, anchor and footprint, and drawMapTiles, buildSprites
 * and drawAnimation use them to place images. toCellRow, toCellCol and tileToScreen convert
 * between map pixels and cells. drawBackground keeps a wrap-around background buffer current by
 * redrawing only newly exposed strips, and drawTiledImage unrolls that buffer onto the screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Cleared at the start of loadMap and set again in its finally block, so it is false before
     * the first load finishes and during every load.
     */
    static boolean mapLoaded;
    String mapName;
    int mapId;
    /**
     * One entry per cell, at row * mapWidth + column. 0 is empty, v > 0 is frame v - 1 drawn
     * plainly, and v < 0 is frame -v - 1 drawn flipped; setTileEntry writes this encoding and
     * drawMapTiles reads it.
     */
    short[] tileIndex;
    /**
     * Frame id of each placed object. A negative id -k names animation k - 1 in animFrameTable,
     * whose size and anchor sit at slot staticObjectCount + k - 1.
     */
    short[] objectIds;
    /**
     * Two shorts per object: the cell index at 2i and the shape at 2i + 1, which is 0 or 4 (4
     * flips the object).
     */
    short[] objectFlags;
    /**
     * spawnPositions, spawnTargetMaps, spawnTargetHints and spawnNames are parallel arrays: spawn
     * i sits at cell spawnPositions[i] and leads to map spawnTargetMaps[i]. A target of 0 marks a
     * spawn with no link; checkSpawns skips it and pickSpawn(-1) prefers it.
     */
    short[] spawnPositions;
    short[] spawnTargetMaps;
    private byte[] spawnTargetHints;
    String[] spawnNames;
    /**
     * Rebuilt by buildSprites. Plain objects get 9-int records {id, cell, shape, screenX, screenY,
     * width, height, extentRows, extentCols}; animated objects get 6-int records {id, cell, shape,
     * animFrames index, extentRows, extentCols}. Both kinds end with the two extents that
     * checkCollision reads.
     */
    Vector visibleSprites = new Vector();
    /**
     * For each animated sprite, an int[part][4] of {frame index, screenX, screenY, draw mode},
     * addressed by the sprite record's fourth entry.
     */
    private Vector animFrames = new Vector();
    Vector mapObjects = new Vector();
    Vector npcs = new Vector();
    Vector items = new Vector();
    /**
     * Both are read as 7-bit values, so 0 to 127; tileToScreen's byte casts of column and row hold
     * within these bounds.
     */
    byte mapWidth;
    byte mapHeight;
    /**
     * Consumed by checkSpawns once a portal has been crossed; a zero in slot 0 means nothing is
     * pending.
     */
    static int[] pendingDestination = new int[3];
    /**
     * Half tile sizes in pixels. They are static and overwritten by each readMapData, so every
     * TileMap uses the values of the map parsed last.
     */
    static byte tileHalfWidth;
    static byte tileHalfHeight;
    /**
     * Number of frames that have byte-sized records in collide.bin. Frame indices from this value
     * on are animations: animation k uses slot staticObjectCount + k of frameAnchorX, frameSizes
     * and frameExtents.
     */
    static int staticObjectCount;
    private static int animCount;
    private static short imageBase;
    private static short[] frameAnchorX;
    /**
     * Two bytes per frame: footprint rows at 2i and columns at 2i + 1. buildSprites swaps them for
     * flipped objects.
     */
    static byte[] frameExtents;
    private static short[] frameSizes;
    /**
     * animFrameTable[k][m] is {frame index, draw mode, offset, offset} for part m of animation k.
     * buildSprites counts the two offsets back from the footprint's far corner.
     */
    private static short[][][] animFrameTable;
    /**
     * Image cache that getImage hands to UiUtil.loadImage.
     */
    private static Dispatcher imageCache = new Dispatcher(128);
    /**
     * Raw map bytes keyed by Short(map id % 1000); cacheMap fills it and getMapData reads it.
     */
    static Dispatcher dataCache = new Dispatcher(8);
    /**
     * Portal latch for checkSpawns. It is nonzero while the player stands in a portal box, and
     * right after loadMap, which sets it to the new id. It drops to 0 on a checkSpawns pass where
     * the player is outside every box.
     */
    static short currentMapId = 0;
    /**
     * Bit reader state used by readMapData: the source bytes, the next byte to fetch, the bits
     * already taken from bitBuffer (8 means the byte is used up) and the current byte.
     */
    private byte[] bitData;
    private int byteIndex;
    private int bitOffset;
    private byte bitBuffer;
    /**
     * Size of the wrap-around background buffer. drawBackground and drawTiledImage index it by
     * world coordinates modulo these values.
     */
    static int viewWidth = UiUtil.screenWidth;
    static int viewHeight = UiUtil.screenHeight;
    /**
     * -1 in both makes drawBackground repaint the whole buffer; loadMap sets them after each map
     * change.
     */
    static int scrollX = -1;
    static int scrollY = -1;
    /**
     * World position the buffer was last drawn for. drawBackground compares the new position with
     * it to find the strips that are newly exposed.
     */
    private static int cameraX;
    private static int cameraY;

    /**
     * Row of the cell that contains map pixel (px, py), the inverse of tileToScreen. With
     * tileHalfWidth 32, tileHalfHeight 16 and mapHeight 10, the point (192, 64) gives (2560 - 3072
     * + 2048) / 512 = 3, and tileToScreen of row 3, column 5 returns (192, 64) again. Integer
     * division rounds toward zero, so a point slightly outside the map can still yield row 0.
     */
    final int toCellRow(int px, int py) {
        return (mapHeight * (tileHalfHeight * tileHalfWidth) / 2 - px * tileHalfHeight + py * tileHalfWidth) / (tileHalfWidth * tileHalfHeight);
    }

    /**
     * Companion of toCellRow returning the column (index % mapWidth); the same example gives (-2560
     * + 3072 + 2048) / 512 = 5. cellIndex combines the two as row * mapWidth + column, the split
     * tileToScreen uses.
     */
    final int toCellCol(int px, int py) {
        return (-(mapHeight * (tileHalfHeight * tileHalfWidth) / 2) + px * tileHalfHeight + py * tileHalfWidth) / (tileHalfWidth * tileHalfHeight);
    }

    /**
     * Draws a scaled outline of the map in the top right corner, with dots for the player, spawn
     * points, map objects and other listed players. Returns the height of the outline.
     */
    final int drawMinimap(Graphics graphics) {
        int scale = 1;
        int maxSize = 100;
        if (UiUtil.screenWidth <= 176) maxSize = 60;
        while (((mapHeight + mapWidth << 1) / scale > maxSize)) scale++;
        // Right-aligns the outline so that its widest point touches the screen edge.
        final int offsetX = UiUtil.screenWidth - ((mapHeight + mapWidth << 1) / scale);
        // The top margin in pixels for every line and dot.
        int topMargin = 4;
        graphics.setColor(0xFFFFFF);
        // The four lines join the corner cells: top (row 0, column 0), left (last row), bottom and
        // right (last column). They use the same formula as the dots below.
        graphics.drawLine(offsetX + (mapHeight << 1) / scale, topMargin, offsetX, topMargin + mapHeight / scale);
        graphics.drawLine(offsetX, topMargin + mapHeight / scale, offsetX + (mapWidth << 1) / scale, topMargin + (mapHeight + mapWidth) / scale);
        graphics.drawLine(offsetX + (mapWidth << 1) / scale, topMargin + (mapHeight + mapWidth) / scale, offsetX + (mapHeight + mapWidth << 1) / scale, topMargin + mapWidth / scale);
        graphics.drawLine(offsetX + (mapHeight + mapWidth << 1) / scale, topMargin + mapWidth / scale, offsetX + (mapHeight << 1) / scale, topMargin);
        // The two topMargin terms cancel, leaving (mapHeight + mapWidth) / scale; a 40 by 30 map
        // at scale 2 gives 35.
        final int panelBottom = topMargin + (mapHeight + mapWidth) / scale - topMargin;
        final int playerRow = toCellRow(Role.playerState.mapX, Role.playerState.mapY);
        final int playerCol = toCellCol(Role.playerState.mapX, Role.playerState.mapY);
        final int dotSize = 3;
        // A reduced tileToScreen: x = 2 * (mapHeight - (row - col)) / scale and y = (row + col) /
        // scale. Any cell of the map therefore lands inside the outline drawn above.
        final int localDotX = (mapHeight - (playerRow - playerCol) << 1) / scale;
        final int localDotY = (playerRow + playerCol) / scale;
        graphics.setColor(0xFF00FF);
        graphics.fillRect(offsetX + localDotX, topMargin + localDotY, dotSize, dotSize);
        for (int i = 0; i < spawnPositions.length; ++i) {
            final int spawnRow = spawnPositions[i] / mapWidth;
            final int spawnCol = spawnPositions[i] % mapWidth;
            final int spawnDotX = (mapHeight - (spawnRow - spawnCol) << 1) / scale;
            final int spawnDotY = (spawnRow + spawnCol) / scale;
            // Spawn dots switch between two blues every 10 ticks.
            if (MainCanvas.tickCounter % 20 > 10) graphics.setColor(255);
            else graphics.setColor(0x1B71F0);
            graphics.fillRect(offsetX + spawnDotX, topMargin + spawnDotY, dotSize, dotSize);
        }
        for (int i = 0; i < mapObjects.size(); ++i) {
            final CommandEntry entry = (CommandEntry) mapObjects.elementAt(i);
            final int npcDotX = (mapHeight - (entry.row - entry.col) << 1) / scale;
            final int npcDotY = (entry.row + entry.col) / scale;
            graphics.setColor(0xFFFF00);
            graphics.fillRect(offsetX + npcDotX, topMargin + npcDotY, dotSize, dotSize);
            // Map objects in state 0 also get a red frame that blinks every 5 ticks.
            if (entry.state == 0 && MainCanvas.tickCounter % 10 > 5) {
                graphics.setColor(0xFF0000);
                graphics.drawRect(offsetX + npcDotX, topMargin + npcDotY, dotSize, dotSize);
            }
        }
        for (int i = 0; i < MainCanvas.playerList.size(); ++i) {
            final Role role = (Role) MainCanvas.playerList.elementAt(i);
            final int roleId = role.roleId;
            final Object known = ActorManager.actorMap.get(new Integer(roleId));
            final UnitState probe = new UnitState();
            probe.id = roleId;
            // A player is drawn only if it is not the local player, has a UnitState in actorMap
            // and matches the probe in nextActors. Vector.contains compares with equals, so the
            // probe carries only the id.
            if (roleId != MainCanvas.localPlayer.roleId && known != null && ActorManager.nextActors.contains(probe)) {
                final UnitState actor = (UnitState) known;
                // Here cellRow is the row and cellCol the column.
                final int playerDotX = (mapHeight - (actor.cellRow - actor.cellCol) << 1) / scale;
                final int playerDotY = (actor.cellRow + actor.cellCol) / scale;
                graphics.setColor(0x00D600);
                graphics.fillRect(offsetX + playerDotX, topMargin + playerDotY, dotSize, dotSize);
            }
        }
        return panelBottom;
    }

    /**
     * Clears the width by viewHeight area of graphics to black and draws each tile whose image
     * overlaps the map-pixel rectangle at (offsetX, offsetY - 56). The same 56 is added back when
     * converting to screen positions, so both places must change together.
     */
    final void drawMapTiles(Graphics graphics, int offsetX, int offsetY, int width, int viewHeight) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, viewHeight);
        // Cell ranges come from the top corners of the area. Rows run down to the left on screen
        // and columns down to the right, so the top-right corner gives the lowest row and the
        // top-left corner the lowest column.
        int rowStart = toCellRow(offsetX + width, offsetY - 56);
        int colStart = toCellCol(offsetX, offsetY - 56);
        // Enough rows to cross the area diagonally, plus two of margin, rounded up. With width 16,
        // height 208 and tileHalfWidth 32: 432 / 32 = 13, plus 2, plus 1 for the remainder gives
        // 16.
        int tilesAcross = (viewHeight + viewHeight + width) / tileHalfWidth + 2;
        if ((viewHeight + viewHeight + width) % tileHalfWidth != 0) ++tilesAcross;
        int halfWidth = width / 2;
        // Columns work the same way. With width 16, height 208 and tileHalfHeight 16: (8 + 208) /
        // 16 = 13, plus 2, plus 1 for the remainder gives 16.
        int tilesDown = (halfWidth + viewHeight) / tileHalfHeight + 2;
        if ((halfWidth + viewHeight) % tileHalfHeight != 0) ++tilesDown;
        int rowEnd = rowStart + tilesAcross;
        int colEnd = colStart + tilesDown;
        for (int row = rowStart; row < rowEnd; ++row) {
            for (int col = colStart; col < colEnd; ++col) {
                // The range overshoots near the map edges, so each cell is bounds-checked.
                if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
                    short cellId = (short) (row * mapWidth + col);
                    int tileValue = tileIndex[row * mapWidth + col];
                    int flipMode = 0;
                    // A value of 0 is an empty cell and draws nothing.
                    if (tileValue != 0) {
                        int imgIndex;
                        if (tileValue < 0) {
                            imgIndex = -tileIndex[row * mapWidth + col] - 1;
                            flipMode = 4;
                        } else {
                            imgIndex = tileValue - 1;
                        }
                        // frameAnchorX holds a frame's x anchor and frameSizes its width and height
                        // at 2i and 2i + 1. A flipped tile measures its anchor from the opposite
                        // edge, frameW - anchorX.
                        short anchorX = frameAnchorX[imgIndex];
                        short frameW = frameSizes[imgIndex << 1];
                        short frameH = frameSizes[(imgIndex << 1) + 1];
                        // Places the image so that its anchor sits on the cell's x and its bottom
                        // edge lies tileHalfHeight below the cell's y. Each tileToScreen call
                        // builds a new array.
                        short xScr = (short) (tileToScreen(cellId)[0] - anchorX);
                        short yScr = (short) (tileToScreen(cellId)[1] - frameH + tileHalfHeight);
                        if (flipMode == 4) xScr = (short) (tileToScreen(cellId)[0] - (frameW - anchorX));
                        // Tiles whose image misses the area are skipped; rectOverlap counts
                        // touching edges as an overlap.
                        if (rectOverlap(xScr, yScr, frameW, frameH, (short) offsetX, (short) (offsetY - 56), width, viewHeight)) {
                            Image tileImg = getImage(imgIndex);
                            if (tileImg != null) {
                                if (flipMode == 0) graphics.drawImage(tileImg, xScr + 0 - offsetX, yScr + 56 - offsetY, 0);
                                else UiUtil.drawRotatedImage(graphics, tileImg, xScr + 0 - offsetX, yScr + 56 - offsetY, 0, 0, frameSizes[imgIndex << 1], frameSizes[(imgIndex << 1) + 1], 4);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one record from visibleSprites. A non-negative id is a plain object at its stored
     * screen position: drawn directly for shape 0, and through drawRotatedImage with mode 4
     * otherwise. A negative id draws each part stored in animFrames at the record's fourth entry.
     */
    final void drawAnimation(Graphics graphics, int[] anim) {
        if (anim[0] >= 0) {
            Image frame = getImage(anim[0]);
            if (frame == null) return;
            if (anim[2] == 0) graphics.drawImage(frame, anim[3], anim[4], 0);
            else UiUtil.drawRotatedImage(graphics, frame, anim[3], anim[4], 0, 0, anim[5], anim[6], 4);
        } else {
            int[][] ensembleFrames = (int[][]) animFrames.elementAt(anim[3]);
            Image tileImg;
            // The loop condition also loads the image, so the first part without an image ends the
            // loop and no later part is drawn.
            for (int i = 0; i < ensembleFrames.length && (tileImg = getImage(ensembleFrames[i][0])) != null; i++) {
                // Parts carry mode 4 when they need no flip and mode 0 when they do (see
                // buildSprites), which is the reverse of the object shape codes.
                if (ensembleFrames[i][3] == 4) graphics.drawImage(tileImg, ensembleFrames[i][1], ensembleFrames[i][2], 0);
                else UiUtil.drawRotatedImage(graphics, tileImg, ensembleFrames[i][1], ensembleFrames[i][2], 0, 0, frameSizes[ensembleFrames[i][0] << 1], frameSizes[(ensembleFrames[i][0] << 1) + 1], 4);
            }
        }
    }

    /**
     * Compares a unit's cell with the footprint of a visibleSprites record and returns two flags.
     * It uses the anchor cell anim[1] and the extents in the record's last two entries.
     */
    final boolean[] checkCollision(UnitState unit, int[] anim) {
        int rows = anim[anim.length - 2];
        int cols = anim[anim.length - 1];
        int anchor = anim[1];
        short charCellIndex = cellIndex(unit.mapX, unit.mapY);
        if (rows != 0 && cols != 0) {
            // A one-row footprint compares cell indices only: a unit past the anchor gives {true,
            // true}, otherwise {false, true}.
            if (rows == 1) {
                if (charCellIndex > (short) anchor) return new boolean[]{true, true};
                return new boolean[]{false, true};
            } else if (rows > 1) {
                // farCell is the footprint's opposite corner, rows - 1 rows and cols - 1 columns
                // before the anchor. With mapWidth 40, anchor 205 (row 5, column 5), rows 3 and
                // cols 2, it is 205 - 1 - 80 = 124, so minRow is 3. A unit at row 4, column 6 gets
                // {true, true}, one at row 4, column 3 gets {false, false}, and one at row 7 falls
                // back to the cell-index test.
                int farCell = (short) anchor - (cols - 1) - (rows - 1) * mapWidth;
                int maxRow = (short) anchor / mapWidth;
                int anchorCol = (short) anchor % mapWidth;
                int minRow = farCell / mapWidth;
                int charRow = toCellRow(unit.mapX, unit.mapY);
                int charCol = toCellCol(unit.mapX, unit.mapY);
                if (charRow >= minRow && charRow <= maxRow) {
                    if (charCol > anchorCol) return new boolean[]{true, true};
                    return new boolean[]{false, false};
                } else {
                    if (charCellIndex > (short) anchor) return new boolean[]{true, true};
                    return new boolean[]{false, true};
                }
            }
            // Negative row extents end here with {true, true}.
            return new boolean[]{true, true};
        }
        // A zero extent gives {false, true} for animated objects (negative id) and {true, true}
        // for plain ones.
        if (anim[0] < 0) return new boolean[]{false, true};
        return new boolean[]{true, true};
    }

    /**
     * Rebuilds visibleSprites and animFrames from each object whose image overlaps the area, given
     * as in drawMapTiles. Objects outside the area get no record, because the else below belongs
     * to the inner if.
     */
    final void buildSprites(int offsetX, int offsetY, int width, int viewHeight) {
        visibleSprites.removeAllElements();
        animFrames.removeAllElements();
        for (int i = 0; i < (objectFlags.length >> 1); ++i) {
            short objectCell = objectFlags[i << 1];
            byte objectShape = (byte) objectFlags[(i << 1) + 1];
            int imgIndex = objectIds[i];
            // A negative id -k uses metadata slot staticObjectCount + k - 1, where
            // loadCollisionData stored animation k - 1.
            if (imgIndex < 0) imgIndex = staticObjectCount + (-objectIds[i] - 1);
            short anchorX = frameAnchorX[imgIndex];
            short frameW = frameSizes[imgIndex << 1];
            short frameH = frameSizes[(imgIndex << 1) + 1];
            byte extentRows = frameExtents[imgIndex << 1];
            byte extentCols = frameExtents[(imgIndex << 1) + 1];
            short xScr = (short) (tileToScreen(objectCell)[0] - anchorX);
            short zScr = (short) (tileToScreen(objectCell)[1] - frameH + tileHalfHeight);
            // Shape 4 flips the object: its anchor is measured from the right edge and its
            // footprint extents swap.
            if (objectShape == 4) {
                xScr = (short) (tileToScreen(objectCell)[0] - (frameW - anchorX));
                byte temp = extentRows;
                extentRows = extentCols;
                extentCols = temp;
            }
            if (rectOverlap(xScr, zScr, frameW, frameH, (short) offsetX, (short) (offsetY - 56), width, viewHeight)) if (objectIds[i] < 0) {
                int[] sprite = new int[]{objectIds[i], objectCell, objectShape, animFrames.size(), extentRows, extentCols};
                // origin is the screen position of the footprint's far corner in a local grid of
                // extentRows rows. Subtracting it from the anchor cell's position gives the shift
                // that moves local part positions onto the map.
                int[] origin = cellToScreen(sprite[5] - 1, sprite[4] - 1, sprite[4]);
                int[] center = tileToScreen(sprite[1]);
                center[0] -= origin[0];
                center[1] -= origin[1];
                int[][] newFrames = new int[animFrameTable[-sprite[0] - 1].length][4];
                for (int m = 0; m < animFrameTable[-sprite[0] - 1].length; ++m) {
                    short cfIndex = animFrameTable[-sprite[0] - 1][m][0];
                    short cfA = animFrameTable[-sprite[0] - 1][m][1];
                    short cfX = animFrameTable[-sprite[0] - 1][m][2];
                    short cfY = animFrameTable[-sprite[0] - 1][m][3];
                    byte cfFlip = 4;
                    // A flipped object swaps the two offsets of each part, mirroring the layout
                    // together with the footprint.
                    if (sprite[2] == 4) {
                        short swapt = cfX;
                        cfX = cfY;
                        cfY = swapt;
                    }
                    // Each part sits at its offsets counted back from the footprint's far corner.
                    // It is then shifted by center and converted to screen space with the same 56
                    // offset as drawMapTiles.
                    int[] animPos = cellToScreen(sprite[5] - 1 - cfY, sprite[4] - 1 - cfX, sprite[4]);
                    animPos[0] += center[0];
                    animPos[1] += center[1];
                    short animXScreen = (short) (0 - offsetX + (animPos[0] - frameAnchorX[cfIndex]));
                    short animZScreen = (short) (56 - offsetY + (animPos[1] - frameSizes[(cfIndex << 1) + 1] + tileHalfHeight));
                    // A part is flipped when exactly one of the object shape and the part mode is
                    // 4. Its anchor then counts from the right edge, and its draw mode becomes 0,
                    // which drawAnimation treats as the flipped case.
                    if (sprite[2] == 0 && cfA == 4 || sprite[2] == 4 && cfA == 0) {
                        animXScreen = (short) (0 - offsetX + animPos[0] - (frameSizes[cfIndex << 1] - frameAnchorX[cfIndex]));
                        cfFlip = 0;
                    }
                    newFrames[m][0] = cfIndex;
                    newFrames[m][1] = animXScreen;
                    newFrames[m][2] = animZScreen;
                    newFrames[m][3] = cfFlip;
                }
                animFrames.addElement(newFrames);
                visibleSprites.addElement(sprite);
            } else {
                // Plain objects store their screen position already relative to the area, so
                // drawAnimation draws them without further offsets.
                int[] sprite = new int[]{objectIds[i], objectCell, objectShape, xScr + 0 - offsetX, zScr + 56 - offsetY, frameW, frameH, extentRows, extentCols};
                visibleSprites.addElement(sprite);
            }
        }
    }

    /**
     * True when the cell's row is at least minRow and its column at least minCol; there is no upper
     * bound.
     */
    final boolean isInsideTile(int cell, int minRow, int minCol) {
        int row = cell / mapWidth;
        int col = cell % mapWidth;
        if (row - minRow >= 0 && col - minCol >= 0) return true;
        return false;
    }

    /**
     * Reads per-frame metadata from /mr/collide.bin into the static tables. Three header shorts
     * come first: one unused, then the frame total and the static count. Static frames follow as
     * 5-byte records: width, height and x anchor as unsigned bytes, then two signed extent bytes.
     * Animated frames come last, each with short width, height and anchor, two extent bytes and a
     * part-count byte; each part then has a short frame index and three bytes (mode and two
     * offsets).
     */
    static void loadCollisionData() {
        DataInputStream dis = new DataInputStream(UiUtil.openResource("/mr/collide.bin"));
        try {
            imageBase = dis.readShort();
            imageBase = 256;
            int totalFrameCount = dis.readShort();
            staticObjectCount = dis.readShort();
            frameAnchorX = new short[totalFrameCount];
            frameExtents = new byte[totalFrameCount << 1];
            frameSizes = new short[totalFrameCount << 1];
            int i;
            for (i = 0; i < staticObjectCount; ++i) {
                int cfW = dis.readByte();
                int cfH = dis.readByte();
                // Java bytes are signed, so adding 256 to negatives gives 0 to 255; a stored 200
                // reads as -56 and becomes 200 again.
                if (cfW < 0) cfW += 256;
                if (cfH < 0) cfH += 256;
                frameSizes[i << 1] = (short) cfW;
                frameSizes[(i << 1) + 1] = (short) cfH;
                int cfAnchorX = dis.readByte();
                if (cfAnchorX < 0) cfAnchorX += 256;
                frameAnchorX[i] = (short) cfAnchorX;
                frameExtents[i << 1] = dis.readByte();
                frameExtents[(i << 1) + 1] = dis.readByte();
            }
            animCount = totalFrameCount - staticObjectCount;
            animFrameTable = new short[animCount][][];
            if (animCount > 0) {
                for (i = 0; i < animCount; ++i) {
                    frameSizes[(staticObjectCount + i) << 1] = dis.readShort();
                    frameSizes[((staticObjectCount + i) << 1) + 1] = dis.readShort();
                    frameAnchorX[staticObjectCount + i] = dis.readShort();
                    frameExtents[(staticObjectCount + i) << 1] = dis.readByte();
                    frameExtents[((staticObjectCount + i) << 1) + 1] = dis.readByte();
                    // A count byte of 128 or more reads as negative, and the array allocation then
                    // throws; the catch below reports it.
                    byte anFrames = dis.readByte();
                    animFrameTable[i] = new short[anFrames][];
                    for (int j = 0; j < anFrames; ++j) {
                        animFrameTable[i][j] = new short[4];
                        animFrameTable[i][j][0] = dis.readShort();
                        animFrameTable[i][j][1] = dis.readByte();
                        animFrameTable[i][j][2] = dis.readByte();
                        animFrameTable[i][j][3] = dis.readByte();
                    }
                }
            }
        } catch (Exception error) {
            // Errors are only printed. Tables already allocated keep what was read so far, and the
            // rest stays zero or null.
            error.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the cell where the player is placed. -1 asks for the first spawn whose target map is
     * 0 or less, falling back to spawn 0. A choice past the end also gives spawn 0. With no spawn
     * points, or any other negative choice, the array access throws, which loadMap catches.
     */
    final int pickSpawn(final int userChoice) {
        int count = spawnPositions.length;
        if (userChoice == -1) {
            for (int i = 0; i < count; ++i) if (spawnTargetMaps[i] <= 0) return spawnPositions[i];
            return spawnPositions[0];
        } else if (userChoice >= count) return spawnPositions[0];
        return spawnPositions[userChoice];
    }

    /**
     * Acts when the player's map pixel falls inside a 50 by 50 box centred on a spawn that has a
     * target map and a name; only the first such spawn acts. The transfer moves the player's cell
     * to the spawn, posts events 0 and 82 and loads the target. It runs only while currentMapId is
     * 0, the path has under 4 steps and the player is not following. Afterwards any pending
     * destination on the new map gets a path planned.
     */
    final void checkSpawns() {
        int w, h;
        for (int i = 0; i < spawnPositions.length; ++i) if (spawnTargetMaps[i] == 0 || spawnNames[i].length() == 0) continue;
        else {
            w = 50;
            h = 50;
            int sX = tileToScreen(spawnPositions[i])[0];
            int sY = tileToScreen(spawnPositions[i])[1];
            // The player counts as a 1 by 1 rectangle, so this is a point-in-box test. With the
            // spawn at (192, 64), the box starts at x 167 and y 39 and extends 50 pixels each way.
            if (UiUtil.rectsIntersect(Role.playerState.mapX, Role.playerState.mapY, 1, 1, sX - 0 - (w >> 1), sY - (h >> 1), w, h)) {
                // A long remaining path or a latch already set only records the target in
                // currentMapId. The latch stays nonzero while the player is in a box, so the
                // transfer does not repeat.
                if ((Role.playerState.path.size() >= 4) || (currentMapId != 0)) {
                    currentMapId = spawnTargetMaps[i];
                } else {
                    if (!Role.playerState.following) {
                        currentMapId = spawnTargetMaps[i];
                        Role.playerState.cellCol = (byte) (spawnPositions[i] % mapWidth);
                        Role.playerState.cellRow = (byte) (spawnPositions[i] / mapWidth);
                        MainCanvas.postEvent(null, 0);
                        MainCanvas.postEvent(new int[]{spawnTargetMaps[i], spawnTargetHints[i]}, 82);
                        loadMap(spawnTargetMaps[i], spawnTargetHints[i]);
                    }
                    Role.heldDirection = 0;
                    // pendingDestination holds map id, column and row
                    if (pendingDestination[0] != 0) {
                        if (MainCanvas.currentMap.mapId == pendingDestination[0]) {
                            // The target cell is row pendingDestination[2], column
                            // pendingDestination[1]; when the diagonal neighbour one row and one
                            // column on is free too, it is taken instead.
                            int targetCol = pendingDestination[1];
                            if (Collision.isPassable(pendingDestination[2], targetCol)) {
                                // With mapWidth 40, row 10 and column 12 give 412. If row 11,
                                // column 13 is passable as well, the target becomes 412 + 41 =
                                // 453.
                                int selectedTile = pendingDestination[2] * MainCanvas.currentMap.mapWidth + targetCol;
                                if (Collision.isPassable(pendingDestination[2] + 1, targetCol + 1)) selectedTile = selectedTile + MainCanvas.currentMap.mapWidth + 1;
                                Collision.pendingTile = (short) selectedTile;
                                Collision.planPathTo(Role.playerState.currentCell, selectedTile, Role.playerState.path);
                            }
                        }
                        // Cleared whether or not the map matched, so a destination on another
                        // map is discarded.
                        pendingDestination[0] = 0;
                    }
                }
                // Returning here keeps currentMapId as set above; only a pass with no matching
                // spawn reaches the reset to 0 below.
                return;
            }
        }
        currentMapId = 0;
    }

    /**
     * Holds the class lock, so two loads never interleave. mapLoaded is false for the whole call and
     * set back to true in finally, even after an early return or an exception.
     */
    synchronized static public void loadMap(short mapId, short spawnHint) {
        mapLoaded = false;
        try {
            // loadedMapId holds the id of the loaded map, so asking for the current map does
            // nothing.
            if (mapId == MainCanvas.loadedMapId) return;
            byte[] mapData = getMapData(mapId);
            // On a cache miss the event carries {mapId, 0}. The current map stays as it is, and
            // finally still sets mapLoaded to true.
            if (mapData == null) {
                // map data not cached yet: request it
                final int[] param = new int[2];
                param[0] = mapId;
                MainCanvas.postEvent(param, 82);
                return;
            }
            // The old map is cleared before it is replaced; loadedMapId changes only after the
            // new data is parsed.
            MainCanvas.currentMap.clear();
            MainCanvas.currentMap = null;
            MainCanvas.currentMap = new TileMap();
            // readMapData catches its own errors, so a map that fails part way still becomes
            // current, with its arrays filled as far as they were read.
            MainCanvas.currentMap.readMapData(mapData);
            MainCanvas.currentMap.mapId = mapId;
            // Collision gets the new map before the spawn cell is checked with
            // Collision.isWalkable and findFreeCell below.
            Collision.setMap(MainCanvas.currentMap);
            MainCanvas.loadedMapId = mapId;
            ItemText.refreshAlerts();
            // While gameState is 4, screens are popped with ActionBarManager.goBack until screenId
            // is 0.
            while ((MainCanvas.gameState == 4) && (GameAssets.gameCanvas.screenId != 0)) {
                ActionBarManager.goBack();
            }
            UiUtil.clampedX = 0;
            UiUtil.clampedY = 0;
            // Setting the latch to the new id means that a portal box the player arrives in does
            // not trigger checkSpawns right away.
            currentMapId = mapId;
            int spawnPos = MainCanvas.currentMap.pickSpawn(spawnHint);
            // An unwalkable spawn cell is replaced by the cell that Collision.findFreeCell returns
            // for it.
            if (!Collision.isWalkable(spawnPos)) {
                spawnPos = Collision.findFreeCell(spawnPos);
            }
            ActorManager.setLinearPos(Role.playerState, spawnPos, Role.playerState.direction, MainCanvas.currentMap);
            ActorManager.targetX = Role.playerState.mapX;
            ActorManager.targetY = Role.playerState.mapY;
            UiUtil.updateCamera(Role.playerState.mapX, Role.playerState.mapY, MainCanvas.currentMap);
            Role.playerState.path.removeAllElements();
            // -1 in both makes the next drawBackground repaint the whole buffer for the new map.
            scrollX = -1;
            scrollY = -1;
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            mapLoaded = true;
        }
    }

    /**
     * Keys are map id modulo 1000, so ids 12 and 1012 share one entry. Null means the bytes are
     * not in the cache.
     */
    public static byte[] getMapData(short mapID) {
        final Object data = dataCache.get(new Short((short) (mapID % 1000)));
        if (data == null) return null;
        return (byte[]) data;
    }

    public static void cacheMap(short mapID, byte[] mapData) {
        // Each cached map number sets one bit: 1 to 64 in bit mapNo - 1 of cachedMapsLow, 65 and
        // up in bit mapNo - 65 of cachedMapsHigh. readMapData tests the same bits to decide which
        // target maps to request, so both must stay in step. The byte cast makes numbers from 128
        // on negative.
        int mapNo = (byte) (mapID % 1000);
        // A non-null result from put is handled as the key of an entry that left the cache. Its
        // bit is cleared below, so readMapData will list that map as missing again. For example,
        // mapID 1070 gives 70 and sets bit 5 of cachedMapsHigh.
        final Object displacedKey = dataCache.put(new Short((short) (mapID % 1000)), mapData);
        if (mapNo > 64) MainCanvas.cachedMapsHigh |= 1L << (mapNo - 65);
        else MainCanvas.cachedMapsLow |= 1L << (mapNo - 1);
        if (displacedKey != null) {
            final byte oldKey = (byte) (((Short) displacedKey).shortValue() % 1000);
            if (oldKey > 64) MainCanvas.cachedMapsHigh &= ~(1L << (oldKey - 65));
            else MainCanvas.cachedMapsLow &= ~(1L << (oldKey - 1));
        }
    }

    /**
     * Resets per-map state held in other classes (recent positions, attack and target, overlays,
     * visible actors, following), then empties this map's own arrays and lists. loadMap calls it
     * on the outgoing map just before dropping its reference.
     */
    final void clear() {
        for (int i = 0; i < MainCanvas.recentX.length; ++i) {
            MainCanvas.recentX[i] = -1;
            MainCanvas.recentY[i] = -1;
        }
        ActorManager.attackPending = false;
        UiUtil.recentTargets.removeAllElements();
        ActorManager.recentAttackers.removeAllElements();
        Role.playerState.path.removeAllElements();
        if (Role.playerState.target != null) {
            Role.playerState.target.targeted = false;
            Role.playerState.target = null;
        }
        MapRenderer.overlayImages.clear();
        ActorManager.visibleActors.removeAllElements();
        ActorManager.nextActors.removeAllElements();
        // Ending a follow clears the selected player and queues event 23 through postEventLater.
        if (Role.playerState.following) {
            MainCanvas.selectedPlayer = null;
            Role.playerState.following = false;
            MainCanvas.postEventLater(null, 23);
        }
        tileIndex = null;
        objectIds = null;
        objectFlags = null;
        spawnPositions = null;
        spawnTargetMaps = null;
        spawnTargetHints = null;
        spawnNames = null;
        visibleSprites.removeAllElements();
        animFrames.removeAllElements();
        int size = mapObjects.size();
        for (int i = 0; i < size; ++i) {
            ((CommandEntry) mapObjects.elementAt(i)).reset(true);
        }
        mapObjects.removeAllElements();
        npcs.removeAllElements();
        items.removeAllElements();
    }

    /**
     * This lookup and the two below scan MainCanvas.currentMap rather than a given instance. Each
     * returns the first entry with a matching id, or null if there is none.
     */
    static CommandEntry findMapObject(int slot) {
        final int size = MainCanvas.currentMap.mapObjects.size();
        for (int i = 0; i < size; ++i) {
            final CommandEntry entry = (CommandEntry) MainCanvas.currentMap.mapObjects.elementAt(i);
            if (entry.serial == slot) return entry;
        }
        return null;
    }

    /**
     * The same linear scan over npcs, matching recordId.
     */
    static StateRecord findNpc(int id) {
        final int size = MainCanvas.currentMap.npcs.size();
        for (int i = 0; i < size; ++i) {
            final StateRecord npc = (StateRecord) MainCanvas.currentMap.npcs.elementAt(i);
            if (npc.recordId == id) return npc;
        }
        return null;
    }

    /**
     * The same linear scan over items, matching recordId.
     */
    static StateRecord findItem(int id) {
        final int size = MainCanvas.currentMap.items.size();
        for (int i = 0; i < size; ++i) {
            final StateRecord item = (StateRecord) MainCanvas.currentMap.items.elementAt(i);
            if (item.recordId == id) return item;
        }
        return null;
    }

    /**
     * Negative indices give null. loadCollisionData sets imageBase to 256, so index - imageBase +
     * 256 equals index. Every non-negative index therefore reaches UiUtil.loadImage unchanged,
     * along with imageCache and the /mr/ folder.
     */
    static Image getImage(int index) {
        if (index < 0) return null;
        int mappedIndex = index;
        if (index >= imageBase) mappedIndex = index - imageBase + 256;
        return UiUtil.loadImage(mappedIndex, imageCache, "/mr/");
    }

    /**
     * Screen position of a cell's reference point: x = (mapHeight - (row - col)) * tileHalfWidth /
     * 2 and y = (row + col) * tileHalfHeight / 2. Row 3, column 5 of a 10-row map with
     * tileHalfWidth 32 and tileHalfHeight 16 gives (192, 64). Row 0, column 0 is the top of the
     * diamond. Each call returns a new array.
     */
    final int[] tileToScreen(int cell) {
        final int[] screenCoords = new int[2];
        byte col, row;
        col = (byte) (cell % mapWidth);
        row = (byte) (cell / mapWidth);
        screenCoords[0] = (mapHeight - (row - col)) * tileHalfWidth / 2;
        screenCoords[1] = (row + col) * tileHalfHeight / 2;
        return screenCoords;
    }

    /**
     * Same as tileToScreen for a row and column given separately, without the byte casts.
     */
    final int[] gridToScreen(int row, int col) {
        final int[] screenCoords = new int[2];
        screenCoords[0] = (mapHeight - (row - col)) * tileHalfWidth / 2;
        screenCoords[1] = (row + col) * tileHalfHeight / 2;
        return screenCoords;
    }

    /**
     * tileToScreen's formula with rows in place of mapHeight, for a local grid the size of a
     * footprint. buildSprites only uses the difference of two such positions, so the rows term
     * cancels out there.
     */
    private static int[] cellToScreen(int col, int row, int rows) {
        final int[] screenCoords = new int[2];
        screenCoords[0] = (rows - (row - col)) * tileHalfWidth / 2;
        screenCoords[1] = (row + col) * tileHalfHeight / 2;
        return screenCoords;
    }

    /**
     * Overlap test with inclusive edges: rectangles that only touch count as overlapping, so x1 10
     * with w1 5 and x2 15 overlap on x.
     */
    private static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2 + h2);
    }

    /**
     * The inverse of Collision.isWalkable.
     */
    static boolean isBlocked(int cell) {
        if (Collision.isWalkable(cell)) return false;
        return true;
    }

    /**
     * Combines toCellRow and toCellCol as row * mapWidth + column. Positions off the map are not
     * clamped: with mapWidth 40, row 2, column 41 gives 121, which is row 3, column 1.
     */
    final short cellIndex(int px, int py) {
        int row = toCellRow(px, py);
        int col = toCellCol(px, py);
        return (short) (row * mapWidth + col);
    }

    /**
     * Reads numBits bits, most significant first, and returns them as a non-negative int while
     * data lasts. From the byte 0xB4 (10110100), readBits(3) returns 5 and a following readBits(4)
     * returns 10.
     */
    private int readBits(int numBits) {
        int res = 0, mask;
        byte ret;
        for (int i = 0; i < numBits; ++i) {
            if (bitOffset == 8) {
                // Past the end, each bit counts as -1 shifted into place, so reading 3 bits there
                // returns -4 - 2 - 1 = -7 instead of throwing.
                if (byteIndex >= bitData.length) {
                    ret = -1;
                } else {
                    bitBuffer = bitData[byteIndex++];
                    bitOffset = 0;
                    mask = 0x80 >>> bitOffset;
                    ++bitOffset;
                    // Masking the byte, widened to int, keeps only the tested bit, so its sign
                    // does not leak into the result.
                    ret = (byte) ((bitBuffer & mask) >>> (8 - bitOffset));
                }
            } else {
                mask = 0x80 >>> bitOffset;
                ++bitOffset;
                ret = (byte) ((bitBuffer & mask) >>> (8 - bitOffset));
            }
            res += (ret << (numBits - 1 - i));
        }
        return res;
    }

    private static int powerOfTwo(int exp) {
        // 2 to the power exp, or 1 for exp 0 or below. powerOfTwo(4) - 1 = 15 is the all-ones code
        // readMapData uses for an empty tile with 4-bit codes.
        return (exp <= 0) ? 1 : powerOfTwo(exp - 1) << 1;
    }

    /**
     * Strings start on a byte boundary: the rest of the current byte is skipped. An 8-bit length
     * (up to 255) follows, then one 16-bit char per character.
     */
    private String readString() {
        bitOffset = 8;
        int nbChar = readBits(8);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nbChar; ++i) {
            sb.append((char) readBits(16));
        }
        return sb.toString();
    }

    /**
     * Unpacks one map from its bit stream in this order: header, run-length coded tiles, placed
     * objects, spawn points, map objects, NPC groups and items. Values go into this instance,
     * except tileHalfWidth, tileHalfHeight and StateRecord's labels and buffer, which are static.
     * Spawn targets that are neither cached nor repeated are requested with event 86 at the end.
     */
    private void readMapData(byte[] mapData) {
        try {
            bitData = mapData;
            byteIndex = 0;
            bitOffset = 8;
            bitBuffer = 0;
            mapName = readString();
            // The header continues with a 7-bit width and height, then: tilesPerIndex (1 or 2
            // cells per group); cmprType (1 stores cells column by column, see setTileEntry);
            // cmprParam (picks how run lengths are sized); the tile code offset and width; the
            // object id split, base and width; the two half tile sizes; and 13 unused bits.
            mapWidth = (byte) readBits(7);
            mapHeight = (byte) readBits(7);
            int tilesPerIndex = readBits(1) + 1;
            int cmprType = readBits(1);
            int cmprParam = readBits(1);
            int tileIndexOffset = readBits(9);
            int tileIndexBits = readBits(4);
            int mask = readBits(9);
            int rebaseEntriesWith = readBits(9);
            int rebaseEntriesBits = readBits(10);
            tileHalfWidth = (byte) readBits(7);
            tileHalfHeight = (byte) readBits(7);
            readBits(13);
            int tileCount = mapWidth * mapHeight;
            tileIndex = new short[tileCount];
            short tile = 0;
            short drawInfos = 0;
            int groupLength = 0;
            // run-length coded tiles: each group is followed by a count of repeated groups
            for (short ch = 0; ch < tileCount / tilesPerIndex; ch = (short) (ch + groupLength + 1)) {
                for (int index = 0; index < tilesPerIndex; ++index) {
                    short curTile = (short) readBits(tileIndexBits);
                    int position = (short) (index + ch * tilesPerIndex);
                    // The all-ones code marks an empty cell and has no flip bit; any other code is
                    // offset by tileIndexOffset and followed by one flip bit. With 4-bit codes, 15
                    // is empty, and 3 with offset 10 gives tile 13.
                    if (curTile != powerOfTwo(tileIndexBits) - 1) {
                        tile = (short) (curTile + tileIndexOffset);
                        drawInfos = (short) readBits(1);
                    } else {
                        tile = 0;
                        drawInfos = -1;
                    }
                    setTileEntry(tile, drawInfos, (short) position, cmprType, mapWidth, mapHeight, this);
                }
                int extraBits;
                // The run-length width is 0 to 2 bits when cmprParam is 1 (a 0 bit, or a 1 bit
                // followed by one more bit plus 1), and 0 to 3 bits from a 2-bit field otherwise.
                if (cmprParam == 1) {
                    extraBits = readBits(1);
                    if (extraBits != 0) extraBits = readBits(1) + 1;
                } else {
                    extraBits = readBits(2);
                }
                groupLength = readBits(extraBits);
                // A width w adds a base of 2^w - 1, so widths 0, 1, 2 and 3 cover 0, 1 to 2, 3 to
                // 6 and 7 to 14 repeats. Width 2 with bits 10 gives 2 + 3 = 5 more groups.
                if (extraBits != 0) {
                    int base = 0;
                    for (int k = 0; k <= extraBits - 1; ++k) base += powerOfTwo(k);
                    groupLength += base;
                }
                // Repeats copy the last cell decoded, so with two cells per group both cells of
                // every repeated group get the group's second tile.
                for (short grIndex = 1; grIndex <= groupLength; ++grIndex) {
                    for (int xIndex = 0; xIndex < tilesPerIndex; ++xIndex) {
                        setTileEntry(tile, drawInfos, (short) (xIndex + (ch + grIndex) * tilesPerIndex), cmprType, mapWidth, mapHeight, this);
                    }
                }
            }
            // With two cells per group, an odd cell count leaves one cell, which is read on its
            // own here.
            if (tilesPerIndex != 1) {
                int nbRemainCell = tileCount % tilesPerIndex;
                for (short i = 1; i <= nbRemainCell; ++i) {
                    short curTile = (short) readBits(tileIndexBits);
                    int remainPosition = (short) (tileCount - nbRemainCell + i - 1);
                    short remainFlip = -1;
                    short remainTile = 0;
                    if (curTile != powerOfTwo(tileIndexBits) - 1) {
                        remainFlip = (short) readBits(1);
                        remainTile = (short) (curTile + tileIndexOffset);
                    }
                    setTileEntry(remainTile, remainFlip, (short) remainPosition, cmprType, mapWidth, mapHeight, this);
                }
            }
            objectIds = new short[(short) readBits(10)];
            objectFlags = new short[(objectIds.length) << 1];
            for (short i = 0; i < objectIds.length; ++i) {
                // Object ids above mask become negative and mark animations: with mask 300, a
                // value of 302 gives -2, which buildSprites reads as animation 1. A flip bit of 1
                // is stored as shape 4, and a 13-bit cell index follows.
                short val = (short) (readBits(rebaseEntriesBits) + rebaseEntriesWith);
                if (val > mask) objectIds[i] = (short) (-(val - mask));
                else objectIds[i] = val;
                objectFlags[(i << 1) + 1] = (short) readBits(1);
                if (objectFlags[(i << 1) + 1] == 1) objectFlags[(i << 1) + 1] = 4;
                objectFlags[i << 1] = (short) readBits(13);
            }
            byte spawnCount = (byte) readBits(3);
            spawnPositions = new short[spawnCount];
            spawnTargetMaps = new short[spawnCount];
            spawnNames = new String[spawnCount];
            spawnTargetHints = new byte[spawnCount];
            // missingMaps[0] counts the collected ids, which are stored from index 1 on;
            // spawnCount + 1 slots leave room for one per spawn.
            short[] missingMaps = new short[spawnCount + 1];
            for (int i = 0; i < spawnCount; ++i) {
                spawnPositions[i] = (short) readBits(13);
                spawnTargetMaps[i] = (short) readBits(14);
                spawnNames[i] = readString();
                spawnTargetHints[i] = (byte) readBits(3);
                if (spawnTargetMaps[i] > 0) {
                    // collect target maps that are neither cached nor already listed
                    boolean skipMap = false;
                    byte mapNo = (byte) (spawnTargetMaps[i] % 1000);
                    // skipMap is set when the map's cache bit is set or it is already listed.
                    if (mapNo > 64) skipMap = (MainCanvas.cachedMapsHigh & (1L << (mapNo - 65))) == (1L << (mapNo - 65));
                    else skipMap = (MainCanvas.cachedMapsLow & (1L << (mapNo - 1))) == (1L << (mapNo - 1));
                    if (!skipMap) for (int j = 0; j < missingMaps[0]; ++j) if (spawnTargetMaps[i] == missingMaps[j + 1]) {
                        skipMap = true;
                        break;
                    }
                    if (!skipMap) {
                        ++missingMaps[0];
                        missingMaps[missingMaps[0]] = spawnTargetMaps[i];
                    }
                }
            }
            // Map objects: 15-bit serial, name, 8-bit kind, 7-bit column and row, 21-bit hp and
            // 7-bit sub type. A sub type of 0 falls back to serial % 100, so serial 1234 gives 34.
            int objectCount = readBits(6);
            for (int i = 0; i < objectCount; ++i) {
                CommandEntry entry = new CommandEntry();
                entry.serial = (short) readBits(15);
                entry.title = readString();
                entry.kind = (byte) readBits(8);
                entry.col = (byte) readBits(7);
                entry.row = (byte) readBits(7);
                entry.hp = readBits(21);
                entry.subType = (byte) readBits(7);
                if (entry.subType == 0) entry.subType = (byte) (entry.serial % 100);
                entry.createState(this);
                mapObjects.addElement(entry);
            }
            // StateRecord.labels and buffer are static and replaced by each parsed map. For each
            // NPC group, buffer keeps the column and row of its middle NPC, the one at index
            // npcCount / 2.
            StateRecord.labels = new String[readBits(7)];
            StateRecord.buffer = new byte[(StateRecord.labels.length) << 1];
            for (byte i = 0; i < StateRecord.labels.length; ++i) {
                StateRecord.labels[i] = readString();
                // The sign of the group code is the active flag, and its magnitude packs kind as %
                // 100 and status as / 100: -1205 gives an inactive group of kind 5 and status 12.
                // Codes of 32768 and up turn negative in the short cast.
                short packed = (short) readBits(16);
                boolean active = packed >= 0;
                if (!active) packed = (short) -packed;
                byte kind = (byte) (packed % 100);
                byte status = (byte) (packed / 100);
                int groupHp = readBits(20);
                int npcCount = readBits(6);
                for (int j = 0; j < npcCount; ++j) {
                    StateRecord npc = new StateRecord();
                    npc.mode = i;
                    npc.active = active;
                    npc.kind = kind;
                    npc.status = status;
                    npc.maxHp = groupHp;
                    npc.recordId = (short) readBits(13);
                    npc.col = (byte) readBits(7);
                    npc.row = (byte) readBits(7);
                    // A group with no NPCs leaves its two buffer bytes at 0.
                    if (j == (npcCount / 2)) {
                        StateRecord.buffer[i << 1] = npc.col;
                        StateRecord.buffer[(i << 1) + 1] = npc.row;
                    }
                    npc.buildState(this);
                    npcs.addElement(npc);
                }
            }
            // Items: for each type an 8-bit kind (values from 128 turn negative in the byte cast)
            // and a 6-bit count; then for each item an 11-bit id and a 7-bit column and row. Each
            // item gets the same fixed payload values in a new array.
            int itemTypes = readBits(6);
            for (int i = 0; i < itemTypes; ++i) {
                short kind = (byte) readBits(8);
                int count = readBits(6);
                for (int j = 0; j < count; ++j) {
                    StateRecord item = new StateRecord();
                    item.payload = new byte[]{1, 47, 0, 0};
                    item.kind = (byte) kind;
                    item.recordId = (short) readBits(11);
                    item.col = (byte) readBits(7);
                    item.row = (byte) readBits(7);
                    items.addElement(item);
                }
            }
            // The collected ids are requested only once the whole map has been read.
            if (missingMaps[0] > 0) MainCanvas.postEventLater(missingMaps, 86);
        } catch (Exception error) {
            // Read errors are printed and the map keeps what was parsed so far; finally drops the
            // byte array either way.
            error.printStackTrace();
        } finally {
            bitData = null;
        }
    }

    /**
     * Writes one decoded cell into map.tileIndex in the encoding drawMapTiles reads. For cmprType
     * 1, position counts down each column: with width 40 and height 30, position 65 is column 2,
     * row 5, so the index is 5 * 40 + 2 = 202. Indices past the array are ignored.
     */
    static private void setTileEntry(short tile, short drawInfos, short position, int cmprType, int width, int hight, TileMap map) {
        short index;
        if (cmprType == 1) {
            index = (short) (position / hight + position % hight * width);
        } else {
            index = position;
        }
        if (index >= map.tileIndex.length) return;
        // A flip bit of 1 becomes 4. Flipped tiles store -(tile + 1), empty cells 0 and other
        // tiles tile + 1, so tile 0 is stored as 1 or -1 and stays distinct from empty.
        if (drawInfos == 1) {
            drawInfos = 4;
        }
        if (drawInfos == 4) {
            map.tileIndex[index] = (short) -(tile + 1);
        } else if (drawInfos < 0) {
            map.tileIndex[index] = 0;
        } else {
            map.tileIndex[index] = (short) (tile + 1);
        }
    }

    /**
     * Uses graphics as a wrap-around buffer of viewWidth by viewHeight, where world point (wx, wy)
     * lives at (wx % viewWidth, wy % viewHeight). After a reset it redraws everything in 16-pixel
     * columns. Otherwise only the strips a move exposes are drawn into a strip surface and copied
     * in, each copy split in two where it wraps.
     */
    static final void drawBackground(Graphics graphics, TileMap map, int x, int y) {
        if ((scrollX == -1) && (scrollY == -1)) {
            scrollX = 0;
            int i = x;
            // Each 16-pixel column is drawn into columnStripGraphics and copied from
            // stripImages[0] in two parts: its top viewHeight - y % viewHeight pixels go to buffer
            // row y % viewHeight, and the rest to row 0. A column that crosses the right edge is
            // copied again viewWidth further left.
            while (i < (x + viewWidth)) {
                int bufferX = i % viewWidth;
                int bufferY = y % viewHeight;
                map.drawMapTiles(MainCanvas.columnStripGraphics, i, y, 16, viewHeight);
                UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[0], bufferX, bufferY, 0, 0, 16, (viewHeight - (y % viewHeight)), 0);
                UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[0], bufferX, 0, 0, (viewHeight - (y % viewHeight)), 16, y % viewHeight, 0);
                if ((bufferX < viewWidth) && (bufferX + tileHalfWidth > viewWidth)) {
                    bufferX -= viewWidth;
                    UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[0], bufferX, bufferY, 0, 0, 16, (viewHeight - (y % viewHeight)), 0);
                    UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[0], bufferX, 0, 0, (viewHeight - (y % viewHeight)), 16, y % viewHeight, 0);
                }
                i += 16;
            }
        } else if ((x != cameraX) || (y != cameraY)) {
            if (x != cameraX) {
                int bgClipX = cameraX % viewWidth;
                int bgClipY = cameraY % viewHeight;
                int bgDstX = x % viewWidth;
                int bgDstY = bgClipY;
                int bgWidth = viewWidth;
                int bgHeight = viewHeight;
                // Horizontal move: the exposed band is |x - cameraX| wide. It lies right of the
                // old view when moving right, or starts at x when moving left. With viewWidth 176,
                // a move from 100 to 108 draws map x 276 to 284 at buffer x 100, which is also 276
                // % 176.
                int bgWidth1 = UiUtil.absValue(x - cameraX);
                if (x < cameraX) {
                    bgClipX = bgDstX;
                }
                int x1, y1;
                if (x > cameraX) {
                    x1 = cameraX + viewWidth;
                    y1 = cameraY;
                } else {
                    x1 = x;
                    y1 = cameraY;
                }
                int x2 = bgClipX;
                int y2 = bgDstY;
                int width = bgWidth1;
                int height = bgHeight;
                map.drawMapTiles(MainCanvas.columnStripGraphics, x1, y1, width, height);
                UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[0], x2, y2, 0, 0, width, (bgHeight - (cameraY % bgHeight)), 0);
                UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[0], x2, 0, 0, (bgHeight - (cameraY % bgHeight)), width, cameraY % bgHeight, 0);
                if ((x2 < bgWidth) && (x2 + tileHalfWidth > bgWidth)) {
                    x2 -= bgWidth;
                    UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[0], x2, y2, 0, 0, width, (bgHeight - (cameraY % bgHeight)), 0);
                    UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[0], x2, 0, 0, (bgHeight - (cameraY % bgHeight)), width, cameraY % bgHeight, 0);
                }
                // cameraX is updated before the vertical case, so the row band below uses the new
                // x.
                cameraX = x;
            }
            if (y != cameraY) {
                int bgClipX = cameraX % viewWidth;
                int bgClipY = cameraY % viewHeight;
                int bgDstX = bgClipX;
                int bgDstY = y % viewHeight;
                int bgWidth = viewWidth;
                int bgHeight = viewHeight;
                // Vertical move: the same steps for a band |y - cameraY| high, drawn into
                // rowStripGraphics and copied from stripImages[1], split in two where it wraps
                // horizontally.
                int bgHeight1 = UiUtil.absValue(y - cameraY);
                if (y < cameraY) {
                    bgClipY = bgDstY;
                }
                int x1, y1;
                if (y > cameraY) {
                    x1 = cameraX;
                    y1 = cameraY + viewHeight;
                } else {
                    x1 = cameraX;
                    y1 = y;
                }
                int x2 = bgDstX;
                int y2 = bgClipY;
                int width = bgWidth;
                int height = bgHeight1;
                map.drawMapTiles(MainCanvas.rowStripGraphics, x1, y1, width, height);
                UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[1], x2, y2, 0, 0, (bgWidth - (cameraX % bgWidth)), height, 0);
                UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[1], 0, y2, (bgWidth - (cameraX % bgWidth)), 0, cameraX % bgWidth, height, 0);
                if ((y2 < bgHeight) && (y2 + tileHalfHeight > bgHeight)) {
                    y2 -= bgHeight;
                    UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[1], x2, y2, 0, 0, (bgWidth - (cameraX % bgWidth)), height, 0);
                    UiUtil.drawRotatedImage(graphics, MainCanvas.stripImages[1], 0, y2, (bgWidth - (cameraX % bgWidth)), 0, cameraX % bgWidth, height, 0);
                }
            }
        }
        // The clip is reset to the buffer, and the position is stored for the next call's
        // comparison.
        graphics.setClip(0, 0, viewWidth, viewHeight);
        cameraX = x;
        cameraY = y;
    }

    /**
     * Copies the wrap-around buffer img to the screen in four pieces, so that buffer point (x2 %
     * viewWidth, y2 % viewHeight) ends up at the top left. With viewWidth 176 and x2 300, buffer
     * columns 124 to 175 go to screen 0 to 51 and columns 0 to 123 go to 52 to 175; rows are split
     * the same way.
     */
    static final void drawTiledImage(Graphics graphics, Image img, int x1, int y1, int x2, int y2) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        int dstX = x2 % viewWidth;
        int dstY = y2 % viewHeight;
        int width = viewWidth - dstX;
        int height = viewHeight - dstY;
        int dstW = width;
        int dstH = height;
        int srcX = viewWidth - width;
        int srcY = viewHeight - height;
        UiUtil.drawRotatedImage(graphics, img, 0, 0, dstX, dstY, dstW, dstH, 0);
        UiUtil.drawRotatedImage(graphics, img, 0 + dstW, 0, dstX - srcX, dstY, srcX, dstH, 0);
        UiUtil.drawRotatedImage(graphics, img, 0, 0 + dstH, dstX, dstY - srcY, dstW, srcY, 0);
        UiUtil.drawRotatedImage(graphics, img, 0 + dstW, 0 + dstH, dstX - srcX, dstY - srcY, srcX, srcY, 0);
    }
}
