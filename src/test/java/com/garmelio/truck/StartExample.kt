/*
 * Builds MainActivity through Robolectric's full setup() lifecycle and prints its layout as an
 * indented tree: one line for each view that has an id, with the text and any hint of text views.
 */
package com.garmelio.truck

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Start example, not part of the test suite: creates MainActivity as Android would and prints
 * what the screen shows. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity.b.root, "")
    }

    /** Prints each visible view that has an id, with its text or hint. */
    private fun show(v: View, indent: String) {
        // A hidden or gone view ends the walk for its whole subtree, so children of an invisible
        // container are never printed.
        if (v.visibility != View.VISIBLE) return
        val named = v.id != View.NO_ID
        if (named) {
            val text = (v as? TextView)?.let { ": \"${it.text}\"" + (it.hint?.let { h -> " (hint \"$h\")" } ?: "") } ?: ""
            println(indent + v.resources.getResourceEntryName(v.id) + text)
        }
        // Only views with an id deepen the indent, so children of a view without an id print at
        // that view's level.
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), if (named) "$indent  " else indent)
    }
}
