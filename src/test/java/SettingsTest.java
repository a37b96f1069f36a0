/*
 * Flips two switches in the options menu and checks each label against the English string table
 * and each effect against canvas fields. Next it edits the player sheet and confirms that the
 * spent points and raised stats reach the career player. Last it confirms the reset question and
 * checks that the player's points and stats return to their starting values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class SettingsTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void theSwitchesChangeTheirLabelAndEffectAndThePlayerIsEditedAndReset() throws Exception {
        final BowlingCanvas game = Phone.toMenu();
        // Labels are compared by string-table id, so the test holds no English text of its own.
        Map<Integer, String> en = Phone.table("en");
        Phone.menu(12, 22);
        assertFalse(game.beginnerMode);
        assertFalse(game.easyMode);
        assertEquals(en.get(254), game.optionsMenu.selected.label);
        Phone.menu(23);
        assertTrue(game.highBonusPower);
        assertEquals(32768, game.bonusPlayer.trainedPower);
        assertEquals(en.get(260), game.optionsMenu.selected.label);
        // Pressing 5 on the selected switch turns it back: trainedPower drops from 32768 to 10000
        // and the label moves from entry 260 to entry 259.
        Phone.key(53);
        assertEquals(10000, game.bonusPlayer.trainedPower);
        assertEquals(en.get(259), game.optionsMenu.selected.label);
        Phone.menu(47, 46);
        Phone.until("the player sheet", () -> game.currentScreen == 33 && game.screenMode == 8);
        int points = game.points;
        // Across these five presses, three points are spent in total, leaving accuracy at 2 and
        // power at 1 once the sheet is closed.
        Phone.keys(56, 54, 54, 56, 54);
        assertEquals(points - 3, game.points);
        Phone.key(-6);
        Phone.until("the menu", () -> game.currentScreen == 8);
        assertEquals(points - 3, game.careerPlayer.points);
        assertEquals(2, game.careerPlayer.accuracy);
        assertEquals(1, game.careerPlayer.power);
        Phone.menu(45);
        Phone.until("the reset question", () -> game.currentScreen == 45);
        // 5 accepts the reset, after which points are 8, accuracy is 0 and the menu selection is
        // back on item 47.
        Phone.key(53);
        Phone.until("the menu", () -> game.currentScreen == 8);
        assertEquals(8, game.careerPlayer.points);
        assertEquals(0, game.careerPlayer.accuracy);
        assertEquals(47, game.optionsMenu.selected.id);
    }
}
