// Stand-in for Vivo push (com.vivo.push), which no registry here serves: with no Vivo service behind
// it, turnOnPush (after initialize) makes this device's register id once (a random UUID, kept in the
// app's SharedPreferences "vivo_push"), hands a new id to the app's OpenClientPushMessageReceiver
// (broadcast "com.vivo.pushclient.action.RECEIVE" to the app's own package) and reports state 0 to
// the listener, later on the main looper; before initialize it reports state 1. regId is empty
// until an id is made.
package com.vivo.push

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.vivo.push.sdk.OpenClientPushMessageReceiver

import java.util.UUID

class PushClient private constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE)
    private var initialized = false

    val regId: String
        get() = prefs.getString("reg_id", null) ?: ""

    fun initialize() {
        initialized = true
    }

    fun turnOnPush(listener: IPushActionListener) {
        if (initialized && prefs.getString("reg_id", null) == null) {
            val id = UUID.randomUUID().toString()
            prefs.edit().putString("reg_id", id).apply()
            context.sendBroadcast(Intent(OpenClientPushMessageReceiver.ACTION)
                    .setPackage(context.packageName)
                    .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, id))
        }
        val state = if (initialized) 0 else 1
        Handler(Looper.getMainLooper()).post {
            listener.onStateChanged(state)
        }
    }

    companion object {
        private var instance: PushClient? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PushClient =
                instance ?: PushClient(context.applicationContext).also { instance = it }
    }
}
