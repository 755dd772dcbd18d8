// Stand-in for Firebase Analytics, which no registry here serves: events go to the log.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "event $name ${params ?: ""}")
    }
}
