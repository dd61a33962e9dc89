package com.garmelio.truck

import android.view.View

// Reports "I'm OK" to the server and, on success, opens the accident page.
internal class ImOkCheckTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val alive = try {
            Api(activity.store.url, activity.store.token).imOk()
        } catch (e: Exception) { false }
        activity.ui.post { onImOkResult(alive, activity) }
    }

    companion object {
        private fun onImOkResult(alive: Boolean, activity: MainActivity) {
            if (alive) {
                activity.store.pendingAccidentAt = 0
                activity.b.okwrap.visibility = View.GONE
                activity.b.webwrap.visibility = View.VISIBLE
                activity.b.web.loadUrl(activity.driverUrl() + "/accident")
            }
            // The button is enabled again whatever the result, so a failed call can be retried.
            activity.b.imok.isEnabled = true
        }
    }
}
