/*
 * Checks the cheat code typed in the main menu. Once it is on, # during a throw ends the turn and
 * credits the lane 100. Pressing * ends the game, lifting frameScore to 200 in this run. Typing
 * the code again back in the menu turns cheat mode off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class CheatTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void theCodeTogglesCheatModeAndItsKeysEndTheTurnAndTheGame() {
        final BowlingCanvas game = Phone.toMenu();
        Phone.cheat();
        assertTrue(game.cheatActive);
        Phone.menu(10, 27);
        final BowlingGame lane = game.lanes[0];
        Phone.until("the throw", () -> game.currentScreen == 9 && game.screen == 2 && lane.state >= 5);
        Phone.key(35);
        Phone.until("the next turn", () -> lane.rollIndex == 1);
        assertEquals(100, lane.frameScore);
        Phone.key(42);
        Phone.until("the end of the game", () -> game.screen == 8);
        assertEquals(200, lane.frameScore);
        Phone.keys(53, 53);
        Phone.until("the main menu", () -> game.currentScreen == 8);
        Phone.cheat();
        assertFalse(game.cheatActive);
    }
}
