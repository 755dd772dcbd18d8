// Stand-in for ExoPlayer 2, a media player that no registry here serves and that is not rebuilt:
// only the members ClipsPlayerActivity calls.
package com.google.android.exoplayer2

interface Player {
    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_READY = 3
    }
}
