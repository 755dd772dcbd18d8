// Stand-in for Google Mobile Ads' banner view, an ad service that is not rebuilt here: an empty
// view that shows no ad.
package com.google.android.gms.ads.doubleclick

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout

class PublisherAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun loadAd(request: PublisherAdRequest) {
        Log.i("PublisherAdView", "ad requested")
    }
}
