// Stand-in for the kotlin-android-extensions views of activity_achievements (the compiler plugin
// cannot run under kotlin-maven-plugin): each property is a findViewById on the activity.
package kotlinx.android.synthetic.main.activity_achievements

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.view.PickerView

/**
 * Each property looks its view up with findViewById on every read, unlike
 * kotlin-android-extensions, which caches views found in an activity.
 */
val Activity.gramLayout: FrameLayout get() = findViewById(R.id.gramLayout)
val Activity.gramWrapper: SwipeRefreshLayout get() = findViewById(R.id.gramWrapper)
val Activity.sortBar: LinearLayout get() = findViewById(R.id.sortBar)
val Activity.sortBackButton: ImageButton get() = findViewById(R.id.sortBackButton)
val Activity.achievementCount: TextView get() = findViewById(R.id.achievementCount)
val Activity.gramerName: TextView get() = findViewById(R.id.gramerName)
val Activity.emptyView: TextView get() = findViewById(R.id.emptyView)
val Activity.loadingSpinner: ProgressBar get() = findViewById(R.id.loadingSpinner)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.sortPicker: PickerView get() = findViewById(R.id.sortPicker)
