/*
 * Helpers shared by the Robolectric tests. waitFor polls the main looper until a condition holds.
 * openConfigured writes server settings into Store before it builds MainActivity. failLoad hands a
 * main-frame network error to the web view client that the activity installed.
 */
package com.garmelio.truck

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FleetServer

/** Runs the main looper until [done] holds, while worker threads and the stand-in server answer. */
fun waitFor(done: () -> Boolean) {
    // Counted, not timed: System.nanoTime() follows Robolectric's clock in this package.
    repeat(500) {
        // Checking before idling lets a condition that already holds return without running queued
        // main-thread work.
        if (done()) return
        shadowOf(Looper.getMainLooper()).idle()
        // The real sleep gives worker threads and the HTTP server time to answer between idles,
        // about ten seconds in all over the 500 rounds.
        Thread.sleep(20)
    }
    // One last check after the final idle, so a condition met in the last round still passes;
    // otherwise the test fails with "timed out".
    assertTrue("timed out", done())
}

/** MainActivity as Android opens it, on a phone already connected to the tracker account. */
fun openConfigured(server: FleetServer): MainActivity {
    // The settings are in Store before buildActivity, so they are already there when setup() runs
    // the activity's onCreate.
    Store(RuntimeEnvironment.getApplication()).apply {
        url = server.url
        token = ConnectTest.TRACKER
        laundry = "Riverside Laundry"
        logoUrl = server.url + "/logo.png"
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The web view's main-frame load fails, as it does without a network. */
fun failLoad(activity: MainActivity) {
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(activity.driverUrl())
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
    // Calls the client held by the activity's web view directly, with a request for the activity's
    // own driverUrl marked as main frame and a host-lookup error.
    shadowOf(activity.b.web).webViewClient.onReceivedError(activity.b.web, request, error)
}
