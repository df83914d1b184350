/*
 * Receives new push tokens from the HMS push service and hands each one to MyPush, tagged as
 * huawei.
 */
package com.ralnoro.push.huawei

import android.util.Log

import com.huawei.hms.push.HmsMessageService
import com.ralnoro.push.MyPush

/**
 * 华为推送服务
 */
class DemoHmsMessageService : HmsMessageService() {
    private val TAG: String = "DemoHmsMessageService"
    override fun onNewToken(token: String?) {
        Log.d(TAG, "Refreshed token: " + token!!)

        // An empty token is logged but not forwarded.
        if (token.isNotEmpty()) {
            MyPush.updateRegisterId(token,"huawei")
        }
    }

    private fun sendRegTokenToServer(token: String) {
    }

}
