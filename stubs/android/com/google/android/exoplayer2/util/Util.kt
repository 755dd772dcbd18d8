// Stand-in for ExoPlayer 2's Util: only the user agent the app asks for.
package com.google.android.exoplayer2.util

import android.content.Context

object Util {
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String) =
            "$applicationName (Linux;Android ${android.os.Build.VERSION.RELEASE}) ExoPlayerLib"
}
