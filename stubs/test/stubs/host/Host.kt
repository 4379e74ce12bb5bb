// The phone's part that Robolectric does not do by itself: the androidx.startup provider, the
// launch of the manifest's launcher activity, and waiting for the next screen.
package stubs.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import com.sm.noisereducer.R

object Host {
    private var providerStarted = false

    /** Starts androidx.startup's provider once per JVM (WorkManager, ProcessLifecycleOwner). */
    fun startProviders() {
        if (providerStarted) return
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.sm.noisereducer.androidx-startup")
        providerStarted = true
    }

    /** Launches the activity the launcher would, as its manifest says. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Idles the main looper until [from] starts another screen, then builds that one. */
    fun next(from: Activity, timeoutMs: Long = 20000): Activity {
        val end = System.currentTimeMillis() + timeoutMs
        var intent: Intent? = null
        while (intent == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(from).nextStartedActivity
            if (intent == null) Thread.sleep(20)
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<Activity>
        // Builds a fresh activity of the target class whatever the intent's flags or launch mode,
        // and leaves from resumed, where the system would pause and stop it.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Idles the main looper (unless told not to) until [done] holds; fails after [timeoutMs]. */
    fun waitUntil(what: String = "the condition", timeoutMs: Long = 60000, idleLooper: Boolean = true, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (idleLooper) shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Types [name] into the open save-name dialog and taps its Save; returns the field's error. */
    fun enterName(name: String): CharSequence? {
        val dialog = ShadowDialog.getLatestDialog()
        val field = dialog.findViewById<EditText>(R.id.edtFileName)
        field.setText(name)
        dialog.findViewById<View>(R.id.tvSave).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return field.error
    }

    /** Answers the pending permission request, as the system does once the user has chosen. */
    fun answerPermissions(activity: Activity, code: Int, permissions: Array<String>, results: IntArray) {
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(code, permissions, results)
    }

    /** The visible views that have an id, with their texts, one a line. */
    fun screen(activity: Activity): String {
        val out = StringBuilder(activity.javaClass.simpleName).append('\n')
        fun walk(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            if (v.id != View.NO_ID || (v is TextView && v.text.isNotEmpty())) {
                val name = if (v.id == View.NO_ID) "-" else try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { v.id.toString() }
                out.append("  ".repeat(depth)).append(name).append(" (").append(v.javaClass.simpleName).append(')')
                if (v is TextView && v.text.isNotEmpty()) out.append(": ").append(v.text)
                else if (!v.contentDescription.isNullOrEmpty()) out.append(" [").append(v.contentDescription).append(']')
                out.append('\n')
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(activity.window.decorView, 0)
        return out.toString()
    }
}
