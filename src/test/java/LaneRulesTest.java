/*
 * Exercises game rules directly on a running game's objects rather than through play. It covers
 * scoring, tenth-frame balls, splits, the pin pyramid, career progress, training thresholds,
 * fixed-point math, frame sets, sprite sheets and the bitmap font. One MIDlet is started for the
 * class and shared as game, and lane() reuses its first lane with a fresh profile and reset.
 * Private methods such as recordRoll are reached by reflection through Phone.call. The career test
 * starts a new MIDlet and stores it in game, so tests after it use that one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LaneRulesTest {

    static BowlingCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.toMenu();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    /** A lane of the running game, reset for a new game of its own player. */
    private static BowlingGame lane() {
        BowlingGame lane = game.lanes[0];
        // In Phone.play attract lanes are the opponent's; clearing the flag makes this lane a
        // player's own.
        lane.attract = false;
        // A new profile for each call keeps counts such as games, bestScore and splits from
        // carrying over between tests that read them.
        lane.setProfile(new GameSettings("Test", 4, 4, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false));
        lane.reset();
        return lane;
    }

    /** Rolls balls that knock down the given numbers of pins, each followed by the next turn as the game leads. */
    private static void roll(BowlingGame lane, int... knocked) throws Exception {
        for (int i = 0; i < knocked.length; i++) {
            // recordRoll takes the pins left standing, so the knocked count is turned into
            // pinsTotal minus it: 3 knocked of 10 passes 7.
            Phone.call(lane, "recordRoll", lane.pinsTotal - knocked[i]);
            // Once bonusRoll is set after a ball the lane has no balls left, so no further turn is
            // started.
            if (!lane.bonusRoll) {
                lane.nextTurn();
            }
        }
    }

    private static int frame(BowlingGame lane, int frame) {
        // Frame scores are stored two slots per frame, with slot 20 added for the tenth frame's
        // third ball; frame 1, for example, sums slots 2 and 3.
        return lane.frameScores[frame * 2] + lane.frameScores[frame * 2 + 1] + (frame == 9 ? lane.frameScores[20] : 0);
    }

    @Test
    public void theSheetAddsStrikeAndSpareBonusesAndADouble() throws Exception {
        BowlingGame lane = lane();
        roll(lane, 10);
        assertEquals(1, lane.bubbleKind);
        // After a strike, 3 and 4 give frame 0 10+3+4=17 and frame 1 7.
        roll(lane, 3, 4);
        assertEquals(17, frame(lane, 0));
        assertEquals(7, frame(lane, 1));
        lane = lane();
        roll(lane, 6, 4);
        assertEquals(2, lane.bubbleKind);
        // A spare of 6 and 4 followed by 5 gives 10+5=15.
        roll(lane, 5, 0);
        assertEquals(3, lane.bubbleKind);
        assertEquals(15, frame(lane, 0));
        assertEquals(5, frame(lane, 1));
        lane = lane();
        // Two strikes then 4 and 3 give 10+10+4=24, then 10+4+3=17, then 7; endGame totals
        // 24+17+7=48.
        roll(lane, 10, 10, 4, 3);
        assertEquals(24, frame(lane, 0));
        assertEquals(17, frame(lane, 1));
        assertEquals(7, frame(lane, 2));
        assertEquals(2, lane.strikeCount);
        lane.endGame();
        assertEquals(48, lane.frameScore);
    }

    @Test
    public void theTenthFrameGivesOneExtraBallForASpareTwoForAStrikeAndNoneForAnOpenFrame() throws Exception {
        // Eighteen zero-pin balls leave frames 1 to 9 open with no score, so each case starts at
        // the tenth frame.
        int[] nine = new int[18];
        BowlingGame lane = lane();
        roll(lane, nine);
        roll(lane, 6, 4);
        assertFalse(lane.bonusRoll);
        roll(lane, 5);
        assertTrue(lane.bonusRoll);
        assertEquals(15, frame(lane, 9));
        lane = lane();
        roll(lane, nine);
        // A strike, then 3, then 7 gives 20 in the tenth frame, and bonusRoll is only set after
        // the third ball.
        roll(lane, 10, 3);
        assertFalse(lane.bonusRoll);
        roll(lane, 7);
        assertTrue(lane.bonusRoll);
        assertEquals(20, frame(lane, 9));
        lane = lane();
        roll(lane, nine);
        // An open tenth frame of 3 and 4 ends the lane at once, at 7.
        roll(lane, 3, 4);
        assertTrue(lane.bonusRoll);
        assertEquals(7, frame(lane, 9));
    }

    @Test
    public void aPerfectGameCounts300() throws Exception {
        BowlingGame lane = lane();
        // Eleven strikes fill frames 1 to 10 and the first extra ball; bonusRoll is still false,
        // so a twelfth remains.
        roll(lane, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);
        assertFalse(lane.bonusRoll);
        roll(lane, 10);
        assertTrue(lane.bonusRoll);
        // endGame totals 300 from 12 strikes and writes the best score and game count into the
        // profile.
        lane.endGame();
        assertEquals(300, lane.frameScore);
        assertEquals(12, lane.strikeCount);
        assertEquals(300, lane.profile.bestScore);
        assertEquals(1, lane.profile.games);
    }

    @Test
    public void aFirstBallThatLeavesPinsOnBothSidesOfAFallenOneIsASplit() throws Exception {
        BowlingGame lane = lane();
        // Six pins are marked down before a ball that leaves 4 standing; this case counts as a
        // split in both lane and profile.
        int[] down = {0, 1, 2, 4, 7, 8};
        for (int i = 0; i < down.length; i++) {
            lane.pinDown[down[i]] = true;
        }
        Phone.call(lane, "recordRoll", 4);
        assertEquals(4, lane.bubbleKind);
        assertEquals(1, lane.splitCount);
        assertEquals(1, lane.profile.splits);
        lane = lane();
        // The same 4 standing with pins 0 to 5 down is no split, so the standing count alone does
        // not decide it.
        for (int i = 0; i < 6; i++) {
            lane.pinDown[i] = true;
        }
        Phone.call(lane, "recordRoll", 4);
        assertEquals(5, lane.bubbleKind);
        assertEquals(0, lane.splitCount);
    }

    @Test
    public void eachPyramidBallCrossesOffOneOpenNumberOfItsPins() throws Exception {
        try {
            // The pyramid mode is started on the shared game; finally resets screenMode and
            // bonusRound so later tests see ordinary play.
            Phone.call(game, "startMode", 64);
            BowlingGame lane = game.lanes[0];
            // A ball of 3 crosses off index 4 and the same count again finds nothing open, so
            // hitPin is -1; 0 behaves the same with index 0.
            Phone.call(lane, "recordPins", 3);
            assertEquals(4, game.hitPin);
            assertTrue(game.pinsKnocked[4]);
            lane.nextTurn();
            Phone.call(lane, "recordPins", 3);
            assertEquals(-1, game.hitPin);
            lane.nextTurn();
            Phone.call(lane, "recordPins", 0);
            assertEquals(0, game.hitPin);
            lane.nextTurn();
            Phone.call(lane, "recordPins", 0);
            assertEquals(-1, game.hitPin);
            lane.nextTurn();
            // Every number except 17 is crossed off; a ball of 9 then crosses off 17 and
            // allPinsKnocked turns true.
            for (int i = 0; i < 21; i++) {
                game.pinsKnocked[i] = i != 17;
            }
            assertFalse(game.allPinsKnocked());
            Phone.call(lane, "recordPins", 9);
            assertEquals(17, game.hitPin);
            assertTrue(game.allPinsKnocked());
        } finally {
            game.screenMode = 8;
            game.bonusRound = false;
        }
    }

    @Test
    public void aLostMatchKeepsTheOpponentAndWinningTheNinthRollsTheCredits() throws Exception {
        // This test plays through menus, so it starts a new MIDlet rather than reuse the shared
        // one.
        Phone.stop();
        game = Phone.toMenu();
        Phone.cheat();
        Phone.menu(10, 29);
        Phone.until("the player sheet", () -> game.currentScreen == 33);
        Phone.key(-6);
        Phone.until("the match", () -> game.currentScreen == 9 && game.screen == 2);
        Phone.key(42);
        Phone.until("the sheet", () -> game.screen == 8);
        // One more point for the opponent makes the match a loss, after which opponent and
        // character stay 1.
        game.lanes[1].frameScore = game.lanes[0].frameScore + 1;
        Phone.keys(53, 53);
        Phone.until("the match again", () -> game.screen == 2 && game.lanes[0].state != 21);
        assertEquals(1, game.careerPlayer.opponent);
        assertEquals(1, game.lanes[1].profile.character);
        int points = game.careerPlayer.points;
        // Setting opponent to 9 makes this win the ninth: points rise by 2, opponent goes back to
        // 1 and rollPhase reads 128 as the credits begin.
        game.careerPlayer.opponent = 9;
        Phone.key(42);
        Phone.until("the sheet", () -> game.screen == 8);
        Phone.keys(53, 53);
        assertEquals(128, game.rollPhase);
        assertEquals(points + 2, game.careerPlayer.points);
        assertEquals(1, game.careerPlayer.opponent);
        Phone.until("the credits", () -> game.getString(15).equals(game.layoutSource));
        // 5 pages the credits to their end, then leaves them
        while (game.scrollOffset > game.clipHeight - game.lineLayout[0] * 16) {
            Phone.key(53);
        }
        Phone.key(53);
        Phone.until("the main menu", () -> game.currentScreen == 8);
    }

    @Test
    public void theTrainingThresholdsFollowTheOpponentAndTheTrainingLoad() throws Exception {
        GameSettings player = game.careerPlayer;
        int opponent = player.opponent;
        int trainingLoad = player.trainingLoad;
        try {
            // computeDifficulty gives 20316 to 45219 for opponent 1 with no load, and 30146 to
            // 35388 for opponent 9 with load 1000; finally restores both fields.
            player.opponent = 1;
            player.trainingLoad = 0;
            Phone.call(game, "computeDifficulty");
            assertEquals(20316, game.minPowerThreshold);
            assertEquals(45219, game.maxPowerThreshold);
            player.opponent = 9;
            player.trainingLoad = 1000;
            Phone.call(game, "computeDifficulty");
            assertEquals(30146, game.minPowerThreshold);
            assertEquals(35388, game.maxPowerThreshold);
        } finally {
            player.opponent = opponent;
            player.trainingLoad = trainingLoad;
        }
    }

    @Test
    public void fixedPointArithmetic() {
        // FixedMath uses 16 fractional bits: 3<<16 is 3.0, so the product is 6.0, and -0x18000 is
        // -1.5, which times 2.0 gives -3.0.
        assertEquals(6 << 16, FixedMath.multiply(3 << 16, 2 << 16));
        assertEquals(-3 << 16, FixedMath.multiply(-0x18000, 2 << 16));
        // 1.0 / 4.0 is 0x4000 (0.25); division by zero returns 0 here instead of throwing.
        assertEquals(0x4000, FixedMath.divide(1 << 16, 4 << 16));
        assertEquals(0, FixedMath.divide(5 << 16, 0));
        // Square roots may be off by one unit: sqrt(2.0) is about 1.41421 * 65536, or 92682.
        assertEquals(2 << 16, FixedMath.sqrt(4 << 16), 1);
        assertEquals(92682, FixedMath.sqrt(2 << 16), 1);
    }

    @Test
    public void aFrameSetReadsItsPackedOrSimpleCellsAndDrawsOnlyItsFrames() throws Exception {
        // The strike frame set loaded at start has 11 frames, and frame 10 is 20 wide.
        assertEquals(11, game.spriteStrike.frameCount);
        assertEquals(20, game.spriteStrike.getFrameWidth(10));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // After a short header, twelve shorts describe two frames of six values each; the frame
        // count of 2 and the widths and heights asserted below come from them.
        out.writeShort(0);
        out.writeByte(1);
        out.writeShort(2);
        out.writeInt(0x7e);
        short[] cells = {0, 0, 300, 4, -2, 3, 300, 0, 5, 6, 0, -1};
        for (int i = 0; i < cells.length; i++) {
            out.writeShort(cells[i]);
        }
        FrameSet set = game.spriteStrike;
        Image image = set.image;
        try {
            Phone.call(set, "readPacked", Image.createImage(400, 10), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertEquals(2, set.frameCount);
            assertEquals(300, set.getFrameWidth(0));
            assertEquals(6, set.getFrameHeight(1));
            Graphics g = Image.createImage(176, 208).getGraphics();
            // drawX is 10 plus frame 0's -2 offset, giving 8, and drawWidth clips the 300-wide
            // frame to the 176-wide screen from there; index 2 does not exist and y 300 lies off
            // the screen, so both return false.
            assertTrue(set.drawFrame(g, 0, 10, 10));
            assertEquals(8, set.drawX);
            assertEquals(176 - 8, set.drawWidth);
            assertFalse(set.drawFrame(g, 2, 10, 10));
            assertFalse(set.drawFrame(g, 1, 10, 300));
        } finally {
            // The strike set is reloaded from its resource so other tests still see its 11 frames.
            Phone.call(set, "readPacked", image, new DataInputStream(getClass().getResourceAsStream("/sp/bf")));
        }
        FrameSet simple = new FrameSet(null, "/none", true);
        Phone.call(simple, "readSimple", Image.createImage(40, 10), new DataInputStream(new ByteArrayInputStream(new byte[] {1, 0, 0, 8, 6})));
        assertTrue(simple.drawFrame(Image.createImage(176, 208).getGraphics(), 0, 10, 10));
        assertEquals(8, simple.drawWidth);
    }

    @Test
    public void aSpriteSheetDrawsItsFrameOnlyInsideTheCallersClip() {
        Image sheet = Image.createImage(12, 6);
        // A new mutable image is white and the default colour is black, so black pixels show what
        // was drawn.
        sheet.getGraphics().fillRect(0, 0, 12, 6);
        Image screen = Image.createImage(20, 10);
        Graphics g = screen.getGraphics();
        g.setClip(0, 0, 10, 10);
        new SpriteSheet(sheet, 2, 1).drawFrame(g, 7, 0, 1, 20);
        int[] row = new int[20];
        screen.getRGB(row, 0, 20, 0, 2, 20, 1);
        // Column 9 lies inside the 10-wide clip and is drawn, column 10 lies outside it and stays
        // white, and the caller's clip width is unchanged afterwards.
        assertEquals(0, row[9] & 0xffffff);
        assertEquals(0xffffff, row[10] & 0xffffff);
        assertEquals(10, g.getClipWidth());
    }

    @Test
    public void theFontFindsEachGlyphOfItsCharsetAndMeasuresWithSpacing() throws Exception {
        BitmapFont font = game.fontLarge;
        String charset = font.charset;
        int sharp = charset.indexOf('\u00df');
        int underscore = charset.indexOf('_');
        // The two characters share their low 7 bits, yet each must measure with its own width;
        // glyphMetrics holds 4 ints per glyph, with the width at offset 2.
        assertEquals('\u00df' % 128, '_');
        assertEquals(font.glyphMetrics[sharp * 4 + 2], font.stringWidth("\u00df", 0));
        assertEquals(font.glyphMetrics[underscore * 4 + 2], font.stringWidth("_", 0));
        // A character outside the charset measures as glyph 0.
        assertEquals(font.glyphMetrics[2], font.stringWidth("\u4e00", 0));
        BitmapFont small = game.fontSmall;
        int one = small.glyphMetrics[1 * 4 + 2];
        // With spacing 1, "1 1" adds 1 after each '1' and 4 for the space; an empty string
        // measures 0 whatever the spacing.
        assertEquals(one + 1 + 4 + one + 1, small.stringWidth("1 1", 1));
        assertEquals(0, small.stringWidth("", 3));
    }
}
