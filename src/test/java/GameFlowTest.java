/*
 * Plays the whole game through a GameDriver started anew before each test: it presses the phone's
 * keys, ticks frames and then reads the game's fields by name to check screens, saves, heroes and
 * music. The private helpers chain into flows. toMainMenu answers the sound question, toList
 * reaches the level list, play enters a location, and pages or closeDialogue turn the dialogue
 * overlay away so the world runs. Screens are compared as menu ids: sceneSlots is mapped through
 * slotMenuIds and matched against the constants. Each helper asserts the screen it ends on, so the
 * next helper expects to start from that screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The whole game, each part played through the game's keys from a fresh start: new game,
 * winning a location, death, pause, the saved game, the cheats, the ending and the music.
 */
public class GameFlowTest {
    /**
     * The soft keys are named for the answers they give: the left one says yes, the right one goes
     * back or says no.
     */
    private static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN,
            LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT, YES = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;
    /** Menu ids of the screens (slotMenuIds of the main slot). */
    private static final int MAIN = 1, SETTINGS = 2, CREDITS = 4, LIST = 6, HEROES = 7, DEAD = 8, ENDING = 9,
            PAUSE = 10, STOP = 12, RESUME_OR_NEW = 13, NEW_GAME = 14, WORLD = 15;
    /**
     * The saved-game test replaces it with the driver that restart returns, so every helper always
     * reads the current game.
     */
    private GameDriver d;

    @Before
    public void start() {
        // A new driver before each test, so no test starts on a screen another one left.
        d = GameDriver.start();
    }

    /** The menu id of the screen in the main slot (0) or the dialogue overlay (1), -1 for none. */
    private int slot(int i) {
        // A negative entry means nothing is shown in that slot; otherwise the entry indexes
        // slotMenuIds.
        int id = ((int[]) d.get("sceneSlots"))[i];
        return id < 0 ? -1 : ((int[]) d.get("slotMenuIds"))[id];
    }

    private int screen() {
        return slot(0);
    }

    /** What the last paint wrote, wrapped lines joined by spaces. */
    private String shown() {
        // Joining the lines lets wrapped text match one sentence, as in "You're dead Do you want
        // to continue?".
        return String.join(" ", d.texts());
    }

    private int i(String field) {
        return (Integer) d.get(field);
    }

    private Object hero() {
        return ((Object[]) d.get("playerActors"))[0];
    }

    private static int i(Object target, String field) {
        return (Integer) GameDriver.get(target, field);
    }

    /** The sound question answered yes (music) or no, then the main menu. */
    private void toMainMenu(boolean music) {
        // settle lets the start screens finish, so this key answers the sound question.
        d.settle().key(music ? YES : BACK);
        assertEquals(MAIN, screen());
    }

    /** Down (or up) on a list, then the ticks its animation takes to settle on the new item. */
    private void move(int key, int times) {
        for (int n = 0; n < times; n++) {
            // Eight ticks let the list's move animation end; a shorter wait would let the next key
            // land mid-move.
            d.key(key).tick(8);
        }
    }

    /** Ticks until the hero select doors stand still. */
    private void doors() {
        // Capped at 100 ticks, so doors that never stop fail at the next assertion instead of
        // looping forever.
        for (int n = 0; n < 100 && !d.get("sceneState").equals(d.get("sceneIdle")); n++) {
            d.tick(1);
        }
    }

    /** From the main menu with no save: Game, the hero (0 or 1), then the level list. */
    private void toList(int hero) {
        d.key(FIRE);
        assertEquals(HEROES, screen());
        doors();
        if (hero == 1) {
            // RIGHT closes and reopens the doors on the second hero, so doors() runs again before
            // FIRE is pressed.
            d.key(RIGHT);
            doors();
        }
        d.key(FIRE);
        assertEquals(LIST, screen());
    }

    /** The list's item that many down (negative: up, wrapping to the end), loaded until play starts. */
    private void play(int down) {
        // A negative count goes up, so -1 wraps from the first item to the last.
        move(down < 0 ? UP : DOWN, Math.abs(down));
        d.key(FIRE);
        // menuMode 1 with WORLD in the main slot marks play; the location's introduction is then
        // open over it.
        assertEquals(1, d.get("menuMode"));
        assertEquals(WORLD, screen());
    }

    /**
     * Turns every page of the open dialogue with the left soft key (after the 12 ticks a new text
     * takes no keys), one tick a page, until it closes.
     */
    private void pages() {
        d.tick(12);
        for (int n = 0; n < 30 && slot(1) != -1; n++) {
            // Press, one tick, release: the game reads the key once and turns exactly one page. At
            // most 30 pages are turned.
            d.press(YES).tick(1).release(YES);
        }
        assertEquals(-1, slot(1));
    }

    private void closeDialogue() {
        pages();
        assertEquals("the world runs", 1, d.get("worldMode"));
    }

    /** A code typed on the phone's keypad (ABC on 2 ... WXYZ on 9), one tick a key. */
    private void type(String code) {
        String[] keys = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
        for (char c : code.toCharArray()) {
            int k = 0;
            // Only upper-case letters have a key; any other character runs k past the table and
            // throws.
            while (keys[k].indexOf(c) < 0) {
                k++;
            }
            // 50 is the character code of '2', so keys[k] is pressed as the digit k + 2; for
            // example G, in "GHI" with k = 2, presses '4'.
            d.press(50 + k).tick(1).release(50 + k);
        }
    }

    /** A code typed, its banner painted over everything, then the ticks until the banner is gone. */
    private void cheat(String code, String banner) {
        type(code);
        // The banner is checked right after the last key, before its timer runs out.
        assertEquals(banner, shown());
        // cheatTimer counts the banner's ticks down; 20 ticks bound the wait.
        for (int n = 0; n < 20 && (Integer) d.get("cheatTimer") > 0; n++) {
            d.tick(1);
        }
        // One more tick after the timer reaches 0, and only then is state read back as 2.
        d.tick(1);
        assertEquals(2, d.get("state"));
    }

    /** GATEKEEPER typed on the Credits (where the keys only flip pages), back on Game. */
    private void fullAccess() {
        // Credits is three items below Game; since its keys only flip pages, the typed letters
        // move nothing there.
        move(DOWN, 3);
        d.key(FIRE);
        assertEquals(CREDITS, screen());
        cheat("GATEKEEPER", "Full access ON");
        d.key(BACK);
        // Three up puts the selection back on Game, where toList expects it.
        move(UP, 3);
    }

    /** Ticks until the screen (main slot) is the given one; fails after limit ticks. */
    private void until(int wanted, int limit) {
        for (int n = 0; n < limit && screen() != wanted; n++) {
            d.tick(1);
        }
        assertEquals(wanted, screen());
        // settle after the screen appears lets it finish before the next key.
        d.settle();
    }

    /** The save as the game reads it at start: highestLevel, savedLevel, hero, experience. */
    private int[] save() {
        // loadGame reads the stored save back into these fields, so the result is what was
        // written, not what play holds.
        d.call("loadGame");
        return new int[] {i("highestLevel"), i("savedLevel"), i("savedHero"), i("savedExperience")};
    }

    /** The pause menu's Main menu, then yes to "Stop the game?": the main menu loads. */
    private void quitToMainMenu() {
        // After the host's pause the menu is already open, so BACK is pressed only when coming
        // from play.
        if (screen() != PAUSE) {
            d.key(BACK);
        }
        assertEquals(PAUSE, screen());
        // floorMod keeps the value in 0 to 3 even if listSelection is negative or past the end;
        // item 3 is Main menu, one step up from Resume.
        while (Math.floorMod(i("listSelection"), 4) != 3) {
            move(UP, 1);
        }
        d.key(FIRE);
        assertEquals(STOP, screen());
        d.key(YES);
        assertEquals(MAIN, screen());
        assertEquals(0, d.get("menuMode"));
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        // getRGB copies the one pixel into rgb; the mask drops alpha, so colours compare as
        // 0xRRGGBB.
        d.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void newGamePicksHeroThenFirstLocationLoadsWithItsIntroduction() {
        toMainMenu(true);
        d.key(FIRE);
        assertEquals(HEROES, screen());
        doors();
        assertTrue(d.texts().contains("Thardenis"));
        d.key(RIGHT);
        // Right after the key the doors are not idle; the new hero's name is read only once they
        // stand still again.
        assertFalse("the doors close first", d.get("sceneState").equals(d.get("sceneIdle")));
        doors();
        assertEquals(1, d.get("selectedHero"));
        assertTrue(d.texts().contains("Glapharoc"));
        d.key(LEFT);
        doors();
        assertTrue(d.texts().contains("Thardenis"));
        d.key(RIGHT);
        doors();
        d.key(FIRE);
        assertEquals(LIST, screen());
        assertArrayEquals(new String[] {"1. Mountains"}, (String[]) d.get("menuTexts"));
        assertTrue(d.texts().contains("1. Mountains"));

        // Press, one tick, release, then two ticks: the entry is taken and the loading screen with
        // the location's name is painted.
        d.press(FIRE).tick(1).release(FIRE).tick(2);
        assertEquals("loading", 1, d.get("state"));
        assertTrue(d.texts().contains("Othara mountains"));
        d.load().settle();
        assertEquals(0, d.get("levelIndex"));
        assertEquals(WORLD, screen());
        assertEquals("Glapharoc plays", 1, i(hero(), "portrait"));
        // The world's id in slot 1 as well: the introduction dialogue is open over the world.
        assertEquals(WORLD, slot(1));
        assertTrue(shown(), shown().startsWith("Othara mountains. One of the wildest"));
    }

    @Test
    public void winningALocationShowsItsEndTextLoadsTheNextKeepingTheHeroAndSaves() {
        toMainMenu(false);
        toList(0);
        play(0);
        closeDialogue();
        Object hero = hero();
        // The experience is read before the win, to show that it carries over unchanged.
        int experience = i(hero, "experience");
        cheat("ASTRALWALK", "Victory");
        // The end text opens some ticks after the Victory banner; 30 ticks bound the wait.
        for (int n = 0; n < 30 && slot(1) == -1; n++) {
            d.tick(1);
        }
        assertEquals(4, d.get("scenePhase"));
        assertTrue(shown(), shown().startsWith("Well... It is time for you to reconcile"));
        pages();
        assertEquals("the next location loads", 1, d.get("state"));
        assertTrue(d.texts().contains("Haunted cemetery"));
        d.load().settle();
        assertEquals(1, d.get("levelIndex"));
        assertTrue(shown(), shown().startsWith("An old, forgotten graveyard"));
        assertSame("the hero goes on", hero, hero());
        assertEquals(experience, i(hero, "experience"));
        assertEquals("level 0's health, not location 2's new hero's 120", 100, GameDriver.call(hero, "maxHealth"));
        // Highest level 1, saved level 1, hero 0 and the same experience: the save already holds
        // the next location.
        assertArrayEquals(new int[] {1, 1, 0, experience}, save());

        closeDialogue();
        quitToMainMenu();
        // With a save, Game opens Resume or New game; one down is New game, then FIRE asks and YES
        // confirms.
        d.key(FIRE);
        assertEquals(RESUME_OR_NEW, screen());
        move(DOWN, 1);
        d.key(FIRE).key(YES);
        assertEquals(HEROES, screen());
        doors();
        d.key(FIRE);
        // The list still offers Cemetery after the new game, as highestLevel 1 is kept.
        assertArrayEquals(new String[] {"1. Mountains", "2. Cemetery"}, (String[]) d.get("menuTexts"));
    }

    @Test
    public void deathCountsDownThenAsksYesRestartsTheLocationNoGoesToTheMainMenu() {
        toMainMenu(false);
        toList(0);
        play(0);
        // The save is read before dying, for the experience the restarted hero must have.
        int[] saved = save();
        // RIGHT held walks the hero into the location's enemies until he falls; 3000 ticks bound
        // the walk.
        d.press(RIGHT);
        for (int n = 0; n < 3000 && i("scenePhase") != 3; n++) {
            if (slot(1) != -1) {
                // The key is released while pages turn and pressed again afterwards, so walking
                // goes on once the dialogue closes.
                d.release(RIGHT);
                closeDialogue();
                d.press(RIGHT);
            }
            d.tick(1);
        }
        d.release(RIGHT);
        assertEquals("the hero fell", 3, d.get("scenePhase"));
        Object fallen = hero();
        assertEquals(0, i(fallen, "health"));
        // After 50 ticks the world still shows; DEAD must come within 30 more, so the countdown
        // lasts between 50 and 80 ticks.
        d.tick(50);
        assertEquals("still counting down", WORLD, screen());
        until(DEAD, 30);
        assertTrue(shown(), shown().contains("You're dead Do you want to continue?"));

        d.key(YES);
        assertEquals(WORLD, screen());
        assertEquals(0, d.get("levelIndex"));
        // Yes builds a new hero with 100 health, the saved experience and the camera back at
        // scrollX 0.
        assertNotSame(fallen, hero());
        assertEquals(100, i(hero(), "health"));
        assertEquals(saved[3], i(hero(), "experience"));
        assertEquals(0, d.get("scrollX"));
        assertTrue(shown(), shown().startsWith("Othara mountains."));

        closeDialogue();
        // Defeat by cheat reaches the question again quickly, to test its no answer.
        cheat("HARVEST", "Defeat");
        until(DEAD, 20);
        d.key(BACK);
        assertEquals(MAIN, screen());
        assertEquals(0, d.get("menuMode"));
    }

    @Test
    public void pauseMenuAndTheHostsPauseKeepTheOpenDialoguePage() throws Exception {
        toMainMenu(true);
        toList(0);
        play(0);
        closeDialogue();
        // BACK in play opens the pause menu and sets paused.
        d.key(BACK);
        assertEquals(PAUSE, screen());
        assertTrue((Boolean) d.get("paused"));
        assertArrayEquals(new String[] {"Resume", "Settings", "Help", "Main menu"}, (String[]) d.get("menuTexts"));
        move(DOWN, 1);
        d.key(FIRE);
        assertEquals(SETTINGS, screen());
        assertArrayEquals(new String[] {"Game: music", "Vibra: on"}, (String[]) d.get("menuTexts"));
        d.key(BACK);
        assertEquals(PAUSE, screen());
        // From Settings two down reach Main menu; after BACK on its question, one more down wraps
        // to Resume.
        move(DOWN, 2);
        d.key(FIRE);
        assertEquals(STOP, screen());
        assertTrue(d.texts().contains("Stop the game?"));
        d.key(BACK);
        assertEquals(PAUSE, screen());
        move(DOWN, 1);
        d.key(FIRE);
        assertEquals(WORLD, screen());
        assertFalse((Boolean) d.get("paused"));
        // frameCount rising by one a tick shows play no longer paused.
        int frames = i("frameCount");
        d.tick(3);
        assertEquals("play goes on", frames + 3, d.get("frameCount"));

        // The boss talk of levelIndex 6 (location text 37) as the open page: its second page.
        d.call("showLocationText", 37);
        // The 12 ticks let the new text take keys; YES then opens its second page.
        d.tick(12).key(YES);
        assertEquals(6, d.get("hintValue"));
        assertTrue(shown(), shown().startsWith("However, it's time to die!"));
        // pauseApp through MIDletBridge acts as the phone suspending the game: the pause menu
        // opens at once and the overlay slot empties.
        MIDletBridge.getMIDletAccess(d.midlet).pauseApp();
        assertEquals("the host's pause opens the menu at once", PAUSE, screen());
        assertEquals(-1, slot(1));
        // startApp resumes the game, but the menu stays until FIRE on Resume, which brings back
        // the same dialogue page.
        MIDletBridge.getMIDletAccess(d.midlet).startApp();
        d.tick(5);
        assertEquals("the host's resume leaves the menu to the user", PAUSE, screen());
        d.key(FIRE).tick(1);
        assertEquals(WORLD, slot(1));
        assertEquals(6, d.get("hintValue"));
        assertTrue(shown(), shown().startsWith("However, it's time to die!"));

        // Paused by the host again, so quitToMainMenu starts on PAUSE and presses no BACK.
        MIDletBridge.getMIDletAccess(d.midlet).pauseApp();
        quitToMainMenu();
    }

    @Test
    public void savedGameResumesAfterRestartAndNewGameAsksThenClearsIt() {
        toMainMenu(false);
        fullAccess();
        toList(1);
        // With full access every location is listed; two down is "3. Shrine".
        play(2);
        closeDialogue();
        // Glapharoc wins "3. Shrine" with its 9900 experience: the save of location 4 keeps it
        // (a new hero there would have 13050).
        cheat("ASTRALWALK", "Victory");
        for (int n = 0; n < 30 && slot(1) == -1; n++) {
            d.tick(1);
        }
        pages();
        d.load().settle();
        assertEquals(3, d.get("levelIndex"));
        // Highest and saved level 3, hero 1 and Glapharoc's 9900 experience.
        assertArrayEquals(new int[] {3, 3, 1, 9900}, save());

        // restart starts a new game that still finds the stored save; BACK answers the sound
        // question no.
        d = d.restart().settle().key(BACK);
        d.key(FIRE);
        assertEquals(RESUME_OR_NEW, screen());
        assertTrue(d.texts().containsAll(List.of("Resume", "New game")));
        // FIRE on Resume, the first item, goes straight into play at the saved location.
        d.key(FIRE);
        assertEquals(WORLD, screen());
        assertEquals(3, d.get("levelIndex"));
        assertEquals(1, i(hero(), "portrait"));
        assertEquals(9900, i(hero(), "experience"));
        assertTrue(shown(), shown().startsWith("Murghun forest is called"));

        closeDialogue();
        quitToMainMenu();
        d.key(FIRE);
        move(DOWN, 1);
        d.key(FIRE);
        assertEquals(NEW_GAME, screen());
        assertTrue(shown(), shown().contains("Starting a new game will stop the current game"));
        // BACK on the question keeps the save, with savedLevel still 3.
        d.key(BACK);
        assertEquals(RESUME_OR_NEW, screen());
        assertEquals(3, save()[1]);
        move(DOWN, 1);
        // YES confirms: savedLevel is -1 before any hero is picked.
        d.key(FIRE).key(YES);
        assertEquals(HEROES, screen());
        assertEquals(-1, save()[1]);
    }

    @Test
    public void cheatsTypedOnTheKeypadShowTheirBannersAndPlayOnesActOnlyInPlay() {
        toMainMenu(false);
        move(DOWN, 3);
        d.key(FIRE);
        assertEquals(CREDITS, screen());
        // Typed on a menu, SELFPERFECT shows no banner, while GATEKEEPER does.
        type("SELFPERFECT");
        assertEquals("no banner on a menu", 0, d.get("cheatTimer"));
        cheat("GATEKEEPER", "Full access ON");
        d.key(BACK);
        move(UP, 3);
        toList(0);
        // Twelve entries after full access.
        assertEquals(12, ((String[]) d.get("menuTexts")).length);
        play(0);
        closeDialogue();
        Object hero = hero();

        cheat("HIGHLANDER", "Invulnerability ON");
        d.press(RIGHT);
        // 400 ticks of walking right, each dialogue closed as it opens.
        for (int n = 0; n < 400; n++) {
            if (slot(1) != -1) {
                closeDialogue();
            }
            d.tick(1);
        }
        d.release(RIGHT);
        assertTrue("he walked into the enemies", i(hero, "posX") > 2000);
        assertEquals("unhurt", 100, i(hero, "health"));
        cheat("HIGHLANDER", "Invulnerability OFF");
        // A step between: HIGHLANDER's last key (R, 7) would count as SELFPERFECT's S, and the
        // typed S then restart it.
        d.press(LEFT).tick(1).release(LEFT);
        cheat("SELFPERFECT", "Level up!");
        // The level up raises max health to 110 and opens the CHARGE message, which closeDialogue
        // pages through.
        assertEquals(110, GameDriver.call(hero, "maxHealth"));
        assertTrue(shown(), shown().contains("CHARGE"));
        closeDialogue();
        cheat("HEREANDNOW", "All the powers!");
        assertEquals(10, i(hero, "upgrades"));

        cheat("HARVEST", "Defeat");
        until(DEAD, 20);
        // YES restarts the location; its introduction is paged through before the next cheat.
        d.key(YES);
        closeDialogue();
        cheat("ASTRALWALK", "Victory");
        // Right after the banner scenePhase is 2; within 14 ticks it is 4, with the end text open.
        assertEquals(2, d.get("scenePhase"));
        d.tick(14);
        assertEquals(4, d.get("scenePhase"));
        assertEquals(WORLD, slot(1));
    }

    @Test
    public void winningTheTempleClearsTheSaveAndShowsTheEndingThenTheMainMenu() {
        toMainMenu(false);
        fullAccess();
        toList(0);
        // -1 wraps up to the last entry, the Temple at levelIndex 11, which is saved on entry.
        play(-1);
        assertEquals(11, d.get("levelIndex"));
        assertEquals(11, save()[1]);
        closeDialogue();
        cheat("ASTRALWALK", "Victory");
        for (int n = 0; n < 30 && slot(1) == -1; n++) {
            d.tick(1);
        }
        assertTrue(shown(), shown().startsWith("The rumbling of a falling body"));
        pages();
        // After the end text's pages the ending screen must come within 100 ticks; the save is
        // cleared by then.
        until(ENDING, 100);
        assertTrue(shown(), shown().startsWith("And this is how this story ends."));
        assertEquals(-1, save()[1]);
        d.key(YES);
        assertEquals(MAIN, screen());
        d.key(FIRE);
        assertEquals("no save: a new game", HEROES, screen());
    }

    @Test
    public void musicFollowsMenusPlayAndSettingsAndRainyLightningFlashesAndVibrates() throws Exception {
        toMainMenu(true);
        Object[] players = (Object[]) d.get("players");
        // currentMusic is read in the main menu with music on, and players[0] is playing.
        assertEquals(185, d.get("currentMusic"));
        assertEquals(Player.STARTED, ((Player) players[0]).getState());
        move(DOWN, 1);
        d.key(FIRE);
        assertEquals(SETTINGS, screen());
        // FIRE on the first setting switches it to "Menu: silence" and stops the player; FIRE
        // again starts it.
        d.key(FIRE);
        assertEquals("Menu: silence", ((String[]) d.get("menuTexts"))[0]);
        assertNotEquals(Player.STARTED, ((Player) players[0]).getState());
        d.key(FIRE);
        assertEquals(Player.STARTED, ((Player) players[0]).getState());
        d.key(BACK);
        move(UP, 1);
        toList(0);
        // "2. Cemetery" (rainy, music 1) as its list entry sends it.
        d.call("handleMenuAction", 6, 61);
        d.load().settle();
        assertEquals(187, d.get("currentMusic"));
        // After Cemetery loads, the menu player is stopped or gone and players[2] plays.
        assertTrue(players[0] == null || ((Player) players[0]).getState() != Player.STARTED);
        assertEquals(Player.STARTED, ((Player) players[2]).getState());
        closeDialogue();
        // Invulnerability keeps the hero alive while the test waits for the lightning.
        cheat("HIGHLANDER", "Invulnerability ON");

        List<Integer> vibrations = new ArrayList<Integer>();
        // DeviceFactory's static device is swapped for a proxy that records each vibrate duration
        // and forwards every call to the real device; the finally puts the device back.
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        Device device = (Device) field.get(null);
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    // A Proxy passes null args for a method without parameters, so an empty array
                    // is bound instead.
                    return MethodHandles.lookup().unreflect(method).bindTo(device)
                            .invokeWithArguments(args == null ? new Object[0] : args);
                }));
        try {
            lightning();
            // The flash paints white at (66, 100) and vibrates once for 100.
            assertEquals("a white flash", 0xFFFFFF, pixel(66, 100));
            assertEquals("the phone vibrates with it", List.of(100), vibrations);
            d.tick(1);
            assertNotEquals("it blinks", 0xFFFFFF, pixel(66, 100));

            // Pause, down to Settings, FIRE to open it, FIRE on "Game: music" sets gameMusic to 0
            // and stops players[2].
            d.key(BACK);
            move(DOWN, 1);
            d.key(FIRE);
            d.key(FIRE);
            assertEquals(0, d.get("gameMusic"));
            assertNotEquals(Player.STARTED, ((Player) players[2]).getState());
            // The next item is Vibra: FIRE turns vibraEnabled off.
            move(DOWN, 1);
            d.key(FIRE);
            assertFalse((Boolean) d.get("vibraEnabled"));
            d.key(BACK);
            // Back to pause, up to Resume, FIRE back into play.
            move(UP, 1);
            d.key(FIRE);
            assertEquals(WORLD, screen());
            vibrations.clear();
            lightning();
            assertEquals(0xFFFFFF, pixel(66, 100));
            // The flash still paints white, but no vibrate call reaches the device.
            assertEquals("Vibra off", List.of(), vibrations);
            assertNotEquals(Player.STARTED, ((Player) players[2]).getState());
        } finally {
            field.set(null, device);
        }
        quitToMainMenu();
        // The main menu's music again; players is read anew before its player is checked.
        assertEquals(185, d.get("currentMusic"));
        players = (Object[]) d.get("players");
        assertEquals("the menu music is still enabled", Player.STARTED, ((Player) players[0]).getState());
    }

    /** Ticks until a lightning starts (every 10 to 15 seconds of play). */
    private void lightning() {
        // lightningFlash 6 marks a flash's first frame; 250 ticks cover the 15-second gap at 12
        // ticks a second.
        for (int n = 0; n < 250 && i("lightningFlash") != 6; n++) {
            d.tick(1);
        }
        assertEquals(6, d.get("lightningFlash"));
    }
}
