/*
 * Starts the game from scratch and picks English from the language list. It then waits through the
 * loading and intro screens until the main menu shows. At the menu it checks that the star sprite
 * animates by itself. It then walks the declared fields of BowlingCanvas by reflection and
 * requires each image, image array, frame set, sprite sheet and bitmap font to be loaded, apart
 * from the four intro fields named in the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void startsAtTheLanguageListThenGoesThroughTheIntroToTheMainMenu() throws Exception {
        final BowlingCanvas game = Phone.start();
        Phone.until("the language list", () -> game.currentScreen == 7);
        // The language list's root holds 10 entries, and English is selected first.
        assertEquals(10, game.mainMenu.root.childCount);
        assertEquals("English", game.mainMenu.selected.label);
        Phone.key(53);
        Phone.until("the loading screen", () -> game.currentScreen == 3 || game.currentScreen == 4);
        // the intro pictures go on by themselves
        Phone.until("the main menu", () -> game.currentScreen == 8, 20000);
        assertEquals("Play", game.optionsMenu.selected.label);
        assertNotNull(game.starTopLeft);
        int frame = game.starTopLeft.position;
        // The starting frame is captured first, so any change proves the animation advances
        // without input.
        Phone.until("the stars twinkle", () -> game.starTopLeft.position != frame);
        for (Field field : BowlingCanvas.class.getDeclaredFields()) {
            String name = field.getName();
            // the intro pictures are let go at the main menu; the logo is never loaded
            if (name.equals("imgLoading") || name.equals("imgIntro") || name.equals("imgFade") || name.equals("imgLogo")) {
                continue;
            }
            if (field.getType() == Image.class) {
                assertNotNull(name, field.get(game));
            }
            if (field.getType() == Image[].class) {
                // Each element of an Image[] field must be non-null; an empty array passes this
                // loop.
                for (Image image : (Image[]) field.get(game)) {
                    assertNotNull(name, image);
                }
            }
            if (field.getType() == FrameSet.class || field.getType() == SpriteSheet.class || field.getType() == BitmapFont.class) {
                assertNotNull(name, field.get(game));
            }
        }
        // The two sprite sets must have 12 and 11 frames respectively.
        assertTrue(game.spriteStars.frameCount == 12 && game.spriteStrike.frameCount == 11);
    }
}
