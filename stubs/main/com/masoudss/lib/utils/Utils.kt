// Stand-in for com.masoudss.lib.utils.Utils of the WaveformSeekBar library (com.github.massoudss:waveformSeekBar).
package com.masoudss.lib.utils

import android.content.Context
import android.content.res.Resources

object Utils {

    /** Converts dp to pixels with the screen density (the system one when there is no context). */
    @JvmStatic
    fun dp(context: Context?, dp: Int): Float {
        val resources = context?.resources ?: Resources.getSystem()
        return dp * resources.displayMetrics.density
    }
}
