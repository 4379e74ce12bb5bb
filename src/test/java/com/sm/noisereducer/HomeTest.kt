/*
 * Robolectric tests that drive the home screen, MainActivity, by clicking its views and then check
 * what followed through Robolectric's shadows: the intent it started, the latest dialog, the
 * values in AppPref's shared preferences and the notifications that were posted. Each test builds
 * a fresh screen with home() and runs the main looper after every click, so work that the click
 * posted has finished before the asserts. The billing flags are cleared before and after every
 * test, so a paid or pending purchase in one test never carries into another. Some tests follow
 * the flow into SettingActivity, ExitActivity, DemoActivity, the notification worker and the push
 * service.
 */
package com.sm.noisereducer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.common.module.storage.AppPref
import com.hsalf.smilerating.SmileRating
import com.module.activities.ExitActivity
import com.sm.noisereducer.activities.DemoActivity
import com.sm.noisereducer.activities.LicenseDetailActivity
import com.sm.noisereducer.activities.MainActivity
import com.sm.noisereducer.activities.SettingActivity
import com.sm.noisereducer.activities.SplashActivity
import com.sm.noisereducer.notification.push.service.FCMIntentService
import com.sm.noisereducer.notification.workmanager.NotificationWorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.billing.BillingStandIn
import stubs.host.AdDataServer
import stubs.host.Host
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * These are getters, so each read returns what holds at that moment; notifications is read
     * again after later posts, and those reads count the new ones.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPref.getInstance().sharedPreferences
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun setUp() {
        Host.startProviders()
        // BillingStandIn's flags outlive a single test, so both start false here: the store
        // reports neither a paid nor a pending purchase until a test sets one.
        BillingStandIn.paid = false
        BillingStandIn.pending = false
    }

    @After
    fun tearDown() {
        // The flags are cleared again so that a test which set one leaves nothing behind for the
        // next test class.
        BillingStandIn.paid = false
        BillingStandIn.pending = false
    }

    /**
     * setup() drives the activity through create, start and resume until it is visible, so its
     * views can be clicked at once.
     */
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Runs every task already due on the main looper without moving its clock; delayed tasks wait
     * for idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(activity: MainActivity, id: Int) {
        // The view must exist in the activity's layout; otherwise findViewById returns null and
        // the call fails.
        activity.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun rateDialogStepsUpTheSmileysThenRateOpensTheStorePage() {
        val main = home()
        click(main, R.id.ivRateHome)
        val dialog = ShadowDialog.getLatestDialog()
        // Three seconds of looper time pass with the dialog open, and after that the selected
        // smile must be 4 and the rate row must be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(4, dialog.findViewById<SmileRating>(com.module.R.id.ratingView).selectedSmile)
        assertTrue(dialog.findViewById<View>(com.module.R.id.llRateApp).isShown)
        dialog.findViewById<View>(com.module.R.id.tvRateApp).performClick()
        // Rating must open the store page that names this package, taken from the data of the
        // started intent.
        assertEquals("market://details?id=com.sm.noisereducer", shadowOf(main).nextStartedActivity.dataString)
        // The dialog closes itself once the rating has been sent.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun purchaseStaysUnpaidUntilTheStoreSaysPaid() {
        // With this flag stored as true, the in-app purchase button must be visible on the home
        // screen.
        prefs.edit().putBoolean("IS_FROM_PLAY_STORE", true).apply()
        val main = home()
        assertTrue(main.findViewById<View>(R.id.ivInApp).isShown)
        click(main, R.id.ivInApp)
        ShadowDialog.getLatestDialog().findViewById<View>(com.module.R.id.tvBuy).performClick()
        idle()
        // The default of true means this passes only if false was actually written after the
        // first, unpaid buy.
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", true))
        assertTrue(main.findViewById<View>(R.id.clWithAds).isShown)

        // The same click path runs a second time, now with the store reporting the purchase as
        // paid.
        BillingStandIn.paid = true
        click(main, R.id.ivInApp)
        ShadowDialog.getLatestDialog().findViewById<View>(com.module.R.id.tvBuy).performClick()
        idle()
        // The default of false means true must have been stored, and the screen must then switch
        // from the ads layout to the ad-free one.
        assertTrue(prefs.getBoolean("REMOVE_ADS_KEY", false))
        assertTrue(main.findViewById<View>(R.id.clAdsFree).isShown)
        assertFalse(main.findViewById<View>(R.id.clWithAds).isShown)
        assertFalse(main.findViewById<View>(R.id.rlAds).isShown)
    }

    @Test
    fun pendingPurchaseShowsThePendingDialog() {
        home()
        // A screen built with nothing pending must show no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())
        BillingStandIn.pending = true
        home()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The pending dialog's button only dismisses it.
        dialog.findViewById<View>(R.id.tvBuy).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingsOpenTheLicenseAndBackOpensExit() {
        // The controller is kept so that the main screen can be paused and resumed later in the
        // test.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        click(main, R.id.ivEnd)
        val settingsIntent = shadowOf(main).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, settingsIntent.component!!.className)
        // Robolectric records started activities but does not launch them, so the next screen is
        // built from the captured intent.
        val settings = Robolectric.buildActivity(SettingActivity::class.java, settingsIntent).setup().get()
        settings.findViewById<View>(R.id.tvLicense).performClick()
        assertEquals(LicenseDetailActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.findViewById<View>(R.id.tvShareApp).performClick()
        // Sharing goes through a chooser and not straight to one app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).nextStartedActivity.action)

        // The main screen is taken through pause and resume before Back, and Back must then start
        // ExitActivity.
        controller.pause().resume()
        main.onBackPressed()
        val exitIntent = shadowOf(main).nextStartedActivity
        assertEquals(ExitActivity::class.java.name, exitIntent.component!!.className)
        val exit = Robolectric.buildActivity(ExitActivity::class.java, exitIntent).setup().get()
        exit.findViewById<View>(com.module.R.id.btnYes).performClick()
        // Yes on the exit screen finishes it.
        assertTrue(exit.isFinishing)
    }

    @Test
    fun notificationWorkerPostsUnlessAdsWereRemoved() {
        val workManager = WorkManager.getInstance(app)
        // Enqueues one run of the worker and polls its state every 50 ms for up to 10 s of real
        // time, idling the main looper between polls, because the worker does not run on the test
        // thread. It returns the last state seen, which may be unfinished if the time ran out.
        fun runWorker(): WorkInfo.State {
            val request = OneTimeWorkRequest.Builder(NotificationWorkManager::class.java).build()
            workManager.enqueue(request)
            val end = System.currentTimeMillis() + 10000
            var state = workManager.getWorkInfoById(request.id).get().state
            while (!state.isFinished && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                idle()
                state = workManager.getWorkInfoById(request.id).get().state
            }
            return state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        // single() also asserts that exactly one notification was posted.
        val posted = notifications.single()
        assertEquals(app.getString(R.string.app_name), shadowOf(posted).contentTitle)
        // The notification's tap intent must carry launchedFromNotif set to true.
        assertTrue(shadowOf(posted.contentIntent).savedIntent.getBooleanExtra("launchedFromNotif", false))

        // commit() writes synchronously, so the stored flag is in place before the worker runs
        // again.
        prefs.edit().putBoolean("REMOVE_ADS_KEY", true).commit()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        // The count staying at 1 shows that the second run succeeded without posting anything.
        assertEquals(1, notifications.size)
    }

    @Test
    fun pushWithTitleAndBodyPostsANotification() {
        // Builds the service with the given pairs as string extras, then runs create and a single
        // start command with flags 0 and start id 1.
        fun push(vararg extras: Pair<String, String>) = Robolectric.buildService(
            FCMIntentService::class.java, Intent().apply { extras.forEach { putExtra(it.first, it.second) } }
        ).create().startCommand(0, 1)
        push("title" to "News", "body" to "Hello")
        assertEquals("News", shadowOf(notifications.single()).contentTitle)
        assertEquals(SplashActivity::class.java.name, shadowOf(notifications.single().contentIntent).savedIntent.component!!.className)
        // A push with a title but no body must post nothing, so the count stays at 1.
        push("title" to "No body")
        assertEquals(1, notifications.size)
    }

    @Test
    fun servedAdDataOpensThePromotedAppAndSkipReturnsHome() {
        // buttonText carries two parts joined by "##"; the test expects the first part as the app
        // name and the second as the button label.
        AdDataServer.json = """{"isStatusChanged":true,"changeStatus":{"playStoreUrl":"https://example.org/app",""" +
            """"description":"A tool","buttonText":"Tool##Install"}}"""
        try {
            AdDataServer.start()
            // The test expects Host.next to return the activity started from the one passed in:
            // launch, then the main screen, then DemoActivity.
            val main = Host.next(Host.launch())
            val demo = Host.next(main)
            assertTrue(demo is DemoActivity)
            assertEquals("Tool", demo.findViewById<android.widget.TextView>(R.id.tvName).text.toString())
            assertEquals("Install", demo.findViewById<android.widget.TextView>(R.id.tvNavigate).text.toString())
            demo.findViewById<View>(R.id.tvNavigate).performClick()
            assertEquals("https://example.org/app", shadowOf(demo).nextStartedActivity.dataString)
            demo.findViewById<View>(R.id.tvSkip).performClick()
            val back = Robolectric.buildActivity(MainActivity::class.java, shadowOf(demo).nextStartedActivity).setup().get()
            idle()
            // On returning to the main screen, any start of DemoActivity fails the test; starts of
            // other activities are filtered out by takeIf.
            assertNull(shadowOf(back).nextStartedActivity?.takeIf { it.component?.className == DemoActivity::class.java.name })
            assertFalse(back.isFinishing)
        } finally {
            // The JSON is put back to an unchanged status even when an assert fails, so later
            // tests see no promotion.
            AdDataServer.json = """{"isStatusChanged":false}"""
        }
    }

    @Test
    fun refusedPermissionShowsTheDialogWhoseAllowAsksAgainOrOpensSettings() {
        val main = home()
        // Activity ignores a new permission request while this framework field is set, so it is
        // cleared to make sure the click's request is recorded.
        ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false)
        click(main, R.id.ivConvert)
        val asked = shadowOf(main).lastRequestedPermission
        // The convert button asks with request code 12, and every answer below reuses that code.
        assertEquals(12, asked.requestCode)
        // One denied result for each requested permission.
        val denied = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }

        // With the rationale flag set, Allow on the dialog must ask again with the same code.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], true)
        Host.answerPermissions(main, 12, asked.requestedPermissions, denied)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        assertNotNull(shadowOf(main).lastRequestedPermission)
        assertEquals(12, shadowOf(main).lastRequestedPermission.requestCode)

        // With the rationale flag cleared, Allow must open this app's details page in the system
        // settings, started for a result.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], false)
        Host.answerPermissions(main, 12, asked.requestedPermissions, denied)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)

        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // IntArray defaults to 0, which is PERMISSION_GRANTED, so this answer grants everything
        // and conversion starts with audioConvertType set to convertAudio.
        Host.answerPermissions(main, 12, asked.requestedPermissions, IntArray(denied.size))
        assertEquals("convertAudio", shadowOf(main).nextStartedActivity.getStringExtra("audioConvertType"))
    }

    @Test
    fun trimPermissionRefusedForGoodOpensSettingsAndTheReturnOffersTrim() {
        val main = home()
        ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false)
        click(main, R.id.ivTrim)
        val asked = shadowOf(main).lastRequestedPermission
        // The trim button uses request code 13.
        assertEquals(13, asked.requestCode)
        // No rationale flag is set for this permission, so after the denial Allow goes straight to
        // the settings page.
        Host.answerPermissions(main, 13, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)

        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Coming back from settings with RESULT_CANCELED still checks the permissions again; now
        // that they are granted, the dialog that opens must be titled with the trim string.
        shadowOf(main).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.trim), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvNoiseReduction).text.toString())
    }
}
