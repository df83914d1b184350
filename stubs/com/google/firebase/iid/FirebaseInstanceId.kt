// Stand-in for firebase-iid (com.google.firebase.iid): the real library needs the app's Firebase
// project values and asks Google's servers for the token, neither of which can be had here. With
// no server behind it, this instance's id and push token are made on this device (random UUIDs)
// the first time they are asked for, and kept for the process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.UUID

class FirebaseInstanceId private constructor() {

    private val result: InstanceIdResult by lazy {
        InstanceIdResult(UUID.randomUUID().toString(), UUID.randomUUID().toString())
    }

    fun getInstanceId(): Task<InstanceIdResult> = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
