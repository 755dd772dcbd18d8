/*
 * Resolves a theme attribute, following references by default, and returns the resolved value's
 * raw data.
 */
package uk.velvavan.XboxDVR.common.extensions

import android.content.Context
import android.util.TypedValue

fun Context.getThemeColor(attr: Int, typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
    theme.resolveAttribute(attr, typedValue, resolveRefs)
    return typedValue.data
}
