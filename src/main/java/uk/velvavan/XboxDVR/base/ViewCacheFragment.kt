/*
 * Clears an optional cache map when the fragment's view is destroyed.
 */
package uk.velvavan.XboxDVR.base

import androidx.fragment.app.Fragment

class ViewCacheFragment : Fragment() {

    private var cache: HashMap<Any, Any?>? = null

    fun clearCache() {
        // The safe call makes this do nothing while cache is null.
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object

}
