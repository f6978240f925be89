/**
 * Per-seat clock and status; state 1 with finished unset counts as active.
 */
public final class SeatState
{
    public int pocket[] = new int[2];
    public long remainingTime;
    public long elapsed;
    public long startTime;
    public long deadline;
    public long savedTime;
    public int state;
    public boolean finished;
    public boolean timedOut;
    public boolean waiting;
    private boolean ready;
    public String label;

    public SeatState() {
        reset();
    }

    public final void reset()
    {
        label = "";
        remainingTime = 0L;
        savedTime = 0L;
        state = 0;
        finished = false;
        timedOut = false;
        ready = true;
    }

    public final void start(String s, long l, int i)
    {
        label = s;
        remainingTime = 0L;
        addTime(l);
        state = i;
    }

    /**
     * State 0 clears the seat only when j is nonzero; states 2 or 3 while not ready mark a
     * timeout.
     */
    public final void setState(int i, int j)
    {
        if(i != 0)
        {
            if(i != 1 && (i == 2 ? !ready : i == 3 && !ready))
            {
                timedOut = true;
            }
        } else
        if(j != 0)
        {
            clearState();
        }
        state = i;
    }

    public final void copyPocket(int i[])
    {
        System.arraycopy(pocket, 0, i, 0, 2);

    }

    public final void prepare()
    {
        elapsed = 0L;
        startTime = 0L;
        deadline = 0L;
        savedTime = remainingTime;
        finished = false;
        waiting = false;
    }

    public final void clearDeadline()
    {
        elapsed = 0L;
        deadline = 0L;
        waiting = false;
    }

    public final void finish()
    {
        finished = true;
    }

    private void clearState()
    {
        label = "";
        remainingTime = 0L;
        savedTime = 0L;
        startTime = 0L;
        finished = false;
        timedOut = false;
    }

    public final boolean isActive()
    {
        return state == 1 && !finished;
    }

    /**
     * Charges the time needed to reach l plus l1 beyond what is already elapsed; if too little
     * remains, it spends all and records the target as a deadline.
     */
    public final long consume(long l, long l1)
    {
        long l2 = 0L;
        if(l + l1 - elapsed <= remainingTime)
        {

            long l3 = l + l1 - elapsed;
            l2 = l3;
            subtractTime(l3);
        } else
        {

            l2 = remainingTime;
            subtractTime(remainingTime);
            deadline = l + l1;
        }
        elapsed += l2;
        return l2;
    }

    public final void addTime(long l)
    {
        // Caps remaining time at 10^18, with the check written to avoid long overflow.
        remainingTime = remainingTime <= 1000000000000000000L - l ? remainingTime + l : 1000000000000000000L;
    }

    private void subtractTime(long l)
    {
        remainingTime -= l;
        if(remainingTime < 0L)
            remainingTime = 0L;
    }
}
