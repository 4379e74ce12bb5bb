/*
 * Picks which runtime permissions to ask for by API level, checks and requests them, and shows a
 * non-cancelable dialog that explains a request. The dialog lives in one shared field:
 * showPermissionDialog replaces it, the allow and skip handlers dismiss it, and dismissDialog
 * dismisses and clears it. Allow closes the dialog before calling the caller's listener, while
 * skip calls the listener at once and closes the dialog 206 ms later.
 */
package app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.log.AppLogger
import com.sm.noisereducer.R

object PermissionHelper {

    /**
     * The one dialog from showPermissionDialog; the click handlers and dismissDialog act on
     * whatever is stored here when they run.
     */
    private var permissionDialog: Dialog? = null

    fun getRequiredPermissions(): Array<String> {
        // Checks go newest first: API 33 and up gets the media read set, API 29 to 32 (above P,
        // which is 28) the read storage set, and 28 or lower the storage set.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> StoragePaths.mediaReadPermissions
            Build.VERSION.SDK_INT > Build.VERSION_CODES.P -> StoragePaths.readStoragePermissions
            else -> StoragePaths.storagePermissions
        }
    }

    fun getExtraPermissions(): Array<String> {
        return when {
            // Uses the same API thresholds as getRequiredPermissions to pick the extra set.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> StoragePaths.mediaRecordPermissions
            Build.VERSION.SDK_INT > Build.VERSION_CODES.P -> StoragePaths.readAudioPermissions
            else -> StoragePaths.recordStoragePermissions
        }
    }

    fun shouldShowRationale(activity: Activity, permissions: Array<out String>): Boolean {
        // Below API 23 permissions are granted at install, so there is no rationale to show and
        // false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission = getFirstDeniedPermission(activity, permissions)
            // Only the first denied permission is checked; an empty result means every permission
            // is granted, so the method returns false.
            if (TextUtils.isEmpty(permission).not()) {
                return activity.shouldShowRequestPermissionRationale(permission)
            }
        }
        return false
    }

    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        // all is true for an empty array, so passing no permissions counts as granted.
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Walks the array in order and returns the first permission not granted, or an empty string
     * when all are granted.
     */
    private fun getFirstDeniedPermission(context: Context, permissions: Array<out String>): String {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return permission
            }
        }
        return ""
    }

    fun requestPermissions(activity: Activity, permissions: Array<out String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun showPermissionDialog(
        activity: Activity,
        requestMessage: String,
        purposeMessage: String,
        allowListener: View.OnClickListener,
        skipListener: View.OnClickListener
    ) {
        permissionDialog = Dialog(activity)
        permissionDialog!!.apply {
            setContentView(R.layout.dialog_external_permisions)

            // The params copy the window's current attributes, get adjusted, then are assigned
            // back so the window takes the new size; with no window nothing changes.
            val params = WindowManager.LayoutParams().apply {
                val window = window
                if (window != null) {
                    copyFrom(window.attributes)

                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    width = WindowManager.LayoutParams.MATCH_PARENT
                    height = WindowManager.LayoutParams.WRAP_CONTENT

                    // Sets the width to nine tenths of the screen, e.g. 1080 - 1080 / 10 = 972
                    // pixels.
                    width = StoragePaths.screenWidth - StoragePaths.screenWidth / 10
                    window.attributes = this
                }
            }

            val allow = findViewById<AppCompatTextView>(R.id.tvAllow)
            val skip = findViewById<AppCompatTextView>(R.id.tvSkip)
            val tvMessage = findViewById<AppCompatTextView>(R.id.tvPermissionTitle)
            val tvPurpose = findViewById<AppCompatTextView>(R.id.tvPermissionMessage)

            tvMessage.text = requestMessage
            tvPurpose.text = purposeMessage

            AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom_coustom)

            // Back presses and outside taps cannot close it, so it ends through the buttons or
            // dismissDialog.
            setCancelable(false)

            allow.setOnClickListener {
                // Dismissing first means the listener runs with the dialog already closed.
                onAllowClicked(allowListener, it)
            }

            skip.setOnClickListener { view ->
                onSkipClicked(activity, skipListener, view)
            }

            show()
        }
    }

    fun dismissDialog() {
        try {
            permissionDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
            AppLogger.debug("hideDialogWhenDeniedPermission", "dismiss")
            permissionDialog = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onAllowClicked(clickListener: View.OnClickListener, view: View) {
        permissionDialog!!.dismiss()
        clickListener.onClick(view)
    }

    private fun onSkipClicked(context: Context, clickListener: View.OnClickListener, view: View) {
        AnimationUtils.loadAnimation(context, R.anim.fade_out_transit)
        // The Handler posts to the looper of the thread running the click, so the dialog closes
        // there 206 ms later.
        Handler().postDelayed({ dismissDialogDelayed() }, 206)
        clickListener.onClick(view)
    }

    private fun dismissDialogDelayed() {
        permissionDialog!!.dismiss()
    }
}
