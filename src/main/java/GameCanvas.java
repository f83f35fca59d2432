/*
 * The game's full-screen canvas and loop. A thread calls SwordsOfFury.update and repaints every
 * 83 ms; paint hands the Graphics to SwordsOfFury.paint. Key presses go to SwordsOfFury.keyPressed
 * with the raw key code, the two soft keys to SwordsOfFury.softKeyPressed with their menu-frame index, and
 * keyState keeps the action bits of the keys held down. One lock keeps the loop, the painting
 * and the key events from running game code at the same time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Action bits of the keys held now: 1 up, 2 down, 4 left, 8 right, 16, 32, 64 and 128 the
     * diagonal keys 1, 3, 7 and 9, 256 fire, 512 the # key and 1024 the * key.
     */
    public static int keyState;
    private static final Object lock = new Object();
    private static boolean running;
    private static boolean held;
    private Thread thread;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void start() {
        running = true;
        held = false;
        thread = new Thread(this);
        thread.start();
    }

    public final void resume() {
        held = false;
    }

    /**
     * Ends the loop; called from another thread it waits until the loop has ended, so nothing of
     * the game runs after it returns.
     */
    public final void stop() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Holds the loop until resume and asks the game to pause, which opens its pause menu during
     * play.
     */
    public static final void pause() {
        held = true;
        synchronized (lock) {
            SwordsOfFury.requestPause();
        }
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!held) {
                synchronized (lock) {
                    SwordsOfFury.update();
                }
                repaint();
                serviceRepaints();
            }
            long wait = 83 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // The game draws a 132x176 screen at the top left, and nothing outside it.
        graphics.setClip(0, 0, 132, 176);
        synchronized (lock) {
            SwordsOfFury.paint(graphics);
        }
    }

    protected final void keyPressed(int keyCode) {
        synchronized (lock) {
            keyState |= keyToAction(keyCode);
            // The soft keys select the left (0) and right (1) action of a menu frame.
            if (keyCode == -6) {
                SwordsOfFury.softKeyPressed(0);
            } else if (keyCode == -7) {
                SwordsOfFury.softKeyPressed(1);
            } else {
                SwordsOfFury.keyPressed(keyCode);
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        synchronized (lock) {
            keyState &= ~keyToAction(keyCode);
        }
    }

    /**
     * Action bits of one key: the number keys by their digit, the navigation keys through
     * getGameAction, 0 for any other key.
     */
    public static final int keyToAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                return 16;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 32;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 256;
            case KEY_NUM6:
                return 8;
            case KEY_NUM7:
                return 64;
            case KEY_NUM8:
                return 2;
            case KEY_NUM9:
                return 128;
            case KEY_POUND:
                return 512;
            case KEY_STAR:
                return 1024;
            default:
                break;
        }
        int gameAction = 0;
        try {
            gameAction = SwordsOfFury.currentScreen.getGameAction(keyCode);
        } catch (Exception ex) {
        }
        switch (gameAction) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 256;
            default:
                return 0;
        }
    }
}
