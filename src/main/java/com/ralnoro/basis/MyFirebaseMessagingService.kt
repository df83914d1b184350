/*
 * Handles Firebase Cloud Messaging callbacks. A message with a notification payload becomes a
 * system notification that opens MainActivity, while a data payload is only logged. A refreshed
 * token is sent to the server through NetCall only when SessionManager reports a logged-in user.
 * The server's JSON reply is parsed as ReplyData and its status is logged.
 */
package com.ralnoro.basis

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.ralnoro.myshop.R
import com.ralnoro.myshop.main.MainActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "MyFirebaseService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "firebase onMessageReceived")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "firebase data payload: " + remoteMessage.data)


        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "firebase  Notification Body: ${it.body}")

            val context: Context = this
            val intent = Intent(context, MainActivity::class.java)
            // CLEAR_TOP brings an existing MainActivity to the front and removes the activities
            // above it, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_ONE_SHOT lets the pending intent fire only once. A mutability flag such as
            // FLAG_IMMUTABLE is mandatory on Android 12 and later targets.
            val pendingIntent = PendingIntent.getActivity(context, 0,    intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
            val channelId = "Default"
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon512)
                .setContentTitle(it.title)
                .setContentText(it.body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from Android O onward. Creating a channel whose id
            // already exists changes nothing, so this can run on every message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        channelId,
                        "Default channel",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }
            // The fixed id 0 means each new notification replaces the previous one rather than
            // adding another.
            manager.notify(0, builder.build())
        }
    }
    override fun onNewToken(token: String) {
        Log.d(TAG, "firebase Refreshed token")
        val session: SessionManager = AppController.getInstance().session
        // Without a logged-in session the token is not sent, and this method keeps no copy of it.
        if( session.isLoggedIn )
            sendRegistrationToServer(token)
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendRegistrationToServer(token: String) {
        Log.d(TAG, "sendRegistrationTokenToServer()")
        NetCall.getInstance().saveFirebaseToken(token, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "saveFirebaseToken failure $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                // The body is read once as a string. A null response or body leaves it null, and
                // Gson then returns a null ReplyData.
                val body = response?.body()?.string()

                val gson = Gson().newBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm")
                    .create()

                val replyData: ReplyData?

                try {
                    replyData = gson.fromJson(body, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, body)
                    Log.e(TAG, "saveFirebaseToken json $e")
                    return
                }

                // A null reply or any status other than fail or success falls through both
                // branches and is not logged.
                if (replyData?.status == ReplyData.Status.fail) {
                    Log.e(TAG, "saveFirebaseToken return fail " + replyData.message!!)
                } else if (replyData?.status == ReplyData.Status.success) {
                    Log.e(TAG, "saveFirebaseToken return success " + replyData.message!!)
                }
            }

        })

    }

    private fun scheduleJob() {


    }
}
