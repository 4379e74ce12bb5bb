/*
 * Makes one network request for the app's ad data, writes it as JSON to the data file with a
 * status flag in preferences, then moves on.
 */
package com.sm.noisereducer.activities

import android.content.Intent
import android.os.Bundle
import app.util.FileUtils
import app.util.isInstalledFromStore
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.sm.noisereducer.datalayers.retrofit.ApiInterface
import com.sm.noisereducer.datalayers.retrofit.RetrofitProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher (and the notifications' target): fetches the promoted-app data, stores it for
 * MainActivity (the OnAdLoaded screen) and DemoActivity, then opens MainActivity.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = AppPref.getInstance().sharedPreferences
        preferences.edit().putBoolean("IS_FROM_PLAY_STORE", isInstalledFromStore(this)).apply()
        // The request runs on the IO dispatcher and the rest on the main thread. Any exception
        // becomes null, so a network failure still leads to MainActivity.
        CoroutineScope(Dispatchers.Main).launch {
            val adData = withContext(Dispatchers.IO) {
                try {
                    RetrofitProvider.createAdService(ApiInterface::class.java)
                        .getServerAdsUsingAppKey(packageName).execute().body()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            // Only a non-null body is saved. Retrofit gives a null body for an unsuccessful
            // response, and the data stored earlier then stays as it was.
            if (adData != null) {
                FileUtils.writeDataFile(this@SplashActivity, Gson().toJson(adData))
                preferences.edit().putBoolean("isStatusChanged", adData.isStatusChanged == true).apply()
            }
            startScreen(Intent(this@SplashActivity, MainActivity::class.java))
            // finish removes the splash screen, so back from MainActivity does not return here.
            finish()
        }
    }
}
