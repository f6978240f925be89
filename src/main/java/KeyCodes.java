public final class KeyCodes
{
    /**
     * Soft keys are matched by the key codes -1 and -4.
     */
    public static boolean isLeftSoftKey(int idy)
    {
        return idy == -1;
    }

    public static boolean isRightSoftKey(int idy)
    {
        return idy == -4;
    }

    public static boolean isDebugMode()
    {
        return false;
    }

}
