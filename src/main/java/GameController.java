/**
 * Runs the hands played at one card table, feeding a message queue that `GameCanvas` drains. The
 * constructor reads the shared `PlayerProfile` and sets the hero stack, seat count and bet bounds,
 * with different rules for `GameCanvas.mode` 0 and 1. `start` must be called next: it stores the
 * queue and table, builds one `CardTable` helper per seat and fills the opponent seats. After
 * that, `advance` begins each hand, and `onUpdate` reacts to the table's phase and turn. Every
 * `send*` method takes a `Message` from `queue`, fills it, enqueues it and sets
 * `canvas.fastForward`.
 */
public final class GameController
{
    public CardTable table;
    public GameCanvas canvas;
    private PlayerProfile profile;

    public CardTable queue;
    public Message packet;

    public int lastTurn;
    public byte moveIndex;
    public byte interval;
    /**
     * Per-seat choice of base string id for generated names: true picks 87, false picks 97.
     * `generateName` indexes it by seat and `PlayerProfile.generateCardCodes` by i % 5.
     */
    public static boolean[] isUpper = new boolean[] {false,true,true,false,true};

    public CardTable[] seats;

    public long stack;
    private int playerCount;

    private long minBet, maxBet;

    /**
     * Per-mille chances in `seatNewOpponents`, indexed by free seats minus one. With 6 players and
     * 4 seats taken, index 1 gives 200, so a roll must be below 200 of 1000.
     */
    public static final int[] SEAT_CHANCES = new int[] { 100, 200,500, 700, 900 };

    public GameController(GameCanvas canvas)
    {
        this.profile = PlayerProfile.getInstance();
        minBet = 10L;
        maxBet = 0L;
        lastTurn = -1;
        this.canvas = canvas;
        if(GameCanvas.mode == 0)
        {
            // The earlier bonus is folded back into chips before the cap is applied again. For
            // example, handsPlayed 5 gives a cap of 1000, so 10000 chips become 1000 chips plus a
            // bonus of 9000.
            profile.chips += profile.bonus;
            profile.bonus = 0L;
            long maxChips = 200L * profile.handsPlayed;
            maxBet = maxChips;
            if(profile.chips > maxChips)
            {
                profile.bonus = profile.chips - maxChips;
                profile.chips = maxChips;
            }
            minBet = 20L * profile.handsPlayed;
            stack = profile.chips;
            playerCount = profile.gameState;
        } else
        {
            // Mode 1 takes its stack from slot 5 of the shared stored table and always seats 6.
            stack = PlayerProfile.table.amounts[5];
            playerCount = 6;  
            minBet = 10L;
        }
        // A stored count of zero or less falls back to a full table of 6.
        if(playerCount <= 0)
            playerCount = 6;
        seats = new CardTable[5];
    }

    public final void start(CardTable queue, CardTable table)
    {
        this.queue = queue;
        this.table = table;
        for(int i = 0; i < seats.length; i++)
        {
            long l;
            int i1;

            // Sets the helper level. Mode 1 uses heroIndex × 2. Mode 0 steps on handsPlayed × 2:
            // up to 10 gives 1, up to 50 gives 3, up to 100 gives 5, and more gives 8. For
            // example, handsPlayed 20 gives 40, which gives 3.
            if(GameCanvas.mode == 1)
                i1 = profile.heroIndex << 1;
            else {
                l = profile.handsPlayed << 1;
                l = l > 10L ? l > 50L ? l <= 100L ? 5 : 8: 3 : 1;
                i1 = (int)l;
            }
            seats[i] = new CardTable(this.table, this.table.seats[i], i1);
        }

        // Fills seats 0 to playerCount − 2. Mode 0 uses random names and stacks; mode 1 uses the
        // stored labels and amounts.
        for(int i = 0; i < playerCount - 1; i++)
            if(GameCanvas.mode == 0)
                seats[i].setSeatInfo(generateName(i), newOpponentStack(), i);
            else if(GameCanvas.mode == 1)
                seats[i].setSeatInfo(PlayerProfile.table.labels[i], PlayerProfile.table.amounts[i], i);

        if(GameCanvas.mode == 0)
        {
            this.table.setBetLimit(profile.streak, profile.handsPlayed);
            interval = 0;
        } else
        {
            this.table.setBetLimit(PlayerProfile.table.backSelection, PlayerProfile.table.storedValue);
            // Mode 1 raises limits every 10 moves. The loop below replays the raises already due,
            // so a saved roundIndex of 25 applies 2 raises.
            interval = 10;
            moveIndex = profile.roundIndex;
            if(interval != 0)
                for(int i = moveIndex / interval; i > 0; i--)
                    this.table.raiseLimits();

        }
    }

    private String generateName(int i)
    {
        // Makes up to 30 tries, each picking one of 10 string ids above the seat's base. A
        // candidate is returned only when the scan reaches seat 5 without matching any label.
        // After 30 tries the seat falls back to "AI" plus its index.
        int i1 = 0;do
        {
            if(i1 >= 30)
                break;
            i1++;
            int i2 = (isUpper[i] ? 87 : 97) + CardTable.randomInt(10);
            String s1 = GameCanvas.getString(i2);
            for(int j2 = 0; j2 < 6; j2++)
            if(table.seats[j2] != null)
            {
                if(table.seats[j2].label.equals(s1))
                    break;
                if(j2 == 5)
                    return s1;
            }

        } while(true);
        return new StringBuffer().append("AI").append(i).toString();
    }

    private long newOpponentStack()
    {
        long l;
        // One branch gives less than the hero's chips: chips − (chips / 2) / (n + 1). With 1000
        // chips and n = 1 this is 1000 − 250 = 750. The other branch gives more than the hero's
        // chips.
        if(CardTable.randomInt(3) > 1)
        {
            l = CardTable.randomInt(13);
            l = profile.chips - (profile.chips >> 1) / (l + 1L);
        }
        else
        {
            l = CardTable.randomInt(13);
            l = profile.chips + profile.chips / (l + 1L);
            // A negative sum means the addition overflowed, so the hero's chip count is used.
            // Otherwise the amount is recomputed with a new roll.
            if(l < 0L)
            l = profile.chips;
            else
            l = profile.chips + profile.chips / (CardTable.randomInt(13) + 1L);
        }
        // Rounds down to a multiple of 10, then raises it to at least minBet. It is capped at
        // maxBet only while the hero's chips are within maxBet.
        l -= l % 10L;
        if(l < minBet)
            l = minBet;
        if(profile.chips <= maxBet && l > maxBet)
            l = maxBet;
        return l;
    }

    public final void advance(boolean flag)
    {
        // A true flag restarts play. Mode 0 resets the move count; mode 1 restores the saved round
        // and dealer that `advance` stored in the profile.
        if(flag)
        {
            if(GameCanvas.mode == 0)
                moveIndex = 0;
            else
            {
                moveIndex = profile.roundIndex;
                table.dealer = profile.viewIndex;
                CardTable.animating = false;
            }
        } else
        {
            // On a normal hand, every interval-th move raises the limits and sets the animation
            // flag. With interval 0 (mode 0) limits never rise here.
            moveIndex++;
            if(interval != 0)
            {
                int i = moveIndex % interval;
                if(i == 0)
                {
                    table.raiseLimits();
                    CardTable.animating = true;
                }
            }
            for(int i = 0; i < 6; i++)
                if(table.seats[i].state == 1)
                {
                    // Opponents out of chips are cleared from their seat; the hero seat is never
                    // cleared here.
                    if(table.seats[i].chips < 1L && i != CardTable.heroSeat)
                        table.updateSeat(i, "", 0L, 0L);
                }

            // Empty seats are refilled only in mode 0 outside tournaments.
            if(GameCanvas.mode == 0 && !profile.tournament)
                seatNewOpponents();
            if(GameCanvas.mode == 0)
                stack = profile.chips;
            else
            {
                // Mode 1 takes the stack from stats slot 5 and saves the move count so a restart
                // can resume it.
                stack = profile.stats[5];
                profile.roundIndex = moveIndex;
            }
        }
        // The hero's seat is published with the current stack after the hand starts. Mode 1 then
        // saves the dealer for the restore path above.
        table.startHand();
        sendPlayerUpdate(CardTable.heroSeat, profile.playerName, stack);
        if(GameCanvas.mode == 1)
            profile.viewIndex = (byte)table.dealer;
    }

    public final void onUpdate(boolean flag)
    {
        // A true flag skips all processing.
        if(flag)
            return;
        if(!table.seats[CardTable.heroSeat].isInHand())
            table.extended = true;
        if(table.phase > 0)
        {
            // At a status point, lastTurn is reset so the next turn is handled fresh, and each
            // opponent still in the hand moves its cursor.
            if(table.statusFlag)
            {
                lastTurn = -1;
                sendStatus();
                for(int i = 0; i < 6; i++)
                    if(i != CardTable.heroSeat && table.seats[i].isInHand())
                        seats[i].advanceCursor();

            } else
            if(table.phase == 6)
            {
                sendRound();
            } else
            {
                int i = table.turn;
                // A turn is handled only once, when it changes to an opponent's seat. measureMode
                // is 1 when that seat's clamped max bet is zero or less, 4 when it is positive and
                // there is a current bet, and 0 when it is positive with no current bet. Every
                // other opponent in the hand receives that mode.
                if(lastTurn != i && i != CardTable.heroSeat)
                {
                    seats[i].startRound(i);
                    long l = seats[i].clampedMaxBet();
                    int measureMode = 1;
                    if(l > 0L)
                        measureMode = table.currentBet > 0L ? 4 : 0;
                    for(int i3 = 0; i3 < 6; i3++)
                    {
                        if(i3 == i || i3 == CardTable.heroSeat || !table.seats[i3].isInHand())
                            continue;
                        seats[i3].applyBonus(measureMode, table.phase, l);
                    }
                    if(seats[i].getDecisionState() != 0)
                        finishSeat(seats[i]);
                }
                // Recording the turn means repeated updates during the same turn do nothing.
                lastTurn = table.turn;
            }
        }
    }

    // Randomly seats new opponents in empty places until the table is full or a roll fails
    private boolean seatNewOpponents()
    {
        boolean seated = false;
        int occupied;
        // Keeps trying while the table is neither full nor empty. A single occupied seat uses a
        // chance of 1000 per mille.
        while((occupied = table.occupiedSeats()) != playerCount && occupied != 0)
        {
            int chance = occupied != 1 ? SEAT_CHANCES[(playerCount - occupied) - 1] : 1000;
            int roll = CardTable.randomInt(1000);
            if(roll >= chance)
                return seated;
            int from = 0;
            byte to = 4;
            int step = 1;
            // The roll's parity sets the scan direction: odd scans seats 0 to 3 upward, even scans
            // seats 4 to 1 downward. The first empty seat found gets a new opponent.
            if((roll & 1) > 0)
            {
                from = 0;
                to = 4;
                step = 1;
            } else
            {
                from = 4;
                to = 0;
                step = -1;
            }
            for(int i = from; i != to; i += step)
            {
                if(table.seats[i].state != 0)
                    continue;
                seats[i].setSeatInfo(generateName(i), newOpponentStack(), i);
                seated = true;
                break;
            }
        }

        return seated;
    }

    private void finishSeat(CardTable seat)
    {
        // Only decision state 1 sends an action, reading amounts as seat, action kind and amount.
        // The seat's state is cleared either way.
        if(seat.decisionState == 1)
            sendAction((int)seat.amounts[0], (int)seat.amounts[1], seat.amounts[2]);
        seat.clearState();
    }

    private void sendPlayerUpdate(int i, String s, long l)
    {
        // Builds a 'p' packet. longs[0] holds the dealer, and seat j fills strings[j], longs[3j+1]
        // for chips and longs[3j+2] for state. Seat i is overridden with the given name and stack
        // and marked state 1.
        packet = queue.obtain();
        packet.type = 'p';
        packet.longs[0] = table.dealer;
        for(int j = 0; j < 6; j++)
        if(j == i)
        {
            packet.strings[j] = s;
            packet.longs[j * 3 + 1] = l;
            packet.longs[j * 3 + 2] = 1L;
        } else
        {
            packet.strings[j] = table.seats[j].label;
            packet.longs[j * 3 + 1] = table.seats[j].chips;
            packet.longs[j * 3 + 2] = table.seats[j].state;
        }

        queue.enqueue(packet);
        canvas.fastForward = true;
    }

    public final void sendDeal(int digit)
    {
        packet = queue.obtain();
        packet.type = 's';
        // When cheats are enabled and the digit maps to a stored deal, those cards are used.
        // Otherwise 17 distinct card indices from 0 to 51 are drawn by redrawing repeats.
        if(GameCanvas.cheatsEnabled && loadFromCode(digit))
            CardTable.quickDeal = true;
        else
        for(int i = 0; i < 17;)
        {
            do
            {
                int i1 = CardTable.randomInt(52);
                int j1;
                for(j1 = 0; j1 < i; j1++)
                {
                    if(i1 == packet.longs[j1])
                        break;

                }

                // j1 reaching i means no earlier card matched, so the draw is kept.
                if(j1 == i)
                {
                    packet.longs[i] = i1;
                    i++;
                    break;
                }
            } while(true);
        }

        queue.enqueue(packet);
        canvas.fastForward = true;
    }

    public final void sendAction(int i, int j, long l)
    {
        packet = queue.obtain();
        // The packet carries kind, amount and seat. The kind is enqueued before kind 0 becomes 4
        // under a standing bet, so the remap only affects `applyBonus`. Only hero actions reach
        // all five helpers.
        packet.type = 'a';
        packet.longs[0] = j;
        packet.longs[1] = l;
        packet.longs[2] = i;
        queue.enqueue(packet);
        if(j == 0 && table.currentBet > 0L)
            j = 4;
        if(i == CardTable.heroSeat)
        {
            for(int i2 = 0; i2 < 5; i2++)
                seats[i2].applyBonus(j, table.phase, l);

        }
        canvas.fastForward = true;
    }

    public final void sendStatus()
    {
        packet = queue.obtain();
        packet.type = 'n';
        // An 'n' packet carries the table kind and the displayed phase.
        packet.longs[0] = table.kind;
        packet.longs[1] = table.displayPhase();
        queue.enqueue(packet);
        canvas.fastForward = true;
    }

    public final void sendRound()
    {
        packet = queue.obtain();
        packet.type = 'r';
        // An 'r' packet shares the evaluator's result object as its payload.
        packet.payload = table.evaluator.buildResult();
        queue.enqueue(packet);
        canvas.fastForward = true;
    }

    private boolean loadFromCode(int slot)
    {
        // Slots 49 to 57 map to codes 1 to 9. Any other slot returns false, so a random deal is
        // used.
        if(slot >= 49 && slot <= 57)
            return loadCode(slot - 48);
        else
            return false;
    }

    private boolean loadCode(int code)
    {
        String s = new StringBuffer().append("WPT2-G").append(code).toString();
        // The deal comes from the application property "WPT2-G" plus the code. A missing property
        // returns false.
        String s1 = canvas.midlet.getAppProperty(s);
        if(s1 == null) return false;
        parseCards(s1.getBytes(), 0);
        return true;
    }

    // Reads two-character card codes (suit letter, rank) separated by spaces or commas
    private void parseCards(byte cards[], int i)
    {
        int j = 0;
        int k = 0;

        // Scanning stops at the end of the data or at byte 13. An unrecognised suit letter keeps
        // the previous suit.
        while( i < cards.length && cards[i] != 13)
        {
            if(cards[i] == 32 || cards[i] == 44)
            {
                i++;
            } else
            {
                switch(cards[i])
                {
                default:
                    break;

                case 68: // 'D'
                    k = 2;
                    break;

                case 67: // 'C'
                    k = 1;
                    break;

                case 72: // 'H'
                    k = 3;
                    break;

                case 83: // 'S'
                    k = 0;
                    break;
                }
                int l;
                switch(l = cards[i + 1])
                {
                case 74: // 'J'
                    l = 10;
                    break;

                case 75: // 'K'
                    l = 12;
                    break;

                case 84: // 'T'
                    l = 9;
                    break;

                case 65: // 'A'
                    l = 0;
                    break;

                case 81: // 'Q'
                    l = 11;
                    break;

                default:
                    // Digit ranks map to their value minus one. The card index is suit × 13 +
                    // rank, so "H5" gives 3 × 13 + 4 = 43.
                    l -= 49;
                    break;
                }
                packet.longs[j++] = k * 13 + l;
                i += 2;
            }
        }
    }
}
