// Stand-in for the kotlin-android-extensions views of view_picker_view (the compiler plugin cannot
// run under kotlin-maven-plugin): each property is a findViewById on the view.
package kotlinx.android.synthetic.main.view_picker_view.view

import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import uk.velvavan.XboxDVR.R

val View.numberPickerView: NumberPicker get() = findViewById(R.id.numberPickerView)
val View.cl: ConstraintLayout get() = findViewById(R.id.cl)
val View.tv_title: TextView get() = findViewById(R.id.tv_title)
val View.tv_none: TextView get() = findViewById(R.id.tv_none)
val View.tv_cancel: TextView get() = findViewById(R.id.tv_cancel)
