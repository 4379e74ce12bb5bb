/*
 * Scans every video newest first and folds the rows into an in-memory MatrixCursor of albums,
 * which it passes to the listener. setCallbacks must run before load; without an activity, load
 * reports null.
 */
package app.base.core.gallery

import android.app.Activity
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import com.sm.noisereducer.R
import java.io.File

/**
 * Loads the albums that hold videos: first the all-videos album (null BUCKET_ID, named "All"), then
 * one row per bucket, with the columns "uri" (file uri of the newest video in it), BUCKET_ID and
 * BUCKET_DISPLAY_NAME, newest album first. The query runs
 * synchronously and the result goes to [Listener.onAlbumsLoaded] on the calling (main) thread; a
 * null cursor means there are no videos.
 */
class MediaCursorLoader {

    interface Listener {
        fun onAlbumsLoaded(cursor: Cursor?)
    }

    private var activity: Activity? = null
    private var listener: Listener? = null

    fun setCallbacks(activity: Activity, listener: Listener) {
        this.activity = activity
        this.listener = listener
    }

    fun setSelectedIndex(index: Int) {
    }

    fun load() {
        val albums = MatrixCursor(arrayOf("uri", MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME))
        val seen = HashSet<String>()
        activity?.contentResolver?.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME),
            null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Videos with no bucket are skipped, so they belong to no album, not even All.
                val bucketId = cursor.getString(1) ?: continue
                val uri = Uri.fromFile(File(cursor.getString(0) ?: ""))
                // The All row is added once, just before the first bucket row, so it takes the
                // newest bucketed video's uri.
                if (albums.count == 0) albums.addRow(arrayOf<Any?>(uri.toString(), null, activity?.getString(R.string.all)))
                // seen keeps only the first, newest video of each bucket. For videos A (bucket 1),
                // B (bucket 2), C (bucket 1) in that order, the rows are All(A), 1(A), 2(B).
                if (seen.add(bucketId)) {
                    albums.addRow(arrayOf<Any?>(uri.toString(), cursor.getLong(1), cursor.getString(2)))
                }
            }
        }
        listener?.onAlbumsLoaded(if (albums.count > 0) albums else null)
    }
}
