/*
 * Plays one single-lane game from the main menu. The tutorial hints are stepped through with the
 * left soft key (-6) while the ball is aimed, powered and thrown. The remaining frames are then
 * played until the score sheet, the stats screen and the main menu follow in turn. Each step waits
 * on fields of the canvas or the lane through the Phone helpers, and Phone.stop runs after each
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class QuickGameTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void theTutorialLeadsTheFirstThrowThenTenFramesEndWithTheSheetAndTheStats() {
        final BowlingCanvas game = Phone.toMenu();
        Phone.menu(10, 27);
        Phone.until("the game", () -> game.currentScreen == 9 && game.screenMode == 27);
        final BowlingGame lane = game.lanes[0];
        Phone.until("aiming", () -> lane.state == 8);
        assertEquals(16, game.menuState);
        Phone.hold(-3, "aiming left", () -> lane.cursorX < 0);
        // the left soft key takes each hint without paging it
        Phone.keys(-6, -6, -6);
        assertEquals(80, game.menuState);
        Phone.key(-6);
        assertEquals(16, lane.state);
        assertEquals(32, game.menuState);
        // 5 pages a hint longer than the footer, the left soft key goes on
        Phone.key(53);
        assertEquals(-16, game.scrollOffset);
        assertEquals(32, game.menuState);
        Phone.keys(-6, -6);
        // The next press comes only once powerMeter has passed 0x8000 (32768), so the throw that
        // follows has at least that much power.
        Phone.until("the power meter", () -> lane.state == 16 && lane.powerMeter > 0x8000);
        Phone.key(-6);
        assertEquals(9, lane.state);
        assertEquals(48, game.menuState);
        Phone.keys(-6, -6, -6);
        assertEquals(49, game.menuState);
        Phone.key(-6);
        assertEquals(18, lane.state);
        // By this point the last hint has been taken, and the beginner flag has cleared with no
        // menu visit.
        assertFalse("the tutorial turns itself off", game.beginnerMode);
        Phone.until("the ball reaches the pins", () -> lane.state == 19 && lane.mode == 32);
        Phone.until("the pins settle", () -> lane.state == 20);
        assertTrue(lane.bubbleKind >= 1 && lane.bubbleKind <= 5);
        Phone.play("the game is over", () -> game.screen == 8, false);
        // Adds up all 21 entries of frameScores, the most rolls a ten-frame game can take, and the
        // lane's running total must equal that sum.
        int sum = 0;
        for (int i = 0; i < 21; i++) {
            sum += lane.frameScores[i];
        }
        assertEquals(sum, lane.frameScore);
        assertTrue(lane.bonusRoll);
        Phone.key(53);
        Phone.until("the stats", () -> game.screen == 16);
        // The stats text puts a ^ between its parts, so the line must begin with the points part,
        // then the strikes part.
        assertTrue(game.scoreLineOne.startsWith("Points " + lane.frameScore + "^Strikes " + lane.strikeCount));
        Phone.key(53);
        Phone.until("the main menu", () -> game.currentScreen == 8);
    }
}
