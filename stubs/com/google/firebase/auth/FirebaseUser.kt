// Stand-in for firebase-auth (com.google.firebase.auth), which no registry here serves: the user a
// phone sign-in signed in, known by the number verified.
package com.google.firebase.auth

class FirebaseUser internal constructor(val phoneNumber: String)
