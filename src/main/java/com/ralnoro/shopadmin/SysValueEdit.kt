/*
 * Lets an admin create or edit one SysValue record: when the starting intent carries a "sysValue"
 * extra its fields fill the form, otherwise the form starts empty. The save button reads the five
 * text fields and hands them, with the record id or 0, to NetCall.newOrEditSysValue along with an
 * OkHttp callback. That callback parses the JSON reply into ReplyData. On success it stores the
 * returned SysValue in the shared MainViewModel and closes the screen; on any other outcome it
 * restores the button and keeps the form open. The doing flag ties the click handler to the
 * callback so only one save runs at a time.
 */
package com.ralnoro.shopadmin

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.SysValue

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SysValueEdit : AppCompatActivity() {

    val ac = AppController.getInstance()
    val model: MainViewModel = ac.model

    private val TAG = "SysValueEdit"
    /**
     * Set when a save starts and cleared on every callback path, so taps made while a request is
     * pending do nothing.
     */
    var doing = false;
    /**
     * Stays null when creating a new record, which makes the save send id 0.
     */
    var sysValue: SysValue ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sys_value_edit)

        //title
        val title = findViewById<TextView>(R.id.general_title)
        title.text = "SysValue"

        //back left
        val backLeft = findViewById<ImageView>(R.id.general_left_back)
        backLeft.setOnClickListener { finish() }

        // Without this extra the form stays blank and the save is treated as a new record.
        if (intent.hasExtra("sysValue")) {
            sysValue = intent.getParcelableExtra("sysValue")
            this.setupSysValue(sysValue);
        }

        val backSave = findViewById<TextView>(R.id.sv_save);
        backSave.setOnClickListener {
            if (doing) {
                return@setOnClickListener;
            }
            doing = true;
            // The button shows the wait text until one of the callback branches puts the save text
            // back.
            backSave.text = getResources().getString(R.string.wait);
            newOrEditSysValue();
        };
    }

    /**
     * The caller must pass a non-null record; weight is shown through toString because the field
     * is an EditText.
     */
    fun setupSysValue(sv: SysValue?) {
        findViewById<EditText>(R.id.sv_name).setText(sv!!.name);
        findViewById<EditText>(R.id.sv_value).setText(sv.value);
        findViewById<EditText>(R.id.sv_region).setText(sv.region);
        findViewById<EditText>(R.id.sv_type).setText(sv.type);
        findViewById<EditText>(R.id.sv_weight).setText(sv.weight.toString());
    }

    /**
     * Every field is trimmed and sent as a string, weight included, so "  12 " goes out as "12",
     * with no check on the contents here.
     */
    fun newOrEditSysValue() {

        val edName = findViewById<EditText>(R.id.sv_name);
        val name = edName.text.toString().trim();
        val edVal  = findViewById<EditText>(R.id.sv_value);
        val value = edVal.text.toString().trim();
        val edType = findViewById<EditText>(R.id.sv_type);
        val type = edType.text.toString().trim();
        val edRegion = findViewById<EditText>(R.id.sv_region);
        val region = edRegion.text.toString().trim();
        val edWeight = findViewById<EditText>(R.id.sv_weight);
        val weight = edWeight.text.toString().trim();

        // An existing record keeps its id so it is edited; a new one sends 0.
        NetCall.getInstance().newOrEditSysValue(
                sysValue?.id ?:0,
                name, value, type, region, weight,
            object : Callback {
                // The callback may run off the main thread, so view changes go through
                // runOnUiThread. A failure leaves the form open so the user can save again.
                override fun onFailure(call: Call?, e: IOException?) {
                    this@SysValueEdit.runOnUiThread {
                        val backSave = findViewById<TextView>(R.id.sv_save)
                        backSave.text = getResources().getString(R.string.save)
                    }
                    doing = false;
                    Log.e(TAG, "newOrEditCoupon failure ${e}")
                }
                override fun onResponse(call: Call?, response: Response?) {
                    var reply: ReplyData ?= null;
                    // The body is read into a string once, so the same text can be both parsed and
                    // logged.
                    val body = response?.body()?.string();

                    try {
                        // Any dates in the reply are parsed in the "yyyy-MM-dd" form.
                        val gson  = Gson().newBuilder().setDateFormat("yyyy-MM-dd").create();
                        reply = gson.fromJson(body, ReplyData::class.java);
                    } catch (e: Exception) {
                        this@SysValueEdit.runOnUiThread {
                            val backSave = findViewById<TextView>(R.id.sv_save)
                            backSave.text = getResources().getString(R.string.save)
                        }
                        Log.e(TAG, body);
                        Log.e(TAG, "newOrEditSysValue json ${e.toString()}");
                        doing = false;
                        return;
                    }

                    // The reply message is passed to getStringByName to get the toast text, so the
                    // user sees a local string rather than the raw message.
                    if (reply?.status == ReplyData.Status.fail) {
                        this@SysValueEdit.runOnUiThread {
                            Toast.makeText(this@SysValueEdit, getStringByName(this@SysValueEdit, reply!!.message!!), Toast.LENGTH_LONG).show();
                            val backSave = findViewById<TextView>(R.id.sv_save)
                            backSave.text = getResources().getString(R.string.save)
                        }
                        Log.e(TAG, "newOrEditSysValue return fail ${reply!!.message!!}");
                        doing = false;
                        return;
                    }

                    // The returned record, not the typed fields, is stored, so the model holds
                    // whatever the server saved.
                    if (reply?.status ?: null == ReplyData.Status.success) //put the saved sys value into the model.
                    {
                        this@SysValueEdit.runOnUiThread {
                            val sv = reply!!.sysValue!!
                            model.putSysValue(sv);

                            val backSave = findViewById<TextView>(R.id.sv_save)
                            backSave.text = getResources().getString(R.string.save)
                            finish(); //finish only after the model has been updated.
                        }
                        doing = false;
                    } else {
                        this@SysValueEdit.runOnUiThread {
                            val backSave = findViewById<TextView>(R.id.sv_save)
                            backSave.text = getResources().getString(R.string.save)
                        }
                        doing = false;
                    }
                }
            })

    }

    /**
     * The system UI is hidden again each time the activity comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUI()
    }

}
