/*
 * Lets the user pick a media item from the device, grouped by folder, and opens the editing screen
 * that the launching intent asks for. onCreate reads the intent, wires the views and adapters,
 * then starts MediaCursorLoader. Its album cursor arrives in onAlbumsLoaded, which builds the
 * folder list and asks AlbumLoader to load the first kept folder. onMediaLoaded turns a media
 * cursor into the grid list. Picking a folder in the dropdown popup repeats that album load
 * through selectFolder, using the album cursor kept from onAlbumsLoaded. folders and folderRows
 * are index-matched pairs, and so are selectedImages and selectedIds.
 */
package com.sm.noisereducer.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.callback.CompleteListener
import app.base.core.gallery.AlbumData
import app.base.core.gallery.AlbumLoader
import app.gallery.GalleryMedia
import app.base.core.gallery.MediaCursorLoader
import app.base.core.gallery.MediaUtils
import app.base.core.gallery.UriHelper
import app.gallery.adapter.AllImageAdapter
import app.gallery.adapter.FolderAdapter
import app.gallery.adapter.SelectedImageAdapter
import app.gallery.listener.GalleryClickListener
import app.util.AdsHelper
import app.util.StoragePaths
import com.common.module.view.CustomRecyclerView
import com.sm.noisereducer.R
import java.io.File
import java.util.Collections

class GalleryActivity : BaseActivity(), CompleteListener, MediaCursorLoader.Listener, AlbumLoader.Listener, GalleryClickListener, View.OnClickListener {

    /**
     * Created on the first open and then reused. createFolderPopup still gives it a fresh list
     * view and adapter on every open.
     */
    private var folderPopup: PopupWindow? = null
    private var folderListView: ListView? = null
    /**
     * Folders shown in the popup. The entry at index i pairs with folderRows[i], and exactly one
     * is marked selected after a load or a pick.
     */
    private val folders = ArrayList<GalleryMedia>()
    /** The albumCursor row of each entry in folders. */
    private val folderRows = ArrayList<Int>()
    private var imageAdapter: AllImageAdapter? = null
    private var selectedAdapter: SelectedImageAdapter? = null
    /**
     * Media of the current folder shown in the grid. onMediaLoaded replaces its contents, and
     * refreshSelection may swap entries for the matching selectedImages objects.
     */
    private val allPhotos = ArrayList<GalleryMedia>()
    /**
     * Parallel to selectedImages by index: onDeleteClick removes the same position from both
     * lists.
     */
    private val selectedIds = ArrayList<Int>()
    private val selectedImages = ArrayList<GalleryMedia>()
    private var cursorLoader: MediaCursorLoader? = null
    /**
     * Set from the videoConvertType extra. "noiseVideo" and "trimVideo" choose the screen that
     * onItemClick opens; any other value opens none.
     */
    private var convertType = ""
    private var albumLoader: AlbumLoader? = null
    /**
     * Album cursor from onAlbumsLoaded. It is kept open so selectFolder can move to a folder's row
     * later, and it is closed in onDestroy.
     */
    private var albumCursor: Cursor? = null

    override fun getLayoutId(): Int? {
        return R.layout.activity_gallery
    }

    override fun getCompleteListener(): CompleteListener? {
        return this
    }

    /**
     * Views and adapters are set up before the loaders start, so imageAdapter exists when
     * refreshSelection dereferences it after a load.
     */
    private fun loadData() {
        setUpViews()
        startLoaders()
    }

    private fun setUpViews() {
        // The spinner stays visible until onMediaLoaded hides it.
        findViewById<View>(R.id.pbProgress).visibility = View.VISIBLE
        setUpImageAdapter()
        setUpSelectedAdapter()
    }

    private fun setUpImageAdapter() {
        imageAdapter = AllImageAdapter(allPhotos, this, this)
        findViewById<CustomRecyclerView>(R.id.rvImageView).adapter = imageAdapter
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvAll).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivArrow).setOnClickListener(this)
    }

    private fun setUpSelectedAdapter() {
        selectedAdapter = SelectedImageAdapter(selectedImages, this, this)
        findViewById<CustomRecyclerView>(R.id.rvSelectedImages).adapter = selectedAdapter
    }

    /**
     * Rebuilds selection state in allPhotos. selectedIds holds media ids, repeated once per
     * pick. A picked item is replaced by its selectedImages entry, with count set to the number of
     * times its id appears: ids [5, 5, 9] give id 5 a count of 2. Items that are not picked are
     * deselected.
     */
    private fun refreshSelection() {
        if (allPhotos.isNotEmpty()) {
            for (i in allPhotos.indices) {
                val allMedia = allPhotos[i]
                // An item whose count is zero is deselected first. If its id is still in
                // selectedIds, the branch below replaces it anyway.
                if (allMedia.count == 0) {
                    allMedia.selected = false
                }
                if (selectedIds.contains(allMedia.id)) {
                    for (media in selectedImages) {
                        if (allMedia.id == media.id) {
                            media.count = Collections.frequency(selectedIds, allMedia.id)
                            // The grid slot now holds the selectedImages object itself. Later
                            // changes to that object, such as the count decrement in
                            // onDeleteClick, therefore also show in allPhotos.
                            allPhotos[i] = media
                        }
                    }
                } else {
                    allMedia.selected = false
                }
            }
            imageAdapter!!.updateImages(allPhotos)
        }
    }

    private fun updateSelectedCount() {
        findViewById<AppCompatTextView>(R.id.tvCount).text = selectedImages.size.toString()
    }

    @SuppressLint("Range")
    override fun onMediaLoaded(cursor: Cursor?) {
        allPhotos.clear()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)).toInt()
                    val path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))
                    val name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME))
                    val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION))
                    val isVideo = MediaUtils.isVideoMime(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)))
                    // Files that are empty or missing report length 0 and are left out. The image
                    // flag is the negated video check, so any non-video mime counts as an image.
                    if (File(path).length() != 0L) allPhotos.add(GalleryMedia(id, path, 0L, 0L, 0L, name, "", !isVideo, isVideo, duration))
                } while (cursor.moveToNext())
            }
        }
        // If the activity is finishing, the list is still filled but the views and selection are
        // left untouched.
        if (!isFinishing) {
            findViewById<View>(R.id.pbProgress).visibility = View.GONE
            refreshSelection()
        }
    }

    private fun createFolderPopup(): PopupWindow {
        // The window is cached in the field on first use and reused on every later call.
        val folderPopup = folderPopup ?: PopupWindow(this).also { folderPopup = it }
        val folderAdapter = FolderAdapter(this, folders)
        folderPopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_folder_bg))
        folderListView = ListView(this)
        folderListView?.run {
            dividerHeight = 0
            adapter = folderAdapter
            setOnItemClickListener { _, _, position, _ ->
                selectFolder(position)
                folderPopup.dismiss()
            }
        }
        folderPopup.isFocusable = true
        // Dismissing by any route, including an item click, resets the arrow that onClick turned
        // to 180 degrees.
        folderPopup.setOnDismissListener {
            findViewById<AppCompatImageView>(R.id.ivArrow)?.rotation = 0f
        }
        // Width is a fixed 500 pixels; height follows the list content.
        folderPopup.width = 500
        folderPopup.height = WindowManager.LayoutParams.WRAP_CONTENT
        folderPopup.contentView = folderListView
        return folderPopup
    }

    /**
     * Keeps exactly one folder selected. albumCursor is moved to that folder's row so the AlbumData
     * passed to the loader comes from that row.
     */
    fun selectFolder(position: Int) {
        for (f in folders) {
            f.selected = false
        }
        folders[position].selected = true
        // The album loader is reset and bound to this activity again before the new album is
        // requested. The media loader is told which folder index is now active.
        albumLoader!!.reset()
        albumLoader!!.setCallbacks(this@GalleryActivity, this@GalleryActivity)
        cursorLoader!!.setSelectedIndex(position)
        // Folder positions differ from cursor rows once rows are skipped. For example, if row 1
        // had no file path, folder 1 is row 2, so folderRows is used rather than position.
        albumCursor!!.moveToPosition(folderRows[position])
        val albumData = AlbumData.fromCursor(albumCursor)
        albumLoader!!.loadAlbum(albumData)
        findViewById<AppCompatTextView>(R.id.tvAll).text = folders[position].name
        findViewById<AppCompatImageView>(R.id.ivArrow)?.rotation = 0f
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.tvAll, R.id.ivArrow -> {
                // The arrow points up while the popup is open; the dismiss listener in
                // createFolderPopup turns it back to 0.
                findViewById<AppCompatImageView>(R.id.ivArrow)?.rotation = 180f
                createFolderPopup().showAsDropDown(findViewById(R.id.tvAll), 0, 0)
            }
        }
    }

    @SuppressLint("Range")
    override fun onAlbumsLoaded(cursor: Cursor?) {
        folders.clear()
        folderRows.clear()
        val loadedFolders = ArrayList<GalleryMedia>()
        // Every album result restarts from folder 0: the album loader is reset and rebound, and
        // the media loader's selected index returns to 0.
        albumLoader!!.reset()
        albumLoader!!.setCallbacks(this@GalleryActivity, this@GalleryActivity)
        cursorLoader!!.setSelectedIndex(0)
        if (cursor != null) {
            // Kept for selectFolder, which reads folder rows from this cursor after this callback
            // returns.
            albumCursor = cursor
            if (cursor.moveToFirst()) do {
                val contentUri = cursor.getString(cursor.getColumnIndex("uri"))
                val bucketId = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID))
                var bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME))
                val albumUri = Uri.parse(contentUri ?: "")
                // A null or empty bucket name is shown as "Internal".
                if (bucketName == null || bucketName.isEmpty()) bucketName = "Internal"
                // Rows whose uri resolves to no file path are skipped; folderRows keeps each
                // folder's own row.
                if (!TextUtils.isEmpty(UriHelper.getFilePath(this, albumUri))) {
                    loadedFolders.add(GalleryMedia(bucketName, bucketId, bucketName, false, true, File(UriHelper.getFilePath(this, albumUri))))
                    folderRows.add(cursor.position)
                }
            } while (cursor.moveToNext())
            // If every row was skipped or the activity is finishing, nothing is selected or loaded
            // and folders stays empty.
            if (!isFinishing && loadedFolders.isNotEmpty()) {
                folders.addAll(loadedFolders)
                folders[0].selected = true
                // folderRows[0] is the first kept row, which need not be cursor row 0.
                cursor.moveToPosition(folderRows[0])
                val albumData = AlbumData.fromCursor(cursor)
                albumLoader!!.loadAlbum(albumData)
            }
        }
    }

    override fun onLoadStarted() {
        //Do Nothing
    }

    override fun onLoadReset() {
        //Do Nothing
    }

    override fun onDeleteClick(position: Int) {
        // The count is decremented before the entry is removed, while it can still be reached by
        // position. selectedIds is trimmed at the same index so both lists stay the same
        // length.
        selectedImages[position].count -= 1
        selectedIds.removeAt(position)
        selectedImages.remove(selectedImages[position])
        selectedAdapter!!.updateSelectedImages(selectedImages)
        refreshSelection()
        // With nothing left picked, the count label and bottom bar are hidden instead of showing
        // 0.
        when {
            selectedImages.isNotEmpty() -> {
                updateSelectedCount()
            }
            else -> {
                findViewById<AppCompatTextView>(R.id.tvCount).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llBottom).visibility = View.GONE
            }
        }
    }

    override fun onItemClick(position: Int, mediaType: Int) {
        // A size of 0 or less is treated as an unusable file and only shows a toast.
        if(allPhotos[position].size > 0){
            if (convertType == "noiseVideo") startScreen(Intent(this, VideoNoiseActivity::class.java).putExtra(StoragePaths.videoPathKey, allPhotos[position].path))
            else if (convertType == "trimVideo") startScreen(Intent(this, TrimVideoActivity::class.java).putExtra(StoragePaths.videoPathKey, allPhotos[position].path))
            // The gallery closes after any accepted tap, even when convertType matches neither
            // screen.
            finish()
        }else showToast(getString(R.string.invalid_video_file), true)
    }

    override fun onZoomClick(position: Int, mediaType: Int) {
        // The preview opens on top, so the gallery stays in the back stack; isComeFromGallery is
        // passed as true.
        if(allPhotos[position].size > 0) startScreen(Intent(this, VideoPreviewActivity::class.java).putExtra(StoragePaths.videoPathKey, allPhotos[position].path).putExtra("isComeFromGallery", true))
        else showToast(getString(R.string.invalid_video_file), true)
    }

    override fun onComplete() {
        // Reached through the listener that getCompleteListener returns. It loads the banner into
        // rlAds again, as init also does.
        AdsHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
    }

    private fun startLoaders() {
        cursorLoader = MediaCursorLoader()
        albumLoader = AlbumLoader()
        // Callbacks are set before load() so the first result reaches onAlbumsLoaded.
        cursorLoader!!.setCallbacks(this, this)
        cursorLoader!!.load()
    }

    private fun readIntentExtras() {
        intent.run {
            // The launching intent must carry videoConvertType; without it the !! throws and the
            // screen fails to start.
            convertType = getStringExtra("videoConvertType")!!
        }
    }

    private fun init() {
        findViewById<AppCompatImageView>(R.id.ivBack)?.visibility = View.VISIBLE
        // Runs before loading, so convertType is set before any grid item can be tapped.
        readIntentExtras()
        setUpClickListeners()
        loadData()
        AdsHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /** albumCursor stays open while the folder popup can read it. */
    override fun onDestroy() {
        albumCursor?.close()
        super.onDestroy()
    }
}
