/*
 * Holds the app's shared storage paths, permission sets, extension constants, key strings and a
 * few mutable process-wide values. baseDir is fixed once, by SDK level, when the object is first
 * accessed, and each media folder is baseDir plus a name. The permission arrays group storage,
 * media and record-audio permissions for requests. screenWidth must be set before the dialogs that
 * size themselves from it are shown.
 */
package app.util

import android.os.Build
import android.os.Environment
import com.sm.noisereducer.application.BaseApplication
import java.io.File

object StoragePaths {
    /**
     * Evaluated once, when the object is first touched, so every later path keeps whatever
     * directory was chosen then.
     */
    val baseDir: String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later this uses the first of the app's external media directories,
            // which needs BaseApplication.instance to be ready when StoragePaths is first
            // accessed.
            BaseApplication.instance.baseContext.externalMediaDirs[0].toString()
        } else {
            // Before Android 10 the folder sits directly under the shared external storage root.
            Environment.getExternalStorageDirectory().toString() + File.separator + "Noise Reduce App"
        }

    /**
     * Each folder is baseDir joined with a name, e.g. baseDir "/x" gives "/x/Noise Reduction
     * Images".
     */
    val imageDir: String = baseDir + File.separator + "Noise Reduction Images"
    /**
     * The leading dot in this and hiddenTempDir marks the folder as hidden under the usual Unix
     * naming convention.
     */
    val tempDir: String = baseDir + File.separator + ".temp"
    val audioRecordingDir: String = baseDir + File.separator + "Audio Recording"
    val audioNoiseReduceDir: String = baseDir + File.separator + "Audio Noise Reduce"
    val videoNoiseReduceDir: String = baseDir + File.separator + "Video Noise Reduce"
    val convertAudioDir: String = baseDir + File.separator + "Convert Audio File"
    val trimAudioDir: String = baseDir + File.separator + "Trim Audio File"
    val trimVideoDir: String = baseDir + File.separator + "Trim Video File"

    val fontDir = "font"

    val hiddenTempDir: String = baseDir + File.separator + ".tempDir"


    /**
     * Checked on every call: the fixed primary path is returned as is when it exists, and
     * otherwise the platform path is used.
     */
    fun getStorageRoot(): String {
        // Try using the fixed path first
        var storageRoot = "/storage/emulated/0"

        // If the fixed path doesn't exist, use the recommended actual path
        if (!File(storageRoot).exists()) {
            storageRoot = Environment.getExternalStorageDirectory().absolutePath
            // Strips trailing slashes, e.g. "/mnt/sdcard/" becomes "/mnt/sdcard", so callers can
            // append a separator themselves.
            storageRoot = storageRoot.trimEnd('/')
        }

        return storageRoot
    }

    // no-op
    fun setUnusedValue(pos: Int) {}

    val notificationStartHour = 9

    val mp3Extension = ".mp3"
    val mp4Extension = ".mp4"


    // available Audio formats
    val audioFormats: Array<String>
        get() = arrayOf(mp3Extension, ".wav", ".ogg", ".m4a", ".flac", ".aac")
    // Base path
    val externalStorageRoot: String = Environment.getExternalStorageDirectory().absolutePath
    /**
     * The legacy broad storage permissions.
     */
    val storagePermissions: Array<String> = arrayOf(
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
    )
    val readStoragePermissions: Array<String> = arrayOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * These are the granular media permissions introduced in Android 13, which take the place of
     * READ_EXTERNAL_STORAGE there.
     */
    val mediaReadPermissions = arrayOf(
        android.Manifest.permission.READ_MEDIA_VIDEO,
        android.Manifest.permission.READ_MEDIA_AUDIO
    )

    /**
     * Adds RECORD_AUDIO to the legacy storage set for recording screens.
     */
    val recordStoragePermissions: Array<String> = arrayOf(
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.RECORD_AUDIO,
    )
    val readAudioPermissions: Array<String> = arrayOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.RECORD_AUDIO,
    )
    val mediaRecordPermissions = arrayOf(
        android.Manifest.permission.READ_MEDIA_VIDEO,
        android.Manifest.permission.READ_MEDIA_AUDIO,
        android.Manifest.permission.RECORD_AUDIO
    )

    /**
     * A mutable flag shared by everything in the process that reads StoragePaths.
     */
    var recording: Boolean = false
    val videoPathKey: String = "videoPath"
    val audioPathKey: String = "audioPath"


    /**
     * A var, so a caller could change this name at runtime, and every reader after that sees the
     * new value.
     */
    var adDataFileName: String = "adDataFile"
    // notification
    var launchedFromNotifKey: String = "launchedFromNotif"

    // screen width
    var screenWidth = 0

}
