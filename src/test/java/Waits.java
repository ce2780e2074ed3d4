/*
 * Tries up to 200 times, 50 ms apart, then asserts the condition once more, so a condition that is
 * still false fails the test.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Polls a condition that another thread makes true, for up to ten seconds. */
final class Waits {

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50L);
        }
        assertTrue(condition.getAsBoolean());
    }
}
