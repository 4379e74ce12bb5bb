/*
 * Home screen that sends taps on feature tiles to the audio, video, recording and saved-work
 * screens, opening each one only once its runtime permissions are held. Permission request codes
 * (15 record, 12 convert, 10 noise reduction, 13 trim, 16 my work) link three paths back to the
 * same feature method: the first check, the permission result, and the return from the system
 * app-settings screen. Stored preference flags decide whether the with-ads or ad-free tile layout
 * is shown, whether a pending-purchase dialog appears and whether the screen hands off to
 * DemoActivity. Creation also schedules a one-time notification worker, loads the banner, installs
 * a font asset and asks for notification permission on newer Android versions.
 */
package com.sm.noisereducer.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.common.module.storage.AppPref
import com.module.activities.ExitActivity
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import com.sm.noisereducer.R
import com.sm.noisereducer.datalayers.serverad.OnAdLoaded
import com.sm.noisereducer.notification.workmanager.NotificationWorkStart
import app.callback.CompleteListener
import app.util.AdsHelper
import app.util.*
import app.util.FileUtils
import app.util.PermissionHelper
import java.util.concurrent.TimeUnit

/**
 * Acts as its own completion listener, ad-load callback and click listener, so every tile and
 * toolbar icon is routed through onClick and the other callbacks are handled here.
 */
class MainActivity : BaseActivity(), CompleteListener, OnAdLoaded, View.OnClickListener {
    /**
     * Set in init from whether the launching intent has the "comeFromDemo" extra. adLoad uses it
     * so that a screen opened from the demo is not sent straight back to DemoActivity.
     */
    private var cameFromDemo: Boolean = false

    override fun getLayoutId(): Int? {
        return R.layout.activity_main
    }

    /**
     * Gives this activity to whoever asks for the completion listener, so that callback arrives in
     * onComplete below.
     */
    override fun getCompleteListener(): CompleteListener {
        return this
    }

    /**
     * The incoming flag is not used for the decision. "isStatusChanged" is read again from shared
     * preferences, and when it is true and cameFromDemo is false, DemoActivity is started and this
     * activity finishes. init calls this as its last step, after cameFromDemo has been set.
     */
    override fun adLoad(isStatusChanged: Boolean) {
        if (!cameFromDemo) {
            val isStatusChanged = AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)
            if (isStatusChanged) {
                if (AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
                    val intent = Intent(this, DemoActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * Each request code has one feature method, and that method runs again only if every entry in
     * grantResults is granted. For example, with two permissions and one denied, 1 does not equal
     * 2, so the rationale dialog is shown. An empty grantResults gives 0 == 0, so the feature
     * method runs again; it rechecks permissions and asks again if any are still missing. Codes
     * with no branch here, such as 1234 from requestNotificationPermission, get only the super
     * call.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            15 -> {
                val grantedPermissions = arrayListOf<String>()
                grantResults.indices.forEach { if (grantResults[it] == PackageManager.PERMISSION_GRANTED) grantedPermissions.add(permissions[it]) }
                if (grantedPermissions.size == grantResults.size) {
                    openRecordAudio()
                } else {
                    // Recording and trim use the storage-with-audio wording, while convert, noise
                    // reduction and my work use the plain storage wording.
                    val title = getString(R.string.storage_with_audio_permission)
                    val message = getString(R.string.storage_with_audio_permission_message)
                    showPermissionRationale(requestCode, title, message, permissions)
                }
            }

            12 -> {
                val grantedPermissions = arrayListOf<String>()
                grantResults.indices.forEach { if (grantResults[it] == PackageManager.PERMISSION_GRANTED) grantedPermissions.add(permissions[it]) }
                if (grantedPermissions.size == grantResults.size) {
                    openConvertAudio()
                } else {
                    val title = getString(R.string.storage_permission)
                    val message = getString(R.string.storage_permission_message)
                    showPermissionRationale(requestCode, title, message, permissions)
                }
            }

            10 -> {
                val grantedPermissions = arrayListOf<String>()
                grantResults.indices.forEach { if (grantResults[it] == PackageManager.PERMISSION_GRANTED) grantedPermissions.add(permissions[it]) }
                if (grantedPermissions.size == grantResults.size) {
                    showNoiseReduction()
                } else {
                    val title = getString(R.string.storage_permission)
                    val message = getString(R.string.storage_permission_message)
                    showPermissionRationale(requestCode, title, message, permissions)
                }
            }

            13 -> {
                val grantedPermissions = arrayListOf<String>()
                grantResults.indices.forEach { if (grantResults[it] == PackageManager.PERMISSION_GRANTED) grantedPermissions.add(permissions[it]) }
                if (grantedPermissions.size == grantResults.size) {
                    showTrim()
                } else {
                    val title = getString(R.string.storage_with_audio_permission)
                    val message = getString(R.string.storage_with_audio_permission_message)
                    showPermissionRationale(requestCode, title, message, permissions)
                }
            }

            16 -> {
                val grantedPermissions = arrayListOf<String>()
                grantResults.indices.forEach { if (grantResults[it] == PackageManager.PERMISSION_GRANTED) grantedPermissions.add(permissions[it]) }
                if (grantedPermissions.size == grantResults.size) {
                    openMyWork()
                } else {
                    val title = getString(R.string.storage_permission)
                    val message = getString(R.string.storage_permission_message)
                    showPermissionRationale(requestCode, title, message, permissions)
                }
            }
        }
    }

    /**
     * Opens ExitActivity through startScreen and does not call super, so pressing back does not
     * finish this screen here.
     */
    override fun onBackPressed() {
        startScreen(Intent(this, ExitActivity::class.java))
    }

    /**
     * Runs when the user comes back from the system app-details screen opened by
     * openAppSettingsOrRetry. It clears the base class's clicked flag and calls the feature method
     * again, which rechecks permissions. The feature opens if the user granted them there;
     * otherwise the request is made again. These launchers are registered as property
     * initializers, so registration happens before the activity starts, as the Activity Result API
     * requires.
     */
    private val noiseSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? ->
        BaseActivity.setClicked(false)
        showNoiseReduction()
    }

    /**
     * Same return path for the convert feature (request code 12).
     */
    private val convertSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? ->
        BaseActivity.setClicked(false)
        openConvertAudio()
    }


    /**
     * Same return path for my work (request code 16).
     */
    private val myWorkSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? ->
        BaseActivity.setClicked(false)
        openMyWork()
    }

    /**
     * Same return path for recording, which uses the extra permission set (request code 15).
     */
    private val recordSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? ->
        BaseActivity.setClicked(false)
        openRecordAudio()
    }

    /**
     * Same return path for trim (request code 13).
     */
    private val trimSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? ->
        BaseActivity.setClicked(false)
        showTrim()
    }

    /**
     * A null view or an unknown id matches no branch. Each with-ads view and its ad-free view
     * share one action, so the tile works in whichever layout is visible.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivInApp -> {
                onRemoveAdsClick()
            }

            R.id.ivRateHome -> {
                showRateDialog()
            }

            R.id.ivEnd -> {
                openSettings()
            }

            R.id.clNoiseReduction -> {
                showNoiseReduction()
            }

            R.id.ivConvert, R.id.clConvertAdsFree -> {
                openConvertAudio()
            }

            R.id.ivTrim, R.id.clTrimAdsFree -> {
                showTrim()
            }

            R.id.ivRecordAudio, R.id.clRecordAdsFree -> {
                openRecordAudio()
            }

            R.id.ivMyWork, R.id.clMyWorkAdsFree -> {
                openMyWork()
            }
        }
    }

    /**
     * AdsHelper.shouldShowAds decides whether the banner is loaded into rlAds or the container is
     * hidden.
     */
    override fun onComplete() {
        if (AdsHelper.shouldShowAds()) {
            AdsHelper.loadBanner(this, findViewById(R.id.rlAds))
        } else {
            findViewById<RelativeLayout>(R.id.rlAds)?.visibility = View.GONE
        }
        // When "REMOVE_ADS_KEY" is true, the remove-ads icon and the with-ads tiles and background
        // are hidden and the ad-free tiles are shown; when it is false, the reverse happens.
        // Because visibility is set in both branches, the result does not depend on the previous
        // state.
        val isRemoveAdsGranted = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (isRemoveAdsGranted) {
            findViewById<AppCompatImageView>(R.id.ivInApp)?.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWithAds)?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.ivDotLineBg)?.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clAdsFree)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivDotLineBgAdsFree)?.visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.clWithAds)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivDotLineBg)?.visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clAdsFree)?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.ivDotLineBgAdsFree)?.visibility = View.GONE
        }
        // Runs after the layout switch, so a pending purchase is reported again each time this
        // callback arrives.
        checkPurchasePending()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Repeats the banner and layout switch every time the screen comes back to the front, so a
     * change to "REMOVE_ADS_KEY" made on another screen shows up here.
     */
    override fun onResume() {
        if (AdsHelper.shouldShowAds()) {
            AdsHelper.loadBanner(this,findViewById(R.id.rlAds))
        } else {
            findViewById<RelativeLayout>(R.id.rlAds)?.visibility = View.GONE
        }
        val isRemoveAdsGranted = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (isRemoveAdsGranted) {
            findViewById<AppCompatImageView>(R.id.ivInApp)?.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWithAds)?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.ivDotLineBg)?.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clAdsFree)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivDotLineBgAdsFree)?.visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.clWithAds)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivDotLineBg)?.visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clAdsFree)?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.ivDotLineBgAdsFree)?.visibility = View.GONE
        }
        // Runs after the ad-free block, so ivInApp is hidden whenever "IS_FROM_PLAY_STORE" is
        // false, even if ads have not been removed.
        val isFromPlayStore = AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
        if (!isFromPlayStore) {
            findViewById<AppCompatImageView>(R.id.ivInApp)?.visibility = View.GONE
        }
        super.onResume()
    }

    /**
     * Reads "IS_PURCHASE_PENDING" and shows the pending dialog only when it is true. Both init and
     * onComplete call this.
     */
    private fun checkPurchasePending() {
        val hasPendingPurchase = AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)
        if (hasPendingPurchase) {
            showAdFreePendingDialog(this)
        }
    }

    /**
     * Any open permission dialog is dismissed first so that two dialogs never stack. Allow goes on
     * to the retry or settings path; skip does nothing.
     */
    private fun showPermissionRationale(requestCode: Int, title: String, message: String, permissions: Array<out String>) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showPermissionDialog(
            activity = this,
            requestMessage = title,
            purposeMessage = message,
            allowListener = { openAppSettingsOrRetry(permissions, requestCode, it) },
            skipListener = { onEmptyClick(it) }
        )
    }

    /**
     * After a denial, shouldShowRationale returning false usually means the system will no longer
     * show the prompt. In that case the user is sent to this package's app-details settings, using
     * the launcher that matches requestCode, so that coming back reruns the same feature. A code
     * with no launcher here opens nothing. When a rationale can still be shown, the permissions
     * are requested again directly with the same code.
     */
    private fun openAppSettingsOrRetry(permissions: Array<out String>, requestCode: Int, view: View) {
        if (!PermissionHelper.shouldShowRationale(this, permissions)) {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", packageName, null)
            }
            when (requestCode) {
                15 -> recordSettingsLauncher.launch(intent)
                12 -> convertSettingsLauncher.launch(intent)
                10 -> noiseSettingsLauncher.launch(intent)
                13 -> trimSettingsLauncher.launch(intent)
                16 -> myWorkSettingsLauncher.launch(intent)
            }
        } else {
            PermissionHelper.requestPermissions(this, permissions, requestCode)
        }
    }

    private fun onEmptyClick(view: View) {
    }

    /**
     * cameFromDemo must be read before adLoad runs at the end, because adLoad checks it. The
     * toolbar is set before setUpToolbar changes its views.
     */
    private fun init() {
        cameFromDemo = intent.hasExtra("comeFromDemo")
        setToolbar(findViewById<Toolbar>(R.id.tbMain))
        setClickListeners()
        setUpToolbar()
        scheduleNotificationWork()
        setupAds()
        checkPurchasePending()
        FileUtils.installFontAsset(this)
        requestNotificationPermission()
        adLoad(AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false))
    }

    /**
     * getMinutesUntilWindow returns the delay in minutes. Each creation of this activity enqueues
     * a new one-time request for NotificationWorkStart.
     */
    private fun scheduleNotificationWork() {
        var initialDelay = getMinutesUntilWindow()
        val workRequest = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java).setInitialDelay(initialDelay, TimeUnit.MINUTES).build()
        WorkManager.getInstance(applicationContext).enqueue(workRequest)
    }

    /**
     * Shows all three toolbar icons and clears the title text. onResume may later hide ivInApp
     * based on the stored flags.
     */
    private fun setUpToolbar() {
        val ivInApp = findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.ivInApp)
        val tvToolbarTitle = findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tvToolbarTitle)
        val ivEnd = findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.ivEnd)
        val ivRateHome = findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.ivRateHome)

        ivInApp?.visibility = View.VISIBLE
        tvToolbarTitle?.text = ""
        ivEnd?.visibility = View.VISIBLE
        ivRateHome?.visibility = View.VISIBLE
    }

    /**
     * Listeners are set on both the with-ads and ad-free views, so whichever layout the visibility
     * switch shows can respond. findViewById results are used null-safely, so a view missing from
     * the layout is skipped.
     */
    private fun setClickListeners() {
        val ivRateHome = findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.ivRateHome)
        val ivEnd = findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.ivEnd)
        val ivInApp = findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.ivInApp)
        val clNoiseReduction = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clNoiseReduction)
        val ivConvert = findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.ivConvert)
        val ivTrim = findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.ivTrim)
        val ivRecordAudio = findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.ivRecordAudio)
        val ivMyWork = findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.ivMyWork)

        ivRateHome?.setOnClickListener(this)
        ivEnd?.setOnClickListener(this)
        ivInApp?.setOnClickListener(this)
        clNoiseReduction?.setOnClickListener(this)
        ivConvert?.setOnClickListener(this)
        ivTrim?.setOnClickListener(this)
        ivRecordAudio?.setOnClickListener(this)
        ivMyWork?.setOnClickListener(this)

        val clConvertAdsFree = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clConvertAdsFree)
        clConvertAdsFree?.setOnClickListener(this)
        val clTrimAdsFree = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clTrimAdsFree)
        clTrimAdsFree?.setOnClickListener(this)
        val clRecordAdsFree = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clRecordAdsFree)
        clRecordAdsFree?.setOnClickListener(this)
        val clMyWorkAdsFree = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clMyWorkAdsFree)
        clMyWorkAdsFree?.setOnClickListener(this)
    }

    private fun setupAds() {
        requestAds()
    }

    /**
     * Convert, my work, noise reduction and trim all check getRequiredPermissions. When a
     * permission is missing, any dialog is dismissed and a request is made with this feature's
     * code, whose result returns through onRequestPermissionsResult.
     */
    private fun openConvertAudio() {
        if (PermissionHelper.hasPermissions(this, PermissionHelper.getRequiredPermissions())) {
            val intent = Intent(this, AudioActivity::class.java)
            intent.putExtra("audioConvertType", "convertAudio")
            startScreen(intent)
        } else {
            PermissionHelper.dismissDialog()
            PermissionHelper.requestPermissions(this, PermissionHelper.getRequiredPermissions(), 12)
        }
    }

    /**
     * The "isComeFromMainScreen" extra tells MyWorkActivity it was opened from here.
     */
    private fun openMyWork() {
        if (PermissionHelper.hasPermissions(this, PermissionHelper.getRequiredPermissions())) {
            val i = Intent(this, MyWorkActivity::class.java)
            i.putExtra("isComeFromMainScreen", true)
            startScreen(i)
        } else {
            PermissionHelper.dismissDialog()
            PermissionHelper.requestPermissions(this, PermissionHelper.getRequiredPermissions(), 16)
        }
    }

    /**
     * Recording is the only feature that checks and requests getExtraPermissions, under code 15.
     */
    private fun openRecordAudio() {
        if (PermissionHelper.hasPermissions(this, PermissionHelper.getExtraPermissions())) {
            val intent = Intent(this, AudioRecorderActivity::class.java)
            startScreen(intent)
        } else {
            PermissionHelper.dismissDialog()
            PermissionHelper.requestPermissions(this, PermissionHelper.getExtraPermissions(), 15)
        }
    }

    /**
     * With permissions held, this shows a chooser dialog. Audio opens AudioActivity with
     * "noiseAudio", and video opens GalleryActivity with "noiseVideo".
     */
    private fun showNoiseReduction() {
        if (PermissionHelper.hasPermissions(this, PermissionHelper.getRequiredPermissions())) {
            val title = getString(R.string.noise_reduce)
            showAudioVideoDialog(
                imageResId = R.drawable.ic_noise_reduction,
                message = title,
                audioClickListener = { openNoiseAudio(it) },
                videoClickListener = { openNoiseVideo(it) }
            )
        } else {
            PermissionHelper.dismissDialog()
            PermissionHelper.requestPermissions(this, PermissionHelper.getRequiredPermissions(), 10)
        }
    }

    /**
     * The view parameter is only the dialog's click argument and is not used.
     */
    private fun openNoiseAudio(view: View) {
        val intent = Intent(this, AudioActivity::class.java)
        intent.putExtra("audioConvertType", "noiseAudio")
        startScreen(intent)
    }

    private fun openNoiseVideo(view: View) {
        val intent = Intent(this, GalleryActivity::class.java)
        intent.putExtra("videoConvertType", "noiseVideo")
        startScreen(intent)
    }

    /**
     * Works the same way as showNoiseReduction: "trimAudio" goes to AudioActivity and "trimVideo"
     * goes to GalleryActivity, with request code 13 when permissions are missing.
     */
    private fun showTrim() {
        if (PermissionHelper.hasPermissions(this, PermissionHelper.getRequiredPermissions())) {
            val title = getString(R.string.trim)
            showAudioVideoDialog(
                imageResId = R.drawable.ic_trim_ads_free,
                message = title,
                audioClickListener = { openTrimAudio(it) },
                videoClickListener = { openTrimVideo(it) }
            )
        } else {
            PermissionHelper.dismissDialog()
            PermissionHelper.requestPermissions(this, PermissionHelper.getRequiredPermissions(), 13)
        }
    }

    private fun openTrimAudio(view: View) {
        val intent = Intent(this, AudioActivity::class.java)
        intent.putExtra("audioConvertType", "trimAudio")
        startScreen(intent)
    }

    private fun openTrimVideo(view: View) {
        val intent = Intent(this, GalleryActivity::class.java)
        intent.putExtra("videoConvertType", "trimVideo")
        startScreen(intent)
    }

    private fun openSettings() {
        val i = Intent(this, SettingActivity::class.java)
        startScreen(i)
    }

    /**
     * The purchase dialog is offered only when isInternetConnected reports a connection; otherwise
     * the internet-connection dialog is shown.
     */
    private fun onRemoveAdsClick() {
        if (isInternetConnected(this)) {
            showDialogBuyAdFree { view ->
                purchaseAdFree(view)
            }
        } else {
            showInternetConnectionDialog()
        }
    }

    /**
     * The dialog's view argument is not used; the purchase itself starts through startPurchase.
     */
    private fun purchaseAdFree(view: View) {
        startPurchase()
    }

    private fun showRateDialog() {
        showRateAppDialog { view ->
            rateApp(view)
        }
    }

    /**
     * Calls the top-level rateApp in app.util with this activity; the qualified name avoids
     * calling this method again.
     */
    private fun rateApp(view: View) {
        app.util.rateApp(this)
    }

    private fun requestAds() {
        AdsHelper.loadBanner(this, findViewById(R.id.rlAds))
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older versions
     * skip the request. Code 1234 has no branch in onRequestPermissionsResult.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionHelper.hasPermissions(this, notificationPermissions)) {
                PermissionHelper.requestPermissions(this, notificationPermissions, 1234)
            }
        }
    }

    /**
     * Placed after init in the source, but property initializers run when the object is
     * constructed, before onCreate calls init. The array is therefore already set when
     * requestNotificationPermission reads it.
     */
    private val notificationPermissions = arrayOf(
        android.Manifest.permission.POST_NOTIFICATIONS
    )
}
