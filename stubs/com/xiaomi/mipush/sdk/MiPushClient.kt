// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk), which no registry here serves: with no Xiaomi
// service behind it, registerPush makes this device's register id once (a random UUID, kept in the
// app's SharedPreferences "mipush") and logs it. The real service tells an app's
// PushMessageReceiver of the id; this app has none, so the id goes no further.
package com.xiaomi.mipush.sdk

import android.content.Context
import android.util.Log

import java.util.UUID

object MiPushClient {
    private const val TAG = "MiPushClient"

    @JvmStatic
    fun registerPush(context: Context?, appID: String?, appKey: String?) {
        val prefs = context!!.getSharedPreferences("mipush", Context.MODE_PRIVATE)
        val regId = prefs.getString("reg_id", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("reg_id", it).apply() }
        Log.i(TAG, "register id $regId")
    }
}
