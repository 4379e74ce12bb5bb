/*
 * Holds the bucket id and display name of one video album and builds it from a cursor row. A null
 * cursor gives a null id and name, which AlbumLoader treats as all videos. A cursor lacking either
 * column throws IllegalArgumentException.
 */
package app.base.core.gallery

import android.database.Cursor
import android.provider.MediaStore

/**
 * One album (MediaStore bucket). A null bucketId stands for all videos.
 */
class AlbumData(val bucketId: String?, val name: String?) {

    companion object {
        /**
         * Reads the album at the cursor's current row (a row of the MediaCursorLoader cursor).
         */
        fun fromCursor(cursor: Cursor?): AlbumData {
            return AlbumData(
                cursor?.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID)),
                cursor?.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME))
            )
        }
    }
}
