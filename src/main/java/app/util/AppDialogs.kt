/*
 * Builds and shows the app's modal dialogs, each inflated from its own layout resource. Every
 * function copies the dialog window's attributes, makes the window background transparent, and
 * sets the width from StoragePaths.screenWidth before writing the attributes back. It then finds
 * the layout's views, wires their clicks and shows the dialog. Confirm buttons run the caller's
 * listener and close the dialog, except the name dialog, which leaves closing to its listener.
 * Cancel or close buttons only close it.
 */
package app.util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.callback.RenameListener
import com.sm.noisereducer.R

fun Context.showAppUpdateDialog(){
    val dialogRateApp = this.let { Dialog(it) }
    dialogRateApp.setContentView(R.layout.dialog_app_update_check)
    val win = dialogRateApp.window
    val layoutParams = WindowManager.LayoutParams()
    if (win != null) {
        // Starting from the window's current attributes keeps its other settings when the params
        // are written back below; without a window the defaults are used and nothing is applied.
        layoutParams.copyFrom(win.attributes)
    }
    // A transparent window background leaves only the layout's own drawing visible around the
    // content.
    win?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    // The second width assignment is the one that applies: nine tenths of the screen width, e.g.
    // 1080 - 1080/10 = 972 px. screenWidth starts at 0, so it must be set before any dialog here
    // is shown, or the width works out to 0.
    layoutParams.width = StoragePaths.screenWidth - StoragePaths.screenWidth/10
    win?.attributes = layoutParams

    val tvUpdateNow: TextView = dialogRateApp.findViewById(R.id.tvUpdateNow)
    val ivClose: ImageView = dialogRateApp.findViewById(R.id.ivClose)

    tvUpdateNow.setOnClickListener {
        // Passes the receiver Context to rateApp, then cancels the dialog.
        rateApp(this)
        dialogRateApp.cancel()
    }
    ivClose.setOnClickListener {
        dialogRateApp.cancel()
    }

    // Touches outside no longer close it, but the back key still cancels it, because the dialog
    // stays cancelable.
    dialogRateApp.setCanceledOnTouchOutside(false)
    dialogRateApp.show()
}

/**
 * Shows a chooser whose icon and message come from the caller; each of the two buttons runs its
 * listener with the clicked view first and dismisses the dialog afterwards.
 */
fun Context.showAudioVideoDialog(
    imageResId: Int,
    message: String,
    audioClickListener: View.OnClickListener,
    videoClickListener: View.OnClickListener,
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_audio_video)

    val win = dialog.window
    val lp = WindowManager.LayoutParams()
    if (win != null) {
        lp.copyFrom(win.attributes)
    }
    win?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    lp.width = WindowManager.LayoutParams.MATCH_PARENT
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT
    lp.width = StoragePaths.screenWidth - StoragePaths.screenWidth / 10
    win?.attributes = lp

    // Back or an outside touch closes the dialog without running either listener.
    dialog.setCancelable(true)

    val ivAudio: AppCompatImageView = dialog.findViewById(R.id.ivAudio)
    val ivVideo: AppCompatImageView = dialog.findViewById(R.id.ivVideo)
    val ivNoise: AppCompatImageView = dialog.findViewById(R.id.ivNoiseReduction)
    val tvNoise: AppCompatTextView = dialog.findViewById(R.id.tvNoiseReduction)

    ivNoise.setImageResource(imageResId)
    tvNoise.text = message

    ivAudio.setOnClickListener {
        audioClickListener.onClick(it)
        dialog.dismiss()
    }
    ivVideo.setOnClickListener {
        videoClickListener.onClick(it)
        dialog.dismiss()
    }

    dialog.show()
}

/**
 * Shows a notice whose only control is a close button; back and outside touches also close it
 * under the Dialog defaults.
 */
fun Context.showInternetConnectionDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)
    val win = dialog.window
    val lp = WindowManager.LayoutParams()
    if (win != null) {
        lp.copyFrom(win.attributes)
    }
    win?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    lp.width = WindowManager.LayoutParams.MATCH_PARENT
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT
    lp.width = StoragePaths.screenWidth - StoragePaths.screenWidth / 10
    win?.attributes = lp
    val ivClose = dialog.findViewById<AppCompatImageView>(R.id.ivClose)

    ivClose.setOnClickListener { dialog.dismiss() }

    dialog.show()
}

/**
 * Shows the dialog and returns it with no click handlers, so the caller owns it and must dismiss
 * it. A null context throws at the !!, and the width is four fifths of the screen, e.g. 1080 - 216
 * = 864 px.
 */
fun showMoveFileDialog(context: Context?): Dialog {
    val dialogMoveFiles = context!!.let { Dialog(it) }
    dialogMoveFiles.setContentView(R.layout.dialog_move_file)
    val win = dialogMoveFiles.window
    val layoutParams = WindowManager.LayoutParams()
    if (win != null) {
        layoutParams.copyFrom(win.attributes)
    }
    win?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    layoutParams.width = StoragePaths.screenWidth - StoragePaths.screenWidth / 5
    win?.attributes = layoutParams
    dialogMoveFiles.setCanceledOnTouchOutside(false)
    dialogMoveFiles.show()
    return dialogMoveFiles
}

/**
 * The dialog is built on the context parameter, while the error strings are looked up through the
 * receiver Context.
 */
fun Context.showEnterVideoNameDialog(
    context: Context,
    textData: String,
    clickOfCreate: RenameListener
) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_enter_video_name)
    val win = dialog.window
    val lp = WindowManager.LayoutParams()
    if (win != null) {
        lp.copyFrom(win.attributes)
    }
    win?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    lp.width = WindowManager.LayoutParams.MATCH_PARENT
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT
    lp.width = StoragePaths.screenWidth - StoragePaths.screenWidth / 10
    win?.attributes = lp
    // Back and outside touches are ignored, so only ivClose or the listener can close this dialog.
    dialog.setCancelable(false)
    val edtFileName = dialog.findViewById<AppCompatEditText>(R.id.edtFileName)
    val tvSave = dialog.findViewById<AppCompatTextView>(R.id.tvSave)
    val ivClose = dialog.findViewById<AppCompatImageView>(R.id.ivClose)

    edtFileName.setText(textData)
    // Places the cursor after the prefilled name, e.g. index 5 for "clip1".
    edtFileName.setSelection(textData.length)

    tvSave.setOnClickListener {
        // Validation runs on the trimmed text: "   " gets the type_text error, " .abc " gets the
        // dot error, and " clip " reaches the listener as "clip".
        if (edtFileName.text.toString().trim().isEmpty()) {
            edtFileName.error = this@showEnterVideoNameDialog.getString(R.string.type_text)
        } else if (edtFileName.text.toString().trim().startsWith(".")) {
            edtFileName.error = this@showEnterVideoNameDialog.getString(R.string.name_not_start_with_dot)
        } else {
            // The dialog is not dismissed here. The listener gets the dialog and the field, so it
            // can close the dialog or put an error on the field itself.
            clickOfCreate.onRenameConfirmed(
                edtFileName.text.toString().trim(),
                dialog,
                edtFileName
            )
        }
    }

    ivClose.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

/**
 * A non-cancelable notice whose only button, tvBuy, just dismisses it.
 */
fun showAdFreePendingDialog(context: Context) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)
    val win = dialog.window
    val lp = WindowManager.LayoutParams()
    if (win != null) {
        lp.copyFrom(win.attributes)
    }
    win?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    lp.width = WindowManager.LayoutParams.MATCH_PARENT
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT
    lp.width = StoragePaths.screenWidth - StoragePaths.screenWidth / 10
    win?.attributes = lp
    dialog.setCancelable(false)
    val tvBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)

    tvBuy.setOnClickListener { dialog.dismiss() }

    dialog.show()
}

fun showDeleteDialog(
    context: Context?,
    message: String?,
    clickOfDelete: View.OnClickListener
) {
    // A null context throws NullPointerException here, before any dialog exists.
    val dialog = context!!.let { Dialog(it) }
    dialog.setContentView(R.layout.dialog_delete)
    val win = dialog.window
    val lp = WindowManager.LayoutParams()
    if (win != null) {
        lp.copyFrom(win.attributes)
    }
    win?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    lp.width = WindowManager.LayoutParams.MATCH_PARENT
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT
    lp.width = StoragePaths.screenWidth - StoragePaths.screenWidth / 10
    win?.attributes = lp
    val tvYes: AppCompatTextView = dialog.findViewById(R.id.tvOk)
    val tvCancel: AppCompatTextView = dialog.findViewById(R.id.tvCancel)
    // This id is taken from com.module.R rather than the app's R, so dialog_delete must contain a
    // view with that id.
    val tvMessage: AppCompatTextView = dialog.findViewById(com.module.R.id.tvMessage)
    tvMessage.text = message
    tvCancel.setOnClickListener {
        dialog.dismiss()
    }
    // Unlike the other confirm buttons, this one dismisses first and then calls the listener,
    // passing tvYes as the view.
    tvYes.setOnClickListener {
        dialog.dismiss()
        clickOfDelete.onClick(tvYes)
    }
    dialog.show()
}

fun showLostDataConfirmationDialog(
    title: String,
    context: Context?,
    onClickListener: View.OnClickListener
) {
    val dialogLostDataConfirmation = context!!.let { Dialog(it) }
    dialogLostDataConfirmation.setContentView(R.layout.dialog_lost_data_confirmation)
    val win = dialogLostDataConfirmation.window
    val layoutParams = WindowManager.LayoutParams()
    if (win != null) {
        layoutParams.copyFrom(win.attributes)
    }
    win?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    layoutParams.width = StoragePaths.screenWidth - StoragePaths.screenWidth / 10
    win?.attributes = layoutParams
    val tvTitle: AppCompatTextView = dialogLostDataConfirmation.findViewById(R.id.dialogTitle)
    // An empty title keeps whatever text the layout already has.
    if (title.isNotEmpty()) {
        tvTitle.text = title
    }
    val tvStop: AppCompatTextView = dialogLostDataConfirmation.findViewById(R.id.tvStop)
    val tvCancel: AppCompatTextView = dialogLostDataConfirmation.findViewById(R.id.tvCancel)
    dialogLostDataConfirmation.setCanceledOnTouchOutside(false)
    tvCancel.setOnClickListener {
        dialogLostDataConfirmation.dismiss()
    }
    tvStop.setOnClickListener {
        onClickListener.onClick(it)
        dialogLostDataConfirmation.dismiss()
    }
    dialogLostDataConfirmation.show()
}

/**
 * Both buttons close the dialog with cancel(), so an OnCancelListener the caller sets on it would
 * also fire; proceed runs the listener before cancelling.
 */
fun showOnBackPressDialog(
    context: Context?,
    message: String?,
    deleteClickListener: View.OnClickListener
) {
    // Create the dialog
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_on_backpress)

    // Set dialog attributes
    val window = dialog.window
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    // The same sizing as the other dialogs, written as an apply block, with the final width of
    // nine tenths of the screen.
    val layoutParams = WindowManager.LayoutParams().apply {
        window?.let { copyFrom(it.attributes) }
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        width = StoragePaths.screenWidth - (StoragePaths.screenWidth / 10)
    }
    window?.attributes = layoutParams

    // Initialize views
    val tvDeleteMsg = dialog.findViewById<TextView>(R.id.tvDeleteMsg)
    val tvCancel = dialog.findViewById<TextView>(R.id.tvCancel)
    val tvProceed = dialog.findViewById<TextView>(R.id.tvProceed)
    tvDeleteMsg.text = message
    tvProceed.setOnClickListener {
        deleteClickListener.onClick(tvProceed)
        dialog.cancel()
    }
    // Handle Cancel click
    tvCancel.setOnClickListener {
        dialog.cancel()
    }

    // Show the dialog
    dialog.show()
}
