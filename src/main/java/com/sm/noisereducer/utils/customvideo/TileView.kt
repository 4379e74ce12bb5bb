/*
 * Fills the view with a row of equal tiles taken from evenly spaced times of a video. setVideo
 * reads the view's size, then a background thread reads the duration and frame size, grabs one
 * frame per tile, scales it to the tile size, and hands the finished array back on the UI thread.
 * onDraw paints whatever array is set, so the tiles appear all at once.
 */
package com.sm.noisereducer.utils.customvideo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.AttributeSet
import android.view.View

/**
 * A strip of video frames across the view's width, each tile as high as the view and as wide as
 * the video's aspect ratio gives. Frames are read off the main thread; a frame that cannot be read
 * leaves its tile empty.
 */
class TileView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var frames: Array<Bitmap?> = emptyArray()
    private var tileWidth = 0

    /**
     * Call once the view is laid out (e.g. from post {}).
     */
    fun setVideo(uri: Uri) {
        val viewWidth = width
        val viewHeight = height
        // Before layout both sizes are 0 and the call does nothing; nothing retries it.
        if (viewWidth <= 0 || viewHeight <= 0) return
        val appContext = context.applicationContext
        Thread {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(appContext, uri)
                // The duration tag is in milliseconds and getFrameAtTime takes microseconds.
                // Without the tag every tile is taken at time 0.
                val durationUs = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L) * 1000
                val videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                val videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
                // The width follows the video's aspect ratio: a 1920×1080 video in a
                // 100-pixel-high view gives 177-pixel tiles. When the size is unknown the tiles
                // are square.
                val tile = if (videoWidth > 0 && videoHeight > 0) (viewHeight * videoWidth / videoHeight).coerceAtLeast(1) else viewHeight
                // Ceiling division: a 1080-pixel view with 177-pixel tiles needs 7, the last cut
                // off by the view's edge.
                val count = (viewWidth + tile - 1) / tile
                val result = arrayOfNulls<Bitmap>(count)
                for (i in 0 until count) {
                    // Tile i shows the nearest key frame to i / count of the duration: 7 tiles
                    // over 14 s ask for 0, 2, … 12 s. A frame that comes back null leaves its tile
                    // empty.
                    val frame = retriever.getFrameAtTime(durationUs * i / count, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: continue
                    result[i] = Bitmap.createScaledBitmap(frame, tile, viewHeight, true)
                    // createScaledBitmap can return the source bitmap itself, which must not be
                    // recycled.
                    if (result[i] !== frame) frame.recycle()
                }
                // Both fields are replaced together on the UI thread, where onDraw reads them.
                post {
                    tileWidth = tile
                    frames = result
                    invalidate()
                }
            } catch (e: Exception) {
                // On failure the view keeps the tiles it had.
                e.printStackTrace()
            } finally {
                retriever.release()
            }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in frames.indices) {
            frames[i]?.let { canvas.drawBitmap(it, (i * tileWidth).toFloat(), 0f, null) }
        }
    }
}
