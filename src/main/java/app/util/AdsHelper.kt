/*
 * Loads banner and interstitial ads through the Google Mobile Ads SDK, checking the REMOVE_ADS_KEY
 * preference that BaseActivity writes after a purchase. At most one interstitial is cached in
 * interstitialAd. loadInterstitial fills that slot and showInterstitial empties it, so a new load
 * is needed before each show. However the interstitial fares, a BaseActivity caller ends up in
 * onAdDismissed.
 */
package app.util

import android.app.Activity
import android.view.View
import android.widget.RelativeLayout
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.sm.noisereducer.activities.BaseActivity

/**
 * Banner and interstitial ads; all calls do nothing once ads were removed ("REMOVE_ADS_KEY").
 */
object AdsHelper {
    private const val BANNER_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    private const val INTERSTITIAL_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    private var interstitialAd: InterstitialAd? = null

    fun shouldShowAds(): Boolean =
        !AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)

    fun loadBanner(activity: Activity, container: RelativeLayout?) {
        // Without a container there is nothing to fill. With ads removed, the container is hidden
        // rather than left empty.
        if (container == null) return
        if (!shouldShowAds()) {
            container.visibility = View.GONE
            return
        }
        val adView = AdView(activity)
        adView.adUnitId = BANNER_ID
        adView.setAdSize(AdSize.BANNER)
        // The container becomes visible only after an ad loads and is hidden again on failure.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                container.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                container.visibility = View.GONE
            }
        }
        // Old views are cleared so repeated calls leave a single banner.
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    fun loadInterstitial(activity: Activity) {
        // A cached ad blocks a second load. A failed load leaves the slot empty, so the next call
        // tries again.
        if (!shouldShowAds() || interstitialAd != null) return
        InterstitialAd.load(activity, INTERSTITIAL_ID, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                }
            })
    }

    /** Shows the loaded interstitial; without one (or without ads) the screen's onAdDismissed runs at once. */
    fun showInterstitial(activity: Activity) {
        val ad = interstitialAd
        if (ad == null || !shouldShowAds()) {
            (activity as? BaseActivity)?.onAdDismissed()
            return
        }
        // Emptying the slot before show means each loaded ad is shown only once.
        interstitialAd = null
        // Both the closed path and the failed-to-show path call onAdDismissed, so the screen goes
        // on either way. An activity that is not a BaseActivity gets no call.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                (activity as? BaseActivity)?.onAdDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                (activity as? BaseActivity)?.onAdDismissed()
            }
        }
        ad.show(activity)
    }
}
