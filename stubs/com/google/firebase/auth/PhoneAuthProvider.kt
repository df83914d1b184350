// Stand-in for firebase-auth (com.google.firebase.auth), which no registry here serves: phone
// verification with no SMS service behind it. verifyPhoneNumber issues a six-digit code, writes it
// to the log (Log.i, tag "PhoneAuthProvider") where the real service would text it, and reports
// onCodeSent with a verification id; a credential made from that id and that code signs in
// (FirebaseAuth.signInWithCredential).
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.firebase.FirebaseException

import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, ForceResendingToken())
    }

    /** A resend issues a new code under a new verification id. */
    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks, token: ForceResendingToken) {
        val verificationId = UUID.randomUUID().toString()
        val code = String.format(Locale.US, "%06d", random.nextInt(1000000))
        issued[verificationId] = Issued(phoneNumber, code)
        Log.i(TAG, "verification code for $phoneNumber: $code")
        Handler(Looper.getMainLooper()).post {
            callbacks.onCodeSent(verificationId, token)
        }
    }

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    internal class Issued(val phoneNumber: String, val code: String)

    companion object {
        private const val TAG = "PhoneAuthProvider"
        private val random = SecureRandom()
        private val instance = PhoneAuthProvider()

        /** Codes issued and not yet used, by verification id. */
        internal val issued = ConcurrentHashMap<String, Issued>()

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
                PhoneAuthCredential(verificationId, smsCode)
    }
}
