/*
 * Turns on vivo push through PushClient and sends the resulting register id to MyPush, tagged as
 * vivo. register returns true as soon as the asynchronous turnOnPush call has been made. The
 * listener reads the id only when the state is 0 and logs any other state.
 */
package com.ralnoro.push.vivo

import android.app.Activity
import android.util.Log

import com.ralnoro.push.MyPush
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient

object VivoPush {
    private var TAG:String = "VivoPush"

    //自己找地方，添加私密的key和secret
    private const val vivo_appid = "in AndroidManifest.xml"
    private const val vivo_key = "in AndroidManifest.xml"
    private const val vivo_secret = ""


    fun register(activity: Activity):Boolean{
        Log.i(TAG, "register")
        try {
            Log.i(TAG, "初始化注册:调用register接口")
            val context = activity.applicationContext
            // initialize is called before turnOnPush, using the application context rather than
            // the activity.
            PushClient.getInstance(context).initialize()
            PushClient.getInstance(context).turnOnPush(object : IPushActionListener {
                override fun onStateChanged(state: Int) {
                    if (state == 0) {
                        Log.e("VivoPush", "打开推送服务成功")
                        val regId = PushClient.getInstance(context).regId
                        MyPush.updateRegisterId(regId,"vivo")
                    } else {
                        Log.e("VivoPush", "打开推送服务失败")
                    }
                }
            })
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

}
