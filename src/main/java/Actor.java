/*
 * Everything that moves in a location: the heroes the player controls, enemies and their
 * missiles, the hero's bolts and fire wave, pickups, obstacles, decorations and effects. One class
 * for all of them, told apart by kind (the bits SwordsOfFury reads) and role. Positions are world
 * units, 16 to a pixel; posY is the ground line inside the walkable band. Actors with a tilemap
 * draw its frames through the animation pairs of their sequence, facing right untransformed and
 * mirrored when facing left, and take their hit boxes from the frame's two rectangles every tick.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Kind bits: 1 a hero's missile, 2 an enemy, 4 an obstacle, 8 a pickup, 16 a decoration, 32 a
     * hero or what strikes for one, 64 an enemy's missile; effects and the bare actor are 0.
     */
    public int kind;
    public int posX;
    public int posY;
    /**
     * Behaviour state, one of the STATE constants; a hero in STATE_DEAD (16) is left out of the
     * stage's centre.
     */
    public int state;
    public int portrait;
    public int health;
    public int mana;
    public int experience;
    /**
     * Ticks an enemy is held still, set by stunObjectsNear and the hero's powers.
     */
    public int stunTimer;
    /**
     * Id of the running swing, zero until SwordsOfFury.attack gives one; lastAttackId is the last
     * swing that reached this actor, so one swing hits it once.
     */
    public int attackId;
    public int lastAttackId;
    /**
     * Body box (x relative to posX, y absolute, w, h), then the strike box, or a blocking hero's
     * shield, in the same form; all in world units.
     */
    public int[] hitBoxes = new int[8];
    /**
     * Who gets the credit for what this actor strikes: a hero and an enemy are their own owners,
     * a missile or effect the actor that made it.
     */
    public Actor owner;
    /**
     * Hero action of this tick, set by SwordsOfFury from the keys: -1 none, 0 to 7 walk left,
     * right, up, down, up-left, up-right, down-left, down-right, 8 strike, 9 next power, 10 use
     * power, 11 raise and 12 lower the shield.
     */
    public int action = -1;

    public static final int STATE_IDLE = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_STRIKE = 2;
    public static final int STATE_SHIELD = 3;
    public static final int STATE_HURT = 4;
    public static final int STATE_CAST = 5;
    public static final int STATE_WAIT = 6;
    public static final int STATE_OPEN = 7;
    public static final int STATE_DEAD = 16;
    /**
     * Animation pairs of a hero's sequence (82, 83), in this order.
     */
    public static final int HERO_IDLE = 0;
    public static final int HERO_WALK = 1;
    public static final int HERO_STRIKE = 2;
    public static final int HERO_SHIELD = 3;
    public static final int HERO_HURT = 4;
    public static final int HERO_DYING = 5;
    public static final int HERO_CAST = 6;
    /**
     * Animation pairs of an enemy's sequence (84 plus type), in this order.
     */
    public static final int ENEMY_IDLE = 0;
    public static final int ENEMY_WALK = 1;
    public static final int ENEMY_STRIKE = 2;
    public static final int ENEMY_HURT = 3;
    public static final int ENEMY_DYING = 4;
    /**
     * Animation pairs of a decoration's sequence (108, 109): standing, then opening once.
     */
    public static final int DECORATION_IDLE = 0;
    public static final int DECORATION_OPEN = 1;

    private static final int ROLE_HERO = 1;
    private static final int ROLE_ENEMY = 2;
    private static final int ROLE_MISSILE = 3;
    private static final int ROLE_PICKUP = 4;
    private static final int ROLE_OBSTACLE = 5;
    private static final int ROLE_DECORATION = 6;
    private static final int ROLE_EFFECT = 7;
    private static final int ROLE_FIRE = 8;
    /**
     * How an enemy fights: blows in reach, missiles of kind 64, or a spell on every hero.
     */
    private static final int FIGHT_BLOWS = 0;
    private static final int FIGHT_MISSILES = 1;
    private static final int FIGHT_SPELL = 2;
    /**
     * One row per enemy type 0 to 23: health, damage, speed in world units per tick, how it
     * fights and its portrait. Bosses, types 30 to 53, are type - 30 with four times the health
     * and twice the damage.
     */
    private static final int[][] enemyTable = {
            {20, 4, 16, FIGHT_BLOWS, 7}, // beastman
            {24, 5, 16, FIGHT_BLOWS, 2}, // skeleton
            {18, 4, 16, FIGHT_MISSILES, 7}, // beastman archer
            {22, 4, 14, FIGHT_SPELL, 8}, // blood priest
            {32, 6, 12, FIGHT_BLOWS, 2}, // zombie
            {26, 6, 22, FIGHT_BLOWS, 2}, // ghost
            {40, 7, 18, FIGHT_BLOWS, 5}, // draconoid
            {34, 7, 18, FIGHT_MISSILES, 5}, // draconoid spearman
            {46, 8, 18, FIGHT_BLOWS, 4}, // forest axeman
            {40, 8, 20, FIGHT_MISSILES, 4}, // forest hunter
            {52, 9, 20, FIGHT_BLOWS, 4}, // head-hunter
            {44, 8, 16, FIGHT_SPELL, 5}, // draconoid shaman
            {50, 9, 18, FIGHT_MISSILES, 2}, // bone archer
            {66, 11, 18, FIGHT_BLOWS, 3}, // death knight
            {56, 10, 16, FIGHT_SPELL, 3}, // necromancer
            {72, 12, 22, FIGHT_BLOWS, 6}, // winged guard
            {64, 12, 22, FIGHT_MISSILES, 6}, // winged archer
            {64, 12, 18, FIGHT_SPELL, 6}, // winged mage
            {84, 14, 22, FIGHT_BLOWS, 6}, // archangel
            {70, 15, 26, FIGHT_BLOWS, 2}, // wraith
            {92, 15, 20, FIGHT_BLOWS, 6}, // sentinel
            {80, 14, 18, FIGHT_SPELL, 6}, // light priest
            {104, 17, 22, FIGHT_BLOWS, 3}, // demon
            {88, 16, 20, FIGHT_MISSILES, 3}}; // dark cultist
    /**
     * Pickup amounts by type: 0 to 2 health, 3 to 5 mana, 6 to 9 treasure, which is experience.
     */
    private static final int[] pickupAmounts = {20, 40, 80, 10, 25, 50, 100, 200, 400, 800};
    /**
     * Pickup type dropped by each obstacle type when it breaks, or -1 for none.
     */
    private static final int[] obstacleDrops = {6, 0, 3, -1, -1, 7};
    /**
     * Upgrade number (0 to 9, the order of showPowerMessage's texts for each hero) of each hero's
     * five powers; power k of hero c shows icon c * 5 + k.
     */
    private static final int[][] powerUpgrades = {{0, 2, 4, 7, 9}, {0, 2, 4, 6, 9}};
    private static final int[] powerCosts = {15, 20, 30, 40, 40};
    /**
     * Direction of each walking action 0 to 7: left, right, up, down, then the four diagonals.
     */
    private static final int[] walkStepX = {-1, 1, 0, 0, -1, 1, -1, 1};
    private static final int[] walkStepY = {0, 0, -1, 1, -1, -1, 1, 1};
    /**
     * Thardenis's upgrades 1, 3, 5, 6 and 8, and Glapharoc's 1, 3, 5, 7 and 8.
     */
    private static final int SHIELD = 1;
    private static final int BASTARD_SWORD = 3;
    private static final int HALFPLATE = 5;
    private static final int AVENGER = 6;
    private static final int TOWER_SHIELD = 8;
    private static final int AURA_OF_HUNGER = 1;
    private static final int STING = 3;
    private static final int AURA_OF_THUNDER = 5;
    private static final int WYRMS_TONGUE = 7;
    private static final int AURA_OF_VENGEANCE = 8;
    /**
     * Ticks a timed power lasts, ten seconds at 83 ms a tick.
     */
    private static final int POWER_TIME = 120;

    private int role;
    private int flags;
    private int type;
    /**
     * 1 facing right, -1 facing left.
     */
    private int direction = 1;
    private int sequence = -1;
    private int tilemap = -1;
    private int sprite = -1;
    private int anim;
    private int animStep;
    private boolean animLoops;
    private boolean animDone;
    private boolean finished;
    private int timer;
    private int speed;
    private int height;
    private int damage = 1;
    /**
     * Hero progress: the level from experience, the upgrades owned (0 to 10), the hero choice (0
     * Thardenis, 1 Glapharoc) and the selected power (0 to 4, or -1).
     */
    private int level;
    private int upgrades;
    private int heroChoice;
    private int power = -1;
    private int strikesLeft;
    private boolean spinning;
    private int strikePower = 1;
    private int wrathTimer;
    private int scalesTimer;
    private int cocoonTimer;
    private int glowSprite;
    private int glowTimer;
    private int maxHealthValue;
    private boolean waiting;
    private int cooldown;

    // ---------------------------------------------------------------- heroes

    /**
     * Builds the chosen hero: 0 Thardenis, the sword master, 1 Glapharoc, the warlock.
     */
    public final void setHero(int hero) {
        role = ROLE_HERO;
        kind = 32;
        flags = 2 | 8;
        owner = this;
        heroChoice = hero;
        portrait = hero;
        sequence = SwordsOfFury.ensureSequence(82 + hero);
        tilemap = SwordsOfFury.ensureTilemap(120 + hero);
        setAnim(HERO_IDLE, true);
    }

    /**
     * Builds the hero silently at the level and upgrades the experience reaches, with full health
     * and mana.
     */
    public final void setExperience(int value) {
        experience = value;
        level = levelFor(value);
        upgrades = SwordsOfFury.minOf(level, 10);
        power = -1;
        selectNextPower();
        health = maxHealth();
        mana = maxMana();
    }

    public final void addExperience(int amount) {
        experience += amount;
        while (experience >= levelEndExp()) {
            levelUp();
        }
    }

    /**
     * The next level: the hero's next upgrade with its message, or, after the ten, message 20 and
     * the higher maximum health and mana that every level brings.
     */
    public final void levelUp() {
        level++;
        experience = SwordsOfFury.maxOf(experience, levelStartExp());
        if (upgrades < 10) {
            SwordsOfFury.showPowerMessage(heroChoice * 10 + upgrades);
            upgrades++;
            if (power == -1) {
                selectNextPower();
            }
        } else {
            SwordsOfFury.showPowerMessage(20);
        }
        health = maxHealth();
        mana = maxMana();
    }

    public final void grantAllPowers() {
        upgrades = 10;
        if (power == -1) {
            selectNextPower();
        }
    }

    /**
     * Experience needed for a level: 450 * level * (level + 1), so level 1 starts at 900 and
     * level 2 at 2700.
     */
    private static int levelStart(int value) {
        return 450 * value * (value + 1);
    }

    private static int levelFor(int value) {
        int result = 0;
        while (levelStart(result + 1) <= value) {
            result++;
        }
        return result;
    }

    public final int levelStartExp() {
        return levelStart(level);
    }

    public final int levelEndExp() {
        return levelStart(level + 1);
    }

    public final int maxHealth() {
        return 100 + 10 * level;
    }

    public final int maxMana() {
        return 50 + 5 * level;
    }

    private boolean owns(int upgrade) {
        return upgrades > upgrade;
    }

    /**
     * Places the hero at the start of a location, standing, facing right, with full health and
     * mana and no power running.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        direction = 1;
        state = STATE_IDLE;
        flags = 2 | 8;
        wrathTimer = 0;
        scalesTimer = 0;
        cocoonTimer = 0;
        glowTimer = 0;
        strikesLeft = 0;
        health = maxHealth();
        mana = maxMana();
        setAnim(HERO_IDLE, true);
        updateBoxes();
    }

    public final int selectedPower() {
        if (power == -1) {
            return -1;
        }
        return heroChoice * 5 + power;
    }

    private void selectNextPower() {
        int k = 5;
        // Steps from the selected power to the next owned one, wrapping; with none owned the
        // selection stays -1.
        int next = power;
        while (--k >= 0) {
            next = (next + 1) % 5;
            if (owns(powerUpgrades[heroChoice][next])) {
                power = next;
                return;
            }
        }
    }

    public final boolean isWrathActive() {
        return wrathTimer > 0;
    }

    public final boolean isScalesActive() {
        return scalesTimer > 0;
    }

    public final boolean isCocoonActive() {
        return cocoonTimer > 0;
    }

    public final boolean canRaiseShield() {
        return role == ROLE_HERO && heroChoice == 0 && owns(SHIELD) && state != STATE_DEAD;
    }

    public final boolean isShielding() {
        return state == STATE_SHIELD;
    }

    /**
     * True while the shield is up and faces the attacker, so its blow or missile meets the shield.
     */
    public final boolean isBlockingAgainst(Actor attacker) {
        return isShielding() && (attacker.posX - posX) * direction > 0;
    }

    /**
     * Damage of one blow before the power multiplier: the hero's grows with the level and the
     * weapon upgrades and doubles under WRATH; a missile or effect strikes with its owner's.
     */
    private int strength() {
        if (role == ROLE_HERO) {
            int value = 10 + 2 * level;
            if (heroChoice == 0) {
                value += owns(BASTARD_SWORD) ? 5 : 0;
                value += owns(AVENGER) ? 5 : 0;
            } else {
                value += owns(STING) ? 5 : 0;
                value += owns(WYRMS_TONGUE) ? 5 : 0;
            }
            if (isWrathActive()) {
                value *= 2;
            }
            return value;
        }
        if ((role == ROLE_MISSILE || role == ROLE_FIRE) && owner != null) {
            return owner.strength();
        }
        return damage;
    }

    /**
     * Per cent of a blow the hero's armour takes: 30 with HALFPLATE, doubled by DRAGON'S SCALES.
     */
    private int armour() {
        int value = heroChoice == 0 && owns(HALFPLATE) ? 30 : 0;
        if (isScalesActive()) {
            value = value == 0 ? 30 : 2 * value;
        }
        return value;
    }

    public final void updateHero() {
        if (wrathTimer > 0) {
            wrathTimer--;
        }
        if (scalesTimer > 0) {
            scalesTimer--;
        }
        if (cocoonTimer > 0) {
            cocoonTimer--;
        }
        if (glowTimer > 0) {
            glowTimer--;
        }
        stepAnim();
        updateBoxes();
        if (state == STATE_DEAD) {
            return;
        }
        // The next power can be selected whatever the hero is doing.
        if (action == 9) {
            selectNextPower();
        }
        // AURA OF HUNGER takes a particle of mana from an enemy close by once a second.
        if (heroChoice == 1 && owns(AURA_OF_HUNGER) && SwordsOfFury.frameCount % 12 == 0
                && SwordsOfFury.findObjectNear(this, posX, posY, 2, 640, 256) != null) {
            gainMana(2);
        }
        if (state == STATE_HURT || state == STATE_CAST) {
            if (animDone) {
                setState(STATE_IDLE, HERO_IDLE, true);
            }
        } else if (state == STATE_STRIKE) {
            strike();
        } else if (state == STATE_SHIELD) {
            if (action == 12) {
                setState(STATE_IDLE, HERO_IDLE, true);
            }
        } else {
            act();
        }
        updateBoxes();
    }

    private void act() {
        if (action >= 0 && action <= 7) {
            int dx = walkStepX[action];
            int dy = walkStepY[action];
            if (dx != 0) {
                direction = dx;
            }
            walk(dx * 32, dy * 16);
            if (state != STATE_WALK) {
                setState(STATE_WALK, HERO_WALK, true);
            }
            return;
        }
        if (action == 8) {
            startStrike(1, 1, false);
        } else if (action == 10) {
            usePower();
        } else if (action == 11 && canRaiseShield()) {
            setState(STATE_SHIELD, HERO_SHIELD, false);
        } else if (state != STATE_IDLE) {
            setState(STATE_IDLE, HERO_IDLE, true);
        }
    }

    /**
     * Moves inside the stage and the walkable band; an obstacle in the way stops the step.
     */
    private void walk(int dx, int dy) {
        int x = SwordsOfFury.clampRange(posX + dx, SwordsOfFury.cameraX() + 160, SwordsOfFury.cameraXMax() - 160);
        int y = SwordsOfFury.clampRange(posY + dy, SwordsOfFury.mapTop, SwordsOfFury.mapBottom);
        // A step that would bring the hero onto an obstacle is refused, unless he already stands
        // on one.
        if (SwordsOfFury.findObjectNear(this, x, y, 4, 224, 96) == null
                || SwordsOfFury.findObjectNear(this, posX, posY, 4, 224, 96) != null) {
            posX = x;
            posY = y;
        }
    }

    private void startStrike(int strikes, int multiplier, boolean spin) {
        strikesLeft = strikes - 1;
        strikePower = multiplier;
        spinning = spin;
        attackId = 0;
        setState(STATE_STRIKE, HERO_STRIKE, false);
    }

    /**
     * One tick of a swing: the sword master strikes on the frames that have a strike box, the
     * warlock's staff casts a bolt on the first of them; a series goes on with the next swing.
     */
    private void strike() {
        if (hitBoxes[6] != 0) {
            if (heroChoice == 0) {
                SwordsOfFury.attack(this, 0, strikePower);
            } else if (attackId == 0) {
                attackId = -1;
                Actor bolt = new Actor();
                bolt.initMissile(this, 1, 60, posX + direction * 256, posY, direction * 96);
                SwordsOfFury.addObject(bolt);
            }
        }
        if (strikesLeft > 0 && spinning == false) {
            // CHARGE carries the hero forward through its series.
            walk(direction * 48, 0);
        }
        if (animDone) {
            if (strikesLeft > 0) {
                strikesLeft--;
                if (spinning) {
                    direction = -direction;
                }
                attackId = 0;
                setAnim(HERO_STRIKE, false);
                return;
            }
            setState(STATE_IDLE, HERO_IDLE, true);
        }
    }

    /**
     * Uses the selected power when the hero has its mana; without enough mana nothing happens.
     */
    private void usePower() {
        if (power == -1 || mana < powerCosts[power]) {
            return;
        }
        mana -= powerCosts[power];
        int icon = selectedPower();
        if (icon == 0) {
            // CHARGE: a series of three strikes at double power.
            startStrike(3, 2, false);
            return;
        }
        if (icon == 1) {
            // TORNADO: a strike in front, then one behind.
            startStrike(2, 2, true);
            return;
        }
        setState(STATE_CAST, HERO_CAST, false);
        if (icon == 2) {
            // EARTHQUAKE: every enemy is shaken, wounded and stunned.
            SwordsOfFury.hitAllEnemies(this);
            SwordsOfFury.stunObjectsNear(posX, posY, 4224, 4096, 48);
            SwordsOfFury.shakeTimer = 12;
            glow(74);
        } else if (icon == 3) {
            wrathTimer = POWER_TIME;
        } else if (icon == 4) {
            scalesTimer = POWER_TIME;
        } else if (icon == 5) {
            // TOUCH OF DEATH: drains the enemy in front and heals the warlock by what it lost.
            Actor victim = SwordsOfFury.findObjectNear(this, posX + direction * 512, posY, 2, 640, 256);
            if (victim != null) {
                int before = victim.health;
                victim.takeHit(this, 0, 2);
                heal(before - SwordsOfFury.maxOf(victim.health, 0));
            }
        } else if (icon == 6) {
            // KNOCK BACK: paralyses the enemies in front and behind.
            SwordsOfFury.stunObjectsNear(posX, posY, 1280, 256, 48);
            glow(74);
        } else if (icon == 7) {
            // DRAGON'S BREATH: a wave of fire that strikes everything in its way.
            Actor fire = new Actor();
            fire.initEffect(this, 4, posX + direction * 256, 0, posY, direction);
            fire.role = ROLE_FIRE;
            fire.kind = 32;
            fire.sprite = SwordsOfFury.ensureSprite(63);
            fire.sequence = SwordsOfFury.ensureSequence(117);
            fire.speed = direction * 64;
            fire.timer = 30;
            fire.setAnim(0, true);
            SwordsOfFury.addObject(fire);
        } else if (icon == 8) {
            // INFERNO: every enemy is struck.
            SwordsOfFury.hitAllEnemiesWithEffect(this);
        } else {
            cocoonTimer = POWER_TIME;
        }
    }

    private void heal(int amount) {
        health = SwordsOfFury.minOf(health + amount, maxHealth());
        glow(72);
    }

    private void gainMana(int amount) {
        mana = SwordsOfFury.minOf(mana + amount, maxMana());
        glow(73);
    }

    private void glow(int spriteId) {
        glowSprite = spriteId;
        glowTimer = 8;
    }

    /**
     * Called by SwordsOfFury.attack when this actor's strike reaches another, and by an enemy hit
     * by a bolt for the bolt's owner. A hero's weapon upgrades act on it; a missile ends at its
     * first hero, knocked off when the hero's shield faces it.
     */
    public final void registerHit(Actor other) {
        if (role == ROLE_HERO) {
            if (other.kind == 2) {
                if (heroChoice == 0 && owns(AVENGER)) {
                    other.mana = 0;
                    gainMana(3);
                } else if (heroChoice == 1 && owns(WYRMS_TONGUE)) {
                    heal(3);
                }
            }
            return;
        }
        if (role == ROLE_MISSILE) {
            if (other.isBlockingAgainst(this)) {
                if (other.owns(TOWER_SHIELD)) {
                    other.gainMana(5);
                }
                other.glow(75);
                spawnEffect(1, posX, posY);
            }
            destroy();
        }
    }

    // ---------------------------------------------------------------- enemies

    public final void initEnemy(int enemyType, int x, int y) {
        initEnemy(enemyType, x, 0, y, true);
    }

    /**
     * An enemy of type 0 to 23, or a boss of type 30 to 53. One placed by the script waits where
     * it stands until a hero comes near; a wave enemy enters from the side it comes from (-1 the
     * left edge, 1 the right) and seeks a hero at once.
     */
    public final void initEnemy(int enemyType, int x, int side, int y, boolean placed) {
        role = ROLE_ENEMY;
        kind = 2;
        flags = 2 | 8;
        owner = this;
        type = enemyType;
        int base = enemyType >= 30 ? enemyType - 30 : enemyType;
        int[] row = enemyTable[base];
        health = row[0];
        damage = row[1];
        speed = row[2];
        portrait = row[4];
        if (enemyType >= 30) {
            health *= 4;
            damage *= 2;
        }
        maxHealthValue = health;
        posX = x;
        posY = y;
        // A wave enemy faces into the stage from its side; a placed one faces the heroes coming
        // from the left.
        direction = side > 0 || placed ? -1 : 1;
        waiting = placed;
        sequence = SwordsOfFury.ensureSequence(84 + base);
        tilemap = SwordsOfFury.ensureTilemap(122 + base);
        setState(placed ? STATE_WAIT : STATE_WALK, placed ? ENEMY_IDLE : ENEMY_WALK, true);
        updateBoxes();
    }

    public final int enemyPortrait() {
        return portrait;
    }

    public final int enemyMaxHealth() {
        return maxHealthValue;
    }

    private int fighting() {
        return enemyTable[type >= 30 ? type - 30 : type][3];
    }

    /**
     * Experience a kill gives: twice the enemy class's value from SwordsOfFury.enemyStats and its
     * health, ten times that for a boss.
     */
    private int killExperience() {
        int value = 2 * (SwordsOfFury.enemyStats[portrait] + maxHealthValue);
        if (type >= 30) {
            value *= 10;
        }
        return value;
    }

    private void updateEnemy() {
        if (state == STATE_DEAD) {
            stepAnim();
            if (animDone && ++timer > 8) {
                finished = true;
            }
            return;
        }
        if (stunTimer > 0) {
            stunTimer--;
            return;
        }
        stepAnim();
        updateBoxes();
        if (cooldown > 0) {
            cooldown--;
        }
        Actor hero = SwordsOfFury.findObjectNear(this, posX, posY, 1, 1 << 20, 1 << 20);
        if (state == STATE_WAIT) {
            if (hero == null || SwordsOfFury.distance(hero.posX, posX) > 1920) {
                return;
            }
            waiting = false;
            setState(STATE_IDLE, ENEMY_IDLE, true);
        }
        if (state == STATE_HURT) {
            if (animDone) {
                setState(STATE_IDLE, ENEMY_IDLE, true);
            }
        } else if (state == STATE_STRIKE) {
            enemyStrike();
        } else if (hero == null) {
            if (state != STATE_IDLE) {
                setState(STATE_IDLE, ENEMY_IDLE, true);
            }
        } else {
            approach(hero);
        }
        updateBoxes();
    }

    /**
     * Comes to the hero's line at the distance its way of fighting wants, and strikes from there
     * when it is ready; each choice draws on levelRandom so a location plays the same every time.
     */
    private void approach(Actor hero) {
        int dx = hero.posX - posX;
        direction = dx < 0 ? -1 : 1;
        int fight = fighting();
        int want = fight == FIGHT_BLOWS ? 288 : fight == FIGHT_MISSILES ? 1024 : 1280;
        int goalX = hero.posX - direction * want;
        int stepX = SwordsOfFury.clampRange(goalX - posX, -speed, speed);
        int stepY = SwordsOfFury.clampRange(hero.posY - posY, -speed / 2 - 1, speed / 2 + 1);
        boolean inLine = SwordsOfFury.isBetween(hero.posY - posY, -32, 32);
        boolean inReach = fight == FIGHT_BLOWS ? SwordsOfFury.distance(hero.posX, posX) <= want + 64
                : SwordsOfFury.distance(hero.posX, posX) <= want + 640;
        if (inLine && inReach) {
            if (cooldown == 0) {
                attackId = 0;
                setState(STATE_STRIKE, ENEMY_STRIKE, false);
            } else if (state != STATE_IDLE) {
                setState(STATE_IDLE, ENEMY_IDLE, true);
            }
            return;
        }
        posX = SwordsOfFury.clampRange(posX + (inReach ? 0 : stepX), 0, SwordsOfFury.mapWidth << 8);
        posY = SwordsOfFury.clampRange(posY + stepY, SwordsOfFury.mapTop, SwordsOfFury.mapBottom);
        if (state != STATE_WALK) {
            setState(STATE_WALK, ENEMY_WALK, true);
        }
    }

    private void enemyStrike() {
        int fight = fighting();
        if (fight == FIGHT_BLOWS && hitBoxes[6] != 0) {
            SwordsOfFury.attack(this, 0, 1);
        }
        if (animDone) {
            if (fight == FIGHT_MISSILES) {
                Actor missile = new Actor();
                missile.initMissile(this, 64, portrait == 3 ? 62 : 61, posX + direction * 256, posY, direction * 64);
                SwordsOfFury.addObject(missile);
            } else if (fight == FIGHT_SPELL) {
                SwordsOfFury.hitHeroesWithEffect(this);
            }
            cooldown = (fight == FIGHT_SPELL ? 48 : 12) + (SwordsOfFury.randomBool(SwordsOfFury.levelRandom) ? 8 : 0);
            setState(STATE_IDLE, ENEMY_IDLE, true);
        }
    }

    /**
     * A blow, missile or spell of power times the source's strength reaches this actor. A hero's
     * armour takes its share, and nothing hurts him under the invulnerability cheat or the cocoon;
     * an enemy is knocked back and its kill's experience goes to the source's owner.
     */
    public final void takeHit(Actor source, int attackType, int attackPower) {
        if (state == STATE_DEAD || (flags & 2) == 0) {
            return;
        }
        int amount = source.strength() * attackPower;
        if (role == ROLE_HERO) {
            if (SwordsOfFury.isCheatOn(1) || isCocoonActive()) {
                return;
            }
            amount = SwordsOfFury.maxOf(1, amount - amount * armour() / 100);
            Actor attacker = source.owner != null ? source.owner : source;
            if (heroChoice == 1 && owns(AURA_OF_THUNDER) && attacker.kind == 2
                    && SwordsOfFury.randomChance(SwordsOfFury.levelRandom, 30)) {
                attacker.stunTimer = 36;
            }
            if (heroChoice == 1 && owns(AURA_OF_VENGEANCE) && attacker.kind == 2 && amount >= 3) {
                attacker.wound(amount / 3, this);
            }
            SwordsOfFury.vibrateIfEnabled();
            wound(amount, source);
            return;
        }
        if (role == ROLE_ENEMY) {
            if (source.kind == 1 && source.owner != null) {
                source.owner.registerHit(this);
            }
            spawnEffect(2, posX + centerOffsetX(), posY + 1);
            int away = posX < source.posX ? -1 : 1;
            posX = SwordsOfFury.clampRange(posX + away * 48, 0, SwordsOfFury.mapWidth << 8);
            waiting = false;
        }
        wound(amount, source);
    }

    /**
     * Takes health and plays the hurt animation; at zero the actor dies: a hero calls for the
     * defeat countdown, an enemy credits its killer's owner and a boss ends the location, an
     * obstacle breaks.
     */
    private void wound(int amount, Actor source) {
        if (state == STATE_DEAD) {
            return;
        }
        health -= amount;
        if (role == ROLE_OBSTACLE) {
            if (health <= 0) {
                spawnEffect(3, posX, posY + 1);
                if (obstacleDrops[type] != -1) {
                    Actor pickup = new Actor();
                    pickup.initPickup(obstacleDrops[type], posX, posY);
                    SwordsOfFury.addObject(pickup);
                }
                finished = true;
            }
            return;
        }
        boolean hero = role == ROLE_HERO;
        if (health > 0) {
            // A blow staggers, but not behind a raised shield nor through a power's series.
            if (state != STATE_SHIELD && (state != STATE_STRIKE || strikePower == 1)) {
                strikesLeft = 0;
                setState(STATE_HURT, hero ? HERO_HURT : ENEMY_HURT, false);
            }
            return;
        }
        health = 0;
        // Out of the fight, while a wave enemy keeps flag 64 for its removal.
        flags &= ~(2 | 8);
        timer = 0;
        setState(STATE_DEAD, hero ? HERO_DYING : ENEMY_DYING, false);
        if (hero) {
            SwordsOfFury.triggerDefeat();
            return;
        }
        if (source.owner != null) {
            SwordsOfFury.shareExperience(source.owner, killExperience());
            // The level-end sweep strikes from an actor with no owner, so a boss it finishes does
            // not end the location again.
            if (type >= 30) {
                SwordsOfFury.triggerLevelEnd();
            }
        }
    }

    // ---------------------------------------------------------------- missiles

    /**
     * A missile of kind 1 (the warlock's bolt, sprite 60) or 64 (an enemy's arrow or fireball,
     * sprites 61 and 62), flying straight at chest height.
     */
    private void initMissile(Actor shooter, int missileKind, int spriteId, int x, int y, int velocity) {
        role = ROLE_MISSILE;
        kind = missileKind;
        owner = shooter;
        posX = x;
        posY = y;
        speed = velocity;
        direction = velocity < 0 ? -1 : 1;
        height = 320;
        sprite = SwordsOfFury.ensureSprite(spriteId);
        sequence = SwordsOfFury.ensureSequence(missileKind == 1 ? 115 : 116);
        setAnim(0, true);
        spriteBoxes();
    }

    private void updateMissile() {
        posX += speed;
        spriteBoxes();
        SwordsOfFury.attack(this, 0, 1);
        stepAnim();
        if (role == ROLE_FIRE && --timer <= 0 || posX < SwordsOfFury.cameraX() - 512
                || posX > SwordsOfFury.cameraXMax() + 512) {
            finished = true;
        }
    }

    // ---------------------------------------------------------------- pickups, obstacles, decorations

    /**
     * Health (0 to 2), mana (3 to 5) or treasure (6 to 9), taken when a hero walks over it.
     */
    public final void initPickup(int pickupType, int x, int y) {
        role = ROLE_PICKUP;
        kind = 8;
        type = pickupType;
        posX = x;
        posY = y;
        sprite = SwordsOfFury.ensureSprite(71);
    }

    private void updatePickup() {
        Actor hero = SwordsOfFury.findObjectNear(this, posX, posY, 1, 192, 128);
        if (hero != null) {
            int amount = pickupAmounts[type];
            if (type < 3) {
                hero.heal(amount);
            } else if (type < 6) {
                hero.gainMana(amount);
            } else {
                hero.addExperience(amount);
            }
            finished = true;
        }
    }

    /**
     * Barrel, crate, urn, brazier (animated), rock and tombstone: in a hero's way until his
     * strikes break it.
     */
    public final void initObstacle(int obstacleType, int x, int y) {
        role = ROLE_OBSTACLE;
        kind = 4;
        flags = 2 | 8;
        type = obstacleType;
        posX = x;
        posY = y;
        health = obstacleType >= 4 ? 40 : 15;
        sprite = SwordsOfFury.ensureSprite(76 + obstacleType);
        if (obstacleType == 3) {
            sequence = SwordsOfFury.ensureSequence(118);
            setAnim(0, true);
        }
        spriteBoxes();
    }

    /**
     * A grave or coffin that raises an enemy of type 1 when a hero first comes near.
     */
    public final void initDecoration(int decorationType, int x, int y) {
        role = ROLE_DECORATION;
        kind = 16;
        type = decorationType;
        posX = x;
        posY = y;
        sequence = SwordsOfFury.ensureSequence(108 + decorationType);
        tilemap = SwordsOfFury.ensureTilemap(146 + decorationType);
        setState(STATE_IDLE, DECORATION_IDLE, true);
    }

    private void updateDecoration() {
        stepAnim();
        if (state == STATE_IDLE) {
            if (SwordsOfFury.findObjectNear(this, posX, posY, 1, 1024, 768) != null) {
                setState(STATE_OPEN, DECORATION_OPEN, false);
            }
        } else if (state == STATE_OPEN && animDone) {
            state = STATE_WAIT;
            Actor enemy = new Actor();
            enemy.initEnemy(1, posX, 0, posY + 1, false);
            SwordsOfFury.addObject(enemy);
        }
    }

    // ---------------------------------------------------------------- effects

    /**
     * An effect of type 0 to 4 (dust, spark, hit, puff, fire) that plays its animation once at x,
     * z above the ground line y, and finishes.
     */
    public final void initEffect(Actor effectOwner, int effectType, int x, int z, int y, int facingValue) {
        role = ROLE_EFFECT;
        owner = effectOwner;
        type = effectType;
        posX = x;
        posY = y;
        height = z + 256;
        direction = facingValue < 0 ? -1 : 1;
        sequence = SwordsOfFury.ensureSequence(110 + effectType);
        tilemap = SwordsOfFury.ensureTilemap(148 + effectType);
        setAnim(0, false);
    }

    private void spawnEffect(int effectType, int x, int y) {
        Actor effect = new Actor();
        effect.initEffect(this, effectType, x, 0, y, direction);
        SwordsOfFury.addObject(effect);
    }

    // ---------------------------------------------------------------- common

    public final void update() {
        switch (role) {
            case ROLE_ENEMY:
                updateEnemy();
                return;
            case ROLE_MISSILE:
            case ROLE_FIRE:
                updateMissile();
                return;
            case ROLE_PICKUP:
                updatePickup();
                return;
            case ROLE_DECORATION:
                updateDecoration();
                return;
            case ROLE_OBSTACLE:
                if (sequence != -1) {
                    stepAnim();
                }
                return;
            case ROLE_EFFECT:
                stepAnim();
                if (animDone) {
                    finished = true;
                }
                return;
            default:
                return;
        }
    }

    public final void paint(Graphics graphics) {
        int x = posX >> 4;
        int y = posY >> 4;
        if (role == ROLE_HERO || role == ROLE_ENEMY || role == ROLE_OBSTACLE || role == ROLE_PICKUP) {
            SwordsOfFury.drawSpriteAnchored(SwordsOfFury.ensureSprite(27), graphics, 0, x, y, 3);
        }
        if (role == ROLE_ENEMY && state == STATE_DEAD && timer > 0 && timer % 2 == 0) {
            return;
        }
        if (tilemap != -1 && role != ROLE_FIRE) {
            SwordsOfFury.drawTilemap(tilemap, graphics, frame(), x, y - (height >> 4), height == 0 ? 33 : 3,
                    transform());
        } else if (sprite != -1) {
            SwordsOfFury.drawSpriteAnchored(sprite, graphics, sequence == -1 ? (role == ROLE_PICKUP ? type : 0)
                    : frame(), x, y - (height >> 4), height == 0 ? 33 : 3);
        }
        if (role == ROLE_ENEMY && stunTimer > 0) {
            drawVisual(graphics, 64, x, y - 44);
        }
        if (role == ROLE_HERO) {
            if (isWrathActive()) {
                drawVisual(graphics, 67, x, y - 20);
            }
            if (isScalesActive()) {
                drawVisual(graphics, 68, x, y - 20);
            }
            if (isCocoonActive()) {
                drawVisual(graphics, 66, x, y - 20);
            }
            if (state == STATE_CAST && heroChoice == 1) {
                drawVisual(graphics, 65, x + direction * 16, y - 24);
            }
            if (glowTimer > 0) {
                SwordsOfFury.drawSpriteAnchored(SwordsOfFury.ensureSprite(glowSprite), graphics, glowTimer % 4, x,
                        y - 44, 3);
            }
        }
    }

    /**
     * A power visual, sprites 64 to 68, animated by pair 0 of sequence 119.
     */
    private void drawVisual(Graphics graphics, int spriteId, int x, int y) {
        int frames = SwordsOfFury.ensureSequence(119);
        int step = SwordsOfFury.frameCount % SwordsOfFury.sequenceValue(frames, 0);
        SwordsOfFury.drawSpriteAnchored(SwordsOfFury.ensureSprite(spriteId), graphics,
                SwordsOfFury.sequenceByte(frames, 0, step), x, y, 3);
    }

    /**
     * Actors on or near the stage are drawn; the rest wait unseen.
     */
    public final boolean isVisible() {
        return !finished && posX > SwordsOfFury.cameraX() - 1024 && posX < SwordsOfFury.cameraXMax() + 1024;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void destroy() {
        finished = true;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final int centerOffsetX() {
        return hitBoxes[0] + hitBoxes[2] / 2;
    }

    public final int facing() {
        return direction;
    }

    private int transform() {
        return direction < 0 ? 2 : 0;
    }

    private void setState(int newState, int newAnim, boolean loops) {
        state = newState;
        setAnim(newAnim, loops);
    }

    private void setAnim(int newAnim, boolean loops) {
        anim = newAnim;
        animStep = 0;
        animLoops = loops;
        animDone = false;
    }

    /**
     * Frame number of the running animation: tilemap frames for actors with a tilemap, sprite
     * frames for the rest.
     */
    private int frame() {
        return SwordsOfFury.sequenceByte(sequence, anim, animStep);
    }

    /**
     * One frame a tick; a looping animation wraps, another stops on its last frame and is done.
     */
    private void stepAnim() {
        if (sequence == -1) {
            return;
        }
        int count = SwordsOfFury.sequenceValue(sequence, anim);
        if (animStep + 1 < count) {
            animStep++;
        } else if (animLoops) {
            animStep = 0;
        } else {
            animDone = true;
        }
    }

    /**
     * Hit boxes from the frame's rectangles: the box is drawn with its bottom centre on the ground
     * point, so a rectangle's x is taken from the box's centre and its y from the box's bottom.
     * The second rectangle's height has no reader, so the body's height serves for it.
     */
    private void updateBoxes() {
        if (tilemap == -1) {
            return;
        }
        int cell = frame();
        int transform = transform();
        int halfW = SwordsOfFury.tileBoxAreaWidth(tilemap) / 2;
        int boxH = SwordsOfFury.tileBoxAreaHeight(tilemap);
        hitBoxes[0] = SwordsOfFury.tileBodyLeft(tilemap, cell, transform) - halfW << 4;
        hitBoxes[1] = posY + (SwordsOfFury.tileBodyTop(tilemap, cell, transform) - boxH << 4);
        hitBoxes[2] = SwordsOfFury.tileBodyWidth(tilemap, cell) << 4;
        hitBoxes[3] = SwordsOfFury.tileBodyHeight(tilemap, cell) << 4;
        int span = SwordsOfFury.tileStrikeWidth(tilemap, cell);
        hitBoxes[4] = SwordsOfFury.tileStrikeLeft(tilemap, cell, transform) - halfW << 4;
        hitBoxes[5] = posY + (SwordsOfFury.tileStrikeTop(tilemap, cell, transform) - boxH << 4);
        hitBoxes[6] = span << 4;
        hitBoxes[7] = span != 0 ? hitBoxes[3] : 0;
    }

    /**
     * Boxes of a sprite-drawn actor: the sprite's frame is its body and, for a missile, its strike
     * box; height lifts it off the ground line.
     */
    private void spriteBoxes() {
        int w = SwordsOfFury.spriteWidth(sprite) << 4;
        int h = SwordsOfFury.spriteHeight(sprite) << 4;
        int top = height == 0 ? posY - h : posY - height - h / 2;
        hitBoxes[0] = -w / 2;
        hitBoxes[1] = top;
        hitBoxes[2] = w;
        hitBoxes[3] = h;
        boolean strikes = role == ROLE_MISSILE || role == ROLE_FIRE;
        hitBoxes[4] = strikes ? -w / 2 : 0;
        hitBoxes[5] = strikes ? top : 0;
        hitBoxes[6] = strikes ? w : 0;
        hitBoxes[7] = strikes ? h : 0;
    }
}
