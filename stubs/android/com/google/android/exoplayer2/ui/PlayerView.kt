// Stand-in for ExoPlayer 2's PlayerView: a view that holds the player it shows.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.SimpleExoPlayer

class PlayerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var player: SimpleExoPlayer? = null
}
