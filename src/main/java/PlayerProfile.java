/*
 * Holds one shared record of the player's settings, chips and progress, plus the shared
 * `CardTable` and card-back images. `load` and `save` move the fields through Data streams to the
 * "ext" record via `GameCanvas`, so both must keep the same field order. `GameController` reads
 * chips, bonus and handsPlayed from it, and `loadTab` loads tab images per device type.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PlayerProfile {
    /**
     * Created eagerly; `getInstance` and `isOption` always use this one object.
     */
    private static PlayerProfile instance = new PlayerProfile();

    /**
     * Starts at −1 so the first `loadTab` call always loads.
     */
    private int deviceType;

    public GameCanvas gameCanvas;

    public Image tabImage;
    public boolean compact;

    public String playerName;
    public boolean musicOn;
    public short saveVersion;
    public byte handMode;
    public long chips;
    public long bonus;
    public byte streak;
    public long handsPlayed;
    public byte gameState;
    public boolean tournament;
    public boolean showCards;
    public boolean soundOn;
    public boolean vibration;
    public byte speed;
    public long stats[];
    public byte heroIndex;
    public byte tableSize;
    public byte buttonIndex;
    public byte roundIndex;
    public byte viewIndex;
    public byte cardCodes[];
    public byte flag;
    public static Image leftBack;
    public static Image rightBack;
    public static CardTable table;
    private boolean optionEnabled[];

    public static final boolean DEFAULTS_ENABLED[] = {
        false, true, true, false, true, true
    };

    private PlayerProfile()
    {
        deviceType = -1;
        tabImage = null;
        compact = false;
        playerName = "PLAYER";
        musicOn = true;
        handMode = 0;
        // These defaults stay in place when no saved record exists.
        chips = 10000L;
        bonus = 0L;
        streak = 0;
        handsPlayed = 5L;
        gameState = 6;
        tournament = false;
        showCards = true;
        soundOn = true;
        speed = 1;
        stats = new long[6];
        heroIndex = 0;
        tableSize = 8;
        buttonIndex = 0;
        roundIndex = 0;
        viewIndex = 0;
        cardCodes = new byte[15];
        flag = 0;
        new Vector();
        new Vector();
        optionEnabled = new boolean[6];
    }

    public static final PlayerProfile getInstance()
    {
        return instance;
    }

    public final boolean loadTab(int type)
    {
        if(type != deviceType)
        {
            // Type 3 clears the tab image, while other types load "/t" plus the type plus ".png".
            // A failed load keeps the previous image, but the type is still recorded.
            if(type == 3) tabImage = null;
            else
            try {
                tabImage = Image.createImage(new StringBuffer().append("/t").append(type).append(".png").toString());
            } catch(IOException _ex) {}
            compact = (type == 0) || type == 4 ? true : false;
            deviceType = type;
        }
        // The back images are loaded once. A failure leaves them null, so the next call tries
        // again. The method always returns true.
        if(leftBack == null)
            try {
                leftBack = Image.createImage("/left_back.png");
            } catch(Exception _ex) {}
        if(rightBack == null)
            try {
                rightBack = Image.createImage("/right_back.png");
            } catch(Exception _ex) {}
        return true;
    }

    public static void reloadTabs() {
         System.gc();
         // The tab image is reloaded only when the current type is not already 0.
         instance.loadTab(0);
         System.gc();
    }

    public final boolean load()
    {
        // The name is set before reading so it holds even when no record exists. A missing or
        // unreadable record returns false and keeps the defaults.
        playerName = GameCanvas.getString(170);
        DataInputStream dis;
        try
        {
            dis = new DataInputStream(new ByteArrayInputStream(PlayerProfile.readRecord("ext")));
        }
        catch(RecordStoreNotFoundException _ex)
        {
            return false;
        }
        catch(Exception _ex)
        {
            return false;
        }
        try
        {
            // The stored name is read only to advance the stream, then replaced by string 170.
            playerName = dis.readUTF();
            playerName = GameCanvas.getString(170);
            musicOn = dis.readBoolean();
            chips = dis.readLong();
            // bonus is not stored because `save` writes chips + bonus as one value.
            // `GameController` splits it again.
            bonus = 0L;
            streak = dis.readByte();
            handsPlayed = dis.readLong();
            gameState = dis.readByte();
            tournament = dis.readBoolean();
            showCards = dis.readBoolean();
            soundOn = dis.readBoolean();
            speed = dis.readByte();
            handMode = dis.readByte();
            for(int i = 0; i < 6; i++)
                stats[i] = dis.readLong();

            heroIndex = dis.readByte();
            tableSize = dis.readByte();
            buttonIndex = dis.readByte();
            roundIndex = dis.readByte();
            viewIndex = dis.readByte();
            for(int i = 0; i < 15; i++)
                cardCodes[i] = dis.readByte();

            flag = dis.readByte();

            saveVersion = dis.readShort();
        }
        catch(Exception _ex) {}
        return true;
    }

    public final boolean save()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        try
        {
            dos.writeUTF(playerName);
            dos.writeBoolean(musicOn);
            // Writes fields in exactly the order `load` reads them. Any change must be made in
            // both methods.
            dos.writeLong(chips + bonus);
            dos.writeByte(streak);
            dos.writeLong(handsPlayed);
            dos.writeByte(gameState);
            dos.writeBoolean(tournament);
            dos.writeBoolean(showCards);
            dos.writeBoolean(soundOn);
            dos.writeByte(speed);
            dos.writeByte(handMode);
            for(int i = 0; i < 6; i++)
                dos.writeLong(stats[i]);

            dos.writeByte(heroIndex);
            dos.writeByte(tableSize);
            dos.writeByte(buttonIndex);
            dos.writeByte(roundIndex);
            dos.writeByte(viewIndex);
            for(int i = 0; i < 15; i++)
                dos.writeByte(cardCodes[i]);

            dos.writeByte(flag);
            dos.writeShort(saveVersion);

            byte data[] = out.toByteArray();
            PlayerProfile.writeRecord("ext", data);
        }
        catch(Exception _ex)
        {
            return false;
        }
        return true;
    }

    private static byte[] readRecord(String filename)
            throws Exception
    {
        return GameCanvas.loadRecord(filename);
    }

    private static void writeRecord(String filename, byte data[]) throws Exception
    {
        GameCanvas.saveRecord(filename, data);
    }

    public static void createTable()
    {
        table = new CardTable(0, 0);
    }

    public static void clearTable()
    {
        table = null;
    }

    public final void generateCardCodes()
    {
        int index = 0;
        for(int i = 0; i < 15; i++)
        {
            // Produces 15 codes that are unique across all earlier ones. Each is redrawn from its
            // base plus 0 to 9 until it matches no earlier code.
            int base = GameController.isUpper[i % 5] ? 87 : 97;
            boolean isUnique = false;
            int code = 0;
            while(!isUnique)
            {
                code = CardTable.randomInt(10) + base;
                boolean isDuplicate = false;
                for(int j = 0; j < index; j++)
                    if(cardCodes[j] == code)
                        isDuplicate = true;

                if(!isDuplicate)
                {
                    cardCodes[index] = (byte)code;
                    index++;
                    isUnique = true;
                }
            }
        }
    }

    public final void setOption(int index, boolean value)
    {
        optionEnabled[index] = value;
        // The character resource is flagged when the option differs from its entry in
        // `DEFAULTS_ENABLED`.
        CardTable.getResources().loadCharacter(index, optionEnabled[index] != DEFAULTS_ENABLED[index]);
    }

    public static boolean isOption(int index)
    {
        return instance.optionEnabled[index];
    }

    static 
    {
        leftBack = null;
        rightBack = null;
        table = null;
    }
}
