/*
 * Writes known values into a running game's profile, saves, overwrites them, loads, and checks
 * that each came back. The stats and cardCodes arrays are changed in place, since get returns the
 * profile's own arrays.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The saved profile record, written and read back in the running MIDlet's record store. */
public class ProfileRecordTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void theRecordIsReadBackAsWritten() throws Exception {
        phone = Phone.start().toMainMenu();
        String p = "PlayerProfile.instance.";
        Object[] fields = {"musicOn", false, "streak", (byte) 2, "handsPlayed", 50L, "gameState", (byte) 4,
            "tournament", true, "showCards", false, "soundOn", true, "speed", (byte) 2, "handMode", (byte) 1,
            "heroIndex", (byte) 3, "tableSize", (byte) 4, "buttonIndex", (byte) 1, "roundIndex", (byte) 7,
            "viewIndex", (byte) 2, "flag", (byte) 9, "saveVersion", (short) 3};
        // Each value here differs from its partner in fields, so a field that load leaves
        // untouched fails.
        Object[] others = {true, (byte) 0, 5L, (byte) 6, false, true, false, (byte) 1, (byte) 0, (byte) 0, (byte) 8,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0};
        for (int i = 0; i < fields.length; i += 2) {
            phone.set(p + fields[i], fields[i + 1]);
        }
        phone.set(p + "chips", 1234L);
        phone.set(p + "bonus", 66L);
        long[] stats = (long[]) phone.get(p + "stats");
        byte[] codes = (byte[]) phone.get(p + "cardCodes");
        stats[5] = 777L;
        codes[14] = 99;
        phone.call("PlayerProfile.instance", "save");
        for (int i = 0; i < fields.length; i += 2) {
            phone.set(p + fields[i], others[i / 2]);
        }
        phone.set(p + "chips", 0L);
        stats[5] = 0L;
        codes[14] = 0;
        phone.call("PlayerProfile.instance", "load");
        for (int i = 0; i < fields.length; i += 2) {
            // The comparison is between boxed objects, so each value is given in its field's exact
            // type: a Byte 2 does not equal an Integer 2.
            assertEquals((String) fields[i], fields[i + 1], phone.get(p + fields[i]));
        }
        // 1234 chips plus 66 bonus come back as 1300 chips and no bonus.
        assertEquals("the bonus is saved in the chips", 1300L, phone.get(p + "chips"));
        assertEquals(0L, phone.get(p + "bonus"));
        assertEquals(777L, stats[5]);
        assertEquals(99, codes[14]);
    }
}
