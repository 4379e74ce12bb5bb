/*
 * Queries MediaStore for one album's videos and hands the cursor to a listener. setCallbacks must
 * run first; loadAlbum then reports onLoadStarted and onMediaLoaded in that order. reset reports
 * onLoadReset and drops both references, so later loads do nothing until setCallbacks runs again.
 */
package app.base.core.gallery

import android.app.Activity
import android.database.Cursor
import android.provider.MediaStore

/**
 * Loads the videos of one album (columns _ID, DATA, DISPLAY_NAME, DURATION, MIME_TYPE, newest
 * first). The query runs synchronously and the cursor goes to [Listener.onMediaLoaded] on the
 * calling (main) thread; it is closed when the listener returns.
 */
class AlbumLoader {

    interface Listener {
        fun onLoadStarted()
        fun onMediaLoaded(cursor: Cursor?)
        fun onLoadReset()
    }

    private var activity: Activity? = null
    private var listener: Listener? = null

    fun setCallbacks(activity: Activity, listener: Listener) {
        this.activity = activity
        this.listener = listener
    }

    /**
     * Tells the current listener its data is gone and forgets it; setCallbacks sets the next one.
     */
    fun reset() {
        listener?.onLoadReset()
        activity = null
        listener = null
    }

    fun loadAlbum(album: AlbumData) {
        listener?.onLoadStarted()
        // A null bucketId leaves the selection and its arguments null, so every video matches.
        // With no activity, or a null query result, the listener still gets onMediaLoaded(null).
        val cursor = activity?.contentResolver?.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.MIME_TYPE
            ),
            if (album.bucketId == null) null else MediaStore.Video.Media.BUCKET_ID + " = ?",
            if (album.bucketId == null) null else arrayOf(album.bucketId),
            MediaStore.Video.Media.DATE_MODIFIED + " DESC"
        )
        // use closes the cursor as soon as onMediaLoaded returns, so a listener must copy what it
        // needs rather than keep the cursor.
        cursor.use { listener?.onMediaLoaded(it) }
    }
}
