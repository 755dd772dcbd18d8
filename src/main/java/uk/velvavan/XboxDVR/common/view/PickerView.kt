/*
 * Inflates a picker layout, colours its views from the current theme, and publishes the user's
 * choice through onChangeListener. setItems must be called to fill the NumberPicker and wire the
 * buttons; by default it puts a header row at index 0, which, like the none button, emits an empty
 * string rather than text. The none and cancel buttons both hide the whole view.
 */
package uk.velvavan.XboxDVR.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.view_picker_view.view.*
import uk.velvavan.XboxDVR.R
import uk.velvavan.XboxDVR.common.extensions.getThemeColor

/**
 * Picker view wrapping a themed NumberPicker
 */
class PickerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Emits each selected item's text, or an empty string for no selection; subscribers only get
     * values sent after they subscribe.
     */
    val onChangeListener = PublishSubject.create<String>()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_picker_view, this)
        applyThemeColors()
    }

    /**
     * Apply the theme colours to the picker's views
     */
    private fun applyThemeColors() {
        context?.let {
            numberPickerView?.setBackgroundColor(it.getThemeColor(R.attr.backgroundsSecondary))
            cl?.setBackgroundColor(it.getThemeColor(R.attr.backgrounds))
            tv_title?.setTextColor(it.getThemeColor(R.attr.textSubtitle))
            tv_none?.setTextColor(it.getThemeColor(R.attr.brandPrimary))
            tv_cancel?.setTextColor(it.getThemeColor(R.attr.brandPrimary))
        }
    }

    fun setItems(strings: List<String>, withHeader: Boolean = true) {
        val items = strings.toMutableList().apply {
            // For example, ["A", "B"] with a header becomes ["-----", "A", "B"], so maxValue
            // becomes 2.
            if (withHeader) add(0, "-----")
        }
        numberPickerView?.minValue = 0
        // Cleared before maxValue changes so an earlier, shorter array is never paired with the
        // new, larger range.
        numberPickerView?.displayedValues = null
        numberPickerView?.maxValue = items.size - 1
        numberPickerView?.displayedValues = items.toTypedArray()
        numberPickerView?.wrapSelectorWheel = false

        numberPickerView?.setOnValueChangedListener { _, _, newVal -> onValueSelected(items.toTypedArray(), newVal) }
        tv_none?.setOnClickListener {
            // Moves the wheel back to the header row so it matches the empty selection emitted
            // next.
            numberPickerView.value = 0
            emitEmptySelection()
            hide()
        }
        tv_cancel?.setOnClickListener { hide() }
    }

    private fun onValueSelected(items: Array<String>, index: Int) {
        // Index 0, the header row, emits an empty string instead of its own text.
        if (index == 0)
            emitEmptySelection()
        else
            onChangeListener.onNext(items[index])
    }

    /**
     * Emit an empty value to tell that no item has been selected
     */
    private fun emitEmptySelection() {
        onChangeListener.onNext("")
    }

    /**
     * Hide the picker view
     */
    private fun hide() {
        visibility = View.GONE
    }
}
