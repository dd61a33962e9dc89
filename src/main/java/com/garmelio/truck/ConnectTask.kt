/*
 * Checks a URL and token by fetching the account from the server, and saves the URL, token,
 * laundry, vehicle and logo URL into the activity's store only once that call returns. All UI work
 * then runs through activity.ui.post: it warns about a non-tracker account or a missing vehicle,
 * resets webLoaded, re-renders and starts. On any exception nothing is stored, the message is
 * shown, and the connect button is enabled again.
 */
package com.garmelio.truck

import org.json.JSONObject

// Checks the token with the server, saves the account details and refreshes the UI.
internal class ConnectTask(
    private val url: String,
    private val token: String,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        try {
            val api = Api(url, token)
            val me = api.me()
            activity.store.url = url
            activity.store.token = token
            activity.store.laundry = me.optString("laundry")
            // A JSON null can come back as the text "null", so it is turned into an empty string,
            // which is the value the no-vehicle warning checks for.
            activity.store.vehicle = me.optString("vehicle", "").let { if (it == "null") "" else it }
            activity.store.logoUrl =
                if (me.optBoolean("has_logo")) url + me.optString("logo_url") else ""
            activity.ui.post {
                if (me.optString("kind") != "vehicle_tracker") {
                    activity.toast(activity.getString(R.string.not_tracker))
                } else if (activity.store.vehicle.isEmpty()) {
                    activity.toast(activity.getString(R.string.no_vehicle))
                }
                activity.webLoaded = false
                activity.render()
                activity.requestAndStart()
            }
        } catch (e: Exception) {
            activity.ui.post { activity.toast(e.message ?: "error"); activity.b.connect.isEnabled = true }
        }
    }
}
