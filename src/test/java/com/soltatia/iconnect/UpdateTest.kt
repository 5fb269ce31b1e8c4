/*
 * Checks the in-app update offer under Robolectric. A shadow of AppUpdateManagerFactory hands the
 * app a FakeAppUpdateManager that offer() prepares, so each test decides whether an update exists
 * before launch. The tests then check the update button and that the dialog is shown only once.
 * They also check that pressing the button starts the immediate flow and that a refused start
 * shows the failure status.
 */
package com.soltatia.iconnect

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.view.View
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import stubs.host.AndroidHost

/** Google Play is not here: the test offers its own update through the Play library's fake. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdateTest.TestUpdates::class])
class UpdateTest : AppTest() {
    @Implements(AppUpdateManagerFactory::class)
    class TestUpdates {
        companion object {
            /**
             * offer() must run before launch(), because reading this lateinit before it is set
             * makes create throw.
             */
            lateinit var manager: FakeAppUpdateManager

            @JvmStatic @Implementation
            fun create(context: Context): AppUpdateManager = manager
        }
    }

    @Implements(FakeAppUpdateManager::class)
    class RefusedUpdateFlow {
        @Implementation
        fun startUpdateFlowForResult(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions, requestCode: Int): Boolean =
            throw IntentSender.SendIntentException("refused")
    }

    private fun offer(available: Boolean) = FakeAppUpdateManager(AndroidHost.application).also {
        // Offers version code 2 as an immediate update, or reports that no update exists.
        if (available) it.setUpdateAvailable(2, AppUpdateType.IMMEDIATE) else it.setUpdateNotAvailable()
        TestUpdates.manager = it
    }

    private fun updateShown() = button(R.id.updateButton).visibility == View.VISIBLE

    @Test
    fun offeredUpdateShowsTheButtonAndTheDialogOnceAndStartsTheFlow() {
        val updates = offer(available = true)
        launch()
        waitFor { updateShown() }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(text(R.string.update_available_title), shadowOf(dialog).title)
        dialog.dismiss()
        resumeAgain()
        waitFor { updateShown() }
        // The same dialog object after another resume shows that the dialog was not created a
        // second time.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        button(R.id.updateButton).performClick()
        assertTrue(updates.isImmediateFlowVisible)
    }

    @Test
    @Config(shadows = [RefusedUpdateFlow::class])
    fun failedStartShowsUpdateFailed() {
        offer(available = true)
        launch()
        waitFor { updateShown() }
        button(R.id.updateButton).performClick()
        assertEquals(text(R.string.update_failed), status())
        assertEquals(View.GONE, button(R.id.updateButton).visibility)
    }

    @Test
    fun noUpdateKeepsTheButtonHidden() {
        offer(available = false)
        launch()
        // Waits until startup has moved past provisioning, so the hidden button is checked only
        // after startup has progressed.
        waitFor { status() != text(R.string.status_provisioning) }
        assertEquals(View.GONE, button(R.id.updateButton).visibility)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
