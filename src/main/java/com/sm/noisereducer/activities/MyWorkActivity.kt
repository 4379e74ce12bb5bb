/*
 * Runs the "my work" screen, which shows saved audio and video in two pager pages and acts on
 * files the user has selected. The tab labels are the only way to change pages. Each action is
 * sent to the page matching the pager's current item: 0 is audio and 1 is video. The `selecting`
 * flag and the select icon track whether select-all is on, and switching tabs or cancelling resets
 * them. Banner and interstitial ads are loaded at start and again in onComplete, and the
 * interstitial is shown on leaving only when the caller set the main-screen extra.
 */
package com.sm.noisereducer.activities

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import app.audio.ui.AudioFragment
import app.audio.ui.VideoFragment
import app.callback.CompleteListener
import app.media.adapter.WorkTabAdapter
import app.util.AdsHelper
import app.util.*
import com.sm.noisereducer.R

class MyWorkActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * Returns this activity as the listener, so onComplete below is the callback it receives.
     */
    override fun getCompleteListener() = this

    override fun getLayoutId() = R.layout.activity_my_work

    private var pagerAdapter: WorkTabAdapter? = null
    private var audioFragment: AudioFragment? = null
    private var videoFragment: VideoFragment? = null
    /**
     * Decides which branch toggleSelection takes; every path that changes the select icon should
     * keep this flag in step with it.
     */
    private var selecting = false
    /**
     * Read once in init; a missing extra counts as false, and then no interstitial is shown on
     * leaving.
     */
    private var isComeFromMainScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // The caller's "isComeFromMainScreen" extra decides whether onBackPressed shows an
        // interstitial.
        isComeFromMainScreen = intent?.getBooleanExtra("isComeFromMainScreen", false)!!
        setupToolbar()
        bindClickListeners()
        setupViewPager()
        AdsHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        // The interstitial is loaded here, ahead of time, so onBackPressed can show it when the
        // user leaves.
        AdsHelper.loadInterstitial(this)
    }

    private fun setupToolbar() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text = getString(R.string.my_work)
        // ivEnd is the toolbar's end icon, made visible with a back arrow; clicking it goes to
        // onBackPressed.
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setImageResource(R.drawable.ic_back)
    }

    private fun bindClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvAudio)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvVideo)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivDeleteFile)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivSelectFile)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivShareFile)?.setOnClickListener(this)
    }

    private fun setupViewPager() {
        // After a restore, the pager's pages "f0" and "f1" come back in the fragment manager and
        // are used instead of new ones, so the actions below reach the pages that are shown.
        audioFragment = supportFragmentManager.findFragmentByTag("f0") as AudioFragment? ?: AudioFragment()
        videoFragment = supportFragmentManager.findFragmentByTag("f1") as VideoFragment? ?: VideoFragment()
        // Adding audio first and video second puts audio at position 0 and video at position 1,
        // which every currentItem check in this class assumes.
        pagerAdapter = WorkTabAdapter(2, this)
        audioFragment?.let { pagerAdapter?.addFragment(it) }
        videoFragment?.let { pagerAdapter?.addFragment(it) }

        findViewById<ViewPager2>(R.id.vpMyWork)?.adapter = pagerAdapter
        // Swiping is off, so pages change only through the tvAudio and tvVideo clicks.
        findViewById<ViewPager2>(R.id.vpMyWork)?.isUserInputEnabled = false
        findViewById<ViewPager2>(R.id.vpMyWork).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Keeps the tab styling and the selection reset in step with whichever page is now
            // current.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                when (position) {
                    0 -> showAudioTab()
                    1 -> showVideoTab()
                }
            }
        })
    }

    private fun showAudioTab() {
        findViewById<AppCompatTextView>(R.id.tvAudio).setTextColor(ContextCompat.getColor(this, R.color.black))
        findViewById<AppCompatTextView>(R.id.tvVideo).setTextColor(ContextCompat.getColor(this, R.color.gray))
        findViewById<AppCompatTextView>(R.id.tvAudio).setBackgroundResource(R.drawable.drawable_my_work_btn_bg)
        findViewById<AppCompatTextView>(R.id.tvVideo).setBackgroundResource(R.drawable.drawable_transpararent)
        cancelSelection()
    }

    private fun showVideoTab() {
        findViewById<AppCompatTextView>(R.id.tvVideo).setTextColor(ContextCompat.getColor(this, R.color.black))
        findViewById<AppCompatTextView>(R.id.tvAudio).setTextColor(ContextCompat.getColor(this, R.color.gray))
        findViewById<AppCompatTextView>(R.id.tvVideo).setBackgroundResource(R.drawable.drawable_my_work_btn_bg)
        findViewById<AppCompatTextView>(R.id.tvAudio).setBackgroundResource(R.drawable.drawable_transpararent)
        cancelSelection()
    }

    // Resets the selection state on the page that is no longer shown.
    private fun cancelSelection() {
        hideFileActions()
        showUnselectIcon()
        selecting = false
        try {
            // The current item is already the new page, so 0 means the video page was just left
            // and gets deselected. Any exception is dropped so the tab switch still finishes.
            if (findViewById<ViewPager2>(R.id.vpMyWork).currentItem == 0) {
                videoFragment?.deselectPreviousPage()
            } else {
                audioFragment?.stopAndDeselectPreviousPage()
            }
        } catch (e: Exception) {
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.ivSelectFile -> toggleSelection()
            R.id.ivDeleteFile -> confirmDelete()
            // Shares the selection of the page now shown; any exception is dropped.
            R.id.ivShareFile -> {
                try {
                    if (findViewById<ViewPager2>(R.id.vpMyWork).currentItem == 0) {
                        audioFragment?.shareSelected(this)
                    } else {
                        videoFragment?.shareSelected(this)
                    }
                } catch (e: Exception) { }
            }
            R.id.tvAudio -> {
                findViewById<ViewPager2>(R.id.vpMyWork)?.currentItem = 0
                // The tab is styled here directly as well as through onPageSelected, so
                // showAudioTab and cancelSelection may run twice for one click.
                showAudioTab()
            }
            R.id.tvVideo -> {
                findViewById<ViewPager2>(R.id.vpMyWork)?.currentItem = 1
                showVideoTab()
            }
        }
    }

    private fun toggleSelection() {
        // Example: with selecting true on the audio page, a click deselects the audio page, sets
        // the unselect icon, clears the flag and hides the action icons. The other branch selects
        // all but does not show the action icons itself.
        if (selecting) {
            try {
                if (findViewById<ViewPager2>(R.id.vpMyWork).currentItem == 0) {
                    audioFragment?.deselectCurrentPage()
                } else {
                    videoFragment?.deselectCurrentPage()
                }
            } catch (e: Exception) { }
            findViewById<AppCompatImageView>(R.id.ivSelectFile)?.setImageResource(R.drawable.ic_un_select)
            selecting = false
            hideFileActions()
        } else {
            try {
                if (findViewById<ViewPager2>(R.id.vpMyWork).currentItem == 0) {
                    audioFragment?.selectAll()
                } else {
                    videoFragment?.selectAll()
                }
            } catch (e: Exception) { }
            findViewById<AppCompatImageView>(R.id.ivSelectFile)?.setImageResource(R.drawable.ic_select)
            selecting = true
        }
    }

    private fun confirmDelete() {
        // The message is chosen by page: 1 gives the video text, and anything else gives the audio
        // text.
        val message = if (findViewById<ViewPager2>(R.id.vpMyWork).currentItem == 1)
            getString(R.string.delete_video_msg)
        else getString(R.string.delete_audio_msg)

        // The block passed to showDeleteDialog reads currentItem again when it runs. It then hides
        // the action icons and resets the icon, but it leaves `selecting` unchanged.
        showDeleteDialog(this, message) {
            try {
                if (findViewById<ViewPager2>(R.id.vpMyWork).currentItem == 0) {
                    audioFragment?.deleteSelected()
                } else {
                    videoFragment?.deleteSelected()
                }
            } catch (e: Exception) { }
            hideFileActions()
            showUnselectIcon()
        }
    }

    override fun onBackPressed() {
        // A visible select icon means file actions are on screen, so back deselects the current
        // page instead of leaving.
        if (findViewById<AppCompatImageView>(R.id.ivSelectFile)?.visibility == View.VISIBLE) {
            try {
                if (findViewById<ViewPager2>(R.id.vpMyWork).currentItem == 0) {
                    audioFragment?.deselectCurrentPage()
                } else {
                    videoFragment?.deselectCurrentPage()
                }
            } catch (e: Exception) { }
        } else {
            // The interstitial is shown only after the normal back handling, and only for callers
            // from the main screen.
            super.onBackPressed()
            if (isComeFromMainScreen) {
                AdsHelper.showInterstitial(this)
            }
        }
    }

    fun showFileActions() {
        findViewById<AppCompatImageView>(R.id.ivSelectFile)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivDeleteFile)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivShareFile)?.visibility = View.VISIBLE
    }

    fun hideFileActions() {
        // GONE rather than INVISIBLE, so the toolbar gives up the icons' space while nothing is
        // selected.
        findViewById<AppCompatImageView>(R.id.ivSelectFile)?.visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.ivDeleteFile)?.visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.ivShareFile)?.visibility = View.GONE
    }

    fun showUnselectIcon() {
        findViewById<AppCompatImageView>(R.id.ivSelectFile)?.setImageResource(R.drawable.ic_un_select)
    }

    fun showSelectIcon() {
        findViewById<AppCompatImageView>(R.id.ivSelectFile)?.setImageResource(R.drawable.ic_select)
    }

    /**
     * Sets the flag and the icon together, so they cannot disagree. Example: after
     * setSelectionMode(true), the next select click takes the deselect branch of toggleSelection.
     */
    fun setSelectionMode(selecting: Boolean) {
        this.selecting = selecting
        if (selecting) showSelectIcon() else showUnselectIcon()
    }

    /**
     * Each completion loads a new banner into rlAds and a new interstitial, the same two calls
     * init makes.
     */
    override fun onComplete() {
        AdsHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdsHelper.loadInterstitial(this)
    }
}
