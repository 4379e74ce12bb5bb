/*
 * Serves fragments added earlier through addFragment, where page i returns the i-th one added. The
 * page count comes from the constructor, not the list size, so at least count fragments must be
 * added first.
 */
package app.media.adapter

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sm.noisereducer.activities.MyWorkActivity
import java.util.ArrayList

@SuppressLint("WrongConstant")
class WorkTabAdapter(
    count: Int,
    context: MyWorkActivity
) : FragmentStateAdapter(context) {

    private val fragments = ArrayList<Fragment>()
    private val count = count

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }
}
