/*
 * Checks advanceStage on a bare CardTable and the PlayerProfile from getInstance, with no emulator
 * running. The class setup loads the language table into GameCanvas.babbleStream first, because
 * the expected texts come from GameCanvas.getString.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The career's progress when a table is won, on the career screen's CardTable directly. */
public class CareerTest {

    @BeforeClass
    public static void texts() throws Exception {
        // the language file is an int length, then the table the code reads from its start
        DataInputStream file = new DataInputStream(CareerTest.class.getResourceAsStream("/language."));
        // The leading int sets the payload size, so readFully throws EOFException if the resource
        // holds fewer bytes than that.
        byte[] payload = new byte[file.readInt()];
        file.readFully(payload);
        GameCanvas.babbleStream = new DataInputStream(new ByteArrayInputStream(payload));
    }

    @Test
    public void aWonTableHalvesTheBracketAndTheLastTableMovesTheStageOn() {
        PlayerProfile profile = PlayerProfile.getInstance();
        profile.generateCardCodes();
        profile.heroIndex = 0;
        profile.tableSize = 8;
        profile.buttonIndex = 5;
        CardTable career = new CardTable(0, 0);
        // From a bracket of 8, a won table leaves 4, and slot 5 becomes 2, the half it falls in.
        career.advanceStage();
        assertEquals("bracket", 4, profile.tableSize);
        assertEquals("the half holding the opponent set", 2, profile.buttonIndex);
        assertEquals(GameCanvas.getString(128), career.text);
        career.advanceStage();
        assertEquals(2, profile.tableSize);
        assertEquals(0, profile.heroIndex);
        // With a bracket of 2, winning the last table moves the stage from 0 to 1 and resets the
        // bracket to 8 with a new slot. storedValue then holds the next stage's blind, 50.
        career.advanceStage();
        assertEquals("stage won", GameCanvas.getString(129), career.text);
        assertEquals("next stage", 1, profile.heroIndex);
        assertEquals("early stages start with a bracket of 8", 8, profile.tableSize);
        assertTrue(profile.buttonIndex >= 0 && profile.buttonIndex < 8);
        assertEquals("the next stage's blind", 50, career.storedValue);
        profile.heroIndex = 2;
        profile.tableSize = 2;
        career.advanceStage();
        assertEquals(3, profile.heroIndex);
        assertEquals("later stages start with a bracket of 2", 2, profile.tableSize);
    }
}
