/*
 * Drives two bonus modes from the main menu through the emulated keys, and stops the MIDlet after
 * each test. The first test turns the cheat on and enters the pin pyramid. It plays until one ball
 * has crossed off a number, checks that exactly one of the 21 pinsKnocked flags is set, at hitPin,
 * and that its value equals the lane's last score. The second test edits the pin setup and rolls.
 * It checks that the removed pins start down and that the setup returns unchanged after the roll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BonusGamesTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void aBallInThePinPyramidCrossesOffTheNumberOfPinsItKnockedDown() {
        final BowlingCanvas game = Phone.toMenu();
        Phone.cheat();
        Phone.menu(10, 28, 38);
        Phone.until("the pin pyramid", () -> game.currentScreen == 9 && game.screenMode == 38);
        final BowlingGame lane = game.lanes[0];
        // Real balls are thrown because the cheat flag is false; a ball that crosses off nothing
        // leaves hitPin negative, so play keeps going.
        Phone.play("a number is crossed off", () -> lane.state == 23 && game.hitPin >= 0, false);
        int crossed = 0;
        for (int i = 0; i < 21; i++) {
            if (game.pinsKnocked[i]) {
                crossed++;
            }
        }
        assertEquals(1, crossed);
        assertTrue(game.pinsKnocked[game.hitPin]);
        assertEquals(lane.lastScore, game.pinValues[game.hitPin]);
        Phone.key(42);
        Phone.until("the result", () -> game.screen == 18);
        // The first result line starts with the ball count taken from rollIndex, then a caret,
        // which paintText treats as a line break.
        assertTrue(game.scoreLineOne, game.scoreLineOne.startsWith("Balls: " + lane.rollIndex + "^"));
        Phone.key(53);
        Phone.until("the main menu", () -> game.currentScreen == 8);
    }

    @Test
    public void thePinsChosenInTheSetupStandAndTheSetupComesBackAfterTheRoll() {
        final BowlingCanvas game = Phone.toMenu();
        Phone.menu(10, 28, 39);
        Phone.until("the pin setup", () -> game.currentScreen == 39);
        final BowlingGame lane = game.lanes[0];
        // take away pins 1 and 3
        Phone.key(53);
        Phone.keys(-4, -4, 53);
        assertFalse(lane.pinActive[0]);
        assertFalse(lane.pinActive[2]);
        assertTrue(lane.pinActive[1]);
        Phone.key(-6);
        Phone.until("the roll", () -> game.currentScreen == 9);
        // Two of the pins are gone, so the lane counts 8 standing and marks the removed ones down
        // before the ball, while index 1 still stands.
        assertEquals(8, lane.pinsTotal);
        assertTrue(lane.pinDown[0] && lane.pinDown[2] && !lane.pinDown[1]);
        Phone.play("the setup comes back", () -> game.currentScreen == 39, false);
        assertFalse(lane.pinActive[0]);
        assertFalse(lane.pinActive[2]);
        assertTrue(lane.pinActive[1]);
    }
}
