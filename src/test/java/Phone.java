import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs GameMIDlet in MicroEmulator's headless device and presses its keys as a user does. */
final class Phone {

    interface Check {
        boolean holds();
    }

    static GameMIDlet midlet;
    static BowlingCanvas game;

    /** Starts the MIDlet in a new device, with an empty record store. */
    static BowlingCanvas start() {
        stop();
        // The system class loader makes the MIDlet use the same classes that the tests cast to and
        // read.
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet", "--propertiesjad", "target/bowling.jad"});
        return attach();
    }

    /** Ends the MIDlet and starts it again in the same device, which keeps its record store. */
    static BowlingCanvas restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    static void stop() {
        if (midlet != null) {
            // The game ends once running is cleared. The wait covers both gameScreen being cleared
            // and the MIDlet being let go.
            midlet.running = false;
            until("the MIDlet ends", () -> midlet.gameScreen == null && MIDletBridge.getCurrentMIDlet() != midlet);
        }
    }

    private static BowlingCanvas attach() {
        final GameMIDlet old = midlet;
        // Waits for a MIDlet other than the old one, which also has its canvas in place.
        until("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != old
                && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).gameScreen != null);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameScreen;
        return game;
    }

    /** Starts the MIDlet, keeps the preselected language and goes through the intro to the main menu. */
    static BowlingCanvas toMenu() {
        start();
        return enter();
    }

    /** Takes the language chosen in the first list and goes through the intro to the main menu. */
    static BowlingCanvas enter() {
        until("the language list", () -> game.currentScreen == 7);
        key(53);
        // The intro has three pictures, screens 4 to 6, and each one waits for 5.
        for (int screen = 4; screen <= 6; screen++) {
            final int picture = screen;
            until("intro picture " + picture, () -> game.currentScreen == picture);
            key(53);
        }
        until("the main menu", () -> game.currentScreen == 8);
        return game;
    }

    /** Types the cheat code in the main menu. */
    static void cheat() {
        // These key codes spell the digits 6, 4, 3, 8, 1, 0.
        keys(54, 52, 51, 56, 49, 48);
    }

    /** Presses and releases a key and waits until the game has taken both. */
    static void key(int code) {
        game.keyPressed(code);
        // Waiting for both queued events to be taken makes the game handle each key before the
        // next one is pressed.
        until("key " + code + " is taken", () -> !queued(48));
        game.keyReleased(code);
        until("key " + code + " is let go", () -> !queued(64));
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Holds a key down until the check holds. */
    static void hold(int code, String what, Check check) {
        game.keyPressed(code);
        until(what, check);
        game.keyReleased(code);
        until("key " + code + " is let go", () -> !queued(64));
    }

    private static boolean queued(int kind) {
        synchronized (game.eventQueue) {
            for (int i = 0; i < game.eventQueue.size(); i++) {
                if (((KeyedEntry) game.eventQueue.elementAt(i)).key == kind) {
                    return true;
                }
            }
        }
        return false;
    }

    static void until(String what, Check check) {
        until(what, check, 30000);
    }

    /**
     * Checks every 20 ms, and the test fails once the time is up.
     */
    static void until(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Chooses the main menu item with the given id, then walks down the path of sub-menu ids. */
    static void menu(int... ids) {
        for (int i = 0; i < ids.length; i++) {
            final int id = ids[i];
            int guard = 0;
            // Moves up through at most eleven items, so an id not in the list fails instead of
            // looping forever.
            while (game.optionsMenu.selected.id != id) {
                key(-2);
                if (++guard > 10) {
                    fail("no menu item " + id);
                }
            }
            key(-5);
        }
    }

    /**
     * Plays as a player would until the check holds: stops the power meter in its "just right" range, rolls when
     * the arrows point straight, follows the tutorial's hints, makes the opponent throw at once and takes every
     * message; with the cheat on, ends each own turn with # instead of throwing while the lane has turns left.
     */
    static void play(String what, Check done, boolean cheat) {
        // A whole match can take minutes, so this allows up to 300 seconds.
        long end = System.currentTimeMillis() + 300000;
        while (!done.holds()) {
            BowlingGame lane = game.lanes[game.activeLane];
            int state = lane.state;
            if (System.currentTimeMillis() > end) {
                fail("timed out playing until " + what + ": screen " + game.currentScreen + "/" + game.screen
                        + ", lane " + game.activeLane + " state " + state + " roll " + lane.rollIndex);
            }
            if (game.currentScreen == 41) {
                key(53);
            } else if (game.currentScreen != 9 || game.screen != 2) {
                sleep(20);
            } else if (lane.attract) {
                if (state == 8 || (state == 20 || state == 23) && lane.delay < 376832) {
                    key(-6);
                } else {
                    sleep(20);
                }
            } else if (cheat && state == 8 && lane.rollIndex < 20) {
                key(35);
            } else if (game.beginnerMode
                    && (state == 8 || state == 9 || state == 16 && (game.menuState != 80 || lane.powerMeter > 0x8000))) {
                key(-6);
            } else if (state == 3 || state == 5 || state == 7 || state == 8 || state == 25
                    || state == 16 && inRange(lane.powerMeter + lane.powerDir * 6553 * lane.ballSpeed / 20, 0x4200, 0x5e00)
                    || state == 9 && inRange(lane.ballX + lane.direction * 1730000, -900000, 900000)
                    || (state == 20 || state == 23) && lane.delay < 376832) {
                key(53);
            } else {
                sleep(20);
            }
        }
    }

    /** Whether the value that the next frame brings, when the key is taken, is in range. */
    private static boolean inRange(int next, int low, int high) {
        return next >= low && next <= high;
    }

    /** Reads a language table as the game's files hold it: id to text. */
    static Map<Integer, String> table(String code) throws IOException {
        Map<Integer, String> texts = new HashMap<Integer, String>();
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/lng/" + code));
        // A table holds a count and one further int, then that many pairs of id and UTF text.
        int count = in.readInt();
        in.readInt();
        for (int i = 0; i < count; i++) {
            int id = in.readInt();
            texts.put(id, in.readUTF());
        }
        in.close();
        return texts;
    }

    /** Calls a method of the game that only the game itself calls. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Method[] methods = target.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            // Only the name and the number of arguments are matched, and the first such method is
            // called.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                try {
                    return methods[i].invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the method's own exception, so the test sees it instead of the
                    // reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
