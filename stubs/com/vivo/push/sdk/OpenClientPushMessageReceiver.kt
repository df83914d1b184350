// Stand-in for Vivo push (com.vivo.push.sdk), which no registry here serves: the app's receiver of
// Vivo push events; PushClient's broadcast of a new register id reaches onReceiveRegId.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {

    open fun onReceiveRegId(context: Context?, regId: String?) {}

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.hasExtra(EXTRA_REG_ID)) {
            onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID))
        }
    }

    companion object {
        const val ACTION = "com.vivo.pushclient.action.RECEIVE"
        const val EXTRA_REG_ID = "reg_id"
    }
}
