package com.garmelio.truck

import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FleetServer

/** The accident check, the driver portal and the status block. */
@RunWith(RobolectricTestRunner::class)
class PortalTest {
    private val server = FleetServer().start()

    @After
    fun stop() = server.stop()

    private fun renderTick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.RENDER_MS))

    @Test
    fun anAccidentTheServiceDetectsBringsUpOkwrapAndImOkOpensTheAccidentPage() {
        val activity = openConfigured(server)
        assertEquals(View.VISIBLE, activity.b.webwrap.visibility)
        activity.store.pendingAccidentAt = 1_797_400_000_000L
        renderTick()
        assertEquals(View.VISIBLE, activity.b.okwrap.visibility)
        assertEquals(View.GONE, activity.b.webwrap.visibility)

        activity.b.imok.performClick()
        assertFalse(activity.b.imok.isEnabled)
        waitFor { activity.b.imok.isEnabled }
        assertEquals(1, server.received("imok").size)
        assertEquals(0L, activity.store.pendingAccidentAt)
        assertEquals(View.GONE, activity.b.okwrap.visibility)
        assertEquals(View.VISIBLE, activity.b.webwrap.visibility)
        assertEquals(activity.driverUrl() + "/accident", shadowOf(activity.b.web).lastLoadedUrl)
    }

    @Test
    fun imOkThatTheServerRefusesLeavesOkwrapUpWithImOkEnabledAgain() {
        val activity = openConfigured(server)
        activity.store.pendingAccidentAt = 1_797_400_000_000L
        activity.store.token = "revoked.token"
        activity.b.imok.performClick()
        waitFor { activity.b.imok.isEnabled }
        renderTick()
        assertEquals(View.VISIBLE, activity.b.okwrap.visibility)
        assertNotEquals(0L, activity.store.pendingAccidentAt)
    }

    @Test
    fun thePageTheLogoAndTheOfflineCacheLoadOncePerAccountAndAgainOnReload() {
        val activity = openConfigured(server)
        assertEquals(server.url + "/driver/" + ConnectTest.TRACKER, shadowOf(activity.b.web).lastLoadedUrl)
        assertEquals("Riverside Laundry", activity.b.laundry.text.toString())
        waitFor { activity.store.cachedDocs.isNotEmpty() && activity.b.logo.drawable != null }
        assertEquals(9001, JSONObject(activity.store.cachedRun).getJSONArray("stops").getJSONObject(0).getInt("id"))
        assertEquals("Hotel Aurora", JSONObject(activity.store.cachedCustomers).getJSONObject("301").getString("name"))
        assertTrue(activity.store.people.contains("pbkdf2$"))

        activity.b.web.loadUrl("about:blank")
        renderTick()
        assertEquals("about:blank", shadowOf(activity.b.web).lastLoadedUrl)
        activity.b.reload.performClick()
        assertEquals(activity.driverUrl(), shadowOf(activity.b.web).lastLoadedUrl)
    }

    @Test
    fun aLoadErrorShowsTheOfflineBlockAndRetryBringsThePageBack() {
        val activity = openConfigured(server)
        failLoad(activity)
        assertEquals(View.VISIBLE, activity.b.offline.visibility)
        assertEquals(View.GONE, activity.b.webwrap.visibility)

        activity.b.web.loadUrl("about:blank")
        activity.b.retry.performClick()
        assertEquals(View.GONE, activity.b.offline.visibility)
        assertEquals(View.VISIBLE, activity.b.webwrap.visibility)
        assertEquals(activity.driverUrl(), shadowOf(activity.b.web).lastLoadedUrl)
        assertEquals(TrackerService.ACTION_FLUSH, shadowOf(activity.application).nextStartedService.action)
    }

    @Test
    fun aboutShowsTheStatusWithTheQueueAndTheVersion() {
        val activity = openConfigured(server)
        activity.store.enqueue(JSONObject().put("lat", 52.37))
        activity.store.enqueue(JSONObject().put("lat", 52.38))
        activity.store.running = true
        activity.b.about.performClick()
        assertEquals(View.VISIBLE, activity.b.status.visibility)
        assertEquals("Tracking", activity.b.state.text.toString())
        assertTrue(activity.b.detail.text.toString(), activity.b.detail.text.startsWith("Queued: 2 points, 0 events, 0 actions"))
        assertEquals("Version 1.12.0.37", activity.b.version.text.toString())

        activity.b.battery.performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        renderTick()
        assertEquals(View.GONE, activity.b.battery.visibility)

        activity.b.about.performClick()
        assertEquals(View.GONE, activity.b.status.visibility)
    }
}
