/*
 * Checks that settings and career data outlive a restart. The test picks the language two places
 * below English, sets options, writes career statistics straight into the player and spends points
 * on the player sheet. Phone.restart then gives a new canvas, and every value is read back from it
 * alone. The values read back can therefore only have come from what was stored before the
 * restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SaveTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void whatTheRecordStoreKeepsIsReadBackAtTheNextStart() {
        final BowlingCanvas game = Phone.start();
        Phone.until("the language list", () -> game.currentScreen == 7);
        Phone.keys(56, 56);
        Phone.enter();
        Phone.menu(12, 22, 23);
        // The statistics are set directly rather than earned in play, so the checks after the
        // restart can compare against these exact numbers.
        GameSettings player = game.careerPlayer;
        player.bestScore = 187;
        player.strikes = 12;
        player.spares = 34;
        player.splits = 5;
        player.games = 6;
        player.opponent = 7;
        player.trainingLoad = 150;
        player.onFire = true;
        Phone.menu(47, 46);
        Phone.until("the player sheet", () -> game.currentScreen == 33);
        // These digit presses (6 and 8) on the player sheet, followed by the left soft key, must
        // leave accuracy 1, power 0, spin 1 and 6 points, as the read-back asserts.
        Phone.keys(54, 56, 54, 56, 56, 56, 54, -6);
        Phone.until("the menu", () -> game.currentScreen == 8);
        // From here on, only the new canvas again is read, so each check passes only on values
        // loaded at its start.
        final BowlingCanvas again = Phone.restart();
        Phone.until("the language list", () -> again.currentScreen == 7);
        assertEquals(2, again.language);
        assertEquals("Fran\u00e7ais", again.mainMenu.selected.label);
        assertFalse(again.beginnerMode);
        assertFalse(again.easyMode);
        assertTrue(again.highBonusPower);
        assertEquals(32768, again.bonusPlayer.trainedPower);
        GameSettings read = again.careerPlayer;
        assertEquals("Dude", read.name);
        assertEquals(6, read.ballWeight);
        assertEquals(1, read.accuracy);
        assertEquals(0, read.power);
        assertEquals(1, read.spin);
        assertEquals(6, read.points);
        assertEquals(187, read.bestScore);
        assertEquals(12, read.strikes);
        assertEquals(34, read.spares);
        assertEquals(5, read.splits);
        assertEquals(6, read.games);
        assertEquals(7, read.opponent);
        assertEquals(150, read.trainingLoad);
        assertTrue(read.onFire);
    }
}
