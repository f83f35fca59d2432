/*
 * Checks the game's packed resources by calling its own loaders by name through one GameDriver,
 * started once for the class, and then reading the tables the loaders fill. Every loader call goes
 * through load, which holds the canvas lock so painting cannot interleave with a load. One test
 * walks each resource id range through its loader and then takes each of 12 locations through the
 * level steps. One compares every pack entry with the raw bytes at the offset and length its table
 * gives. One feeds a small hand-made block map through the map expansion.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource files, read through the game's own loaders in the running game. */
public class ResourcesTest {
    /**
     * Shared by all tests and settled once in start, so game state left by one test is still there
     * for the next.
     */
    private static GameDriver d;

    @BeforeClass
    public static void start() {
        d = GameDriver.start().settle();
    }

    /**
     * Reads element i of the int array held in the game field named table; a field of any other
     * type fails the cast.
     */
    private static int at(String table, int i) {
        return ((int[]) d.get(table))[i];
    }

    /** Calls a loader under GameCanvas's lock (MicroEmulator may still paint the canvas). */
    private static Object load(String loader, Object... args) {
        synchronized (GameDriver.get(d.canvas, "lock")) {
            return d.call(loader, args);
        }
    }

    @Test
    public void everyResourceIdLoadsThroughItsLoader() {
        // Ids 0-17 are images: the slot from ensureImageSlot indexes imageData, whose entry at the
        // slot must be the PNG signature and whose entries 82 and 164 further on must both be
        // positive.
        for (int id = 0; id <= 17; id++) {
            int slot = (Integer) load("ensureImageSlot", id);
            assertEquals("image " + id + " is a PNG", 0x89504E47, at("imageData", slot));
            assertTrue("image " + id + " decoded", at("imageData", 82 + slot) > 0 && at("imageData", 164 + slot) > 0);
        }
        // Ids 18-22 are layers, checked the same way in layerInfo at the layer and at 15 and 20
        // past it.
        for (int id = 18; id <= 22; id++) {
            int layer = (Integer) load("ensureLayer", id);
            assertEquals("layer " + id, 0x89504E47, at("layerInfo", layer));
            assertTrue("layer " + id + " cells", at("layerInfo", 15 + layer) > 0 && at("layerInfo", 20 + layer) > 0);
        }
        // Ids 23-81 are sprites: each must carry the fixed tag in spriteInfo and point through
        // spriteSheetIds at an image slot that already holds a PNG.
        for (int id = 23; id <= 81; id++) {
            int sprite = (Integer) load("ensureSprite", id), sheet = at("spriteSheetIds", sprite);
            assertEquals("sprite " + id, 0x54535052, at("spriteInfo", sprite));
            assertTrue("sprite " + id + " sheet", sheet >= 0 && at("imageData", sheet) == 0x89504E47);
        }
        for (int id = 82; id <= 119; id++) {
            short[] shorts = ((short[][]) d.get("sequenceShorts"))[(Integer) load("ensureSequence", id)];
            assertTrue("sequence " + id, shorts != null && shorts.length > 0);
        }
        for (int id = 120; id <= 152; id++) {
            assertTrue("tilemap " + id, at("tilemapInfo", 132 + (Integer) load("ensureTilemap", id)) > 0);
        }
        assertEquals("font", -1, at("fontData", (Integer) load("ensureFont", 153)));
        // Ids 185-188 are sounds: each must be typed 1 in soundTypes and must have a player
        // created.
        for (int id = 185; id <= 188; id++) {
            int sound = (Integer) load("ensureSound", id);
            assertEquals("sound " + id + " is MIDI", 1, ((byte[]) d.get("soundTypes"))[sound]);
            assertNotNull("sound " + id + " player", ((Object[]) d.get("players"))[sound]);
        }
        // Each location ORs in its theme and background bits, so 31 means both themes and all
        // three backgrounds turned up across the 12 levels; for example, theme 1 with background 2
        // adds 2 | 16.
        int used = 0;
        for (int level = 0; level < 12; level++) {
            used |= loadLocation(level);
        }
        assertEquals("both block sets and tile animations, all three strips read", 31, used);
    }

    /**
     * Ids 154-184: loadLevelStep steps 0-4 (as loadLevelAssets queues them); they swallow exceptions,
     * so the state is checked after each. Returns bit theme | bit 2 + background (strip read).
     */
    private static int loadLocation(int level) {
        String at = "location " + level + ": ";
        d.set("levelNumber", level);
        // Nulling these first means a step that fails silently leaves null for the asserts to
        // catch, rather than data from the previous location.
        for (String field : new String[] {"mapCells", "mapBlocks", "script", "levelObjectTypes", "backgroundTiles",
                "tileAnimData", "tileAnimSequences"}) {
            d.set(field, null);
        }
        load("loadLevelStep", 0);
        int theme = (Integer) d.get("mapTheme"), background = (Integer) d.get("backgroundIndex");
        // Taken from the header size before step 1 expands the map, so it must equal the length of
        // the block map.
        int blocks = (Integer) d.get("mapWidth") * (Integer) d.get("mapHeight");
        byte[] map = (byte[]) d.get("mapBlocks");
        assertTrue(at + "header and block map", blocks > 0 && map != null && map.length == blocks);
        assertTrue(at + "theme and background", theme <= 1 && background >= -1 && background <= 2);
        load("loadLevelStep", 1);
        // Read again because step 1 replaces the size in blocks with the size in cells.
        int width = (Integer) d.get("mapWidth"), height = (Integer) d.get("mapHeight");
        byte[] cells = (byte[]) d.get("mapCells");
        assertTrue(at + "map expanded to cells", cells != null && cells.length == width * height);
        assertTrue(at + "at least 11 cells high", height >= 11);
        load("loadLevelStep", 2);
        byte[] types = (byte[]) d.get("levelObjectTypes");
        assertTrue(at + "object types", types != null && types.length > 0);
        byte[] script = (byte[]) d.get("script");
        assertTrue(at + "script", script != null && script.length > 0 && (Integer) d.get("scriptCount") > 0);
        load("loadLevelStep", 3);
        // A background of -1 has no strip, so step 3 is checked only when there is one.
        if (background >= 0) {
            byte[] strip = (byte[]) d.get("backgroundTiles");
            assertTrue(at + "strip order", strip != null && strip.length > 0);
        }
        load("loadLevelStep", 4);
        byte[] anim = (byte[]) d.get("tileAnimData");
        byte[][] frames = (byte[][]) d.get("tileAnimSequences");
        // tileAnimData holds three bytes for each animation sequence.
        assertTrue(at + "tile animations", anim != null && frames != null && anim.length == 3 * frames.length);
        // Theme 0 or 1 sets bit 0 or 1, background 0-2 sets bit 2, 3 or 4, and -1 sets nothing.
        return 1 << theme | (background >= 0 ? 4 << background : 0);
    }

    /** readResourcePart gives exactly the bytes at the table's offset and length, for every entry of /a-/d. */
    @Test
    public void packEntryIsTheBytesAtItsOffsetAndLength() throws Exception {
        for (String pack : new String[] {"/a", "/b", "/c", "/d"}) {
            byte[] file = read(d.game.getResourceAsStream(pack));
            // The table ends where the first data begins.
            int entries = 0;
            // Entries are 4 bytes each, a 16-bit offset and then a length, and the smallest offset
            // seen so far bounds the table; for example, a first offset of 12 stops the scan after
            // 3 entries.
            for (int end = file.length; 4 * entries < end; entries++) {
                end = Math.min(end, u16(file, 4 * entries));
            }
            for (int k = 0; k < entries; k++) {
                int offset = u16(file, 4 * k), length = u16(file, 4 * k + 2);
                // Checked before copyOfRange, which pads with zeros past the end rather than
                // failing.
                assertTrue(pack + ":" + k + " inside the file", offset + length <= file.length);
                assertArrayEquals(pack + ":" + k, Arrays.copyOfRange(file, offset, offset + length),
                        (byte[]) load("readResourcePart", pack, k));
            }
            assertTrue(pack + " has entries", entries > 0);
        }
    }

    /**
     * Big-endian unsigned 16 bits: bytes 0x01, 0x2C give 300.
     */
    private static int u16(byte[] b, int i) {
        return (b[i] & 255) << 8 | b[i + 1] & 255;
    }

    /**
     * Reads the stream a byte at a time until -1, then closes it.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            out.write(c);
        }
        in.close();
        return out.toByteArray();
    }

    /** A 3x2 block map over a set of two 2x3 blocks expands row-major into 6x6 cells; block 0 stays empty. */
    @Test
    public void blockSetExpandsIntoTheMap() {
        // The six bytes handed to loadBody are this 3x2 block map, row by row.
        d.set("mapWidth", 3);
        d.set("mapHeight", 2);
        load("loadBody", new DataInputStream(new ByteArrayInputStream(new byte[] {1, 0, 2, 2, 1, 0})));
        // After the 4-byte header come the two blocks, 6 cells each. Tracing block-map row 1 0 2:
        // block 1 gives 1, 2, block 0 leaves 0, 0, and block 2 gives 7, 8.
        load("expandBlockMap", new DataInputStream(new ByteArrayInputStream(new byte[] {2, 2, 3, 1,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -1})));
        assertArrayEquals(new byte[] {
                1, 2, 0, 0, 7, 8,
                3, 4, 0, 0, 9, 10,
                5, 6, 0, 0, 11, -1,
                7, 8, 1, 2, 0, 0,
                9, 10, 3, 4, 0, 0,
                11, -1, 5, 6, 0, 0}, (byte[]) d.get("mapCells"));
        // The size becomes cells: 3 blocks of width 2 and 2 blocks of height 3 make 6 x 6.
        assertEquals(6, d.get("mapWidth"));
        assertEquals(6, d.get("mapHeight"));
        assertEquals("tile layer 1 is layer 22", 22, d.get("mapTileLayer"));
        assertNull("the block map is let go", d.get("mapBlocks"));
    }
}
