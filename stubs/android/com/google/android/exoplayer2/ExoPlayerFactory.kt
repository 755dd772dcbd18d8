// Stand-in for ExoPlayer 2's player factory (see SimpleExoPlayer).
package com.google.android.exoplayer2

import android.content.Context

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context) = SimpleExoPlayer()
}
