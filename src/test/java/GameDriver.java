import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the game headless in MicroEmulator, in this JVM, and presses keys as
 * a player does.
 */
public final class GameDriver {
    /**
     * Key codes as this canvas receives them. FIRE and SOFT_LEFT both fire in a battle.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    /**
     * One MIDlet per JVM; every later test drives the same running game.
     */
    private static boolean started;

    /** Starts the MIDlet once and waits for the sound prompt. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // Set before the emulator starts, so it opens no window.
        System.setProperty("java.awt.headless", "true");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Uses the system class loader so the game's static fields are the same ones the
                // tests read and write.
                org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "208", "208", "Midlet"});
            }
        });
        // A daemon thread, so the JVM can exit once the tests finish.
        thread.setDaemon(true);
        thread.start();
        // the game's classes are touched only once the MIDlet shows its canvas
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getMIDletAccess() != null
                        && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                        && display().getCurrent() != null;
            }
        }, 30000);
        // Tests begin from the sound prompt, which startToMenu() answers.
        waitFor(new Condition() {
            public boolean holds() {
                return MenuScreens.screen == MenuScreens.SOUND_PROMPT;
            }
        }, 30000);
    }

    /** Starts the MIDlet and answers the sound prompt with No. */
    public static void startToMenu() {
        start();
        press(SOFT_RIGHT);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        // Gives the game loop time to handle the key.
        pause(60);
    }

    /** Holds a key down until the condition holds. */
    public static void sail(int key, Condition until) {
        display().keyPressed(key);
        try {
            waitFor(until, 30000);
        } finally {
            display().keyReleased(key);
        }
        pause(60);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // Reports the message and mode state, to show where the game stopped.
                throw new AssertionError("timed out: message " + IslandConquestCanvas.messageVisible + " "
                        + IslandConquestCanvas.messageAction + " " + IslandConquestCanvas.messageText + ", mode "
                        + IslandConquestCanvas.gameMode + ", attack " + IslandConquestCanvas.attackIncoming);
            }
            pause(10);
        }
    }

    /** Waits until the loading screen is gone. */
    public static void loaded() {
        // Waits first so that loading has begun before waiting for it to clear, then lets the new
        // screen settle.
        pause(100);
        waitFor(new Condition() {
            public boolean holds() {
                return !IslandConquestCanvas.loading;
            }
        }, 30000);
        pause(150);
    }

    /** Waits for a message with the given action. */
    public static void message(final int action) {
        waitFor(new Condition() {
            public boolean holds() {
                return IslandConquestCanvas.messageVisible && IslandConquestCanvas.messageAction == action;
            }
        }, 30000);
    }

    /** From the main menu: Game, the game type, then the country. */
    public static void chooseCountry(int type, int country) {
        MenuScreens.menuIndex = 0;
        press(FIRE);
        // At most 3 steps; if the type is never reached, the current option is chosen anyway.
        for (int i = 0; i < 3 && MenuScreens.optionIndex != type; i++) {
            press(DOWN);
        }
        press(FIRE);
        // The country choice has two sides, so one RIGHT switches between them.
        if (MenuScreens.countryIndex != country) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From the main menu: Game, the game type, the country, the mission, then into the sea. */
    public static void startGame(int type, int country, int mission) {
        chooseCountry(type, country);
        if (MenuScreens.screen == MenuScreens.MISSION_SELECT) {
            // At most 10 steps, one per mission.
            for (int i = 0; i < 10 && MenuScreens.selectedMission != mission; i++) {
                press(DOWN);
            }
            press(FIRE);
        }
        if (MenuScreens.screen == MenuScreens.CAMPAIGN_BRIEFING) {
            // The first press shows the info page and the second starts the mission.
            press(FIRE);
            press(FIRE);
        }
        loaded();
    }

    /** Closes the messages shown, as their Ok (right soft key) does. */
    public static void closeMessages() {
        // Blocks for as long as a message stays open.
        while (IslandConquestCanvas.messageVisible) {
            press(SOFT_RIGHT);
        }
    }

    /** Leaves the enemy without troops and money, so that it stays still. */
    public static void quietEnemy() {
        for (int i = 0; i < 5; i++) {
            IslandConquestCanvas.enemyShipTroops[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            IslandConquestCanvas.enemyResources[i] = 10;
        }
    }

    /** Stops the game loop by showing a menu page, for the tests of its rules. */
    public static void freeze() {
        MenuScreens.screen = MenuScreens.MAIN_ABOUT;
        IslandConquestCanvas.screenState = 0;
        pause(100);
    }

    public static int heroX() {
        // Reads a private int field; Field.get boxes it as an Integer.
        return ((Integer) get("heroScreenX")).intValue();
    }

    public static int heroY() {
        return ((Integer) get("heroScreenY")).intValue();
    }

    public static Object get(String name) {
        try {
            Field field = IslandConquestCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            // The null receiver works for static fields only.
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes static methods with no parameters only. Any failure, including one thrown inside the
     * method, comes back as a RuntimeException.
     */
    public static void call(Class type, String name) {
        try {
            Method method = type.getDeclaredMethod(name, new Class[0]);
            method.setAccessible(true);
            method.invoke(null, new Object[0]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
