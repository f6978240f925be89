/*
 * Plays hands on a bare CardTable: blind order, round closing, side pots, raised limits, AI odds
 * and split pots. table seats the stacks and deals a fixed deck. blindsAndCalls and checkDown then
 * call act, check, fold and nextPhase in game order, so each test starts from a known point. Those
 * three calls return true when they close the betting round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The poker table's rules, on CardTable directly; seat 5 (the hero's) stays empty. */
public class TableTest {

    /** A card such as "AS" or "TD": rank A 2..9 T J Q K, suit S C D H. */
    static int card(String code) {
        // For example, "TD" is suit 2 times 13 plus rank 9, giving 35.
        return "SCDH".indexOf(code.charAt(1)) * 13 + "A23456789TJQK".indexOf(code.charAt(0));
    }

    /** Seats the stacks from seat 0 (the dealer), blinds 5/10, and deals the board and hole cards given. */
    static CardTable table(long[] stacks, String cards) {
        CardTable table = new CardTable();
        table.setBetLimit(0, 5);
        for (int seat = 0; seat < stacks.length; seat++) {
            table.updateSeat(seat, "P" + seat, stacks[seat], 1);
        }
        table.startHand();
        String[] codes = cards.split(" ");
        // Cards are read as the five board cards, then two per seat from seat 0.
        long[] deck = new long[17];
        for (int i = 0; i < codes.length; i++) {
            deck[i] = card(codes[i]);
        }
        table.setDeck(deck);
        table.startBetting();
        return table;
    }

    private static final String DECK = "2C 7D 9H JS 4C AH AD KH KD QH QD 3S 4S 5S 6S";

    /** Posts the blinds and has everyone call them, from phase 1 to the flop. */
    private static void blindsAndCalls(CardTable table, int... callers) {
        // Two acts at minBet post the small and big blind. The callers then match with check, in
        // turn order.
        table.act(table.turn, table.minBet());
        table.act(table.turn, table.minBet());
        table.nextPhase(2, false);
        for (int seat : callers) {
            table.check(seat);
        }
        table.nextPhase(3, false);
    }

    @Test
    public void blindsSitLeftOfTheDealerAndTheBigBlindKeepsItsOption() {
        CardTable table = table(new long[] {1000, 1000, 1000, 1000}, DECK);
        assertEquals("the dealer", 0, table.dealer);
        assertEquals("the small blind acts first", 1, table.turn);
        assertFalse(table.act(1, table.minBet()));
        assertEquals(2, table.turn);
        assertTrue("the big blind closes the blinds", table.act(2, table.minBet()));
        assertEquals(5, table.seats[1].bet);
        assertEquals(10, table.seats[2].bet);
        table.nextPhase(2, false);
        assertEquals("left of the big blind opens", 3, table.turn);
        // The calls by seats 3, 0 and 1 return false. The big blind owes nothing, so its check is
        // the one that closes the round.
        assertFalse(table.check(3));
        assertFalse(table.check(0));
        assertFalse("all called, but the big blind may still raise", table.check(1));
        assertEquals(2, table.turn);
        assertTrue(table.check(2));

        CardTable headsUp = table(new long[] {1000, 1000}, DECK);
        assertEquals("heads-up the dealer posts the small blind", 0, headsUp.turn);
    }

    @Test
    public void aBettingRoundClosesOnceEveryoneHasMatchedAndAFoldToOneEndsTheHand() {
        CardTable table = table(new long[] {1000, 1000, 1000, 1000}, DECK);
        blindsAndCalls(table, 3, 0, 1, 2);
        assertEquals(40, table.pot);
        assertEquals("after the flop the seat left of the dealer opens", 1, table.turn);
        // act's amount goes on top of the call: seat 1 bets 20, and seat 3's 40 over that makes
        // currentBet 60.
        assertFalse(table.act(1, 20));
        assertFalse(table.check(2));
        assertFalse("a raise", table.act(3, 40));
        assertEquals(60, table.currentBet);
        assertFalse(table.fold(0));
        assertFalse("the raise is not yet matched", table.check(1));
        assertTrue(table.check(2));
        assertEquals(0, table.kind);
        // 180 is seat 1's 20, seat 2's 20, seat 3's 60, then 40 each from seats 1 and 2 to match.
        assertEquals(20 + 20 + 60 + 40 + 40, table.roundPot);

        table.nextPhase(4, false);
        assertEquals("the folded dealer is skipped", 1, table.turn);
        table.act(1, 50);
        assertFalse(table.fold(2));
        assertTrue(table.fold(3));
        assertEquals("one player left", 2, table.kind);
    }

    /** Everyone in the hand checks each street to the showdown and the pots are paid. */
    private static void checkDown(CardTable table) {
        // Each loop checks until a call closes the street. nextPhase then takes 4 after the flop,
        // 5 after the turn and 6 after the river.
        for (int phase = 4; phase <= 6; phase++) {
            while (!table.check(table.turn)) {
            }
            table.nextPhase(phase, false);
        }
        table.evaluator.buildResult();
    }

    @Test
    public void anAllInWinsOnlyTheMainPotAndTheSidePotGoesToTheBestOfTheOthers() {
        // seat 0 holds aces, seat 1 kings, seat 2 queens
        CardTable table = table(new long[] {100, 1000, 1000}, DECK);
        table.act(1, table.minBet());
        table.act(2, table.minBet());
        table.nextPhase(2, false);
        assertEquals(0, table.turn);
        table.act(0, table.maxBet());
        assertEquals("all in", 0, table.seats[0].chips);
        // Seat 1 raises 200 over 100 to 300 and seat 2 calls, so 400 of the 700 is beyond seat 0's
        // 100.
        table.act(1, 200);
        table.check(2);
        assertTrue("the all-in seat owes nothing more", table.check(0));
        table.nextPhase(3, false);
        assertEquals(400, table.seats[0].sidePot);
        checkDown(table);
        // Aces win the 300 main pot. Kings beat queens for the 400 side pot.
        assertEquals("main pot", 300, table.seats[0].chips);
        assertEquals("side pot", 1000 - 300 + 400, table.seats[1].chips);
        assertEquals(700, table.seats[2].chips);
        assertEquals("the winner's place", 1, table.evaluator.resultTable.cards[0 * 7 + 6]);
    }

    @Test
    public void raisedBlindsDoubleEveryLimitInEachGameType() {
        for (int mode = 0; mode <= 2; mode++) {
            CardTable table = new CardTable();
            table.setBetLimit(mode, 5);
            table.raiseLimits();
            // From a small blind of 5, raising gives 10, 20 and 40 alike in game types 0, 1 and 2.
            assertEquals("game type " + mode, 10, table.smallBlind);
            assertEquals(20, table.amount);
            assertEquals(40, table.bigLimit);
        }
    }

    @Test
    public void theAiOddsOnTheRiverKeepTheWholeBoard() {
        // seat 0 makes a royal flush with the last board card, which no other hand can beat
        CardTable table = table(new long[] {1000, 1000, 1000, 1000}, "2C 3D QS JS TS AS KS");
        blindsAndCalls(table, 3, 0, 1, 2);
        // The AI copy for seat 0 gets the full board and seat 0's pocket. Seat 0 cannot lose
        // there, so pending is 100.
        CardTable ai = new CardTable(table, table.seats[0], 2);
        ai.cards = table.cards;
        ai.holeCards = table.seats[0].pocket;
        ai.simulateOdds(0, 5);
        assertEquals("win percent", 100, ai.pending);
    }

    @Test
    public void equalHandsSplitThePot() {
        // the board is a straight that both seats play
        CardTable table = table(new long[] {1000, 1000}, "5C 6D 7H 8S 9C 2H 2D 3H 3D");
        blindsAndCalls(table, 0, 1);
        checkDown(table);
        assertEquals(1000, table.seats[0].chips);
        assertEquals(1000, table.seats[1].chips);
        // Both seats get back their 1000 and share first place, read at index 6 of each
        // seven-value result row.
        assertEquals("a shared first place", table.evaluator.resultTable.cards[6], table.evaluator.resultTable.cards[13]);
    }
}
