/*
 * Checks menu, storage and text code on one running game shared by the class. It covers ListView
 * navigation, RecordStream round trips, texts embedded in getString, line layout by paintText and
 * the player sheet's point limits. The test that swaps languageFile sets cachedKey to -1 on both
 * changes, and its finally restores the file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {

    static BowlingCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.toMenu();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    @Test
    public void theListWrapsEntersActsAndGoesBack() {
        ListView list = new ListView(null);
        list.root.addChild(1, 1, "Play");
        list.root.addChild(2, -2, "Title");
        list.root.addChild(3, 7, "Go");
        MenuItem play = list.root.findChild(1);
        play.addChild(11, 5, "Quick");
        play.addChild(12, -1, "Back");
        // Direction 1 from Play wraps to Go, and 0 from Go wraps back; 2 on Play opens its
        // children and returns 0; 2 on Quick returns its value 5 without moving; 2 on Back returns
        // to Play; 2 on Title returns 0 and stays.
        assertEquals(0, list.moveSelection(0));
        list.selected = play;
        list.moveSelection(1);
        assertEquals(3, list.selected.id);
        list.moveSelection(0);
        assertEquals(1, list.selected.id);
        assertEquals(0, list.moveSelection(2));
        assertEquals(11, list.selected.id);
        assertEquals(5, list.moveSelection(2));
        assertEquals(11, list.selected.id);
        list.moveSelection(0);
        assertEquals(0, list.moveSelection(2));
        assertEquals(1, list.selected.id);
        list.moveSelection(0);
        assertEquals(0, list.moveSelection(2));
        assertEquals(2, list.selected.id);
    }

    @Test
    public void theRecordStreamReadsBackWhatItWroteWithinItsLimit() {
        RecordStream out = new RecordStream("rules");
        out.openForWrite();
        out.writeInt(0x01020304);
        out.writeInt(-2);
        out.writeBoolean(true);
        out.writeByte((byte) 75);
        out.writeFixedString("Dude", 6);
        out.writeFixedString("Lebowski", 3);
        // Integers are written low byte first: 0x01020304 puts 4 in buffer[0] and 1 in buffer[3].
        assertEquals(4, out.buffer[0]);
        assertEquals(1, out.buffer[3]);
        assertTrue(out.close());
        RecordStream in = new RecordStream("rules");
        assertEquals(1, in.openForRead());
        assertEquals(0x01020304, in.readInt());
        assertEquals(-2, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(75, in.readByte());
        // Fixed strings are padded with spaces to their width or cut to it, so "Dude" reads back
        // as "Dude  " and "Lebowski" as "Leb".
        assertEquals("Dude  ", in.readString(6));
        assertEquals("Leb", in.readString(3));
        // From position 450 reads return 0 and "", and writes leave position at 450, so nothing
        // goes past the buffer's limit.
        in.position = 450;
        assertEquals(0, in.readInt());
        assertEquals("", in.readString(4));
        out.position = 450;
        out.writeInt(7);
        out.writeFixedString("more", 4);
        assertEquals(450, out.position);
    }

    @Test
    public void aTextEmbedsOtherTextsAndTheSuitesNameAndVersion() {
        String file = game.languageFile;
        try {
            game.languageFile = "/lng/test";
            game.cachedKey = -1;
            assertEquals("Press 5 to bowl.", game.getString(1));
            // Id 4 of the test file expands into other texts plus the suite's name, version,
            // device and key, while id 9 yields the text "null".
            assertEquals("Bowling 1.0.0 on N7650, key '5'", game.getString(4));
            assertEquals("null", game.getString(9));
        } finally {
            game.languageFile = file;
            game.cachedKey = -1;
        }
    }

    @Test
    public void textsBreakAtCaretsWrapAtTheBoxAndHyphenateAtUnderscores() {
        Graphics g = Image.createImage(176, 208).getGraphics();
        g.setClip(0, 0, 100, 160);
        assertTrue(game.paintText(g, new String("One^2000|Two^Three"), 0, 20, false, false));
        assertEquals(3, game.lineLayout[0]);
        assertEquals(0x2000, game.textLayout[1 * 3 + 3] & 0xf000);
        String text = new String("Knock down all ten pins with the fewest balls you can");
        game.paintText(g, text, 0, 20, false, false);
        assertTrue(game.lineLayout[0] > 2);
        // Each line of the wrapped sentence must fit the 100-pixel clip.
        for (int line = 0; line < game.textLayout[0]; line++) {
            String segment = text.substring(game.textLayout[line * 3 + 1], game.textLayout[line * 3 + 2]);
            assertTrue(segment, game.measureText(segment) <= 100);
        }
        text = new String("Bowling_alley_champion_ship");
        game.paintText(g, text, 0, 20, false, false);
        assertTrue(game.lineLayout[0] > 1);
        // The first line ends just after an underscore, and bit 0x200000 of its flag word is set
        // for the hyphen.
        int end = game.textLayout[2];
        assertEquals('_', text.charAt(end - 1));
        assertNotEquals(0, game.textLayout[3] & 0x200000);
    }

    @Test
    public void thePlayerSheetSpendsOnlyThePointsLeftAndNeverBelowTheSavedValues() {
        GameSettings player = game.careerPlayer;
        int points = player.points;
        int accuracy = player.accuracy;
        Phone.menu(12, 47, 46);
        Phone.until("the player sheet", () -> game.currentScreen == 33);
        // 54 raises and 52 lowers: ball weight stops at 9 and at 0, and points stay the same, so
        // weight costs none.
        Phone.keys(54, 54, 54, 54, 54, 54);
        assertEquals(9, game.ballWeight);
        Phone.keys(52, 52, 52, 52, 52, 52, 52, 52, 52, 52);
        assertEquals(0, game.ballWeight);
        assertEquals(points, game.points);
        // 56 moves to accuracy, where 52 cannot go below the saved value.
        Phone.keys(56, 52);
        assertEquals(accuracy, game.accuracy);
        for (int i = 0; i < 10; i++) {
            Phone.key(54);
        }
        // Ten raises stop at 9 or when points run out; each raised step costs one point.
        assertEquals(Math.min(9, accuracy + points), game.accuracy);
        assertEquals(points - (game.accuracy - accuracy), game.points);
        Phone.key(52);
        // The check uses the current accuracy, so accuracy plus remaining points stays constant
        // whether 52 lowered it or not.
        assertEquals(points - (game.accuracy - accuracy), game.points);
        Phone.keys(56, 56, 56, 56);
        assertEquals(4, game.menuIndex);
        Phone.key(-7);
        Phone.until("the menu", () -> game.currentScreen == 8);
        // Leaving with -7 from index 4 keeps the saved profile unchanged.
        assertEquals(points, player.points);
        assertEquals(accuracy, player.accuracy);
    }
}
