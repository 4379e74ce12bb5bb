/*
 * Shows a full-screen screen that asks whether to leave the app. "Yes" calls finishAffinity, which
 * also closes the activities below this one that share its affinity, while "No" and Back finish
 * only this screen. onCreate inflates the layout and wires the buttons first, then stretches the
 * window, loads four zoom animations and labels the buttons with characters built from code
 * points.
 */
package com.module.activities

import android.os.Bundle
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.module.R

class ExitActivity : AppCompatActivity() {

    /**
     * Code points above U+FFFF, so getEmojiByUnicode turns each one into two chars. sad labels Yes
     * and happy labels No.
     */
    var sad = 0x1F61E
    var happy = 0x1F60A

    lateinit var zoomAnimationIvAdd1 : Animation
    lateinit var zoomAnimationIvAdd2 : Animation
    lateinit var zoomAnimationIvAdd3 : Animation
    lateinit var zoomAnimationIvAdd4 : Animation

    private fun initView() {
        findViewById<AppCompatTextView>(R.id.btnNo)?.setOnClickListener {
            finish()
        }

        findViewById<AppCompatTextView>(R.id.btnYes)?.setOnClickListener {
            finishAffinity()
        }
    }

    /**
     * Character.toChars returns a surrogate pair for code points beyond the Basic Multilingual
     * Plane, so 0x1F60A becomes a two-char String rather than one truncated char.
     */
    fun getEmojiByUnicode(unicode: Int): String {
        return String(Character.toChars(unicode))
    }

    /**
     * Back behaves like No: it closes only this screen.
     */
    override fun onBackPressed() {
        finish()
        return
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)

        initView()

        // Overrides whatever window size the theme gives, making it fill the screen both ways.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        zoomAnimationIvAdd1 = AnimationUtils.loadAnimation(this,R.anim.ad_zoom)
        zoomAnimationIvAdd2 = AnimationUtils.loadAnimation(this,R.anim.ad_zoom)
        zoomAnimationIvAdd3 = AnimationUtils.loadAnimation(this,R.anim.ad_zoom)
        zoomAnimationIvAdd4 = AnimationUtils.loadAnimation(this,R.anim.ad_zoom)


        // The ?. calls skip silently if the layout has no such button.
        findViewById<AppCompatTextView>(R.id.btnYes)?.text = " Yes " + getEmojiByUnicode(sad)
        findViewById<AppCompatTextView>(R.id.btnNo)?.text = " No " + getEmojiByUnicode(happy)
    }

}
