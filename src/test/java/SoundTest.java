import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Loading the sounds; the test resources hold a 4000-byte title.amr in place of the game's. */
public class SoundTest {

    @Test
    public void aSoundThatNearlyFillsTheBufferIsReadWhole() throws Exception {
        SoundManager sounds = new SoundManager();
        sounds.loadSounds();
        Field data = SoundManager.class.getDeclaredField("soundData");
        data.setAccessible(true);
        // Slot 0 is expected to hold title.amr. A short read would leave fewer than 4000 bytes.
        assertEquals(4000, ((byte[][]) data.get(sounds))[0].length);
    }
}
