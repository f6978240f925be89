import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** One test a job, each on a fresh start of the MIDlet in MicroEmulator. */
public class JobsTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startUpWalksThroughLanguageSoundAndTitleToTheMainMenu() throws Exception {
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
        phone.press(Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.UP,
                Phone.UP, Phone.SELECT);
        phone.await("the table", () -> phone.num("GameCanvas.state") == Phone.TABLE);
        String table = "GameCanvas.instance.controller.roundState";
        phone.await("the deal prompt", () -> phone.flag("CardTable.dealing"));
        assertEquals("pot limit", 1, phone.num(table + ".mode"));
        assertEquals("blinds 10/20", 10, phone.num(table + ".smallBlind"));
        assertEquals("five players", 5, phone.call(table, "occupiedSeats"));
    }

    private static final String TABLE = "GameCanvas.instance.controller.roundState";
    private static final String HERO = TABLE + ".seats[5]";

    private Phone toTable() throws Exception {
        phone = Phone.start().toMainMenu();
        phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT);
        phone.await("the table", () -> phone.num("GameCanvas.state") == Phone.TABLE);
        return phone;
    }

    private long chipsAtTable() throws Exception {
        long total = 0;
        for (int seat = 0; seat < 6; seat++) {
            total += phone.num(TABLE + ".seats[" + seat + "].remainingTime");
        }
        return total;
    }

    private boolean heroToAct() throws Exception {
        return phone.flag("CardTable.betting") && !phone.flag("CardTable.autoPlay") && !phone.flag("CardTable.dealing")
                && phone.num(TABLE + ".turn") == 5 && phone.num(TABLE + ".phase") > 1;
    }

    /** Opens the amount picker on the bet/raise row. */
    private void openPicker() throws Exception {
        phone.press(Phone.DOWN, Phone.SELECT);
        assertTrue("the amount picker is open", phone.flag("GameCanvas.instance.controller.inSubMenu"));
        assertEquals("it starts at the minimum", phone.call(TABLE, "minBet"), phone.get("GameCanvas.instance.controller.bet"));
    }

    /** Deals one hand and answers the hero's turns with decide(); returns once its results are shown. */
    private void playHand(Set<Long> phases, Set<Long> actors, Callable<int[]> decide) throws Exception {
        phone.await("the deal prompt", () -> phone.flag("CardTable.dealing") && phone.flag("CardTable.titleVisible"));
        long before = chipsAtTable();
        phone.press(Phone.SELECT);
        while (phone.num("GameCanvas.instance.controller.lastCommand") != 5) {
            phases.add(phone.num(TABLE + ".phase"));
            actors.add(phone.num("GameController2.currentSlot"));
            if (heroToAct()) {
                phone.press(decide.call());
                phone.await("the action", () -> !phone.flag("CardTable.betting"));
            }
            Thread.sleep(30);
        }
        long after = chipsAtTable();
        // a split pot may drop an odd chip, so only that much may go
        assertTrue("chips before " + before + ", after " + after, after <= before && before - after < 6);
        phone.await("the results", () -> phone.flag("CardTable.showingPopup") && phone.flag("CardTable.titleVisible"));
        phone.press(Phone.SELECT);
    }

    @Test
    public void handsDealCheckBetRaiseFoldGoAllInAndShowDown() throws Exception {
        Set<Long> phases = new HashSet<Long>();
        Set<Long> actors = new HashSet<Long>();
        final int[] done = new int[3]; // check/call, fold at the river, all-in
        for (int launch = 0; launch < 3 && done[0] * done[1] * done[2] == 0; launch++) {
            toTable();
            playHand(phases, actors, () -> {
                if (done[0]++ == 0 || done[1] > 0 || phone.num(TABLE + ".phase") < 5) {
                    return new int[] {Phone.SELECT};
                }
                done[1]++;
                return new int[] {Phone.UP, Phone.SELECT};
            });
            playHand(phases, actors, () -> {
                if (done[2] > 0 || phone.flag("CardTable.pendingDouble")) {
                    return new int[] {Phone.SELECT};
                }
                openPicker();
                long min = phone.num("GameCanvas.instance.controller.bet");
                phone.press(Phone.UP);
                assertTrue("UP raises the amount", phone.num("GameCanvas.instance.controller.bet") > min);
                phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
                assertEquals("MAX is the whole stack", phone.num(HERO + ".remainingTime"),
                        phone.num("GameCanvas.instance.controller.bet") + phone.num(TABLE + ".currentBet")
                                - phone.num(HERO + ".elapsed"));
                done[2]++;
                return new int[] {Phone.SELECT};
            });
            phone.stop();
        }
        assertTrue("checked or called, folded and went all in", done[0] * done[1] * done[2] > 0);
        assertTrue("flop, turn and river were dealt: " + phases, phases.contains(3L) && phases.contains(4L) && phases.contains(5L));
        actors.remove(5L);
        actors.remove(-1L);
        assertFalse("the opponents acted", actors.isEmpty());
    }
}
