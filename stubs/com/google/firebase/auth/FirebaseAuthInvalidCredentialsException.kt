// Stand-in for firebase-auth (com.google.firebase.auth), which no registry here serves: the failure
// of a sign-in whose code is not the one issued for its verification id.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)
