// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: nothing is fetched.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
        Log.i("MobileAds", "initialized for ${context.packageName}")
    }
}
