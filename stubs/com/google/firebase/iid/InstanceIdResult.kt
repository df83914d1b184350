// Stand-in for firebase-iid's InstanceIdResult (see FirebaseInstanceId.kt): an instance's id and token.
package com.google.firebase.iid

class InstanceIdResult(val id: String, val token: String)
