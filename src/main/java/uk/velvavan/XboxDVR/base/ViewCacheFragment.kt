package uk.velvavan.XboxDVR.base

import androidx.fragment.app.d_2

class ViewCacheFragment : d_2() {

    private var cache: HashMap<Any, Any?>? = null

    fun clearCache() {
        cache?.clear()
    }

    /**
     * The superclass runs first, then the cache is emptied. If the cache was never created, this
     * does nothing.
     */
    override fun i() {
        super.i()
        clearCache()
    }

    companion object

}
