/*
 * Runs a full-screen game canvas that is its own frame loop: run repaints synchronously, sleeps
 * out the rest of a 70 ms frame and requeues itself with callSerially. Every paint first advances
 * a byte state machine in updateState, then draws that state into an off-screen buffer with
 * renderState and copies the buffer to the screen. Key presses are normalised and routed by state
 * to the menu table, the game controller or the table view, while timed states advance on the
 * milliseconds elapsed since stateStartTime. A bitmap-font text engine measures, word-wraps and
 * draws upper-case text by clipping glyph cells out of one font sheet, and the dialog, banner,
 * soft-key and number-formatting helpers are built on it. Localised strings come from a
 * per-language resource file read into memory and looked up by word id, app properties decide the
 * language list, buy URL and demo settings, and the static helpers all go through the static
 * instance, so the constructor has to run before any of them is used.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores this object in the static instance, and the static text, dialog and sound
 * helpers reach the font tables, soft-key labels and sound player through it.
 */
public final class GameCanvas extends Canvas implements Runnable {

   
    /**
     * Layout is hard-coded to a 132 by 176 screen; the back buffer has this size and the centre
     * values are the halves used to centre images and text.
     */
    public static final int SCR_CX       = 132,
                            SCR_CY       = 176,
                            SCR_CENTER_X = 66,
                            SCR_CENTER_Y = 88;

    public static Image cachedImage = null;

            /**
             * These codes are the values held in state; updateState and renderState switch on
             * them, and no constant uses the value 10.
             */
            public static final byte BOOT           = 0;
    private static final byte LANG_MENU     = 1;
    private static final byte SPLASH_DELAY  = 2;
    private static final byte LOGO_INIT     = 3;
                        static final byte LOGO_SPLASH = 4;
                        static final byte MAIN_MENU     = 5;
                        static final byte GAME_LOOP   = 6;
                        static final byte POPUP_ACTIVE  = 7;
                        static final byte LOADING       = 8;
                        static final byte BANNER_WAIT   = 9;
            public static final byte IDLE           = 11;
            public static final byte PROMO_SPLASH   = 12;
                        public static final byte TITLE_SPLASH = 13;
    private static final byte EXIT_APP      = 14;
    private static final byte STAGE_LOAD    = 15;
    private static final byte INIT_APP      = 16;
    public static final byte STARTUP        = 17;
                        static final byte OPEN_URL      = 18;  // Open the buy URL

    /**
     * Starts at STARTUP; updateState steps it through the boot, splash and language screens, and
     * keyPressed, selectLanguage, startGame, restartGame and applyPendingState also assign it.
     */
    public static byte state = STARTUP;

    /**
     * Minus one means no request; a value set through setPendingState replaces state only at the
     * end of updateState, after the current state's step for this frame has run, and also resets
     * loadStep.
     */
    private static int pendingState = -1;

    /**
     * True only when the CHEATS_ENABLED app property is exactly "true".
     */
    public static boolean cheatsEnabled = false;
    public static boolean paused        = false;
    /**
     * Set by probing for the background image resource in the constructor; drawScrollingBanner
     * draws nothing unless it is true.
     */
    public static boolean bgLoaded      = false;
    /**
     * Set from resource probes in the constructor; the first is cleared when both of the first two
     * probed images exist, so after the probes those two flags are not both true.
     */
    public static boolean charFrontLoaded = false,
                          charBackLoaded  = false,
                          charSideLoaded  = false;

    /**
     * The two controllers and the popup exist only while a game runs: advanceLoading creates them
     * in step 1 and releaseGameResources drops them.
     */
    public GameController   gameController;
    public GameController2  controller;
    public PopupView        popup;
    /**
     * Menu table; releaseMenuResources sets it to null, and startGame or the MAIN_MENU step create
     * a new one before it is used again.
     */
    public CardTable        game;

    /**
     * Loaded when the class is initialised; drawScrollingBanner requires it to be non-null.
     */
    public static CardTable images = CardTable.getResources();
    public SoundManager      soundPlayer = new SoundManager();
    public PlayerProfile     player      = PlayerProfile.getInstance();

    /**
     * Chooses which menu the MAIN_MENU step opens, 0 to 5; startGame sets it.
     */
    public int loadingStage = 0;
    public WPT2 midlet;
    public static GameCanvas instance;
    /**
     * Every frame is drawn into this image through bufferGraphics and then copied to the screen in
     * one drawImage call, so the screen is not shown a half-drawn frame.
     */
    public Image backBuffer;
    private Graphics bufferGraphics;

    /**
     * Position in languageIndices, not in languageNames; keyPressed wraps it at both ends.
     */
    public int selectedLang = 0;
    /**
     * Recomputed each POPUP_ACTIVE frame from controller.isActionAllowed; while it is true, key
     * presses in that state are ignored and updateState runs the controllers in a catch-up loop.
     */
    public boolean isLoading = false;
    public boolean fastForward = false;
    /**
     * Set by showNotify so the next renderState clears the whole buffer to black before drawing.
     */
    private boolean needsFullRedraw = false;

    /**
     * Read by startGame to pick loadingStage and by the POPUP_ACTIVE paths to decide whether the
     * table view takes over; it is assigned elsewhere.
     */
    public static int mode;
    /**
     * Target length of one frame in milliseconds, about 14 frames a second; run sleeps only for
     * what paint leaves of it.
     */
    private static final long FRAME_TIME = 70L;
    public static int defaultLevel = 2;

    /**
     * Cleared by hideNotify and set by showNotify; BANNER_WAIT waits for it so the exit step runs
     * only while the canvas is shown.
     */
    public boolean visible = true;

    /**
     * Counts advanceLoading steps, one per LOADING frame, and picks which part of the loading
     * banner is highlighted; applyPendingState resets it to zero.
     */
    public int loadStep = 0;

    /**
     * Top-left position of the first line laid out by the latest drawWrappedText call; BANNER_WAIT
     * places the background image at this point.
     */
    public static int labelX, labelY;

    /**
     * Pixel width of the gap drawn for a space, and one more than the width given to an unknown
     * character; drawTextWithSpacing changes it for one call and then puts back 3.
     */
    private int charSpacing = 3;

    /**
     * Pixel width of each glyph in the font sheet, one row per font page; the glyph index that
     * measureChar computes is a position in a row.
     */
    private static final byte[][] charWidths = {{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}};
    private static final char[] accentChars = {};
    private static final byte[][] glyphMetrics = {};
    /**
     * The number of font pages and the number of glyphs in a page; the arrays below are sized from
     * them.
     */
    private static final int glyphCount = charWidths.length;
    private static final int glyphLength = charWidths[0].length;

    /**
     * Prefix sums of the widths, so entry k is the x of glyph k in the sheet; the extra last slot
     * is the base x for the accent marks.
     */
    private short glyphOffsets[][] = new short[glyphCount][glyphLength + 1];
    /**
     * Per page, for each special character, the sheet x and the width of the base-letter glyph it
     * is drawn on, filled in loadFonts.
     */
    private short glyphStarts[][]  = new short[glyphCount][6];
    private byte  specialWidths[][] = new byte[glyphCount][6];
    /**
     * Font sheet images; loadFonts loads only page 0, and drawing reads only page 0.
     */
    private Image fontPages[]       = new Image[glyphCount];
    /**
     * Scratch buffer of glyph indexes for the line being laid out, with 127 marking a word gap;
     * every text call shares it, and the static text entry points are synchronized so two threads
     * do not fill it at once.
     */
    private byte  lineBreaks[];

    /**
     * Extra layout bits per font index, ORed into the flags: bit 1 means bold, and the bits left
     * after clearing 1024, 2048 and 4096 and shifting right by two give the font sheet row, six
     * pixels per row.
     */
    private static final int[] fontFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Suffixes for thousands, millions and billions, indexed by digit group count minus one in
     * formatNumber.
     */
    private static final char[] numberSuffixes = {'K', 'M', 'B'};

    /**
     * Buy and demo settings, all recomputed by loadLanguageSettings whenever a language is chosen.
     */
    public static boolean buyMenuEnabled = false;
    public static boolean buyExitEnabled = false;
    public static boolean isDemo = false;
    public static String url = "";
    public static String buyLabel = "";
    public static String demoInfo = "";
    public static String demoInfoLive = "";

    /**
     * Soft-key label ids for getLabel, minus one hides a key; setSoftLabels sets them and
     * drawSoftKeyLabels draws them at the end of renderState.
     */
    public int topLeftLabel = -1;
    public int topRightLabel = -1;
    public int bottomLabel = -1;

    /**
     * Filled lazily by getLabel and never cleared, so once filled each keeps the text of the
     * language active at that time; labelSpecial is the exception and is re-read on every call.
     */
    public static String labelOk = null;
    public static String labelSelect = null;
    public static String labelNext = null;
    public static String labelLeft = null;
    public static String labelRight = null;
    public static String labelSpecial = null;
    public static String labelSettings = null;
    public static String labelExit = null;
    /**
     * Per-language name used as the suffix of the text resource file and of the HO- app property
     * keys; its index is the language index everywhere.
     */
    public static final String[] languageNames = new String[]{"", "", "", "", ""};
    /**
     * Word ids 0 to 2 come from this table instead of the text file, indexed by word id and then
     * language index; row 0 holds each language's name, which the language menu shows.
     */
    public static final String[][] localizedWords = new String[][]{
    	{"ENGLISH", "", "DEUTSCH", "ITALIANO", ""},
        {"SELECT", "S\u00c9LECT.", "AUSW.", "SELEZ.", "SELEC."},
        {"EXIT", "QUITT.", "BEENDEN", "ESCI", "SALIR"}
    };
    /**
     * Current language; the language menu changes it row by row while drawing and sets it back to
     * the highlighted language.
     */
    public static byte languageIndex = 0;
    /**
     * Language indexes offered in the language menu, from readLanguageIndices.
     */
    private int[] languageIndices;

    /**
     * The static instance and the back buffer are set before anything else, and the frame loop is
     * started last so the first paint finds the fields it reads already assigned.
     */
    public GameCanvas(WPT2 m) {
        new Random();

        setFullScreenMode(true);
        midlet = m;
        instance = this;

        // The buffer has the fixed layout size whatever the real canvas size is.
        backBuffer = Image.createImage(SCR_CX, SCR_CY);
        bufferGraphics = backBuffer.getGraphics();

        loadFonts();

        PlayerProfile.reloadTabs();
        // Links the profile back to this canvas before its setup calls run.
        player.gameCanvas = this;
        player.generateCardCodes();
        player.buttonIndex = (byte) CardTable.randomInt(player.tableSize);

        CardTable.releaseLogo();
        soundPlayer.loadSounds();

        // Each probe opens the resource and closes it again, so only its presence is recorded and
        // nothing stays loaded.
        bgLoaded = resourceExists("/bg.png");
        charFrontLoaded = resourceExists("/charb0.png");
        charBackLoaded  = resourceExists("/charf0.png");
        // When both probed character images exist the first flag is cleared; the third flag is
        // probed from a different file depending on whether the first image was found.
        if (charFrontLoaded) {
            charSideLoaded = resourceExists("/charb6.png");
            if (charBackLoaded) {
                charFrontLoaded = false;
            }
        } else {
            charSideLoaded = resourceExists("/char2.png");
        }

        "true".equals(midlet.getAppProperty("DEBUG_ENABLED"));
        cheatsEnabled = "true".equals(midlet.getAppProperty("CHEATS_ENABLED"));

        // A placeholder table, so the MAIN_MENU step with loadingStage 0 has a non-null game to
        // call initMenus on.
        game = new CardTable(0, 0, 0, 0, 0, 0, 0);

        // Queues run on the UI thread; from here on run requeues itself every frame, so this
        // single call keeps the loop going.
        Display.getDisplay(midlet).callSerially(this);
        stateStartTime = System.currentTimeMillis();
    }

    /**
     * Returns true when the resource is found; a missing resource or any exception gives false,
     * and the stream is closed right away.
     */
    private static boolean resourceExists(String path) {
        boolean exists = false;
        try {
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(path);
            if (is != null) {
                exists = true;
                is.close();
            }
        } catch (Exception e) {
        }
        return exists;
    }

    /**
     * Called by the UI thread for each frame: repaint plus serviceRepaints makes paint run now,
     * then the thread sleeps for what is left of FRAME_TIME. For example, a 50 ms paint leaves a
     * 20 ms sleep, and a 90 ms paint gives no sleep and the next frame is queued at once.
     */
    public final void run() {
        long frameStart = System.currentTimeMillis();

        repaint();
        serviceRepaints();
        long rest = FRAME_TIME - (System.currentTimeMillis() - frameStart);
        if (rest > 0L) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
        }

        // Each run queues the next one only after its own paint has finished, so frames do not
        // overlap.
        Display.getDisplay(midlet).callSerially(this);
    }

    /**
     * Stops all sounds when the canvas is hidden and marks it invisible; in POPUP_ACTIVE it also
     * resets the controller's idle tracking.
     */
    public final void hideNotify() {
        if (soundPlayer != null) {
            soundPlayer.stopAll();
        }
        visible = false;

        if (state == POPUP_ACTIVE && controller != null) {
            controller.resetIdle();
        }
    }

    /**
     * Always false.
     */
    public static boolean isLocked() {
        return false;
    }

    public static final int getImageWidth(Image img) {
        return img.getWidth();
    }

    public static final int getImageHeight(Image img) {
        return img.getHeight();
    }

    public static final void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    public static final void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    /**
     * Called when the canvas is shown again: forces the table and the whole buffer to be redrawn
     * in the next frame.
     */
    public final void showNotify() {
        CardTable.redraw = true;
        visible = true;
        needsFullRedraw = true;
    }

    /**
     * Game logic runs inside paint, so the state advances once per frame and only when a paint
     * happens; updateState runs before renderState so each frame shows the state it has just
     * reached.
     */
    public final void paint(Graphics g) {
        updateState();
        renderState(bufferGraphics);
        drawImage(g, backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * idx is a position in languageIndices, or a negative value to let loadBabble pick from the
     * device locale. loadBabble sets languageIndex first, which the menu setup and
     * loadLanguageSettings then read, and loadLanguageSettings decides isDemo before it is tested
     * below.
     */
    private final void selectLanguage(int idx) {
        loadBabble("/language", idx >= 0 ? languageNames[languageIndices[idx]] : null, -1);
        PopupView.initMenu();
        loadLanguageSettings(languageIndex);
        stateStartTime = System.currentTimeMillis();
        player.load();

        // Saved data is reset only outside demo mode.
        if (!isDemo) {
            CardTable.resetAndSave(false, true);
        }

        // TITLE_SPLASH then waits for a key that turns sound on or off.
        state = TITLE_SPLASH;
    }

    /**
     * When the current timed state started, in milliseconds; BOOT, SPLASH_DELAY, LOGO_SPLASH and
     * BANNER_WAIT compare against it.
     */
    private long stateStartTime;

    /**
     * Advances the state machine by one frame; most states do their work in a single frame and
     * move on, while the timed ones wait until their delay has passed.
     */
    private void updateState() {
        switch (state) {
            case STARTUP:
                // Loads the title images once and starts the two-second boot timer.
                CardTable.loadTitleImages();
                stateStartTime = System.currentTimeMillis();
                state = BOOT;
                break;

            case BOOT:
                // Leaves after more than 2000 ms and restarts the timer for the next splash.
                if (System.currentTimeMillis() - stateStartTime > 2000L) {
                    state = SPLASH_DELAY;
                    stateStartTime = System.currentTimeMillis();
                }
                break;

            case SPLASH_DELAY:
                if (System.currentTimeMillis() - stateStartTime > 2000L) {
                    // The timer is cleared here because PROMO_SPLASH does not use it.
                    stateStartTime = 0L;
                    state = PROMO_SPLASH;
                }
                break;

            case LOGO_INIT:
                // Entered from TITLE_SPLASH keys; loads the logo, plays sound 0 and starts a
                // three-second timer.
                CardTable.loadLogo();
                state = LOGO_SPLASH;
                soundPlayer.playSound(0);
                stateStartTime = System.currentTimeMillis();
                break;

            case LOGO_SPLASH:
                if (System.currentTimeMillis() - stateStartTime > 3000L) {
                    // If releasing the title images throws, state stays LOGO_SPLASH and the
                    // release is tried again next frame.
                    try {
                        CardTable.releaseTitleImages();
                        state = MAIN_MENU;
                    } catch (Exception e) {
                    }
                }
                break;

            case MAIN_MENU:
                // Play-time objects are released and collected before the menus are built so their
                // memory can be reclaimed; the step runs once and always ends in GAME_LOOP, and a
                // loadingStage outside 0 to 5 opens no menu.
                releaseGameResources();
                System.gc();

                switch (loadingStage) {
                    case 0:
                        game.initMenus();
                        releaseGameResources();
                        System.gc();
                        break;

                    case 1:
                        releaseGameResources();
                        System.gc();
                        game.openMenu(CardTable.quickDeal ? (byte) 5 : (byte) 0);

                        // Pending bonus chips are added before the low-balance test: for example,
                        // 80 chips and a bonus of 30 give 110, so no reset happens.
                        player.chips += player.bonus;
                        player.bonus = 0L;

                        // At 100 chips or fewer the saved state is reset, the blind level
                        // recomputed and a popup shown.
                        if (player.chips <= 100L) {
                            CardTable.resetAndSave(true, false);
                            game.updateBlindLevel();
                            CardTable.showPopup(getString(52), 1, (byte) 4);
                        }
                        break;

                    case 2:
                        releaseGameResources();
                        System.gc();
                        // game is null here when releaseMenuResources ran since the last table was
                        // built, so a fresh table and main menu are made first.
                        if (game == null) { 
                        	game = new CardTable(0, 0, 0, 0, 0, 0, 0); 
                        	game.buildMainMenu(); 
                        }
                        game.openMenu((byte) 8);
                        break;

                    case 3:
                        releaseGameResources();
                        System.gc();

                        if (game == null) {
                            game = new CardTable(0, 0, 0, 0, 0, 0, 0);
                            game.buildMainMenu();
                        }

                        PlayerProfile.clearTable();
                        System.gc();
                        game.openMenu((byte) 7);
                        break;

                    case 4:
                        game.initMenus();
                        releaseGameResources();
                        System.gc();
                        game.openMenu((byte) 10);
                        break;

                    case 5:
                        game.initMenus();
                        releaseGameResources();
                        System.gc();
                        game.openMenu((byte) 12);
                        break;
                }

                CardTable.loadLogo();
                state = GAME_LOOP;
                break;

            case POPUP_ACTIVE:
                // While loading, the first frame only puts up a message and returns, which also
                // skips applyPendingState for that frame.
                if (isLoading) {
                    if (popup.message == null) {
                        popup.showText(getString(152));
                        popup.textX = SCR_CENTER_X;
                        popup.messageTimer = 5;
                        repaint();
                        return;
                    }

                    // catch up until the controller has processed enough commands
                    while (controller.lastCommand < 4) {
                        // Catch-up frames run without fast-forward; the loop repeats the
                        // controller update until its lastCommand reaches 4, all inside one paint.
                        fastForward = false;
                        gameController.onUpdate(fastForward);
                        controller.update();
                    }
                } else {
                    gameController.onUpdate(fastForward);
                    controller.update();
                }

                if (controller != null) {
                    // isLoading is refreshed at the end of every frame in this state, so loading
                    // ends once the controller allows actions.
                    isLoading = controller.isActionAllowed();
                }
                break;

            case LOADING:
                // One advanceLoading step per frame lets the loading banner redraw between steps.
                System.gc();
                advanceLoading();
                break;

            case BANNER_WAIT:
                // Hides both soft keys; the state moves to EXIT_APP after 2 s, but only while the
                // canvas is visible.
                setSoftLabels(-1, -1);

                if (System.currentTimeMillis() - stateStartTime > 2000L && visible) {
                    state = EXIT_APP;
                }
                break;

            case PROMO_SPLASH:
                languageIndices = readLanguageIndices();
                // With one language offered the menu is skipped and that language is selected at
                // once.
                if (languageIndices.length == 1) {
                    selectLanguage(0);
                } else {
                    state = LANG_MENU;
                }
                break;

            case EXIT_APP:
                // Progress is saved unless in demo mode, then state becomes IDLE before the midlet
                // is asked to exit, so no later frame repeats this step.
                if (!isDemo) {
                    CardTable.resetAndSave(true, true);
                }
                state = IDLE;
                midlet.openUrlAndExit(null);
                break;

            case OPEN_URL:
                // Opens the buy URL through the midlet and goes idle.
                midlet.openUrlAndExit(url);
                state = IDLE;
                break;
        }

        applyPendingState();
    }

    /**
     * Takes an int and stores it as given; applyPendingState casts it to byte, so only the state
     * codes above make sense here.
     */
    public static final void setPendingState(int newState) {
        pendingState = newState;
    }

    /**
     * Applies a requested state change once and clears the request; loadStep restarts at zero so a
     * new LOADING sequence begins from its first step.
     */
    private void applyPendingState() {
        if (pendingState == -1) {
            return;
        }

        state = (byte) pendingState;
        pendingState = -1;
        loadStep = 0;
    }

    /**
     * Drops the logo and the menu table and starts the two-second BANNER_WAIT that leads to
     * EXIT_APP.
     */
    public final void restartGame() {
        CardTable.releaseLogo();
        state = BANNER_WAIT;
        releaseMenuResources();
        stateStartTime = System.currentTimeMillis();
    }

    /**
     * Returns the language indexes to offer. Without the HO-LangList property, or when none of its
     * comma-separated entries matches a language name, every index from 0 up is returned in order.
     */
    private int[] readLanguageIndices() {
        int[] langIdx;

        // Check preferred language
        String preferred = midlet.getAppProperty("HO-LangList");

        if (preferred == null) {
            // No preference - return all languages
            langIdx = new int[languageNames.length];
            for (int i = 0; i < langIdx.length; i++) {
                langIdx[i] = i;
            }
            return langIdx;
        }

        // Parse preferred languages
        String[] preferredLangs = splitString(preferred, ",");

        for (int i = 0; i < preferredLangs.length; i++) {
            if (preferredLangs[i].compareTo("") == 0) {
                System.out.println("found EN-US");
                System.out.println("babble_languages.length:" + languageNames.length);
                preferredLangs[i] = "";
                englishFallback = true;
            }
        }

        // Build list of matching languages
        Vector matches = new Vector();
        // Matches keep the order of the property, and an entry listed twice is added twice; for
        // example, entries naming languages 3 and 1 give {3, 1}.
        for (int i = 0; i < preferredLangs.length; i++) {
            for (int j = 0; j < languageNames.length; j++) {
                if (preferredLangs[i].equals(languageNames[j])) {
                    // Indexes are kept as strings in the Vector and parsed back below.
                    matches.addElement(Integer.toString(j));
                }
            }
        }

        // No matches - return all languages
        if (matches.size() == 0) {
            langIdx = new int[languageNames.length];
            for (int i = 0; i < langIdx.length; i++) {
                langIdx[i] = i;
            }
            return langIdx;
        }

        // Return matches
        langIdx = new int[matches.size()];
        for (int i = 0; i < langIdx.length; i++) {
            langIdx[i] = Integer.parseInt((String) matches.elementAt(i));
        }

        return langIdx;
    }

    /**
     * Splits on every occurrence of the delimiter and always returns at least one part; adjacent
     * or trailing delimiters give empty parts, so "a,,b" gives three parts and "a," gives two.
     */
    private static String[] splitString(String input, String delimiter) {
        String remaining = input;
        Vector parts = new Vector();
        int pos;

        while ((pos = remaining.indexOf(delimiter)) >= 0) {
            parts.addElement(remaining.substring(0, pos));
            remaining = remaining.substring(pos + delimiter.length());
        }

        parts.addElement(remaining);

        String[] result = new String[parts.size()];
        if (parts.size() > 0) {
            for (int i = 0; i < parts.size(); i++) {
                result[i] = (String) parts.elementAt(i);
            }
        }
        return result;
    }

    /**
     * Fills the screen, draws a 9-pixel bar at y and centres the title text 2 pixels into it.
     */
    private static void drawHeader(Graphics g, int y) {
        fillRectColor(g, 0, 0, SCR_CX, SCR_CY, 9811);
        fillRectColor(g, 0, y, SCR_CX, 9, 13303811);
        drawLabel(g, "WPT TEXAS HOLD 'EM 2", SCR_CENTER_X, y + 2, 17, 0);
    }

    /**
     * Draws the current state into the buffer; soft-key labels are drawn last on top, except in
     * POPUP_ACTIVE where they are drawn only while the popup locks input.
     */
    private void renderState(Graphics g) {
        // The clear happens before the state draws, so after the canvas is shown again no stale
        // pixels stay outside what the state paints.
        if (needsFullRedraw) {
            if (g != null) {
                fillRectColor(g, 0, 0, SCR_CX, SCR_CY, 0);
            }
            needsFullRedraw = false;
        }

        switch (state) {
            case BOOT:
                setColor(g, 16777215);
                g.fillRect(0, 0, SCR_CX, SCR_CY);
                if (CardTable.publisherLogo != null) {
                    drawImage(g, CardTable.publisherLogo, SCR_CENTER_X, SCR_CENTER_Y - (getImageHeight(CardTable.publisherLogo) >> 1), 17);
                }
                break;

            case LANG_MENU:
                drawHeader(g, 7);
                // Rows are 15 pixels apart from y 30, and the highlight sits 2 pixels above the
                // selected row: selectedLang 2 puts it at y 58.
                drawBox(g, 0, 30 + 15 * selectedLang - 2, SCR_CX, 9, 24741, true);

                for (int i = 0; i < languageIndices.length; i++) {
                    // Switching languageIndex per row makes getString(0) return each language's
                    // own name from localizedWords.
                    languageIndex = (byte) languageIndices[i];
                    drawLabel(g, getString(0), SCR_CENTER_X, 30 + 15 * i, 17, 0);
                }

                // Restores the highlighted language, so keys and later text use it.
                languageIndex = (byte) languageIndices[selectedLang];
                setSoftLabels(10, -1);
                break;

            case SPLASH_DELAY:
                setColor(g, 16777215);
                g.fillRect(0, 0, SCR_CX, SCR_CY);
                if (CardTable.licenseLogo != null) {
                    drawImage(g, CardTable.licenseLogo, SCR_CENTER_X, SCR_CENTER_Y - (getImageHeight(CardTable.licenseLogo) >> 1), 17);
                }
                break;

            case LOGO_SPLASH:
                g.setClip(0, 0, SCR_CX, SCR_CY);
                fillRectColor(g, 0, 0, SCR_CX, SCR_CY, 9811);
                drawScrollingBanner(g);

                if (CardTable.titleImage != null && CardTable.titleImage2 != null) {
                    // The two title images are stacked 20 pixels apart and centred as a block:
                    // heights 40 and 30 give a 90-pixel block starting at y 43, with the second
                    // image at 103.
                    int startY = SCR_CENTER_Y - (CardTable.titleImage.getHeight() + CardTable.titleImage2.getHeight() + 20 >> 1);
                    drawImage(g, CardTable.titleImage, SCR_CENTER_X, startY, 17);
                    drawImage(g, CardTable.titleImage2, SCR_CENTER_X, startY + getImageHeight(CardTable.titleImage) + 20, 17);
                }
                break;

            case MAIN_MENU:
                g.setClip(0, 0, SCR_CX, SCR_CY);
                fillRectColor(g, 0, 0, SCR_CX, SCR_CY, 9811);
                drawScrollingBanner(g);
                break;

            case GAME_LOOP:
                game.paintMenu(g);
                break;

            case POPUP_ACTIVE:
                // In mode 1 with the table in state 5 the table view replaces the popup and
                // returns early, drawing soft keys only while input is locked.
                if (mode == 1 && PlayerProfile.table.state == 5) {
                    PlayerProfile.table.paint(g);

                    if (PopupView.isInputLocked()) {
                        drawSoftKeyLabels(g);
                    }
                    return;
                }

                try {
                    // An exception while drawing the popup is printed and skipped, so the frame is
                    // still copied to the screen.
                    popup.paint(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case INIT_APP:
            case STAGE_LOAD:
            case LOADING:
                // The three loading states show the same banner, with loadStep choosing the
                // highlighted quarter.
                drawBanner(g, getString(83), loadStep);
                break;

            case BANNER_WAIT:
                // Fills white, draws the top text, then draws the background image at the first
                // text line's position that the text call stored in labelX and labelY.
                fillRectColor(g, 0, 0, SCR_CX, SCR_CY, 16777215);
                drawWrappedTextClipped(g, "   2007 Example Studio Ltd.", SCR_CENTER_X, 8, 17, 1, SCR_CX, SCR_CY, 0);
                if (CardTable.backgroundImage != null) {
                    drawImage(g, CardTable.backgroundImage, labelX, labelY - 1, 20);
                }
                if (CardTable.publisherLogo != null) {
                    drawImage(g, CardTable.publisherLogo, SCR_CENTER_X, SCR_CENTER_Y - (getImageHeight(CardTable.publisherLogo) >> 1), 17);
                }
                drawLabel(bufferGraphics, getString(108), SCR_CENTER_X, 162, 17, 1);
                break;

            case TITLE_SPLASH:
                drawHeader(g, 44);
                drawWrappedTextClipped(g, getString(162), SCR_CENTER_X, SCR_CENTER_Y, 17, 0, SCR_CX - 10, SCR_CY, 0);
                // Left and right soft keys show labels 3 and 4, which keyPressed treats as sound
                // on and sound off.
                setSoftLabels(state == TITLE_SPLASH ? 3 : -1,
                             state == TITLE_SPLASH ? 4 : -1);
                break;
        }

        if (state != POPUP_ACTIVE || PopupView.isInputLocked()) {
            drawSoftKeyLabels(g);
        }
    }

    /**
     * Each label is drawn as a bar along the bottom: the centre one prefixed "0.", the left one "*
     * " and the right one "# "; side labels whose text is empty are skipped.
     */
    private void drawSoftKeyLabels(Graphics g) {
        String label = null;

        if (bottomLabel != -1) {
            label = getLabel(bottomLabel);
            drawBottomBar(g, "0." + label, false, true);
        }

        if (topLeftLabel != -1 && (label = getLabel(topLeftLabel)).length() > 0) {
            drawBottomBar(g, "* " + label, true, false);
        }

        if (topRightLabel != -1 && (label = getLabel(topRightLabel)).length() > 0) {
            drawBottomBar(g, "# " + label, false, false);
        }
    }

    /**
     * Raw key codes are first reduced to one code space: digits, '*' (42), '#' (35) and -12 pass
     * through, soft keys become '*' or '#', -11 stays as it is, and other keys become MIDP game
     * actions such as UP (1), DOWN (6) and FIRE (8). Code 0 is then ignored.
     */
    public final void keyPressed(int key) {
        int action;

        // soft keys are mapped to '*' and '#', other non-digit keys to game actions
        if ((key < 48 || key > 57) && key != 42 && key != 35 && key != -12) {
            if (KeyCodes.isLeftSoftKey(key)) {
                key = 42;
            } else if (KeyCodes.isRightSoftKey(key)) {
                key = 35;
            } else if (KeyCodes.isDebugMode()) {
                key = -12;
            } else if (key != -11 && key != 0) {
                action = getGameAction(key);
                key = action;
            }
        }

        if (key == 0) {
            return;
        }

        switch (state) {
            default:
                break;

            case TITLE_SPLASH:
                switch (key) {
                    // '*' or FIRE turns sound on, '#' turns it off; either choice is saved and
                    // leads to the logo screen.
                    case 42:
                    case 8:
                        PlayerProfile.getInstance().soundOn = true;
                        player.save();
                        state = LOGO_INIT;
                        setSoftLabels(-1, -1);
                        break;

                    case 35:
                        PlayerProfile.getInstance().soundOn = false;
                        player.save();
                        state = LOGO_INIT;
                        setSoftLabels(-1, -1);
                        break;
                }
                break;

            case LANG_MENU:
                switch (key) {
                    case 8:
                    case 42:
                        // FIRE or '*' confirms the highlighted language and returns at once, since
                        // selectLanguage has already changed state.
                        setSoftLabels(-1, -1);
                        selectLanguage(selectedLang);
                        return;

                    case 1:
                    case 6:
                        // UP moves up and DOWN down, wrapping: with three languages, UP from 0
                        // goes to 2 and DOWN from 2 goes to 0.
                        action = key == 1 ? -1 : 1;
                        selectedLang += action;
                        if (selectedLang < 0) {
                            selectedLang = languageIndices.length - 1;
                            return;
                        }

                        if (selectedLang > languageIndices.length - 1) {
                            selectedLang = 0;
                            return;
                        }
                        break;
                }
                break;

            case MAIN_MENU:
                // MAIN_MENU lasts a single frame, and keys are dropped during it.
                return;

            case GAME_LOOP:
                game.menuKey(key);
                break;

            case POPUP_ACTIVE:
                if (isLoading) {
                    // Keys are dropped while the controller is catching up.
                    return;
                }

                // Same test as in renderState: the table view gets the keys when it is the one
                // being drawn.
                if (mode == 1 && PlayerProfile.table.state == 5) {
                    PlayerProfile.table.handleKey(key);
                    return;
                }

                controller.onKeyPressed(key);
        }
    }

    public final void keyReleased(int key) {
        if (controller != null) {
            // Unlike keyPressed, the raw key goes straight to getGameAction, so digits and soft
            // keys arrive as whatever that returns for them.
            controller.onKeyReleased(getGameAction(key));
        }
    }

    /**
     * Runs one loading step per call and then increments loadStep, so the LOADING state spreads
     * setup over twelve frames; step 10 does nothing and step 11 ends in POPUP_ACTIVE.
     */
    private void advanceLoading() {
        switch (loadStep) {
            case 0:
                // The menu table is dropped before the play objects are built.
                releaseMenuResources();
                CardTable.loadNames();
                break;

            case 1:
                // Must run before steps 2 to 11, which use controller, popup and gameController.
                gameController = new GameController(this);
                controller = new GameController2(this, gameController);
                popup = new PopupView(this);
                System.gc();
                CardTable.soundState = 5;
                break;

            case 2:
                // Step 2 resets the session and falls through, so steps 2 and 3 each pass their
                // own number to setPhase.
                CardTable.resetSession();
            case 3:
                controller.setPhase(loadStep);
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Steps 4 to 8 each pass their number to popup.handleCommand, with a collection
                // after each.
                popup.handleCommand(loadStep);
                System.gc();
                break;

            case 9:
                // An empty or negative balance is restored to 10000 chips before saving.
                if (player.chips <= 0L) {
                    player.chips = 10000L;
                }
                player.save();
                break;

            case 11:
                // Sets options 0 to 5: option 5 follows musicOn and the others take their defaults
                // from DEFAULTS_ENABLED.
                int optIdx = 0;
                do {
                    player.setOption(optIdx, optIdx == 5 ? player.musicOn : PlayerProfile.DEFAULTS_ENABLED[optIdx]);
                } while (++optIdx < 6);

                gameController.advance(true);
                state = POPUP_ACTIVE;
                break;
        }

        loadStep++;
    }

    /**
     * Drops the play objects so they can be collected; the controller gets release before its
     * reference is cleared.
     */
    private void releaseGameResources() {
        CardTable.resetSession();
        
        if (popup != null) { 
        	popup = null; 
        }
        if (controller != null) { 
        	controller.release(); 
        	controller = null; 
        }
        if (gameController != null) { 
        	gameController = null; 
        }
        
        CardTable.releaseTableImages();
    }

    /**
     * Drops the menu table and its map images, then asks for a collection.
     */
    private void releaseMenuResources() {
        if (game != null) {
            CardTable.releaseMapImages();
            game = null;
        }
        System.gc();
    }

    /**
     * Builds a new menu table and enters MAIN_MENU, which opens the menu chosen by loadingStage
     * next frame. newMode 5 selects stage 5; any other value leaves the choice to the static mode:
     * 0 gives 1, 1 gives 3, and other modes keep the previous stage.
     */
    public final void startGame(int newMode) {
        game = new CardTable(0, 0, 0, 0, 0, 0, 0);
        game.buildMainMenu();
        state = MAIN_MENU;

        if (newMode == 5) {
            loadingStage = 5;
            return;
        }

        switch (mode) {
            case 0:
                loadingStage = 1;
                break;

            case 1:
                loadingStage = 3;
                break;
        }
    }

    /**
     * Pixel width of text in the given font, with no anchor bits; uses the shared instance.
     */
    public static int measureWord(String text, int fontIdx) {
        char[] arr = text.toCharArray();
        return instance.measureChars(arr, fontFlags[fontIdx], arr.length, null, 0);
    }

    /**
     * Loads the font sheet and builds the lookup tables; if the image cannot be loaded the error
     * is ignored and page 0 stays null.
     */
    private void loadFonts() {
        try {
        	fontPages[0] = Image.createImage("/fontS.png");
        } catch (Exception e) {}

        // each glyph's x position in the font sheet is the sum of the widths before it
        for (int pageIdx = 0; pageIdx < glyphCount; pageIdx++) {
            // Worked example: widths 3, 4, 5 give offsets 0, 3 and 7, and the extra slot repeats
            // 7.
            glyphOffsets[pageIdx][0] = 0;
            glyphOffsets[pageIdx][1] = 0;

            for (int glyphIdx = 0; glyphIdx < glyphLength - 1; glyphIdx++) {
                glyphOffsets[pageIdx][glyphIdx + 1] = (short) (glyphOffsets[pageIdx][glyphIdx] + charWidths[pageIdx][glyphIdx]);
            }

            glyphOffsets[pageIdx][glyphLength] = glyphOffsets[pageIdx][glyphLength - 1];
            char specialArr[] = {};

            // Each special character records its base letter's sheet x and width, using the same
            // letter index as measureChar.
            for (int specIdx = 0; specIdx < specialArr.length; specIdx++) {
                glyphStarts[pageIdx][specIdx] = glyphOffsets[pageIdx][(specialArr[specIdx] - 97) + 1 + 31];
                specialWidths[pageIdx][specIdx] = charWidths[pageIdx][(specialArr[specIdx] - 97) + 1 + 31];
            }
        }

        // Starts at 128 entries; drawWrappedText grows it for longer texts.
        lineBreaks = new byte[128];
    }

    /**
     * Returns the pixel width of one character and, when outputArr is given, writes its glyph
     * index there. '!' to '@' map to 0 to 31 and letters of either case to 32 to 57, so 'c' and
     * 'C' both give 34; a character matched by nothing keeps index 127 and a width of charSpacing
     * minus one.
     */
    private int measureChar(char ch, int layoutFlags, byte[] outputArr, int outputIdx) {
        int width = 0;
        int glyphIdx = 127;

        try {
            if ((layoutFlags & 1) == 1) {
                // Bold text is one pixel wider per character.
                width++;
            }

            if (ch >= '!' && ch <= '@') {
                glyphIdx = ch - 33;
            } else if (ch >= 'a' && ch <= 'z') {
                glyphIdx = (ch - 97) + 1 + 31;
            } else if (ch >= 'A' && ch <= 'Z') {
                // Upper case maps to the same glyphs as lower case.
                glyphIdx = (ch - 65) + 1 + 31;
            } else if (ch == '\u00a1' || ch >= '\u00bf') {
                // accented capitals are drawn with the lower-case glyphs
                if (ch > '\u00bf' && ch < '\u00df') {
                    // In Latin-1 the capitals from U+00C0 to U+00DE sit 32 below their small
                    // forms, so adding 32 folds them to lower case before the search.
                    ch += 32;
                }

                for (int specIdx = 0; specIdx < accentChars.length; specIdx++) {
                    if (accentChars[specIdx] == ch) {
                        if (outputArr != null) {
                            // Accented characters get indexes from 58 up; the first five take
                            // their width from the main width table and later ones from
                            // specialWidths of their group of five.
                            outputArr[outputIdx] = (byte) (58 + specIdx);
                        }

                        return specIdx < 5
                             ? width + charWidths[0][58 + specIdx]
                             : width + specialWidths[0][specIdx / 5];
                    }
                }
            }

            if (glyphIdx == '_') {
                glyphIdx = ' ';
            }

            width = glyphIdx == 127
                  ? width + (charSpacing - 1)
                  : width + charWidths[0][glyphIdx];

            if (outputArr != null) {
                outputArr[outputIdx] = (byte) glyphIdx;
            }
        } catch (Exception e) {
            // Any exception is printed and the width gathered so far is returned.
            e.printStackTrace();
        }

        return width;
    }

    /**
     * Sums character widths with one pixel between characters and none after the last: two 3-pixel
     * glyphs give 3 + 1 + 3 = 7, and length 0 gives -1. Glyph indexes are written to outputArr
     * from outputIdx on.
     */
    private int measureChars(char[] chars, int layoutFlags, int length, byte[] outputArr, int outputIdx) {
        int width = 0;
        int idx = 0;

        while (idx < length) {
            width += measureChar(chars[idx], layoutFlags, outputArr, outputIdx + idx);
            idx++;
            width++;
        }

        return width - 1;
    }

    /**
     * Draws with a temporary word gap and then sets the gap back to 3, not to its value before the
     * call.
     */
    private int drawTextWithSpacing(Graphics g, String text, int layoutFlags, int x, int y, int spacing) {
        charSpacing = spacing;
        int result = drawText(g, text, layoutFlags, x, y);
        charSpacing = 3;
        return result;
    }

    /**
     * The width available depends on the anchor: centred text may use the full screen width,
     * right-anchored text the x to its left, and other text what lies right of x, for example 122
     * pixels at x 10. The height is whatever is left below y.
     */
    private int drawText(Graphics g, String text, int layoutFlags, int x, int y) {
        int maxWidth;
        if ((layoutFlags & 4096) != 0) {
            maxWidth = SCR_CX;
        } else if ((layoutFlags & 2048) != 0) {
            maxWidth = x;
        } else {
            maxWidth = SCR_CX - x;
        }

        return drawWrappedText(g, text, layoutFlags, x, y, maxWidth, SCR_CY - y, 0, false);
    }

    /**
     * Greedy word wrap and draw: for each line, words are measured into lineBreaks until the next
     * one would overflow maxWidth, and the line is then drawn by clipping each glyph cell out of
     * the font sheet. A maxHeight of zero or less only counts lines without drawing, and lines
     * before lineStart are counted but not drawn. The result is 1 for at most one line, otherwise
     * the line count plus one, and 0 after an exception.
     */
    private int drawWrappedText(Graphics g, String text, int flags, int x, int y,
                                int maxWidth, int maxHeight, int lineStart, boolean hyphenate) {
        int lineCount;
        try {
            char[] textArr = text.toCharArray();
            char[] wordBuf = new char[textArr.length];

            // Grows the buffer to the text length plus 3 when the text is longer than it.
            if (wordBuf.length > lineBreaks.length) {
                lineBreaks = new byte[wordBuf.length + 3];
            }

            boolean countLines = maxHeight > 0;
            int lineY = y;
            lineCount = 0;
            int anchorFlags = flags;

            // row of the font sheet, chosen by the flags without the anchor bits
            int columnHeight = (flags & ~7168) >> 2;
            // Row offset in the sheet: clearing the anchor bits 1024, 2048 and 4096 and shifting
            // right by two gives the row, times 6 pixels; flags 4 give row 1 and move the sheet up
            // 6 pixels, while the bold bit alone shifts out to row 0.
            columnHeight *= 6;

            boolean isBold = (flags & 1) == 1;
            int wordWidth = 0;

            // Each pass of this loop lays out and draws one line; textIdx moves through the text
            // and is left just before the first character of the next line.
            for (int textIdx = 0; textIdx < textArr.length; textIdx++) {
                int lineWidth = 0;
                boolean reachedEnd = false;
                int charIndex = 0;

                while (true) {
                    int wordLen = 0;

                    do {
                        // A word ends at a space or at the end of the text.
                        if (textIdx >= textArr.length) {
                            reachedEnd = true;
                            break;
                        }

                        if (textArr[textIdx] == ' ') {
                            break;
                        }

                        if ("".indexOf(textArr[textIdx]) >= 0) {
                            reachedEnd = true;
                            break;
                        }

                        wordBuf[wordLen] = textArr[textIdx];
                        wordLen++;
                        textIdx++;
                    } while (true);

                    // The word's glyph indexes go into lineBreaks right after the current line's
                    // earlier words.
                    wordWidth = measureChars(wordBuf, flags, wordLen, lineBreaks, charIndex);

                    // Without hyphenation the first word of a line is always taken, even when
                    // wider than maxWidth; later words are taken only if a gap of charSpacing plus
                    // one and the word still fit, so with a 3-pixel gap, 40 pixels used and a
                    // 60-pixel word, 44 + 60 = 104 overflows a 98-pixel line.
                    if (!hyphenate && lineWidth == 0) {
                        charIndex += wordLen;
                        lineWidth += wordWidth;
                    } else if ((lineWidth += charSpacing + 1) + wordWidth > maxWidth) {
                        // a single word wider than the line is split with a hyphen
                        if (hyphenate && charIndex == 0) {
                            // A word too wide at the start of a line is cut in half with "- "
                            // inserted and the whole text is laid out again, so the two halves
                            // become separate words and the recursion splits again wherever a
                            // piece is still too wide.
                            String tailStr = text.substring(textIdx - (wordLen / 2));
                            StringBuffer buf = new StringBuffer(text.substring(0, textIdx - (wordLen / 2)));
                            buf.append("- ");
                            buf.append(tailStr);

                            return drawWrappedText(g, buf.toString(), flags, x, y, maxWidth, maxHeight, lineStart, hyphenate);
                        }

                        // textIdx sits on the space after the word, so stepping back wordLen + 1
                        // and letting the outer loop add one leaves it on the word's first
                        // character for the next line.
                        textIdx -= wordLen + 1;
                        break;
                    } else {
                        charIndex += wordLen;
                        lineWidth += wordWidth;
                    }

                    if (reachedEnd) {
                        break;
                    }

                    // A gap marker takes the space's slot, and the space itself is skipped.
                    lineBreaks[charIndex] = 127;
                    charIndex++;
                    textIdx++;
                }

                // Centred lines start half their width left of x, right-anchored lines end at x,
                // and others start at x.
                int lineX = (anchorFlags & 4096) != 0
                          ? x - (lineWidth >> 1)
                          : (anchorFlags & 2048) != 0 ? x - lineWidth : x;

                if (lineCount == 0) {
                    // Recorded for the first line even when nothing is drawn.
                    labelX = lineX;
                    labelY = lineY;
                }

                // Lines before lineStart do not move lineY, so line lineStart is drawn at y.
                if (countLines && lineCount >= lineStart) {
                    int penX = 0;
                    for (int i = 0; i < charIndex; i++) {
                        if (lineBreaks[i] == 127) {
                            penX += charSpacing;
                        } else {
                            // Bold draws each glyph twice, the second one pixel to the right, and
                            // advances the pen once, after the second pass, by the width plus two.
                            for (int boldPass = 0; boldPass < (isBold ? 2 : 1); boldPass++) {
                                if (lineBreaks[i] < 62) {
                                    // Clipping to the glyph's 6-pixel cell and drawing the whole
                                    // sheet shifted left by the glyph's sheet x shows just that
                                    // glyph at the pen.
                                    g.setClip(lineX + penX + boldPass, lineY, charWidths[0][lineBreaks[i]], 6);
                                    drawImage(g, fontPages[0], lineX + penX
                                            - glyphOffsets[0][lineBreaks[i]] + boldPass, lineY
                                            - columnHeight, Graphics.LEFT | Graphics.TOP);

                                    if (!isBold || boldPass > 0) {
                                        penX += charWidths[0][lineBreaks[i]] + 1 + (isBold ? 1 : 0);
                                    }
                                } else {
                                    // accented glyph: the accent is drawn above its base letter
                                    int specIdx = lineBreaks[i] - 58;
                                    // Accent slot 4 is drawn with the metrics of slot 3.
                                    if (specIdx == 4) {
                                        specIdx--;
                                    }

                                    // The accent mark is drawn two pixels higher and centred over
                                    // the base letter's width, using four metrics per slot: x past
                                    // the last glyph in the sheet, y, width and height.
                                    lineY -= 2;

                                    int glyphBase = (specIdx % 5) * 4;
                                    g.setClip(lineX + penX + (specialWidths[0][specIdx / 5] - glyphMetrics[0][glyphBase + 2 + 0] >> 1)
                                            + boldPass, lineY, glyphMetrics[0][glyphBase + 2 + 0],
                                            glyphMetrics[0][glyphBase + 2 + 1]);

                                    drawImage(g, fontPages[0], lineX + penX + (specialWidths[0][specIdx / 5]
                                            - glyphMetrics[0][glyphBase + 2 + 0] >> 1)
                                            - (glyphOffsets[0][glyphLength] + glyphMetrics[0][(specIdx % 5) * 4 + 0]) + boldPass,
                                            lineY - (columnHeight + glyphMetrics[0][glyphBase + 1]), Graphics.LEFT | Graphics.TOP);

                                    // Back on the line, the base letter is drawn from its own
                                    // sheet position recorded in glyphStarts.
                                    lineY += 2;
                                    g.setClip(lineX + penX + boldPass, lineY, specialWidths[0][specIdx / 5], 6);

                                    drawImage(g, fontPages[0], lineX + penX
                                            - glyphStarts[0][specIdx / 5] + boldPass, lineY
                                            - columnHeight, Graphics.LEFT | Graphics.TOP);

                                    if (!isBold || boldPass > 0) {
                                        penX += specialWidths[0][specIdx / 5] + 1 + (isBold ? 1 : 0);
                                    }
                                }
                            }
                        }
                    }

                    // Lines are 8 pixels apart: 6 for the glyphs and 2 of spacing.
                    lineY += 8;
                }

                // Stops once a drawn line's bottom passes maxHeight below y: from y 10 with
                // maxHeight 20, the second line leaves lineY at 26 and 26 + 6 - 10 = 22 exceeds
                // 20, so the loop ends before counting it.
                if (countLines && lineY + 6 - y > maxHeight) {
                    break;
                }

                lineCount++;
            }

            // Anything up to one line reports 1; longer texts report one more than their line
            // count, which drawMessageBox subtracts back.
            if (lineCount <= 1) {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return lineCount + 1;
    }

    /**
     * Converts a MIDP anchor into the engine's flags: TOP|HCENTER (17) centres, TOP|LEFT (20) and
     * BOTTOM|LEFT (36) anchor left, TOP|RIGHT (24) and BOTTOM|RIGHT (40) anchor right, with the
     * bottom anchors raised 5 pixels, and any other anchor gets no anchor bits. Text is
     * upper-cased, and the caller's clip is saved and restored because glyph drawing changes it.
     */
    public static synchronized void drawLabel(Graphics g, String text, int x, int y, int anchor, int fontIdx) {
    	final int LEFT_ANCHOR = 20;
    	final int RIGHT_ANCHOR = 24;    	
        final int TOP_LEFT_ANCHOR = 36;
        final int TOP_RIGHT_ANCHOR = 40;

        int extraFlags = 0;
        switch (anchor) {
            case 17:
                extraFlags = 4096;
                break;
            case LEFT_ANCHOR:
                extraFlags = 1024;
                break;
            case RIGHT_ANCHOR:
                extraFlags = 2048;
                break;
                
            case TOP_LEFT_ANCHOR:
                extraFlags = 1024;
                y -= 5;
                break;
                
            case TOP_RIGHT_ANCHOR:
                extraFlags = 2048;
                y -= 5;
                break;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        instance.drawText(g, text.toUpperCase(), extraFlags | fontFlags[fontIdx], x, y);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Same as drawLabel but with a word gap of spacing pixels for this call only.
     */
    public static synchronized void drawLabelSpaced(Graphics g, String text, int x, int y, int anchor, int fontIdx, int spacing) {
    	final int LEFT_ANCHOR = 20;
    	final int RIGHT_ANCHOR = 24;    	
        final int TOP_LEFT_ANCHOR = 36;
        final int TOP_RIGHT_ANCHOR = 40;

        int extraFlags = 0;
        switch (anchor) {
            case 17:
                extraFlags = 4096;
                break;
            case LEFT_ANCHOR:
                extraFlags = 1024;
                break;
            case RIGHT_ANCHOR:
                extraFlags = 2048;
                break;
                
            case TOP_LEFT_ANCHOR:
                extraFlags = 1024;
                y -= 5;
                break;
                
            case TOP_RIGHT_ANCHOR:
                extraFlags = 2048;
                y -= 5;
                break;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        instance.drawTextWithSpacing(g, text.toUpperCase(), extraFlags | fontFlags[fontIdx], x, y, spacing);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Like drawLabel but wrapped within maxWidth and maxHeight from startLine on, with
     * hyphenation; a maxHeight of zero or less only counts lines and ignores the anchor.
     * HCENTER|VCENTER (3) first counts the lines and moves y up by half their height: a count of 3
     * moves it up 12 pixels.
     */
    public static synchronized int drawWrappedTextClipped(Graphics g, String text, int x, int y,
                                                           int anchor, int fontIdx, int maxWidth,
                                                           int maxHeight, int startLine) {
    	final int LEFT_ANCHOR = 20;
    	final int RIGHT_ANCHOR = 24;
        final int CENTER_ANCHOR = 3;
        final int TOP_LEFT_ANCHOR = 36;
        final int TOP_RIGHT_ANCHOR = 40;

        int extraFlags = 0;
        String upperText = text.toUpperCase();

        // without a height limit nothing is drawn, only the lines are counted
        if (maxHeight <= 0) {
            return instance.drawWrappedText(g, upperText, 0 | fontFlags[fontIdx], x, y, maxWidth, -1, startLine, true);
        }

        switch (anchor) {
            case CENTER_ANCHOR:
                extraFlags = 4096;
                y -= instance.drawWrappedText(g, upperText, extraFlags | fontFlags[fontIdx], x, y, maxWidth, -1, startLine, true) * 8 / 2;
                break;
            case 17:
                extraFlags = 4096;
                break;
            case LEFT_ANCHOR:
                extraFlags = 1024;
                break;
            case RIGHT_ANCHOR:
                extraFlags = 2048;
                break;
                
            case TOP_LEFT_ANCHOR:
                extraFlags = 1024;
                y -= 5;
                break;
                
            case TOP_RIGHT_ANCHOR:
                extraFlags = 2048;
                y -= 5;
                break;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int lines = instance.drawWrappedText(g, upperText, extraFlags | fontFlags[fontIdx], x, y, maxWidth, maxHeight, startLine, true);
        g.setClip(clipX, clipY, clipW, clipH);
        return lines;
    }

    /**
     * Counts the lines text needs at the given width without drawing, so it needs no Graphics.
     */
    public static int measureLines(String text, int fontIdx, int width) {
        return drawWrappedTextClipped(null, text, 0, 0, 20, fontIdx, width, -1, 0);
    }

    /**
     * Abbreviates large amounts; numbers below 100000, or 10000 when mode is 3, are left as they
     * are. 250000 becomes "250.000", then the suffix overwrites the dot and the tail is cut to
     * give "250K", while 1234567 gives "1.2M"; in mode 3, 25000 gives "25K" with no decimal.
     * isPayout adds a leading '$'.
     */
    public static String formatNumber(long number, int mode, boolean isPayout) {
    	final int MODE_TABLE = 3;    	
        boolean compact = mode == MODE_TABLE;
        int divisor = compact ? 10000 : 100000;
        StringBuffer result = null;

        if (number >= divisor) {
            result = new StringBuffer(String.valueOf(number));
            int groupCount = result.length() / 3;
            int digitsPerGroup = result.length() % 3;

            // More than three digit groups keeps the suffix at B and moves the extra digits in
            // front: 123456789012 gives "123B".
            if (groupCount > numberSuffixes.length) {
                digitsPerGroup += (groupCount - numberSuffixes.length) * 3;
                groupCount = numberSuffixes.length;
                compact = true;
            }

            // An exact multiple of three digits is read as one fewer group with three leading
            // digits.
            if (digitsPerGroup == 0) {
                digitsPerGroup = 3;
                groupCount--;
            }

            if (!compact || digitsPerGroup == 1) {
                result.insert(digitsPerGroup, '.');

                // The decimal digit is kept only when it is not zero; otherwise the suffix
                // overwrites the dot.
                if (result.charAt(digitsPerGroup + 1) != '0') {
                    digitsPerGroup++;
                    digitsPerGroup++;
                }
            }

            result.setCharAt(digitsPerGroup, numberSuffixes[groupCount - 1]);
            digitsPerGroup++;
            result.delete(digitsPerGroup, 20);
        }

        if (isPayout) {
            if (result == null) {
                result = new StringBuffer(String.valueOf(number));
            }
            result.insert(0, '$');
            return result.toString();
        }

        if (result == null) {
            return String.valueOf(number);
        }
        return result.toString();
    }

    /**
     * Outlines with the given colour and restores the previous one; MIDP drawRect covers width + 1
     * by height + 1 pixels.
     */
    public static void drawRectOutline(Graphics g, int x, int y, int width, int height, int color) {
        int prev = g.getColor();
        g.setColor(color);
        g.drawRect(x, y, width, height);
        g.setColor(prev);
    }

    /**
     * Fills with the given colour and restores the previous colour, so callers keep theirs.
     */
    public static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        int saved = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(saved);
    }

    public static void drawBox(Graphics g, int x, int y, int width, int height, int color, boolean filled) {
        if (filled) {
            fillRectColor(g, x + 1, y + 1, width - 2, height - 2, color);
            x = x + 1 + 1;
            width = width - 2 - 2;
        }
        fillRectColor(g, x, y, width, height, color);
    }

    public static void drawMessageBox(Graphics g, String header, int style, byte screen) {
        String text = header;
        // The count-only call returns lines plus one for multi-line text, so subtracting 1 gives
        // the line count: three lines put the text at y 78 and give a 44-pixel box, raised to the
        // 60-pixel minimum, 110 wide with the text wrapped at 98.
        int lineCount = drawWrappedTextClipped(g, text, 17, 10, 20, 0, 98, -1, 0) - 1;
        int boxTextY = (SCR_CENTER_Y - (lineCount * 8) / 2) + 2;
        int boxHeight = 20 + lineCount * 8;

        if (boxHeight < 60) {
            boxHeight = 60;
        }

        // CardTable.confirmed chooses which of two in-box choices is highlighted.
        drawDialog(g, 110, boxHeight, style, CardTable.confirmed, screen);
        drawWrappedTextClipped(g, text, SCR_CENTER_X, boxTextY, 17, 0, 98, 136, 0);
    }

    /**
     * Draws a black box centred on the screen with a white border thickened by one pixel on each
     * side; buttons go 15 pixels above its bottom edge.
     */
    public static void drawDialog(Graphics g, int boxWidth, int boxHeight, int buttonKind,
                                  boolean leftSelected, byte screen) {
        fillRectColor(g, SCR_CENTER_X - (boxWidth / 2), (SCR_CENTER_Y - (boxHeight / 2)) + 0, boxWidth, boxHeight, 0);

        drawRectOutline(g, SCR_CENTER_X - (boxWidth / 2), (SCR_CENTER_Y - (boxHeight / 2)) + 0, boxWidth, boxHeight, 16777215);
        drawRectOutline(g, (SCR_CENTER_X - (boxWidth / 2)) - 1, (SCR_CENTER_Y - (boxHeight / 2)) + 0, boxWidth + 2, boxHeight, 16777215);
        drawRectOutline(g, SCR_CENTER_X - (boxWidth / 2), ((SCR_CENTER_Y - (boxHeight / 2)) - 1) + 0, boxWidth, boxHeight + 2, 16777215);

        int buttonY = SCR_CENTER_Y + (boxHeight / 2) - 15;

        // on screen 7 the buttons are drawn inside the box, elsewhere the soft keys are used
        if (screen == 7) {
            // On screen 7 the buttons are drawn in the box: kind 1 a single filled button with
            // string 73, kinds 0 and 2 a two-choice bar. On other screens the same kinds set the
            // soft keys instead: 1 to label 0 and none, 2 to 11 and 2, 0 to 3 and 4, and other
            // kinds change nothing.
            if (buttonKind == 1) {
                fillRectColor(g, 37, buttonY + 1, 58, 5, 24741);
                fillRectColor(g, 38, buttonY, 56, 7, 24741);
                drawLabel(g, getString(73), SCR_CENTER_X, buttonY + 1, 17, 5);
                return;
            }
            if (buttonKind == 0) {
                drawTwoLabelBar(g, getString(75), getString(76), (buttonY - 3), leftSelected);
                return;
            }
            if (buttonKind == 2) {
                drawTwoLabelBar(g, getString(14), getString(2), (buttonY - 3), leftSelected);
                return;
            }
        } else {
        	GameCanvas canvas2;
        	int topLeft;
        	int topRight;
            if (buttonKind == 1) {
            	canvas2 = instance;
            	topLeft = 0;
            	topRight = -1;
                
            } else if (buttonKind == 2) {
            	canvas2 = instance;
            	topLeft = 11;
            	topRight = 2;
                
            } else {
                if (buttonKind != 0) {
                    return;
                }
                
                canvas2 = instance;
                topLeft = 3;
                topRight = 4;
            }
            canvas2.setSoftLabels(topLeft, topRight);
        }
    }

    /**
     * The bar is twice the wider label plus 18 pixels, split at the screen centre; the selected
     * half is filled and each label is centred in its half.
     */
    private static void drawTwoLabelBar(Graphics g, String leftLabel, String rightLabel, int y, boolean leftSelected) {
    	int barWidth = measureWord(leftLabel, 0);
    	int rightWidth = measureWord(rightLabel, 0);

        barWidth = rightWidth > barWidth ? rightWidth : barWidth;
        barWidth += 18;

        int leftX = SCR_CENTER_X - barWidth;

        drawRectOutline(g, leftX, y, barWidth << 1, 12, 24741);
        drawRectOutline(g, leftX, y, 0, 0, 0);
        drawRectOutline(g, leftX + (barWidth << 1), y, 0, 0, 0);
        drawRectOutline(g, leftX, y + 12, 0, 0, 0);
        drawRectOutline(g, leftX + (barWidth << 1), y + 12, 0, 0, 0);

        fillRectColor(g, leftSelected ? leftX + 2 : 67, y + 2, barWidth - 2, 9, 24741);
        drawLabel(g, leftLabel, leftX + barWidth / 2, y + 4, 17, 0);
        drawLabel(g, rightLabel, SCR_CENTER_X + barWidth / 2, y + 4, 17, 0);
    }

    /**
     * Builds the arrow from 1-pixel lines whose length grows by one to the middle and then
     * shrinks: width 4 becomes size 5 and 7 lines of 1, 2, 3, 4, 3, 2, 1. Left and up arrows keep
     * their flat side at left + size or top + size, right arrows start every row at x - 1 and down
     * arrows every column at y + 2.
     */
    public static void drawTriangle(Graphics g, int x, int y, int width, byte direction, int color) {
    	final int ARROW_LEFT = 0;
    	final int ARROW_RIGHT = 1;
    	final int ARROW_UP = 2;
    	final int ARROW_DOWN = 3;
    	
        int span = 0;
        int left = x - 1;
        int top = y;

        // an odd size gives the arrow a single-pixel tip
        int size = width % 2 == 0 ? width + 1 : width;

        switch (direction) {
            case ARROW_LEFT:
            case ARROW_RIGHT: {
                int rowCount = size + 2;

                for (int row = 0; row < rowCount; row++) {
                    int rowX;
                    if (direction == ARROW_LEFT) {
                        if (row <= rowCount >> 1) {
                            rowX = left + size - row;
                            span++;
                        } else {
                            span--;
                            rowX = left + size - (span - 1);
                        }
                    } else if (row <= rowCount >> 1) {
                        rowX = left;
                        span++;
                    } else {
                        rowX = left;
                        span--;
                    }
                    fillRectColor(g, rowX, top + row, span, 1, color);
                }
                break;
            }

            case ARROW_UP:
            case ARROW_DOWN: {
                int colCount = size + 2;

                for (int col = 0; col < colCount; col++) {
                    int colY;
                    if (direction == ARROW_UP) {
                        if (col <= colCount >> 1) {
                            colY = top + size - col;
                            span++;
                        } else {
                            span--;
                            colY = top + size - (span - 1);
                        }
                    } else if (col <= colCount >> 1) {
                        colY = top + 2;
                        span++;
                    } else {
                        colY = top + 2;
                        span--;
                    }
                    fillRectColor(g, left + col, colY, 1, span, color);
                }
                break;
            }
        }
    }

    /**
     * Draws a 44 by 8 bar in bgColor at the left of row y with "* " and string 73 centred on x 22;
     * the last argument is passed to drawLabel as its font index.
     */
    public static void drawFooterButton(Graphics g, int y, int bgColor, int textColor) {
        fillRectColor(g, 0, y, 44, 8, bgColor);
        drawLabel(g, new StringBuffer().append("* ").append(getString(73)).toString(), 22, y + 1, 17, textColor);
    }

    /**
     * The bar is at least 44 pixels wide, or two wider than its text when the text is wider, and
     * sits along the bottom 8 rows of the screen, centred, at the left or at the right.
     */
    private static void drawBottomBar(Graphics g, String label, boolean leftSide, boolean centered) {
        int barWidth = measureWord(label, 0);

        if (barWidth < 44) {
            barWidth = 44;
        }

        int textWidth;
        if ((textWidth = measureWord(label, 0)) > 44) {
            barWidth = textWidth + 2;
        }

        int left;

        if (centered) {
            left = SCR_CENTER_X - barWidth / 2;
        } else if (leftSide) {
            left = 0;
        } else {
            left = SCR_CX - barWidth;
        }

        fillRectColor(g, left, 168, barWidth, 8, 0);
        drawLabel(g, label, left + (barWidth / 2), 170, 17, 0);
    }

    /**
     * Draws a loading strip across the middle of the screen with the text in four parts, the part
     * for step modulo 4 in font 5 and the rest in font 7. The soft keys are cleared even when g is
     * null, and the screen is cleared only for the standard loading text.
     */
    private static void drawBanner(Graphics g, String banner, int step) {
        instance.setSoftLabels(-1, -1);

        if (g == null) {
            return;
        }

        if (banner.compareTo(getString(83)) == 0) {
            g.setClip(0, 0, SCR_CX, SCR_CY);
            setColor(g, 0);
            g.fillRect(0, 0, SCR_CX, SCR_CY);
        }

        setColor(g, 16777215);
        g.fillRect(0, 87, SCR_CX, 1);
        g.fillRect(0, 100, SCR_CX, 1);

        setColor(g, 13144);
        g.fillRect(0, 88, SCR_CX, 12);

        // the text is drawn in four parts; the part matching the step is highlighted
        int segmentSize = (banner.length() + (banner.length() / 2 == 0 ? 0 : 1)) / 4;

        // Each part is about a quarter: a 10-character text gives parts of 2 and the last part
        // takes the remaining 4. Parts 1 and 2 sit right and left of the centre, and parts 0 and 3
        // are placed outside them, 2 pixels beyond the width of the part next to them.
        drawLabel(g, banner.substring(0, segmentSize), 66 - measureWord(banner.substring(segmentSize, segmentSize * 2), 0) - 2
                , 91
                , 24
                , step % 4 == 0 ? 5 : 7
        );

        drawLabel(g, banner.substring(segmentSize, segmentSize * 2), 65, 91, 24
                , step % 4 == 1 ? 5 : 7
        );
        
        drawLabel(g, banner.substring(segmentSize * 2, segmentSize * 3), 67, 91, 20
                , step % 4 == 2 ? 5 : 7
        );
        
        drawLabel(g, banner.substring(segmentSize * 3), 66 + measureWord(banner.substring(segmentSize * 2, segmentSize * 3), 0) + 2
                , 91
                , 20
                , step % 4 == 3 ? 5 : 7
        );
    }

    /**
     * Frame counter for the scrolling stripes, set back to 0 once it passes 40.
     */
    private static int scrollFrame = 0;
    /**
     * Set by readLanguageIndices and read by getUrlForLanguage.
     */
    private static boolean englishFallback = false;

    /**
     * Draws coloured 10-pixel stripes scrolling left 20 pixels per frame, then the background
     * image vertically centred over them; nothing is drawn unless the image was found and loaded.
     */
    private static void drawScrollingBanner(Graphics g) {
        if (bgLoaded && images != null && CardTable.backgroundImage != null) {
            int[] bannerColors = {};
            int totalWidth = bannerColors.length * 10;
            int imageHeight = getImageHeight(CardTable.backgroundImage);
            // Subtraction binds before the shift, so a 60-pixel image starts at y (176 - 60) / 2 =
            // 58.
            int startY = SCR_CY - imageHeight >> 1;
            int offsetX = totalWidth - (scrollFrame++) * 20;

            for (int colorIdx = 0; colorIdx < bannerColors.length; colorIdx++) {
                fillRectColor(g, colorIdx * 10 - offsetX, startY, 10, imageHeight, bannerColors[colorIdx]);
            }

            if (scrollFrame > 40) {
                scrollFrame = 0;
            }

            drawImage(g, CardTable.backgroundImage, 0, startY, 20);
        }
    }

    /**
     * Plays sound 11 through the shared instance.
     */
    public static void playClick() {
        GameCanvas.instance.soundPlayer.playSound(11);
    }

    /**
     * Plays the given sound only when the instance has a sound player.
     */
    public static void playSound(int soundId) {
        if (GameCanvas.instance.soundPlayer != null) {
            GameCanvas.instance.soundPlayer.playSound(soundId);
        }
    }

    /**
     * Keeps one record per store: the store is created if missing, record 1 is overwritten when
     * any record exists and one is added otherwise, and the store is closed even when writing
     * fails. Errors from opening or writing reach the caller.
     */
    public static void saveRecord(String storeName, byte[] data) throws Exception {
        RecordStore rs = null;
        rs = RecordStore.openRecordStore(storeName, true);

        try {
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Returns record 1 of the store, or null when the store does not exist or anything fails; no
     * exception reaches the caller.
     */
    public static byte[] loadRecord(String storeName) throws Exception {
        byte[] data = null;
        try {
            RecordStore rs = null;
            rs = RecordStore.openRecordStore(storeName, false);
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Recomputes the buy and demo settings for the chosen language; demo mode depends on the
     * HO-Demo property, compared case-insensitively with a fixed key, and the buy entries are
     * enabled only when a URL is set for the language. In demo mode the label is string 163 unless
     * overridden and HO-BuySetup decides the menu and exit entries; otherwise the label is string
     * 157, both entries are on, and non-empty HO-DEMOINFO and HO-DEMOINFOLIVE properties for the
     * language replace the default demo texts.
     */
    private void loadLanguageSettings(int langIndex) {
        buyMenuEnabled = false;
        buyExitEnabled = false;
        url = getUrlForLanguage(langIndex);

        boolean isDemoCheck = false;
        String key = midlet.getAppProperty("HO-Demo");
        String demoKey = "";

        if (key != null) {
            isDemoCheck = key.toLowerCase().compareTo(demoKey.toLowerCase()) == 0;
        }

        isDemo = isDemoCheck;
        demoInfo = getString(160);
        demoInfoLive = getString(161);

        if (url != null) {
            if (isDemo) {
                buyLabel = getLabelForLanguage(langIndex, 163);
                buyMenuEnabled = isBuyOptionEnabled(true);
                buyExitEnabled = isBuyOptionEnabled(false);
            } else {
                buyLabel = getLabelForLanguage(langIndex, 157);
                buyMenuEnabled = true;
                buyExitEnabled = true;

                key = new StringBuffer().append("HO-DEMOINFO-").append(languageNames[langIndex]).toString();
                demoKey = midlet.getAppProperty(key);
                if (demoKey != null && demoKey.length() > 0) {
                    demoInfo = replaceAll(demoKey, "", "\n");
                }

                key = new StringBuffer().append("HO-DEMOINFOLIVE-").append(languageNames[langIndex]).toString();
                demoKey = midlet.getAppProperty(key);
                if (demoKey != null && demoKey.length() > 0) {
                    demoInfoLive = replaceAll(demoKey, "", "\n");
                }
            }
        }
    }

    /**
     * Replaces every occurrence from left to right, continuing after each inserted replacement so
     * it is not searched again: "a|b|c" with "|" replaced by "-" gives "a-b-c".
     */
    private static String replaceAll(String input, String search, String replace) {
    	String result = input;
        int idx = result.indexOf(search);

        do {
            if (idx == -1) {
                return result;
            }

            result = new StringBuffer().append(result.substring(0, idx)).append(replace).append(result.substring(idx + search.length())).toString();
            idx = result.indexOf(search, idx + replace.length());
        } while (true);
    }

    /**
     * Reads HO-URL- plus the language name and returns null when the property is missing or empty.
     */
    private String getUrlForLanguage(int langIndex) {
        String langName = languageNames[langIndex];
        if (englishFallback && langName.compareTo("") == 0) {
            langName = "";
        }

        String key = new StringBuffer().append("HO-URL-").append(langName).toString();
        String url = midlet.getAppProperty(key);

        if (url != null && url.length() != 0) {
            return url;
        }
        return null;
    }

    /**
     * Reads HO-Label- plus the language name, falling back to string labelId when the property is
     * missing or empty.
     */
    private String getLabelForLanguage(int langIndex, int labelId) {
        String key = new StringBuffer().append("HO-Label-").append(languageNames[langIndex]).toString();
        String label = midlet.getAppProperty(key);

        if (label == null || label.length() == 0) {
            return getString(labelId);
        }

        if (label.indexOf("") >= 0) {
            // decode \\uXXXX escapes written in the property value
            StringBuffer buf = new StringBuffer(label);
            int pos = 0;
            char[] codeBuf = new char[4];

            do {
                if (buf.charAt(pos++) == '\\' && buf.charAt(pos) == 'u') {
                    buf.getChars(pos + 1, pos + 5, codeBuf, 0);
                    buf.setCharAt(pos - 1, (char) Integer.parseInt(new String(codeBuf), 16));
                    buf.delete(pos, pos + 5);
                }
            } while (pos < buf.length());

            label = buf.toString();
        }

        return label;
    }

    /**
     * True when HO-BuySetup contains "menu" for the menu entry or "exit" for the exit entry; a
     * missing or empty property gives false.
     */
    private boolean isBuyOptionEnabled(boolean isMenu) {
        String setup = midlet.getAppProperty("HO-BuySetup");

        if (setup == null || setup.length() == 0) {
            return false;
        }

        if (isMenu) {
            if (setup.indexOf("menu") > -1) {
                return true;
            }
        } else if (setup.indexOf("exit") > -1) {
            return true;
        }

        return false;
    }

    /**
     * Maps a soft-key id to its text, caching most on first use; id 12 is looked up each time, and
     * unknown ids give a single space, which drawSoftKeyLabels still draws as a bar because it is
     * not empty.
     */
    private static String getLabel(int labelId) {
        switch (labelId) {
            case 0:
                if (labelOk == null) {
                    labelOk = getString(73);
                }
                return labelOk;

            case 1:
                if (labelNext == null) {
                    labelNext = getString(77);
                }
                return labelNext;

            case 2:
                if (labelSelect == null) {
                    labelSelect = getString(2);
                }
                return labelSelect;

            case 3:
                if (labelLeft == null) {
                    labelLeft = getString(75);
                }
                return labelLeft;

            case 4:
                if (labelRight == null) {
                    labelRight = getString(76);
                }
                return labelRight;

            case 10:
                labelSpecial = getString(1);
                return labelSpecial;

            case 11:
                if (labelExit == null) {
                    labelExit = getString(14);
                }
                return labelExit;

            case 12:
                return lookupWord(163);

            case 13:
                if (labelSettings == null) {
                    labelSettings = getString(78);
                }
                return labelSettings;

            default:
                return " ";

        }
    }

    /**
     * Sets the two side keys and always hides the centre key.
     */
    public final void setSoftLabels(int left, int right) {
    	int CENTER_LABEL = -1;
    	bottomLabel = CENTER_LABEL;
        topLeftLabel = left;
        topRightLabel = right;
    }

    public static String getString(int wordId) {
        return lookupWord(wordId);
    }

    /**
     * Finds the language for a locale, using the microedition.locale system property when none is
     * given. An exact case-insensitive name match returns its index; failing that, the first name
     * sharing the first two letters returns the index with bit 0x8000 set, which loadBabble masks
     * off, and no match gives -1.
     */
    private static int findLanguageIndex(String locale) {
        int matchedIdx = -1;
        int prefix = 2;
        
        try {
            if (locale == null) {
                locale = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
            locale = null;
        }

        if (locale != null) {
            int idx = 0;
            do {
                if (languageNames[idx].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
                    matchedIdx = idx;
                    break;
                }
            } while (++idx < languageNames.length);

            if (matchedIdx == -1) {
                // a match on the language prefix only is flagged with 0x8000
                idx = 0;
                do {
                    if (languageNames[idx].toLowerCase().substring(0, prefix)
                            .compareTo(locale.toLowerCase().substring(0, prefix)) != 0) continue;
                    matchedIdx = 32768 | idx;
                    break;
                } while (++idx < languageNames.length);
            }
        }

        return matchedIdx;
    }

    /**
     * Loads the text file f plus "." plus the language name into babbleData; a negative langIdx
     * picks the language from the locale, falling back to 0. The file begins with a 4-byte length
     * followed by that many bytes.
     */
    private static void loadBabble(String f, String locale, int langIdx) {
        InputStream resource = null;
        try {
            if (langIdx < 0 && (langIdx = findLanguageIndex(locale)) == -1) {
                langIdx = 0;
            }

            // Masks off the prefix-match flag: 32770 becomes 2.
            languageIndex = (byte) (langIdx &= 32767);

            resource = Runtime.getRuntime().getClass().getResourceAsStream(f + "." + languageNames[languageIndex]);

            DataInputStream dis;
            int len = (dis = new DataInputStream(resource)).readInt();
            babbleData = new byte[len];

            int offset = 0;
            do {
            	// read may return fewer bytes than asked, so it loops until the whole length is
            	// in.
            	int bytesRead = dis.read(babbleData, offset, len - offset);
                
                offset += bytesRead;
            } while (offset < len);
        } catch (IOException e) {
            System.out.println("ERROR: Couldn't load babble file." + e);
        } finally {
            try { resource.close(); } catch (Exception e) { }
        }

        // ByteArrayInputStream starts with its mark at 0, so reset on this stream returns to the
        // start of the data; lookupWord relies on that.
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
    }

    public static byte[] babbleData;
    public static DataInputStream babbleStream;

    /**
     * Ids 0 to 2 come from localizedWords; others are read from the loaded file, and null is
     * returned on an IO error.
     */
    public static String lookupWord(int wordId) {
        try {
            if (wordId <= 2) {
                return localizedWords[wordId - 0][languageIndex];
            }

            // the file starts with a table of offsets, one int per word
            wordId -= 3;
            // The file starts with one 4-byte offset per word from id 3 on: id 5 skips 8 bytes to
            // its entry, reads the offset, then skips that many bytes counted from just after the
            // entry.
            babbleStream.reset();
            babbleStream.skip(wordId << 2);

            babbleStream.skip(babbleStream.readInt());
            // Two bytes before each string are skipped; readUTF then reads its own 2-byte length
            // and the text.
            babbleStream.skip(2L);
            return babbleStream.readUTF();
        } catch (IOException e) {
            System.out.println("Couldn't find word " + wordId + " " + e);
        }

        return null;
    }
}
