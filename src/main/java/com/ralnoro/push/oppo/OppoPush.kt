/*
 * Registers the device with the Heytap push SDK, and results come back through a callback object.
 * register initializes the SDK with the application context and returns false when the device has
 * no push support. Otherwise it starts registration with the key and secret and asks for
 * notification permission. A true result only means these calls did not throw. The register id
 * arrives later in onRegister, which passes it to MyPush tagged as oppo, while the other callbacks
 * only log.
 */
package com.ralnoro.push.oppo

import android.app.Activity
import android.util.Log

import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.ralnoro.push.MyPush

object OppoPush {
    private var TAG:String = "OppoPush"

    //自己找地方，添加私密的key和secret
    private const val oppo_appid = "YOUR_OPPO_APP_ID"
    private var oppo_key:String="YOUR_OPPO_APP_KEY"
    private var oppo_secret:String="YOUR_OPPO_APP_SECRET"


    fun register(activity: Activity):Boolean{
        Log.i(TAG, "register")
        try {
            Log.i(TAG, "初始化注册:调用register接口")
            val context = activity.applicationContext
            HeytapPushManager.init(context, true)
            if (!HeytapPushManager.isSupportPush()) {
                return false
            }
            // mPushCallback is declared below, but the object's initializer sets it when OppoPush
            // is first used, so it is ready here.
            HeytapPushManager.register(context, oppo_key, oppo_secret, mPushCallback)
            HeytapPushManager.requestNotificationPermission()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private val mPushCallback = object : ICallBackResultService {
        override fun onRegister(responseCode: Int, registerID: String) {
            // A non-zero code means registration failed, and the registerID argument is then
            // logged as the message.
            if (responseCode == 0) {
                Log.i(TAG, "注册成功：registerId:" + registerID)
                MyPush.updateRegisterId(registerID,"oppo")
            } else {
                Log.i(TAG, "注册失败：code=$responseCode,msg=$registerID")
            }
        }

        override fun onUnRegister(responseCode: Int) {
            if (responseCode == 0) {
                Log.i(TAG, "注销成功：code=$responseCode")
            } else {
                Log.i(TAG, "注销失败：code=$responseCode")
            }
        }

        override fun onGetPushStatus(responseCode: Int, status: Int) {
            // Status counts as normal only when both the response code and the status are 0.
            if (responseCode == 0 && status == 0) {
                Log.i(TAG, "Push状态正常：code=$responseCode,status=$status")
            } else {
                Log.i(TAG, "Push状态错误：code=$responseCode,status=$status")
            }
        }

        override fun onGetNotificationStatus(responseCode: Int, status: Int) {
            if (responseCode == 0 && status == 0) {
                Log.i(TAG, "通知状态正常：code=$responseCode,status=$status")
            } else {
                Log.i(TAG, "通知状态错误：code=$responseCode,status=$status")
            }
        }

        override fun onSetPushTime(responseCode: Int, pushTime: String) {
            Log.i(TAG, "SetPushTime：code=$responseCode,result:$pushTime")
        }
    }
}
