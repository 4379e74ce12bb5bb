/*
 * Shows the bundled license pages from the assets license folder in a WebView, under a toolbar
 * whose end icon goes back. onCreate calls init, which sets up the toolbar and gives the WebView
 * side margins. It then colors the status bar on Lollipop and later. Finally it configures zoom
 * and wide-viewport settings and loads the pages.
 */
package com.sm.noisereducer.activities

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.callback.CompleteListener
import com.sm.noisereducer.R
import java.io.IOException

class LicenseDetailActivity : BaseActivity() {

    override fun getLayoutId(): Int? {
        return R.layout.comman_activity_webview_all
    }

    override fun getCompleteListener(): CompleteListener? {
        // No CompleteListener is supplied for this screen.
        return null
    }

    private fun init() {
        setUpToolbar()
        // The cast requires the WebView's parent to give it margin layout params; the margins set
        // below are in pixels.
        val params: ViewGroup.MarginLayoutParams = findViewById<WebView>(R.id.wvAll)?.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(20, 0, 20, 0)
        findViewById<WebView>(R.id.wvAll)?.layoutParams = params
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        loadUrl()
    }

    private fun loadUrl() {
        val webView = findViewById<WebView>(R.id.wvAll)
        webView?.apply {
            clearCache(true)
            settings.builtInZoomControls = true
            setInitialScale(2)
            settings.setLoadWithOverviewMode(true)
            settings.useWideViewPort = true
            try {
                val list: Array<String> = assets.list("license")!!
                // Each .html name in the folder is passed to loadUrl in turn, so with several
                // files each load replaces the one before.
                for (path in list) if (!TextUtils.isEmpty(path) && path.endsWith(".html")) loadUrl("file:///android_asset/license/$path")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.apply {
            text = getString(R.string.license_credits)
        }
        // The end icon is made visible and acts as the back button.
        findViewById<AppCompatImageView>(R.id.ivEnd)?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
}
