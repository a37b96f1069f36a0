/*
 * Runs a bowling game on a fixed 176x208 full-screen canvas. One worker thread in run() drains a
 * queue of key, update, repaint and quit events about every 100 ms, so input, game logic and
 * drawing all run in a single order on one thread. The byte currentScreen picks the top-level
 * screen: startup, language menu, options menu, game, help, stats editor, training or character
 * select. Inside the game screen, the byte screen picks a sub-screen such as play, pause or
 * summary. Most screen changes are deferred: paint first draws a localized loading bar, and the
 * next update tick applies the change. Two BowlingGame lanes hold per-player play, while this
 * class owns the menus, text layout, localized strings, the career profile and its record-store
 * save.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BowlingCanvas extends FullCanvas implements Runnable {

    /**
     * Background colours picked by the low four bits of a text style in paintText; bordered text
     * boxes use index 0 for the fill and index 1 for the outline.
     */
    static final int[] PALETTE = {16777214, 6052961, 14540253};
    /**
     * Characters at which layoutText may break an over-wide paragraph; findDelimiter returns the
     * first of them it finds in a range.
     */
    static final char[] DELIMITERS = {' ', '-', '/'};

    PingPong starTopLeft;
    PingPong starTopRight;
    PingPong starBottomLeft;
    PingPong starBottomRight;
    long frameDelta;
    long frameTime;
    BitmapFont fontLarge;
    GameSettings careerPlayer;
    BowlingGame[] lanes;
    BitmapFont fontSmall;
    ListView mainMenu;
    ListView optionsMenu;
    GameSettings careerOpponent;
    GameSettings playerOne;
    GameSettings playerTwo;
    GameSettings bonusPlayer;
    Random random;
    RecordStream saveFile;
    /**
     * Layout segments for layoutSource. Element 0 is a counter: the next free index while
     * layoutText runs and the segment count afterwards. Then comes one triple per segment: start
     * index, end index, style bits.
     */
    int[] textLayout;
    /**
     * Visual line table. After layout, element 0 is the line count and element n+1 is the
     * textLayout segment where line n begins, so element 1 is always segment 0.
     */
    int[] lineLayout;
    String[] strings;
    boolean careerMatch;
    boolean easyMode;
    boolean animating;
    boolean cheatActive;
    boolean firstVisit;
    boolean highBonusPower;
    boolean beginnerMode;
    boolean waitingInput;
    boolean downHeld;
    boolean leftHeld;
    boolean rightHeld;
    boolean upHeld;
    boolean redrawPending;
    boolean flipped;
    boolean screenQueued;
    boolean singlePlayer;
    boolean bonusRound;
    /**
     * One flag per bonus-round target slot, parallel to pinValues. startMode(64) clears them all;
     * checkPinHit sets one per matching hit.
     */
    boolean[] pinsKnocked;
    byte roundPhase;
    byte selectedSlot;
    /**
     * Game mode id chosen by startMode (27, 29, 30, 38 or 39), or 8 when the stats editor was
     * opened from the menu. handleKey and startRound branch on it.
     */
    byte screenMode;
    /**
     * Sub-screen of the game screen (currentScreen 9): 2 is live play, 3 is where play drops on
     * the right soft key or hideNotify, 16 is the end-of-game summary, and so on as paint and
     * handleKey treat them.
     */
    byte screen;
    byte language;
    /**
     * Top-level screen id. enterScreen assigns it only at its very end, so its language check
     * still sees the screen being left.
     */
    byte currentScreen;
    /**
     * Sub-screen waiting to be applied by updateFrame after a loading frame; 0 means none, so a
     * sub-screen of 0 can never be deferred this way.
     */
    byte queuedScreen;
    byte pendingLanguage;
    /**
     * Top-level screen waiting to be entered by updateFrame; 0 means none. It is checked before
     * queuedScreen, so one tick applies at most one of the two.
     */
    byte queuedAction;
    byte menuIndex;
    /**
     * String id of the message the training screens 40 and 42 show in their footer.
     */
    int messageId;
    int tickTimer;
    /**
     * Digits typed on the options menu, kept as the last six digits times ten, ready for the next
     * digit to be added.
     */
    int cheatBuffer;
    int activeLane;
    /**
     * Id of the string currently cached in lookupResult, or -1 when nothing valid is cached.
     */
    int cachedKey;
    /**
     * With rightPower, a balance pair for the training meter. During roundPhase 1 one of the two
     * is always 1 and the other stays in 1..5; both are 0 outside that phase.
     */
    int leftPower;
    int rightPower;
    short stageIndex;
    int clipHeight;
    int maxLineWidth;
    int colorShade;
    int pendingMode;
    int menuState;
    /**
     * State of the summary animation: 16, 32, 48, 64, 80 and 96 are timed steps, 112 is the
     * resting state and 128 runs the scrolling credits.
     */
    int rollPhase;
    /**
     * Timer for rollPhase on a scale where 65536 is one unit; paint shifts it right by 16 to get
     * the credits' pixel offset.
     */
    int rollPower;
    /**
     * Highest career opponent; beating one more than this starts the credits in handleKey.
     */
    int lastOpponent;
    int[] pinOffsets;
    int selectedIndex;
    int secondIndex;
    int accuracy;
    int ballWeight;
    int minAccuracy;
    int minPower;
    int minSpin;
    int power;
    int points;
    int spin;
    int hitPin;
    int scrollY;
    int scrollOffset;
    int leftPowerSum;
    int rightPowerSum;
    int[] frameBases;
    /**
     * Score of each bonus target slot, filled by startMode(64); equal values appear more than
     * once, and checkPinHit resolves them by taking the first slot not yet knocked.
     */
    int[] pinValues;
    /**
     * Upper and lower edges of the training target band on the 65536 scale, set by
     * computeDifficulty and compared against careerPlayer.trainedPower.
     */
    int maxPowerThreshold;
    int minPowerThreshold;
    /**
     * Training power bar fill on the 65536 scale; paint shows powerAccum >> 16 pixels, capped at
     * 22.
     */
    int powerAccum;
    Image imgArrow;
    Image imgBallTrack;
    Image imgBackground;
    Image imgFlag;
    Image imgSteeringArrows;
    Image imgSteeringArrowsLit;
    Image imgDarkTip;
    Image imgSliderTop;
    Image imgSliderBottom;
    Image imgSlider;
    Image imgSliderFill;
    Image imgEffect;
    Image imgPanel;
    Image imgHighlight;
    Image imgFade;
    Image imgLane;
    Image imgLightStrip;
    Image imgLaneBg;
    Image imgLaneLine;
    Image imgLaneFloor;
    Image imgLogo;
    Image imgBottomBorder;
    Image imgTopBorder;
    Image imgIntro;
    Image[] imgBalls;
    Image[] imgFrameIcons;
    Image imgPinIdle;
    Image imgPinHover;
    Image imgMarkerIdle;
    Image imgMarkerHover;
    Image imgStarPanel;
    Image imgBallShadowA;
    Image imgBallShadowB;
    Image imgRackBg;
    Image imgPinBlueA;
    Image imgPinBlueB;
    Image imgStrike;
    Image imgSpareA;
    Image imgSpareB;
    Image imgMenuSelector;
    Image imgLoading;
    MenuItem menuPage;
    long tickAccum;
    long timeAccum;
    int firstVisibleLine;
    int lineStyle;
    int lastVisibleLine;
    String layoutSource;
    FrameSet spriteStrike;
    SpriteSheet powerIndicator;
    FrameSet spriteNumbers;
    SpriteSheet ballIndicator;
    SpriteSheet spinIndicator;
    FrameSet spritePoints;
    FrameSet spriteStars;
    String lookupResult;
    String playerOneName;
    String gameMode;
    String languageFile;
    String currentLine;
    String scoreLineOne;
    String scoreLineTwo;
    String playerTwoName;
    /**
     * Event queue shared by the input callbacks and run(). Keys are 16 repaint, 32 update, 48 key
     * press, 64 key release and 80 quit; only run() removes entries.
     */
    Vector eventQueue = new Vector(10, 2);
    final GameMIDlet midlet;

    /**
     * Starts on currentScreen 2 with redrawPending set. The first paint therefore shows the
     * loading bar, and the first update tick clears the flag and calls initGame, which keeps heavy
     * loading out of the constructor.
     */
    BowlingCanvas(GameMIDlet midlet) {
        playerOneName = "";
        playerTwoName = "";
        currentScreen = 2;
        screenMode = 8;
        singlePlayer = false;
        careerMatch = false;
        screen = 0;
        redrawPending = false;
        queuedAction = 0;
        queuedScreen = 0;
        strings = new String[0];
        gameMode = "";
        cachedKey = -1;
        firstVisit = true;
        Font.getDefaultFont();
        // Career stat points start at 8, the same ceiling handleSettingsKey refunds up to.
        points = 8;
        lanes = new BowlingGame[2];
        imgBalls = new Image[10];
        imgFrameIcons = new Image[10];
        frameBases = new int[20];
        pinOffsets = new int[10];
        menuState = 16;
        beginnerMode = true;
        easyMode = true;
        waitingInput = true;
        highBonusPower = false;
        // The career has opponents 1 up to this value; handleKey starts the credits once
        // careerPlayer.opponent goes past it.
        lastOpponent = 9;
        pinValues = new int[21];
        pinsKnocked = new boolean[21];
        animating = false;
        bonusRound = false;
        flipped = false;
        hitPin = 0;
        selectedIndex = 0;
        secondIndex = 1;
        textLayout = new int[122];
        lineLayout = new int[40];
        lineStyle = 0;
        firstVisibleLine = 0;
        lastVisibleLine = 0;
        this.midlet = midlet;
        try {
            // Only the loading image is read here; a failure is swallowed and leaves it null, and
            // paint checks it for null before drawing.
            imgLoading = Image.createImage("/p/u");
        } catch (Exception exception) {}
        firstVisit = true;
        redrawPending = true;
    }

    /**
     * Runs once from the first update tick on currentScreen 2; updateFrame then queues the
     * language menu.
     */
    private void initGame() {
        careerPlayer = new GameSettings("Dude", 5, 0, 0, 0, 0, 0, 0, 0, 0, 8, 10000, 0, 1, 0, false);
        playerOne = new GameSettings("Dude", 4, 8, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
        playerTwo = new GameSettings("Bowl", 4, 8, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
        careerOpponent = new GameSettings("NPC", 4, 4, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 1, 1, 0, false);
        saveFile = new RecordStream("Lebowski");
        // loadSave may replace careerPlayer through createPlayer and sets language and the option
        // flags, so everything below that depends on those must come after it.
        loadSave();
        // The bonus profile's starting trained power follows the saved option: 32768 when
        // highBonusPower is set, otherwise the usual 10000 floor.
        if (highBonusPower) {
            bonusPlayer = new GameSettings("Dude", 4, 4, 9, 7, 0, 0, 0, 0, 0, 0, 32768, 0, 1, 0, false);
        } else {
            bonusPlayer = new GameSettings("Dude", 4, 4, 9, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
        }
        // Called after loadSave so the strings match the saved language rather than the default.
        loadLanguage();
        try {
            // The long string is passed as the large font's character set. An IOException is
            // swallowed and leaves fontLarge null.
            fontLarge = new BitmapFont(Image.createImage("/font/0.png"), "/font/0.dat",
                    "\"!#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df[\\]^_`abcdefghijklmnopqrstuvwxyz\u00a9~{}\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u0105\u00e1\u00e0\u00e2\u00e3\u00e7\u010d\u0107\u010c\u00c7\u00e9\u00e8\u00ea\u011b\u0119\u010f|\u0142\u00a1\u00ed\u00ec\u0130\u0131\u00f1\u00f3\u00f5\u0159\u015b\u0161\u015f\u00da\u00f9\u016f\u00fa\u00fb\u00fd\u017e\u017c\u011f\u00f4\u00ee\u00bf\u00c9\u00c1\u0148\u017a\u0144\u017a\u015e\u00f2\u00c8",
                    (byte) 4);
        } catch (IOException iOException) {}
        try {
            // The small font only covers digits and the marks X, /, . and -, which is all the
            // frame summary on screen 41 draws with it.
            fontSmall = new BitmapFont(Image.createImage("/font/1.png"), "/font/1.dat", "0123456789X/.-", (byte) 4);
        } catch (IOException iOException) {}
        // The language list's children are added in code order 0 to 9, so elementAt(language)
        // preselects the saved language.
        mainMenu = new ListView(this);
        MenuItem languageMenu = mainMenu.root;
        languageMenu.label = getString(225);
        languageMenu.addChild(0, 100, "English");
        languageMenu.addChild(1, 100, "Deutsch");
        languageMenu.addChild(2, 100, "Fran\u00e7ais");
        languageMenu.addChild(3, 100, "Espa\u00f1ol");
        languageMenu.addChild(4, 100, "Portugu\u00eas");
        languageMenu.addChild(5, 100, "Italiano");
        languageMenu.addChild(6, 100, "Nederlands");
        languageMenu.addChild(7, 100, "\u010ce\u0161tina");
        languageMenu.addChild(8, 100, "Polski");
        languageMenu.addChild(9, 100, "T\u00fcrk\u00e7e");
        mainMenu.selected = (MenuItem) languageMenu.children.elementAt(language);
        try {
            imgMenuSelector = Image.createImage("/p/ms");
        } catch (Exception exception) {}
    }

    /**
     * Runs from the update tick on currentScreen 3, reached after the language choice.
     * computeDifficulty reads careerPlayer, so initGame must run first. random is only created
     * here, so training drift and message picks depend on this having run.
     */
    private void initLanes() {
        computeDifficulty();
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        // Fixed table; some entries are derived from earlier ones, for example frameBases[4] = 18
        // + 10 = 28, and entries 14, 16 and 18 step by 10 from frameBases[12] = 8 to 18, 28 and
        // 38.
        frameBases[0] = 23;
        frameBases[1] = 37;
        frameBases[2] = 18;
        frameBases[3] = 27;
        frameBases[4] = frameBases[2] + 10;
        frameBases[5] = 27;
        frameBases[6] = 13;
        frameBases[7] = 17;
        frameBases[8] = 23;
        frameBases[9] = 17;
        frameBases[10] = 33;
        frameBases[11] = 17;
        frameBases[12] = 8;
        frameBases[13] = 7;
        frameBases[14] = frameBases[12] + 10;
        frameBases[15] = 7;
        frameBases[16] = frameBases[14] + 10;
        frameBases[17] = 7;
        frameBases[18] = frameBases[16] + 10;
        frameBases[19] = 7;
        // Entries 4, 7 and 8 repeat entries 0, 1 and 2, giving -2, -5 and 2 again.
        pinOffsets[0] = -2;
        pinOffsets[1] = -5;
        pinOffsets[2] = 2;
        pinOffsets[3] = -8;
        pinOffsets[4] = pinOffsets[0];
        pinOffsets[5] = 5;
        pinOffsets[6] = -11;
        pinOffsets[7] = pinOffsets[1];
        pinOffsets[8] = pinOffsets[2];
        pinOffsets[9] = 8;
        lanes[0] = new BowlingGame(this);
        lanes[1] = new BowlingGame(this);
        // Image groups 2, 3, 4, 6 and 5 are loaded eagerly here rather than when their screens
        // open.
        loadStageImages(2);
        loadStageImages(3);
        loadStageImages(4);
        loadStageImages(6);
        loadStageImages(5);
    }

    /**
     * Returns false at the first clear flag, so it is true only after all 21 bonus slots have been
     * marked by checkPinHit.
     */
    public final boolean allPinsKnocked() {
        for (int counter = 0; counter < 21; counter++) {
            if (!pinsKnocked[counter]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads one image group chosen by id; ids outside 2 to 6 load nothing. All loads share one
     * catch, so a failing resource stops the rest of its group and leaves those fields null.
     */
    private void loadStageImages(int id) {
        try {
            switch (id) {
                case 2:
                    imgPanel = Image.createImage("/p/hb");
                    imgArrow = Image.createImage("/p/a");
                    break;
                case 3:
                    imgIntro = Image.createImage("/p/o");
                    imgFade = Image.createImage("/p/i");
                    break;
                case 4:
                    imgTopBorder = Image.createImage("/p/mt");
                    imgBottomBorder = Image.createImage("/p/mb");
                    imgMenuSelector = Image.createImage("/p/ms");
                    imgStarPanel = Image.createImage("/p/1s");
                    // The four stars share one frame set but get different PingPong arguments;
                    // updateFrame advances them on screens 8 and 45, and paintStage draws them.
                    spriteStars = new FrameSet(Image.createImage("/sp/stars.png"), "sp/stars.fss", false);
                    starTopLeft = new PingPong(0, 3, 0, 1, spriteStars);
                    starTopRight = new PingPong(8, 11, 9, 2, spriteStars);
                    starBottomLeft = new PingPong(4, 7, 6, 3, spriteStars);
                    starBottomRight = new PingPong(0, 3, 3, 4, spriteStars);
                    break;
                case 5:
                    imgSpareB = Image.createImage("/p/str");
                    imgStrike = Image.createImage("/p/spa");
                    imgSpareA = Image.createImage("/p/spl");
                    imgPinBlueA = Image.createImage("/p/pyb");
                    imgPinBlueB = Image.createImage("/p/pyc");
                    imgLaneBg = Image.createImage("/p/lbg");
                    imgLaneFloor = Image.createImage("/p/ll2");
                    imgLaneLine = Image.createImage("/p/ll");
                    spriteStrike = new FrameSet(Image.createImage("/sp/b"), "/sp/bf", false);
                    spriteNumbers = new FrameSet(Image.createImage("/sp/n"), "/sp/nf", false);
                    spritePoints = new FrameSet(Image.createImage("/sp/p"), "/sp/pf", false);
                    imgBallTrack = Image.createImage("/p/bt");
                    imgPinIdle = Image.createImage("/p/p");
                    imgPinHover = Image.createImage("/p/pi");
                    imgMarkerIdle = Image.createImage("/p/pp");
                    imgMarkerHover = Image.createImage("/p/ps");
                    imgHighlight = Image.createImage("/p/ht");
                    imgLane = Image.createImage("/p/l");
                    imgEffect = Image.createImage("/p/e");
                    imgBallShadowA = Image.createImage("/p/pb");
                    imgBallShadowB = Image.createImage("/p/pb2");
                    imgSteeringArrows = Image.createImage("/p/da");
                    imgSteeringArrowsLit = Image.createImage("/p/da2");
                    imgLightStrip = Image.createImage("/p/ls");
                    imgRackBg = Image.createImage("/p/pbg");
                    // Resource names are built from the loop index plus one: i = 0 reads "/p/1"
                    // and "/p/1s", and i = 9 reads "/p/10" and "/p/10s".
                    for (int i = 0; i < 10; i++) {
                        imgBalls[i] = Image.createImage(new StringBuffer().append("/p/").append(i + 1).toString());
                        imgFrameIcons[i] = Image.createImage(new StringBuffer().append("/p/").append(i + 1).append("s").toString());
                    }
                    break;
                case 6:
                    imgBackground = Image.createImage("/p/bb");
                    imgSlider = Image.createImage("/p/dm");
                    imgSliderFill = Image.createImage("/p/dp");
                    imgDarkTip = Image.createImage("/p/ba");
                    imgSliderTop = Image.createImage("/p/db1");
                    imgSliderBottom = Image.createImage("/p/db2");
                    imgFlag = Image.createImage("/p/be");
                    spinIndicator = new SpriteSheet(Image.createImage("/p/bm"), 2, 3);
                    ballIndicator = new SpriteSheet(Image.createImage("/p/bk"), 2, 3);
                    powerIndicator = new SpriteSheet(Image.createImage("/p/bg"), 3, 1);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Maps the language code to a resource path; 0 and any unknown code fall back to English.
     * loadStrings keeps only ids from 200 up in memory. Lower ids stay in the file and getString
     * re-reads them, so languageFile must stay set.
     */
    private void loadLanguage() {
        if (language == 1) {
            languageFile = "/lng/de";
        } else if (language == 2) {
            languageFile = "/lng/fr";
        } else if (language == 3) {
            languageFile = "/lng/es";
        } else if (language == 4) {
            languageFile = "/lng/pt";
        } else if (language == 5) {
            languageFile = "/lng/it";
        } else if (language == 6) {
            languageFile = "/lng/nl";
        } else if (language == 7) {
            languageFile = "/lng/cz";
        } else if (language == 8) {
            languageFile = "/lng/pl";
        } else if (language == 9) {
            languageFile = "/lng/tr";
        } else {
            languageFile = "/lng/en";
        }
        loadStrings(new DataInputStream(getClass().getResourceAsStream(languageFile)));
        // gameMode is the text getString puts in place of the $LANGUAGE$ token.
        gameMode = "multi";
    }

    /**
     * Replaces careerPlayer with a new profile built from the given values; always returns true,
     * and loadSave's readState is its caller.
     */
    private boolean createPlayer(String name, int ballWeight, int accuracy, int power, int spin,
            int bestScore, int strikes, int spares, int splits, int games, int points, int trainedPower,
            int character, int opponent, int trainingLoad, boolean onFire) {
        careerPlayer = new GameSettings(name, ballWeight, accuracy, power, spin, bestScore, strikes,
                spares, splits, games, points, trainedPower, character, opponent, trainingLoad, onFire);
        return true;
    }

    /**
     * Builds the summary text before switching. '^' separates paragraphs for layoutText, so each
     * statistic gets its own line. tickAccum restarts at zero on every switch.
     */
    final void setScreen(byte id) {
        switch (id) {
            case 16:
                // In single-player only lane 0 is summarized; in two-player mode both lanes get a
                // block, painted side by side on sub-screen 16.
                if (singlePlayer) {
                    scoreLineOne = new StringBuffer().append(getString(241)).append(" ").append(lanes[0].frameScore).append("^").append(getString(244)).append(" ").append(lanes[0].strikeCount).append("^").append(getString(245)).append(" ").append(lanes[0].spareCount).append("^").append(getString(246)).append(" ").append(lanes[0].splitCount).toString();
                } else {
                    scoreLineOne = new StringBuffer().append(getString(241)).append(" ").append(lanes[0].frameScore).append("^").append(getString(244)).append(" ").append(lanes[0].strikeCount).append("^").append(getString(245)).append(" ").append(lanes[0].spareCount).append("^").append(getString(246)).append(" ").append(lanes[0].splitCount).toString();
                    scoreLineTwo = new StringBuffer().append(getString(241)).append(" ").append(lanes[1].frameScore).append("^").append(getString(244)).append(" ").append(lanes[1].strikeCount).append("^").append(getString(245)).append(" ").append(lanes[1].spareCount).append("^").append(getString(246)).append(" ").append(lanes[1].splitCount).toString();
                }
                break;
            case 18:
                // Sub-screen 18 is the bonus-round summary; it shows rollIndex under label 269
                // instead of a frame score.
                scoreLineOne = new StringBuffer().append(getString(269)).append(": ").append(lanes[0].rollIndex).append("^").append(getString(244)).append(" ").append(lanes[0].strikeCount).append("^").append(getString(245)).append(" ").append(lanes[0].spareCount).toString();
                break;
            default:
                break;
        }
        screen = id;
        tickAccum = 0L;
    }

    /**
     * With immediate set, the change is deferred. paint draws the loading bar and clears
     * screenQueued, and updateFrame applies queuedScreen on the next tick. Without it, the change
     * applies at once and any pending sub-screen is dropped.
     */
    private void queueScreen(byte id, boolean immediate) {
        if (immediate) {
            queuedScreen = id;
            redrawPending = true;
            screenQueued = true;
        } else {
            queuedScreen = 0;
            redrawPending = false;
            setScreen(id);
        }
    }

    /**
     * Setting redrawPending first means the frame after any screen switch shows the loading bar,
     * and the next update tick consumes any sub-screen still queued.
     */
    final void enterScreen(byte id) {
        redrawPending = true;
        switch (id) {
            case 8:
                screenMode = 8;
                // The options menu tree is built once, on the first visit, with the strings of the
                // language active at that moment.
                if (firstVisit) {
                    optionsMenu = new ListView(this);
                    MenuItem root = optionsMenu.root;
                    root.label = getString(200);
                    root.addChild(10, 1, getString(201));
                    root.addChild(12, 1, getString(253));
                    root.addChild(13, 1, getString(204));
                    root.addChild(19, 19, getString(205));
                    root.addChild(24, 1, getString(206));
                    optionsMenu.selected = root.findChild(10);
                    // Items 27, 29, 28 and 44 form the play submenu. The ids that reappear as
                    // values in handleKey's selection switch (27, 29, 44 and others) are the ones
                    // that trigger actions there.
                    MenuItem playMenu = root.findChild(10);
                    playMenu.addChild(27, 27, getString(230));
                    playMenu.addChild(29, 29, getString(232));
                    playMenu.addChild(28, 1, getString(231));
                    playMenu.addChild(44, 44, getString(233));
                    MenuItem settingsMenu = root.findChild(12);
                    // Each toggle item is labelled from its current state; handleKey and
                    // refreshMenuLabels keep the label in step afterwards.
                    if (!beginnerMode) {
                        settingsMenu.addChild(22, 22, getString(254));
                    }
                    if (beginnerMode) {
                        settingsMenu.addChild(22, 22, getString(255));
                    }
                    if (!highBonusPower) {
                        settingsMenu.addChild(23, 23, getString(259));
                    }
                    if (highBonusPower) {
                        settingsMenu.addChild(23, 23, getString(260));
                    }
                    settingsMenu.addChild(47, 1, getString(232));
                    menuPage = settingsMenu;
                    MenuItem resetMenu = menuPage.findChild(47);
                    resetMenu.addChild(46, 46, getString(268));
                    resetMenu.addChild(45, 45, getString(267));
                    MenuItem helpMenu = root.findChild(13);
                    helpMenu.addChild(14, 14, getString(248));
                    helpMenu.addChild(15, 15, getString(231));
                    helpMenu.addChild(16, 16, getString(216));
                    helpMenu.addChild(17, 17, getString(268));
                    helpMenu.addChild(18, 18, getString(253));
                    MenuItem bonusMenu = playMenu.findChild(28);
                    bonusMenu.addChild(38, 38, getString(214));
                    bonusMenu.addChild(39, 39, getString(215));
                    MenuItem exitMenu = root.findChild(24);
                    exitMenu.addChild(25, 24, getString(210));
                    exitMenu.addChild(26, -1, getString(211));
                    firstVisit = false;
                }
                // Startup images are dropped on reaching the menu so they can be collected.
                imgLogo = null;
                imgLoading = null;
                imgIntro = null;
                imgFade = null;
                break;
            case 9:
                // Play begins at sub-screen 1. paint draws that frame once and moves straight on
                // to sub-screen 2.
                queueScreen((byte) 1, false);
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Help and text screens always open scrolled to the top.
                scrollOffset = 0;
                break;
            case 30:
                // Entered after character select: it defers the game screen and starts two-player
                // mode 48 with selectedIndex and secondIndex as the two characters.
                queueEnterScreen((byte) 9, true);
                startMode(48);
                break;
            case 33:
                // The editor works on copies of the career stats. The minimums equal the saved
                // values, so a left key can only take back points spent during this visit.
                scrollY = 0;
                menuIndex = 1;
                points = careerPlayer.points;
                ballWeight = careerPlayer.ballWeight;
                accuracy = careerPlayer.accuracy;
                power = careerPlayer.power;
                spin = careerPlayer.spin;
                minAccuracy = careerPlayer.accuracy;
                minPower = careerPlayer.power;
                minSpin = careerPlayer.spin;
                break;
            case 40:
                animating = true;
                menuState = 64;
                // The training load rises before computeDifficulty runs. Each 50 points of load
                // lowers the level by one, so each session narrows the band by two steps: opponent
                // 1 at load 0 is level 38, and after this line it is level 36.
                careerPlayer.trainingLoad += 100;
                powerAccum = 0;
                colorShade = 0;
                rightPowerSum = 0;
                leftPowerSum = 0;
                stageIndex = 0;
                // Easy mode starts at phase 0 and waits on tutorial text; otherwise the meter
                // starts at once in phase 1 with the balance centred at 1 and 1.
                if (easyMode) {
                    roundPhase = 0;
                    rightPower = 0;
                    leftPower = 0;
                    waitingInput = true;
                } else {
                    roundPhase = 1;
                    rightPower = 1;
                    leftPower = 1;
                    waitingInput = false;
                }
                computeDifficulty();
                // Saves so the higher trainingLoad persists even if the session is abandoned.
                saveGame();
                break;
            case 42:
                if (careerPlayer.onFire) {
                    // On fire picks one of ids 68 to 72; above the lower threshold picks 73 or 74;
                    // otherwise it uses 264 from the preloaded table.
                    messageId = 68 + Math.abs(random.nextInt()) % 5;
                } else if (careerPlayer.trainedPower > minPowerThreshold) {
                    messageId = 73 + Math.abs(random.nextInt()) % 2;
                } else {
                    messageId = 264;
                }
                break;
            default:
                break;
        }
        // leaving the language menu applies the newly chosen language
        if (currentScreen == 7 && pendingLanguage != language) {
            // saveGame runs before loadLanguage, so the stored byte is already the new code if
            // loading the strings fails.
            language = pendingLanguage;
            saveGame();
            loadLanguage();
        }
        // Assigned last, so the language check above still compares against the screen being left.
        currentScreen = id;
        timeAccum = 0L;
    }

    /**
     * Same deferral scheme as queueScreen, applied to top-level screens: soft defers through paint
     * and the next tick, otherwise enterScreen runs now and the pending id is cleared.
     */
    private void queueEnterScreen(byte id, boolean soft) {
        if (soft) {
            queuedAction = id;
            redrawPending = true;
            screenQueued = true;
        } else {
            queuedAction = 0;
            redrawPending = false;
            enterScreen(id);
        }
    }

    /**
     * Called after every lane update during live play. It decides when a game ends, when the turn
     * passes, and how the career profile's trained power decays between frames.
     */
    private void handleRollEnd() {
        // compact is always the opposite of attract.
        if (lanes[activeLane].attract) {
            lanes[activeLane].compact = false;
        } else {
            lanes[activeLane].compact = true;
        }
        // Only the three ordinary modes are handled; the bonus modes 64 and 80 leave everything to
        // the lane.
        switch (pendingMode) {
            case 16:
            case 32:
            case 48:
                // In single-player, lane 0's bonusRoll ends the game through startRound; otherwise
                // a lane in state 22 is moved on with nextTurn.
                if (singlePlayer) {
                    if (lanes[0].bonusRoll) {
                        startRound();
                        break;
                    }
                    if (lanes[activeLane].state == 22) {
                        lanes[activeLane].nextTurn();
                    }
                    return;
                }
                // Two-player games end only when both lanes have bonusRoll set.
                if (lanes[0].bonusRoll && lanes[1].bonusRoll) {
                    startRound();
                    return;
                }
                if (lanes[activeLane].state == 22) {
                    lanes[activeLane].nextTurn();
                    if (!lanes[activeLane].attract) {
                        // Progress is saved only after a non-attract lane finishes its turn.
                        saveGame();
                    }
                    // Turns alternate between lane 0 and lane 1 after each finished turn.
                    activeLane = (activeLane + 1) % 2;
                    // In a career match, each time the turn returns to the non-attract lane before
                    // rollIndex 20, its trained power decays and the frame summary (screen 41)
                    // opens.
                    if (!lanes[activeLane].attract && careerMatch && lanes[activeLane].rollIndex < 20) {
                        // The factor is 100 by default, 70 while on fire and 80 strictly inside
                        // the band. The later check forces 90 at or below the lower threshold,
                        // overriding the earlier choice.
                        int multiplier = 100;
                        if (careerPlayer.onFire) {
                            multiplier = 70;
                        } else if (careerPlayer.trainedPower < maxPowerThreshold && careerPlayer.trainedPower > minPowerThreshold) {
                            multiplier = 80;
                        }
                        if (careerPlayer.trainedPower <= minPowerThreshold) {
                            multiplier = 90;
                        }
                        // The factor is passed on the 65536 scale: 80 gives 65536 * 80 / 100 =
                        // 52428.
                        careerPlayer.trainedPower = FixedMath.multiply(careerPlayer.trainedPower, 65536 * multiplier / 100);
                        if (careerPlayer.trainedPower <= minPowerThreshold) {
                            careerPlayer.onFire = false;
                        }
                        // Trained power never drops below 10000, the same floor used when saving
                        // and resetting.
                        if (careerPlayer.trainedPower < 10000) {
                            careerPlayer.trainedPower = 10000;
                        }
                        // Integer percentage: a load of 300 drops to 240 and a load of 1 drops to
                        // 0.
                        careerPlayer.trainingLoad = careerPlayer.trainingLoad * 80 / 100;
                        lanes[activeLane].state = 24;
                        enterScreen((byte) 41);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Makes room for one more segment triple at index textLayout[0], growing by 30 when fewer than
     * three slots remain. With length 122 and next index 121, 122 < 124, so it grows to 152 before
     * the writes at 121 to 123.
     */
    private void ensureTextCapacity() {
        if (textLayout.length < textLayout[0] + 3) {
            int[] temp = new int[textLayout.length];
            System.arraycopy(textLayout, 0, temp, 0, textLayout.length);
            textLayout = new int[textLayout.length + 30];
            System.arraycopy(temp, 0, textLayout, 0, temp.length);
            System.gc();
        }
    }

    /**
     * Same growth rule as ensureTextCapacity, applied to lineLayout before each new line entry.
     */
    private void ensureLineCapacity() {
        if (lineLayout.length < lineLayout[0] + 3) {
            int[] temp = new int[lineLayout.length];
            System.arraycopy(lineLayout, 0, temp, 0, lineLayout.length);
            lineLayout = new int[lineLayout.length + 30];
            System.arraycopy(temp, 0, lineLayout, 0, temp.length);
            System.gc();
        }
    }

    /**
     * Acts only in bonus mode 38. It marks the first slot not yet knocked whose value equals pin,
     * and records it in hitPin; no match or pin <= 0 leaves hitPin at -1. With pin 9, the first
     * call takes slot 1, the next takes slot 2, and later calls get -1.
     */
    public final void checkPinHit(int pin) {
        if (screenMode == 38) {
            hitPin = -1;
            if (pin > 0) {
                for (int i = 0; i < 21; i++) {
                    if (pinValues[i] == pin && !pinsKnocked[i]) {
                        pinsKnocked[i] = true;
                        hitPin = i;
                        return;
                    }
                }
            }
        }
    }

    /**
     * The search restarts at the same index after each removal, because the next character shifts
     * into that position. For example "ab_c_d" becomes "abcd". Text without ch comes back
     * unchanged.
     */
    private static String removeChar(String text, char ch) {
        String result = text;
        int index = 0;
        while ((index = result.indexOf(ch, index)) >= 0) {
            text = new StringBuffer().append(text.substring(0, index)).append(text.substring(index + 1)).toString();
            result = text;
        }
        return text;
    }

    /**
     * Paints the training screen. It draws the background, a flag outside phases 1 and 2, the
     * vertical slider with the target band clipped into it, a marker at the current trained power,
     * the two balance indicators, and the rising power bar.
     */
    private void paintPowerMeter(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(imgBackground, 0, 0, 20);
        if (roundPhase == 0 || roundPhase > 2) {
            g.drawImage(imgFlag, 77, 53, 20);
        }
        imgSlider.getHeight();
        g.drawImage(imgSlider, 1, 30, 20);
        // The band's top edge comes from the upper threshold. For a slider 102 pixels tall with
        // maxPowerThreshold 45219: (65536 - 45219) * 100 >> 16 = 31, so rangeTop = 31 + 100 * 31 /
        // 100 = 62.
        int rangeTop = 31 + (imgSlider.getHeight() - 2) * ((65536 - maxPowerThreshold) * 100 >> 16) / 100;
        // The band height comes from the threshold gap: with the thresholds 20316 and 45219 and
        // the same slider, 100 * 24903 >> 16 = 37 pixels.
        int rangeHeight = (imgSlider.getHeight() - 2) * (maxPowerThreshold - minPowerThreshold) >> 16;
        g.setClip(1, rangeTop, imgSlider.getWidth(), rangeHeight);
        g.drawImage(imgSliderFill, 1, 30, 20);
        g.setClip(0, 0, 176, 208);
        g.drawImage(imgSliderTop, 1 + (imgSlider.getWidth() >> 1), rangeTop, 3);
        g.drawImage(imgSliderBottom, 1 + (imgSlider.getWidth() >> 1), rangeTop + rangeHeight, 3);
        // The marker rises with trained power. For a 102-pixel slider, 10000 gives 100 * 10000 >>
        // 16 = 15, so markerY = 30 + 101 - 15 = 116, while 65536 puts it at 31.
        int markerY = 30 + (imgSlider.getHeight() - 1) - ((imgSlider.getHeight() - 2) * careerPlayer.trainedPower >> 16);
        g.drawImage(imgDarkTip, 1 + (imgSlider.getWidth() >> 1), markerY, 3);
        g.setClip(0, 0, 176, 208);
        powerIndicator.drawFrame(g, 88, 137, 0, 17);
        // The balance values pick the indicator frames: rightPower drives the left-hand sheet and
        // leftPower the right-hand one, 0 to 5 each.
        spinIndicator.drawFrame(g, 83, 137, rightPower, 40);
        ballIndicator.drawFrame(g, 93, 137, leftPower, 36);
        if (roundPhase == 1) {
            powerIndicator.drawFrame(g, 88, 137, 1, 17);
        }
        // colorShade runs from 0 to 195, so the bar colour goes from dark brown towards light grey
        // as the right-hand sum dominates.
        g.setColor(60 + colorShade, 50 + colorShade, 40 + colorShade);
        // The bar grows upward from 3 pixels above the indicator's bottom edge, powerAccum >> 16
        // pixels tall, at most 22.
        g.fillRect(88 - (powerIndicator.getFrameWidth() >> 1) + 3, 137 + powerIndicator.getFrameHeight() - 3 - (powerAccum >> 16), powerIndicator.getFrameWidth() - 6, powerAccum >> 16);
        powerIndicator.drawFrame(g, 88, 137, 2, 17);
    }

    /**
     * Draws the beginner hint footer. menuState picks a base string id and stageIndex is added to
     * it, so tutorial stages step through consecutive strings; menuState 80 hides the hint
     * entirely.
     */
    private void paintHud(Graphics g) {
        if (menuState == 80) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        // The first portrait is drawn at the bottom left except on the training screen, which has
        // its own layout.
        if (imgBalls[0] != null && currentScreen != 40) {
            g.drawImage(imgBalls[0], 17, 152, 36);
        }
        String footer = "";
        switch (menuState) {
            case 16:
                footer = getString(5 + stageIndex);
                break;
            case 17:
                footer = getString(10 + stageIndex);
                break;
            case 32:
                footer = getString(8 + stageIndex);
                break;
            case 48:
                footer = getString(11 + stageIndex);
                break;
            case 49:
                footer = getString(21 + stageIndex);
                break;
            case 64:
                footer = getString(81 + stageIndex);
                break;
            default:
                break;
        }
        paintFooter(g, footer, getString(220), "");
    }

    /**
     * Draws a 32-pixel strip whose outer edge and inner area differ by one pixel, with the text
     * centred in it. setColor ignores the high byte, so 268435454 acts as 0xFFFFFE.
     */
    private void paintBottomBar(Graphics g, String footer) {
        g.setClip(0, 0, 176, 208);
        g.setColor(268435454);
        g.fillRect(0, 176, 176, 32);
        g.setColor(1);
        g.fillRect(0, 177, 176, 30);
        drawText(g, footer, 88, 193, 3);
    }

    /**
     * Menu frame: top and bottom border images plus the four animated stars at fixed corner
     * positions.
     */
    private void paintStage(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(imgTopBorder, 88, 5, 17);
        g.drawImage(imgBottomBorder, 88, 208, 33);
        starTopLeft.draw(g, 15, 74);
        starTopRight.draw(g, 15, 125);
        starBottomLeft.draw(g, 163, 74);
        starBottomRight.draw(g, 163, 125);
    }

    /**
     * Draws layoutSource lines inside the current clip, starting yOffset pixels from its top. It
     * returns whether any segment was drawn. It re-lays out only when handed a different String
     * object, so the same cached string keeps its layout and scroll position, and a new object
     * resets scrolling.
     */
    public final boolean paintText(Graphics g, String text, int yOffset, int anchor, boolean border, boolean scroll) {
        int color = g.getColor();
        boolean drawn = false;
        clipHeight = g.getClipHeight();
        if (layoutSource != text) {
            scrollOffset = 0;
            layoutText(g, text, scroll);
        }
        lineStyle = 0;
        firstVisibleLine = 0;
        lastVisibleLine = 0;
        // Text that fits in the clip, such as 2 lines of 16 pixels in a 32-pixel box, drops the
        // scrollbar and gets the full width.
        if (16 * lineLayout[0] <= clipHeight) {
            scroll = false;
        }
        int clipX = g.getClipX();
        // 13 pixels on the right are reserved for the scrollbar when it is shown.
        int rightX = g.getClipX() + g.getClipWidth() - (scroll ? 13 : 0);
        int textWidth = g.getClipWidth() - (scroll ? 13 : 0);
        int leftX = g.getClipX();
        // An odd width is rounded up so that centerX falls on a whole pixel.
        if ((textWidth & 1) == 1) {
            textWidth++;
        }
        int centerX = leftX + (textWidth >> 1);
        int lineAnchor = anchor;
        int defaultX = clipX;
        if ((anchor & 8) == 8) {
            defaultX = rightX;
        } else if ((anchor & 1) == 1) {
            defaultX = centerX;
        }
        int x = defaultX;
        int y = yOffset + g.getClipY();
        // Lines are placed by their top edge, so TOP (0x10) is added to whatever anchor the caller
        // passed.
        int baseAnchor = anchor | 0x10;
        if (border) {
            g.setColor(PALETTE[0]);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(PALETTE[1]);
            g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(color);
        }
        if (scroll) {
            g.setColor(15196826);
            g.drawRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY(), 4, g.getClipHeight() - 1);
            // Thumb size and position are proportional: a 32-pixel clip over 4 lines (64 pixels)
            // gives a thumb of 32 * 32 / 64 = 16, and yOffset -16 puts it 16 * 32 / 64 = 8 pixels
            // down.
            int barHeight = g.getClipHeight() * g.getClipHeight() / (16 * lineLayout[0]);
            int barY = -yOffset * g.getClipHeight() / (lineLayout[0] * 16);
            g.fillRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY() + barY, 4, Math.max(3, barHeight + 1));
        }
        lineStyle = 0;
        firstVisibleLine = Math.abs(yOffset / 16);
        if (yOffset > 0) {
            firstVisibleLine = 0;
        }
        if (firstVisibleLine > 0) {
            y += 16 * (firstVisibleLine - 1);
        }
        // Converts visual line numbers to segment indexes through lineLayout; past the last line
        // the end is the total segment count.
        lastVisibleLine = firstVisibleLine + g.getClipHeight() / 16 + 1;
        if (lastVisibleLine <= lineLayout[0] && lastVisibleLine + 1 <= lineLayout[0]) {
            lastVisibleLine = lineLayout[lastVisibleLine + 1];
        } else {
            lastVisibleLine = textLayout[0];
        }
        firstVisibleLine = lineLayout[firstVisibleLine + 1];
        for (int line = firstVisibleLine; line < lastVisibleLine; line++) {
            lineStyle = textLayout[line * 3 + 3];
            // bit 28 marks a segment that continues the previous line
            if ((lineStyle & 0x10000000) == 0) {
                y += 16;
            }
            // Style bits: the low 4 pick a PALETTE fill, bits 12 to 15 pick alignment (1 left, 2
            // centre, 3 right), 0x400000 adds a 9-pixel indent and 0x200000 appends a hyphen.
            if (lineStyle > 0) {
                if ((lineStyle & 0xf) > 0) {
                    g.setColor(PALETTE[lineStyle & 0xf]);
                    g.fillRect(g.getClipX(), y, g.getClipWidth() - (scroll ? 13 : 0), 16);
                }
                switch ((lineStyle & 0xf000) >> 12) {
                    case 0:
                        // Style alignment 0 keeps the current x and anchor unless the caller asked
                        // for LEFT, in which case it is treated as explicit left alignment so the
                        // indent bit can apply.
                        if ((baseAnchor & 4) != 4) {
                            break;
                        }
                        // fall through
                    case 1:
                        x = clipX;
                        lineAnchor = 20;
                        if ((lineStyle & 0x400000) == 4194304) {
                            x += 9;
                        }
                        break;
                    case 2:
                        x = centerX;
                        lineAnchor = 17;
                        break;
                    case 3:
                        x = rightX;
                        lineAnchor = 24;
                        break;
                    default:
                        break;
                }
            } else if (lineStyle == 0) {
                lineAnchor = baseAnchor;
                x = defaultX;
            }
            // Segment bounds index layoutSource; '_' hyphenation marks are stripped before
            // drawing, and a segment that broke at one gets a visible '-'.
            currentLine = removeChar(layoutSource.substring(textLayout[line * 3 + 1], textLayout[line * 3 + 2]), '_');
            if ((lineStyle & 0x200000) == 2097152) {
                currentLine = new StringBuffer().append(currentLine).append('-').toString();
            }
            drawText(g, currentLine, x, y, lineAnchor);
            drawn = true;
        }
        g.setColor(color);
        return drawn;
    }

    /**
     * Draws a two-panel footer with scrollable text centred in a 158x32 box, plus optional
     * soft-key labels. The labels are compared to "" by reference, so only the literal empty
     * string skips drawing.
     */
    final void paintFooter(Graphics g, String text, String left, String right) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(imgPanel, 0, 208 - imgPanel.getHeight(), 0);
        g.drawImage(imgPanel, 0, 208 - imgPanel.getHeight() - 16, 0);
        g.setClip(9, 152, 158, 32);
        paintText(g, text, scrollOffset, 17, false, true);
        g.setClip(0, 0, 176, 208);
        if (left != "") {
            drawText(g, left, 11, 198, 6);
        }
        if (right != "") {
            drawText(g, right, 165, 198, 10);
        }
    }

    /**
     * Paints the stats editor. Values are the working copies, not careerPlayer. ballWeight 0 to 9
     * is shown as 7 to 16. The rows are shifted by scrollY and the translation is undone at the
     * end.
     */
    private void paintScoreboard(Graphics g) {
        g.setClip(0, 0, 176, 208);
        drawText(g, getString(241), 17, 173, 20);
        drawText(g, new StringBuffer().append("").append(points).toString(), 140, 173, 20);
        g.setClip(0, 30, 176, 140);
        g.translate(0, -scrollY);
        drawText(g, careerPlayer.name, 17, 40, 20);
        g.drawImage(imgStarPanel, 140, 30, 17);
        // The selector sits beside the row matching menuIndex, 1 to 4, 20 pixels apart.
        if (menuIndex == 1) {
            g.drawImage(imgMenuSelector, 15, 71, 24);
        }
        drawText(g, getString(237), 17, 70, 20);
        drawText(g, new StringBuffer().append("").append(ballWeight + 7).toString(), 140, 70, 20);
        if (menuIndex == 2) {
            g.drawImage(imgMenuSelector, 15, 91, 24);
        }
        drawText(g, getString(238), 17, 90, 20);
        drawText(g, new StringBuffer().append("").append(accuracy).toString(), 140, 90, 20);
        if (menuIndex == 3) {
            g.drawImage(imgMenuSelector, 15, 111, 24);
        }
        drawText(g, getString(239), 17, 110, 20);
        drawText(g, new StringBuffer().append("").append(power).toString(), 140, 110, 20);
        if (menuIndex == 4) {
            g.drawImage(imgMenuSelector, 15, 131, 24);
        }
        drawText(g, getString(240), 17, 130, 20);
        drawText(g, new StringBuffer().append("").append(spin).toString(), 140, 130, 20);
        g.translate(0, scrollY);
    }

    /**
     * Draws the two soft-key labels at the bottom corners. A label of exactly " " draws nothing;
     * any other label is prefixed with that side's name field, empty by default.
     */
    private void paintNames(Graphics g, String string, String string2) {
        String string3 = "";
        String string4 = "";
        if (!string.equals(" ")) {
            string3 = playerOneName;
        }
        if (!string2.equals(" ")) {
            string4 = playerTwoName;
        }
        g.setClip(0, 0, 176, 208);
        drawText(g, new StringBuffer().append(string3).append(string).toString(), 2, 200, 6);
        drawText(g, new StringBuffer().append(string4).append(string2).toString(), 174, 200, 10);
    }

    /**
     * Unlike paintFooter, the panel sits at 230 minus its height, so only its upper part is
     * visible within the 208-pixel screen.
     */
    final void paintSoftKeys(Graphics g, String string, String string2) {
        g.drawImage(imgPanel, 0, 230 - imgPanel.getHeight(), 0);
        g.setClip(0, 0, 176, 208);
        if (string != "") {
            drawText(g, string, 11, 198, 6);
        }
        if (string2 != "") {
            drawText(g, string2, 165, 198, 10);
        }
    }

    /**
     * All large text goes through fontLarge with style 0; paint code calls this rather than the
     * font directly.
     */
    final void drawText(Graphics g, String text, int x, int y, int anchor) {
        fontLarge.drawString(g, text, x, y, anchor, 0, (byte) 0);
    }

    /**
     * Ends both lanes' games and shows the result sub-screen: 7 after a career match, 8 otherwise.
     * It restarts the summary animation at phase 16 with the timer at 65536, counting down.
     */
    private void startRound() {
        lanes[0].endGame();
        if (!singlePlayer) {
            lanes[1].endGame();
        }
        screen = (screenMode == 29 ? (byte) 7 : (byte) 8);
        rollPhase = 16;
        rollPower = 65536;
        lanes[0].rollIndex = 0;
    }

    /**
     * Ids from 200 up come from the preloaded array. Lower ids are searched in the language file
     * on every call, and only the most recent result is cached. A missing id yields the literal
     * "null", and an exception returns whatever was cached before.
     */
    final String getString(int id) {
        try {
            if (id >= 200) {
                return strings[id - 200];
            }
            if (id != cachedKey) {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(languageFile));
                lookupResult = "null";
                cachedKey = -1;
                // File layout: an int entry count, an int skipped here (loadStrings treats it as
                // the highest id), then count pairs of int id and UTF string.
                int count = stream.readInt();
                stream.readInt();
                int i = 0;
                while (i < count) {
                    int key = stream.readInt();
                    String value = stream.readUTF();
                    if (key != id) {
                        i++;
                        continue;
                    }
                    // Each replaceToken call substitutes only the first occurrence of its token.
                    value = replaceToken(value, "$VERSION$", midlet.getAppProperty("MIDlet-Version"));
                    value = replaceToken(value, "$NAME$", midlet.getAppProperty("MIDlet-Name"));
                    value = replaceToken(value, "$TYPE$", "N7650");
                    value = replaceToken(value, "$LANGUAGE$", gameMode);
                    value = replaceToken(value, "$CUSTOMKEY_ACTION$", "'5'");
                    value = replaceToken(value, "$CUSTOMKEY_RIGHT$", "'6'");
                    value = replaceToken(value, "$CUSTOMKEY_LEFT$", "'4'");
                    // "@@NN" embeds the string with id NN
                    int marker = value.indexOf("@@");
                    if (marker >= 0) {
                        // Each "@@" is followed by two digits naming an id below 100, fetched
                        // recursively: "A@@05B" becomes "A" + getString(5) + "B". The recursion
                        // overwrites the cache fields, so the outer call sets them again after the
                        // loop.
                        do {
                            lookupResult = new StringBuffer().append(value.substring(0, marker)).append(getString(Integer.parseInt(value.substring(marker + 2, marker + 4)))).append(value.substring(marker + 4)).toString();
                            value = lookupResult;
                        } while ((marker = value.indexOf("@@", marker + 4)) >= 0);
                    } else {
                        lookupResult = value;
                    }
                    cachedKey = id;
                    break;
                }
                stream.close();
            }
        } catch (Exception exception) {}
        // Remains the last cached string when the requested id equals cachedKey, so repeated
        // paints of the same message skip the file.
        return lookupResult;
    }

    /**
     * Measures with the same font and style 0 that drawText uses.
     */
    final int measureText(String string) {
        return fontLarge.stringWidth(string, 0);
    }

    /**
     * Dispatches one key press on the run thread, according to currentScreen and, in play, screen.
     * Afterwards it records held arrow directions for clampScroll. Negative codes are the canvas's
     * soft and arrow keys, each paired with its keypad digit.
     */
    private void handleKey(int key) {
        int selection = 0;
        keySwitch:
        switch (currentScreen) {
            // The three splash screens skip ahead on any key, in the same order their timers use.
            case 4:
                queueEnterScreen((byte) 5, true);
                break;
            case 5:
                queueEnterScreen((byte) 6, true);
                break;
            case 6:
                queueEnterScreen((byte) 8, true);
                break;
            case 7:
                switch (key) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // The language choice is only stored here; enterScreen applies it when
                        // leaving screen 7, which also triggers initLanes on screen 3.
                        pendingLanguage = (byte) mainMenu.selected.id;
                        queueEnterScreen((byte) 3, true);
                        break;
                    case -2:
                    case KEY_NUM8:
                        // moveSelection is called with 0 for the down keys, 1 for the up keys and
                        // 2 for confirm; only the options menu uses its return value.
                        mainMenu.moveSelection(0);
                        break;
                    case -1:
                    case KEY_NUM2:
                        mainMenu.moveSelection(1);
                        break;
                    default:
                        break;
                }
                break;
            case 8: {
                // digits typed in the options menu form a cheat code
                if (key >= KEY_NUM0 && key <= KEY_NUM9) {
                    // Keeps the last six digits: 123456 times 10 plus 7 is 1234567, reduced to
                    // 234567. A match with the fixed value toggles cheatActive and clears the
                    // buffer.
                    cheatBuffer += key - KEY_NUM0;
                    if (cheatBuffer > 999999) {
                        cheatBuffer -= cheatBuffer / 1000000 * 1000000;
                    }
                    if (cheatBuffer == 643810) {
                        cheatActive = !cheatActive;
                        cheatBuffer = 0;
                    }
                    cheatBuffer *= 10;
                }
                // Relabels the settings page before acting, so its toggle labels match the current
                // flags and language.
                if (optionsMenu.selected.id == 12) {
                    refreshMenuLabels();
                }
                switch (key) {
                    // Back goes up one menu level; at the top level it jumps to the first child of
                    // the exit item instead.
                    case -7:
                        if (optionsMenu.selected.parent.parent != null) {
                            optionsMenu.selected = optionsMenu.selected.parent;
                        } else {
                            optionsMenu.selected = optionsMenu.root.findChild(24);
                            optionsMenu.selected = (MenuItem) optionsMenu.selected.children.elementAt(0);
                        }
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        selection = optionsMenu.moveSelection(2);
                        break;
                    case -2:
                    case KEY_NUM8:
                        selection = optionsMenu.moveSelection(0);
                        break;
                    case -1:
                    case KEY_NUM2:
                        selection = optionsMenu.moveSelection(1);
                        break;
                    default:
                        break;
                }
                switch (selection) {
                    case 14:
                        queueEnterScreen((byte) 14, true);
                        break;
                    case 15:
                        queueEnterScreen((byte) 15, true);
                        break;
                    case 16:
                        queueEnterScreen((byte) 16, true);
                        break;
                    case 17:
                        queueEnterScreen((byte) 17, true);
                        break;
                    case 18:
                        queueEnterScreen((byte) 18, true);
                        break;
                    case 19:
                        queueEnterScreen((byte) 19, true);
                        break;
                    case 22:
                        // The two difficulty flags always flip together here and are saved
                        // straight away.
                        if (beginnerMode) {
                            beginnerMode = false;
                            easyMode = false;
                            optionsMenu.selected.label = getString(254);
                        } else {
                            beginnerMode = true;
                            easyMode = true;
                            optionsMenu.selected.label = getString(255);
                        }
                        saveGame();
                        break;
                    case 23:
                        // Also changes the live bonus profile, so the next bonus round uses the
                        // new power without a restart.
                        if (highBonusPower) {
                            highBonusPower = false;
                            optionsMenu.selected.label = getString(259);
                            bonusPlayer.trainedPower = 10000;
                        } else {
                            highBonusPower = true;
                            optionsMenu.selected.label = getString(260);
                            bonusPlayer.trainedPower = 32768;
                        }
                        saveGame();
                        break;
                    case 24:
                        // Quitting goes through the event queue, so run() stops at a clean point
                        // between events.
                        eventQueue.addElement(new KeyedEntry(80, null));
                        break;
                    case 27:
                        queueEnterScreen((byte) 9, true);
                        startMode(16);
                        break;
                    case 29:
                        // A career start with unspent points opens the stats editor first; its
                        // confirm then starts mode 32.
                        if (careerPlayer.points > 0) {
                            screenMode = 29;
                            enterScreen((byte) 33);
                            break;
                        }
                        queueEnterScreen((byte) 9, true);
                        startMode(32);
                        break;
                    case 33:
                        queueEnterScreen((byte) 33, true);
                        break;
                    case 38:
                        queueEnterScreen((byte) 9, true);
                        startMode(64);
                        break;
                    case 39:
                        queueEnterScreen((byte) 39, true);
                        startMode(80);
                        break;
                    case 40:
                        queueEnterScreen((byte) 40, true);
                        break;
                    case 44:
                        // screenMode 30 tells enterScreen 30 that character select leads to a
                        // two-player game.
                        screenMode = 30;
                        queueEnterScreen((byte) 44, false);
                        break;
                    case 45:
                        queueEnterScreen((byte) 45, false);
                        break;
                    case 46:
                        // screenMode 8 makes the editor's confirm return to the menu instead of
                        // starting a career match.
                        screenMode = 8;
                        queueEnterScreen((byte) 33, false);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 9:
                // Debug shortcuts while cheatActive. Star jumps to the end of the current mode,
                // with 100 added to lane 0 in ordinary games. Pound adds 100 and ends the current
                // turn, or in bonus mode 38 advances rollIndex.
                if (cheatActive && (key == KEY_POUND || key == KEY_STAR)) {
                    if (key == KEY_STAR) {
                        if (screenMode == 38) {
                            setScreen((byte) 18);
                        } else if (screenMode == 39) {
                            queueEnterScreen((byte) 39, false);
                        } else {
                            lanes[0].frameScore += 100;
                            lanes[0].endGame();
                            if (screenMode == 29 || screenMode == 30) {
                                lanes[1].frameScore = 0;
                                lanes[1].endGame();
                            }
                            screen = 8;
                            lanes[0].mode = 32;
                            rollPhase = 16;
                            lanes[0].state = 1;
                            rollPower = 65536;
                            lanes[0].rollIndex = 9;
                        }
                    }
                    if (key == KEY_POUND) {
                        if (screenMode != 38 && screenMode != 39) {
                            if (lanes[activeLane].rollIndex < 20) {
                                lanes[0].frameScore += 100;
                                if (screenMode == 29 || screenMode == 30) {
                                    lanes[1].frameScore = 0;
                                }
                                lanes[activeLane].state = 22;
                            }
                            return;
                        }
                        if (screenMode == 38) {
                            lanes[activeLane].rollIndex++;
                        }
                    }
                    return;
                }
                // Plain break falls through to the return-to-menu line after this switch; break
                // keySwitch and return skip it.
                switch (screen) {
                    case 2:
                        if (key == -7) {
                            // The right soft key moves play to sub-screen 3, but the key is still
                            // passed on to the lane.
                            queueScreen((byte) 3, false);
                        }
                        lanes[activeLane].handleKey(key);
                        break keySwitch;
                    case 3:
                        if (key == -6 || key == -5 || key == KEY_NUM5) {
                            queueScreen((byte) 2, false);
                        }
                        if (key == -7) {
                            queueScreen((byte) 4, false);
                        }
                        break keySwitch;
                    case 4:
                        if (key == -6) {
                            // Leaving the game from sub-screen 4 defers both the menu screen and
                            // sub-screen 0.
                            queueScreen((byte) 0, true);
                            queueEnterScreen((byte) 8, true);
                        }
                        if (key == -7) {
                            queueScreen((byte) 3, false);
                        }
                        break keySwitch;
                    case 6:
                        if (key != -6 && key != -5 && key != -7) {
                            break keySwitch;
                        }
                        queueScreen((byte) 0, true);
                        break;
                    case 7: {
                        if (key != -6 && key != -5 && key != KEY_NUM5) {
                            break keySwitch;
                        }
                        // scroll the remaining text before leaving
                        int limit = clipHeight - lineLayout[0] * 16;
                        if (limit < 0) {
                            if (scrollOffset > limit) {
                                scrollOffset -= 16;
                                return;
                            }
                            scrollOffset = limit;
                        }
                        queueScreen((byte) 8, false);
                        break keySwitch;
                    }
                    case 8:
                        if (key != -6 && key != -5 && key != KEY_NUM5) {
                            break keySwitch;
                        }
                        // Confirm on the final scoreboard opens the statistics summary, except
                        // during the credits or after a bonus mode, which go back to the menu.
                        if (rollPhase != 128 && pendingMode != 80 && pendingMode != 64) {
                            queueScreen((byte) 16, false);
                            break keySwitch;
                        }
                        queueEnterScreen((byte) 8, true);
                        break keySwitch;
                    case 9:
                        if (key == -6 || key == -5 || key == KEY_NUM5) {
                            queueScreen((byte) 16, false);
                        }
                        if (key == -7) {
                            queueScreen((byte) 8, false);
                        }
                        break keySwitch;
                    case 16: {
                        if (key == -7) {
                            queueScreen((byte) 8, false);
                        }
                        if (key != -6 && key != -5 && key != KEY_NUM5) {
                            break keySwitch;
                        }
                        // After a career match, a win over lane 1 advances to the next opponent
                        // and saves.
                        if (screenMode == 29 && rollPhase != 128) {
                            if (lanes[0].frameScore > lanes[1].frameScore) {
                                careerPlayer.opponent++;
                                saveGame();
                            }
                            // Beating the last opponent starts the credits, adds 2 points to lane
                            // 0's profile and resets the career to opponent 1 with floor power and
                            // no fire.
                            if (careerPlayer.opponent > lastOpponent) {
                                rollPhase = 128;
                                rollPower = 0;
                                lanes[0].profile.points += 2;
                                lanes[0].profile.opponent = 1;
                                lanes[1].profile.opponent = 1;
                                careerPlayer.opponent = 1;
                                careerPlayer.trainingLoad = 0;
                                careerPlayer.trainedPower = 10000;
                                careerPlayer.onFire = false;
                                saveGame();
                                break keySwitch;
                            }
                            queueEnterScreen((byte) 9, true);
                            startMode(32);
                            break keySwitch;
                        }
                        int limit;
                        // Ordinary games and the credits scroll any overflow first, then return to
                        // the menu.
                        if (rollPhase == 128 && (limit = clipHeight - lineLayout[0] * 16) < 0) {
                            if (scrollOffset > limit) {
                                scrollOffset -= 16;
                                break keySwitch;
                            }
                            scrollOffset = limit;
                        }
                        queueEnterScreen((byte) 8, true);
                        break keySwitch;
                    }
                    case 18:
                        if (key != -6 && key != -5 && key != KEY_NUM5) {
                            break keySwitch;
                        }
                        break;
                    default:
                        break keySwitch;
                }
                // Reached only from sub-screens 6 and 18 through a plain break.
                queueEnterScreen((byte) 8, true);
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Help screens leave on the right soft key, select or 5.
                if (key != -7 && key != -5 && key != KEY_NUM5) {
                    break;
                }
                queueEnterScreen((byte) 8, true);
                break;
            case 33:
                handleSettingsKey(key);
                break;
            case 39:
                switch (key) {
                    case -7:
                        queueEnterScreen((byte) 8, true);
                        break;
                    case -6:
                        lanes[0].startRound();
                        queueEnterScreen((byte) 9, true);
                        break;
                    case -5:
                    case KEY_NUM5:
                        // Select toggles whether the highlighted slot holds a pin in the bonus
                        // setup.
                        lanes[activeLane].pinActive[selectedSlot] = !lanes[activeLane].pinActive[selectedSlot];
                        break;
                    case -4:
                        selectedSlot++;
                        if (selectedSlot > 9) {
                            selectedSlot = 9;
                        }
                        break;
                    case -3:
                        selectedSlot--;
                        if (selectedSlot < 0) {
                            selectedSlot = 0;
                        }
                        break;
                    case -2:
                        // Up and down jump between rows whose slots start at 0, 1, 3 and 6,
                        // landing on the first slot of the next row. Left and right step one slot,
                        // clamped to 0..9.
                        if (selectedSlot > 5) {
                            selectedSlot = 3;
                        } else if (selectedSlot > 2) {
                            selectedSlot = 1;
                        } else if (selectedSlot > 0) {
                            selectedSlot = 0;
                        }
                        break;
                    case -1:
                        if (selectedSlot < 1) {
                            selectedSlot = 1;
                        } else if (selectedSlot < 3) {
                            selectedSlot = 3;
                        } else if (selectedSlot < 6) {
                            selectedSlot = 6;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                switch (key) {
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        int limit;
                        // Select and 5 scroll overflowing text first; the left soft key skips
                        // straight to the stage logic.
                        if ((key == KEY_NUM5 || key == -5) && (limit = clipHeight - lineLayout[0] * 16) < 0) {
                            if (scrollOffset > limit) {
                                scrollOffset -= 16;
                                return;
                            }
                            scrollOffset = limit;
                        }
                        // While tutorial text is waiting, confirm only steps stageIndex 0 to 5.
                        // Steps 1 to 2, 3 to 4 and 4 to 5 also release the meter.
                        if (waitingInput) {
                            if (roundPhase == 0 && stageIndex == 0) {
                                stageIndex = 1;
                            } else if (roundPhase == 0 && stageIndex == 1) {
                                waitingInput = false;
                                stageIndex = 2;
                            } else if (roundPhase == 1 && stageIndex == 2) {
                                stageIndex = 3;
                            } else if (roundPhase == 1 && stageIndex == 3) {
                                waitingInput = false;
                                stageIndex = 4;
                            } else if (roundPhase == 2 && stageIndex == 4) {
                                waitingInput = false;
                                stageIndex = 5;
                            }
                            break;
                        }
                        // Without waiting text, confirm moves through the phases: 0 starts the
                        // meter, 1 stops it early, 3 leaves easy mode for good, and 4 hands
                        // control back to the lane.
                        if (roundPhase == 0) {
                            roundPhase = 1;
                            rightPower = 1;
                            leftPower = 1;
                            if (easyMode) {
                                waitingInput = true;
                            }
                            break;
                        }
                        if (roundPhase == 1) {
                            roundPhase = 2;
                            rightPower = 0;
                            leftPower = 0;
                            if (easyMode) {
                                waitingInput = true;
                            }
                            break;
                        }
                        if (roundPhase == 3) {
                            if (easyMode) {
                                easyMode = false;
                                waitingInput = false;
                                saveGame();
                            }
                            roundPhase = 4;
                            break;
                        }
                        if (roundPhase == 4) {
                            lanes[activeLane].state = 5;
                            queueEnterScreen((byte) 9, true);
                        }
                        break;
                    }
                    case -4:
                    case KEY_NUM6:
                        // Pressing right first recentres the right side to 1, then each further
                        // press raises leftPower, up to 5. From 1 and 3, one press gives 1 and 1;
                        // the next gives leftPower 2. Any press also stops the random drift for
                        // the rest of the session.
                        if (roundPhase == 1) {
                            animating = false;
                            if (rightPower == 1) {
                                leftPower++;
                            }
                            rightPower = 1;
                            if (leftPower > 5) {
                                leftPower = 5;
                            }
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (roundPhase == 1) {
                            animating = false;
                            if (leftPower == 1) {
                                rightPower++;
                            }
                            leftPower = 1;
                            if (rightPower > 5) {
                                rightPower = 5;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 41: {
                // On the frame summary, the right soft key goes to the message screen unless an
                // easy-mode player is at or below the band, who goes back to training with the
                // tutorial text waiting.
                if (key != -6 && key != -5 && key != KEY_NUM5) {
                    if (key == -7) {
                        if (careerPlayer.trainedPower > minPowerThreshold || !easyMode) {
                            queueEnterScreen((byte) 42, true);
                        } else {
                            waitingInput = true;
                            queueEnterScreen((byte) 40, true);
                        }
                    }
                    break;
                }
                int limit;
                if ((key == KEY_NUM5 || key == -5) && (limit = clipHeight - lineLayout[0] * 16) < 0) {
                    if (scrollOffset > limit) {
                        scrollOffset -= 16;
                        return;
                    }
                    scrollOffset = limit;
                }
                // Returning to play is immediate, and state 5 restarts the lane.
                queueEnterScreen((byte) 9, false);
                lanes[activeLane].state = 5;
                break;
            }
            case 42: {
                if (key != -6 && key != -5 && key != KEY_NUM5) {
                    break;
                }
                int limit;
                if ((key == KEY_NUM5 || key == -5) && (limit = clipHeight - lineLayout[0] * 16) < 0) {
                    if (scrollOffset > limit) {
                        scrollOffset -= 16;
                        return;
                    }
                    scrollOffset = limit;
                }
                // From the message screen, a player above the band returns to play; anyone else
                // goes straight back into training.
                if (careerPlayer.trainedPower > minPowerThreshold) {
                    queueEnterScreen((byte) 9, true);
                    lanes[activeLane].state = 5;
                    break;
                }
                queueEnterScreen((byte) 40, false);
                break;
            }
            case 44:
                switch (key) {
                    case -7:
                        enterScreen((byte) 8);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        queueEnterScreen((byte) 30, true);
                        break;
                    case -4:
                    case KEY_NUM6:
                        // Character choice: both indexes wrap around 0..9 and are kept distinct.
                        // Moving the first slot onto the second pushes the second away one step;
                        // moving the second slot skips over the first. With 3 and 4, right gives 4
                        // and 3.
                        if (!flipped) {
                            selectedIndex++;
                            if (selectedIndex > 9) {
                                selectedIndex = 0;
                            }
                            if (selectedIndex == secondIndex) {
                                secondIndex--;
                                if (secondIndex < 0) {
                                    secondIndex = 9;
                                }
                            }
                            break;
                        }
                        secondIndex++;
                        if (secondIndex > 9) {
                            secondIndex = 0;
                        }
                        if (selectedIndex == secondIndex) {
                            secondIndex++;
                            if (secondIndex > 9) {
                                secondIndex = 0;
                            }
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (!flipped) {
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = 9;
                            }
                            if (selectedIndex == secondIndex) {
                                secondIndex++;
                                if (secondIndex > 9) {
                                    secondIndex = 0;
                                }
                            }
                            break;
                        }
                        secondIndex--;
                        if (secondIndex < 0) {
                            secondIndex = 9;
                        }
                        if (selectedIndex == secondIndex) {
                            secondIndex--;
                            if (secondIndex < 0) {
                                secondIndex = 9;
                            }
                        }
                        break;
                    case -2:
                    case -1:
                    case KEY_NUM2:
                    case KEY_NUM8:
                        // Up or down switches which slot the left and right keys change.
                        flipped = !flipped;
                        break;
                    default:
                        break;
                }
                break;
            case 45:
                if (key == -6 || key == -5 || key == KEY_NUM5) {
                    // Only confirm resets the career; every key leaves the prompt and returns to
                    // the parent menu item.
                    careerPlayer.reset();
                    saveGame();
                }
                optionsMenu.selected = optionsMenu.selected.parent;
                queueEnterScreen((byte) 8, false);
                break;
            default:
                break;
        }
        // Held-direction flags are updated after dispatch; clampScroll reads them on every tick.
        if (key == -3 || key == KEY_NUM4) {
            leftHeld = true;
        }
        if (key == -4 || key == KEY_NUM6) {
            rightHeld = true;
        }
        if (key == -1 || key == KEY_NUM2) {
            upHeld = true;
        }
        if (key == -2 || key == KEY_NUM8) {
            downHeld = true;
        }
    }

    /**
     * Clears only the flag of the released direction; other keys are ignored.
     */
    private void releaseKey(int key) {
        if (key == -3 || key == KEY_NUM4) {
            leftHeld = false;
        }
        if (key == -4 || key == KEY_NUM6) {
            rightHeld = false;
        }
        if (key == -1 || key == KEY_NUM2) {
            upHeld = false;
        }
        if (key == -2 || key == KEY_NUM8) {
            downHeld = false;
        }
    }

    /**
     * If the canvas is hidden during live play, the game moves to sub-screen 3, as the right soft
     * key would.
     */
    public final void hideNotify() {
        if (screen == 2) {
            queueScreen((byte) 3, false);
        }
    }

    /**
     * Returns the first index in [start, end) holding a space, '-' or '/', or -1 if there is none:
     * "ab cd" over 0 to 5 gives 2.
     */
    private static int findDelimiter(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            for (int j = 0; j < DELIMITERS.length; j++) {
                if (DELIMITERS[j] == text.charAt(i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Key events are only queued here. handleKey runs later on the game thread, so it never
     * overlaps with updateFrame.
     */
    public final void keyPressed(int key) {
        eventQueue.addElement(new KeyedEntry(48, new Integer(key)));
    }

    public final void keyReleased(int key) {
        eventQueue.addElement(new KeyedEntry(64, new Integer(key)));
    }

    /**
     * Stats editor input. Up and down pick rows 1 to 4; left and right adjust the row. Ball weight
     * is free within 0..9, while the other three stats move one point between the stat and the
     * pool.
     */
    private void handleSettingsKey(int key) {
        switch (key) {
            case -7:
                enterScreen((byte) 8);
                return;
            case -6:
            case -5:
            case KEY_NUM5:
                // Confirm writes the working copies back to careerPlayer and saves. It returns to
                // the menu when opened from there, otherwise it starts the career match.
                setPlayerStats(ballWeight, accuracy, power, spin, points);
                saveGame();
                if (screenMode == 8) {
                    enterScreen((byte) 8);
                    return;
                }
                queueEnterScreen((byte) 9, true);
                startMode(32);
                return;
            case -2:
            case KEY_NUM8:
                menuIndex++;
                if (menuIndex > 4) {
                    menuIndex = 4;
                    return;
                }
                break;
            case -1:
            case KEY_NUM2:
                menuIndex--;
                if (menuIndex < 1) {
                    menuIndex = 1;
                    return;
                }
                break;
            default:
                switch (menuIndex) {
                    case 1:
                        if ((key == -3 || key == KEY_NUM4) && ballWeight > 0) {
                            ballWeight--;
                        }
                        if (key != -4 && key != KEY_NUM6) {
                            break;
                        }
                        if (ballWeight < 9) {
                            ballWeight++;
                        }
                        return;
                    case 2:
                        // Moving points: with saved accuracy 4 and 8 points, right gives 5 and 7,
                        // and left gives back 4 and 8. Another left is refused because the pool is
                        // full and accuracy is at its minimum.
                        if ((key == -3 || key == KEY_NUM4) && points < 8 && accuracy > minAccuracy) {
                            accuracy--;
                            points++;
                        }
                        if (key != -4 && key != KEY_NUM6) {
                            break;
                        }
                        if (points > 0 && accuracy < 9) {
                            accuracy++;
                            points--;
                        }
                        return;
                    case 3:
                        if ((key == -3 || key == KEY_NUM4) && points < 8 && power > minPower) {
                            power--;
                            points++;
                        }
                        if (key != -4 && key != KEY_NUM6) {
                            break;
                        }
                        if (points > 0 && power < 9) {
                            power++;
                            points--;
                        }
                        return;
                    case 4:
                        if ((key == -3 || key == KEY_NUM4) && points < 8 && spin > minSpin) {
                            spin--;
                            points++;
                        }
                        if (key != -4 && key != KEY_NUM6 || points <= 0 || spin >= 9) {
                            break;
                        }
                        spin++;
                        points--;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Reads fields in writeState's order. Java evaluates arguments left to right, so the three
     * reads inside the call happen in saved order: trained power, training load, then the fire
     * flag.
     */
    private void readState(RecordStream stream) {
        String name = stream.readString(stream.readInt());
        int ballWeight = stream.readInt();
        int accuracy = stream.readInt();
        int power = stream.readInt();
        int spin = stream.readInt();
        int bestScore = stream.readInt();
        int strikes = stream.readInt();
        int spares = stream.readInt();
        int splits = stream.readInt();
        int games = stream.readInt();
        int points = stream.readInt();
        int character = stream.readInt();
        int opponent = stream.readInt();
        createPlayer(name, ballWeight, accuracy, power, spin, bestScore, strikes, spares, splits, games,
                points, stream.readInt(), character, opponent, stream.readInt(), stream.readBoolean());
    }

    /**
     * A save is used only when it begins with marker byte 75. pendingLanguage is synced so that
     * leaving the language menu does not reload unchanged strings.
     */
    private void loadSave() {
        if (saveFile.openForRead() > 0) {
            if (75 != saveFile.readByte()) {
                saveFile.close();
                return;
            }
            language = saveFile.readByte();
            pendingLanguage = language;
            beginnerMode = saveFile.readBoolean();
            easyMode = saveFile.readBoolean();
            highBonusPower = saveFile.readBoolean();
            readState(saveFile);
        }
        saveFile.close();
    }

    /**
     * Grows strings to hold ids 200 up to the file's highest id, keeping older entries. It stores
     * only ids from 200 up and swallows read errors.
     */
    private void loadStrings(DataInputStream stream) {
        try {
            int count = stream.readInt();
            int lastId = stream.readInt();
            // A highest id of 299 needs 299 - 200 + 1 = 100 slots.
            if (lastId - 200 + 1 > strings.length) {
                String[] old = strings;
                strings = new String[lastId - 200 + 1];
                System.arraycopy(old, 0, strings, 0, old.length);
            }
            for (int i = 0; i < count; i++) {
                int id = stream.readInt();
                String raw = replaceToken(stream.readUTF(), "$CUSTOMKEY_ACTION$", "'5'");
                if (id >= 200) {
                    strings[id - 200] = raw;
                }
                System.gc();
            }
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Copies the edited stats into careerPlayer; always returns true, and saving is left to the
     * caller.
     */
    private boolean setPlayerStats(int ballWeight, int accuracy, int power, int spin, int points) {
        careerPlayer.ballWeight = ballWeight;
        careerPlayer.accuracy = accuracy;
        careerPlayer.power = power;
        careerPlayer.spin = spin;
        careerPlayer.points = points;
        return true;
    }

    /**
     * Maps a play mode to its screenMode and sets up the lanes: 16 is single practice (27), 32 a
     * career match against an attract lane (29), 48 two players (30), 64 the bonus target round
     * (38) and 80 the bonus pin setup (39).
     */
    private void startMode(int mode) {
        pendingMode = mode;
        switch (pendingMode) {
            case 16:
                screenMode = 27;
                singlePlayer = true;
                careerMatch = false;
                bonusRound = false;
                activeLane = 0;
                selectedIndex = 0;
                lanes[0].attract = false;
                lanes[0].setProfile(playerOne);
                lanes[0].profile.character = 0;
                lanes[0].reset();
                return;
            case 32:
                screenMode = 29;
                singlePlayer = false;
                careerMatch = true;
                bonusRound = false;
                activeLane = 0;
                selectedIndex = 0;
                lanes[0].attract = false;
                lanes[0].setProfile(careerPlayer);
                lanes[0].profile.character = 0;
                // The career opponent number doubles as the second lane's character index.
                secondIndex = lanes[0].profile.opponent;
                // Each career match starts lane 0 at the 10000 trained-power floor.
                lanes[0].profile.trainedPower = 10000;
                lanes[0].reset();
                lanes[1].attract = true;
                lanes[1].setProfile(careerOpponent);
                lanes[1].profile.character = secondIndex;
                lanes[1].reset();
                return;
            case 48:
                screenMode = 30;
                singlePlayer = false;
                careerMatch = false;
                bonusRound = false;
                activeLane = 0;
                lanes[0].attract = false;
                lanes[0].setProfile(playerOne);
                lanes[0].profile.character = selectedIndex;
                lanes[0].reset();
                lanes[1].attract = false;
                lanes[1].setProfile(playerTwo);
                lanes[1].profile.character = secondIndex;
                lanes[1].reset();
                return;
            case 64:
                screenMode = 38;
                singlePlayer = true;
                careerMatch = false;
                bonusRound = true;
                activeLane = 0;
                selectedIndex = 0;
                lanes[0].attract = false;
                lanes[0].setProfile(bonusPlayer);
                lanes[0].profile.character = 0;
                lanes[0].reset();
                // Each bonus round starts with all 21 slots clear and the fixed slot scores below.
                for (int i = 0; i < 21; i++) {
                    pinsKnocked[i] = false;
                }
                pinValues[0] = 10;
                pinValues[1] = 9;
                pinValues[2] = 9;
                pinValues[3] = 8;
                pinValues[4] = 7;
                pinValues[5] = 8;
                pinValues[6] = 7;
                pinValues[7] = 6;
                pinValues[8] = 6;
                pinValues[9] = 7;
                pinValues[10] = 5;
                pinValues[11] = 4;
                pinValues[12] = 6;
                pinValues[13] = 4;
                pinValues[14] = 5;
                pinValues[15] = 3;
                pinValues[16] = 2;
                pinValues[17] = 1;
                pinValues[18] = 1;
                pinValues[19] = 2;
                pinValues[20] = 3;
                return;
            case 80:
                screenMode = 39;
                singlePlayer = true;
                careerMatch = false;
                bonusRound = true;
                activeLane = 0;
                selectedIndex = 0;
                lanes[0].attract = false;
                lanes[0].setProfile(bonusPlayer);
                lanes[0].profile.character = 0;
                lanes[0].gameOver = true;
                lanes[0].pinsTotal = 10;
                selectedSlot = 0;
                lanes[0].reset();
                lanes[0].resetState(false, false);
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized with updateFrame, so a repaint never sees a half-applied screen change.
     */
    public final synchronized void paint(Graphics g) {
        // While a change is pending, only the loading bar is drawn, worded by the language chosen
        // but possibly not yet loaded. Clearing screenQueued lets updateFrame apply the change on
        // its next tick.
        if (redrawPending) {
            String loading = pendingLanguage == 1 ? "l\u00e4dt..."
                    : pendingLanguage == 2 ? "chargement..."
                    : pendingLanguage == 3 ? "cargando..."
                    : pendingLanguage == 4 ? "a carregar..."
                    : pendingLanguage == 5 ? "caricamento in corso..."
                    : pendingLanguage == 6 ? "bezig met laden..."
                    : pendingLanguage == 7 ? "na\u010d\u00edt\u00e1n\u00ed..."
                    : pendingLanguage == 8 ? "\u0142adowanie..."
                    : pendingLanguage == 9 ? "y\u00fckleniyor..."
                    : "loading...";
            switch (currentScreen) {
                case 2:
                    g.setClip(0, 0, 176, 208);
                    g.setColor(1);
                    g.fillRect(0, 0, 176, 208);
                    if (imgLogo != null) {
                        g.drawImage(imgLogo, 88, 104, 3);
                    }
                    break;
                case 3:
                    g.setClip(0, 0, 176, 208);
                    g.setColor(1);
                    g.fillRect(0, 0, 176, 208);
                    // fall through
                default:
                    paintBottomBar(g, loading);
                    break;
            }
            screenQueued = false;
            return;
        }
        // The screen is cleared except in live play, where the lane paints the whole screen
        // itself.
        if (screen != 2) {
            g.setClip(0, 0, 176, 208);
            g.setColor(1);
            g.fillRect(0, 0, 176, 208);
        }
        switch (currentScreen) {
            case 2:
                if (imgLogo != null) {
                    g.drawImage(imgLogo, 88, 104, 3);
                }
                paintNames(g, " ", " ");
                break;
            case 3:
                drawText(g, getString(223), 3, 192, 20);
                paintNames(g, " ", " ");
                break;
            case 4:
                if (imgLoading != null) {
                    g.drawImage(imgLoading, 88, 104, 3);
                }
                paintNames(g, " ", " ");
                break;
            case 5:
                if (imgIntro != null) {
                    g.drawImage(imgIntro, 88, 104, 3);
                }
                paintNames(g, " ", " ");
                break;
            case 6:
                if (imgFade != null) {
                    g.drawImage(imgFade, 88, 104, 3);
                }
                paintNames(g, " ", " ");
                break;
            case 7:
                mainMenu.drawList(g, true);
                if (mainMenu.selected.parent.parent != null) {
                    paintNames(g, getString(229), " ");
                } else {
                    paintNames(g, getString(229), " ");
                }
                break;
            case 8:
                paintStage(g);
                g.setClip(0, 0, 176, 208);
                // A small "C" in the top right shows while cheatActive is set.
                if (cheatActive) {
                    drawText(g, "C", 176, 0, 24);
                }
                optionsMenu.drawList(g, false);
                if (optionsMenu.selected.parent.parent != null) {
                    paintNames(g, getString(229), getString(213));
                } else {
                    paintNames(g, getString(229), getString(206));
                }
                break;
            case 9: {
                // Character indexes select the portrait images used by the summary sub-screens.
                int firstIcon = lanes[0].profile.character;
                int secondIcon = 0;
                if (!singlePlayer) {
                    secondIcon = lanes[1].profile.character;
                }
                switch (screen) {
                    case 0:
                        return;
                    // Sub-screen 1 lasts one frame: it draws the playfield and switches to live
                    // play at once.
                    case 1:
                        paintPlayfield(g);
                        queueScreen((byte) 2, false);
                        return;
                    case 2:
                        paintPlayfield(g);
                        return;
                    case 3:
                        paintPlayfield(g);
                        g.setClip(0, 0, 176, 208);
                        paintFooter(g, getString(212), getString(220), getString(270));
                        return;
                    case 4:
                        paintPlayfield(g);
                        g.setClip(0, 0, 176, 208);
                        paintFooter(g, getString(218), getString(210), getString(211));
                        return;
                    case 6:
                        paintPlayfield(g);
                        drawText(g, getString(224), 88, 104, 17);
                        paintNames(g, getString(220), " ");
                        return;
                    case 7: {
                        lanes[1].paint(g);
                        // The result text id depends on the opponent number and the outcome.
                        // Opponent 3 gives 126 when lane 0 lost and 127 otherwise, ties included.
                        int stage = lanes[0].profile.opponent;
                        if (imgBalls[stage] != null) {
                            g.setClip(0, 0, 176, 208);
                            g.drawImage(imgBalls[stage], 88, 192 - imgPanel.getHeight(), 36);
                        }
                        if (lanes[0].frameScore < lanes[1].frameScore) {
                            paintFooter(g, getString(106 + (lanes[0].profile.opponent - 1) * 10), getString(220), "");
                            return;
                        }
                        paintFooter(g, getString(107 + (lanes[0].profile.opponent - 1) * 10), getString(220), "");
                        return;
                    }
                    // Draws the scoreboards bottom-up, changing rollIndex before each call so each
                    // draws a different part. The translations sum to zero (-24 - 40 + 64, or -24
                    // - 40 - 40 - 40 + 144), and rollIndex is left at 9.
                    case 8:
                        lanes[0].paint(g);
                        g.setClip(0, 0, 176, 208);
                        g.drawImage(imgPanel, 0, 208 - imgPanel.getHeight(), 20);
                        if (singlePlayer) {
                            g.translate(0, -24);
                            lanes[0].rollIndex = 20;
                            lanes[0].drawScoreboard(g, 0, false);
                            g.translate(0, -40);
                            lanes[0].rollIndex = 9;
                            lanes[0].drawScoreboard(g, 0, true);
                            g.translate(0, 64);
                        } else {
                            g.translate(0, -24);
                            lanes[1].rollIndex = 20;
                            lanes[1].drawScoreboard(g, 0, false);
                            g.translate(0, -40);
                            lanes[1].rollIndex = 9;
                            lanes[1].drawScoreboard(g, 0, true);
                            g.translate(0, -40);
                            lanes[0].rollIndex = 20;
                            lanes[0].drawScoreboard(g, 0, false);
                            g.translate(0, -40);
                            lanes[0].rollIndex = 9;
                            lanes[0].drawScoreboard(g, 0, true);
                            g.translate(0, 144);
                        }
                        break;
                    case 9:
                        lanes[0].paint(g);
                        g.setClip(0, 0, 176, 208);
                        g.drawImage(imgPanel, 0, 208 - imgPanel.getHeight(), 20);
                        g.translate(0, -24);
                        lanes[1].rollIndex = 20;
                        lanes[1].drawScoreboard(g, 0, false);
                        g.translate(0, -40);
                        lanes[1].rollIndex = 9;
                        lanes[1].drawScoreboard(g, 0, true);
                        g.translate(0, 64);
                        g.setClip(0, 0, 176, 208);
                        drawText(g, getString(220), 11, 192, 20);
                        drawText(g, getString(213), 165, 192, 24);
                        return;
                    case 16:
                        lanes[0].paint(g);
                        // The credits move the three images up by rollPower >> 16 pixels, spaced
                        // twice their heights apart. They are skipped when string 258 is "cz" or
                        // "es".
                        if (rollPhase == 128) {
                            if (!getString(258).equals("cz") && !getString(258).equals("es")) {
                                g.drawImage(imgSpareA, 88, 208 - (rollPower >> 16), 17);
                                g.drawImage(imgStrike, 88, 208 + imgStrike.getHeight() * 2 - (rollPower >> 16), 17);
                                g.drawImage(imgSpareB, 88, 208 + imgStrike.getHeight() * 2 + imgSpareB.getHeight() * 2 - (rollPower >> 16), 17);
                            }
                            paintFooter(g, getString(15), getString(220), "");
                            return;
                        }
                        g.setClip(0, 0, 176, 208);
                        g.drawImage(imgPanel, 0, 208 - imgPanel.getHeight(), 20);
                        g.setColor(5335418);
                        // Lays out portraits and score text in 118x80 boxes: one block in
                        // single-player, two blocks (lane 0 then lane 1's icon) otherwise.
                        if (singlePlayer) {
                            g.drawImage(imgPanel, 0, 184 - imgPanel.getHeight(), 20);
                            g.drawImage(imgPanel, 0, 144 - imgPanel.getHeight(), 20);
                            if (imgFrameIcons[lanes[0].profile.character] != null) {
                                g.drawImage(imgFrameIcons[lanes[0].profile.character], 10, 158 - imgPanel.getHeight(), 0);
                            }
                            g.setColor(15133420);
                            g.drawRect(10, 158 - imgPanel.getHeight(), 30, 30);
                            g.setClip(47, 158 - imgPanel.getHeight(), 118, 80);
                            paintText(g, scoreLineOne, scrollOffset, 20, false, true);
                        } else {
                            g.drawImage(imgPanel, 0, 184 - imgPanel.getHeight(), 20);
                            g.drawImage(imgPanel, 0, 144 - imgPanel.getHeight(), 20);
                            g.drawImage(imgPanel, 0, 104 - imgPanel.getHeight(), 20);
                            g.drawImage(imgPanel, 0, 64 - imgPanel.getHeight(), 20);
                            if (imgFrameIcons[firstIcon] != null) {
                                g.drawImage(imgFrameIcons[firstIcon], 10, 78 - imgPanel.getHeight(), 20);
                            }
                            if (imgFrameIcons[secondIcon] != null) {
                                g.drawImage(imgFrameIcons[secondIcon], 10, 158 - imgPanel.getHeight(), 20);
                            }
                            g.setColor(15133420);
                            g.drawRect(10, 78 - imgPanel.getHeight(), 30, 30);
                            g.drawRect(10, 158 - imgPanel.getHeight(), 30, 30);
                            g.setClip(47, 78 - imgPanel.getHeight(), 118, 80);
                            paintText(g, scoreLineOne, scrollOffset, 20, false, true);
                            g.setClip(47, 158 - imgPanel.getHeight(), 118, 80);
                            paintText(g, scoreLineTwo, scrollOffset, 20, false, true);
                        }
                        g.setClip(0, 0, 176, 208);
                        drawText(g, getString(220), 11, 192, 20);
                        drawText(g, getString(213), 165, 192, 24);
                        return;
                    case 17:
                        lanes[0].paint(g);
                        if (rollPhase == 128) {
                            if (!getString(258).equals("cz") && !getString(258).equals("es")) {
                                g.drawImage(imgSpareA, 88, 208 - (rollPower >> 16), 17);
                                g.drawImage(imgStrike, 88, 208 + imgStrike.getHeight() * 2 - (rollPower >> 16), 17);
                                g.drawImage(imgSpareB, 88, 208 + imgStrike.getHeight() * 2 + imgSpareB.getHeight() * 2 - (rollPower >> 16), 17);
                            }
                            paintFooter(g, getString(15), getString(220), "");
                            return;
                        }
                        g.setClip(0, 0, 176, 208);
                        g.drawImage(imgPanel, 0, 208 - imgPanel.getHeight(), 20);
                        g.setColor(5335418);
                        g.drawImage(imgPanel, 0, 184 - imgPanel.getHeight(), 20);
                        g.drawImage(imgPanel, 0, 144 - imgPanel.getHeight(), 20);
                        if (imgFrameIcons[secondIcon] != null) {
                            g.drawImage(imgFrameIcons[secondIcon], 10, 158 - imgPanel.getHeight(), 20);
                        }
                        g.setColor(15133420);
                        g.drawRect(10, 158 - imgPanel.getHeight(), 30, 30);
                        g.setClip(47, 158 - imgPanel.getHeight(), 118, 80);
                        paintText(g, scoreLineTwo, scrollOffset, 20, false, true);
                        g.setClip(0, 0, 176, 208);
                        drawText(g, getString(220), 11, 192, 20);
                        drawText(g, getString(213), 165, 192, 24);
                        return;
                    case 18:
                        lanes[0].paint(g);
                        g.setClip(0, 0, 176, 208);
                        g.drawImage(imgPanel, 0, 208 - imgPanel.getHeight(), 0);
                        g.drawImage(imgPanel, 0, 174 - imgPanel.getHeight(), 20);
                        g.setClip(14, 136, 162, 48);
                        paintText(g, scoreLineOne, scrollOffset, 20, false, true);
                        break;
                    default:
                        return;
                }
                g.setClip(0, 0, 176, 208);
                drawText(g, getString(220), 11, 192, 20);
                return;
            }
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                g.setClip(0, 0, 176, 208);
                g.drawImage(imgTopBorder, 88, 5, 17);
                g.setClip(5, 70, 166, 112);
                if (currentScreen == 14) {
                    paintText(g, getString(0), scrollOffset, 20, false, true);
                }
                if (currentScreen == 15) {
                    paintText(g, getString(1), scrollOffset, 20, false, true);
                }
                if (currentScreen == 16) {
                    paintText(g, getString(2), scrollOffset, 20, false, true);
                }
                if (currentScreen == 17) {
                    paintText(g, getString(3), scrollOffset, 20, false, true);
                }
                if (currentScreen == 18) {
                    paintText(g, getString(22), scrollOffset, 20, false, true);
                }
                paintNames(g, " ", getString(213));
                break;
            case 19:
                g.setClip(0, 0, 176, 208);
                g.drawImage(imgTopBorder, 88, 5, 17);
                g.setClip(5, 70, 166, 112);
                paintText(g, getString(4), scrollOffset, 17, false, true);
                paintNames(g, " ", getString(213));
                break;
            case 33:
                paintScoreboard(g);
                paintNames(g, getString(219), getString(213));
                break;
            case 39:
                g.setClip(0, 0, 176, 208);
                // The floor image is tiled down the screen with 208 / height + 1 rows, so a
                // partial last row still covers the bottom.
                for (int row = 0; row < 208 / imgLaneFloor.getHeight() + 1; row++) {
                    g.drawImage(imgLaneFloor, 0, row * imgLaneFloor.getHeight(), 20);
                }
                // Each slot is drawn at its lane position, converted from the 65536 scale. A
                // present pin and an empty marker each have a highlighted form for the selected
                // slot.
                for (int pin = 0; pin < 10; pin++) {
                    if (lanes[activeLane].pinActive[pin]) {
                        if (selectedSlot == pin) {
                            g.drawImage(imgPinHover, lanes[activeLane].pinPos[pin * 2] >> 16, lanes[activeLane].pinPos[pin * 2 + 1] >> 16, 3);
                        } else {
                            g.drawImage(imgPinIdle, lanes[activeLane].pinPos[pin * 2] >> 16, lanes[activeLane].pinPos[pin * 2 + 1] >> 16, 3);
                        }
                    } else if (selectedSlot == pin) {
                        g.drawImage(imgMarkerHover, lanes[activeLane].pinPos[pin * 2] >> 16, lanes[activeLane].pinPos[pin * 2 + 1] >> 16, 3);
                    } else {
                        g.drawImage(imgMarkerIdle, lanes[activeLane].pinPos[pin * 2] >> 16, lanes[activeLane].pinPos[pin * 2 + 1] >> 16, 3);
                    }
                }
                paintNames(g, getString(219), getString(213));
                break;
            case 40:
                paintPowerMeter(g);
                // Easy-mode tutorial text replaces the footer while waiting; phase 3 shows the
                // result message, and otherwise only the soft-key labels appear.
                if (easyMode && waitingInput) {
                    paintHud(g);
                    return;
                }
                if (roundPhase == 3) {
                    paintFooter(g, getString(messageId), getString(220), "");
                    return;
                }
                paintSoftKeys(g, getString(220), "");
                return;
            case 41: {
                paintPlayfield(g);
                // Builds the frame summary. It walks both lanes' rolls up to rollIndex, summing
                // totals and overwriting the two marks each roll, so the marks end up showing the
                // last frame reached.
                int[] totals = {0, 0};
                String mark = "";
                String[][] marks = {{"", ""}, {"", ""}};
                g.setClip(0, 0, 176, 208);
                g.drawImage(imgPanel, 0, 208 - imgPanel.getHeight(), 0);
                g.drawImage(imgPanel, 0, 189 - imgPanel.getHeight(), 20);
                drawText(g, getString(220), 11, 192, 20);
                drawText(g, getString(216), 165, 192, 24);
                for (int player = 0; player < 2; player++) {
                    for (int roll = 0; roll < lanes[player].rollIndex; roll++) {
                        totals[player] += lanes[player].frameScores[roll];
                        // An even roll of 10 is a strike "X". An odd roll completing 10 after
                        // fewer than 10 is a spare "/". Zeros become "-" except right after a
                        // strike, where the mark is left as "X" and the second box ends up blank.
                        // For example, 7 then 3 gives "7", "/" and a total of 10.
                        if (lanes[player].frameScores[roll] == 10 && roll % 2 == 0) {
                            mark = "X";
                        } else if (roll % 2 == 1 && lanes[player].frameScores[roll] + lanes[player].frameScores[roll - 1] >= 10
                                && lanes[player].frameScores[roll - 1] < 10) {
                            mark = "/";
                        } else if (!(roll == 0 && lanes[player].frameScores[roll] == 0)
                                && (roll <= 0 || lanes[player].frameScores[roll] != 0
                                || lanes[player].frameScores[roll - 1] == 10 && (roll - 1) % 2 == 0)) {
                            if (roll > 0) {
                                if (lanes[player].frameScores[roll - 1] != 10 || (roll - 1) % 2 != 0) {
                                    mark = new StringBuffer().append("").append(lanes[player].frameScores[roll]).toString();
                                }
                            } else {
                                mark = new StringBuffer().append("").append(lanes[player].frameScores[roll]).toString();
                            }
                        } else {
                            mark = "-";
                        }
                        // From roll 18 on, every 10 counts as a strike, so bonus rolls in the last
                        // frame can show "X" in either box.
                        if (roll >= 18 && lanes[player].frameScores[roll] == 10) {
                            mark = "X";
                        }
                        if (roll % 2 == 0) {
                            marks[player][0] = mark;
                        } else if (mark == "X") {
                            marks[player][1] = "";
                        } else {
                            marks[player][1] = mark;
                        }
                    }
                }
                g.setClip(0, 0, 176, 208);
                drawText(g, getString(265), 88, 184, 33);
                // rollIndex / 2 is the frame number shown above each player's box.
                spriteNumbers.drawFrame(g, lanes[0].rollIndex / 2, 55, 154);
                spriteNumbers.drawFrame(g, lanes[1].rollIndex / 2, 119, 154);
                g.setClip(0, 0, 176, 208);
                g.setColor(15133420);
                g.drawImage(imgFrameIcons[0], 10, 154, 20);
                g.drawRect(10, 154, 30, 30);
                g.drawRect(43, 162, 22, 22);
                g.drawLine(54, 162, 54, 173);
                g.drawLine(54, 173, 65, 173);
                fontSmall.drawString(g, marks[0][0], 48, 168, 3, 1, (byte) 0);
                fontSmall.drawString(g, marks[0][1], 59, 168, 3, 1, (byte) 0);
                fontSmall.drawString(g, new StringBuffer().append("").append(totals[0]).toString(), 54, 179, 3, 1, (byte) 0);
                g.setClip(0, 0, 176, 208);
                g.setColor(15133420);
                g.drawImage(imgFrameIcons[lanes[0].profile.opponent], 135, 154, 20);
                g.drawRect(135, 154, 30, 30);
                g.drawRect(110, 162, 22, 22);
                g.drawLine(121, 162, 121, 173);
                g.drawLine(121, 173, 132, 173);
                fontSmall.drawString(g, marks[1][0], 116, 168, 3, 1, (byte) 0);
                fontSmall.drawString(g, marks[1][1], 127, 168, 3, 1, (byte) 0);
                fontSmall.drawString(g, new StringBuffer().append("").append(totals[1]).toString(), 121, 179, 3, 1, (byte) 0);
                g.setClip(0, 0, 176, 208);
                return;
            }
            case 42:
                paintPowerMeter(g);
                paintFooter(g, getString(messageId), getString(220), "");
                return;
            case 44: {
                // Character select: both portraits are framed, and the slot that the left and
                // right keys currently change gets an extra coloured outline.
                Image first = imgFrameIcons[selectedIndex];
                Image second = imgFrameIcons[secondIndex];
                g.setClip(0, 0, 176, 208);
                drawText(g, new StringBuffer().append(getString(271)).append(" 1").toString(), 88, 35, 3);
                g.drawImage(first, 88, 68, 3);
                g.setColor(268435454);
                g.drawRect(88 - (first.getWidth() >> 1) - 1, 68 - (first.getHeight() >> 1) - 1, first.getWidth() + 1, first.getHeight() + 1);
                if (!flipped) {
                    g.setColor(16711169);
                    g.drawRect(88 - (first.getWidth() >> 1) - 2, 68 - (first.getHeight() >> 1) - 2, first.getWidth() + 3, first.getHeight() + 3);
                }
                // Each arrow is drawn through a clip half its width, so the left arrow shows the
                // left half of the image and the right arrow the right half.
                g.setClip(68 - (imgArrow.getWidth() >> 1), 68 - (imgArrow.getHeight() >> 1), imgArrow.getWidth() >> 1, imgArrow.getHeight());
                g.drawImage(imgArrow, 68, 68, 3);
                g.setClip(108, 68 - (imgArrow.getHeight() >> 1), imgArrow.getWidth() >> 1, imgArrow.getHeight());
                g.drawImage(imgArrow, 108, 68, 3);
                g.setClip(0, 0, 176, 208);
                drawText(g, new StringBuffer().append(getString(271)).append(" 2").toString(), 88, 123, 3);
                g.drawImage(second, 88, 156, 3);
                g.setColor(268435454);
                g.drawRect(88 - (second.getWidth() >> 1) - 1, 156 - (second.getHeight() >> 1) - 1, second.getWidth() + 1, second.getHeight() + 1);
                if (flipped) {
                    g.setColor(16711169);
                    g.drawRect(88 - (second.getWidth() >> 1) - 2, 156 - (second.getHeight() >> 1) - 2, second.getWidth() + 3, second.getHeight() + 3);
                }
                g.setClip(68 - (imgArrow.getWidth() >> 1), 156 - (imgArrow.getHeight() >> 1), imgArrow.getWidth() >> 1, imgArrow.getHeight());
                g.drawImage(imgArrow, 68, 156, 3);
                g.setClip(108, 156 - (imgArrow.getHeight() >> 1), imgArrow.getWidth() >> 1, imgArrow.getHeight());
                g.drawImage(imgArrow, 108, 156, 3);
                g.setClip(0, 0, 176, 208);
                paintNames(g, getString(220), getString(213));
                break;
            }
            case 45:
                paintStage(g);
                g.setClip(5, 77, 166, 113);
                paintText(g, getString(262), scrollOffset, 17, false, true);
                paintNames(g, getString(210), getString(211));
                break;
            default:
                return;
        }
    }

    /**
     * The beginner hint is shown over play only when the lane's state is at least 8 and neither
     * sub-screen 3 nor 4 is up.
     */
    private void paintPlayfield(Graphics g) {
        g.setClip(0, 0, 176, 208);
        lanes[activeLane].paint(g);
        if (lanes[activeLane].state >= 8 && screen != 3 && screen != 4 && beginnerMode) {
            paintHud(g);
        }
    }

    // Splits text into lines: '^' separates paragraphs, an optional "hex|" prefix sets the
    // paragraph style, '_' marks a hyphenation point.
    private void layoutText(Graphics g, String text, boolean scroll) {
        if (layoutSource != text) {
            textLayout[0] = 1;
            lineLayout[0] = 2;
            lineLayout[1] = 0;
            // Wrapping width is the clip width, less 13 pixels when a scrollbar may be needed.
            maxLineWidth = g.getClipWidth() - (scroll ? 13 : 0);
            lineStyle = 0;
            int previousStyle = 0;
            firstVisibleLine = 0;
            lastVisibleLine = 0;
            int lineCount = 0;
            int start = 0;
            int previousWidth = 0;
            int end;
            if ((end = text.indexOf('^', 0)) < 0) {
                end = text.length();
            }
            while (start <= end) {
                int indent = 0;
                int separator;
                // A hex prefix before '|' inside the paragraph sets its style: "2001|Title" gives
                // 0x2001, centred on PALETTE[1]. A '|' in a later paragraph is ignored because it
                // lies past end.
                if ((separator = text.indexOf('|', start + 1)) >= 0 && separator <= end) {
                    lineStyle = Integer.parseInt(text.substring(start, separator), 16);
                    if (start <= 1) {
                        lineStyle |= 0x10000000;
                    }
                    start = separator + 1;
                } else {
                    lineStyle = 0;
                    if (start <= 1) {
                        lineStyle |= 0x10000000;
                    }
                }
                int width = fontLarge.stringWidth(removeChar(text.substring(start, end), '_'), 0);
                // A continuing paragraph that will not fit after a non-empty previous one starts a
                // new row instead, keeping the previous background index.
                if ((lineStyle & 0x10000000) == 268435456 && previousWidth > 0 && width + previousWidth > maxLineWidth) {
                    if ((previousStyle & 0xf) > 0) {
                        lineStyle |= previousStyle & 0xf;
                    }
                    lineStyle &= 0xefffffff;
                }
                // An over-wide paragraph is split word by word. firstVisibleLine and
                // lastVisibleLine serve as scratch positions here (start of the pending line and
                // the next break); paintText resets them before using them.
                if (width > maxLineWidth) {
                    firstVisibleLine = start;
                    int wordEnd = firstVisibleLine;
                    lineStyle &= ~0x200000;
                    // A paragraph beginning with '-' gets a 9-pixel hanging indent on its wrapped
                    // lines.
                    boolean hangingIndent = text.charAt(start) == '-';
                    while (wordEnd <= end) {
                        lastVisibleLine = findDelimiter(text, wordEnd, end);
                        int hyphenAt;
                        // A '_' hyphenation point counts as a break if it comes before the next
                        // delimiter.
                        if ((hyphenAt = text.indexOf('_', wordEnd)) >= 0 && (hyphenAt < lastVisibleLine || lastVisibleLine < 0)) {
                            lastVisibleLine = hyphenAt;
                        }
                        if (lastVisibleLine < 0 || lastVisibleLine > end) {
                            lastVisibleLine = end;
                        }
                        currentLine = removeChar(text.substring(firstVisibleLine, lastVisibleLine), '_');
                        // When the text up to this break no longer fits, the line is closed at the
                        // previous break (wordEnd), dropping one trailing space, and a new line
                        // starts there.
                        if ((width = fontLarge.stringWidth(currentLine, 0) + indent) > maxLineWidth) {
                            ensureTextCapacity();
                            if ((lineStyle & 0x10000000) == 0) {
                                ensureLineCapacity();
                                lineLayout[lineLayout[0]++] = lineCount;
                            }
                            lineCount++;
                            textLayout[textLayout[0]++] = firstVisibleLine;
                            textLayout[textLayout[0]++] = wordEnd - (text.charAt(wordEnd - 1) == ' ' ? 1 : 0);
                            textLayout[textLayout[0]++] = lineStyle;
                            lineStyle &= 0xefffffff;
                            firstVisibleLine = wordEnd;
                            if (hangingIndent) {
                                lineStyle |= 0x400000;
                                indent = 9;
                            } else {
                                lineStyle &= ~0x400000;
                                indent = 0;
                            }
                        }
                        // The hyphen flag tracks whether the latest break was a '_', so a line
                        // closed at that break gets a visible '-'.
                        wordEnd = lastVisibleLine + 1;
                        if (hyphenAt == lastVisibleLine) {
                            lineStyle |= 0x200000;
                        } else {
                            lineStyle &= ~0x200000;
                        }
                    }
                    // Whatever remains after the last break becomes the paragraph's final segment.
                    ensureTextCapacity();
                    if ((lineStyle & 0x10000000) == 0) {
                        ensureLineCapacity();
                        lineLayout[lineLayout[0]++] = lineCount;
                    }
                    lineCount++;
                    textLayout[textLayout[0]++] = firstVisibleLine;
                    textLayout[textLayout[0]++] = end;
                    textLayout[textLayout[0]++] = lineStyle;
                } else if (start != end) {
                    ensureTextCapacity();
                    if ((lineStyle & 0x10000000) == 0) {
                        ensureLineCapacity();
                        lineLayout[lineLayout[0]++] = lineCount;
                    }
                    lineCount++;
                    textLayout[textLayout[0]++] = start;
                    textLayout[textLayout[0]++] = end;
                    textLayout[textLayout[0]++] = lineStyle;
                }
                previousWidth = width;
                start = end + 1;
                if ((end = text.indexOf('^', start)) < 0) {
                    end = text.length();
                }
                previousStyle = lineStyle;
            }
            // Turns the next-free counters into counts. For "AB^CD", textLayout[0] goes from 7 to
            // 2 segments and lineLayout[0] from 3 to 2 lines.
            textLayout[0] = (textLayout[0] - 1) / 3;
            lineLayout[0]--;
            layoutSource = text;
            System.gc();
        }
    }

    /**
     * Relabels the settings page's toggle items from the current flags, using the current
     * language; items with other ids are left alone.
     */
    private void refreshMenuLabels() {
        Enumeration enumeration = menuPage.children.elements();
        while (enumeration.hasMoreElements()) {
            MenuItem menuItem = (MenuItem) enumeration.nextElement();
            if (menuItem.id == 22 && !beginnerMode) {
                menuItem.label = getString(254);
            }
            if (menuItem.id == 22 && beginnerMode) {
                menuItem.label = getString(255);
            }
            if (menuItem.id == 23 && !highBonusPower) {
                menuItem.label = getString(259);
            }
            if (menuItem.id == 23 && highBonusPower) {
                menuItem.label = getString(260);
            }
            if (menuItem.id == 45) {
                menuItem.label = getString(232);
            }
        }
    }

    /**
     * Replaces only the first occurrence: "a$X$b$X$" becomes "a" + replacement + "b$X$".
     */
    private static String replaceToken(String text, String token, String replacement) {
        int index;
        if ((index = text.indexOf(token)) >= 0) {
            text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + token.length())).toString();
        }
        return text;
    }

    /**
     * Main loop, about 10 passes a second while midlet.running holds. Each pass handles the events
     * present, removes them, queues one update and one repaint for the next pass, then sleeps out
     * the rest of 100 ms.
     */
    public final void run() {
        while (midlet.running) {
            frameDelta = frameTime;
            frameTime = System.currentTimeMillis();
            Enumeration enumeration = eventQueue.elements();
            int handled = 0;
            while (enumeration.hasMoreElements()) {
                KeyedEntry keyedEntry = (KeyedEntry) enumeration.nextElement();
                handled++;
                switch (keyedEntry.key) {
                    case 16:
                        repaint();
                        serviceRepaints();
                        break;
                    case 32:
                        updateFrame(6553);
                        break;
                    case 48:
                        handleKey(((Integer) keyedEntry.value).intValue());
                        break;
                    case 64:
                        releaseKey(((Integer) keyedEntry.value).intValue());
                        break;
                    case 80:
                        midlet.quit();
                        // Quitting returns here directly, so the notifyDestroyed and destroyApp
                        // calls after the loop are not reached on this path.
                        return;
                    default:
                        break;
                }
            }
            // Only the handled count is removed from the front, so events queued by key callbacks
            // during the pass wait for the next one.
            while (handled-- > 0) {
                eventQueue.removeElementAt(0);
            }
            // Update is queued before repaint, so each pass advances the state before drawing it.
            eventQueue.addElement(new KeyedEntry(32, null));
            eventQueue.addElement(new KeyedEntry(16, null));
            try {
                frameDelta = System.currentTimeMillis() - frameTime;
                // Passes that took 100 ms or longer skip the sleep entirely.
                if (frameDelta >= 0L && frameDelta < 100L) {
                    Thread.sleep(100L - frameDelta);
                }
            } catch (Exception exception) {}
        }
        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }

    /**
     * Field order must match readState. The constant 10000 is written in place of trained power,
     * so every reload starts at the floor.
     */
    private void writeState(RecordStream stream) {
        int length = careerPlayer.name.length();
        stream.writeInt(length);
        stream.writeFixedString(careerPlayer.name, length);
        stream.writeInt(careerPlayer.ballWeight);
        stream.writeInt(careerPlayer.accuracy);
        stream.writeInt(careerPlayer.power);
        stream.writeInt(careerPlayer.spin);
        stream.writeInt(careerPlayer.bestScore);
        stream.writeInt(careerPlayer.strikes);
        stream.writeInt(careerPlayer.spares);
        stream.writeInt(careerPlayer.splits);
        stream.writeInt(careerPlayer.games);
        stream.writeInt(careerPlayer.points);
        stream.writeInt(careerPlayer.character);
        stream.writeInt(careerPlayer.opponent);
        stream.writeInt(10000);
        stream.writeInt(careerPlayer.trainingLoad);
        stream.writeBoolean(careerPlayer.onFire);
    }

    /**
     * Rewrites the whole save: marker byte 75, language, the three option flags, then the career
     * profile. loadSave rejects data without the marker.
     */
    final void saveGame() {
        saveFile.openForWrite();
        saveFile.writeByte((byte) 75);
        saveFile.writeByte(language);
        saveFile.writeBoolean(beginnerMode);
        saveFile.writeBoolean(easyMode);
        saveFile.writeBoolean(highBonusPower);
        writeState(saveFile);
        saveFile.close();
    }

    /**
     * Scrolls 8 pixels per tick while up or down is held, only when the text is taller than the
     * clip, bounded by 0 and clipHeight minus the text height. A 32-pixel clip over 4 lines stops
     * at -32.
     */
    private void clampScroll() {
        if (clipHeight < lineLayout[0] * 16) {
            if (upHeld) {
                if (scrollOffset < 0) {
                    scrollOffset += 8;
                }
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
            if (downHeld) {
                int limit = clipHeight - lineLayout[0] * 16;
                if (scrollOffset > limit) {
                    scrollOffset -= 8;
                }
                if (scrollOffset < limit) {
                    scrollOffset = limit;
                }
            }
        }
    }

    /**
     * The level falls by 2 per opponent and by 1 per 50 training load, clamped to 8..40. Opponent
     * 1 with load 0 gives level 38, a lower threshold of 65536 * 62 / 200 = 20316 and an upper one
     * of 24903 + 20316 = 45219.
     */
    private void computeDifficulty() {
        int level = 40 - careerPlayer.opponent * 2 - careerPlayer.trainingLoad / 50;
        if (level < 8) {
            level = 8;
        }
        if (level > 40) {
            level = 40;
        }
        minPowerThreshold = 65536 * (100 - level) / 200;
        maxPowerThreshold = 65536 * level / 100 + minPowerThreshold;
    }

    /**
     * One logic tick, called with delta 6553 (about a tenth of 65536). It waits while a deferred
     * change still needs its loading frame, then spends one tick applying the change before normal
     * updates resume.
     */
    private synchronized void updateFrame(int delta) {
        if (screenQueued) {
            return;
        }
        if (redrawPending) {
            redrawPending = false;
            if (queuedAction > 0) {
                queueEnterScreen(queuedAction, false);
                return;
            }
            if (queuedScreen > 0) {
                queueScreen(queuedScreen, false);
                return;
            }
        }
        timeAccum += delta;
        switch (currentScreen) {
            case 2:
                initGame();
                queueEnterScreen((byte) 7, true);
                return;
            case 3:
                initLanes();
                queueEnterScreen((byte) 4, true);
                return;
            case 4:
                // Each splash lasts until timeAccum passes 196608: 30 ticks reach 196590, so the
                // 31st tick, about 3.1 seconds in, moves on.
                if (timeAccum > 196608L) {
                    queueEnterScreen((byte) 5, true);
                    return;
                }
                break;
            case 5:
                if (timeAccum > 196608L) {
                    queueEnterScreen((byte) 6, true);
                    return;
                }
                break;
            case 6:
                if (timeAccum > 196608L) {
                    queueEnterScreen((byte) 8, true);
                    return;
                }
                break;
            case 8:
            case 45:
                // Only the star animations advance on the menu and reset-prompt screens.
                starTopLeft.update(delta);
                starTopRight.update(delta);
                starBottomLeft.update(delta);
                starBottomRight.update(delta);
                return;
            case 9:
                updateRoll(delta);
                clampScroll();
                return;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                clampScroll();
                return;
            case 40:
                clampScroll();
                if (roundPhase == 1 && !waitingInput) {
                    // The drift fires when the timer runs out. Starting from 0, it fires on the
                    // first tick, then 8000 - 6553 = 1447 holds it off one tick, so it fires every
                    // second tick while animating.
                    tickTimer -= delta;
                    if (tickTimer <= 0 && animating) {
                        tickTimer = 8000;
                        switch (Math.abs(random.nextInt() % 2)) {
                            case 0:
                                if (leftPower == 1) {
                                    rightPower++;
                                }
                                leftPower--;
                                if (leftPower < 1) {
                                    leftPower = 1;
                                }
                                if (rightPower > 5) {
                                    rightPower = 5;
                                }
                                break;
                            case 1:
                                if (rightPower == 1) {
                                    leftPower++;
                                }
                                rightPower--;
                                if (rightPower < 1) {
                                    rightPower = 1;
                                }
                                if (leftPower > 5) {
                                    leftPower = 5;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    leftPowerSum += leftPower;
                    rightPowerSum += rightPower;
                    // colorShade is the right-hand share scaled to 0..200; equal sums give 100,
                    // and the clamps below cap it at 195.
                    colorShade = rightPowerSum * 200 / (leftPowerSum + rightPowerSum);
                    if (60 + colorShade > 255) {
                        colorShade = 195;
                    }
                    if (50 + colorShade > 255) {
                        colorShade = 205;
                    }
                    if (40 + colorShade > 255) {
                        colorShade = 215;
                    }
                    if (60 + colorShade < 0) {
                        colorShade = -60;
                    }
                    if (50 + colorShade < 0) {
                        colorShade = -50;
                    }
                    if (40 + colorShade < 0) {
                        colorShade = -40;
                    }
                    // The bar gains 20000 per tick. After 75 ticks it is 1500000, still 22 when
                    // shifted; the 76th tick passes 22, which ends phase 1 with the bar pinned at
                    // 22 << 16.
                    powerAccum += 20000;
                    if (powerAccum >> 16 > 22) {
                        powerAccum = 1441792;
                        rightPower = 0;
                        leftPower = 0;
                        roundPhase = 2;
                    }
                }
                // In easy mode the fifth tutorial stage pauses here before scoring.
                if (roundPhase == 2 && stageIndex == 4 && easyMode) {
                    waitingInput = true;
                }
                if (roundPhase == 2 && !waitingInput) {
                    if (leftPowerSum + rightPowerSum > 0) {
                        // Once the bar is full, powerAccum / 22 is exactly 65536; it is combined
                        // with the left-hand share of the balance sums on the same scale.
                        int power = FixedMath.multiply(powerAccum / 22, (leftPowerSum << 16) / (leftPowerSum + rightPowerSum));
                        int gain = power * 8 / 10;
                        careerPlayer.trainedPower += gain;
                        // Trained power stays within 10000..65536, whatever the gain.
                        if (careerPlayer.trainedPower > 65536) {
                            careerPlayer.trainedPower = 65536;
                        }
                        if (careerPlayer.trainedPower < 10000) {
                            careerPlayer.trainedPower = 10000;
                        }
                        roundPhase = 3;
                    }
                    // Message ids are 75 or 76 at or above the band (which also sets the fire
                    // flag), 77 or 78 inside it, and 79 or 80 at or below it.
                    messageId = Math.abs(random.nextInt()) % 2;
                    if (careerPlayer.trainedPower >= maxPowerThreshold) {
                        messageId += 75;
                        careerPlayer.onFire = true;
                    }
                    if (careerPlayer.trainedPower < maxPowerThreshold && careerPlayer.trainedPower > minPowerThreshold) {
                        messageId += 77;
                    }
                    if (careerPlayer.trainedPower <= minPowerThreshold) {
                        messageId += 79;
                    }
                    saveGame();
                }
                break;
            case 41:
            case 42:
                clampScroll();
                return;
            default:
                break;
        }
    }

    /**
     * Advances play one tick. In live play it updates the active lane and then checks for turn and
     * game ends. On the summary sub-screen it runs the rollPhase timeline.
     */
    private void updateRoll(int delta) {
        // Beginner mode freezes play while menuState is 49.
        if (beginnerMode && menuState == 49) {
            return;
        }
        switch (screen) {
            case 2:
                lanes[activeLane].update(delta);
                handleRollEnd();
                break;
            case 16:
                switch (rollPhase) {
                    // The timeline alternates: count down from 65536, count up to 327680, count up
                    // to 65536 (setting rollIndex 11), then repeat to rest at 112. Each 65536
                    // takes 11 ticks at delta 6553.
                    case 16:
                        rollPower -= delta;
                        if (rollPower <= 0) {
                            rollPower = 0;
                            rollPhase = 32;
                        }
                        break;
                    case 32:
                        rollPower += delta;
                        if (rollPower >= 327680) {
                            rollPower = 0;
                            rollPhase = 48;
                        }
                        break;
                    case 48:
                        rollPower += delta;
                        if (rollPower >= 65536) {
                            rollPower = 65536;
                            rollPhase = 64;
                            lanes[0].rollIndex = 11;
                        }
                        break;
                    case 64:
                        rollPower -= delta;
                        if (rollPower <= 0) {
                            rollPower = 0;
                            rollPhase = 80;
                        }
                        break;
                    case 80:
                        rollPower += delta;
                        if (rollPower >= 327680) {
                            rollPower = 0;
                            rollPhase = 96;
                        }
                        break;
                    case 96:
                        rollPower += delta;
                        if (rollPower >= 65536) {
                            rollPower = 65536;
                            rollPhase = 112;
                        }
                        break;
                    case 128:
                        // scrolling credits after the final match
                        rollPower += delta * 35;
                        if (rollPower >> 16 > 208 + imgSpareB.getHeight() * 5) {
                            rollPower = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // tickAccum counts total time in the current sub-screen; setScreen resets it.
        tickAccum += delta;
    }
}
