// Stand-in for ExoPlayer 2's data source factory: it keeps the user agent for the media source.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(context: Context, val userAgent: String)
