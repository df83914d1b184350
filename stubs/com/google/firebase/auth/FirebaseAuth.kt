// Stand-in for firebase-auth (com.google.firebase.auth), which no registry here serves: signs in
// with a phone credential when its code is the one PhoneAuthProvider issued for its verification id
// (each code signs in once), else fails with FirebaseAuthInvalidCredentialsException.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {

    private var user: FirebaseUser? = null

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val issued = PhoneAuthProvider.issued[credential.verificationId]
        if (issued == null || issued.code != credential.smsCode) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException(
                    "The verification code is invalid."))
        }
        PhoneAuthProvider.issued.remove(credential.verificationId)
        val signedIn = FirebaseUser(issued.phoneNumber)
        user = signedIn
        return Tasks.forResult(AuthResult(signedIn))
    }

    fun signOut() {
        user = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
