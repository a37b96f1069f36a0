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
        GameSettings player = game.playerMain;
        player.timer = 187;
        player.ticks = 12;
        player.ammo = 34;
        player.energy = 5;
        player.combo = 6;
        player.multiplier = 7;
        player.bonus = 150;
        player.soundEnabled = true;
        Phone.menu(47, 46);
        Phone.until("the player sheet", () -> game.currentScreen == 33);
        Phone.keys(54, 56, 54, 56, 56, 56, 54, -6);
        Phone.until("the menu", () -> game.currentScreen == 8);
        final BowlingCanvas again = Phone.restart();
        Phone.until("the language list", () -> again.currentScreen == 7);
        assertEquals(2, again.language);
        assertEquals("Fran\u00e7ais", again.mainMenu.selected.label);
        assertFalse(again.beginnerMode);
        assertFalse(again.easyMode);
        assertTrue(again.altScoring);
        assertEquals(32768, again.playerDude.maxTicks);
        GameSettings read = again.playerMain;
        assertEquals("Dude", read.title);
        assertEquals(6, read.level);
        assertEquals(1, read.score);
        assertEquals(0, read.kills);
        assertEquals(1, read.shield);
        assertEquals(6, read.lives);
        assertEquals(187, read.timer);
        assertEquals(12, read.ticks);
        assertEquals(34, read.ammo);
        assertEquals(5, read.energy);
        assertEquals(6, read.combo);
        assertEquals(7, read.multiplier);
        assertEquals(150, read.bonus);
        assertTrue(read.soundEnabled);
    }
}
