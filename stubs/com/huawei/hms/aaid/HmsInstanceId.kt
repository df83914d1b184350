// Stand-in for Huawei HMS push (com.huawei.hms.aaid), which no registry here serves: with no HMS
// service behind it, the push token is made on this device (a random UUID, kept in the app's
// SharedPreferences "hms_push") the first time it is asked for. An app without an app id gets no
// token.
package com.huawei.hms.aaid

import android.content.Context

import com.huawei.hms.common.ApiException

import java.util.UUID

class HmsInstanceId private constructor(private val context: Context) {

    @Throws(ApiException::class)
    fun getToken(appId: String?, scope: String?): String {
        if (appId.isNullOrEmpty()) {
            throw ApiException("no app id (client/app_id in agconnect-services.json)")
        }
        val prefs = context.getSharedPreferences("hms_push", Context.MODE_PRIVATE)
        return prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): HmsInstanceId = HmsInstanceId(context.applicationContext)
    }
}
