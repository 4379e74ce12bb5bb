package app.util

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.log.AppLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.text.DecimalFormat

object FileUtils {
    /**
     * Copies the bundled font asset into the font directory if it is not there yet.
     */
    fun installFontAsset(context: Context) {
        // mkdir creates only one level, so the base directory must exist before the font directory
        // inside it.
        createBaseDir()
        val fontDir =
            File(StoragePaths.baseDir + File.separator + StoragePaths.fontDir)
        if (!fontDir.exists()) {
            fontDir.mkdir()
        }
        val fontFile = File("${fontDir}/font.rnnn")
        // The asset is copied only when the target is absent, so an existing font file is never
        // overwritten.
        if (!fontFile.exists()) {
            try {
                val isr = context.assets.open("font.rnnn")
                val buffer = ByteArray(isr.available())
                isr.use { it.read(buffer) }
                val outStream = FileOutputStream(fontFile)
                outStream.use { it.write(buffer) }
            } catch (e: Exception) {
                fontFile.delete()
                e.printStackTrace()
            }
        }
    }

    /**
     * Method for create root directory
     */
    fun createBaseDir() {
        if (!File(StoragePaths.baseDir).exists()) {
            File(StoragePaths.baseDir).mkdir()
        }
    }

    fun deleteDataFile(context: Context) {
        // The same data-directory path is used by readDataFile and writeDataFile.
        val file = File(context.applicationInfo.dataDir + "/" + StoragePaths.adDataFileName)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Method for delete file from storage
     *
     * @param path of file to delete
     */
    fun deleteFile(path: String?) {
        val file = File(path)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Method for give size of file
     *
     * @param filePath file path to check length
     * @return file size
     */
    fun formatFileSize(filePath: String): String {
        val df = DecimalFormat("#.00")
        val scaledSize: Double
        val len = File(filePath).length()
        // File.length gives 0 for a missing file too, so both cases report "0B".
        if (len == 0L) {
            return "0B"
        }
        // Each tier divides by 1024; 1536 bytes gives "1.50 KB" and 512 bytes gives "512.00 B".
        if (len < 1024) {
            return df.format(len.toDouble()) + " B"
        } else if (len < 1024 * 1024) {
            scaledSize = len.toDouble() / 1024.0
            return df.format(scaledSize) + " KB"
        } else if (len < 1024 * 1024 * 1024) {
            scaledSize = len.toDouble() / (1024.0 * 1024.0)
            return df.format(scaledSize) + " MB"
        } else {
            scaledSize = len.toDouble() / (1024.0 * 1024.0 * 1024.0)
            return df.format(scaledSize) + " GB"
        }
    }

    /**
     * Method for give font file path for use in font project
     *
     * @return font path of assets
     */
    val fontPath: String
        get() {
            // Only the path is built; the file itself exists only after installFontAsset has
            // copied it.
            createBaseDir()
            val fontDir = File(StoragePaths.baseDir + File.separator + StoragePaths.fontDir)
            if (!fontDir.exists()) {
                fontDir.mkdir()
            }
            val fontFile = File("${fontDir}/font.rnnn")
            return fontFile.path
        }

    /**
     * Returns a shareable Uri for the file, through FileProvider on API 24 and above.
     */
    private fun getFileUri(file: File, context: Context): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val fileAuthority = "com.sm.noisereducer.provider"
            FileProvider.getUriForFile(context, fileAuthority, file)
        } else {
            Uri.fromFile(file)
        }
    }

    /**
     * Returns the duration of the media file in milliseconds, or null when it is not known.
     */
    fun getAudioDuration(path: String?, context: Context): Long? {
        // A null path throws here. The retriever is released before the string is converted, and a
        // missing duration yields null.
        val uri = Uri.fromFile(File(path!!))
        val mmr = MediaMetadataRetriever()
        val durationStr = try {
            mmr.setDataSource(context, uri)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        } finally {
            mmr.release()
        }
        return durationStr?.toLong()
    }

    /**
     * Method for build full path of file inside the given directory
     *
     * @param dir       directory of the file
     * @param name      of the file
     * @param extension of the file
     * @return file full path
     */
    fun buildFilePath(dir: String, name: String, extension: String): String {
        createBaseDir()
        val folder = File(dir)
        if (!folder.exists()) {
            folder.mkdir()
        }
        // The extension is appended as given, so it must carry its dot: ("/x", "a", ".wav") gives
        // "/x/a.wav".
        return folder.absolutePath + File.separator + name + extension
    }

    /**
     * Asks the media scanner to index the file at the given path.
     */
    fun scanMediaFile(context: Context, path: String) {
        // The scan runs asynchronously, and its result is only logged.
        MediaScannerConnection.scanFile(
            context, arrayOf(path), null
        ) { p, u ->
            onMediaScanned(
                p, u
            )
        }
    }

    /**
     * Logs the result of a media scan.
     */
    private fun onMediaScanned(path: String?, uri: Uri?) {
        AppLogger.info("ExternalStorage", "Scanned $path:")
        AppLogger.info("ExternalStorage", "-> uri=$uri")
    }

    /**
     * Method for read data from file
     */
    fun readDataFile(context: Context): String {
        var str: String = ""
        try {
            val file = File(context.applicationInfo.dataDir + "/" + StoragePaths.adDataFileName)
            val isr = FileInputStream(file)
            val buffer = ByteArray(isr.available())
            isr.use { it.read(buffer) }
            // Contents are decoded as UTF-8; on IOException an empty string is returned.
            str = String(buffer, Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return str
    }

    /**
     * Method for sharing file to other apps
     *
     * @param file file to share
     */
    fun shareFile(context: Context, file: File) {
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.name)

        var type: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        if (type == null) {
            type = "*/*"
        }

        val uri = getFileUri(file, context)
        val intent = Intent(Intent.ACTION_SEND).apply {
            this.type = type
            putExtra(Intent.EXTRA_STREAM, uri)
        }
        context.startActivity(Intent.createChooser(intent, ""))
    }

    /**
     * Method for write data to default file
     */
    fun writeDataFile(context: Context, mJsonResponse: String) {
        try {
            // FileWriter replaces any existing content rather than appending.
            val writer = FileWriter(context.applicationInfo.dataDir + "/" + StoragePaths.adDataFileName)
            writer.use {
                writer.write(mJsonResponse)
                writer.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
