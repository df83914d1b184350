// Stand-in for Oppo/heytap push (com.heytap.msp.push), which no registry here serves: with no
// heytap service behind it, push is supported once init has run, and register hands back through
// the callback's onRegister, later on the main looper, a register id made on this device (a random
// UUID, kept in the app's SharedPreferences "heytap_push"). There is no vendor permission screen:
// requestNotificationPermission logs whether the app's notifications are on.
package com.heytap.msp.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.heytap.msp.push.callback.ICallBackResultService

import java.util.UUID

object HeytapPushManager {
    private const val TAG = "HeytapPushManager"

    private var context: Context? = null
    private var needLog = false

    @JvmStatic
    fun init(context: Context, needLog: Boolean) {
        this.context = context.applicationContext
        this.needLog = needLog
    }

    @JvmStatic
    fun isSupportPush(): Boolean = context != null

    @JvmStatic
    fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService) {
        val prefs = context.getSharedPreferences("heytap_push", Context.MODE_PRIVATE)
        val registerId = prefs.getString("register_id", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("register_id", it).apply() }
        if (needLog) {
            Log.i(TAG, "register id $registerId")
        }
        Handler(Looper.getMainLooper()).post {
            callback.onRegister(0, registerId)
        }
    }

    @JvmStatic
    fun requestNotificationPermission() {
        Log.i(TAG, "notifications enabled: " + NotificationManagerCompat.from(context!!).areNotificationsEnabled())
    }
}
