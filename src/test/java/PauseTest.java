/*
 * Checks pausing during a throw. From the throw's screen 2, -7 gives screen 3 and 5 returns to 2.
 * Pressing -7 twice gives 4, where -7 goes back to 3 and -6 quits to the main menu. Later, showing
 * another Form over the canvas pauses the game by itself, and -6 resumes it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class PauseTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void theRightSoftKeyPausesAndQuitsAndTheHiddenGamePauses() {
        final BowlingCanvas game = Phone.toMenu();
        Phone.menu(10, 27);
        Phone.until("the throw", () -> game.currentScreen == 9 && game.screen == 2);
        Phone.key(-7);
        assertEquals(3, game.screen);
        Phone.key(53);
        assertEquals(2, game.screen);
        Phone.keys(-7, -7);
        assertEquals(4, game.screen);
        Phone.key(-7);
        assertEquals(3, game.screen);
        Phone.keys(-7, -6);
        Phone.until("the main menu", () -> game.currentScreen == 8);
        // the menu is where it was left
        Phone.menu(27);
        Phone.until("the throw", () -> game.currentScreen == 9 && game.screen == 2);
        Display display = Display.getDisplay(Phone.midlet);
        display.setCurrent(new Form("Call"));
        Phone.until("the pause", () -> game.screen == 3);
        display.setCurrent(game);
        Phone.key(-6);
        assertEquals(2, game.screen);
    }
}
