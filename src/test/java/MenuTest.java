/*
 * Walks the main menu through the emulated keys. Each sub-menu opens, and the right soft key
 * returns to its entry. The help pages and About show their English texts, and a help page taller
 * than the screen scrolls both ways. Text checks wait on layoutSource, because the game lays texts
 * out after the screen changes.
 */
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class MenuTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void everyItemReachesItsScreenAndTheRightSoftKeyComesBack() throws Exception {
        final BowlingCanvas game = Phone.toMenu();
        Map<Integer, String> en = Phone.table("en");
        int[] subMenus = {10, 12, 13};
        for (int i = 0; i < subMenus.length; i++) {
            Phone.menu(subMenus[i]);
            assertEquals(subMenus[i], game.optionsMenu.selected.parent.id);
            // -7 returns from the sub-menu and leaves its own entry selected.
            Phone.key(-7);
            assertEquals(subMenus[i], game.optionsMenu.selected.id);
        }
        Phone.menu(10, 28);
        assertEquals(en.get(214), game.optionsMenu.selected.label);
        Phone.keys(-7, -7);
        // the help pages and About each show their text
        int[] pages = {14, 15, 16, 17, 18};
        // Pages 14 to 17 show texts 0 to 3, and page 18 shows text 22.
        int[] texts = {0, 1, 2, 3, 22};
        for (int i = 0; i < pages.length; i++) {
            final int page = pages[i];
            final String text = en.get(texts[i]);
            Phone.menu(13, page);
            Phone.until("help page " + page, () -> game.currentScreen == page);
            Phone.until("its text", () -> game.layoutSource != null && game.layoutSource.equals(text));
            Phone.key(-7);
            Phone.until("the menu", () -> game.currentScreen == 8);
            Phone.key(-7);
        }
        Phone.menu(19);
        Phone.until("About", () -> game.currentScreen == 19);
        Phone.until("its text", () -> game.layoutSource != null && game.layoutSource.startsWith("Bowling^Version 1.0.0^"));
        Phone.key(53);
        Phone.until("the menu", () -> game.currentScreen == 8);
    }

    @Test
    public void aLongTextScrollsWithDownAndUp() {
        final BowlingCanvas game = Phone.toMenu();
        Phone.menu(13, 14);
        // The text is taller than the clip at 16 pixels per line; holding -2 scrolls until the
        // offset reaches clipHeight minus that height, which is negative, and holding 50 scrolls
        // back to 0.
        Phone.until("the first help page", () -> game.currentScreen == 14 && game.lineLayout[0] * 16 > game.clipHeight);
        Phone.hold(-2, "the end of the text", () -> game.scrollOffset == game.clipHeight - game.lineLayout[0] * 16);
        Phone.hold(50, "the top of the text", () -> game.scrollOffset == 0);
    }
}
