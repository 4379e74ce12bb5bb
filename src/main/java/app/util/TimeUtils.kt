/*
 * Turns millisecond durations into clock text and day-month-year strings into epoch milliseconds,
 * giving empty text or 0 when either fails.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtils {
    fun formatDuration(time: Long): String {
        return try {
            val df = SimpleDateFormat(if (time >= 3600000) "H:mm:ss" else "mm:ss", Locale.getDefault())
            // UTC stops the local offset from shifting the clock, e.g. 3,725,000 ms gives 1:02:05
            // and 65,000 ms gives 01:05.
            df.timeZone = TimeZone.getTimeZone("UTC")
            df.format(Date(time))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun parseDate(date: String?): Long {
        val df = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        var result: Long = 0
        try {
            val parsed = if (date == null) null else df.parse(date)
            result = parsed!!.time
        } catch (ignored: Exception) {
        }
        return result
    }
}
