// Stand-in for Google Mobile Ads' ad request, an ad service that is not rebuilt here.
package com.google.android.gms.ads.doubleclick

class PublisherAdRequest private constructor() {
    class Builder {
        fun build() = PublisherAdRequest()
    }
}
