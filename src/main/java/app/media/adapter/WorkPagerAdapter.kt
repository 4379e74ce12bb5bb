/*
 * Gives ViewPager2 one VideoListFragment per folder, built by that fragment's FACTORY from the
 * folder at the page index and the host activity. The page count is the folder list's size, and
 * each createFragment call builds a new instance.
 */
package app.media.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.audio.ui.VideoListFragment
import com.sm.noisereducer.activities.MyWorkActivity
import com.sm.noisereducer.datalayers.model.AudioFolderModel
import java.util.ArrayList

class WorkPagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val folders: ArrayList<AudioFolderModel>,
    private val activity: MyWorkActivity
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun createFragment(position: Int): Fragment {
        return VideoListFragment.FACTORY.newInstance(folders[position], activity)
    }

    override fun getItemCount(): Int = folders.size
}
