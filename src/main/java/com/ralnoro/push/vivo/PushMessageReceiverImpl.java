/*
 * Receives registration ids from the vivo push SDK and passes each non-empty one to MyPush, tagged
 * with the channel name "vivo".
 */
package com.ralnoro.push.vivo;

import android.content.Context;
import android.text.TextUtils;

import com.ralnoro.push.MyPush;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class PushMessageReceiverImpl extends OpenClientPushMessageReceiver {

    @Override
    public void onReceiveRegId(Context context, String regId) {
        // Null or empty ids are dropped, so MyPush is never updated with a blank id.
        if (!TextUtils.isEmpty(regId)) {
            MyPush.Companion.updateRegisterId(regId,"vivo");
        }
    }

}
