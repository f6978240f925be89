/*
 * Turns card codes into ints with TableTest.card, scores them with a fresh CardTable evaluator,
 * and checks both the category and the ordering value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hand evaluator: a category for seven cards and a value that orders hands. */
public class HandRankTest {
    private long value;

    private int category(String cards) {
        String[] codes = cards.split(" ");
        int[] hand = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            hand[i] = TableTest.card(codes[i]);
        }
        CardTable evaluator = new CardTable(false);
        // evaluateCards returns the category in slot 0 and leaves the comparable value in amount.
        // Both are read from the same evaluator right after the call.
        int category = evaluator.evaluateCards(hand, hand.length)[0];
        value = evaluator.amount;
        return category;
    }

    @Test
    public void eachCategoryIsFoundAndOutranksTheOneBelow() {
        String[] hands = {
            "AS KD 9H 7C 5D 3S 2C", "AS AD 9H 7C 5D 3S 2C", "AS AD 9H 9C 5D 3S 2C", "AS AD AH 9C 5D 3S 2C",
            "9S TD JH QC KD 3S 2C", "AS KS 9S 7S 5S 3D 2C", "AS AD AH 9C 9D 3S 2C", "AS AD AH AC 5D 3S 2C",
            "9S TS JS QS KS 3D 2C"};
        // Starting below any value, each hand must score strictly higher than the one before it.
        // The list therefore has to run from category 0 up to 8.
        long previous = -1;
        for (int category = 0; category < hands.length; category++) {
            assertEquals(hands[category], category, category(hands[category]));
            assertTrue(hands[category], value > previous);
            previous = value;
        }
    }

    @Test
    public void theAceLowStraightIsTheLowestStraight() {
        assertEquals(4, category("AS 2D 3H 4C 5S 9D KH"));
        long wheel = value;
        assertEquals(4, category("2D 3H 4C 5S 6D 9D KH"));
        assertTrue(value > wheel);
        assertEquals(3, category("AS AD AH 4C 5S 9D KH"));
        assertTrue("trips lose to the wheel", value < wheel);
    }

    @Test
    public void aFlushBeatsAStraightInTheSameSevenCards() {
        assertEquals(5, category("5H 6H 7D 8H 9S 2H KH"));
        long flush = value;
        assertEquals(4, category("5H 6H 7D 8H 9S 2C KD"));
        assertTrue(flush > value);
    }
}
