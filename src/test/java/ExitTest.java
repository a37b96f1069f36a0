import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class ExitTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void noGoesBackAndYesEndsTheMidlet() {
        final BowlingCanvas game = Phone.toMenu();
        Phone.menu(24, 26);
        assertEquals(24, game.optionsMenu.selected.id);
        assertEquals(8, game.currentScreen);
        // the right soft key in the main menu goes to the exit question
        Phone.key(-7);
        assertEquals(25, game.optionsMenu.selected.id);
        // the MIDlet ends before it takes the key's release
        game.keyPressed(53);
        // Ending the MIDlet clears gameScreen.
        Phone.until("the MIDlet ends", () -> Phone.midlet.gameScreen == null);
        assertFalse(Phone.midlet.running);
    }
}
