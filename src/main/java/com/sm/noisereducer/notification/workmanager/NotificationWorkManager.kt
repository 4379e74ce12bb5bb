/*
 * A background job that posts a fixed notification with the app name and a description string.
 * Tapping it opens the intent from createSplashIntent. It is skipped while REMOVE_ADS_KEY is true
 * in preferences. Either way the job reports success.
 */
package com.sm.noisereducer.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.*
import com.common.module.storage.AppPref
import com.sm.noisereducer.R
import com.sm.noisereducer.application.BaseApplication

class NotificationWorkManager(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        val channelId: String = context.packageName + "ANDROID"
        val splashIntent = createSplashIntent(context)
        val titleString = context.resources.getString(R.string.app_name)
        val descriptionString = context.resources.getString(R.string.notification_description)

        val appPref = AppPref.getInstance().sharedPreferences
        val isRemovedSub = appPref.getBoolean("REMOVE_ADS_KEY", false)
        if (!isRemovedSub){
            showNotification(
                context,
                channelId,
                (applicationContext as BaseApplication).generateId(),
                titleString,
                descriptionString,
                splashIntent
            )
        }
        
        // Success is returned even when nothing was shown, so the work is not retried.
        return Result.success()
    }

}
