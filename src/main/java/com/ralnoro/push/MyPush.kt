/*
 * Registers the device with a push service picked by ROM checks, and reports the resulting
 * registration id to the server for the logged-in shop user. All state sits in the companion
 * object and is shared process-wide. register() needs a main activity and is throttled;
 * updateRegisterId() sends the id only when it changed, and a success reply saves the returned
 * shop user on the UI thread.
 */
package com.ralnoro.push

import android.os.Build
import android.util.Log

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.push.huawei.HuaweiPush
import com.ralnoro.push.oppo.OppoPush
import com.ralnoro.push.vivo.VivoPush
import com.ralnoro.push.xiaomi.MiPush

import java.io.IOException
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MyPush {

    companion object {
        /**
         * ac and model are read once, when MyPush is first used. activity is the current
         * mainActivity on each read, null while there is none.
         */
        val ac = AppController.getInstance()
        val model = ac.model
        val activity get() = ac.mainActivity
        private var TAG = "MyPush"

        /**
         * Moment of the last register() that passed the throttle, null before the first; it is set
         * before the registrar runs.
         */
        var timeRegistered: Date? = null

        fun register() {
            activity ?: return
            // 距上次注册不足 8 秒则不重复注册
            if (timeRegistered != null) {
                val diff = Date().time - timeRegistered!!.time
                // toSeconds truncates, so a gap of 7999 ms gives 7 and returns, while 8000 ms
                // gives 8 and registers again.
                if (TimeUnit.MILLISECONDS.toSeconds(diff) < 8) {
                    return
                }
            }

            Log.d(TAG, "push register now")
            timeRegistered = Date()

            // The first matching Rom check wins; a ROM matching none falls back to the registrar
            // of the Rom.isMiui() branch.
            if (Rom.isOppo()) {
                OppoPush.register(activity!!)
            } else if (Rom.isVivo()) {
                VivoPush.register(activity!!)
            } else if (Rom.isMiui()) {
                MiPush.register(activity!!)
            } else if (Rom.isEmui()) {
                HuaweiPush.register(activity!!)
            } else {
                MiPush.register(activity!!)
            }
        }


        /*
        本地有登录用户且 registerId 与本地的不同时，才向服务器更新
         */
        fun updateRegisterId(registerId: String, device: String) {
            val shopUser = model.loadShopUser().value
            if (shopUser == null || shopUser.registerId == registerId) {
                Log.d(TAG, "shoUser is null or registerId not changed, quit updating")
                return
            }
            Log.d(TAG, "shoUser registerId ${shopUser.registerId} new registerId $registerId")

            NetCall.getInstance().updateRegisterId(registerId, device, Build.BRAND, object :
                Callback {
                // Errors are dropped; the stored registerId stays unchanged, so a later call with
                // the same id tries again.
                override fun onFailure(call: Call, e: IOException) {
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    val json = response.body()?.string()
                    var reply: ReplyData? = null
                    try {
                        // A body that fails to parse, including a date not matching yyyy-MM-dd
                        // HH:mm, is logged with the raw JSON and nothing is saved.
                        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                        reply = gson.fromJson(json, ReplyData::class.java)
                    } catch (e : Exception) {
                        Log.e(TAG, json)
                        Log.e(TAG, " json " + e.toString())
                        return
                    }

                    if (reply?.status == ReplyData.Status.fail) {
                        Log.e(TAG, " push save registerId return fail " + reply.message!!)
                    } else if (reply?.status ?: null == ReplyData.Status.success) {
                        Log.e(TAG, " push save registerId return success " + reply.message!!)
                        // This callback runs on an OkHttp background thread, so the save is posted
                        // to the UI thread; with no main activity at that moment the save is
                        // skipped.
                        activity?.runOnUiThread {
                            model.saveShopUser(reply.shopUser)
                        }
                    }
                }
            })
        }
    }
}
