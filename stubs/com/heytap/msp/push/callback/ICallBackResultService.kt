// Stand-in for Oppo/heytap push (com.heytap.msp.push.callback), which no registry here serves: the
// results HeytapPushManager reports (code 0 is success).
package com.heytap.msp.push.callback

interface ICallBackResultService {
    fun onRegister(responseCode: Int, registerID: String)
    fun onUnRegister(responseCode: Int)
    fun onGetPushStatus(responseCode: Int, status: Int)
    fun onGetNotificationStatus(responseCode: Int, status: Int)
    fun onSetPushTime(responseCode: Int, pushTime: String)
}
