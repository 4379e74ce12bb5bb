// Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks: one
// in-memory table of the files a run registers, answering the app's queries on
// external/audio/media, external/video/media and external/file with the columns it asks for.
// It also registers each file's duration with Robolectric's MediaMetadataRetriever and
// MediaPlayer shadows, as the phone's media framework would read it from the file.
package stubs.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT," +
                " mime_type TEXT, media_type INTEGER, duration INTEGER, _size INTEGER, date_modified INTEGER," +
                " datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT)"
        )
        return true
    }

    /** external/audio/media and external/video/media see their own kind; external/file sees all. */
    private fun kind(uri: Uri): String? = when (uri.pathSegments.getOrNull(1)) {
        "audio" -> "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO}"
        "video" -> "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
        else -> null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // Ignores any id at the end of the path, so .../media/5 returns every row of its kind, and
        // external/images/media sees every file; the real provider narrows the rows to that id or
        // to images.
        val where = listOfNotNull(kind(uri), selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
        return db.query("files", projection, where, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, db.insert("files", null, values).toString())

    /**
     * The uri is ignored here too: a null selection deletes every row, where the real provider
     * deletes only the item an id uri names; update behaves the same way.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        db.delete("files", selection, selectionArgs)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        db.update("files", values, selection, selectionArgs)

    /**
     * The real provider returns a MIME type for its item and directory uris.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        private var provider: MediaStoreStandIn? = null

        /** Installs a new, empty provider; each test calls it first (Robolectric resets providers per test). */
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").also { provider = it }

        /** Registers a file the run made, as the phone's media scanner would. */
        fun add(file: File, mimeType: String, durationMs: Long) {
            val folder = file.parentFile!!
            val values = ContentValues().apply {
                put("_data", file.absolutePath)
                put("_display_name", file.name)
                put("title", file.nameWithoutExtension)
                put("mime_type", mimeType)
                put("media_type", if (mimeType.startsWith("video")) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
                put("duration", durationMs)
                put("_size", file.length())
                put("date_modified", file.lastModified() / 1000)
                put("datetaken", file.lastModified())
                put("bucket_id", folder.absolutePath.hashCode())
                put("bucket_display_name", folder.name)
            }
            provider!!.db.insert("files", null, values)
            registerDuration(file, durationMs)
        }

        /** What MediaMetadataRetriever and MediaPlayer report for the file. */
        fun registerDuration(file: File, durationMs: Long) {
            // The app opens media both by path and by file:// Uri.
            val context = RuntimeEnvironment.getApplication()
            for (source in listOf(DataSource.toDataSource(file.absolutePath), DataSource.toDataSource(context, Uri.fromFile(file)))) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
                ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(durationMs.toInt(), 0))
            }
        }
    }
}
