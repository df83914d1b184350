/*
 * Registers with MiPush only when the code is running in the app's main process. register stores
 * the activity in caller before calling shouldInit, because that check reads it. A true result
 * means registerPush was called.
 */
package com.ralnoro.push.xiaomi

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.util.Log

import com.xiaomi.mipush.sdk.MiPushClient

object MiPush {
    private var TAG:String = "MiPush"

    //自己找地方，添加私密的key和secret
    private const val mi_secret = "YOUR_MI_APP_SECRET"
    private var mi_appid = "YOUR_MI_APP_ID"
    private var mi_key = "YOUR_MI_APP_KEY"

    private var caller:Activity?=null

    fun register(activity: Activity):Boolean{
        Log.i(TAG, "register")
        try {
            Log.i(TAG, "初始化注册:调用register接口")
            this.caller = activity
            if(!shouldInit()){
                return false
            }
            MiPushClient.registerPush(caller, mi_appid, mi_key)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun shouldInit(): Boolean {
        if (this.caller == null) return false
        val am = this.caller!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val processInfos = am?.runningAppProcesses
        val mainProcessName = this.caller!!.applicationInfo.processName
        val myPid = Process.myPid()
        // The current pid must match a running entry whose name equals the app's main process
        // name. Code running in another process of the app gets false and skips registration.
        for (info in processInfos!!) {
            if (info.pid == myPid && mainProcessName == info.processName) {
                return true
            }
        }
        return false
    }

}
