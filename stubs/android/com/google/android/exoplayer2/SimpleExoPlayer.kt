// Stand-in for ExoPlayer 2's player: it decodes nothing; prepare() takes the source and reports the
// ready state to the listeners, as the real player does once it can play.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.MediaSource

class SimpleExoPlayer internal constructor() : Player {
    private val listeners = mutableListOf<Player.EventListener>()
    var mediaSource: MediaSource? = null
        private set
    var playWhenReady = false
        set(value) {
            field = value
            listeners.forEach { it.onPlayerStateChanged(value, playbackState) }
        }
    var playbackState = Player.STATE_IDLE
        private set

    fun addListener(listener: Player.EventListener) {
        listeners += listener
    }

    fun prepare(source: MediaSource) {
        mediaSource = source
        playbackState = Player.STATE_READY
        listeners.forEach { it.onPlayerStateChanged(playWhenReady, playbackState) }
    }

    fun release() {
        listeners.clear()
        mediaSource = null
        playbackState = Player.STATE_IDLE
    }
}
