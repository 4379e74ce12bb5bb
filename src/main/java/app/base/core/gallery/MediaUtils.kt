/*
 * Tells video MIME types by their prefix: "video/mp4" is true and "image/png" false.
 */
package app.base.core.gallery

object MediaUtils {

    /**
     * True for a "video/..." MIME type; a null type is not a video.
     */
    fun isVideoMime(mimeType: String?): Boolean {
        return mimeType?.startsWith("video/") == true
    }
}
