// Stand-in for Firebase's Kotlin entry point (com.google.firebase:firebase-common-ktx), which no
// registry here serves: only what the app calls.
package com.google.firebase.ktx

object Firebase
