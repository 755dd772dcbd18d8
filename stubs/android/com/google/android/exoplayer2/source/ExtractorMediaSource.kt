// Stand-in for ExoPlayer 2's media sources: a source is the URI that the player is to play.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

interface MediaSource {
    val uri: Uri
}

class ExtractorMediaSource private constructor(override val uri: Uri) : MediaSource {
    class Factory(private val dataSourceFactory: DefaultDataSourceFactory) {
        fun createMediaSource(uri: Uri): ExtractorMediaSource = ExtractorMediaSource(uri)
    }
}
