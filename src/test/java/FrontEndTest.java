/*
 * Drives the front-end menus of a fresh game through GameDriver and checks the game's statics by
 * reflection after each key. Every key() presses, runs one tick, releases and then settles, so the
 * assertions see the menu at rest after its transition. The screen shown is read as a menu id
 * looked up through the first scene slot. restart() reloads the game but keeps its in-memory
 * record stores, which lets a test check what a setting keeps across a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The front-end menus, each played through the game's keys from a fresh start. */
public class FrontEndTest {
    /**
     * YES and BACK are the left and right soft keys, which GameCanvas passes to softKeyPressed as
     * 0 and 1.
     */
    private static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN,
            LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT, YES = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;
    private GameDriver d;

    @Before
    public void start() {
        // A new game per test: the first call starts the emulator, and later calls empty the
        // record stores, so no saved setting carries over between tests.
        d = GameDriver.start();
    }

    /** The menu id of the screen shown: 0 sound question, 1 main menu, 2 settings, 3 help, ... */
    private int screen() {
        // sceneSlots[0] indexes slotMenuIds, which gives the id of the menu the scene now shows.
        return ((int[]) d.get("slotMenuIds"))[((int[]) d.get("sceneSlots"))[0]];
    }

    private void toMainMenu() {
        // settle waits out the splash loading, then YES answers the sound question and leads to
        // the main menu.
        d.settle().key(YES);
        assertEquals(1, screen());
    }

    /** Moves the main menu's selection to item i and chooses it with fire. */
    private void choose(int i) {
        // If i is at or above the current selection, this moves down until it gets there;
        // otherwise it fires on the item already selected.
        while ((Integer) d.get("listSelection") < i) {
            down();
        }
        d.key(FIRE);
    }

    /** Down on a list, then the ticks its animation takes to settle on the new item. */
    private void down() {
        // Eight ticks come after the key's own tick and settle; listPosition moves by 256 per
        // item.
        d.key(DOWN).tick(8);
    }

    @Test
    public void startShowsSplashThenSoundQuestionThenMainMenu() {
        // After one tick the game is in state 1, loading behind a white splash.
        d.tick(1);
        assertEquals(1, d.get("state"));
        assertEquals(1, d.get("loadingStyle"));
        assertEquals("the splash screen is white", 0xFFFFFF, pixel(2, 2));
        d.settle();
        assertEquals(0, screen());
        assertTrue(d.texts().contains("Enable sound?"));
        d.key(YES);
        assertEquals(1, d.get("menuMusic"));
        assertEquals(1, d.get("gameMusic"));
        assertEquals(1, screen());
        assertArrayEquals(new String[] {"Game", "Settings", "Help", "Credits", "Quit"}, (String[]) d.get("menuTexts"));
        assertTrue(d.texts().containsAll(Arrays.asList("Game", "Quit")));
        assertTrue((Boolean) d.get("showLogo"));

        // The restarted game asks again, and declining with BACK turns both music settings off but
        // still opens the main menu.
        d = d.restart().settle().key(BACK);
        assertEquals(0, d.get("menuMusic"));
        assertEquals(0, d.get("gameMusic"));
        assertEquals(1, screen());
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        d.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void mainMenuMovesAndOpensEachScreen() {
        toMainMenu();
        // There is no settle here, so the list is caught mid-animation, strictly between item 0
        // (0) and item 1 (256).
        d.press(DOWN).tick(1).release(DOWN);
        assertEquals(1, d.get("listSelection"));
        int position = (Integer) d.get("listPosition");
        assertTrue(position > 0 && position < 256);
        d.tick(10);
        assertEquals(256, d.get("listPosition"));
        d.key(UP).tick(8);
        assertEquals(0, d.get("listPosition"));

        // YES on the main menu chooses the selected item, here item 0.
        d.key(YES);
        assertEquals("Game opens hero select", 7, screen());
        d.key(BACK);
        // These are the menu ids expected from items 1 to 4: settings, help, credits and quit.
        int[] screens = {2, 3, 4, 5};
        for (int i = 1; i <= 4; i++) {
            assertEquals(1, screen());
            choose(i);
            assertEquals(screens[i - 1], screen());
            d.key(BACK);
        }
        assertEquals(1, screen());
    }

    @Test
    public void settingsToggleRelabelSaveAndVibraSurvivesRestart() {
        toMainMenu();
        choose(1);
        assertEquals(2, screen());
        String[] labels = (String[]) d.get("menuTexts");
        assertArrayEquals(new String[] {"Menu: music", "Game: music", "Vibra: on"}, labels);
        // Each FIRE toggles the selected setting and relabels it, and down moves to the next one.
        d.key(FIRE);
        down();
        d.key(FIRE);
        down();
        d.key(FIRE);
        assertArrayEquals(new String[] {"Menu: silence", "Game: silence", "Vibra: off"}, (String[]) d.get("menuTexts"));
        assertTrue(d.texts().contains("Vibra: off"));
        assertEquals(0, d.get("menuMusic"));
        assertEquals(0, d.get("gameMusic"));
        assertFalse((Boolean) d.get("vibraEnabled"));
        d.key(BACK);
        assertEquals(1, screen());

        // The record stores survive restart, so vibra stays off in the reloaded game.
        d = d.restart().settle();
        assertFalse((Boolean) d.get("vibraEnabled"));
    }

    @Test
    public void helpFlipsThreePagesAndScrollsLongText() {
        toMainMenu();
        choose(2);
        assertEquals(3, screen());
        assertArrayEquals(new String[] {"Controls", "Development", "Powers"}, (String[]) d.get("textTitles"));
        assertTrue(d.texts().containsAll(Arrays.asList("Controls", "1/3")));
        d.key(RIGHT);
        assertTrue(d.texts().containsAll(Arrays.asList("Development", "2/3")));
        d.key(FIRE);
        assertTrue(d.texts().containsAll(Arrays.asList("Powers", "3/3")));
        d.key(RIGHT);
        assertEquals(0, d.get("textPage"));
        d.key(LEFT);
        assertEquals(2, d.get("textPage"));
        d.key(LEFT);

        assertTrue("the Development page is taller than its box", (Boolean) d.get("textScrollable"));
        // textScroll is in 256ths; twelve ticks of holding down must scroll at least two units.
        d.press(DOWN).tick(12);
        int scrolled = (Integer) d.get("textScroll");
        assertTrue(scrolled >= 2 * 256);
        // After the key comes up, the scroll eases onto its target within eight ticks.
        d.release(DOWN).tick(8);
        assertEquals(d.get("textScrollTarget"), d.get("textScroll"));
        // Forty ticks of up are enough to reach the top, where the scroll stops at 0.
        d.press(UP).tick(40).release(UP);
        assertEquals(0, d.get("textScroll"));
        d.key(BACK);
        assertEquals(1, screen());
    }

    @Test
    public void creditsHaveTwoPages() {
        toMainMenu();
        choose(3);
        assertEquals(4, screen());
        assertTrue(d.texts().containsAll(Arrays.asList("Page", "1/2", "Swords of Fury")));
        d.key(RIGHT);
        assertTrue(d.texts().containsAll(Arrays.asList("Team", "2/2")));
        d.key(RIGHT);
        assertEquals(0, d.get("textPage"));
        d.key(BACK);
        assertEquals(1, screen());
    }

    @Test
    public void quitAsksAndYesEndsTheMidlet() {
        toMainMenu();
        choose(4);
        assertEquals(5, screen());
        assertTrue(d.texts().contains("Really quit?"));
        d.key(BACK);
        assertEquals(1, screen());
        // Backing out of the quit question keeps the main menu's selection on Quit.
        assertEquals(4, d.get("listSelection"));
        d.key(BACK);
        assertEquals("the right soft key asks too", 5, screen());
        assertTrue(d.running());
        // press alone is enough, since GameCanvas.keyPressed calls softKeyPressed directly without
        // waiting for a tick.
        d.press(YES);
        assertFalse(d.running());
    }
}
