// Stand-in for firebase-auth (com.google.firebase.auth), which no registry here serves: a
// verification id with the code typed for it (PhoneAuthProvider.getCredential).
package com.google.firebase.auth

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String)
