/*
 * Wires the settings rows to their actions: back, rate, share the app name, check for updates, and
 * open the license screen. getCompleteListener returns null, so the purchase-state step at start
 * loads no ads here.
 */
package com.sm.noisereducer.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.callback.CompleteListener
import app.util.rateApp
import app.util.shareText
import app.util.showAppUpdateDialog
import com.sm.noisereducer.R

class SettingActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutId(): Int? {
        return R.layout.activity_setting
    }

    override fun getCompleteListener(): CompleteListener? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for (id in intArrayOf(R.id.ivEnd, R.id.tvRateApp, R.id.tvShareApp, R.id.tvCheckUpdate, R.id.tvLicense)) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.tvRateApp -> rateApp(this)
            R.id.tvShareApp -> shareText(this, getString(R.string.app_name))
            R.id.tvCheckUpdate -> showAppUpdateDialog()
            // Only the license screen goes through startScreen, so a double tap opens it once.
            R.id.tvLicense -> startScreen(Intent(this, LicenseDetailActivity::class.java))
        }
    }
}
