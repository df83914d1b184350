// Stand-in for firebase-auth (com.google.firebase.auth), which no registry here serves: what a
// successful sign-in gives back.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
