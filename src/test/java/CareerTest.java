/*
 * Plays the first career match end to end through the emulated keys. With the cheat on, the player
 * sheet comes first and one point moves into accuracy. The match then starts against character 1,
 * whose lane runs in attract mode. The player's opening line must come from one of two id ranges
 * and match its English table text. From the opponent's screen the test enters power training and
 * raises trainedPower. It checks the verdict chosen from the two thresholds, plays the match to a
 * win and moves on to opponent 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class CareerTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void theSheetComesFirstThenTheOpponentOpensTrainsClosesAndTheNextOneFollows() throws Exception {
        final BowlingCanvas game = Phone.toMenu();
        final Map<Integer, String> en = Phone.table("en");
        Phone.cheat();
        assertTrue(game.cheatActive);
        Phone.menu(10, 29);
        Phone.until("the player sheet", () -> game.currentScreen == 33);
        int accuracy = game.careerPlayer.accuracy;
        int points = game.careerPlayer.points;
        // The accuracy gain and point loss asserted next show what these keys did on the sheet
        // before -6 left it for the match.
        Phone.keys(-2, -4, -6);
        assertEquals(accuracy + 1, game.careerPlayer.accuracy);
        assertEquals(points - 1, game.careerPlayer.points);
        Phone.until("the match", () -> game.currentScreen == 9 && game.screenMode == 29);
        final BowlingGame player = game.lanes[0];
        final BowlingGame opponent = game.lanes[1];
        assertTrue(opponent.attract);
        assertEquals(1, opponent.profile.character);
        Phone.until("the opening", () -> player.state == 7);
        Phone.key(53);
        assertEquals(3, player.state);
        assertTrue(player.message, player.messageIdx >= 101 && player.messageIdx <= 103
                || player.messageIdx >= 191 && player.messageIdx <= 198);
        assertEquals(en.get(player.messageIdx), player.message);
        Phone.play("the opponent's first frame", () -> game.currentScreen == 41, true);
        assertTrue("the opponent threw", opponent.rollIndex >= 2);
        // training, as the power is low and the tutorial is on
        Phone.key(-7);
        Phone.until("the power training", () -> game.currentScreen == 40);
        final int power = game.careerPlayer.trainedPower;
        Phone.keys(-6, -6, -6, -6, -6);
        assertEquals(1, game.roundPhase);
        // While roundPhase stays 1 the training takes input; each pass alternates 52 and 54, and
        // the rise of trainedPower is checked afterwards.
        while (game.roundPhase == 1) {
            Phone.keys(52, 54);
        }
        Phone.key(-6);
        Phone.until("the verdict", () -> game.roundPhase == 3);
        assertTrue(game.careerPlayer.trainedPower > power);
        // The verdict id is 75 at or above maxPowerThreshold, 77 above minPowerThreshold, else 79;
        // the message may be that id or the next one.
        int verdict = game.careerPlayer.trainedPower >= game.maxPowerThreshold ? 75
                : game.careerPlayer.trainedPower > game.minPowerThreshold ? 77 : 79;
        assertTrue(game.messageId == verdict || game.messageId == verdict + 1);
        Phone.keys(-6, -6);
        Phone.until("the match again", () -> game.currentScreen == 9 && player.state != 24);
        // With the cheat flag on, play ends each own turn with #, so the player's lane out-scores
        // the opponent before the sheet appears.
        Phone.play("the end of the match", () -> game.screen == 7, true);
        assertTrue(player.frameScore > opponent.frameScore);
        Phone.until("the opponent's closing line", () -> en.get(107).equals(game.layoutSource));
        assertEquals(1, game.careerPlayer.games);
        Phone.keys(53, 53);
        Phone.until("the stats", () -> game.screen == 16);
        Phone.key(53);
        Phone.until("the next match", () -> game.screen != 16 && game.lanes[1].profile.character == 2);
        assertEquals(2, game.careerPlayer.opponent);
    }
}
