package com.garmelio.truck

import android.view.View
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import stubs.FleetServer

/** The offline block: sign-on with the cached people, and the cached run. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private val server = FleetServer().start()
    private val activity = openConfigured(server).also { a ->
        waitFor { a.store.cachedDocs.isNotEmpty() }
        failLoad(a)
    }

    @After
    fun stop() = server.stop()

    private fun signIn(person: Int, pin: String) {
        activity.b.offNames.getChildAt(person).performClick()
        activity.b.offPin.setText(pin)
        activity.b.offSignIn.performClick()
    }

    private fun sessions() = activity.store.peekSessions()

    private fun actions() = activity.store.peekActions(50)

    @Test
    fun aRightPinSignsInAndQueuesASignInSessionAndSignOutQueuesItsOwn() {
        assertEquals(2, activity.b.offNames.childCount)
        assertEquals(View.GONE, activity.b.offPinWrap.visibility)
        activity.b.offNames.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, activity.b.offPinWrap.visibility)
        signIn(0, "4821")
        assertEquals("Signed in: Ana Silva", activity.b.offWho.text.toString())
        assertEquals(View.GONE, activity.b.offNames.visibility)
        assertEquals(11, sessions()[0].getInt("user_id"))
        assertFalse(sessions()[0].has("pin") || sessions()[0].has("locked"))

        activity.b.offSignOut.performClick()
        assertEquals("sign_out", sessions()[1].getString("kind"))
        assertEquals(View.VISIBLE, activity.b.offNames.visibility)
    }

    @Test
    fun anEmptyPinIsAToastAndTheThirdWrongPinInARowLocksSignIn() {
        signIn(0, "")
        assertEquals(activity.getString(R.string.pin_empty), ShadowToast.getTextOfLatestToast())
        signIn(0, "0000")
        signIn(0, "1111")
        assertEquals(activity.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast())
        assertEquals(2, activity.store.pinFailures)
        assertTrue(sessions().isEmpty())
        signIn(0, "2222")
        assertEquals(0, activity.store.pinFailures)
        assertTrue(sessions()[0].getBoolean("locked"))
        assertEquals(ShadowSystem.currentTimeMillis() + MainActivity.PIN_LOCK_MS, activity.store.pinLockedUntil)

        signIn(0, "4821")
        assertEquals(activity.getString(R.string.pin_locked), ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.store.offlineUserId)
        assertEquals(1, sessions().size)
    }

    @Test
    fun aPersonWithoutAStoredHashIsSignedInWithThePinForTheServerAndAMalformedHashIsAToast() {
        signIn(1, "7777")
        assertEquals(12, activity.store.offlineUserId)
        assertEquals("7777", sessions()[0].getString("pin"))

        activity.b.offSignOut.performClick()
        activity.store.people = JSONArray().put(JSONObject().put("id", 13).put("name", "Cy").put("pin", "pbkdf2$10$%%$%%")).toString()
        activity.render()
        signIn(0, "1234")
        assertEquals(activity.getString(R.string.pin_bad_hash), ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.store.offlineUserId)
    }

    @Test
    fun stopDoneQueuesTheStopIdAndAdvancesToTheNextStop() {
        signIn(0, "4821")
        assertEquals("Next stop: Hotel Aurora, 12 Quay Street", activity.b.offRun.text.toString())
        activity.b.offStopDone.performClick()
        assertEquals(9001, actions()[0].getInt("stop_id"))
        assertEquals("stop_done", actions()[0].getString("kind"))
        assertEquals("Next stop: Green Bistro, 4 Mill Lane", activity.b.offRun.text.toString())
        assertEquals(TrackerService.ACTION_FLUSH, shadowOf(activity.application).nextStartedService.action)
    }

    @Test
    fun aReasonChosenForChangeIsQueuedWithItsNote() {
        signIn(0, "4821")
        activity.b.offChange.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        assertEquals("other", actions()[0].getString("reason"))
        assertEquals("offline", actions()[0].getString("note"))
    }

    @Test
    fun endOfRunQueuesEndRunAndClearsTheRunAndTheDocumentsStayAtHand() {
        signIn(0, "4821")
        activity.b.offEnd.performClick()
        assertEquals("end_run", actions()[0].getString("kind"))
        assertEquals(activity.getString(R.string.off_no_run), activity.b.offRun.text.toString())
        assertFalse(activity.b.offStopDone.isEnabled)

        activity.b.offDocs.performClick()
        val docs = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(docs, docs.startsWith("Delivery checklist\n") && docs.contains("After an accident"))
    }

    @Test
    fun theQueuedActionsAndSessionsReachTheServerThroughTheServiceAndAreDropped() {
        signIn(0, "4821")
        activity.b.offStopDone.performClick()
        assertEquals("Waiting to send: 1 actions, 1 sessions", activity.b.offQueued.text.toString())
        val flush = shadowOf(activity.application).nextStartedService
        Robolectric.buildService(TrackerService::class.java, flush).create().startCommand(0, 1)
        waitFor { actions().isEmpty() && sessions().isEmpty() }
        assertEquals(9001, server.received("actions")[0].getInt("stop_id"))
        assertEquals(11, server.received("sessions")[0].getInt("user_id"))
        activity.render()
        assertEquals("Waiting to send: 0 actions, 0 sessions", activity.b.offQueued.text.toString())
    }
}
