package com.garmelio.truck

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, while worker threads and the stand-in server answer. */
fun waitFor(done: () -> Boolean) {
    // Counted, not timed: System.nanoTime() follows Robolectric's clock in this package.
    repeat(500) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("timed out", done())
}
