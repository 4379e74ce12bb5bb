/*
 * Lists the device's audio files grouped by folder, lets the user preview one with a waveform, and
 * forwards the chosen file to a noise, convert or trim screen. init reads the intent mode, wires
 * clicks, starts a background MediaStore query, builds the list and gets the audio manager. The
 * query merges recent and audio-bearing folders, removes duplicates, filters hidden or .nomedia
 * folders, scans and sorts each one, and then shows index 0 on the main thread. Playback uses one
 * MediaPlayer that is recreated per preview. A scheduled single-thread executor pushes its
 * position to the waveform bar once a second, and audio focus changes pause, resume or release it.
 */
package com.sm.noisereducer.activities

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.media.adapter.AudioListAdapter
import app.media.adapter.GalleryFolderAdapter
import app.callback.AllImageListener
import app.callback.CompleteListener
import app.util.AdsHelper
import app.util.FileUtils
import app.util.StoragePaths
import app.util.TimeUtils
import com.common.module.view.CustomRecyclerView
import com.masoudss.lib.WaveformSeekBar
import com.sm.noisereducer.R
import com.sm.noisereducer.datalayers.model.AllImageModel
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioActivity : BaseActivity(),
    CompleteListener,
    View.OnClickListener,
    AllImageListener {

    private var audioManager: AudioManager? = null
    private var popupWindow: PopupWindow? = null
    private var listView: ListView? = null
    private var adapter: AudioListAdapter? = null
    /**
     * Index of the row whose waveform last started playback, or -1 before any; passed back to the
     * adapter when playback completes.
     */
    private var selectedPosition = -1
    /**
     * The list the adapter currently shows; showFolder swaps it for the selected folder's own
     * lstImages list.
     */
    private var currentImages = arrayListOf<AllImageModel>()

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Created lazily by startProgressUpdates and shut down and nulled by stopProgressUpdates, so
     * there is at most one live executor after each stop.
     */
    private var progressExecutor: ScheduledExecutorService? = null
    private var progressTask: Runnable? = null

    private var waveformSeekBar: WaveformSeekBar? = null
    private var tvDuration: AppCompatTextView? = null
    /**
     * Mode string read from the launching intent; onAudioChosen uses it to pick the next screen.
     */
    private var convertType: String = ""

    /**
     * While false, shouldIncludeFolder rejects dot-named folders and folders under a .nomedia
     * marker.
     */
    private var includeHidden: Boolean = false

    override fun getCompleteListener(): CompleteListener = this

    /**
     * Background scope for the MediaStore scan; cancelled in onDestroy so a pending load stops
     * with the activity.
     */
    private val scope =
        CoroutineScope(Dispatchers.IO)

    /**
     * Folder entries built by queryAudioFolders; index 0 is the aggregate "All" entry, and the
     * popup list positions map directly onto these indices.
     */
    private var audioFolders: ArrayList<AllImageModel> = arrayListOf()

    private var audioAttributes: AudioAttributes? = null

    /**
     * Evaluated once when the activity object is constructed; used to build the WhatsApp "Sent"
     * prefixes that the folder scan skips.
     */
    private val rootPath: String = getInternalRoot()

    override fun getLayoutId(): Int? = R.layout.activity_audio

    /**
     * Completion callback; loads the banner into rlAds again, just as init does at startup.
     */
    override fun onComplete() {
        AdsHelper.loadBanner(
            this@AudioActivity,
            findViewById<RelativeLayout>(R.id.rlAds)
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * A row's play control only pauses the shared player; starting playback goes through
     * onWaveformUpdate.
     */
    override fun onPlayClick(allImageModel: AllImageModel, waveformSeekBar: WaveformSeekBar) {
        mediaPlayer?.pause()
    }


    /**
     * Orders strings so that digit runs compare by numeric value and other runs compare
     * lexicographically; used by compareAudio when the 0x8000 flag is set.
     */
    class NaturalOrderComparator {
        /**
         * Example: "track2" vs "track10" splits into "track"/"track" (equal), then "2"/"10"; the
         * shorter digit run wins, giving -1, so track2 sorts first, whereas plain compareTo would
         * place "track10" first.
         */
        fun compare(string1: String, string2: String): Int {
            // We'll use an index to walk through both strings
            var i = 0
            var j = 0
            val lenA = string1.length
            val lenB = string2.length

            // Both indices advance by the length of their own chunk, so nextChunk is only ever
            // called with start below the limit.
            while (i < lenA && j < lenB) {
                // Extract next chunk from string1
                val chunkA = nextChunk(string1, lenA, i)
                i += chunkA.length

                // Extract next chunk from string2
                val chunkB = nextChunk(string2, lenB, j)
                j += chunkB.length

                // Compare them naturally
                val cmp = if (isDigit(chunkA[0]) && isDigit(chunkB[0])) {
                    // both chunks are numeric => the longer number is the bigger one,
                    // equal lengths are compared digit by digit
                    val chunkLength = chunkA.length
                    // Lengths are compared before digits, so "007" counts as larger than "7";
                    // equal-length runs then fall back to the first differing digit.
                    var result = chunkLength - chunkB.length
                    if (result == 0) {
                        for (k in 0 until chunkLength) {
                            result = chunkA[k] - chunkB[k]
                            if (result != 0) return result
                        }
                    }
                    result
                } else {
                    // at least one isn't numeric => compare strings
                    chunkA.compareTo(chunkB)
                }

                // The first unequal chunk pair decides; if all pairs tie until one string runs
                // out, the length difference is returned, so a prefix sorts first.
                if (cmp != 0) return cmp
            }

            // if we've reached the end of one string,
            // return the difference in lengths
            return lenA - lenB
        }

        /**
         * Extract next chunk of the string starting at 'start'.
         * If it starts with digits, returns the entire run of digits;
         * otherwise returns the run of non-digits.
         *
         * For example: "2abc12xyz" => first chunk "2", second chunk "abc", etc.
         */
        private fun nextChunk(s: String, limit: Int, start: Int): String {
            // Precondition: start < limit, because s[start] is read without a check; the returned
            // chunk is always at least one character long.
            val sb = StringBuilder()
            var i = start
            val firstChar = s[i]
            sb.append(firstChar)
            i++

            // If the first char is a digit, we read consecutive digits
            // If not, we read consecutive non-digits
            if (isDigit(firstChar)) {
                while (i < limit) {
                    val c = s[i]
                    if (!isDigit(c)) break
                    sb.append(c)
                    i++
                }
            } else {
                while (i < limit) {
                    val c = s[i]
                    if (isDigit(c)) break
                    sb.append(c)
                    i++
                }
            }
            return sb.toString()
        }

        private fun isDigit(c: Char): Boolean = (c in '0'..'9')
    }




    private fun readIntentType() {
        // The launching intent must carry "audioConvertType"; if it is missing, the !! throws
        // during onCreate.
        convertType = intent?.getStringExtra("audioConvertType")!!
    }

    /**
     * The query runs on the IO dispatcher; only the UI update hops to Main. Index 0 is shown
     * first, which is the "All" entry when any folder was built.
     */
    private fun loadAudioFiles() {
        scope.launch {
            audioFolders = queryAudioFolders(
                4, 0
            )
            withContext(Dispatchers.Main) {
                showFolder(0)
                adapter?.updateItems(currentImages)
            }
        }
    }

    /**
     * Progress from the adapter is a millisecond position, and it is applied to the player
     * directly.
     */
    override fun onProgressUpdate(progress: Long) {
        seekPlayerTo(progress)
    }

    private fun getInternalRoot(): String {
        return StoragePaths.getStorageRoot()
    }


    companion object {
        /**
         * Both the period of the progress task and the delay between waveform/time refreshes.
         */
        private const val UPDATE_INTERVAL_MS = 1000L // 1 second
    }


    /**
     * Order matters for readIntentType: it must run first so convertType is set before any choice;
     * initAudioManager must run before the first onWaveformUpdate, which dereferences audioManager
     * and audioAttributes.
     */
    private fun init() {
        readIntentType()
        setupClickListeners()
        loadAudioFiles()
        setupRecyclerView()
        initAudioManager()
        AdsHelper.loadBanner(
            this@AudioActivity,
            findViewById<RelativeLayout>(R.id.rlAds)
        )
    }

    /** Builds the folder list, with an "All" entry first that holds every audio file found. */
    private fun queryAudioFolders(
        filterType: Int,
        selection: Int?,
    ): ArrayList<AllImageModel> = try {

        val uri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection: Array<String> = arrayOf(MediaStore.Audio.Media.DATA)
        // Builds one "DATA LIKE ?" clause per audio format joined by OR; with two formats the
        // result is "_data LIKE ? OR _data LIKE ? " after the trailing "OR" is removed.
        val selectionLocal = buildString {
            repeat(StoragePaths.audioFormats.size) {
                append(MediaStore.Audio.Media.DATA + " LIKE ? OR ")
            }
        }.trim().removeSuffix("OR")
        // Each argument is "/storage/emulated%" followed by a format suffix, so a row matches when
        // its path starts with /storage/emulated and ends with one of the formats, in the same
        // order as the clauses.
        val selectionArgs: Array<String> =
            StoragePaths.audioFormats.map { "/storage/emulated%" + it }
                .toTypedArray()

        val cursor: Cursor? =
            contentResolver.query(uri, projection, selectionLocal, selectionArgs, null)

        val galleryModelList = ArrayList<AllImageModel>()
        // Recent folders come first and the LinkedHashSet keeps insertion order, so they lead the
        // display list ahead of folders found only through the audio query.
        val parentDirs = queryRecentFolders()// linked to preserve display order
        parentDirs.addAll(collectParentFolders(cursor!!))

        /* ---------- duplicate-safe root collection ----------
         * One canonicalization per folder, one HashSet for dedup
         */

        val excludedDirs = HashSet<String>()
        val includedDirs = HashSet<String>()
        val noMediaCache = HashMap<String, Boolean>()
        val canonicalCache = HashMap<String, String>()
        val seenKeys = HashSet<String>()
        val results = ArrayList<String>()
        // Folders are deduplicated on their canonical lowercase path, so two spellings of one
        // directory (symlink, case) yield a single entry, and the first spelling seen is kept.
        for (dir in parentDirs) {
                val parentKey: String
                val key = if (canonicalCache.containsKey(dir)) {
                    parentKey = canonicalCache[dir]!!
                    parentKey
                } else {
                    parentKey = canonicalLowerPath(dir)
                    canonicalCache[parentPath(dir)] = parentPath(parentKey)
                    parentKey
                }

                // HashSet.add returns false for a key already present, which drops the later
                // duplicate.
                if (seenKeys.add(key)) {
                        results.add(dir)
                }
        }
        // The aggregate entry goes in at index 0 with an empty image list; every folder that
        // yields files appends its files to it below.
        galleryModelList.add(
            AllImageModel(
                name = "All"
            )
        )
        val displayNames = ArrayList<String>()
        displayNames.add("All")
        // excludedDirs and includedDirs are passed in as the block and allow lists, and the probe
        // callback fills noMediaCache while the folders are being filtered.
        val shownFolders = ArrayList<String>()
            for (it in results) {
                // The callback records each .nomedia probe in noMediaCache so later folders
                // sharing a parent reuse it.
                if (shouldIncludeFolder(it, excludedDirs, includedDirs, includeHidden, noMediaCache) { path, hasNoMedia ->
                        noMediaCache[path] = hasNoMedia
                    }) {
                    shownFolders.add(it)
                    }
                    }
        displayNames.addAll(shownFolders)

        val filter = getDefaultFilter("show_all")
        val sortType =getDefaultSortFlags()
        // getDefaultSortFlags returns 33794 = 0x8000 + 0x400 + 2, so bit 8 is clear and bit 2 is
        // set; getDefaultFilter returns 4, so needTaken is true through the filter, and
        // needModified is true through the sort flags.
        val needTaken = (sortType and 8) != 0
                || (filter and 4) != 0
                || (filter and 0x80) != 0
        val needModified = (sortType and 2) != 0
                || (filter and 2) != 0
                || (filter and 0x40) != 0

        // Each map is one pass over the external files table, keyed by path, so per-file dates are
        // looked up instead of queried per file; an empty map is used when that date is not
        // needed.
        val modifiedMap = if (needModified) queryDateModifiedMap() else hashMapOf()
        val takenMap = if (needTaken) queryDateTakenMap() else hashMapOf()

        var count = 0

        for (folder: String in displayNames) {
            // With selection 0, only entries under the storage root survive; the caller passes 0.
            if (selection != null && selection == 0) {
                if(!folder.startsWith(StoragePaths.getStorageRoot()))continue
            }
            if (folder.isNotEmpty()) {

                val folderName = File(folder).name
                // Dot-named folders are dropped here as well, independent of includeHidden.
                if (folderName.startsWith(".")) continue

                // WhatsApp "Sent" image and video subfolders under the internal root are skipped
                // by prefix, so their nested folders are skipped as well.
                if (folder.startsWith(rootPath+"/WhatsApp/Media/WhatsApp Images/Sent")) {
                    continue
                }
                if (folder.startsWith(rootPath+"/WhatsApp/Media/WhatsApp Video/Sent")) {
                    continue
                }


                // Folders that produce no playable files are never added, so every listed folder
                // has at least one file, and imagesInFolder[0] below exists.
                val imagesInFolder = loadFolderImages(folder, filterType, needTaken, needModified, modifiedMap, takenMap)

                if (imagesInFolder.size > 0) {

                    val name : String = File(folder).name

                    // The storage root itself is labeled "internal" instead of by its last path
                    // segment.
                    val actualName = if (folder == StoragePaths.getStorageRoot()) {
                        "internal"
                    } else {
                        name
                    }
                    val imageFile = File(imagesInFolder[0].path!!)
                    val folderItem = AllImageModel(
                        id = count,
                        name = actualName,
                        lstImages = imagesInFolder,
                        file = imageFile
                    )

                    // count numbers only the folders that were added, so ids run 0, 1, 2… in
                    // display order after the "All" entry.
                    galleryModelList.add(folderItem)
                    count++
                    galleryModelList[0].lstImages.addAll(imagesInFolder)
                }
            }
        }
        // Any exception anywhere in the build yields an empty list, which leaves the screen on its
        // empty view.
        cursor.close()
        galleryModelList
    } catch (e: Exception) {
        e.printStackTrace()
        ArrayList()
    }

    /**
     * Runs a query and invokes callback once per row, from the first row to the last; the cursor
     * is closed by use, and failures are swallowed unless showErrors is true.
     */
    private fun queryCursor(
        context: Context,
        uri: Uri,
        projection: Array<String>,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        sortOrder: String? = null,
        showErrors: Boolean = false,
        callback: (Cursor) -> Unit
    ) {
        try {
            val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
            cursor?.use {
                if (it.moveToFirst()) {
                    do { callback(it) } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            if (showErrors) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Maps file path to DATE_TAKEN in milliseconds; rows with 0 are skipped so the scan falls back
     * to other dates, and a row that fails to read is skipped alone.
     */
    private fun queryDateTakenMap(): HashMap<String, Long> {
        val map = hashMapOf<String, Long>()
        val projection = arrayOf(MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_TAKEN)
        val externalFilesUri = MediaStore.Files.getContentUri("external")

        try {
            queryCursor(this, externalFilesUri, projection, callback = { cursor ->
                try {
                    val dateTaken = cursor.getLongValue(MediaStore.Files.FileColumns.DATE_TAKEN)
                    // Zero is treated as "no date taken" rather than a real timestamp.
                    if (dateTaken != 0L) {
                        val filePath = cursor.getStringValue(MediaStore.Files.FileColumns.DATA)
                        map[filePath] = dateTaken
                    }
                } catch (_: Exception) { }
            })
        } catch (_: Exception) { }

        return map
    }

    /** Parent folders of the 50 most recent entries in the external files table. */
    private fun queryRecentFolders(): LinkedHashSet<String> {
        val uriExternal = MediaStore.Files.getContentUri("external")
        val proj = arrayOf(MediaStore.Files.FileColumns.DATA)

        val folders = LinkedHashSet<String>()
        var cursor: Cursor? = null
        try {
            // From Android Q on, the limit and descending _ID sort go through a query-argument
            // Bundle; older releases append "LIMIT 50" to the sort string instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val args = Bundle().apply {
                    putInt(ContentResolver.QUERY_ARG_LIMIT, 50)
                    putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Files.FileColumns._ID))
                    putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                }
                cursor = contentResolver.query(uriExternal, proj, args, null)
            } else {
                // Descending _ID approximates newest-first, so the 50 rows are the most recently
                // inserted entries.
                val sort = "${MediaStore.Files.FileColumns._ID} DESC LIMIT 50"
                cursor = contentResolver.query(uriExternal, proj, null, null, sort)
            }

            cursor?.let { c ->
                if (c.moveToFirst()) {
                    do {
                        val path = c.getStringValue(MediaStore.Files.FileColumns.DATA)
                        if (path != null) {
                            folders.add(parentPath(path))
                        }
                    } while (c.moveToNext())
                }
            }
        } catch (_: Exception) {
        } finally {
            try { cursor?.close() } catch (_: Exception) {}
        }
        return folders
    }

    /**
     * Maps file path to DATE_MODIFIED; rows with a zero value are left out.
     */
    private fun queryDateModifiedMap(): HashMap<String, Long> {
        val map = hashMapOf<String, Long>()
        val projection = arrayOf(MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_MODIFIED)
        val externalFilesUri = MediaStore.Files.getContentUri("external")

        try {
            queryCursor(this, externalFilesUri, projection, callback = { cursor ->
                try {
                    // MediaStore stores DATE_MODIFIED in seconds; multiplying by 1000 matches
                    // File.lastModified, which scanFolder uses as the fallback.
                    val dateMillis = cursor.getLongValue(MediaStore.Files.FileColumns.DATE_MODIFIED)*1000
                    if (dateMillis != 0L) {
                        val filePath = cursor.getStringValue(MediaStore.Files.FileColumns.DATA)
                        map[filePath] = dateMillis
                    }
                } catch (_: Exception) { }
            })
        } catch (_: Exception) { }

        return map
    }

    /**
     * getColumnIndexOrThrow throws when the column is absent; every caller sits inside a try that
     * catches it.
     */
    private fun Cursor.getLongValue(key: String): Long = getLong(getColumnIndexOrThrow(key))

    private fun Cursor.getStringValue(key: String): String = getString(getColumnIndexOrThrow(key))

    // Sort by date modified, descending, with natural ordering for names and paths
    private fun getDefaultSortFlags(): Int = 33794

    /**
     * filterType 0 short-circuits to an empty list, which makes the caller drop the folder;
     * otherwise the scanned files are sorted with the default flags before being returned.
     */
    private fun loadFolderImages(
        dir: String,
        filterType: Int,
        needTaken: Boolean,
        needModified: Boolean,
        modifiedMap: HashMap<String, Long>,
        takenMap: HashMap<String, Long>,
    ): ArrayList<AllImageModel> {
        if (filterType == 0) return ArrayList()

        val files = scanFolder(dir, filterType, needTaken, needModified, modifiedMap, takenMap)

        sortFiles(files, getDefaultSortFlags())
        return files
    }

    /**
     * Lists the audio files directly inside [dir], skipping hidden ones.
     */
    private fun scanFolder(
        dir: String,
        filterType: Int,
        needTaken: Boolean,
        needModified: Boolean,
        modifiedMap: HashMap<String, Long>,
        takenMap: HashMap<String, Long>,
    ): ArrayList<AllImageModel> {
        val navFiles = ArrayList<AllImageModel>()
        // listFiles returns null for unreadable or non-directory paths; that case yields an empty
        // list and so an omitted folder.
        val children = File(dir).listFiles() ?: return navFiles

        for (file: File in children) {
            val name = file.name
            // Only direct children are scanned, and subdirectories end up filtered out by the
            // extension check below.
            if (name.startsWith('.')) continue
            val path = file.absolutePath
            if (!isMediaPath(path)) continue

            // remove rather than get takes the entry out of the map, so each path is consumed
            // once; a file missing from MediaStore falls back to lastModified when needed, else 0.
            val modified = modifiedMap.remove(path) ?: if (needModified) file.lastModified() else 0L
            // Date taken falls back to the modified date when that was needed and otherwise to
            // lastModified; when date taken is not needed it simply mirrors modified.
            val taken = if (needTaken) takenMap.remove(path) ?: if (needModified) modified else file.lastModified() else modified

            // Reads each file's duration during the scan. A file whose duration cannot be read is
            // left out, so it does not empty the whole list.
            val duration = try { FileUtils.getAudioDuration(path, this) } catch (_: Exception) { null } ?: continue
            val item = AllImageModel(
                name = name,
                path = path,
                modified = modified,
                taken = taken,
                duration = duration
            )

            navFiles.add(item)
        }
        return navFiles
    }

    private fun getFileName(filePath: String): String{
        return filePath.substring(filePath.lastIndexOf("/") + 1)
    }

    /**
     * Example: "/a/b/song.mp3" → file name "song.mp3" → removing "/song.mp3" gives "/a/b"; a path
     * with no slash is returned unchanged.
     */
    private fun parentPath(path: String): String {
        // drops the last path segment
        return path.removeSuffix("/" + getFileName(path))
    }

    /**
     * The canonical path resolves symlinks and "." or ".." segments; when that fails with
     * IOException, the raw path is lowercased instead.
     */
    private fun canonicalLowerPath(path: String): String = try {
        File(path).canonicalPath.lowercase(Locale.getDefault())
    } catch (_: IOException) {
        path.lowercase(Locale.getDefault())
    }

    /**
     * Depth-first recursion that adds dir and every directory below it to the same set; the set
     * makes repeated visits harmless.
     */
    private fun collectSubdirectories(parentDirs: HashSet<String>, dir: String) {
        parentDirs.add(dir)
        val children = File(dir).listFiles() ?: return
        for (child in children) {
            if (child.isDirectory) collectSubdirectories(parentDirs, child.absolutePath)
        }
    }

    private fun getDefaultFilter(filterType:String):Int = 4

    /**
     * Collects the parent folders of all files in the cursor; the cursor is closed afterwards.
     */
    private fun collectParentFolders(cursor: Cursor): LinkedHashSet<String> {
        // Parents listed here are never collected, even if audio files live directly inside them.
        val nomediaParents = arrayListOf("/storage/emulated/legacy")
        val parentDirs = HashSet<String>()
        val subdirs = HashSet<String>()
        try {
            if (cursor.moveToFirst()) {
                do {
                    val fullPath = cursor.getStringValue(MediaStore.Audio.Media.DATA)
                    val parent = File(fullPath).parent
                    if (parent != null && !parentDirs.contains(parent) && !nomediaParents.contains(parent)) {
                        subdirs.add(parent)
                    }
                } while (cursor.moveToNext())
            }
        }catch (e: Exception) {}
        finally {
            try { cursor.close() } catch (e: Exception) {}
        }

        // Each folder in parentDirs would be expanded with all its subdirectories into subdirs
        // before the result is copied into insertion-ordered form.
        for (parent in parentDirs) {
            collectSubdirectories(subdirs, parent)
        }
        return LinkedHashSet(subdirs)
    }

    /**
     * Matches on the file-name suffix, case-insensitively, against the shared audio format list.
     */
    private fun isMediaPath(path: String) = StoragePaths.audioFormats.any { path.endsWith(it, true) }

    /**
     * A trailing "/" is appended to both sides, so "/x/Music2" does not count as under "/x/Music",
     * while "/x/Music/Rock" does; equal paths match through the first check.
     */
    private fun isExcludedFolder(dir: String, excludedPaths: Set<String>): Boolean =
        excludedPaths.any { dir.equals(it, ignoreCase = true) } ||
                excludedPaths.any { "$dir/".startsWith("$it/", ignoreCase = true) }

    private fun isIncludedFolder(dir: String, includedPaths: Set<String>): Boolean =
        includedPaths.any { dir.equals(it, ignoreCase = true) } ||
                includedPaths.any { "$dir/".startsWith("$it/", ignoreCase = true) }

    /**
     * Millisecond position truncated to Int, the type MediaPlayer.seekTo takes; ignored when no
     * player exists.
     */
    private fun seekPlayerTo(progress: Long) {
        mediaPlayer?.seekTo(progress.toInt())
    }

    /**
     * Progress updates stop before release so the scheduled task does not keep polling the player
     * being freed.
     */
    private fun releasePlayer() {
        stopProgressUpdates()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun stopProgressUpdates() {
            progressExecutor?.shutdownNow()
            progressExecutor = null
            progressTask = null
    }
    /**
     * Schedules updateProgress at a fixed rate starting at once; stopProgressUpdates nulls both
     * fields, so each start after a stop gets a fresh executor and task.
     */
    private fun startProgressUpdates() {
        if (progressExecutor == null) {
            progressExecutor = Executors.newSingleThreadScheduledExecutor()
        }
        if (progressTask == null) {
            progressTask = Runnable { updateProgress() }
        }
        // scheduleAtFixedRate is called on every invocation, so a second start without a stop
        // schedules a second periodic task on the same executor.
        progressExecutor!!.scheduleAtFixedRate(
            progressTask,
            0,
            UPDATE_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Only starts when not already playing, so a repeated focus grant does not stack progress
     * tasks; a null player throws on the !!, which onWaveformUpdate catches.
     */
    private fun startPlayback() {
        if (!mediaPlayer?.isPlaying!!) {
            mediaPlayer?.start()
            startProgressUpdates()
        }
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvAll).setOnClickListener(this@AudioActivity)
        findViewById<AppCompatImageView>(R.id.ivArrow).setOnClickListener(this@AudioActivity)
    }

    /**
     * Resets the preview to zero and tells the adapter to clear the playing state of the row that
     * started it.
     */
    private fun onPlaybackCompleted(
        seekBar: WaveformSeekBar,
        tvDuration: AppCompatTextView,
        mp: MediaPlayer
    ) {
        stopProgressUpdates()
        seekBar.progress = 0f
        tvDuration.text = TimeUtils.formatDuration(0)
        adapter?.resetPlayingPosition(selectedPosition)
    }

    /**
     * The adapter wraps currentImages and gets this activity as its listener for play, waveform,
     * progress and choose events.
     */
    private fun setupRecyclerView() {
        adapter = AudioListAdapter(currentImages, this@AudioActivity, this)
        val rv = findViewById<CustomRecyclerView>(R.id.rvAudio)
        rv?.setEmptyView(findViewById(R.id.llEmptyViewMain))
        rv?.setEmptyData("", true)
        findViewById<CustomRecyclerView>(R.id.rvAudio).adapter = adapter
    }

    /**
     * reset returns a used player to idle so setDataSource is allowed; updates are stopped because
     * a fresh preview starts them again only after focus is granted.
     */
    private fun playFile(filePath: String?) {
        mediaPlayer?.reset()
        prepareSource(filePath)
        stopProgressUpdates()
    }


    /**
     * Each waveform tap replaces the player outright: release the old one, build a new one with a
     * completion hook bound to this row's views, prepare the file, then play once focus allows.
     */
    override fun onWaveformUpdate(
        position: Int,
        allImageModel: AllImageModel,
        waveformSeekBar: WaveformSeekBar,
        tvDuration: AppCompatTextView,
        audioTotal: Long
    ) {
        try {
            this.waveformSeekBar = waveformSeekBar
            this.tvDuration = tvDuration
            selectedPosition = position
            // Releasing first guarantees only one MediaPlayer exists at any time, and it stops the
            // old row's progress task.
            releasePlayer()
            mediaPlayer =
                MediaPlayer().apply {
                    setOnCompletionListener { mp -> onPlaybackCompleted(waveformSeekBar, tvDuration, mp) }
                }
            playFile(allImageModel.path)
            // From Android O on, playback starts only when focus is granted right away; a delayed
            // grant arrives later through focusListener as AUDIOFOCUS_GAIN. Older releases play
            // without requesting focus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val res =
                    audioManager!!.requestAudioFocus(
                        AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN
                        )
                            .setAudioAttributes(audioAttributes!!)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build(),
                    )
                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    startPlayback()
                }
            } else {
                startPlayback()
            }
        } catch (
            e: Exception,
        ) {
            e.printStackTrace()
        }
    }

    override fun onStop() {
        releasePlayer()
        super.onStop()
    }

    private fun initAudioManager() {
        // USAGE_GAME with CONTENT_TYPE_MUSIC are the attributes sent with every focus request
        // built in onWaveformUpdate.
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioAttributes =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
    }

    /**
     * Transient loss pauses and rewinds to the start, and a later gain restarts it. Permanent loss
     * releases the player.
     */
    private val focusListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                // Resumes without restarting progress updates, so the bar moves again only if its
                // task is still scheduled.
                AudioManager.AUDIOFOCUS_GAIN -> {
                    mediaPlayer?.start()
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    releasePlayer()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    mediaPlayer?.pause()
                    mediaPlayer?.seekTo(0)
                }
            }
        }

    /**
     * Releases the player, gives up focus registered through focusListener, and cancels the scan
     * scope before the base teardown.
     */
    override fun onDestroy() {
        releasePlayer()
        audioManager?.abandonAudioFocus(focusListener)
        scope.cancel()
        super.onDestroy()
    }

    /**
     * ivBack maps to back navigation; tvAll and ivArrow both open the folder dropdown and flip the
     * arrow, which the dismiss listener turns back.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> {
                onBackPressed()
            }

            R.id.tvAll, R.id.ivArrow -> {
                findViewById<AppCompatImageView>(R.id.ivArrow)?.rotation = 180f
                createFolderPopup()?.showAsDropDown(findViewById<AppCompatTextView>(R.id.tvAll), 0, 0)
            }
        }
    }

    /**
     * position indexes audioFolders; 0 is the aggregate list. With no folders, the adapter is
     * refreshed with whatever list it already shows.
     */
    private fun showFolder(position: Int) {
        if (this.audioFolders.isNotEmpty()) {
            this.currentImages = this.audioFolders[position].lstImages
            findViewById<AppCompatImageView>(R.id.ivArrow)?.rotation = 0f
        }
        adapter?.updateItems(currentImages)
    }


    /**
     * The PopupWindow is reused, but a new ListView and adapter are built on every open, so the
     * list reflects the current audioFolders.
     */
    private fun createFolderPopup(): PopupWindow? {
        if (this.popupWindow == null) {
            this.popupWindow = PopupWindow(this)
        }
        val folderAdapter = GalleryFolderAdapter(this, audioFolders)
        this.popupWindow?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.drawable_folder_bg,
            ),
        )
        this.listView = ListView(this)
        this.listView?.dividerHeight = 0
        this.listView?.adapter = folderAdapter
        this.listView?.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, i, j ->
                findViewById<AppCompatTextView>(R.id.tvAll).text = audioFolders[i].name
                showFolder(i)
                popupWindow?.dismiss()
            }
        this.popupWindow?.isFocusable = true
        this.popupWindow?.setOnDismissListener {
            findViewById<AppCompatImageView>(R.id.ivArrow)?.rotation = 0f
        }
        // Dropdown width is fixed, while the height follows the list content.
        this.popupWindow?.width = 500
        // The width of 500 is in pixels.
        this.popupWindow?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        this.popupWindow?.contentView = this.listView
        return this.popupWindow
    }

    /**
     * Runs on the executor thread; it reads the position there and posts the view writes to the UI
     * thread.
     */
    private fun updateProgress() {
        if (mediaPlayer?.isPlaying!!) {
            val currentPosition = mediaPlayer?.currentPosition
            // Views are written on the main thread only.
            runOnUiThread {
                waveformSeekBar?.progress = currentPosition!!.toFloat()
                tvDuration?.text = TimeUtils.formatDuration(currentPosition!!.toLong())
            }
        }
    }

    /**
     * The chosen path is passed under StoragePaths.audioPathKey to the screen matching
     * convertType.
     */
    override fun onAudioChosen(audioFilePath: String) {
        if (convertType.equals("noiseAudio")) {
            val intent = Intent(this@AudioActivity, AudioNoiseActivity:: class.java)
                .putExtra(StoragePaths.audioPathKey, audioFilePath)
            startScreen(intent)
        }else if (convertType.equals("convertAudio")) {
            val intent = Intent(this@AudioActivity, AudioConvertActivity:: class.java)
                .putExtra(StoragePaths.audioPathKey, audioFilePath)
            startScreen(intent)
        }else if (convertType.equals("trimAudio")) {
            val intent = Intent(this@AudioActivity, TrimAudioActivity:: class.java)
                .putExtra(StoragePaths.audioPathKey, audioFilePath)
            startScreen(intent)
        }
        // This screen finishes after any choice, including a convertType that matches none of the
        // three modes.
        finish()
    }

    /**
     * Each step has its own try so a failing setDataSource is logged and prepare is still
     * attempted; neither failure is passed on to the caller.
     */
    private fun prepareSource(filePath: String?) {
        try {
            mediaPlayer?.setDataSource(filePath)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            mediaPlayer?.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Compares two items by the field selected in [sortType];
     * the result is reversed when the descending flag is set.
     */
    private fun compareAudio(sortType: Int, ia: AllImageModel, ib: AllImageModel): Int {
        // The first matching flag decides the key, in this priority: name (1), path (0x20),
        // modified (2), and date taken otherwise; names and paths are compared lowercased with
        // Locale.ROOT.
        val signum =
            when {
                // sort by name
                (sortType and 1) != 0 -> {
                    val nameA = ia.name!!.lowercase(Locale.ROOT)
                    val nameB = ib.name!!.lowercase(Locale.ROOT)
                    // 0x8000 switches from plain lexicographic order to NaturalOrderComparator.
                    if ((sortType and 0x8000) != 0) {
                        NaturalOrderComparator().compare(nameA, nameB)
                    } else {
                        nameA.compareTo(nameB)
                    }
                }

                // sort by path
                (sortType and 0x20) != 0 -> {
                    val pathA = ia.path!!.lowercase(Locale.ROOT)
                    val pathB = ib.path!!.lowercase(Locale.ROOT)
                    if ((sortType and 0x8000) != 0) {
                        NaturalOrderComparator().compare(pathA, pathB)
                    } else {
                        pathA.compareTo(pathB)
                    }
                }

                // sort by date modified
                (sortType and 2) != 0 -> {
                    ia.modified!!.compareTo(ib.modified!!)
                }

                // otherwise sort by date taken
                else -> {
                    ia.taken!!.compareTo(ib.taken!!)
                }
            }

        // 0x400 negates the result; with the default 33794 that means modified date, newest first.
        return if ((sortType and 0x400) != 0) signum * -1 else signum
    }

    /**
     * Decides whether a folder is shown. Burst and dot-named folders are rejected first; then the
     * whitelist wins; then the folder and every parent above it are checked for a .nomedia file,
     * unless hidden files are shown.
     */
    private fun shouldIncludeFolder(
        path: String,
        blocked: Set<String>,
        whiteListedPaths: Set<String>,
        showAllHiddenFiles: Boolean,
        noMediaCache: HashMap<String, Boolean>,
        onNoMediaChecked: (String, Boolean) -> Unit,
    ): Boolean {
        // Rebound to a var so the parent walk below can trim it one segment at a time.
        var path = path
        if (path.isEmpty()) return false
        val folder = File(path)
        val name =  folder.name
        // exclude 'burst' folders
        if (name.startsWith("img_", ignoreCase = true) && folder.isDirectory) {
            // A folder named img_* is treated as a burst folder when any child name contains
            // "burst"; list() returning null leaves it eligible.
            val children = folder.list()
            if (children != null && children.any { it.contains("burst", ignoreCase = true) }) {
                return false
            }
        }

        if (!showAllHiddenFiles && name.startsWith('.')) return false
        // A path listed exactly in the whitelist bypasses all .nomedia checks.
        if (path in whiteListedPaths) return true

        // Checks a cached result for this folder's own marker first and only then touches the file
        // system.
        val mayHaveNoMedia = if (!showAllHiddenFiles) {
            noMediaCache.getOrElse("$path/.nomedia") { false } || File(path, ".nomedia").exists()
        } else {
            false
        }

        // Order: whitelist prefix → blocklist prefix → showing hidden files → dot segment or
        // .nomedia in this folder or any parent.
        if ((showAllHiddenFiles || !mayHaveNoMedia) && path !in blocked) {
            if (isIncludedFolder(path, whiteListedPaths)) return true
            if (!isExcludedFolder(path, blocked)) {
                if (showAllHiddenFiles) return true

                var hidden = mayHaveNoMedia || path.contains("/.")
                if (!hidden) {
                    // check for ".nomedia" in every parent folder up to the root
                    val folderLevels = path.count { it == '/' } - 1
                    for (i in 0 until folderLevels) {
                        path = path.substringBeforeLast('/')
                        val nomedia = "$path/.nomedia"
                        // A cached result settles the level without disk access; a cached true
                        // hides the folder at once, and a cached false moves on upward.
                        if (noMediaCache.containsKey(nomedia)) {
                            if (noMediaCache[nomedia] == true) {
                                hidden = true
                                break
                            }
                        } else {
                            val exists = noMediaCache.getOrElse(nomedia) { false } || File(nomedia).exists()
                            // Reports each fresh probe to the caller, which stores it in
                            // noMediaCache so sibling folders reuse it.
                            onNoMediaChecked(nomedia, exists)
                            if (exists) {
                                hidden = true
                                break
                            }
                        }
                    }
                }
                if (!hidden) return true
            }
        }
        return false
    }

    // ---------------------- Sort Files ----------------------

    private fun sortFiles(
        files: ArrayList<AllImageModel>,
        sortType: Int
    ) {
        // random order
        if ((sortType and 0x4000) != 0) {
            files.shuffle()
            return
        }

        // Sorts in place using compareAudio with the same flags for every pair; the 0x4000 flag
        // above shuffles instead and skips sorting.
        files.sortWith { a, b ->
            compareAudio(sortType, a, b)
        }
    }

}
