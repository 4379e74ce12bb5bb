/*
 * Two Context extensions that build modal dialogs from layouts and leave the outcome to a
 * caller-supplied click listener. The ad-free dialog is 90% of SCREEN_WIDTH wide, and its buy
 * button calls the listener and then dismisses. The rate dialog zooms in its smiley rating view.
 * When the zoom ends, a Handler runnable steps the selected smiley from 0 to 4 every 200 ms and
 * then reveals the rate row. Every way out of the dialog removes the runnable, so nothing is
 * posted against a dismissed dialog. Neither dialog closes on an outside tap.
 */
package com.module.utils

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.utils.SCREEN_WIDTH
import com.hsalf.smilerating.SmileRating
import com.module.R

/**
 * onClickListener receives the tapped buy view and runs before dismissal. Cancel only dismisses.
 */
fun Context.showDialogBuyAdFree(onClickListener: View.OnClickListener) {

    val dialog = Dialog(this)
    dialog.setContentView(R.layout.sm_dialog_buy_adfree)

    val lp = WindowManager.LayoutParams()
    val window = dialog.window

    // Copying the current attributes keeps everything except the size and width set below. The
    // MATCH_PARENT width is then overwritten.
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Integer math: SCREEN_WIDTH 1080 gives 1080 - 108 = 972 px, and 1085 gives 1085 - 108 =
        // 977.
        lp.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        window.attributes = lp
    }
    dialog.setCanceledOnTouchOutside(false)

    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    val tvBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)


    tvBuy.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }


    tvCancel.setOnClickListener {
        dialog.dismiss()
    }

    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * rateNowClickListener fires from the rate button with that view, or from a smiley pick with
 * ratingView.
 */
fun Context.showRateAppDialog(rateNowClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.sm_dialog_rate_app)
    dialog.setCanceledOnTouchOutside(false)
    val window = dialog.window
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    val ivCancel = dialog.findViewById<AppCompatImageView>(R.id.ivCancel)
    val tvLater = dialog.findViewById<AppCompatTextView>(R.id.tvLater)
    val tvRateApp = dialog.findViewById<AppCompatTextView>(R.id.tvRateApp)
    val llRateApp = dialog.findViewById<LinearLayout>(R.id.llRateApp)
    val rlMain = dialog.findViewById<RelativeLayout>(R.id.rlMain)
    // CHANGING transitions let rlMain animate its size change when llRateApp becomes visible.
    rlMain.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
    val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.list_item_zoom)
    val ratingView = dialog.findViewById<SmileRating>(R.id.ratingView)
    ratingView.clearAnimation()
    ratingView.startAnimation(animation)
    // Handler() binds to the calling thread's Looper, so the steps run on the thread that shows
    // the dialog.
    val handler = Handler()

    // Steps the selected smiley from 0 up to 4, then reveals the rate button
    val runnable: Runnable = object : Runnable {
        override fun run() {
            // Each pass raises selectedSmile by one and reposts itself after 200 ms. Starting from
            // 0, it needs four posts (about 800 ms) to reach 4. Any value outside 0 to 4 matches
            // no branch, and the chain stops.
            when (ratingView.selectedSmile) {
                0 -> {
                    ratingView.selectedSmile = 1
                    handler.postDelayed(this, 200)
                }
                1 -> {
                    ratingView.selectedSmile = 2
                    handler.postDelayed(this, 200)
                }
                2 -> {
                    ratingView.selectedSmile = 3
                    handler.postDelayed(this, 200)
                }
                3 -> {
                    ratingView.selectedSmile = 4
                    handler.postDelayed(this, 200)
                }
                4 -> {
                    handler.removeCallbacks(this)
                    llRateApp.visibility = View.VISIBLE
                }
            }
        }
    }


    // Removing the callbacks stops a pending step from changing the views of a closed dialog.
    tvLater.setOnClickListener {
        dialog.dismiss()
        handler.removeCallbacks(runnable)
    }

    tvRateApp.setOnClickListener {
        rateNowClickListener.onClick(it)
        handler.removeCallbacks(runnable)
        dialog.dismiss()
    }

    animation.setAnimationListener(object : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation) {}


        // Stepping begins only after the zoom finishes. The reset to 0 makes each run start from
        // the first smiley, and the first step comes 200 ms later.
        override fun onAnimationEnd(animation: Animation) {
            ratingView.selectedSmile = 0
            handler.postDelayed(runnable, 200)

        }

        override fun onAnimationRepeat(animation: Animation) {}
    })

    ivCancel.setOnClickListener {
        dialog.dismiss()
        handler.removeCallbacks(runnable)
    }

    // A user pick counts as choosing to rate. The smiley and reselected values are ignored, and
    // the listener gets ratingView as the clicked view.
    ratingView.setOnSmileySelectionListener { smiley, reselected ->
        rateNowClickListener.onClick(ratingView)
        handler.removeCallbacks(runnable)
        dialog.dismiss()
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}
