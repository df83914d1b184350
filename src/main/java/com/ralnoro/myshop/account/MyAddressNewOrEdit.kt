/*
 * Creates a new delivery address or edits the one passed in the intent extra "address", working as
 * a full-screen Activity. onCreate fills the form from that address when present and wires the
 * back and save buttons. Save checks that no text field is blank, then sends the fields through
 * NetCall, using id 0 when nothing is being edited. The OkHttp callback parses the reply with Gson
 * on a background thread and switches to the UI thread to show a failure message. On success it
 * updates the shared AppController model (addresses, cart address, users) and closes the screen.
 */
package com.ralnoro.myshop.account

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Address
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class MyAddressNewOrEdit : Activity() {
    private val TAG = "MyAddressNewOrEdit"
    /**
     * Shared controller whose model receives the address list, cart and user data after a
     * successful save.
     */
    var ac:AppController = AppController.instance

    /**
     * Null means create mode; it is set once in onCreate and read again inside the network
     * callback.
     */
    var address:Address?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_new_or_edit_address)

        // A missing extra leaves address null, so the form starts empty and id 0 is sent on save.
        address = intent.getParcelableExtra<Address>("address")

        var title = findViewById<TextView>(R.id.general_title)
        title.setText(resources.getString(R.string.address_title))

        if (address!=null){
            populateFields()
        }

        val backBtn = findViewById<ImageView>(R.id.general_left_back)
        backBtn.setOnClickListener {
            // Back reports RESULT_CANCELED, while the save path calls finish without setting any
            // result.
            setResult(Activity.RESULT_CANCELED,intent)
            finish()
        }


        findViewById<Button>(R.id.btn_save_deliver_adress).setOnClickListener{
            newOrEditAddress()
        }
    }

    /**
     * 填充 address 说明
     */
    private fun populateFields() {
        // Only called when address is non-null, so the !! here holds. A null defaultUse (the
        // cart's empty address) leaves the box unchecked.
        address!!.let {
            findViewById<EditText>(R.id.new_address_name).setText(it.name)
            findViewById<EditText>(R.id.new_address_mobile).setText(it.mobile)
            findViewById<EditText>(R.id.new_address_country).setText(it.country)
            findViewById<EditText>(R.id.new_address_province).setText(it.province)
            findViewById<EditText>(R.id.new_address_city).setText(it.city)
            findViewById<EditText>(R.id.new_address_address).setText(it.address)
            findViewById<CheckBox>(R.id.new_address_default).isChecked=it.defaultUse == true
        }
    }

    private fun newOrEditAddress() {
        val name:String = findViewById<EditText>(R.id.new_address_name).text.toString()
        val mobile:String = findViewById<EditText>(R.id.new_address_mobile).text.toString()
        val country:String = findViewById<EditText>(R.id.new_address_country).text.toString()
        val province:String = findViewById<EditText>(R.id.new_address_province).text.toString()
        val city:String = findViewById<EditText>(R.id.new_address_city).text.toString()
        val adress:String = findViewById<EditText>(R.id.new_address_address).text.toString()
        val default = findViewById<CheckBox>(R.id.new_address_default).isChecked

        // isNotBlank also rejects whitespace, so a city of "  " shows the toast and nothing is
        // sent; the default checkbox is not checked here.
        if (!(name.isNotBlank() && mobile.isNotBlank() && country.isNotBlank() && province.isNotBlank()
                && city.isNotBlank() && adress.isNotBlank())){
            Toast.makeText(this,resources.getString(R.string.all_fields_not_empty),Toast.LENGTH_LONG).show()
            return
        }

        // The elvis sends 0 both in create mode and when the edited address has a null id.
        NetCall.getInstance().newOrEditAddress(address?.id?:0,name, mobile, country, province, city,
                adress, default,object : Callback {
                    // A network failure is only logged, and the screen stays open with the user's
                    // input.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {  }
                        Log.e(TAG, "newAddress failure " + e)
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        // This runs on OkHttp's background thread, so every view and model change
                        // below goes through runOnUiThread.
                        val jsonString = response?.body()?.string()
                        var reply: ReplyData? = null
                        try {
                            // The date format matters only for date fields in the reply; a parse
                            // error logs the raw body and returns without touching the UI.
                            reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(
                                    jsonString, ReplyData::class.java)
                        } catch (e: Exception) {
                            runOnUiThread {   }
                            Log.e(TAG, jsonString)
                            Log.e(TAG, "newAddress json " + e.toString())
                            return
                        }

                        // A null reply, or any status other than fail or success, matches neither
                        // branch, so nothing happens. The message text is looked up as a string
                        // resource name.
                        if (reply?.status == ReplyData.Status.fail) {
                            runOnUiThread {
                                Toast.makeText(this@MyAddressNewOrEdit, getStringByName(this@MyAddressNewOrEdit,
                                        reply!!.message!!), Toast.LENGTH_LONG).show()
                            }
                            Log.e(TAG, "newAddress return fail " + reply!!.message!!)
                        } else if (reply?.status == ReplyData.Status.success) {
                            runOnUiThread {
                                //成功后更新地址
                                val addresses=reply!!.addresses!!
                                ac.model.saveAddresses(addresses)

                                // When the cart's address id is not in the returned list (the
                                // cart had none, or it is gone), the cart takes the saved
                                // address: the edited one, or the newest (the server numbers new
                                // addresses upwards).
                                var addr:Address?=null
                                for (a in addresses) {
                                    if (a.id == ac.model.shoppingCart.value?.address?.id){
                                        addr=a
                                        break
                                    }
                                }
                                // When editing id 5, saved is address 5. When creating with
                                // returned ids 3, 7 and 9, saved is 9. An empty list gives null.
                                val saved = addresses.firstOrNull { it.id == address?.id } ?: addresses.maxByOrNull { it.id ?: 0 }
                                ac.model.shoppingCart.value?.let {
                                    it.address=addr ?: saved
                                    // The changed cart is assigned back to value so the holder
                                    // registers an update, not only an in-place change to the
                                    // object.
                                    ac.model.shoppingCart.value = it
                                }

                                ac.model.loadShopUser().value = reply.shopUser
                                ac.model.loadUser().value = reply.user
                                finish()
                            }
                        }
                    }
                })
    }


    override fun onResume() {
        super.onResume()
        // This runs on every resume, not just at creation, so the system UI is hidden again
        // whenever the screen comes back to the front.
        hideSystemUI(this)
    }
}
