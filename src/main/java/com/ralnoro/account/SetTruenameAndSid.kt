/*
 * Screen where the user enters a real name and an ID number and attaches a photo of the ID.
 * onCreate loads the current user and shows their stored ID photo from the CDN. If both name and
 * number are already set, the form is locked and no listeners are attached. Otherwise, tapping the
 * image opens a picker: onActivityResult shrinks the chosen picture, saves it as a JPEG and
 * uploads it through uploadCallback. The save button sends name and number through NetCall; that
 * callback runs off the main thread and posts view changes with runOnUiThread, saving the returned
 * user and closing on success.
 */
package com.ralnoro.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Request code passed to startActivityForResult and matched again in onActivityResult to recognise
 * the picker's reply.
 */
val REQUEST_USER_SID_PHOTO = 0
/**
 * File name inside the app's external files directory; each newly picked photo overwrites the
 * previous one.
 */
val SID_FILE = "my_sid_photo.jpg"

class SetTruenameAndSid: AppCompatActivity() {
    val TAG = "SetUserInfo"

    /**
     * Shared controller whose model supplies the current user through loadUser and stores the
     * updated one through saveUser.
     */
    val ac = AppController.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_set_truename_and_sid)
        val title = findViewById<TextView>(R.id.general_title)
        title.text = resources.getString(R.string.authentication_title)
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        // A loaded user is required here: the double bang throws if the model has no value yet.
        val user = ac.model.loadUser().value!!
        // The version query makes the address change whenever the user's version changes, e.g. id
        // 42 with version 3 gives .../sid-42.jpg?v=3.
        var url = "${GV.cdn_url}${GV.users_path}/sid-${user.id!!}.jpg?v=${user.version}"
        Log.d(TAG,url)
        Picasso.get().load(url).placeholder(resources.getDrawable(R.drawable.shenfenzheng))
            .error(resources.getDrawable(R.drawable.shenfenzheng)).into(findViewById<ImageView>(R.id.image_sid))
        // Drops Picasso's in-memory entry for this URL so a later load fetches the image again
        // instead of reusing the cached bitmap.
        Picasso.get().invalidate(url)
        // With both fields filled, the screen becomes read-only and returns before the picker and
        // save listeners below are attached, so neither can be triggered.
        if (user?.truename != ""&& user?.sid != "") {
            findViewById<EditText>(R.id.edit_truename).setText(user!!.truename)
            findViewById<EditText>(R.id.edit_truename).isEnabled = false
            findViewById<EditText>(R.id.edit_sid).setText(user!!.sid)
            findViewById<EditText>(R.id.edit_sid).isEnabled = false
            findViewById<TextView>(R.id.action_save).visibility = View.GONE
            return
        }

        findViewById<ImageView>(R.id.image_sid).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Lets the user choose any image; the reply arrives in onActivityResult tagged
                // with REQUEST_USER_SID_PHOTO.
                val photoPickerIntent = Intent(Intent.ACTION_PICK)
                photoPickerIntent.setType("image/*")
                startActivityForResult(photoPickerIntent, REQUEST_USER_SID_PHOTO)
            }
        })

        findViewById<TextView>(R.id.action_save).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Label and enabled state change before validation so repeated taps cannot send
                // twice; every failure path below restores both.
                findViewById<TextView>(R.id.action_save).text = resources.getString(R.string.wait)
                findViewById<TextView>(R.id.action_save).isEnabled = false

                val truename = findViewById<EditText>(R.id.edit_truename).text.toString().trim()
                val sid = findViewById<EditText>(R.id.edit_sid).text.toString().trim()
                // Values are trimmed first, so input made only of spaces counts as empty.
                if(truename.length == 0 || sid.length == 0){
                    val toast = Toast.makeText(applicationContext, resources.getString(R.string.all_fields_not_empty), Toast.LENGTH_LONG)
                    toast.show()
                    findViewById<TextView>(R.id.action_save).text = resources.getString(R.string.hold_your_sid_and_char_clear)
                    findViewById<TextView>(R.id.action_save).isEnabled = true
                    return
                }

                // OkHttp calls these methods on a background thread, which is why every view
                // change inside them is wrapped in runOnUiThread.
                NetCall.getInstance().setTruenameAndSid(truename, sid, object :Callback{
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread(object :Runnable{
                            override fun run() {
                                findViewById<TextView>(R.id.action_save).text = resources.getString(R.string.hold_your_sid_and_char_clear)
                                findViewById<TextView>(R.id.action_save).isEnabled = true
                            }
                        })
                        Log.e(TAG, "set nickname failure " + e)
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        var replyData: ReplyData?=null
                        // The body can be read only once; a missing response or body leaves json
                        // null.
                        val json = response?.body()?.string()
                        try {
                            // The reply's dates are parsed with the pattern yyyy-MM-dd HH:mm; any
                            // parse error restores the button and stops here.
                            replyData = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(json, ReplyData::class.java)
                        } catch (e: Exception) {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    findViewById<TextView>(R.id.action_save).text = resources.getString(R.string.hold_your_sid_and_char_clear)
                                    findViewById<TextView>(R.id.action_save).isEnabled = true
                                }
                            })
                            Log.e(TAG,json)
                            Log.e(TAG, "set nickname json " + e.toString())
                            return
                        }

                        // On a fail status, the server's message is treated as a string resource
                        // name and resolved through getStringByName before it is shown.
                        if (replyData?.status == ReplyData.Status.fail) {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    Toast.makeText(this@SetTruenameAndSid, getStringByName(this@SetTruenameAndSid,replyData.message!!), Toast.LENGTH_LONG).show()
                                    findViewById<TextView>(R.id.action_save).text = resources.getString(R.string.hold_your_sid_and_char_clear)
                                    findViewById<TextView>(R.id.action_save).isEnabled = true
                                }
                            })
                            Log.e(TAG, "set nickname return fail " + replyData.message!!)
                            return
                        }
                        // On success, the returned user replaces the stored one and the screen
                        // closes, both on the main thread.
                        if (replyData?.status== ReplyData.Status.success) {
                            runOnUiThread(object :Runnable{
                                override fun run() {
                                    ac.model.saveUser(replyData.user)
                                    finish()
                                }
                            })
                        }
                    }
                })

            }
        })

    }


    /**
     * Handles the reply to the photo upload; it runs off the main thread and only tells the user
     * about a fail status.
     */
    private val uploadCallback = object : Callback {
        override fun onResponse(call: Call?, response: Response?) {
            var replyData: ReplyData?=null
            val json = response?.body()?.string()
            // The raw reply is logged before parsing, so malformed replies can still be inspected.
            Log.i(TAG, json)
            try {
                replyData = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(json, ReplyData::class.java)
            } catch (e: Exception) {
                Log.e(TAG, "uploadCallBack json " + e.toString())
                return
            }

            // Same handling as the save reply: the message is a resource name shown as a toast,
            // and the button state is not touched here.
            if (replyData?.status == ReplyData.Status.fail) {
                runOnUiThread(object: Runnable{
                    override fun run() {
                        Toast.makeText(this@SetTruenameAndSid, getStringByName(this@SetTruenameAndSid,replyData.message!!), Toast.LENGTH_LONG).show()
                    }
                })
                Log.e(TAG, "uploadCallBack return fail " + replyData.message!!)
                return
            }
            if (replyData?.status== ReplyData.Status.success) {

            }
        }

        // A network failure is only logged; the user sees no message.
        override fun onFailure(call: Call?, e: IOException?) {
            Log.e(TAG, "uploadCallBack failure " + e)

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The user is read up front because its id names both the upload folder entry and the
        // remote file.
        val user = ac.model.loadUser().value
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode filters out a cancelled pick, and the null check covers a reply without data.
        if (requestCode == REQUEST_USER_SID_PHOTO && resultCode == Activity.RESULT_OK && data!=null) {
            val uri = data.data
            //resize image

            val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
            val _width = bitmap.width.toFloat()
            val _height = bitmap.height.toFloat()
            // The picture is scaled to a fixed width of 768 while keeping its aspect ratio: a 1536
            // by 1024 image gives a zoomIn of 2 and a height of 512, so the result is 768 by 512.
            // Narrower images are scaled up.
            val zoomIn = _width / 768
            val height = _height / zoomIn
            val thumb = Bitmap.createScaledBitmap(bitmap, 768, height.toInt(), false)

            // The preview shows the scaled image immediately, before the upload finishes.
            findViewById<ImageView>(R.id.image_sid).setImageBitmap(thumb)
            //save image file
            val file = File(getExternalFilesDir(null), SID_FILE)
            val outStream = FileOutputStream(file)
            // JPEG quality comes from GV.bitmapCompressRatio.
            thumb.compress(Bitmap.CompressFormat.JPEG, GV.bitmapCompressRatio, outStream)
            outStream.flush()
            // The stream is flushed and closed before the upload call, so the file holds the
            // complete JPEG when NetCall reads it.
            outStream.close()

            //upload image
            NetCall.getInstance().uploadFile("users",user!!.id!!.toString(),"sid-${user.id!!}.jpg",  file, uploadCallback)

        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not just at creation, so the UI state is reapplied after
        // returning from the image picker.
        hideSystemUI(this)
    }
}
