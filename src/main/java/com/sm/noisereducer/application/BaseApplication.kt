/*
 * Sets up process-wide state when the app starts and shows an interstitial each time the whole app
 * goes to the background. onCreate stores the instance, then runs the preference, screen-size and
 * ad setup that read it, and then registers for process lifecycle events.
 */
package com.sm.noisereducer.application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import app.ads.AppOpenAdManager

import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions
import com.sm.noisereducer.activities.BaseActivity

import app.util.*
import app.util.StoragePaths

import java.util.Date
import java.util.Random

class BaseApplication: MultiDexApplication(), LifecycleEventObserver {
    /**
     * Runs for process-level lifecycle events, where ON_STOP arrives once the app's last visible
     * activity has stopped.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
               // The ad is skipped while the recording flag is set, so a recording in progress is
               // not interrupted.
               if (!StoragePaths.recording) {
                   BaseActivity.showInterstitial(true)
               }
            }
            else -> {  }
        }
    }
    /**
     * Divides milliseconds by 1000 to get seconds, then takes the remainder by Int.MAX_VALUE so it
     * fits an Int; 5,000,000,000 seconds gives 705,032,706.
     */
    fun generateId() =
        try {
            (Date().time / 1000L % Integer.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            // The fallback falls in the range 10 to 9008.
            Random().nextInt(8999) + 10
        }
    override fun onCreate() {
        super.onCreate()
        // Must come before the next two calls, because they read the lateinit field and would
        // throw if it were still unset.
        instance = this
        MultiDex.install(this)
        AppPref.initialize(instance)
        setBaseWindowDimensions(instance)
        storeScreenSize(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        AppOpenAdManager.getInstance(this)
    }

    companion object {
        /**
         * Starts true, and nothing in this file changes it, so both accessors below return true.
         */
        private var active: Boolean = true
        fun isActive() = active
        fun canOpenSplash() = active
        lateinit var instance: BaseApplication
    }
}
