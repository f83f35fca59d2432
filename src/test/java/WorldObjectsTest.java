/*
 * Plays short scenes in a location and checks how enemies, missiles, pickups, obstacles,
 * decorations and effects behave, using HeroTest's driver, hero and helpers. Each test first calls
 * location, which sets up the scene through HeroTest and copies its driver into d, so d can be
 * used only after that call. Objects are placed at offsets from the hero with spawn, or at the
 * wave edges with spawnWaveEnemy. The game is then advanced by ticks or by the hero's keys, and
 * fields are read back by name. HeroTest.objects takes a group value and returns the live objects
 * in it; -1 returns all of them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The enemies and the world's objects, in a location of the game: placed
 * through SwordsOfFury.spawnObject and spawnWaveEnemy, the hero driven by his keys. The game and
 * its helpers are HeroTest's.
 */
public class WorldObjectsTest {
    /**
     * Null until location runs, which each test calls first.
     */
    private static GameDriver d;

    private static int i(Object value) {
        return (Integer) value;
    }

    private static int i(Object actor, String field) {
        return HeroTest.i(actor, field);
    }

    private static Object spawn(int type, int dx, int dy) {
        return HeroTest.spawn(type, dx, dy);
    }

    /** The location with Thardenis (0) or Glapharoc (1), through HeroTest.location. */
    private static void location(int heroChoice, int index) {
        HeroTest.location(heroChoice, index);
        d = HeroTest.d;
    }

    /**
     * Ticks one at a time, at most 300 times, until the field reaches value, then asserts it, so a
     * value never reached fails under the field's name rather than looping.
     */
    private static void tickUntil(Object actor, String field, int value) {
        for (int k = 0; k < 300 && i(actor, field) != value; k++) {
            d.tick(1);
        }
        assertEquals(field, value, i(actor, field));
    }

    @Test
    public void placedEnemyWaitsThenApproachesAndWoundsTheHero() {
        location(0, 0);
        // It stays put for 10 ticks while the hero is far. After the hero walks right for 3 ticks
        // it closes in by more than 100, and its blows bring health down to 96.
        Object enemy = spawn(0, 2000, 100);
        d.tick(10);
        assertEquals("waits while the hero is far", HeroTest.hx + 2000, i(enemy, "posX"));
        HeroTest.hold(GameDriver.RIGHT, 3);
        d.tick(10);
        assertTrue("comes on", i(enemy, "posX") < HeroTest.hx + 2000 - 100);
        tickUntil(HeroTest.hero, "health", 96);
        assertEquals("from the hero's line", HeroTest.hy, i(enemy, "posY"));
    }

    @Test
    public void waveEnemyEntersFromItsEdgeAndItsDeathLowersTheWaveCount() {
        location(0, 0);
        // An x of 256 puts the enemy at cameraXMax facing -1, and an x of 0 puts it at cameraX
        // facing 1; the second enemy is told apart by removing the first from the group.
        d.call("spawnWaveEnemy", 0, 256, 0, HeroTest.hy);
        Object right = HeroTest.objects(2).get(0);
        d.call("spawnWaveEnemy", 0, 0, 0, HeroTest.hy);
        List<Object> wave = HeroTest.objects(2);
        wave.remove(right);
        Object left = wave.get(0);
        assertEquals(2, d.get("waveAlive"));
        assertEquals(Arrays.asList(i(d.call("cameraXMax")), -1, i(d.call("cameraX")), 1), Arrays.asList(
                i(right, "posX"), GameDriver.call(right, "facing"), i(left, "posX"), GameDriver.call(left, "facing")));
        d.tick(4);
        assertTrue("walks in", i(right, "posX") < i(d.call("cameraXMax")));
        // Two hits put the right-hand enemy in state 16; waveAlive still counts it after 4 ticks
        // and drops only after 10 more.
        d.call("hitAllEnemies", HeroTest.hero);
        d.call("hitAllEnemies", HeroTest.hero);
        assertEquals(16, i(right, "state"));
        d.tick(4);
        assertEquals("still dying", 2, d.get("waveAlive"));
        d.tick(10);
        assertEquals(0, d.get("waveAlive"));
        assertTrue(HeroTest.objects(2).isEmpty());
    }

    @Test
    public void missileHitsTheUnshieldedHeroAndARaisedShieldStopsIt() {
        location(0, 1);
        Object hero = HeroTest.hero;
        // Type 2 throws missiles, and the first one to reach the unshielded hero brings health
        // down to 116.
        spawn(2, 1400, 0);
        Object missile = nextMissile();
        tickUntil(hero, "health", 116);
        assertFalse("ends at the hero", HeroTest.objects(64).contains(missile));
        // Holding FIRE for 8 ticks raises the shield, so the next missile must vanish with its
        // attackId stored as the hero's lastAttackId and health unchanged.
        d.press(GameDriver.FIRE).tick(8);
        assertTrue((Boolean) GameDriver.call(hero, "isShielding"));
        missile = nextMissile();
        for (int k = 0; k < 60 && HeroTest.objects(64).contains(missile); k++) {
            d.tick(1);
        }
        assertEquals("met the shield", i(missile, "attackId"), i(hero, "lastAttackId"));
        assertEquals(116, i(hero, "health"));
        // Released so FIRE is not left held on the shared driver.
        d.release(GameDriver.FIRE);
    }

    /** Ticks until an enemy's missile flies; returns it. */
    private static Object nextMissile() {
        for (int k = 0; k < 100 && HeroTest.objects(64).isEmpty(); k++) {
            d.tick(1);
        }
        return HeroTest.objects(64).get(0);
    }

    @Test
    public void killCreditsItsExperienceToTheStriker() {
        location(1, 0);
        Object enemy = spawn(0, 600, 0);
        // Up to 6 strikes until state 16; after each one, group 1 must be empty two ticks later,
        // so a bolt is gone after its first hit.
        for (int k = 0; k < 6 && i(enemy, "state") != 16; k++) {
            HeroTest.strike();
            d.tick(2);
            assertTrue("a bolt ends at its first hit", HeroTest.objects(1).isEmpty());
        }
        // 2 x 70 = 140, plus a tenth of that, 14, gives 154.
        assertEquals("2 x (50 + 20) and the earner's tenth", 154, i(HeroTest.hero, "experience"));
    }

    @Test
    public void bossDeathEndsTheLocationAndTheSweepEarnsNothing() {
        location(0, 8);
        Object boss = spawn(30, 380, 0), other = spawn(0, 1500, 0);
        // Up to 8 strikes at the boss placed 380 away, while the ordinary enemy waits at 1500.
        for (int k = 0; k < 8 && i(boss, "state") != 16; k++) {
            HeroTest.strike();
        }
        assertEquals(2, d.get("scenePhase"));
        assertEquals("swept", 16, i(other, "state"));
        // 2 x 130 x 10 = 2600, and a tenth more makes 2860; the swept enemy adds nothing.
        assertEquals("2 x (50 + 80) x 10 and a tenth, none for the swept", 54450 + 2860,
                i(HeroTest.hero, "experience"));
        // After 80 ticks scenePhase has moved from 2 to 4, and the first dialog line is the
        // location's closing text.
        d.tick(80);
        HeroTest.restart = true;
        assertEquals(4, d.get("scenePhase"));
        assertTrue(((String[]) d.get("dialogLines"))[0].startsWith("The angel's blood"));
    }

    @Test
    public void stunnedEnemyHoldsStill() {
        location(0, 0);
        Object enemy = spawn(0, 1200, 0);
        d.tick(3);
        // Returns 1, the one enemy inside the area. That enemy keeps its posX for 20 ticks and
        // moves toward the hero again within 3 more.
        assertEquals(1, d.call("stunObjectsNear", HeroTest.hx, HeroTest.hy, 4224, 4096, 20));
        int x = i(enemy, "posX");
        d.tick(20);
        assertEquals(x, i(enemy, "posX"));
        d.tick(3);
        assertTrue("comes on again", i(enemy, "posX") < x);
    }

    @Test
    public void pickupsAreTakenAndAppliedOnce() {
        location(0, 0);
        Object hero = HeroTest.hero;
        // Types 60, 63 and 66 are all taken in one tick: health 50 to 70, mana 10 to 20,
        // experience to 100. Five more ticks change nothing, so each pickup is applied once.
        GameDriver.set(hero, "health", 50);
        GameDriver.set(hero, "mana", 10);
        spawn(60, 0, 0);
        spawn(63, 0, 0);
        spawn(66, 100, 0);
        d.tick(1);
        List<Integer> taken = Arrays.asList(70, 20, 100);
        assertEquals("health, mana, treasure", taken, Arrays.asList(i(hero, "health"), i(hero, "mana"),
                i(hero, "experience")));
        assertTrue(HeroTest.objects(8).isEmpty());
        d.tick(5);
        assertEquals(taken, Arrays.asList(i(hero, "health"), i(hero, "mana"), i(hero, "experience")));
    }

    @Test
    public void obstacleStandsInTheWayUntilStruckDown() {
        location(0, 0);
        Object hero = HeroTest.hero;
        Object barrel = spawn(70, 380, 0);
        HeroTest.hold(GameDriver.RIGHT, 10);
        // Walking right, the hero stops 128 past the start with the obstacle at 380. Two strikes
        // remove it and leave one treasure, which walking on collects for 100 experience.
        assertEquals("stopped before it", HeroTest.hx + 128, i(hero, "posX"));
        HeroTest.strike();
        HeroTest.strike();
        assertFalse(HeroTest.objects(4).contains(barrel));
        assertEquals("it dropped a treasure", 1, HeroTest.objects(8).size());
        HeroTest.hold(GameDriver.RIGHT, 6);
        assertEquals(100, i(hero, "experience"));
    }

    @Test
    public void decorationRaisesItsEnemyOnce() {
        location(0, 0);
        // The grave at 600 raises one enemy of type 1 at its own x within 20 ticks. The coffin at
        // 1500 raises none, and 30 more ticks add nothing.
        Object grave = spawn(80, 600, 0);
        spawn(81, 1500, 0);
        for (int k = 0; k < 20 && HeroTest.objects(2).isEmpty(); k++) {
            d.tick(1);
        }
        List<Object> raised = HeroTest.objects(2);
        assertEquals(1, raised.size());
        assertEquals(Arrays.asList(1, i(grave, "posX")), Arrays.asList(i(raised.get(0), "type"),
                i(raised.get(0), "posX")));
        d.tick(30);
        assertEquals("once, and not by the far coffin", raised, HeroTest.objects(2));
    }

    @Test
    public void effectPlaysOnceAndFinishes() {
        location(0, 0);
        spawn(0, 1500, 0);
        // The hit leaves one kind-0 object, which is still there after 4 ticks and gone after the
        // fifth.
        d.call("hitAllEnemies", HeroTest.hero);
        List<Object> effects = effects();
        assertEquals("the hit effect", 1, effects.size());
        d.tick(4);
        assertEquals(effects, effects());
        d.tick(1);
        assertTrue(effects().isEmpty());
    }

    /**
     * Collects every object whose kind is 0, from all groups.
     */
    private static List<Object> effects() {
        List<Object> list = new ArrayList<Object>();
        for (Object o : HeroTest.objects(-1)) {
            if (i(o, "kind") == 0) {
                list.add(o);
            }
        }
        return list;
    }

    @Test
    public void locationPlaysTheSameOnEachTry() {
        // Two plays, each from a freshly set-up location and with the same keys, must end in the
        // same positions, health, experience and camera.
        assertEquals(play(), play());
    }

    /** Location 1 played by the same keys for 300 ticks: what it came to. */
    private static List<Integer> play() {
        location(0, 0);
        for (int k = 0; k < 30; k++) {
            HeroTest.hold(GameDriver.RIGHT, 6);
            HeroTest.strike();
        }
        List<Integer> state = new ArrayList<Integer>();
        for (Object o : HeroTest.objects(-1)) {
            // Each object's position and health, in the order objects(-1) lists them, followed by
            // the hero's health and experience and cameraX.
            state.addAll(Arrays.asList(i(o, "posX"), i(o, "posY"), i(o, "health")));
        }
        state.addAll(Arrays.asList(i(HeroTest.hero, "health"), i(HeroTest.hero, "experience"), i(d.call("cameraX"))));
        return state;
    }
}
