/*
 * Forwards tagged messages to android.util.Log at info or debug level; log is the same as debug.
 */
package app.log

import android.util.Log

object AppLogger {
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun log(tag: String, msg: String) = debug(tag, msg)
}
