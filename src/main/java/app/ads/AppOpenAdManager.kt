package app.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.sm.noisereducer.application.BaseApplication
import java.util.Date

/**
 * Registers for activity lifecycle callbacks to track which activity an ad can be shown over.
 */
class AppOpenAdManager(myApplication: BaseApplication) : Application.ActivityLifecycleCallbacks {

    // Number of hours a loaded ad stays usable.
    private var cacheHours = 4L
    private val application: BaseApplication = myApplication
    private var loadTime: Long = 0
    private var currentActivity: Activity? = null

    init {
        this.application.registerActivityLifecycleCallbacks(this)
    }

    companion object {

        /**
         * The ad and the showing flag are held in the companion, so every instance shares them.
         */
        private var appOpenAd: AppOpenAd? = null
        private var isShowingAd = false

        @SuppressLint("StaticFieldLeak")
        private var instance: AppOpenAdManager? = null

        /**
         * The first call creates the manager; later calls return it and ignore their argument.
         */
        fun getInstance(baseApplication: BaseApplication): AppOpenAdManager? {
            if (instance == null) {
                instance = AppOpenAdManager(baseApplication)
            }
            return instance
        }
    }

    /**
     * Utility method that checks if ad exists and was loaded recently enough to be shown.
     */
    private fun isAdAvailable(): Boolean {
        return appOpenAd != null && isLoadedWithin(cacheHours)
    }

    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private fun isLoadedWithin(hours: Long): Boolean {
        // An hour is 3600000 ms, so with 4 hours the ad expires 14400000 ms after loading.
        return (Date().time - loadTime) < (hours * 3600000)
    }

    /**
     * Request an ad.
     */
    fun loadAd(value1: Boolean, value2: Boolean, value3: Boolean) {
        // All three flags must be true; otherwise the call does nothing.
        if (value1 && value2 && value3) {
            // Do not load an ad if a fresh one is already available.
            if (isAdAvailable()) {
                return
            }

            val loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    super.onAdLoaded(appOpenAd)
                    AppOpenAdManager.appOpenAd = appOpenAd
                    // The load time is set only on success, and that starts the expiry window.
                    loadTime = Date().time
                }
            }
            val request = AdRequest.Builder().build()
            // Loading is asynchronous; the ad becomes available only once onAdLoaded runs.
            AppOpenAd.load(
                application, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request, loadCallback
            )
        }
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    fun showAd(value1: Boolean, value2: Boolean, value3: Boolean) {
        if (value1 && value2 && value3) {
            // If the app open ad is already showing, do not show the ad again.
            if (isShowingAd || !isAdAvailable()) {
                // Starts a load instead, so that a later call can show the ad.
                loadAd(value1, value2, value3)
                return
            }

            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null
                        isShowingAd = false
                        // Dismissal starts loading the next ad, using the same flags.
                        loadAd(value1, value2, value3)
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        appOpenAd = null
                        loadAd(value1, value2, value3)
                    }

                    override fun onAdShowedFullScreenContent() {
                        isShowingAd = true
                    }
                }
            appOpenAd?.let {
                // With no current activity nothing is shown, and the ad stays cached.
                if (currentActivity != null) {
                    appOpenAd?.show(currentActivity!!)
                }
            }
            appOpenAd?.setFullScreenContentCallback(fullScreenContentCallback)
        }
    }

    /**
     * Both start and resume record the activity, so it tracks the one in front.
     */
    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

    /**
     * Only the tracked activity clears the reference when destroyed; one that ends after the next
     * has started leaves it.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity == activity) currentActivity = null
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

}
