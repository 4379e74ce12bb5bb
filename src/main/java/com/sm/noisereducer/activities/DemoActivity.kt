/*
 * Shows a promotion screen built from a locally stored JSON file parsed into AdDataResponse with
 * Gson. The logo, description, name and button label come from its changeStatus section. The
 * action button opens the promoted store URL, and skip moves on to MainActivity with a
 * comeFromDemo flag. Back closes the whole task instead of returning.
 */
package com.sm.noisereducer.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.sm.noisereducer.R
import app.callback.CompleteListener
import app.util.FileUtils

class DemoActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned in init before the click listeners are set, so onClick can read it.
     */
    private lateinit var adDataResponse: AdDataResponse

    /**
     * A null URL does nothing; otherwise an ACTION_VIEW intent opens it with whatever app handles
     * the URI.
     */
    private fun openUrl(url: String?) {
        if (url != null) {
            val i = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            startActivity(i)
        }
    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // Tells MainActivity it was reached from this screen.
            putExtra("comeFromDemo", true)
        }
        startActivity(intent)
        finish()
    }

    private fun setClickListeners() {
        findViewById<AppCompatTextView>(R.id.tvNavigate)!!.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSkip)!!.setOnClickListener(this)
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_demo
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvNavigate -> {
                openUrl(adDataResponse.changeStatus?.playStoreUrl)
            }
            R.id.tvSkip -> {
                navigateToMain()
            }
        }
    }

    override fun getCompleteListener(): CompleteListener? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        val data = FileUtils.readDataFile(this)
        adDataResponse = Gson().fromJson(data, AdDataResponse::class.java)

        val changeStatus = adDataResponse.changeStatus

        // A failed image load is only logged, so the text and listeners below are still set up.
        try {
            Glide.with(this)
                .load(changeStatus?.appLogo)
                .into(findViewById<AppCompatImageView>(R.id.ivLogo)!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        findViewById<AppCompatTextView>(R.id.tvDescription)?.text = changeStatus?.description
        // The button text may hold "name##action"; trailing empty parts are ignored
        val strings: List<String>? = changeStatus?.buttonText?.split("##".toRegex())?.dropLastWhile { it.isEmpty() }
        // "Foo##Open" splits into two parts, giving name "Foo" and button "Open". Text without
        // "##", text with three parts, or a null buttonText all put the whole text on the button.
        if (strings?.size == 2) {
            findViewById<AppCompatTextView>(R.id.tvName)?.text = strings[0]
            findViewById<AppCompatTextView>(R.id.tvNavigate)?.text = strings[1]
        } else {
            findViewById<AppCompatTextView>(R.id.tvNavigate)?.text = changeStatus?.buttonText
        }
        setClickListeners()
    }

    /**
     * finishAffinity closes this activity and the ones below it in the task, so back leaves the
     * app instead of going to an earlier screen.
     */
    override fun onBackPressed() {
        finishAffinity()
    }
}
