/*
 * Models a gallery item, either a video or an album folder. Both public constructors feed one
 * private constructor that keeps only id, path, name, video flag, duration and selection. The
 * album form stores its bucketId as id and a duration of 0, and the video form also drops
 * folderName and isImage.
 */
package app.gallery

import android.provider.MediaStore
import java.io.File

/**
 * One gallery entry: a video (first constructor) or an album folder (second constructor, named by
 * its bucket and pointing at one of its files). [size] is the file's length in bytes, 0 for a
 * missing file.
 */
class GalleryMedia private constructor(
    val id: Int,
    val path: String,
    val name: String,
    val isVideo: Boolean,
    val duration: Long,
    var selected: Boolean
) {
    /** How many times this entry is picked. */
    var count = 0
    /**
     * Read from disk on every access, so it follows the file as it changes.
     */
    val size: Long get() = File(path).length()
    /**
     * Anything not marked as video reports the image media type.
     */
    val mediaType: Int
        get() = if (isVideo) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE

    /** A video; the three Long values (dates/size as MediaStore gives them) are not kept, the size is read from the file. */
    constructor(
        id: Int, path: String, dateTaken: Long, dateModified: Long, fileSize: Long, name: String,
        folderName: String, isImage: Boolean, isVideo: Boolean, duration: Long
    ) : this(id, path, name, isVideo, duration, false)

    /** An album folder. */
    constructor(name: String, bucketId: Int, bucketName: String, selected: Boolean, isVideo: Boolean, file: File) :
            this(bucketId, file.path, name, isVideo, 0L, selected)
}
