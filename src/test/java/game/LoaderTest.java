/*
 * Calls the map, path and resource loaders directly by reflection and checks what they build. The
 * first level's map gives the road layout that each level's paths must follow. The other tests
 * feed small hand-made byte streams to the attribute grid and sprite loaders, and fill and trim
 * the resource cache.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The loaders, called while the host keeps the game paused so that the frame loop stays out. */
public class LoaderTest {
    /**
     * The colours the render test expects on road and ground cells, compared without alpha.
     */
    private static final int ROAD = 0x909090;
    private static final int GROUND = 0x3C8C3C;

    @BeforeClass
    public static void startPaused() throws Exception {
        Emulator.startPaused();
    }

    private static Object loadMap(int level) throws Exception {
        // tileIds is indexed from 0, so level 0 here is the game's level 1.
        short id = ((short[]) Emulator.get("game.ScriptEngine", "tileIds"))[level];
        return Emulator.invoke(Emulator.cls("game.ScriptEngine"), "loadElement", id);
    }

    /** A stream that hands out one byte a read, as a slow source may. */
    private static DataInputStream trickle(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Caps each bulk read at one byte; the single-byte read is left as it is.
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void everyLevelMapComesFromTheMapFileAndScrollsThroughTheBuffer() throws Exception {
        for (int level = 0; level < 12; level++) {
            assertNotNull("map of level " + (level + 1), loadMap(level));
        }
        Object map = loadMap(0);
        // 384 by 448 pixels is 12 columns by 14 rows of 32 pixels, which matches the flags below.
        assertEquals(384, Emulator.get("game.element.TileMap", "mapWidth"));
        assertEquals(448, Emulator.get("game.element.TileMap", "mapHeight"));
        byte[][] flags = (byte[][]) Emulator.get(map, "blockFlags");
        assertEquals(14, flags.length);
        assertEquals(12, flags[0].length);
        // Flags are indexed [row][column]; 1 marks ground, 0 road or water.
        assertEquals("ground", 1, flags[0][0]);
        assertEquals("road", 0, flags[0][2]);
        assertEquals("water", 0, flags[11][2]);

        Image screen = Image.createImage(240, 320);
        Emulator.invoke(map, "render", screen.getGraphics());
        assertEquals(GROUND, pixel(screen, 16, 16));
        assertEquals(ROAD, pixel(screen, 80, 16));
        // One chunk a frame, so only the strips that scroll in are drawn anew.
        for (int step = 1; step <= 5; step++) {
            // The camera stops at 144 and 128, the map size less the 240 by 320 screen.
            Emulator.set("game.element.TileMap", "cameraX", Math.min(144, step * 32));
            Emulator.set("game.element.TileMap", "cameraY", Math.min(128, step * 32));
            Emulator.invoke(map, "render", screen.getGraphics());
        }
        // The cell at column 8, row 13 sits at screen point 8*32+16-144 = 128, 13*32+16-128 = 304.
        assertEquals(ROAD, pixel(screen, 8 * 32 + 16 - 144, 13 * 32 + 16 - 128));
        assertEquals(GROUND, pixel(screen, 11 * 32 + 16 - 144, 13 * 32 + 16 - 128));
        assertEquals(ROAD, pixel(screen, 4 * 32 + 16 - 144, 9 * 32 + 16 - 128));
    }

    @Test
    public void everyLevelPathLeadsAlongTheRoadToALeaf() throws Exception {
        byte[][] flags = (byte[][]) Emulator.get(loadMap(0), "blockFlags");
        Class<?> engine = Emulator.cls("game.ScriptEngine");
        Vector<?> pickups = (Vector<?>) Emulator.get("game.ScriptEngine", "pickupList");
        int previous = 0;
        for (int level = 0; level < 12; level++) {
            // Cleared each level so that pickups holds only that level's wave list.
            pickups.removeAllElements();
            Emulator.invoke(engine, "loadLevel", level);
            // mapNodes and randomPool are read after loadLevel has set them for this level.
            Object[] nodes = (Object[]) Emulator.get("game.ScriptEngine", "mapNodes");
            byte[] pool = (byte[]) Emulator.get("game.ScriptEngine", "randomPool");
            assertTrue(pool.length > 0);
            boolean fork = false;
            for (byte start : pool) {
                fork |= walk(nodes[start], flags, engine);
            }
            assertTrue("a fork on level " + (level + 1), fork);
            // Each level must have at least as many wave entries as the one before.
            assertTrue("more enemies on level " + (level + 1), pickups.size() >= previous && pickups.size() > 0);
            assertEquals("0", pickups.elementAt(0));
            previous = pickups.size();
        }
    }

    @Test
    public void attributeCellsKeepTheirTwoBitValues() throws Exception {
        Object grid = Emulator.newInstance("res.mapLayer.AttributeGrid");
        // width, height, one row of four cells, then the cells 3, 2, 1, 0 packed in one byte
        Emulator.invoke(grid, "load", new DataInputStream(new ByteArrayInputStream(new byte[] {0, 4, 0, 1, 0, 1, 0, 4, (byte) 0xE4})));
        // 0xE4 is 11 10 01 00 in binary, read from the high bits first as 3, 2, 1, 0.
        assertArrayEquals(new byte[] {3, 2, 1, 0}, ((byte[][]) Emulator.get(grid, "cells"))[0]);
    }

    @Test
    public void blocksAreReadWholeFromAStreamThatDeliversThemInPieces() throws Exception {
        Object sprite = Emulator.newInstance("res.Sprite", 1);
        // width 4, height 4, no frames, the type byte, then three bytes of image chunks
        Emulator.invoke(sprite, "load", trickle(new byte[] {0, 4, 0, 4, 0, 1, 0, 0, 0, 3, 7, 8, 9}));
        // The chunk bytes must arrive whole despite the one-byte reads.
        assertArrayEquals(new byte[] {7, 8, 9}, Arrays.copyOfRange((byte[]) Emulator.get(sprite, "data"), 8, 11));
        // the same with one header part and no frame parts
        Emulator.invoke(sprite, "readParts", trickle(new byte[] {0, 4, 0, 4, 0, 1, 1, 0, 0, 0, 3, 7, 8, 9, 0}));
        assertArrayEquals(new byte[] {7, 8, 9}, ((byte[][]) Emulator.get(sprite, "headerParts"))[0]);
    }

    @Test
    public void trimmingTheCacheDropsEveryEntry() throws Exception {
        Class<?> cache = Emulator.cls("res.ResourceCache");
        for (int id : new int[] {192, 29, 234, 46}) {
            assertNotNull(Emulator.invoke(cache, "acquire", id, true));
        }
        Emulator.invoke(cache, "trimCache");
        // trimCache must leave no key in the LRU list.
        assertEquals(0, ((Vector<?>) Emulator.get("res.ResourceCache", "lruKeys")).size());
    }

    /** Follows every branch; each step keeps to one row or column of road. Returns whether it forks. */
    private static boolean walk(Object node, byte[][] flags, Class<?> engine) throws Exception {
        // A node's kind and level fields hold its column and row.
        int col = (Byte) Emulator.get(node, "kind");
        int row = (Byte) Emulator.get(node, "level");
        assertEquals("road at " + col + "," + row, 0, flags[row][col]);
        Object[] children = (Object[]) Emulator.get(node, "children");
        if (children.length == 0) {
            // A leaf has no child for pickRandomChild to return.
            assertNull(Emulator.invoke(engine, "pickRandomChild", node));
            return false;
        }
        boolean fork = children.length > 1;
        for (Object child : children) {
            int childCol = (Byte) Emulator.get(child, "kind");
            int childRow = (Byte) Emulator.get(child, "level");
            assertTrue("a straight step", childCol == col || childRow == row);
            // Checks every cell between parent and child, both ends included, so a step cannot
            // cross ground.
            for (int c = Math.min(col, childCol); c <= Math.max(col, childCol); c++) {
                for (int r = Math.min(row, childRow); r <= Math.max(row, childRow); r++) {
                    assertEquals("road at " + c + "," + r, 0, flags[r][c]);
                }
            }
            fork |= walk(child, flags, engine);
        }
        return fork;
    }
}
