/*
 * Checks the language tables under /lng, which Phone.table reads as id-to-text maps. One test
 * picks Deutsch on first start and checks that the menus and getString use German texts. It then
 * restarts in the same device and checks that language 1 is preselected from the kept record
 * store. The other test checks that every code's table holds all the English ids and names its own
 * code at id 258.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class LanguageTest {

    static final String[] CODES = {"en", "de", "fr", "es", "pt", "it", "nl", "cz", "pl", "tr"};

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void theChosenLanguageGivesEveryTextAndIsPreselectedAtTheNextStart() throws Exception {
        final BowlingCanvas game = Phone.start();
        Phone.until("the language list", () -> game.currentScreen == 7);
        Phone.key(56);
        assertEquals("Deutsch", game.mainMenu.selected.label);
        Phone.enter();
        Map<Integer, String> de = Phone.table("de");
        assertEquals(de.get(201), game.optionsMenu.selected.label);
        assertEquals(de.get(206), ((MenuItem) game.optionsMenu.root.children.lastElement()).label);
        assertEquals(de.get(5), game.getString(5));
        // restart keeps the record store, so the choice saved by the first run must come back.
        final BowlingCanvas again = Phone.restart();
        Phone.until("the language list", () -> again.currentScreen == 7);
        assertEquals(1, again.language);
        assertEquals("Deutsch", again.mainMenu.selected.label);
    }

    @Test
    public void everyTableHoldsEveryIdOfTheEnglishOneAndNamesItsOwnCode() throws Exception {
        Map<Integer, String> en = Phone.table("en");
        for (int i = 0; i < CODES.length; i++) {
            Map<Integer, String> table = Phone.table(CODES[i]);
            assertTrue(CODES[i], table.keySet().containsAll(en.keySet()));
            assertEquals(CODES[i], table.get(258));
        }
    }
}
