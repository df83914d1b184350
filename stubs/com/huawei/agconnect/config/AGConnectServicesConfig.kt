// Stand-in for Huawei AGConnect (com.huawei.agconnect.config), which no registry here serves: reads
// the app's agconnect-services.json from its assets; getString takes a slash-separated path
// ("client/app_id") and gives null when the file or the value is missing.
package com.huawei.agconnect.config

import android.content.Context

import org.json.JSONObject

import java.io.IOException

class AGConnectServicesConfig private constructor(private val config: JSONObject?) {

    fun getString(path: String): String? {
        var node: Any? = config
        for (key in path.split('/')) {
            node = (node as? JSONObject)?.opt(key)
        }
        return node as? String
    }

    companion object {
        @JvmStatic
        fun fromContext(context: Context): AGConnectServicesConfig {
            val config = try {
                JSONObject(context.assets.open("agconnect-services.json").bufferedReader().use { it.readText() })
            } catch (e: IOException) {
                null
            }
            return AGConnectServicesConfig(config)
        }
    }
}
