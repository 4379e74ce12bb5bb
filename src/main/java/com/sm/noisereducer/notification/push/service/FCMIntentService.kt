/*
 * Turns each incoming push message that has a title and a body into a local notification.
 * onMessageReceived first stores the channel id and a notification id in fields, and then
 * sendOtherNotification reads them, so this order is required. The notification opens
 * SplashActivity when BaseApplication allows it, and otherwise carries an empty intent. Nothing is
 * shown while REMOVE_ADS_KEY is true.
 */
package com.sm.noisereducer.notification.push.service

import android.content.Intent
import app.util.*
import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sm.noisereducer.activities.SplashActivity
import com.sm.noisereducer.application.BaseApplication
import java.util.Date
import java.util.Random

class FCMIntentService : FirebaseMessagingService() {
    private var notificationId = 0
    private var channelId: String? = null
    private fun sendOtherNotification(remoteMessage: RemoteMessage) {
        if (remoteMessage.notification == null) return
        val body = remoteMessage.notification!!.body
        val title = remoteMessage.notification!!.title
        var i: Intent? = null
        var allowed = true
        // If canOpenSplash throws, allowed stays true and the splash intent is still used.
        try {
            allowed = BaseApplication.canOpenSplash()
        } catch (e: ExceptionInInitializerError) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
        if (allowed) {
            i = Intent(applicationContext, SplashActivity::class.java)
        }
        // i is null only when the splash is not allowed, and then an empty intent is used.
        if (i == null) {
            i = Intent()
        }
        val appPref = AppPref.getInstance().sharedPreferences
        val isRemovedSub = appPref.getBoolean("REMOVE_ADS_KEY", false)
        // Notifications are only shown while ads have not been removed
        if (!isRemovedSub){
            if (channelId != null && title != null && body != null) showNotification(
                this,
                channelId!!,
                notificationId,
                title,
                body,
                i
            )
        }
      
    }

    override fun onMessageReceived(message: RemoteMessage) {
        channelId = packageName + "PUSH"
        // Current time in seconds serves as the notification id, with a random fallback
        notificationId = try {
            (Date().time / 1000L % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            // The fallback id falls between 10 and 9008.
            Random().nextInt(8999) + 10
        }
        sendOtherNotification(message)
    }

    /**
     * Only calls the superclass; the new token is not stored here.
     */
    override fun onNewToken(s: String) {
        super.onNewToken(s)
    }

   
}
