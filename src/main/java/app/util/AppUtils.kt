/*
 * Top-level helpers for an audio app that read media durations, list audio files from a folder,
 * build intents for settings, store pages and sharing, post notifications, and check connectivity
 * and install source. The two folder loaders sort the listing newest first with
 * sortByLastModified. For each matching file they call getDurationMillis and getFormattedDuration,
 * each of which opens and releases its own MediaMetadataRetriever, and append an AudioModel to the
 * caller's list. Settings are read from StoragePaths (extensions, notification hour, screen width)
 * and AppPref; no other state is kept between calls.
 */
package app.util

import android.annotation.TargetApi
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.media.MediaMetadataRetriever
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.log.AppLogger
import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessaging
import com.module.R
import com.sm.noisereducer.activities.SplashActivity
import com.sm.noisereducer.datalayers.model.AudioModel
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Builds the intent that reopens the app at SplashActivity; NEW_TASK with CLEAR_TASK wipes any
 * existing task so the splash screen becomes its root, and the boolean extra lets the splash
 * screen tell a notification launch from a normal one.
 */
fun createSplashIntent(context: Context): Intent {
    val intent = Intent(context, SplashActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.putExtra(StoragePaths.launchedFromNotifKey, true)
    return intent
}

/**
 * Reads the stored flag with a false default, so an unset preference keeps the messaging token;
 * the current token is deleted only when the flag is true.
 */
fun deleteTokenIfAdsRemoved() {
    val sharedPreferences = AppPref.getInstance().sharedPreferences
    val status = sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
    if (status) {
        FirebaseMessaging.getInstance().deleteToken()
    }
}

/**
 * Returns the duration in milliseconds as text, or "0" when the source cannot be opened or has no
 * duration.
 */
fun getDurationMillis(file: File): String {
    // Starts at "0" so that a failed setDataSource and a missing duration key both leave a string
    // that callers can still parse with toLong.
    var duration = "0"
    val mediaMetadataRetriever = MediaMetadataRetriever()
    try {
        mediaMetadataRetriever.setDataSource(file.path)
        duration =
            mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?: "0"

    } catch (ignored: Exception) {

    } finally {
        // Runs in finally so the retriever is released on both the success path and the exception
        // path.
        mediaMetadataRetriever.release()
    }
    return duration
}

/**
 * Walks the view tree depth first, setting each parent before its children, so every descendant of
 * a ViewGroup ends with the same enabled state.
 */
fun setViewEnabledRecursive(view: View, isEnabled: Boolean) {
    view.isEnabled = isEnabled
    if (view is ViewGroup) {
        val childCount = view.childCount
        for (i in 0 until childCount) {
            val child = view.getChildAt(i)
            setViewEnabledRecursive(child, isEnabled)
        }
    }
}

/**
 * Compares text with each entry name cut at its first dot, so "song.final.mp3" becomes "song"; a
 * name whose only dot is first or last, such as ".hidden" or "song.", is compared whole. Matching
 * is exact and case sensitive, and the loop keeps scanning after a hit. A missing folder, or one
 * that cannot be listed, gives false.
 */
fun hasFileWithName(text: String, filePath: String): Boolean {
    var is_file = false
    val file = File(filePath)
    if (file.exists() && file.listFiles() != null) {
        val f_names = file.listFiles()
        var f_name: String
        for (f in f_names) {
            f_name = (f.name)
            val dot = f_name.indexOf(".")
            if (dot > 0 && dot < (f_name.length - 1))
                f_name = f_name.substring(0, dot)
            if (f_name == text) {
                is_file = true
            }
        }
    }
    return is_file
}

/**
 * Splits the milliseconds into hours, minutes and seconds and drops any remainder below a second;
 * hours appear only when above zero. Example: 3,725,000 ms gives 1, 2 and 5, so "1:02:05", while
 * 65,000 ms gives "01:05".
 */
private fun formatDuration(durationMs: Long): String {
    val hours: Int = (durationMs / (60 * 60 * 1000)).toInt()
    val minutes: Int = (durationMs % (60 * 60 * 1000)).toInt() / (60 * 1000)
    val seconds: Int = (((durationMs % (60 * 60 * 1000)) % (60 * 1000)) / 1000).toInt()

    var formattedDuration = ""
    if (hours > 0) {
        formattedDuration += "$hours:"
    }
    formattedDuration += if (minutes < 10) "0$minutes" else minutes
    formattedDuration += ":"
    formattedDuration += if (seconds < 10) "0$seconds" else seconds

    return formattedDuration
}

/**
 * Returns the minutes until the start hour today or, once that hour has passed, until twelve hours
 * after it. With start hour 9, at 07:30 it gives 90 and at 10:00 it gives 660 (to 21:00). Calendar
 * is lenient by default, so a start hour above 11 rolls the end into the next day; for example, 14
 * + 12 sets 02:00 tomorrow.
 */
fun getMinutesUntilWindow(): Long {
    val currentTime = Calendar.getInstance()
    val startTime = Calendar.getInstance()
    val endTime = Calendar.getInstance()

    startTime.set(Calendar.HOUR_OF_DAY, StoragePaths.notificationStartHour)
    startTime.set(Calendar.MINUTE, 0)
    startTime.set(Calendar.SECOND, 0)

    endTime.set(
        Calendar.HOUR_OF_DAY, StoragePaths.notificationStartHour + 12
    )
    endTime.set(Calendar.MINUTE, 0)
    endTime.set(Calendar.SECOND, 0)

    // Get the times as dates
    val currentMillis = currentTime.time
    val startMillis = startTime.time
    val endMillis = endTime.time

    // Calculate the difference in milliseconds
    var differenceMillis = startMillis.time - currentMillis.time

    // If the start time has already passed, count to the end time instead
    if (differenceMillis <= 0) {
        differenceMillis = endMillis.time - currentMillis.time
    }
    // toMinutes truncates, so a gap of 90 seconds yields 1.
    return TimeUnit.MILLISECONDS.toMinutes(differenceMillis)

}

/**
 * A null duration becomes the text "null", whose toLong throws, so the caller gets "0" rather than
 * "00:00" both for files that fail to open and for files with no duration.
 */
fun getFormattedDuration(file: File): String {
    val mediaMetadataRetriever = MediaMetadataRetriever()
    return try {
        mediaMetadataRetriever.setDataSource(file.path)
        formatDuration(
            mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
            ).toString().toLong()
        )
    } catch (e: Exception) {
        "0"
    } finally {
        mediaMetadataRetriever.release()
    }
}

/**
 * Fills 50 slots with values from 0 to 49, with duplicates allowed, and creates a new Random for
 * each slot.
 */
fun createRandomArray(): IntArray {
    val array = IntArray(50)
    for (i in array.indices) {
        array[i] = Random().nextInt(50)
    }
    return array
}

/**
 * Appends to lstAudioFile without clearing it, so two calls with the same folder list every file
 * twice. The extension test uses contains, so a name such as "clip.mp3.bak" also passes.
 */
fun loadAudioFiles(folder: String, lstAudioFile: ArrayList<AudioModel>) {
    val parentFolder = File(folder)

    if (parentFolder.exists() && parentFolder.listFiles() != null) {
        val audioFiles = parentFolder.listFiles()
        sortByLastModified(audioFiles)

        for (audioFile in audioFiles) {
            // Check if the file has a valid audio extension
            if (audioFile.name.contains(".mp3") ||
                audioFile.name.contains(".wav") ||
                audioFile.name.contains(".m4a") ||
                audioFile.name.contains(".aac") ||
                audioFile.name.contains(".ogg") ||
                audioFile.name.contains(".flac")
            ) {
                // Each file is opened twice: once for the raw milliseconds and once for the
                // formatted text.
                val duration = getDurationMillis(audioFile)
                val durationTime = getFormattedDuration(audioFile)

                val audioModel = AudioModel().apply {
                    audioName = audioFile.name
                    audioPath = audioFile.absolutePath
                    select = false
                    audioPlayPause = false
                    time = audioFile.lastModified()
                    stopPos = 0
                    selectedMin = 0
                }
                // If a parse throws here, the fields set before it keep their new values and the
                // later ones keep the values from the apply block; the model is still added.
                // stopPos goes from 0 to the full duration, and selectedMin 0 with selectedMax
                // equal to the duration marks the whole clip as the selected range.
                try {
                    audioModel.durationTime = durationTime
                    audioModel.duration = duration.toLong()
                    audioModel.stopPos = duration.toLong()
                    audioModel.selectedMax = duration.toInt()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                lstAudioFile.add(audioModel)
            }
        }
    }
}

/**
 * Builds the list the same way as loadAudioFiles, but the name filter looks for substrings such as
 * "mpeg", "mp4" or "ogg" anywhere in the file name. The numeric parsing is not wrapped in a try,
 * so a NumberFormatException from duration reaches the caller.
 */
fun loadAudioFilesByMime(folder: String, lstAudioFile: ArrayList<AudioModel>) {

    val parentFolder = File(folder)
    if (parentFolder.exists() && parentFolder.listFiles() != null) {
        val audioFiles = parentFolder.listFiles()
        sortByLastModified(audioFiles)

        for (audioFile in audioFiles) {
            if (audioFile.name.contains("mpeg") ||
                audioFile.name.contains("x-wav") ||
                audioFile.name.contains("mp4") ||
                audioFile.name.contains("aac") ||
                audioFile.name.contains("flac") ||
                audioFile.name.contains("ogg")
            ) {
                val duration = getDurationMillis(audioFile)
                val durationTime = getFormattedDuration(audioFile)

                val audioModel = AudioModel()
                audioModel.audioName = audioFile.name
                audioModel.audioPath = audioFile.absolutePath
                audioModel.duration = duration.toLong()
                audioModel.select = false
                audioModel.audioPlayPause = false
                audioModel.time = audioFile.lastModified()
                audioModel.durationTime = durationTime
                audioModel.stopPos = 0
                audioModel.stopPos = duration.toLong()
                audioModel.selectedMin = 0
                audioModel.selectedMax = duration.toInt()
                lstAudioFile.add(audioModel)
            }
        }
    }
}

/**
 * Looks up the connectivity service through the application context first and falls back to the
 * given context; a failure there, or while reading network state, gives false.
 */
@Suppress("DEPRECATION")
fun isInternetConnected(context: Context): Boolean {
    var connectivityManager: ConnectivityManager?
    try {
        connectivityManager = (context.applicationContext.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager)
    } catch (e: Exception) {
        e.printStackTrace()
        connectivityManager =
            try {
                context.getSystemService(
                    Context.CONNECTIVITY_SERVICE
                ) as ConnectivityManager
            } catch (e1: Exception) {
                e1.printStackTrace()
                null
            }
    }
    try {
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, only the active network is checked, and a network that is
                // still connecting counts as connected; below Lollipop, any network reported as
                // CONNECTED is enough, and its type name is logged.
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
            } else {
                val info = connectivityManager.allNetworkInfo
                for (anInfo in info) {
                    if (anInfo.state == NetworkInfo.State.CONNECTED) {
                        AppLogger.log("Utils", "isConnectingToInternet: " + "NETWORKNAME=" + anInfo.typeName)
                        return true
                    }
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

/**
 * A requestCode above zero starts the app details screen for a result so the activity's
 * onActivityResult sees the return; zero or a negative value starts it without one.
 */
fun openAppSettings(activity: Activity, requestCode: Int) {
    val intent = Intent()
    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
    val uri = Uri.fromParts("package", activity.packageName, null)
    intent.data = uri
    if (requestCode > 0) {
        activity.startActivityForResult(intent, requestCode)
    } else {
        activity.startActivity(intent)
    }
}

/**
 * Tries the store app through the market scheme first; if no activity handles it,
 * ActivityNotFoundException switches to the web page for the same package. NEW_DOCUMENT is added
 * only on Lollipop and above, where that flag exists.
 */
fun rateApp(context: Context) {
    val uri: Uri = Uri.parse("market://details?id=" + context.packageName)
    val intent = Intent(Intent.ACTION_VIEW, uri)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY
                    or Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
    } else {
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY
                    or Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        val webIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)
        )
        context.startActivity(webIntent)
    }
}

/**
 * Names are given without an extension, and StoragePaths.mp3Extension is appended to both. Nothing
 * happens when the source is absent, and the result of renameTo is not returned, so the caller
 * cannot tell whether the rename took place.
 */
fun renameFile(parentFolder: File, fromFileName: String, toFileName: String) {
    val from = File(parentFolder, fromFileName + StoragePaths.mp3Extension)
    val to = File(parentFolder, toFileName + StoragePaths.mp3Extension)
    if (from.exists())
        from.renameTo(to)
}

/**
 * Works like renameFile but appends StoragePaths.mp4Extension to both names.
 */
fun renameVideoFile(parentFolder: File, fromFileName: String, toFileName: String) {
    val from = File(parentFolder, fromFileName + StoragePaths.mp4Extension)
    val to = File(parentFolder, toFileName + StoragePaths.mp4Extension)
    if (from.exists())
        from.renameTo(to)
}

/**
 * Stores the width of the default display in StoragePaths.screenWidth and passes the height to
 * setUnusedValue.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
fun storeScreenSize(context: Context) {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    StoragePaths.screenWidth = size.x
    StoragePaths.setUnusedValue(size.y)
}

/**
 * Appends the app's store page link after a blank line, then opens a chooser titled "Share" for
 * plain text.
 */
fun shareText(context: Context, shareText: String) {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND
    sendIntent.putExtra(
        Intent.EXTRA_TEXT,
        shareText + "\n\nhttps://play.google.com/store/apps/details?id=" + context.packageName
    )
    sendIntent.type = "text/plain"
    context.startActivity(Intent.createChooser(sendIntent, "Share"))
}

/**
 * From Android N on, files are exposed through FileProvider with authority packageName +
 * ".provider"; that authority must match a provider declared in the manifest, or getUriForFile
 * throws. Older versions pass plain file URIs. The read grant lets the receiving app open the
 * content URIs, and the intent is started without a chooser, so with no handler it throws
 * ActivityNotFoundException.
 */
fun shareFiles(context: Activity, alSelectedResultList: ArrayList<String>, type: String) {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND_MULTIPLE
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.")
    sendIntent.type = type
    val uris = ArrayList<Uri>()
    for (path in alSelectedResultList) {
        val file = File(path)
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        } else {
            Uri.fromFile(file)
        }
        uris.add(uri)
    }
    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(sendIntent)
}

/**
 * Posts a notification that opens intent on tap and is dismissed by that tap; posting again with
 * the same notificationId replaces it. Every call uses request code 0, so the system may reuse an
 * existing PendingIntent for an equal intent. From Android S the PendingIntent is immutable, which
 * the platform requires there; below S it is one-shot, so it fires only once.
 */
fun showNotification(
    context: Context, channelId: String,
    notificationId: Int, title: String,
    message: String, intent: Intent
) {

    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Create a pending intent to launch the activity when the notification is clicked
    val pendingIntent: PendingIntent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        else
            PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT
            )
    // Create a notification sound URI
    val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val argb = ContextCompat.getColor(
        context,
        R.color.colorPrimary
    )
    // Check if device is Android Oreo or higher, and create a notification channel
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // A channel is required from Oreo on; creating one with an id that already exists keeps
        // its first importance, while the name and description may be updated.
        val notificationChannel = NotificationChannel(
            channelId,
            context.getString(com.sm.noisereducer.R.string.scheduled_notification),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationChannel.description =
            context.getString(com.sm.noisereducer.R.string.scheduled_notification)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.enableVibration(true)
        notificationChannel.setShowBadge(true)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    // Create a notification builder
    val builder = NotificationCompat.Builder(context, channelId)
    builder.setSmallIcon(com.sm.noisereducer.R.mipmap.ic_launcher_round)
    builder.setContentTitle(title)
    builder.setContentText(message)
    val bigTextStyle = NotificationCompat.BigTextStyle()
    bigTextStyle.bigText(message)
    builder.setStyle(bigTextStyle)
    builder.setAutoCancel(true)
    builder.setSound(soundUri)
    // DEFAULT_ALL asks for the default sound, vibration and lights, in addition to the explicit
    // sound; from Oreo on, the channel settings govern these instead.
    builder.setDefaults(Notification.DEFAULT_ALL)
    builder.setColor(argb)

    // Set the pending intent to launch the activity when the notification is clicked
    builder.setContentIntent(pendingIntent)

    // Display the notification
    notificationManager.notify(notificationId, builder.build())
}

/**
 * Sorts the array in place, newest modification time first; sortWith on an object array is stable,
 * so files with equal times keep their listing order.
 */
fun sortByLastModified(files: Array<File>) {
    files.sortWith(Comparator { f1: File, f2: File ->
        compareByLastModified(f1, f2)
    })
}

/**
 * Returns -1 when f1 is newer, which gives descending order; comparing the Long values directly
 * avoids a subtraction that would not fit in an Int.
 */
private fun compareByLastModified(f1: File, f2: File): Int {
    return if (f1.lastModified() > f2.lastModified()) {
        -1
    } else if (f1.lastModified() < f2.lastModified()) {
        1
    } else {
        0
    }
}

fun isInstalledFromStore(context: Context): Boolean {
    val validStores = listOf(
        "com.android.vending",           // Google Play Store
        "com.google.android.feedback",    // Google Play (Bundled)
        "com.sec.android.app.samsungapps", // Samsung Galaxy Store
        "com.realmestore.app",            // RealmeStore
        "com.amazon.venezia",             // Amazon Appstore
        "vivo",                           // Vivo Apps Marketplace
        "xiaomi",                         // Xiaomi GetApps
        "com.heytap.market"               // OPPO HeyTap Market
    )

    return try {
        // From Android R on, the initiating package is read from the install source info; on
        // earlier versions the deprecated installer name is used. Either value may be null, and a
        // null value gives false, as does NameNotFoundException.
        val installingPackage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager?.getInstallSourceInfo(context.packageName)?.initiatingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager?.getInstallerPackageName(context.packageName)
        }
        // Matching is by prefix, so a single-word entry accepts any installer package whose name
        // begins with that word.
        installingPackage?.let { pkg -> validStores.any { pkg.startsWith(it) } } ?: false
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
