/**
 * Fixed-size record passed through the message queue; copyTo shares the payload object rather than
 * cloning it.
 */
public final class Message
{

    public char type;
    public long longs[] = new long[19];
    public String strings[] = new String[7];
    public boolean flags[] = new boolean[6];
    public Object payload;
    public boolean inUse;

    public Message()
    {
        inUse = false;
    }

    public final void copyTo(Message message)
    {
        message.type = type;
        System.arraycopy(longs, 0, message.longs, 0, 19);
        System.arraycopy(strings, 0, message.strings, 0, 7);
        System.arraycopy(flags, 0, message.flags, 0, flags.length);
        message.payload = payload;
    }

    public final String toString()
    {
        return super.toString();
    }
}
