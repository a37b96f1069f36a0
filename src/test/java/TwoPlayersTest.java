/*
 * Plays the first frame of a two-player game after Phone.cheat. Both players first choose
 * characters, and each lane plays while activeLane points to it. Key 42 (*) then ends the game,
 * and both score sheets and both stats lines are checked against the rolls seen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TwoPlayersTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void bothChooseACharacterThenTheLanesTakeTurnsAndBothSheetsAndStatsShow() {
        final BowlingCanvas game = Phone.toMenu();
        Phone.cheat();
        Phone.menu(10, 44);
        Phone.until("the character choice", () -> game.currentScreen == 44);
        // From the starting selections, the keys 6, 6, 8 and 4 leave the first player on character
        // 2 and the second player on character 9.
        Phone.keys(54, 54, 56, 52);
        assertEquals(2, game.selectedIndex);
        assertEquals(9, game.secondIndex);
        Phone.key(53);
        Phone.until("the game", () -> game.currentScreen == 9 && game.screenMode == 30);
        final BowlingGame first = game.lanes[0];
        final BowlingGame second = game.lanes[1];
        assertEquals(2, first.profile.character);
        assertEquals(9, second.profile.character);
        // activeLane turning to 1 marks the end of the first player's frame; rollIndex 2 against 0
        // shows that only the first lane has rolled.
        Phone.play("the first player's frame", () -> game.activeLane == 1, false);
        assertEquals(2, first.rollIndex);
        assertEquals(0, second.rollIndex);
        Phone.play("the second player's frame", () -> game.activeLane == 0, false);
        assertEquals(2, second.rollIndex);
        int firstScore = first.frameScores[0] + first.frameScores[1];
        int secondScore = second.frameScores[0] + second.frameScores[1];
        // After *, the first player's total must be the two rolls plus 100, while the second
        // player's stats still show only that player's two rolls.
        Phone.key(42);
        Phone.until("both sheets", () -> game.screen == 8);
        assertEquals(firstScore + 100, first.frameScore);
        Phone.key(53);
        Phone.until("both stats", () -> game.screen == 16);
        assertTrue(game.scoreLineOne, game.scoreLineOne.startsWith("Points " + first.frameScore + "^"));
        assertTrue(game.scoreLineTwo, game.scoreLineTwo.startsWith("Points " + secondScore + "^"));
        Phone.key(53);
        Phone.until("the main menu", () -> game.currentScreen == 8);
    }
}
