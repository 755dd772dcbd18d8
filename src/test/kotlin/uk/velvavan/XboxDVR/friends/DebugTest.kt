package uk.velvavan.XboxDVR.friends

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.velvavan.XboxDVR.AppTestBase
import uk.velvavan.XboxDVR.R

class DebugTest : AppTestBase() {
    @Test
    fun debug() {
        val tabs = loginAs("Velvet Fox")
        tabs.findViewById<BottomNavigationView>(R.id.bottomNavigation).findViewById<View>(R.id.navigation_friends).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val r = tabs.findViewById<RecyclerView>(R.id.friendsRecyclerView)
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        val r2 = tabs.findViewById<RecyclerView>(R.id.friendsRecyclerView)
        println("DEBUG r=$r r2=$r2 count=${r2.adapter?.itemCount} children=${r2.childCount} h=${r2.height} vis=${r2.visibility} toast=${ShadowToast.getTextOfLatestToast()} frag=${tabs.supportFragmentManager.fragments}")
        println("DEBUG rows " + (0 until r2.childCount).map { r2.getChildAt(it).height }); println("DEBUG container h=" + tabs.findViewById<View>(R.id.container).height + " root=" + tabs.findViewById<View>(R.id.rootLayout).height)
    }
}
