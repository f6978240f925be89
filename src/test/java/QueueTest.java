/*
 * Pushes numbered messages from CardTable's pool and checks that takeInto returns them in the
 * order they were sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The message queue between the two controllers: a ring buffer with a pool of records. */
public class QueueTest {

    @Test
    public void messagesComeOutInOrderWhileTheRingWrapsAndGrows() {
        CardTable queue = new CardTable(0, 0, 0, 0, 0, 0);
        Message out = new Message();
        int sent = 0;
        int taken = 0;
        // Rounds put in 15, 25 and 35 and take 10 each, so the backlog grows to 5, 20 and 45,
        // forcing wrap and growth. The final drain takes the last 45.
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 15 + round * 10; i++) {
                Message message = queue.obtain();
                message.longs[0] = sent++;
                queue.enqueue(message);
            }
            for (int i = 0; i < 10; i++) {
                assertTrue(queue.takeInto(out));
                assertEquals(taken++, out.longs[0]);
            }
        }
        while (queue.takeInto(out)) {
            assertEquals(taken++, out.longs[0]);
        }
        assertEquals(sent, taken);
        assertTrue(queue.isEmpty());
        assertFalse(queue.takeInto(out));
    }
}
