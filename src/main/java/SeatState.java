/**
 * One seat: its stack, bets and status; state 1 with folded unset counts as in the hand.
 */
public final class SeatState
{
    public int pocket[] = new int[2];
    public long chips;
    public long bet;
    public long sidePot;
    public long cappedBet;
    public long roundStart;
    public int state;
    public boolean folded;
    public boolean waitingBlind;
    public boolean acted;
    private boolean ready;
    public String label;

    public SeatState() {
        reset();
    }

    public final void reset()
    {
        label = "";
        chips = 0L;
        roundStart = 0L;
        state = 0;
        folded = false;
        waitingBlind = false;
        ready = true;
    }

    public final void start(String name, long stack, int newState)
    {
        label = name;
        chips = 0L;
        win(stack);
        state = newState;
    }

    /**
     * State 0 clears the seat only when clear is nonzero; states 2 or 3 while not ready mark the
     * seat as owing a blind.
     */
    public final void setState(int newState, int clear)
    {
        if(newState != 0)
        {
            if(newState != 1 && (newState == 2 ? !ready : newState == 3 && !ready))
            {
                waitingBlind = true;
            }
        } else
        if(clear != 0)
        {
            clearState();
        }
        state = newState;
    }

    public final void copyPocket(int dest[])
    {
        System.arraycopy(pocket, 0, dest, 0, 2);

    }

    public final void prepareHand()
    {
        bet = 0L;
        sidePot = 0L;
        cappedBet = 0L;
        roundStart = chips;
        folded = false;
        acted = false;
    }

    public final void endRound()
    {
        bet = 0L;
        cappedBet = 0L;
        acted = false;
    }

    public final void fold()
    {
        folded = true;
    }

    private void clearState()
    {
        label = "";
        chips = 0L;
        roundStart = 0L;
        sidePot = 0L;
        folded = false;
        waitingBlind = false;
    }

    public final boolean isInHand()
    {
        return state == 1 && !folded;
    }

    /**
     * Pays what is needed to reach raise plus currentBet beyond what is already bet; if too few
     * chips remain, it pays them all and records the target as the capped bet.
     */
    public final long placeBet(long raise, long currentBet)
    {
        long paid = 0L;
        if(raise + currentBet - bet <= chips)
        {

            paid = raise + currentBet - bet;
            subtractChips(paid);
        } else
        {

            paid = chips;
            subtractChips(chips);
            cappedBet = raise + currentBet;
        }
        bet += paid;
        return paid;
    }

    public final void win(long amount)
    {
        // Caps the stack at 10^18, with the check written to avoid long overflow.
        chips = chips <= 1000000000000000000L - amount ? chips + amount : 1000000000000000000L;
    }

    private void subtractChips(long amount)
    {
        chips -= amount;
        if(chips < 0L)
            chips = 0L;
    }
}
