// Stand-in for firebase-common-ktx (com.google.firebase.ktx), which no registry here serves (tried
// 20.0.0, 20.1.0, 19.5.0): the receiver of the Kotlin entry points, here Firebase.dynamicLinks.
package com.google.firebase.ktx

object Firebase
