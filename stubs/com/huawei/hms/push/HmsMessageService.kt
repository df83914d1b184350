// Stand-in for Huawei HMS push (com.huawei.hms.push), which no registry here serves: the service
// HMS would tell of a new token. The stand-in's token (HmsInstanceId.getToken) is made once and
// never replaced, so nothing calls onNewToken; nothing binds to the service.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HmsMessageService : Service() {

    open fun onNewToken(token: String?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
