package com.garmelio.truck

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.FleetServer

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val server = FleetServer().start()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun stop() = server.stop()

    private fun connect(url: String, token: String) {
        activity.b.url.setText(url)
        activity.b.token.setText(token)
        activity.b.connect.performClick()
    }

    @Test
    fun goodTokenStoresTheAccountShowsThePanelAndStartsTrackingOnceLocationIsGranted() {
        connect(server.url, TRACKER)
        waitFor { activity.b.panel.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.b.setup.visibility)
        assertEquals("Riverside Laundry", activity.store.laundry)
        assertEquals("Van 12 KT-482-LR", activity.store.vehicle)
        assertEquals(server.url + "/logo.png", activity.store.logoUrl)

        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertEquals(null, shadowOf(activity.application).nextStartedService)
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(TrackerService::class.java.name, shadowOf(activity.application).nextStartedService.component?.className)
    }

    @Test
    fun anAccountThatIsNotATrackerIsToldSo() {
        connect(server.url, OFFICE)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.not_tracker) }
        assertEquals("", activity.store.vehicle)
    }

    @Test
    fun aRefusedTokenShowsTheServersMessageAndEnablesConnectAgain() {
        connect(server.url, "stolen.token")
        assertFalse(activity.b.connect.isEnabled)
        waitFor { activity.b.connect.isEnabled }
        assertEquals("Unknown token", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.store.configured)
    }

    @Test
    fun anEmptyFieldIsAToastAndNothingIsSent() {
        connect(server.url, " ")
        assertEquals(activity.getString(R.string.fill_both), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.b.connect.isEnabled)
    }

    @Test
    fun aScannedCodeFillsBothFieldsAndConnects() {
        activity.b.scan.performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        val code = JSONObject().put("url", server.url).put("token", TRACKER).toString()
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
        assertEquals(TRACKER, activity.b.token.text.toString())
        waitFor { activity.b.panel.visibility == View.VISIBLE }
        assertEquals(server.url, activity.store.url)
    }

    @Test
    fun scanningWithoutAScannerAppIsAToast() {
        shadowOf(activity.application).checkActivities(true)
        activity.b.scan.performClick()
        assertEquals(activity.getString(R.string.no_scanner), ShadowToast.getTextOfLatestToast())
    }

    companion object {
        const val TRACKER = "trk.7Hq2Lm9"
        const val OFFICE = "ofc.3Xw8Pd1"
    }
}
