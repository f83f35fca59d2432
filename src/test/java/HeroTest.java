/*
 * Tests the heroes inside a running location: walking, blows, shield, levels, powers, death and
 * the invulnerability cheat. One GameDriver is shared through static fields. location() builds a
 * game through the menus only when there is none, when the last test set restart, or when another
 * hero is wanted, then calls startLevel and records the hero and his start. The helpers press keys
 * for set numbers of ticks, spawn enemies beside the hero and read or write fields by name through
 * GameDriver. Every test calls location() first, since spawn and the power helpers read the static
 * hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The heroes, played in a location of the game: the hero is driven by its keys
 * (SwordsOfFury.readInputAction sets his action), enemies come from SwordsOfFury.spawnObject. One
 * game per class, started through the menus; each test starts its location anew with startLevel.
 * WorldObjectsTest uses the same helpers.
 */
public class HeroTest {
    static final int FIRE = GameDriver.FIRE, POUND = GameDriver.POUND, STAR = GameDriver.STAR;
    static GameDriver d;
    /** The hero of the location (SwordsOfFury.heroes[0]) and where he starts. */
    static Object hero;
    static int hx, hy;
    /** Set by a test that leaves the game off play (a dialogue, a cheat): the next one starts anew. */
    static boolean restart;

    /**
     * Location index (0-11) played by the hero (0 Thardenis, 1 Glapharoc), from its start: a new
     * game through the menus when needed, then SwordsOfFury.startLevel, its loading and its text.
     */
    static void location(int heroChoice, int index) {
        // A different heroChoice means the hero was picked in another game, so a new one is built.
        if (d == null || restart || i(d.get("heroChoice")) != heroChoice) {
            // SOFT_RIGHT answers the sound question no, FIRE opens the hero select, and 15 ticks
            // open its doors.
            d = GameDriver.start().settle().key(GameDriver.SOFT_RIGHT).key(FIRE).tick(15);
            if (heroChoice == 1) {
                // RIGHT switches to Glapharoc; 30 ticks let the doors settle again.
                d.key(GameDriver.RIGHT).tick(30).settle();
            }
            // FIRE takes the hero and FIRE on the list's first entry starts play; startLevel then
            // replaces it with the wanted location.
            d.key(FIRE).tick(10).key(FIRE).settle();
            restart = false;
        }
        // startLevel builds the location's hero anew, so hero is read only after it.
        d.call("startLevel", index);
        d.settle();
        closeDialogue();
        assertEquals(1, d.get("worldMode"));
        hero = ((Object[]) d.get("heroes"))[0];
        hx = i(hero, "posX");
        hy = i(hero, "posY");
    }

    /** Pages through the dialogue shown (its keys wait twelve ticks) until play goes on. */
    static void closeDialogue() {
        for (int k = 0; k < 20 && ((int[]) d.get("sceneSlots"))[1] != -1; k++) {
            // 13 ticks pass the twelve in which a new page takes no keys; the press and release
            // then turn one page. At most 20 pages are turned.
            d.tick(13).press(GameDriver.SOFT_LEFT).release(GameDriver.SOFT_LEFT).tick(1);
        }
    }

    /** SwordsOfFury.spawnObject(type, x + dx, y + dy) at the hero's place; returns the actor added. */
    static Object spawn(int type, int dx, int dy) {
        // The spawned actor is the one object new in the list; exactly one must appear.
        List<Object> before = objects(-1);
        d.call("spawnObject", type, i(hero, "posX") + dx, i(hero, "posY") + dy);
        List<Object> added = objects(-1);
        added.removeAll(before);
        assertEquals(1, added.size());
        return added.get(0);
    }

    /** The objects of the location whose kind has a bit of kinds (-1: all). */
    static List<Object> objects(int kinds) {
        List<Object> list = new ArrayList<Object>();
        for (Object o : (Object[]) d.get("objects")) {
            // With kinds -1 the bit test alone would drop objects of kind 0, so the second clause
            // adds every non-null object.
            if (o != null && (i(o, "kind") & kinds) != 0 || o != null && kinds == -1) {
                list.add(o);
            }
        }
        return list;
    }

    static int i(Object value) {
        return (Integer) value;
    }

    static int i(Object actor, String field) {
        return (Integer) GameDriver.get(actor, field);
    }

    static Object call(Object actor, String method, Object... args) {
        return GameDriver.call(actor, method, args);
    }

    static void hold(int key, int ticks) {
        d.press(key).tick(ticks).release(key);
    }

    /** Fire typed: the press is read on the next tick, the swing starts on the release's. */
    static void strike() {
        // The five ticks after the release let the swing reach its hit.
        d.press(FIRE).tick(1).release(FIRE).tick(5);
    }

    /** A key read once by the game, as # and * are. */
    static void type(int key) {
        // Press and release before the tick: the game sees one key and reads it once.
        d.press(key).release(key).tick(1);
    }

    /** Types a cheat code as a phone user does, each letter on its number key. */
    static void cheat(String keys) {
        for (char c : keys.toCharArray()) {
            // Each char is passed as its character code, so a digit presses that phone key.
            d.press(c).release(c);
        }
        // A cheat leaves its banner and effect behind, so the next location() builds a new game.
        restart = true;
    }

    @Test
    public void heroWalksInsideTheStageAndTheBand() {
        location(0, 0);
        hold(GameDriver.RIGHT, 5);
        // 32 a tick: five ticks move the hero 160 to the right.
        assertEquals(hx + 5 * 32, i(hero, "posX"));
        hold(GameDriver.LEFT, 30);
        assertEquals(-1, call(hero, "facing"));
        // 30 ticks left reach the stage's left edge, where the hero stops at cameraX + 160.
        assertEquals("stopped at the stage's left edge", i(d.call("cameraX")) + 160, i(hero, "posX"));
        hold(GameDriver.UP, 60);
        assertEquals(d.get("mapTop"), GameDriver.get(hero, "posY"));
        hold(GameDriver.DOWN, 60);
        assertEquals(d.get("mapBottom"), GameDriver.get(hero, "posY"));
        // Key '3' moves up-right: four ticks give +128 in x and -64 in y, 16 a tick vertically.
        hold('3', 4);
        assertEquals("up-right", Arrays.asList(i(d.call("cameraX")) + 160 + 4 * 32, i(d.get("mapBottom")) - 4 * 16),
                Arrays.asList(i(hero, "posX"), i(hero, "posY")));
        assertEquals(1, call(hero, "facing"));
    }

    @Test
    public void strikeWoundsTheEnemyInReachAndMissesOneOutOfReach() {
        location(0, 0);
        // Enemy type 0 starts at 20 health; at 380 ahead the swing reaches it, at 700 it does not.
        Object near = spawn(0, 380, 0), far = spawn(0, 700, 0);
        strike();
        assertEquals("a blow of 10", 10, i(near, "health"));
        assertEquals(20, i(far, "health"));
    }

    @Test
    public void strikeMissesAnEnemyOutOfTheDepthRange() {
        location(0, 0);
        // The same distance ahead but 160 lower, out of the swing's depth.
        Object below = spawn(0, 380, 160);
        strike();
        assertNotEquals("the swing ran", 0, i(hero, "attackId"));
        assertEquals(20, i(below, "health"));
    }

    /** Location 2 builds Thardenis at level 2, with CHARGE and SHIELD; fire held raises it. */
    private static void raiseShield() {
        location(0, 1);
        assertTrue((Boolean) call(hero, "canRaiseShield"));
        // Fire held for six ticks raises the shield.
        d.press(FIRE).tick(6);
        assertTrue((Boolean) call(hero, "isShielding"));
    }

    @Test
    public void shieldStopsABlowFromTheFront() {
        raiseShield();
        Object enemy = spawn(0, 400, 0);
        // 40 ticks give the enemy time to come up and strike.
        d.tick(40);
        assertEquals("a blow met the shield", i(enemy, "attackId"), i(hero, "lastAttackId"));
        assertEquals(call(hero, "maxHealth"), GameDriver.get(hero, "health"));
        d.release(FIRE).tick(2);
        assertFalse((Boolean) call(hero, "isShielding"));
    }

    @Test
    public void shieldDoesNotCoverFromBehind() {
        raiseShield();
        // With the enemy behind, the shield stays up but the blow still wounds.
        spawn(0, -400, 0);
        d.tick(40);
        assertTrue((Boolean) call(hero, "isShielding"));
        assertTrue("wounded", i(hero, "health") < i(call(hero, "maxHealth")));
        d.release(FIRE);
    }

    @Test
    public void experiencePastTheBarLevelsUpWithTheNextUpgradeAndItsMessage() {
        location(0, 0);
        assertEquals(-1, call(hero, "selectedPower"));
        // After the level up health is 110, CHARGE is selected and its message opens in worldMode
        // 2.
        d.call("shareExperience", hero, 850);
        d.tick(1);
        assertEquals("900 is level 1's bar; the earner gets a tenth more", 935, i(hero, "experience"));
        assertEquals(110, i(hero, "health"));
        assertEquals(0, call(hero, "selectedPower"));
        assertEquals(2, d.get("worldMode"));
        assertTrue(d.texts().containsAll(Arrays.asList("CHARGE", "powerful attacks.")));
        closeDialogue();
        // 1800 shared adds 1980: 935 + 1980 = 2915, inside the next level's 2700 to 5400, which
        // brings SHIELD.
        d.call("shareExperience", hero, 1800);
        d.tick(1);
        assertTrue(d.texts().contains("SHIELD"));
        assertTrue((Boolean) call(hero, "canRaiseShield"));
        assertEquals(Arrays.asList(2700, 5400, 120, 60), Arrays.asList(call(hero, "levelStartExp"),
                call(hero, "levelEndExp"), call(hero, "maxHealth"), call(hero, "maxMana")));
        closeDialogue();
        location(0, 8);
        // Location 8's hero already has all ten upgrades, so the next level shows the maximum
        // message, with health 210.
        d.call("shareExperience", hero, 5000);
        d.tick(1);
        assertTrue("after the ten upgrades", d.texts().contains("The maximum value"));
        assertEquals(210, i(hero, "health"));
    }

    /** Uses the selected power (*) with full mana; returns the mana it cost. */
    private static int usePower() {
        int full = i(call(hero, "maxMana"));
        // With mana set to full, the cost is what the power leaves missing.
        GameDriver.set(hero, "mana", full);
        type(STAR);
        return full - i(hero, "mana");
    }

    /** Selects the power showing the icon with # (the hero takes it only when free to act). */
    private static void select(int icon) {
        // Five presses at most cycle the icons.
        for (int k = 0; k < 5 && i(call(hero, "selectedPower")) != icon; k++) {
            type(POUND);
        }
        assertEquals(icon, call(hero, "selectedPower"));
    }

    /** Holds the enemies near the hero still (SwordsOfFury.stunObjectsNear), so no blow interrupts. */
    private static void stun() {
        // A 4000 by 4000 area around the hero.
        d.call("stunObjectsNear", i(hero, "posX"), hy, 4000, 4000, 200);
    }

    @Test
    public void thardenisPowersDoTheirEffectsAndCostMana() {
        location(0, 8);
        // Enemy type 52 has 416 health here.
        Object boss = spawn(52, 380, 0);
        stun();
        assertEquals("CHARGE", 15, usePower());
        d.tick(12);
        assertEquals("three blows of 2 x 40", 416 - 240, i(boss, "health"));
        assertTrue("carried forward", i(hero, "posX") > hx);
        type(POUND);
        Object front = spawn(22, 380, 0), back = spawn(22, -380, 0);
        stun();
        assertEquals("TORNADO", 20, usePower());
        d.tick(8);
        assertEquals(Arrays.asList(24, 24), Arrays.asList(i(front, "health"), i(back, "health")));
        type(POUND);
        // Around the start point, with 9000 by 9000 and 0 as the last argument; EARTHQUAKE's own
        // stun is then read as 47, with shakeTimer 11.
        d.call("stunObjectsNear", hx, hy, 9000, 9000, 0);
        int health = i(boss, "health");
        assertEquals("EARTHQUAKE", 30, usePower());
        assertEquals(Arrays.asList(health - 40, 47, 11), Arrays.asList(i(boss, "health"), i(boss, "stunTimer"),
                d.get("shakeTimer")));
        // Four ticks let the hero become free to act, so # takes the next power.
        d.tick(4);
        type(POUND);
        assertEquals("WRATH", 40, usePower());
        assertTrue((Boolean) call(hero, "isWrathActive"));
        d.tick(4);
        type(POUND);
        assertEquals("DRAGON'S SCALES", 40, usePower());
        assertTrue((Boolean) call(hero, "isScalesActive"));
        d.tick(4);
        type(POUND);
        assertEquals("back to the first", 0, call(hero, "selectedPower"));
    }

    @Test
    public void glapharocPowersDoTheirEffectsAndCostMana() {
        location(1, 8);
        Object front = spawn(52, 380, 0), back = spawn(52, -380, 0), far = spawn(52, 3000, 0);
        stun();
        // Glapharoc's powers start at icon 5.
        assertEquals(5, call(hero, "selectedPower"));
        // Health is lowered to 100 so TOUCH OF DEATH's healing shows: the front enemy loses 80 and
        // the hero rises to 180.
        GameDriver.set(hero, "health", 100);
        assertEquals("TOUCH OF DEATH", 15, usePower());
        assertEquals(Arrays.asList(416 - 80, 180), Arrays.asList(i(front, "health"), i(hero, "health")));
        d.tick(4);
        type(POUND);
        d.call("stunObjectsNear", hx, hy, 9000, 9000, 0);
        assertEquals("KNOCK BACK", 20, usePower());
        // KNOCK BACK stuns both near enemies for 47; the one at 3000 stays at 0.
        assertEquals(Arrays.asList(47, 47, 0), Arrays.asList(i(front, "stunTimer"), i(back, "stunTimer"),
                i(far, "stunTimer")));
        d.tick(4);
        type(POUND);
        Object next = spawn(22, 1200, 0);
        assertEquals("DRAGON'S BREATH", 30, usePower());
        // Kind 32 is the breath's wave; exactly one is spawned.
        List<Object> fire = objects(32);
        assertEquals(1, fire.size());
        d.tick(30);
        // In 30 ticks the wave takes 40 from front and from next; far keeps its 416.
        assertEquals(Arrays.asList(336 - 40, 104 - 40, 416), Arrays.asList(i(front, "health"), i(next, "health"),
                i(far, "health")));
        assertFalse("the wave has burnt out", objects(32).contains(fire.get(0)));
        type(POUND);
        assertEquals("INFERNO", 40, usePower());
        // INFERNO takes 40 from front and from far, however far away it stands.
        assertEquals(Arrays.asList(256, 376), Arrays.asList(i(front, "health"), i(far, "health")));
        int effects = 0;
        for (Object o : objects(-1)) {
            // Kind 0 objects owned by the hero are counted as INFERNO's hit effects, one for each
            // of the four spawned enemies.
            effects += i(o, "kind") == 0 && GameDriver.get(o, "owner") == hero ? 1 : 0;
        }
        assertEquals("its hit effect on each", 4, effects);
        d.tick(4);
        type(POUND);
        assertEquals("COCOON", 40, usePower());
        assertTrue((Boolean) call(hero, "isCocoonActive"));
        // A hit from front while COCOON lasts leaves health at 180.
        d.call("hitHeroesWithEffect", front);
        assertEquals("immune", 180, i(hero, "health"));
    }

    @Test
    public void powerIsRefusedWithoutItsMana() {
        location(0, 1);
        assertEquals(0, call(hero, "selectedPower"));
        // 14 is one below CHARGE's cost of 15.
        GameDriver.set(hero, "mana", 14);
        type(STAR);
        assertEquals(14, i(hero, "mana"));
        assertEquals("no CHARGE", 0, i(hero, "state"));
    }

    @Test
    public void timedPowerEnds() {
        location(0, 8);
        // Icon 3 is WRATH, whose effect is timed.
        select(3);
        usePower();
        d.tick(119);
        assertTrue((Boolean) call(hero, "isWrathActive"));
        d.tick(1);
        assertFalse("over after 120 ticks, ten seconds", (Boolean) call(hero, "isWrathActive"));
    }

    @Test
    public void deathCallsForTheContinueQuestion() {
        location(0, 0);
        spawn(52, 380, 0);
        // Type 52 at location 0 kills the 100-health hero within 200 ticks; state 16 is his death.
        for (int k = 0; k < 200 && i(hero, "state") != 16; k++) {
            d.tick(1);
        }
        assertEquals(0, i(hero, "health"));
        assertEquals(16, i(hero, "state"));
        assertEquals(3, d.get("scenePhase"));
        // 80 ticks let the countdown reach the dead screen; restart is set since play has ended.
        d.tick(80).settle();
        restart = true;
        assertTrue(d.texts().toString(), d.texts().contains("You're dead"));
        assertEquals(8, ((int[]) d.get("slotMenuIds"))[((int[]) d.get("sceneSlots"))[0]]);
    }

    @Test
    public void invulnerabilityCheatKeepsHealth() {
        location(0, 0);
        // These digit keys type the invulnerability cheat.
        cheat("4444526337");
        d.tick(1);
        assertTrue(d.texts().contains("Invulnerability ON"));
        // 12 ticks let the banner go before the boss is spawned.
        d.tick(12);
        Object boss = spawn(52, 380, 0);
        d.tick(60);
        assertNotEquals(0, i(boss, "attackId"));
        assertEquals("its blows landed", i(boss, "attackId"), i(hero, "lastAttackId"));
        assertEquals(100, i(hero, "health"));
    }

    @Test
    public void armourTakesItsShareScalesDoubleItAndWrathDoublesDamage() {
        location(0, 8);
        // The boss stands at 3000, out of reach, so only the calls below land blows.
        Object boss = spawn(52, 3000, 0);
        d.call("hitHeroesWithEffect", boss);
        // The boss's blow is 34 and the armour takes 30 %: 23.8, so health falls by 24.
        assertEquals("HALFPLATE takes 30 % of 34", 200 - 24, i(hero, "health"));
        d.call("hitAllEnemies", hero);
        assertEquals("a blow of 40", 416 - 40, i(boss, "health"));
        d.tick(4);
        select(3);
        usePower();
        d.call("hitAllEnemies", hero);
        assertEquals("WRATH", 376 - 80, i(boss, "health"));
        d.tick(4);
        select(4);
        usePower();
        d.call("hitHeroesWithEffect", boss);
        // With scales the armour takes 60 %: 34 less 20.4 is 13.6, so health falls by 14.
        assertEquals("DRAGON'S SCALES: 60 %", 176 - 14, i(hero, "health"));
    }

    @Test
    public void levelComesFromExperience() {
        // Location 3 builds the hero with 13050 experience, in level 4, at full health and mana,
        // with CHARGE selected and the shield ready.
        location(0, 3);
        assertEquals(13050, i(hero, "experience"));
        assertEquals("level 4: 9000 to 13500", Arrays.asList(9000, 13500, 140, 70, 140, 70, 0, true),
                Arrays.asList(call(hero, "levelStartExp"), call(hero, "levelEndExp"), call(hero, "maxHealth"),
                        call(hero, "maxMana"), GameDriver.get(hero, "health"), GameDriver.get(hero, "mana"),
                        call(hero, "selectedPower"), call(hero, "canRaiseShield")));
    }
}
