/*
 * An Android screen for editing or creating one site of a delivery and sending it to the server.
 * onCreate reads an optional "site" extra and a "delivery" extra from the launching intent, fills
 * the name field and date picker from the site, then builds the status spinner, whose preselection
 * also reads the site. Save and remove each send a request through NetCall with an OkHttp callback
 * and parse the JSON reply with Gson on the callback's thread. They then switch to the UI thread
 * either to show a failure toast or to hand the returned delivery to the shared model and close.
 */
package com.ralnoro.shopadmin

import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Delivery
import com.ralnoro.myshop.domain.DeliverySite
import java.io.IOException
import java.text.SimpleDateFormat
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DeliverySiteEdit : AppCompatActivity() {
    val TAG = "DeliverySiteEdit"
    val ac = AppController.instance
    val model: MainViewModel = ac.model
    /**
     * Stays null when the screen is opened without a "site" extra, which save and remove treat as
     * id 0.
     */
    var site: DeliverySite? = null
    /**
     * saveDeliverySite dereferences this with !!, so save throws if the intent carried no
     * "delivery" extra.
     */
    var delivery : Delivery? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.shopadmin_delivery_site_edit)

        var title = findViewById<TextView>(R.id.general_title)
        title.text = resources.getString(R.string.site_list_title)


        if (intent.hasExtra("site")) {
            this.site = intent.getParcelableExtra("site")
            // Must come after setContentView because it looks up views, and before
            // setupStatusSpinner, which reads this.site to choose the preselected status.
            setupCurrentSite(this.site)
        }

        this.delivery = intent.getParcelableExtra("delivery")

        setupStatusSpinner()

        var back = findViewById<ImageView>(R.id.general_left_back)
        back.setOnClickListener {
            finish()
        }

        var saveSiteBtn = findViewById<TextView>(R.id.save_site)
        saveSiteBtn.setOnClickListener {
            saveDeliverySite()
        }

        var removeSiteBtn = findViewById<TextView>(R.id.remove_site)
        removeSiteBtn.setOnClickListener {
            removeDeliverySite()
        }
    }

    fun setupStatusSpinner() {
        var values = DeliverySite.Status.values()

        var adapter = ArrayAdapter(this, R.layout.general_spinner_item, values)
        var status = findViewById<Spinner>(R.id.site_status)
        status.adapter = adapter

        if (this.site != null) {
            // Matches by enum name; site.status must be non-null or the !! throws.
            var currentStatus: DeliverySite.Status? = values.find { it.name == this.site!!.status!!.name }
            var position = adapter.getPosition(currentStatus)
            findViewById<Spinner>(R.id.site_status).setSelection(position)
        }
    }

    fun setupCurrentSite(site: DeliverySite?) {
        var name = findViewById<EditText>(R.id.site_name)
        name.setText(site!!.name)

        // Formatting and splitting yields year, month and day strings; DatePicker months are
        // zero-based, so month 3 day 9 becomes updateDate(year, 2, 9).
        val dateformat = SimpleDateFormat("yyyy-MM-dd")
        var outputDate = dateformat.format(site.date)
        var dates = outputDate.split("-")

        findViewById<DatePicker>(R.id.site_date).updateDate(dates[0].toInt(), dates[1].toInt() - 1, dates[2].toInt())
    }

    fun saveDeliverySite() {
        var siteName = findViewById<EditText>(R.id.site_name)
        var name = siteName.text.toString().trim()
        var year = findViewById<DatePicker>(R.id.site_date).year
        // Undoes the zero-based month; the parts are not zero-padded, so month 3 day 9 produces
        // "year-3-9".
        var month = findViewById<DatePicker>(R.id.site_date).month + 1
        var day = findViewById<DatePicker>(R.id.site_date).dayOfMonth
        var datetime = "$year-$month-$day"
        var siteStatus = findViewById<Spinner>(R.id.site_status)
        var status = siteStatus.getSelectedItem().toString().trim()
        // 0 is sent when no existing site was passed in.
        var siteId = this.site?.id ?: 0

        // datetime always contains two dashes and is never empty, so only name and status can fail
        // this check.
        if (name.isNotEmpty()&&datetime.isNotEmpty()&&status.isNotEmpty()) {
            NetCall.getInstance().newOrEditDeliverySite(this.delivery!!.id, siteId, name, datetime, status, object:
                Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    runOnUiThread(){

                    }
                    Log.e (TAG, "newOrEditDeliverySite failure $e")
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // The body string can be read only once; a null response leaves gsonStr null.
                    val gsonStr = response?.body()?.string()
                    var rd : ReplyData? = null
                    try {
                        // The date format only affects date fields inside the reply; any parse
                        // exception logs the raw body and ends the callback without user feedback.
                        rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(gsonStr, ReplyData::class.java)
                    } catch (e: Exception) {
                        runOnUiThread(){

                        }
                        Log.e (TAG, gsonStr)
                        Log.e (TAG, "newOrEditDeliverySite json $e")
                        return
                    }

                    // The server's message is used as a string resource name and resolved by
                    // getStringByName before it is shown.
                    if (rd?.status == ReplyData.Status.fail) {
                        runOnUiThread(){
                            var message = getStringByName(this@DeliverySiteEdit, rd?.message!!)
                            Toast.makeText(this@DeliverySiteEdit, message, Toast.LENGTH_LONG).show()
                        }
                        Log.e (TAG, "newOrEditDeliverySite return fail ${rd?.message!!}")
                        return
                    }

                    // Any status other than fail or success is ignored. On success, the model is
                    // updated and the screen is closed on the UI thread, since the callback does
                    // not run there.
                    if (rd?.status == ReplyData.Status.success) {
                        runOnUiThread(){
                            model?.putDelivery(rd?.delivery!!)
                            finish()
                        }
                    }
                }
            })
        } else {
            Toast.makeText(this, resources.getString(R.string.all_fields_not_empty), Toast.LENGTH_LONG).show()
        }
    }

    fun removeDeliverySite() {
        // With no site passed in, id 0 is sent to the server.
        var siteId = this.site?.id ?: 0

        NetCall.getInstance().removeDeliverySite(siteId, object: Callback{
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread(){

                }
                Log.e (TAG, "removeDeliverySite failure $e")
            }

            // Uses the same reply handling as saveDeliverySite: parse failures are only logged,
            // fail shows the resolved message, and success stores the delivery and closes.
            override fun onResponse(call: Call?, response: Response?) {
                val gsonStr = response?.body()?.string()
                var rd : ReplyData? = null
                try {
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(gsonStr, ReplyData::class.java)
                } catch (e: Exception) {
                    runOnUiThread(){

                    }
                    Log.e (TAG, gsonStr)
                    Log.e (TAG, "removeDeliverySite json $e")
                    return
                }

                if (rd?.status == ReplyData.Status.fail) {
                    runOnUiThread(){
                        var message = getStringByName(this@DeliverySiteEdit, rd?.message!!)
                        Toast.makeText(this@DeliverySiteEdit, message, Toast.LENGTH_LONG).show()
                    }
                    Log.e (TAG, "removeDeliverySite return fail ${rd?.message!!}")
                    return
                }

                if (rd?.status == ReplyData.Status.success) {
                    runOnUiThread(){
                        model?.putDelivery(rd?.delivery!!)
                        finish()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume so the system UI is hidden again after returning from another
        // screen or dialog.
        hideSystemUI(this)
    }
}
