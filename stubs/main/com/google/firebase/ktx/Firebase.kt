// Stands in for Firebase (firebase-common-ktx): the Firebase entry point and Firebase.initialize.
package com.google.firebase.ktx

import android.content.Context

/** Entry point the Firebase extensions hang on. */
object Firebase

/** Nothing to connect to: the remote config stand-in reads this machine's settings. */
fun Firebase.initialize(context: Context) {
}
