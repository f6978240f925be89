/*
 * Runs the game end to end in MicroEmulator: menus, options, help, exit, the career screen, saving
 * and playing hands. Each test starts a fresh Phone, drives it with key presses and waits on game
 * fields read through reflective paths. The After method stops any Phone the test left running.
 * The hand tests share playHand. It deals, answers the hero's turns through a callback and checks
 * that chips at the table are kept, polling heroToAct and chipsAtTable as it goes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/** One test a job, each on a fresh start of the MIDlet in MicroEmulator. */
public class JobsTest {
    /**
     * Path to the live round state. HERO adds seat 5, the seat heroToAct waits for.
     */
    private static final String TABLE = "GameCanvas.instance.controller.roundState";
    private static final String HERO = TABLE + ".seats[5]";

    private Phone phone;

    @After
    public void stop() {
        // phone stays null if Phone.start threw, and then there is nothing to stop.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startUpWalksThroughLanguageSoundAndTitleToTheMainMenu() throws Exception {
        // toMainMenu answers the sound question with POUND, so sound starts off in every test that
        // begins this way.
        phone = Phone.start().toMainMenu();
        assertFalse("# answered the sound question with no", phone.flag("PlayerProfile.instance.soundOn"));
        assertNotNull("the menu art is loaded", phone.get("CardTable.logoImage"));
        assertNotNull("the language file is read", phone.get("GameCanvas.babbleData"));
    }

    @Test
    public void quickGameSetUpChoosesPlayersGameTypeAndBlinds() throws Exception {
        phone = Phone.start().toMainMenu();
        phone.press(Phone.SELECT, Phone.SELECT);
        phone.await("quick game set-up", () -> phone.num("CardTable.menuId") == 0);
        // This key run changes the player count, game type and blinds checked below. Its last
        // SELECT starts the table.
        phone.press(Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.UP,
                Phone.UP, Phone.SELECT);
        phone.await("the table", () -> phone.num("GameCanvas.state") == Phone.TABLE);
        phone.await("the deal prompt", () -> phone.flag("CardTable.dealing"));
        assertEquals("pot limit", 1, phone.num(TABLE + ".mode"));
        assertEquals("blinds 10/20", 10, phone.num(TABLE + ".smallBlind"));
        assertEquals("five players", 5, phone.call(TABLE, "occupiedSeats"));
    }

    /**
     * Three SELECTs from the main menu start a quick game with its default settings. The Phone is
     * kept in the field so that After can stop it.
     */
    private Phone toTable() throws Exception {
        phone = Phone.start().toMainMenu();
        phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT);
        phone.await("the table", () -> phone.num("GameCanvas.state") == Phone.TABLE);
        return phone;
    }

    private long chipsAtTable() throws Exception {
        // Only chips held by seats 0 to 5 are counted, not chips in a pot. playHand reads the
        // total before the deal and again after the hand, by when the pot must be back in the
        // seats.
        long total = 0;
        for (int seat = 0; seat < 6; seat++) {
            total += phone.num(TABLE + ".seats[" + seat + "].chips");
        }
        return total;
    }

    private boolean heroToAct() throws Exception {
        // The hero may act only when all of these hold: betting is open, the game is neither
        // playing for the hero nor waiting at the deal prompt, the turn is seat 5, and the phase
        // is past 1, the blinds.
        return phone.flag("CardTable.betting") && !phone.flag("CardTable.autoPlay") && !phone.flag("CardTable.dealing")
                && phone.num(TABLE + ".turn") == 5 && phone.num(TABLE + ".phase") > 1;
    }

    /** Opens the amount picker on the bet/raise row. */
    private void openPicker() throws Exception {
        // DOWN moves from the default row to bet/raise. The check compares boxed objects, so
        // minBet's result and the bet field must box to the same type.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertTrue("the amount picker is open", phone.flag("GameCanvas.instance.controller.inSubMenu"));
        assertEquals("it starts at the minimum", phone.call(TABLE, "minBet"), phone.get("GameCanvas.instance.controller.bet"));
    }

    /** Deals one hand and answers the hero's turns with decide(); returns once its results are shown. */
    private void playHand(Set<Long> phases, Set<Long> actors, Callable<int[]> decide) throws Exception {
        phone.await("the deal prompt", () -> phone.flag("CardTable.dealing") && phone.flag("CardTable.titleVisible"));
        // The chip total is taken while the deal prompt is up, before any blind is posted.
        long before = chipsAtTable();
        phone.press(Phone.SELECT);
        // lastCommand reaching 5 ends the loop. Until then, each pass records the phase and the
        // acting slot, so callers can check which streets were dealt and whether opponents acted.
        while (phone.num("GameCanvas.instance.controller.lastCommand") != 5) {
            phases.add(phone.num(TABLE + ".phase"));
            actors.add(phone.num("GameController2.currentSlot"));
            if (heroToAct()) {
                phone.press(decide.call());
                // Waiting until betting closes keeps one turn from being answered twice while its
                // keys are still being handled.
                phone.await("the action", () -> !phone.flag("CardTable.betting"));
            }
            Thread.sleep(30);
        }
        long after = chipsAtTable();
        // a split pot may drop an odd chip, so only that much may go
        assertTrue("chips before " + before + ", after " + after, after <= before && before - after < 6);
        // Returns once the results popup is up, so the caller's next SELECT clears it and leads to
        // the next deal prompt.
        phone.await("the results", () -> phone.flag("CardTable.showingPopup") && phone.flag("CardTable.titleVisible"));
    }

    @Test
    public void handsDealCheckBetRaiseFoldGoAllInAndShowDown() throws Exception {
        Set<Long> phases = new HashSet<Long>();
        Set<Long> actors = new HashSet<Long>();
        final int[] done = new int[3]; // check/call, fold at the river, all-in
        // A deal may not give the hero a river turn or an all-in chance. So up to three launches
        // are made, stopping once all three counters are above zero.
        for (int launch = 0; launch < 3 && done[0] * done[1] * done[2] == 0; launch++) {
            toTable();
            playHand(phases, actors, () -> {
                // done[0]++ runs at every decision, so the very first one is always SELECT. Later
                // decisions are also SELECT once a fold has happened or before phase 5, the river.
                // The first river turn otherwise folds with UP then SELECT.
                if (done[0]++ == 0 || done[1] > 0 || phone.num(TABLE + ".phase") < 5) {
                    return new int[] {Phone.SELECT};
                }
                done[1]++;
                return new int[] {Phone.UP, Phone.SELECT};
            });
            // Clears the first hand's results so that the second hand's deal prompt can come up.
            phone.press(Phone.SELECT);
            playHand(phases, actors, () -> {
                // After one all-in, or while pendingDouble is set, the answer is SELECT. Otherwise
                // the picker is opened, UP must lift the amount above the minimum, and three
                // RIGHTs reach MAX.
                if (done[2] > 0 || phone.flag("CardTable.pendingDouble")) {
                    return new int[] {Phone.SELECT};
                }
                openPicker();
                long min = phone.num("GameCanvas.instance.controller.bet");
                phone.press(Phone.UP);
                assertTrue("UP raises the amount", phone.num("GameCanvas.instance.controller.bet") > min);
                phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
                // MAX means picker amount plus currentBet minus the hero's bet equals the hero's
                // chips. For example, with 990 chips, currentBet 20 and bet 10, the picker shows
                // 980.
                assertEquals("MAX is the whole stack", phone.num(HERO + ".chips"),
                        phone.num("GameCanvas.instance.controller.bet") + phone.num(TABLE + ".currentBet")
                                - phone.num(HERO + ".bet"));
                done[2]++;
                return new int[] {Phone.SELECT};
            });
            // Each launch is stopped here so that the next toTable starts the MIDlet afresh.
            phone.stop();
        }
        assertTrue("checked or called, folded and went all in", done[0] * done[1] * done[2] > 0);
        assertTrue("flop, turn and river were dealt: " + phases, phases.contains(3L) && phases.contains(4L) && phases.contains(5L));
        // Seat 5 (the hero) and -1 are removed, so the set must still hold some other slot.
        actors.remove(5L);
        actors.remove(-1L);
        assertFalse("the opponents acted", actors.isEmpty());
    }

    @Test
    public void inGameMenuTogglesAutoBlindsAndSoundShowsHelpAndQuitsAfterConfirming() throws Exception {
        toTable();
        phone.await("the deal prompt", () -> phone.flag("CardTable.dealing"));
        // Auto blinds live in the profile's showCards field, read here before the menu changes it.
        boolean autoBlinds = phone.flag("PlayerProfile.instance.showCards");
        phone.press(Phone.POUND);
        assertEquals("the menu is open", 1, phone.num("CardTable.soundState"));
        // The first RIGHT flips auto blinds. DOWN moves on, and the second RIGHT turns sound on,
        // which toMainMenu had left off.
        phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        assertEquals("auto blinds toggled", !autoBlinds, phone.flag("PlayerProfile.instance.showCards"));
        assertTrue("sound toggled on", phone.flag("PlayerProfile.instance.soundOn"));
        phone.press(Phone.DOWN, Phone.SELECT);
        assertTrue("help is shown", phone.flag("CardTable.inScroll"));
        assertEquals(phone.call("GameCanvas", "getString", 56), phone.get("GameCanvas.instance.controller.text"));
        phone.press(Phone.POUND, Phone.DOWN, Phone.SELECT);
        assertTrue("quitting asks first", phone.flag("CardTable.inDetail"));
        // SELECT answers the quit question NO, and the table stays.
        phone.press(Phone.SELECT);
        assertFalse("NO keeps the table", phone.flag("CardTable.inDetail"));
        assertEquals(Phone.TABLE, phone.num("GameCanvas.state"));
        // This time the keys reach quit again and answer YES with RIGHT and SELECT. The game then
        // leaves for the quick game menu, menu 0.
        phone.press(Phone.POUND, Phone.UP, Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        phone.await("the quick game menu", () -> phone.num("GameCanvas.state") == Phone.MENUS
                && phone.num("CardTable.menuId") == 0);
    }

    @Test
    public void optionsChangeAreKeptAndResetAsksFirst() throws Exception {
        phone = Phone.start().toMainMenu();
        String profile = "PlayerProfile.instance";
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(1, phone.num("CardTable.menuId"));
        long speed = phone.num(profile + ".speed");
        boolean vibration = phone.flag(profile + ".vibration");
        long style = phone.num(profile + ".handMode");
        // RIGHT on each of the four rows changes sound, speed, vibration and style in turn. Speed
        // steps down with wrap (0 to 2, 1 to 0, 2 to 1), and style flips between 0 and 1.
        phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        assertTrue("sound on", phone.flag(profile + ".soundOn"));
        assertEquals("speed", (speed + 2) % 3, phone.num(profile + ".speed"));
        assertEquals("vibration", !vibration, phone.flag(profile + ".vibration"));
        assertEquals("style", 1 - style, phone.num(profile + ".handMode"));
        // A non-default amount makes the reset visible: NO must keep 5000, and YES must bring back
        // 10000.
        phone.set(profile + ".chips", 5000L);
        phone.press(Phone.DOWN, Phone.SELECT);
        assertTrue("reset asks first", phone.flag("CardTable.popupVisible"));
        phone.press(Phone.POUND);
        assertFalse(phone.flag("CardTable.popupVisible"));
        assertEquals("NO keeps the money", 5000, phone.num(profile + ".chips"));
        phone.press(Phone.POUND);
        assertEquals("back saves and returns to the main menu", 5, phone.num("CardTable.menuId"));
        // Putting soundOn and speed back in memory and then calling load shows that the back key
        // saved the changed values.
        phone.set(profile + ".soundOn", false);
        phone.set(profile + ".speed", (byte) speed);
        phone.call(profile, "load");
        assertTrue("sound kept", phone.flag(profile + ".soundOn"));
        assertEquals("speed kept", (speed + 2) % 3, phone.num(profile + ".speed"));
        assertEquals("style kept", 1 - style, phone.num(profile + ".handMode"));
        // These keys reopen options and reach reset. This time SELECT answers YES, where POUND
        // answered NO.
        phone.press(Phone.SELECT, Phone.UP, Phone.SELECT, Phone.SELECT);
        assertEquals("YES resets the money", 10000, phone.num(profile + ".chips"));
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        phone = Phone.start().toMainMenu();
        // Three DOWNs from the first main menu row reach help, menu 3. There, DOWN and SELECT open
        // the topic whose text is string 55.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("help topics", 3, phone.num("CardTable.menuId"));
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(4, phone.num("CardTable.menuId"));
        assertEquals(phone.call("GameCanvas", "getString", 55), phone.get("GameCanvas.instance.game.text"));
        // Two POUNDs back out to the main menu. UP then moves to about, menu 2.
        phone.press(Phone.POUND, Phone.POUND, Phone.UP, Phone.SELECT);
        assertEquals("about", 2, phone.num("CardTable.menuId"));
        String about = (String) phone.get("GameCanvas.instance.game.text");
        // The about text only has to start with string 58, so anything the game adds after it
        // passes.
        assertTrue(about, about.startsWith((String) phone.call("GameCanvas", "getString", 58)));
    }

    @Test
    public void theTrialEndsAfterItsHandsAndPlayLeadsToTheTrialOverScreen() throws Exception {
        phone = Phone.start().toMainMenu();
        // Options, DOWN to speed, LEFT, then back. This leaves speed at 2, the FAST setting.
        phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.LEFT, Phone.POUND);
        assertEquals("the hands are played at the FAST table speed", 2, phone.num("PlayerProfile.instance.speed"));
        phone.press(Phone.UP, Phone.SELECT, Phone.SELECT, Phone.SELECT);
        phone.await("the table", () -> phone.num("GameCanvas.state") == Phone.TABLE);
        Set<Long> ignored = new HashSet<Long>();
        // Each trial hand is played with SELECT for every decision, and the SELECT after it clears
        // the results.
        for (int hand = 0; hand < 2; hand++) {
            playHand(ignored, ignored, () -> new int[] {Phone.SELECT});
            phone.press(Phone.SELECT);
        }
        phone.await("the deal prompt", () -> phone.flag("CardTable.dealing") && phone.flag("CardTable.titleVisible"));
        // The deal after the trial's two hands does not start a third hand. It opens the
        // trial-over screen, menu 12, whose text is demoInfoLive.
        phone.press(Phone.SELECT);
        phone.await("the trial-over screen", () -> phone.num("GameCanvas.state") == Phone.MENUS
                && phone.num("CardTable.menuId") == 12);
        assertEquals(phone.get("GameCanvas.demoInfoLive"), phone.get("GameCanvas.instance.game.text"));
        phone.press(Phone.POUND);
        assertEquals(5, phone.num("CardTable.menuId"));
        phone.press(Phone.SELECT);
        assertEquals("PLAY leads to the trial-over screen", 12, phone.num("CardTable.menuId"));
    }

    @Test
    public void exitAsksFirstThenTheMidletEnds() throws Exception {
        phone = Phone.start().toMainMenu();
        // UP then SELECT opens the exit question, and POUND answers NO.
        phone.press(Phone.UP, Phone.SELECT);
        assertTrue("exit asks first", phone.flag("CardTable.popupVisible"));
        phone.press(Phone.POUND);
        assertFalse(phone.flag("CardTable.popupVisible"));
        assertEquals(Phone.MENUS, phone.num("GameCanvas.state"));
        // SELECT asks again, and the second SELECT answers YES. State IDLE marks the MIDlet's end,
        // awaited for 20 s instead of the default 60 s.
        phone.press(Phone.SELECT, Phone.SELECT);
        phone.await("the MIDlet to end", () -> phone.num("GameCanvas.state") == Phone.IDLE, 20000);
    }

    @Test
    public void careerOpensMapTablesAndATableAndABustReturnsToTheCareerMenu() throws Exception {
        phone = Phone.start().toMainMenu();
        // PLAY, then DOWN and SELECT, opens the career menu, 7. Its first SELECT opens the career
        // screen, 8, on the map, table state 1.
        phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals("career menu", 7, phone.num("CardTable.menuId"));
        phone.press(Phone.SELECT);
        assertEquals("career screen", 8, phone.num("CardTable.menuId"));
        assertEquals("map", 1, phone.num("PlayerProfile.table.state"));
        phone.press(Phone.SELECT);
        assertEquals("tables", 2, phone.num("PlayerProfile.table.state"));
        phone.press(Phone.SELECT, Phone.SELECT);
        phone.await("the career table", () -> phone.num("GameCanvas.state") == Phone.TABLE);
        assertEquals(1, phone.num("GameCanvas.mode"));
        Set<Long> ignored = new HashSet<Long>();
        playHand(ignored, ignored, () -> new int[] {Phone.SELECT});
        // With the hero's chips at 0 after a hand, clearing the results counts as a bust and goes
        // back to the career menu.
        phone.set(HERO + ".chips", 0L);
        phone.press(Phone.SELECT);
        phone.await("the career menu", () -> phone.num("GameCanvas.state") == Phone.MENUS
                && phone.num("CardTable.menuId") == 7);
    }

    @Test
    public void theProfileIsSavedAndLoadedOnTheNextStart() throws Exception {
        // --rms file keeps MicroEmulator's record store in files, so the saved profile is still
        // there after stop and restart.
        phone = Phone.start("--rms", "file").toMainMenu();
        phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.RIGHT, Phone.POUND);
        long speed = phone.num("PlayerProfile.instance.speed");
        phone.press(Phone.UP, Phone.SELECT, Phone.SELECT, Phone.SELECT);
        phone.await("the table", () -> phone.num("GameCanvas.state") == Phone.TABLE);
        Set<Long> ignored = new HashSet<Long>();
        playHand(ignored, ignored, () -> new int[] {Phone.SELECT});
        // Chips and bonus are summed because the saved record folds the bonus into the chips, as
        // ProfileRecordTest checks.
        long money = phone.num("PlayerProfile.instance.chips") + phone.num("PlayerProfile.instance.bonus");
        phone.stop();
        phone = Phone.start("--rms", "file").toMainMenu();
        assertEquals("speed", speed, phone.num("PlayerProfile.instance.speed"));
        assertEquals("money", money, phone.num("PlayerProfile.instance.chips"));
    }

    @Test
    public void aPresetDealFromTheJadDealsTheListedCards() throws Exception {
        File dir = Files.createTempDirectory("jad").toFile();
        File jar = new File(dir, "game.jar");
        Path classes = Paths.get("target/classes");
        // Attributes shared by the jar manifest and the JAD. MIDlet-1 names WPT2 as the class to
        // start.
        String midlet = "MIDlet-1: Game, , WPT2\nMIDlet-Name: Game\nMIDlet-Vendor: Tests\nMIDlet-Version: 1.0.0\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n";
        Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + midlet).getBytes("UTF-8")));
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
                Stream<Path> files = Files.walk(classes)) {
            // Every class file under target/classes goes into the jar. Backslashes become slashes
            // because jar entry names use '/'.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        // board: the five spades A K Q J T, then two cards a seat; the hero (seat 5) gets the two red aces
        String deal = "SA SK SQ SJ ST C2 C3 C4 C5 C6 C7 C8 C9 D2 D3 HA DA";
        // The JAD is written only after the jar stream has closed, so MIDlet-Jar-Size gets the
        // jar's final length.
        File jad = new File(dir, "game.jad");
        try (FileWriter out = new FileWriter(jad)) {
            out.write(midlet + "MIDlet-Jar-URL: game.jar\nMIDlet-Jar-Size: " + jar.length() + "\n"
                    + "CHEATS_ENABLED: true\nWPT2-G1: " + deal + "\n");
        }
        // The path ends in .jad, so Phone.start leaves out the class name and MicroEmulator loads
        // the game from this JAD.
        phone = Phone.start(jad.getAbsolutePath()).toMainMenu();
        phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT);
        phone.await("the deal prompt", () -> phone.flag("CardTable.dealing") && phone.flag("CardTable.titleVisible"));
        // The '1' key at the deal prompt starts the preset deal, which quickDeal then reports.
        phone.press('1');
        phone.await("the deal", () -> phone.num(TABLE + ".phase") >= 1);
        assertTrue(phone.flag("CardTable.quickDeal"));
        // Expected codes follow TableTest.card, suit index times 13 plus rank index: SA 0, SK 12,
        // SQ 11, SJ 10, ST 9, HA 3*13 = 39, DA 2*13 = 26.
        int[] board = {0, 12, 11, 10, 9};
        for (int i = 0; i < 5; i++) {
            assertEquals("board card " + i, board[i], phone.num(TABLE + ".cards[" + i + "]"));
        }
        assertEquals("the hero's first card", 39, phone.num(HERO + ".pocket[0]"));
        assertEquals("the hero's second card", 26, phone.num(HERO + ".pocket[1]"));
    }
}
