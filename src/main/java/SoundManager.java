/*
 * Loads twelve AMR clips from resources into memory, then plays them by index. Each play creates a
 * fresh `Player` from the stored bytes. A new sound is ignored while any player is running, and
 * `stopAll` rewinds every player.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

    private String soundPaths[] = {
    "/title.amr",
    "/flop.amr",
    "/turn.amr",
    "/river.amr",
    "/popup.amr",
    "/call.amr",
    "/bet.amr",
    "/raise.amr",
    "/allin.amr",
    "/fold.amr",
    "/chat.amr",
    "/select.amr",
    };

    private byte soundData[][] = new byte[12][];

    public Player players[] = new Player[12];

    public int currentSound = -1;

    public SoundManager() {
    }

    public final void loadSounds()
    {
        // One 4096-byte buffer is reused for every clip, filled in reads of at most 512 bytes, so
        // a clip keeps at most 4096 bytes.
        byte buf[] = new byte[4096];
        int bytesRead = 0;
        int totalBytes = 0;
        for(int i = 0; i < 12; i++)
        {
            InputStream is = null;
            try
            {
                is = this.getClass().getResourceAsStream(soundPaths[i]);
                totalBytes = 0;
                bytesRead = 0;
                do
                {
                    // The first pass adds 0, and later passes add the previous read. A read of
                    // zero or less ends the clip.
                    totalBytes += bytesRead;
                } while((bytesRead = is.read(buf, totalBytes, Math.min(512, buf.length - totalBytes))) > 0);
                byte result[] = new byte[totalBytes];
                System.arraycopy(buf, 0, result, 0, totalBytes);
                soundData[i] = result;

                is.close();
                if(i == 11)
                    Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/amr");
            }
            catch(Exception e)
            {
                System.out.println("Failed to load SFX");
                e.printStackTrace();
                try { is.close(); } catch(Exception _ex) { }
            }
        }

    }

    public final void playSound(int index)
    {
        if(!PlayerProfile.getInstance().soundOn)
            return;
        // Any running player blocks the request; the sound is dropped, not queued.
        for(int i = 0; i < 12; i++)
            if(players[i] != null && players[i].getState() == Player.STARTED)
                return;
        try
        {
            if(players[index] != null)
                players[index].close();
            players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/amr");
        }
        catch(Exception e)
        {
        }
        try
        {
            // The previously played clip's player is deallocated when a different clip starts.
            if(index != currentSound && currentSound != -1)
                players[currentSound].deallocate();
        }
        catch(Exception _ex) { }
        try
        {
            players[index].start();
        }
        catch(Exception _ex) { }
        // currentSound is updated even when start failed.
        currentSound = index;
    }

    private void stopSound(int index)
    {
        if(players[index] != null)
        {
            try
            {
                players[index].stop();
                players[index].setMediaTime(0L);
            }
            catch(Exception _ex) { }
        }
    }

    public final void stopAll()
    {
        for(int i = 0; i < 12; i++)
            stopSound(i);
    }
}
