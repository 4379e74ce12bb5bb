/*
 * Gives every screen the same lifecycle. onCreate sets the layout, then reads and stores the
 * purchase state, which calls the subclass's onComplete before the subclass's own onCreate body
 * runs. isClicked and isShowInterstitial live in the companion object, so every screen shares
 * them.
 */
package com.sm.noisereducer.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.ads.AppOpenAdManager
import app.callback.CompleteListener
import app.util.AdsHelper
import app.util.StoragePaths
import app.util.deleteTokenIfAdsRemoved
import com.common.module.storage.AppPref
import com.sm.noisereducer.application.BaseApplication
import stubs.billing.BillingStandIn

/**
 * Base of every screen: sets the layout from getLayoutId, learns the purchase state from billing
 * and then calls getCompleteListener()'s onComplete, opens screens once per click, shows toasts.
 */
abstract class BaseActivity : AppCompatActivity() {

    open fun getLayoutId(): Int? = null

    open fun getCompleteListener(): CompleteListener? = null

    /** Called when an interstitial closes, or at once when there was none to show. */
    open fun onAdDismissed() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must already be set, because onComplete handlers such as TrimAudioActivity's
        // look up views in it.
        getLayoutId()?.let { setContentView(it) }
        storePurchaseState(BillingStandIn.isPurchased(REMOVE_ADS_PRODUCT), BillingStandIn.isPending(REMOVE_ADS_PRODUCT))
    }

    override fun onResume() {
        super.onResume()
        // Any screen that resumes reopens the click guard, so returning from an opened screen
        // allows the next click.
        isClicked = false
        // Back from the background (BaseApplication set the flag on the app's ON_STOP).
        if (isShowInterstitial) {
            // The flag is cleared before the ad is requested, so one return from the background
            // asks for at most one app-open ad.
            isShowInterstitial = false
            AppOpenAdManager.getInstance(BaseApplication.instance)
                ?.showAd(true, AdsHelper.shouldShowAds(), !StoragePaths.recording)
        }
    }

    fun startScreen(intent: Intent) {
        // Drops a second tap that comes before a resume clears isClicked, so a double tap opens
        // only one screen.
        if (isClicked) return
        isClicked = true
        startActivity(intent)
    }

    fun showToast(message: String, long: Boolean = false) {
        Toast.makeText(this, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun setToolbar(toolbar: Toolbar?) {
        toolbar?.let { setSupportActionBar(it) }
    }

    /** Buys the ad-free product; the answer is stored and handed on like the state at start. */
    fun startPurchase() {
        BillingStandIn.purchase(REMOVE_ADS_PRODUCT) { purchased, pending ->
            storePurchaseState(purchased, pending)
        }
    }

    private fun storePurchaseState(purchased: Boolean, pending: Boolean) {
        // REMOVE_ADS_KEY is the key AdsHelper.shouldShowAds reads. apply updates the in-memory
        // preferences at once, so ad calls made from onComplete already see the new value.
        AppPref.getInstance().sharedPreferences.edit()
            .putBoolean("REMOVE_ADS_KEY", purchased)
            .putBoolean("IS_PURCHASE_PENDING", pending)
            .apply()
        deleteTokenIfAdsRemoved()
        // Runs for every stored state, both at onCreate and for each purchase answer, so
        // onComplete may run more than once per screen.
        getCompleteListener()?.onComplete()
    }

    companion object {
        private const val REMOVE_ADS_PRODUCT = "remove_ads"
        private var isClicked = false
        private var isShowInterstitial = false

        fun setClicked(clicked: Boolean) {
            isClicked = clicked
        }

        fun showInterstitial(show: Boolean) {
            isShowInterstitial = show
        }
    }
}
