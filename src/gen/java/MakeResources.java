/*
 * MakeResources: writes SwordsOfFury's resource files /a /b /c /d (packed) and /e /f (whole) into
 * the directory given as the first argument. Maven runs it once the game is compiled, with the
 * game's classes on the class path, so the id table comes from the game itself:
 *     java -classpath target/classes:<MIDP classes> src/gen/java/MakeResources.java target/classes
 *
 * Everything is a blank placeholder in the formats the game's loaders read (see RESOURCES.md):
 * flat-colour PNG images, "TSPR" sprites whose sheets are plain rectangles, tilemaps and sequences
 * that give the actor animations Actor plays (fixed by the contract between Actor and this file),
 * the twelve locations (header, block map, object types, script), the two themes' block sets and
 * tile animations, the background strip orders and a silent MIDI file for the music.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

public class MakeResources {

    /** The game's resourcePaths table (SwordsOfFury's static block): id to file or pack entry. */
    static final String[] PATHS = gamePaths();

    /** The data of each resource id; id 153 (the font, path "") stays empty. */
    static final byte[][] DATA = new byte[PATHS.length][];

    // ---------------------------------------------------------------- colours

    static final int HERO0 = 0x3060E0, HERO1 = 0x20A070;
    /** Enemy type 0-23 colours, by family: beastmen brown, priest crimson, undead pale, draconoids
     * green, forest folk olive, dark ones purple, winged gold-white. */
    static final int[] ENEMY_COLOUR = {0xA05020, 0xD8D8B0, 0xB86830, 0xC02040, 0x90A070, 0x9098C8,
            0x408030, 0x306820, 0x707020, 0x888030, 0x585810, 0x50A050, 0xC0C090, 0x503070, 0x7030A0,
            0xE0D080, 0xD0C070, 0xF0E0A0, 0xFFF0C0, 0x6070A0, 0xC0B060, 0xF8F8E0, 0x902030, 0x402050};
    /** Portrait cell colours: 0-1 the heroes, 2 undead, 3 dark ones, 4 forest folk, 5 draconoids,
     * 6 winged, 7 beastmen, 8 blood priests. */
    static final int[] PORTRAIT_COLOUR = {HERO0, HERO1, 0xD8D8B0, 0x7030A0, 0x707020, 0x408030, 0xE0D080,
            0xA05020, 0xC02040};

    // ---------------------------------------------------------------- byte output

    /** A byte buffer with big-endian writers. */
    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            if (v < -128 || v > 255) {
                throw new IllegalArgumentException("byte out of range: " + v);
            }
            write(v);
            return this;
        }

        Out u16(int v) {
            if (v < 0 || v > 65535) {
                throw new IllegalArgumentException("u16 out of range: " + v);
            }
            write(v >> 8);
            write(v);
            return this;
        }

        Out i32(int v) {
            write(v >>> 24);
            write(v >>> 16);
            write(v >>> 8);
            write(v);
            return this;
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    // ---------------------------------------------------------------- images

    /**
     * A PNG of cells cellW x cellH, cols cells a row, row-major. Each cell is {colour} for a cell
     * filled with one colour, or groups of five ints {colour, x, y, w, h, ...} for rectangles on a
     * transparent cell.
     */
    static byte[] image(int cellW, int cellH, int cols, int[]... cells) {
        int rows = (cells.length + cols - 1) / cols;
        BufferedImage img = new BufferedImage(cellW * cols, cellH * rows, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < cells.length; i++) {
            int left = i % cols * cellW;
            int top = i / cols * cellH;
            int[] c = cells[i];
            if (c.length == 1) {
                c = new int[]{c[0], 0, 0, cellW, cellH};
            }
            for (int r = 0; r + 4 < c.length; r += 5) {
                for (int y = c[r + 2]; y < c[r + 2] + c[r + 4]; y++) {
                    for (int x = c[r + 1]; x < c[r + 1] + c[r + 3]; x++) {
                        img.setRGB(left + x, top + y, 0xFF000000 | c[r]);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    /** A plain one-colour PNG. */
    static byte[] png(int w, int h, int colour) {
        return image(w, h, 1, new int[]{colour});
    }

    /** A row of one-colour cells, one colour each. */
    static byte[] cells(int cellW, int cellH, int cols, int... colours) {
        int[][] c = new int[colours.length][];
        for (int i = 0; i < colours.length; i++) {
            c[i] = new int[]{colours[i]};
        }
        return image(cellW, cellH, cols, c);
    }

    static void images() {
        DATA[0] = png(100, 60, 0x802020);                              // splash logo
        DATA[1] = png(120, 42, 0xD0A030);                              // menu logo
        DATA[2] = cells(32, 112, 5, 0x8090B0, 0x7888A8, 0x8090B0, 0x7080A0, 0x8898B8); // strip 0: mountain sky
        DATA[3] = cells(32, 112, 5, 0x303050, 0x282848, 0x303050, 0x383858, 0x282840); // strip 1: night
        DATA[4] = cells(32, 112, 5, 0x305030, 0x284828, 0x305830, 0x204020, 0x305030); // strip 2: woods
        DATA[5] = png(44, 14, 0x604020);                               // menu bottom strip
        DATA[6] = png(7, 5, 0xE0C080);                                 // scroll bar knob
        DATA[7] = cells(8, 8, 2, 0xD0A030, 0xD0A030);                  // two arrows
        DATA[8] = png(48, 12, 0x808080);                               // pedestal
        DATA[9] = cells(24, 48, 2, 0x704020, 0x603818);                // doors, two halves
        // Bar frames (top half hero, bottom half enemy), clear of the power icon at the top centre.
        DATA[10] = image(54, 14, 1, new int[]{0x303030}, new int[]{0x403030});
        DATA[11] = image(34, 3, 1, new int[]{0x401010}, new int[]{0x101040}, new int[]{0xE02020},
                new int[]{0x2040E0});                                  // hero bars
        DATA[12] = image(34, 3, 1, new int[]{0x202020}, new int[]{0xE02020}, new int[]{0xE08020},
                new int[]{0xE0E020}, new int[]{0x20C020}, new int[]{0xA020E0}); // enemy bar segments
        DATA[13] = cells(16, 16, 2, 0xF0E020, 0x807010);               // go arrow, two blink cells
        DATA[14] = cells(16, 16, 9, PORTRAIT_COLOUR);                  // portraits
        DATA[15] = cells(14, 14, 10, 0xE04040, 0xE0A040, 0xE0E040, 0xC02020, 0x40C0C0, 0x40E040, 0x4040E0,
                0xA040E0, 0xE040A0, 0xC0C0C0);                         // power icons
        DATA[16] = png(71, 6, 0x606060);                               // progress bar (fill 65x2 at 3,2)
        DATA[17] = png(132, 12, 0x3A2818);                             // band along the play screen's bottom
        DATA[18] = cells(24, 10, 4, 0x40A040, 0x4040C0, 0xC0A040, 0xC04040); // soft-key labels
        DATA[19] = cells(10, 10, 2, 0xD0A030, 0xD0A030, 0xD0A030, 0xD0A030); // panel corners
        DATA[20] = cells(9, 8, 4, 0xD0A030, 0xD0A030, 0x806020, 0x806020);   // title caps, bar ends
        DATA[21] = cells(16, 16, 6, tiles(42, THEME0_TILES));          // theme 0 map tiles
        DATA[22] = cells(16, 16, 6, tiles(48, THEME1_TILES));          // theme 1 map tiles
    }

    // ---------------------------------------------------------------- map tiles and themes

    /** Theme 0 (outdoors, layer 21): tiles 1 ground, 2 ground, 3 ground edge, 4 rock, 5 trunk or
     * post, 6 foliage, 7-9 the three frames of the animated stream. */
    static final int[] THEME0_TILES = {0x6A5030, 0x5E4628, 0x8A7048, 0x707070, 0x503018, 0x206020,
            0x2050C0, 0x3070E0, 0x5090F0};
    /** Theme 1 (indoors, layer 22): tiles 1 floor, 2 floor, 3 floor edge, 4 wall, 5 wall, 6 pillar,
     * 7 ceiling, 8-10 the three frames of the animated torch. */
    static final int[] THEME1_TILES = {0x505058, 0x46464E, 0x6A6A72, 0x38302C, 0x403630, 0x787068,
            0x181414, 0xF08020, 0xF0C030, 0xC04010};

    /** The colours of a layer's count tiles: the listed ones first, the rest like tile 1. */
    static int[] tiles(int count, int[] listed) {
        int[] c = new int[count];
        for (int i = 0; i < count; i++) {
            c[i] = i < listed.length ? listed[i] : listed[0];
        }
        return c;
    }

    /** Blocks are map columns 1 cell wide and 11 high (176 px), top row first; 0 is empty (the
     * background strip shows), negative cells are animated tiles. */
    static final int[][] THEME0_BLOCKS = {
            {0, 0, 0, 0, 0, 0, 3, 1, 2, 1, 2},     // 1 ground
            {0, 0, 0, 0, 0, 0, 3, 2, 1, 2, 1},     // 2 ground
            {0, 0, 6, 6, 5, 5, 5, 1, 2, 1, 2},     // 3 tree
            {0, 0, 0, 0, 4, 4, 4, 2, 1, 2, 1},     // 4 rock
            {0, 0, 0, 0, 0, 0, -1, 1, 2, 1, 2}};   // 5 stream (animated tile -1)
    static final int[][] THEME1_BLOCKS = {
            {7, 4, 4, 4, 4, 4, 3, 1, 2, 1, 2},     // 1 wall
            {7, 5, 4, 5, 4, 5, 3, 2, 1, 2, 1},     // 2 wall
            {7, 6, 6, 6, 6, 6, 6, 1, 2, 1, 2},     // 3 pillar
            {7, 4, 4, -1, 4, 4, 3, 1, 2, 1, 2},    // 4 torch (animated tile -1)
            {7, 5, 4, -2, 4, 5, 3, 2, 1, 2, 1}};   // 5 torch (animated tile -2)

    /** Block set: count, block width 1, height 11, tile layer, then the cells. */
    static byte[] blockSet(int layer, int[][] blocks) {
        Out o = new Out().u8(blocks.length).u8(1).u8(11).u8(layer);
        for (int[] block : blocks) {
            for (int cell : block) {
                o.u8(cell);
            }
        }
        return o.toByteArray();
    }

    /** Tile animations: each {frame count, ticks per frame, static tiles...}. */
    static byte[] tileAnimations(int[]... anims) {
        Out o = new Out().u8(anims.length);
        for (int[] a : anims) {
            o.u8(a[0]).u8(0).u8(a[1]);
        }
        for (int[] a : anims) {
            for (int k = 0; k < a[0]; k++) {
                o.u8(a[2 + k]);
            }
        }
        return o.toByteArray();
    }

    static void themes() {
        DATA[178] = blockSet(0, THEME0_BLOCKS);
        DATA[179] = blockSet(1, THEME1_BLOCKS);
        DATA[183] = tileAnimations(new int[]{3, 4, 7, 8, 9});                 // stream
        DATA[184] = tileAnimations(new int[]{3, 2, 8, 9, 10}, new int[]{3, 3, 9, 10, 8}); // two torches
        // Background strip orders: strip tile numbers 0-4, looped.
        DATA[180] = new Out().u8(8).bytes(new byte[]{0, 1, 2, 3, 4, 2, 1, 3}).toByteArray();
        DATA[181] = new Out().u8(5).bytes(new byte[]{0, 1, 2, 3, 4}).toByteArray();
        DATA[182] = new Out().u8(6).bytes(new byte[]{0, 2, 1, 4, 3, 1}).toByteArray();
    }

    // ---------------------------------------------------------------- sprites

    /** A "TSPR" sprite: frames of w x h (see image() for the frame format), one transform (0). */
    static byte[] sprite(int w, int h, int[]... frames) {
        byte[] sheet = image(w, h, frames.length, frames);
        return new Out().i32(0x54535052).u16(frames.length).i32(0).u16(1).i32(0).i32(0).u16(w).u16(h)
                .i32(sheet.length).bytes(sheet).toByteArray();
    }

    /** n frames of one colour: a centred square growing from 4 pixels to the cell, then smaller. */
    static int[][] burst(int size, int n, int colour) {
        int[][] f = new int[n][];
        for (int k = 0; k < n; k++) {
            int s = k < n - 1 ? 4 + (size - 4) * k / (n - 2) : size / 2;
            f[k] = new int[]{colour, (size - s) / 2, (size - s) / 2, s, s};
        }
        return f;
    }

    /** Four frames of an outline around a w x h box, two pixels thick, moving in and out. */
    static int[][] aura(int w, int h, int colour) {
        int[][] f = new int[4][];
        for (int k = 0; k < 4; k++) {
            int d = k == 3 ? 1 : k;
            f[k] = new int[]{colour, d, d, w - 2 * d, 2, colour, d, h - 2 - d, w - 2 * d, 2,
                    colour, d, d, 2, h - 2 * d, colour, w - 2 - d, d, 2, h - 2 * d};
        }
        return f;
    }

    /** Obstacle frames 16 x 24: whole, then broken (a low heap). */
    static byte[] obstacle(int colour) {
        return sprite(16, 24, new int[]{colour, 1, 2, 14, 22}, new int[]{colour, 0, 16, 16, 8});
    }

    /** Sprites Actor and the game draw directly (contract "Sprites Actor draws"). */
    static void plainSprites() {
        DATA[27] = sprite(16, 6, new int[]{0x202020});                 // shadow under every actor
        DATA[59] = sprite(24, 6, new int[]{0x202020});                 // hero-select figure shadow
        DATA[60] = sprite(12, 8, new int[]{0x40E0F0, 0, 2, 12, 4}, new int[]{0xA0F0FF, 0, 1, 12, 6}); // bolt
        DATA[61] = sprite(12, 4, new int[]{0x806040, 0, 1, 12, 2}, new int[]{0x806040, 0, 1, 12, 2, 0xC0C0C0,
                10, 0, 2, 4});                                         // arrow
        DATA[62] = sprite(10, 10, new int[]{0xF06010, 1, 1, 8, 8}, new int[]{0xF0A020, 0, 0, 10, 10}); // fireball
        int[][] wave = new int[4][];
        for (int k = 0; k < 4; k++) {
            int h = 12 + 4 * k;
            wave[k] = new int[]{k % 2 == 0 ? 0xF04010 : 0xF08020, 2, 24 - h, 12, h};
        }
        DATA[63] = sprite(16, 24, wave);                               // fire wave
        DATA[64] = sprite(16, 16, burst(16, 4, 0xF0F040));             // stun stars
        DATA[65] = sprite(16, 16, burst(16, 4, 0xF05010));             // inferno flame
        DATA[66] = sprite(32, 40, aura(32, 40, 0xE0E0E0));             // cocoon
        DATA[67] = sprite(32, 40, aura(32, 40, 0xF03020));             // wrath aura
        DATA[68] = sprite(32, 40, aura(32, 40, 0x30C0F0));             // scales aura
        // Pickups: 0-2 health small/medium/large, 3-5 mana, 6-9 coins, jewel, chalice, chest.
        int[] pick = {0xE04040, 0xE02020, 0xB00000, 0x6080F0, 0x4060E0, 0x2030B0, 0xE0C040, 0x40E0C0,
                0xD0A030, 0x906020};
        int[][] pickups = new int[10][];
        for (int k = 0; k < 10; k++) {
            int s = k < 6 ? 6 + 2 * (k % 3) : 8 + (k - 6);
            pickups[k] = new int[]{pick[k], (12 - s) / 2, 12 - s, s, s};
        }
        DATA[71] = sprite(12, 12, pickups);
        DATA[72] = sprite(16, 16, burst(16, 4, 0xF0A0A0));             // heal sparkle
        DATA[73] = sprite(16, 16, burst(16, 4, 0xA0A0F0));             // mana sparkle
        DATA[74] = sprite(16, 16, aura(16, 16, 0xF0F0F0));             // shock ring
        DATA[75] = sprite(16, 16, burst(16, 4, 0xF0F0A0));             // shield flash
        DATA[76] = obstacle(0x8A5A2A);                                 // barrel
        DATA[77] = obstacle(0xB08850);                                 // crate
        DATA[78] = obstacle(0xB05A30);                                 // urn
        int[][] brazier = new int[4][];
        int[] flame = {0xF08020, 0xF0C030, 0xF05010, 0xF0A020};
        for (int k = 0; k < 4; k++) {
            brazier[k] = new int[]{0x606060, 5, 10, 6, 14, 0x606060, 2, 8, 12, 3,
                    flame[k], 3, k % 2, 10, 8 - k % 2};
        }
        DATA[79] = sprite(16, 24, brazier);                            // brazier, animated by 118
        DATA[80] = obstacle(0x7A7A7A);                                 // rock
        DATA[81] = obstacle(0x9A9AA0);                                 // tombstone
    }

    // ---------------------------------------------------------------- actor frames

    static final int BLADE = 25, SHIELD = 26, BOW = 52, ORB = 53, GRAVE = 54, COFFIN = 55;
    /** Effect 0-4 sprites: dust, blocked-blow spark, hit, death puff, fire burst. */
    static final int[] EFFECT_SPRITE = {56, 57, 58, 69, 70};
    /** How each enemy type fights (contract): B blows, M missiles, S spells. */
    static final String STYLE = "BBMSBBBMBMBSMBSBMSBBBSBM";
    /** Enemy types drawn in the bigger 44 x 48 box: death knight, archangel, sentinel, demon. */
    static final String BIG = ",13,18,20,22,";

    /**
     * An actor figure sprite, one cell the size of the actor box W x H, body width bw centred:
     * 0 standing, 1 bobbing, 2 striding, 3 crouching (hurt), 4 fallen, 5 leaning back (wind-up).
     * Returns the six body rectangles, which are also the frames' rect 1.
     */
    static int[][] figureRects(int w, int h) {
        int bw = w / 3;
        int bx = (w - bw) / 2;
        return new int[][]{{bx, 4, bw, h - 4}, {bx, 6, bw, h - 6}, {bx - 2, 6, bw + 4, h - 6},
                {bx, h * 2 / 5, bw + 2, h - h * 2 / 5}, {0, h - 8, w, 8}, {bx - 2, 4, bw, h - 4}};
    }

    static byte[] figure(int w, int h, int colour) {
        int[][] r = figureRects(w, h);
        int[][] f = new int[r.length][];
        for (int k = 0; k < r.length; k++) {
            f[k] = new int[]{colour, r[k][0], r[k][1], r[k][2], r[k][3]};
        }
        return sprite(w, h, f);
    }

    /**
     * A tilemap: box w x h (also countX, countY), the sprite ids of its sets, and per frame its
     * parts ({y, x, sprite frame, set index} each, the first part drawn on top) and its two
     * rectangles (8 values: rect 1 x, y, w, h, rect 2 x, y, w, h).
     */
    static byte[] tilemap(int w, int h, int[] spriteIds, int[][] parts, int[][] rects) {
        Out o = new Out().u8(w).u8(h).u8(spriteIds.length).u8(parts.length);
        for (int id : spriteIds) {
            o.u8(id - 23);
        }
        for (int[] p : parts) {
            o.u8(p.length / 4);
            for (int v : p) {
                o.u8(v);
            }
        }
        o.u8(w).u8(h);
        for (int[] r : rects) {
            for (int v : r) {
                o.u8(v);
            }
        }
        return o.toByteArray();
    }

    /**
     * An actor's tilemap frames, sets {figure, weapon, shield, orb}:
     * 0 stand, 1 bob, 2 stride, 3 wind-up (weapon raised behind), 4 and 5 strike (weapon in front,
     * rect 2 = the strike box from the body's right edge to the box's right edge), 6 hurt,
     * 7 fallen; heroes also 8 shield (rect 2 = a 4-pixel box at the body's right edge) and 9 cast.
     */
    static byte[] actorTilemap(int w, int h, int figure, int weapon, boolean hero) {
        int[][] r = figureRects(w, h);
        int[] body = r[0];
        int front = body[0] + body[2];
        int[] strike = {front, body[1], w - front, body[3]};
        int[] none = {0, 0, 0, 0};
        List<int[]> parts = new ArrayList<>();
        List<int[]> rects = new ArrayList<>();
        parts.add(new int[]{0, 0, 0, 0});
        rects.add(join(r[0], none));
        parts.add(new int[]{0, 0, 1, 0});
        rects.add(join(r[1], none));
        parts.add(new int[]{0, 0, 2, 0});
        rects.add(join(r[2], none));
        parts.add(new int[]{0, 0, 5, 0, 0, r[5][0] - 8, 1, 1});            // wind-up: weapon behind
        rects.add(join(r[5], none));
        parts.add(new int[]{h / 3, front, 0, 1, 0, 0, 0, 0});              // strike: weapon in front
        rects.add(join(body, strike));
        parts.add(new int[]{h / 3 + 6, front, 0, 1, 0, 0, 0, 0});
        rects.add(join(body, strike));
        parts.add(new int[]{0, 0, 3, 0});
        rects.add(join(r[3], none));
        parts.add(new int[]{0, 0, 4, 0});
        rects.add(join(r[4], none));
        if (hero) {
            parts.add(new int[]{8, front, 0, 2, 0, 0, 0, 0});              // shield in front
            rects.add(join(body, new int[]{front, body[1], 4, body[3]}));
            parts.add(new int[]{8, front, 0, 3, 0, 0, 0, 0});              // cast: orb in front
            rects.add(join(body, none));
        }
        int[] sets = hero ? new int[]{figure, weapon, SHIELD, ORB} : new int[]{figure, weapon};
        return tilemap(w, h, sets, parts.toArray(new int[0][]), rects.toArray(new int[0][]));
    }

    static int[] join(int[] a, int[] b) {
        return new int[]{a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]};
    }

    /** A tilemap of frames that each show one frame of one sprite, rectangles all zero. */
    static byte[] spriteFrames(int w, int h, int spriteId, int count) {
        int[][] parts = new int[count][];
        int[][] rects = new int[count][];
        for (int k = 0; k < count; k++) {
            parts[k] = new int[]{0, 0, k, 0};
            rects[k] = new int[8];
        }
        return tilemap(w, h, new int[]{spriteId}, parts, rects);
    }

    /** A sequence: pair i = animation i, value its frame count, pool bytes its frame numbers. */
    static byte[] sequence(int[]... anims) {
        Out pool = new Out();
        Out o = new Out().u16(anims.length);
        int size = 0;
        for (int[] a : anims) {
            size += a.length;
        }
        o.u16(size);
        for (int[] a : anims) {
            o.u16(a.length).u16(pool.size());
            for (int v : a) {
                pool.u8(v);
            }
        }
        return o.bytes(pool.toByteArray()).toByteArray();
    }

    static void actors() {
        // Weapons: frame 0 held in front, frame 1 raised.
        DATA[BLADE] = sprite(12, 12, new int[]{0xD0D0E0, 0, 4, 12, 3}, new int[]{0xD0D0E0, 4, 0, 3, 12});
        DATA[BOW] = sprite(12, 12, new int[]{0x8A5A2A, 0, 0, 3, 12, 0xC0C0C0, 3, 5, 9, 2},
                new int[]{0x8A5A2A, 4, 0, 3, 12});
        DATA[ORB] = sprite(12, 12, new int[]{0xC040F0, 2, 2, 8, 8}, new int[]{0xE080FF, 3, 3, 6, 6});
        DATA[SHIELD] = sprite(4, 24, new int[]{0xA0A0B0});
        // Heroes: sequences 82/83 with IDLE, WALK, STRIKE, SHIELD, HURT, DYING, CAST.
        for (int hero = 0; hero < 2; hero++) {
            DATA[23 + hero] = figure(36, 40, hero == 0 ? HERO0 : HERO1);
            DATA[120 + hero] = actorTilemap(36, 40, 23 + hero, BLADE, true);
            DATA[82 + hero] = sequence(new int[]{0, 0, 1, 1}, new int[]{0, 2, 1, 2}, new int[]{3, 4, 5, 0},
                    new int[]{8}, new int[]{6, 6}, new int[]{6, 6, 7, 7}, new int[]{0, 9, 9, 0});
        }
        // Enemies 0-23: sequences 84+type with IDLE, WALK, STRIKE, HURT, DYING.
        for (int type = 0; type < 24; type++) {
            boolean big = BIG.contains("," + type + ",");
            int w = big ? 44 : 36;
            int h = big ? 48 : 40;
            char style = STYLE.charAt(type);
            int weapon = style == 'B' ? BLADE : style == 'M' ? BOW : ORB;
            DATA[28 + type] = figure(w, h, ENEMY_COLOUR[type]);
            DATA[122 + type] = actorTilemap(w, h, 28 + type, weapon, false);
            DATA[84 + type] = sequence(new int[]{0, 1}, new int[]{0, 2, 1, 2}, new int[]{3, 4, 5, 0},
                    new int[]{6, 6}, new int[]{6, 6, 7, 7});
        }
        // Decorations 0-1 (grave, coffin), 24 x 24: frame 0 closed, 1-4 opening.
        int[][] grave = new int[5][];
        int[][] coffin = new int[5][];
        for (int k = 0; k < 5; k++) {
            grave[k] = k == 0 ? new int[]{0x8A8A90, 4, 2, 16, 22}
                    : new int[]{0x8A8A90, 4, 2 + 4 * k, 16, 22 - 4 * k, 0x5A4028, 0, 20, 24, 4};
            coffin[k] = new int[]{0x6A4020, 2, 14, 20, 10, 0x8A5A30, 2, 12 - 3 * k, 20, 3};
        }
        DATA[GRAVE] = sprite(24, 24, grave);
        DATA[COFFIN] = sprite(24, 24, coffin);
        for (int d = 0; d < 2; d++) {
            DATA[146 + d] = spriteFrames(24, 24, d == 0 ? GRAVE : COFFIN, 5);
            DATA[108 + d] = sequence(new int[]{0}, new int[]{1, 2, 3, 4});
        }
        // Shared effects 0-4 (16 x 16, five frames played once); 112 pair 0 is also the border loop.
        int[] colour = {0xB0A080, 0xF0F0A0, 0xE03030, 0x909090, 0xF07010};
        for (int e = 0; e < 5; e++) {
            DATA[EFFECT_SPRITE[e]] = sprite(16, 16, burst(16, 5, colour[e]));
            DATA[148 + e] = spriteFrames(16, 16, EFFECT_SPRITE[e], 5);
            DATA[110 + e] = sequence(new int[]{0, 1, 2, 3, 4});
        }
        // Sprite animations, pair 0 only, pool bytes = sprite frame numbers.
        DATA[115] = sequence(new int[]{0, 1});                         // hero bolt (sprite 60)
        DATA[116] = sequence(new int[]{0, 1});                         // arrow and fireball (61, 62)
        DATA[117] = sequence(new int[]{0, 1, 2, 3});                   // fire wave (63)
        DATA[118] = sequence(new int[]{0, 1, 2, 3});                   // brazier (79)
        DATA[119] = sequence(new int[]{0, 1, 2, 3});                   // power visuals (64-68)
    }

    // ---------------------------------------------------------------- music

    /** A silent MIDI file: header, one track holding only the end-of-track event. */
    static byte[] silentMidi() {
        return new Out().i32(0x4D546864).i32(6).u16(0).u16(1).u16(96)
                .i32(0x4D54726B).i32(4).u8(0).u8(0xFF).u8(0x2F).u8(0).toByteArray();
    }

    // ---------------------------------------------------------------- locations

    /** Script row markers: TEXT shows the location's next text, WAVE makes the row a wave. */
    static final int TEXT = -1, WAVE = -2;

    /**
     * A location: theme, background strip (-1 none), music, weather (1 rain and lightning), the
     * number of wave enemies at a time, the boss type, the block pattern repeated along the map,
     * and its script rows, one per 128 pixels. A row lists what comes as the stage reaches it,
     * spread across the row: TEXT, enemies 0-23, pickups 60-69, obstacles 70-75, decorations
     * 80-81. A WAVE row is one wave: TEXT in it is shown by the wave (command 104), each enemy
     * comes from a screen edge (103). After the rows, at the map's end, come the last text and
     * the boss.
     */
    record Location(int theme, int background, int music, int weather, int concurrent, int boss,
            int[] blocks, int[][] rows) {
    }

    /** The first text of each location, and one past the last (RESOURCES.md "Location texts"). */
    static final int[] FIRST_TEXT = {0, 6, 12, 18, 23, 28, 33, 38, 44, 47, 51, 56, 63};

    static final Location[] LOCATIONS = {
            // 0 Othara mountains: a few beastmen (0), archers (2) and a priest (3); health pickups.
            // Boss: the blood priest of text 5 (portrait 8) -> 33.
            new Location(0, 0, 0, 0, 2, 33, new int[]{1, 1, 2, 4, 1, 2, 3, 2}, new int[][]{
                    {TEXT, 60, 0},
                    {0, 70, 0},
                    {TEXT, 2, 61},
                    {TEXT, 0, 0},
                    {WAVE, TEXT, 0, 2, 0},
                    {60, 3, 74},
                    {TEXT, 0, 2, 62}}),
            // 1 Haunted cemetery: skeletons (1), zombies (4), ghosts (5), graves that raise
            // skeletons. Boss: text 11's undead (portrait 2) -> 34.
            new Location(0, 1, 1, 1, 2, 34, new int[]{1, 4, 2, 1, 4, 2, 3, 1}, new int[][]{
                    {TEXT, 75, 1},
                    {TEXT, 1, 80, 60},
                    {4, 1, 63},
                    {TEXT, 5, 80, 66},
                    {WAVE, 1, 4, 1, 5},
                    {TEXT, 4, 75, 61},
                    {WAVE, TEXT, 1, 5, 4, 1},
                    {5, 4, 64}}),
            // 2 Forgotten shrine: beastmen (0, 2) and blood priests (3) among urns and braziers.
            // Boss: the horned embodiment of text 17 (portrait 7) -> 30.
            new Location(1, -1, 2, 0, 2, 30, new int[]{1, 2, 4, 1, 3, 2, 5, 1}, new int[][]{
                    {TEXT, 72, 0},
                    {TEXT, 0, 2, 60},
                    {73, 0, 3},
                    {TEXT, 3, 3, 72},
                    {WAVE, 0, 2, 0, 3},
                    {TEXT, 2, 0, 61, 73},
                    {WAVE, TEXT, 0, 0, 2, 3},
                    {0, 3, 67}}),
            // 3 Murghun forest: forest axemen (8), hunters (9), head-hunters (10), draconoids (6).
            // Boss: the head-hunter of text 22 (portrait 4) -> 40.
            new Location(0, 2, 0, 0, 2, 40, new int[]{1, 3, 2, 3, 1, 5, 2, 3}, new int[][]{
                    {TEXT, 71, 8},
                    {8, 9, 60},
                    {TEXT, 6, 6, 74},
                    {8, 9, 61, 68},
                    {TEXT, 8, 10, 71},
                    {WAVE, 8, 9, 6, 8},
                    {TEXT, 10, 9, 62},
                    {8, 6, 10, 65}}),
            // 4 Imperial highway: draconoids (6, 7, 11) and forest folk (8, 9, 10).
            // Boss: the axe-bearing draconoid of text 27 (portrait 5) -> 36.
            new Location(0, 0, 1, 0, 3, 36, new int[]{1, 2, 1, 2, 4, 1, 2, 5}, new int[][]{
                    {TEXT, 70, 6},
                    {TEXT, 6, 7, 60},
                    {7, 11, 71, 63},
                    {TEXT, 10, 8, 6},
                    {WAVE, 6, 7, 6, 11, 7},
                    {9, 11, 70, 61},
                    {TEXT, 10, 6, 7, 64},
                    {WAVE, 11, 6, 7, 10, 6},
                    {7, 11, 69}}),
            // 5 Old necropolis: undead (1, 4, 5, 12), death knights (13), necromancers (14),
            // graves and coffins. Boss: text 32's stranger (portrait 3) -> 43.
            new Location(0, 1, 2, 1, 3, 43, new int[]{1, 4, 2, 4, 1, 3, 2, 4}, new int[][]{
                    {TEXT, 75, 4, 12},
                    {TEXT, 80, 4, 5, 60},
                    {12, 81, 5, 72},
                    {WAVE, TEXT, 4, 5, 12, 4, 1, 5},
                    {13, 12, 61, 75},
                    {14, 80, 4, 66},
                    {TEXT, 13, 5, 12, 62},
                    {WAVE, 12, 13, 4, 14, 5},
                    {5, 13, 64, 81}}),
            // 6 Celestial peak: winged guards (15), archers (16) and mages (17).
            // Boss: text 37's winged speaker (portrait 6) -> 45.
            new Location(0, 2, 0, 0, 3, 45, new int[]{4, 1, 4, 2, 4, 4, 1, 2}, new int[][]{
                    {TEXT, 74, 15},
                    {TEXT, 15, 16, 60},
                    {16, 15, 74, 63},
                    {WAVE, 15, 16, 15, 17},
                    {TEXT, 17, 15, 61},
                    {16, 17, 15, 70, 67},
                    {TEXT, 15, 16, 17, 62},
                    {WAVE, 17, 15, 16, 15, 17, 16},
                    {16, 17, 65}}),
            // 7 Wall: the winged patrols (15, 16, 17), archangels (18), sentinels (20).
            // Boss: Asturiel, the archangel of text 43 (portrait 6) -> 48.
            new Location(0, 0, 1, 0, 3, 48, new int[]{4, 4, 1, 4, 4, 2, 4, 4}, new int[][]{
                    {TEXT, 71, 15},
                    {TEXT, 15, 16, 60},
                    {17, 15, 71, 63},
                    {TEXT, 18, 16, 61},
                    {WAVE, TEXT, 15, 16, 15, 17, 15},
                    {20, 16, 70, 64},
                    {TEXT, 18, 17, 15, 62},
                    {WAVE, 20, 15, 16, 18, 17, 15},
                    {16, 20, 17, 68}}),
            // 8 Fortress of the Seven Winds: winged (16, 17, 18, 20) and light priests (21).
            // Boss: text 46's heaven dweller (portrait 6) -> 47.
            new Location(1, -1, 2, 0, 3, 47, new int[]{1, 3, 2, 4, 1, 3, 2, 5}, new int[][]{
                    {TEXT, 73, 16},
                    {17, 18, 60},
                    {20, 16, 72, 63},
                    {TEXT, 18, 17, 61},
                    {WAVE, 16, 17, 18, 20, 16, 21},
                    {21, 20, 73, 64},
                    {18, 16, 17, 62, 67},
                    {WAVE, 21, 20, 18, 16, 17, 20},
                    {20, 21, 65}}),
            // 9 Crypt: wraiths (19), bone archers (12), death knights (13), necromancers (14),
            // skeletons (1) and coffins. Boss: the angel of death of text 50 (portrait 6) -> 50.
            new Location(1, -1, 0, 1, 3, 50, new int[]{2, 4, 1, 3, 2, 5, 1, 3}, new int[][]{
                    {TEXT, 81, 12},
                    {1, 12, 81, 60},
                    {TEXT, 19, 19, 72},
                    {13, 14, 19, 61},
                    {WAVE, TEXT, 19, 12, 1, 19, 13, 19},
                    {14, 81, 19, 63, 75},
                    {13, 19, 12, 62},
                    {WAVE, 19, 13, 14, 19, 12, 19},
                    {19, 14, 66}}),
            // 10 Ancient battlefield: the winged (18, 20, 21) allied with darkness: wraiths (19),
            // demons (22), dark cultists (23). Boss: the archangel of text 55 (portrait 6) -> 48.
            new Location(0, 1, 1, 0, 4, 48, new int[]{1, 2, 4, 1, 2, 3, 1, 4}, new int[][]{
                    {TEXT, 74, 22},
                    {TEXT, 21, 18, 60},
                    {23, 19, 75, 63},
                    {TEXT, 22, 23, 20, 61},
                    {WAVE, 19, 22, 23, 21, 19, 22},
                    {20, 18, 74, 64},
                    {TEXT, 21, 22, 23, 62},
                    {WAVE, 22, 23, 20, 21, 18, 22, 23},
                    {23, 22, 20, 69}}),
            // 11 The Temple of Oblivion: sentinels (20), light priests (21), archangels (18),
            // demons (22), dark cultists (23). Boss: text 62's speaker (portrait 6) -> 51.
            new Location(1, -1, 2, 0, 4, 51, new int[]{3, 1, 4, 2, 3, 1, 5, 2}, new int[][]{
                    {TEXT, 73, 21},
                    {TEXT, 20, 21, 60},
                    {TEXT, 18, 20, 72, 63},
                    {TEXT, 22, 23, 61},
                    {WAVE, TEXT, 22, 23, 22, 23, 21, 20},
                    {18, 21, 73, 64},
                    {TEXT, 20, 21, 18, 62},
                    {WAVE, 22, 23, 20, 21, 18, 22, 23, 20},
                    {21, 20, 23, 68}}),
    };

    /** Walkable band, world units (16 a pixel): 110 to 160 pixels on the 176-pixel map. */
    static final int MAP_TOP = 1760, MAP_BOTTOM = 2560;
    /** Vertical places in the band (0-128), taken in turn. */
    static final int[] Y_FRACTIONS = {64, 24, 104, 44, 84, 12, 116};

    /** Writes location n's header and map (id 154 + n) and object types and script (166 + n). */
    static void location(int n, TreeSet<Integer> used) {
        Location loc = LOCATIONS[n];
        int rows = loc.rows().length;
        // Columns: 8 cells a row, then 11 more so the last row's objects and the boss fit.
        int width = rows * 8 + 11;
        Out head = new Out().u8(width).u8(1).u8(loc.theme()).u8(loc.background()).u16(MAP_TOP).u16(MAP_BOTTOM)
                .u8(loc.music()).u8(loc.weather());
        for (int x = 0; x < width; x++) {
            head.u8(loc.blocks()[x % loc.blocks().length]);
        }
        DATA[154 + n] = head.toByteArray();

        TreeSet<Integer> types = new TreeSet<>();
        Out script = new Out();
        int entries = 0;
        int text = FIRST_TEXT[n];
        int y = 0;
        for (int r = 0; r < rows; r++) {
            int[] row = loc.rows()[r];
            // A position unit is 8 pixels; a row is 16 units. Objects come 9 x 16 pixels from the
            // stage's left edge, just beyond its right edge (the stage is 132 pixels).
            if (row[0] == WAVE) {
                Out wave = new Out().u8(102).u8(loc.concurrent()).u8(loc.concurrent());
                int commands = 1;
                int side = 128;
                for (int k = 1; k < row.length; k++, commands++) {
                    if (row[k] == TEXT) {
                        wave.u8(104).u8(text++);
                    } else {
                        wave.u8(103).u8(row[k]).u8(side).u8(0).u8(Y_FRACTIONS[y++ % Y_FRACTIONS.length]);
                        side = 128 - side;
                        types.add(row[k]);
                    }
                }
                script.u16(r * 16).u8(101).u8(commands).bytes(wave.toByteArray());
                entries++;
                continue;
            }
            for (int k = 0; k < row.length; k++) {
                script.u16(r * 16 + k * 16 / row.length);
                if (row[k] == TEXT) {
                    script.u8(100).u8(text++);
                } else {
                    script.u8(99).u8(row[k]).u8(9).u8(Y_FRACTIONS[y++ % Y_FRACTIONS.length]);
                    types.add(row[k]);
                }
                entries++;
            }
        }
        // The boss at the map's end: the stage's left edge stops at width * 16 - 132 pixels; the
        // boss stands 6 x 16 pixels from it, 36 pixels before the map's right end.
        int end = (width * 16 - 132) / 8;
        if (text != FIRST_TEXT[n + 1] - 1) {
            throw new IllegalStateException("location " + n + " shows texts up to " + (text - 1));
        }
        script.u16(end).u8(100).u8(text);
        script.u16(end).u8(99).u8(loc.boss()).u8(6).u8(64);
        entries += 2;
        types.add(loc.boss());
        used.addAll(types);

        Out objects = new Out().u16(types.size());
        for (int t : types) {
            objects.u8(t);
        }
        byte[] s = script.toByteArray();
        objects.u16(entries).u8(0).u16(s.length).bytes(s);
        DATA[166 + n] = objects.toByteArray();
    }

    static void locations() {
        TreeSet<Integer> used = new TreeSet<>();
        for (int n = 0; n < LOCATIONS.length; n++) {
            location(n, used);
        }
        // Every enemy type, pickup, obstacle and decoration must appear somewhere.
        for (int t = 0; t < 82; t++) {
            boolean needed = t < 24 || t >= 60 && t <= 75 || t == 80 || t == 81;
            if (needed && !used.contains(t)) {
                throw new IllegalStateException("object type " + t + " is used by no location");
            }
        }
    }

    // ---------------------------------------------------------------- files

    /** Writes the packs (table of u16 offset, u16 length per entry, then the data) and files. */
    static void write(File dir) throws IOException {
        TreeMap<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        for (int id = 0; id < PATHS.length; id++) {
            String path = PATHS[id];
            if (path.isEmpty()) {
                continue;
            }
            if (DATA[id] == null) {
                throw new IllegalStateException("resource " + id + " was not made");
            }
            int colon = path.indexOf(':');
            if (colon < 0) {
                Files.write(new File(dir, path.substring(1)).toPath(), DATA[id]);
            } else {
                packs.computeIfAbsent(path.substring(1, colon), k -> new TreeMap<>())
                        .put(Integer.parseInt(path.substring(colon + 1)), DATA[id]);
            }
        }
        for (String name : packs.keySet()) {
            TreeMap<Integer, byte[]> entries = packs.get(name);
            int count = entries.lastKey() + 1;
            Out table = new Out();
            Out data = new Out();
            for (int i = 0; i < count; i++) {
                byte[] b = entries.getOrDefault(i, new byte[0]);
                table.u16(count * 4 + data.size()).u16(b.length);
                data.bytes(b);
            }
            Files.write(new File(dir, name).toPath(), table.bytes(data.toByteArray()).toByteArray());
        }
    }

    private static String[] gamePaths() {
        try {
            Field field = Class.forName("SwordsOfFury").getDeclaredField("resourcePaths");
            field.setAccessible(true);
            return (String[]) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the compiled game is not on the class path", e);
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "target/classes");
        dir.mkdirs();
        images();
        themes();
        plainSprites();
        actors();
        locations();
        for (int id = 185; id <= 188; id++) {
            DATA[id] = silentMidi();
        }
        write(dir);
    }
}
