/*
 * Declares gallery callbacks: item and zoom clicks pass a position and media type, and delete
 * passes only a position.
 */
package app.gallery.listener

interface GalleryClickListener {
    fun onItemClick(position: Int, mediaType: Int)
    fun onDeleteClick(position: Int)
    fun onZoomClick(position: Int, mediaType: Int)
}
