package com.ralnoro.aliyun

import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * STS credentials for the OSS client, fetched with a plain GET of the STS server URL
 * (GV.STS_SERVER_URL). The server answers one JSON object, the usual STS app-server form:
 *
 *   {"StatusCode":200,
 *    "AccessKeyId":"STS.xxx",
 *    "AccessKeySecret":"xxx",
 *    "SecurityToken":"xxx",
 *    "Expiration":"2020-01-01T12:00:00Z"}        (UTC, yyyy-MM-dd'T'HH:mm:ss)
 *
 * and on failure {"StatusCode":500,"ErrorCode":"...","ErrorMessage":"..."}.
 * The SDK base class keeps the token and asks again here shortly before Expiration.
 */
class MyOSSAuthCredentialsProvider(private val stsServerUrl: String) : OSSAuthCredentialsProvider(stsServerUrl) {
    private val TAG = "MyOSSAuthCredentials"

    override fun getFederationToken(): OSSFederationToken {
        try {
            val conn = URL(stsServerUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            if (json.getInt("StatusCode") != 200) {
                throw ClientException("ErrorCode: ${json.optString("ErrorCode")}| ErrorMessage: ${json.optString("ErrorMessage")}")
            }
            return OSSFederationToken(
                json.getString("AccessKeyId"),
                json.getString("AccessKeySecret"),
                json.getString("SecurityToken"),
                json.getString("Expiration"))
        } catch (e: ClientException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "sts token $e")
            throw ClientException(e)
        }
    }
}
