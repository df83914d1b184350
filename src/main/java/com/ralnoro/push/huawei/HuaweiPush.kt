/*
 * Fetches an HMS push token for the app id read from the AGConnect config, and passes it to MyPush
 * tagged as huawei. An ApiException is logged and yields false.
 */
package com.ralnoro.push.huawei

import android.app.Activity
import android.util.Log

import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.ralnoro.push.MyPush

object HuaweiPush {
    private var TAG:String = "HuaweiPush"
    fun register(activity: Activity):Boolean{
        try {
            val appId: String? = AGConnectServicesConfig.fromContext(activity).getString("client/app_id")
            val token: String? = HmsInstanceId.getInstance(activity).getToken(appId, "HCM")
            Log.i(TAG, "get token:" + token)
            if (!token.isNullOrEmpty()) {
                // The MyPush update is posted to the UI thread, so the true returned next does not
                // wait for it to run.
                activity.runOnUiThread(Runnable {
                    MyPush.updateRegisterId(token,"huawei")
                })
                return true
            }
        } catch (e: ApiException) {
            Log.e(TAG, "get token failed, $e")
        }

        return false
    }
}
