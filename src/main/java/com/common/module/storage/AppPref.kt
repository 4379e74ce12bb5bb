/*
 * Keeps one SharedPreferences wrapper in a process-wide singleton. getInstance throws
 * NullPointerException until initialize has run, and a second initialize replaces the instance.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one preferences file; initialize is called from BaseApplication.onCreate.
 */
class AppPref private constructor(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    companion object {
        private var instance: AppPref? = null

        fun initialize(context: Context) {
            instance = AppPref(context)
        }

        fun getInstance(): AppPref = instance!!
    }
}
