/*
 * Polls a condition for up to 15 seconds, idling the main looper before each check so that posted
 * results reach the UI. Returns the first value that is neither null nor false.
 */
package com.jallatix.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Supplier;

/** Runs the main looper until the app's background work has given a result. */
final class Until {

    static <T> T until(Supplier<T> result) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            // A predicate returning false keeps waiting; any other non-null value ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below is never reached.
        fail("no result in 15 s");
        return null;
    }
}
