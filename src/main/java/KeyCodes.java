/**
 * Maps platform key codes: −1 is the left soft key and −4 the right. Debug mode is always off.
 */
public final class KeyCodes
{
    public static boolean isLeftSoftKey(int keyCode)
    {
        return keyCode == -1;
    }

    public static boolean isRightSoftKey(int keyCode)
    {
        return keyCode == -4;
    }

    public static boolean isDebugMode()
    {
        return false;
    }

}
