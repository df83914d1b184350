/*
 * An Android screen for creating a shop or editing the current one. onCreate fills the form from
 * the user and shop stored in the model, shows the account and country rows only for a shop user
 * whose rights contain "admin", and wires the confirm button. Pressing confirm disables the
 * button, checks the inputs and sends them through NetCall.newOrEditShop. The callback posts its
 * UI work with runOnUiThread. On success it stores the returned shop user, shop and user in the
 * model and moves on to ShowProduct; any other outcome re-enables the button so the user can
 * retry.
 */
package com.ralnoro.shopadmin

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.ShowProduct
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class NewOrEditShop : AppCompatActivity() {
	val ac = AppController.getInstance()
	/**
	 * The same model object as ac.model; the code below reads and writes it under both names.
	 */
	val model = ac.model
	val TAG = NewOrEditShop::class.java.simpleName
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.shop_new_or_edit_shop)
		findViewById<ImageView>(R.id.general_left_back).setOnClickListener(
			object : View.OnClickListener {
				override fun onClick(v: View?) {
					finish()
				}
			})
		findViewById<TextView>(R.id.general_title).text = resources.getString(R.string.shop_title)
		val shopLiveData = ac.model.loadShop()
		// Requires a user already loaded in the model, since the !! throws when its value is null.
		val user = ac.model.loadUser().value!!
		//if the shopLiveData has been set, this is a edit function
		//otherwise it's a new shop function
		findViewById<EditText>(R.id.edit_ownername).setText(user.truename ?: "")
		// When no shop is stored, each shop field gets its fallback: an empty string, GV.countries
		// for sell countries, or "CN" for stock countries.
		findViewById<EditText>(R.id.edit_mobile).setText(shopLiveData.value?.mobile ?: "")
		findViewById<EditText>(R.id.edit_shopname).setText(shopLiveData.value?.name ?: "")
		findViewById<EditText>(R.id.edit_shop_intro).setText(shopLiveData.value?.intro ?: "")
		findViewById<EditText>(R.id.edit_shop_application).setText(
			shopLiveData.value?.shopApplication
				?: "")
		findViewById<EditText>(R.id.edit_shop_sell_countries).setText(
			shopLiveData.value?.sellCountries
				?: GV.countries)
		findViewById<EditText>(R.id.edit_shop_stock_countries).setText(
			shopLiveData.value?.stockCountries ?: "CN")
		findViewById<EditText>(R.id.edit_account_name).setText(shopLiveData.value?.accountName ?: "")
		findViewById<EditText>(R.id.edit_account_number).setText(
			shopLiveData.value?.accountNumber
				?: "")
		findViewById<EditText>(R.id.edit_email).setText(user.email ?: "")
		
		//only if the user of the shop has "admin" in their Rights, show the options for the account
		if (model.loadShopUser().value!!.rights?.contains("admin") == true) {
			findViewById<LinearLayout>(R.id.line_account_name).visibility = View.VISIBLE
			findViewById<LinearLayout>(R.id.line_account_number).visibility = View.VISIBLE
			findViewById<LinearLayout>(R.id.line_sell_countries).visibility = View.VISIBLE
			findViewById<LinearLayout>(R.id.line_stock_countries).visibility = View.VISIBLE
		} else {
			findViewById<LinearLayout>(R.id.line_account_name).visibility = View.GONE
			findViewById<LinearLayout>(R.id.line_account_number).visibility = View.GONE
			findViewById<LinearLayout>(R.id.line_sell_countries).visibility = View.GONE
			findViewById<LinearLayout>(R.id.line_stock_countries).visibility = View.GONE
		}
		
		
		findViewById<TextView>(R.id.action_set_shopname).setOnClickListener(
			object : View.OnClickListener {
				override fun onClick(v: View?) {
					// Showing the wait text and disabling the button stops repeated submits while
					// a request is running. Every early return and every callback path that does
					// not leave the screen restores the text and re-enables the button.
					findViewById<TextView>(R.id.action_set_shopname).text =
						resources.getString(R.string.wait)
					findViewById<TextView>(R.id.action_set_shopname).isEnabled = false
					
					val ownerName = findViewById<EditText>(R.id.edit_ownername).text.toString()
						.trim()
					val mobileNumber = findViewById<EditText>(R.id.edit_mobile).text
						.toString().trim()
					val shopNameText = findViewById<EditText>(R.id.edit_shopname).text.toString()
						.trim()
					val shopIntroText = findViewById<EditText>(R.id.edit_shop_intro).text.toString()
						.trim()
					val shopEmail = findViewById<EditText>(R.id.edit_email).text.toString().trim()
					
					// For non-admins both country values stay at the model country's ISO code,
					// whatever the hidden, prefilled fields hold; only admins have their typed
					// values read below.
					var sellCountries = model
						.loadCountry().value!!.countryCodeIso//the default is home country
					var stockCountries = model
						.loadCountry().value!!.countryCodeIso//the default is home country
					
					// only the user of the shop has "admin" in their Rights, change the attribute for the account
					val shopApplication = findViewById<EditText>(R.id.edit_shop_application).text.toString()
						.trim()
					
					// Non-admins send empty strings for both account values.
					var accountName = ""
					var accountNumber = ""
					if (model.loadShopUser().value!!.rights?.contains("admin") == true) {
						sellCountries = findViewById<EditText>(R.id.edit_shop_sell_countries).text.toString()
							.trim()
						stockCountries = findViewById<EditText>(R.id.edit_shop_stock_countries).text.toString()
							.trim()
						accountName = findViewById<EditText>(R.id.edit_account_name).text.toString()
							.trim()
						accountNumber = findViewById<EditText>(R.id.edit_account_number).text.toString()
							.trim()
					}
					//check input
					if (shopNameText.isBlank() || shopIntroText.isBlank() || shopEmail.isBlank()) {
						Toast.makeText(applicationContext,
							resources.getString(R.string.all_fields_not_empty), Toast.LENGTH_LONG)
							.show()
						findViewById<TextView>(R.id.action_set_shopname).text =
							resources.getString(R.string.confirm_button)
						findViewById<TextView>(R.id.action_set_shopname).isEnabled = true
						return
					}
					
					// The length is measured after trimming, so 250 characters pass and 251 are
					// rejected.
					if (shopApplication.length > 250) {
						Toast.makeText(applicationContext,
							resources.getString(R.string.shop_app) + " " + resources.getString(
								R.string.text_too_long), Toast.LENGTH_LONG).show()
						findViewById<TextView>(R.id.action_set_shopname).text =
							resources.getString(R.string.confirm_button)
						findViewById<TextView>(R.id.action_set_shopname).isEnabled = true
						return
					}
					
					
					if (!shopEmail.contains("@") || !shopEmail.contains(".")) {
						Toast.makeText(applicationContext,
							resources.getString(R.string.email_invalid), Toast.LENGTH_LONG).show()
						findViewById<TextView>(R.id.action_set_shopname).text =
							resources.getString(R.string.confirm_button)
						findViewById<TextView>(R.id.action_set_shopname).isEnabled = true
						return
					}
					
					// The arguments are positional. Account number comes before account name, and
					// the last string argument is "false".
					NetCall.getInstance().newOrEditShop(
						ownerName,
						mobileNumber,
						shopNameText,
						shopIntroText,
						shopApplication,
						shopEmail,
						sellCountries,
						stockCountries,
						accountNumber,
						accountName,
						false.toString(),
						object : Callback {
							// A transport failure only restores the button and logs; no toast is
							// shown.
							override fun onFailure(call: Call?, e: IOException?) {
								runOnUiThread(Runnable {
									findViewById<TextView>(R.id.action_set_shopname).text =
										resources.getString(R.string.confirm_button)
									findViewById<TextView>(R.id.action_set_shopname).isEnabled =
										true
								})
								Log.e(TAG, "set nickname failure $e")
							}
							
							override fun onResponse(call: Call?, response: Response?) {
								// A null response or body leaves responseData null.
								val responseData = response?.body()?.string()
								var rd: ReplyData? = null
								try {
									// The date format applies to any date fields Gson reads into
									// ReplyData.
									val gson = Gson().newBuilder()
										.setDateFormat("yyyy-MM-dd HH:mm").create()
									rd = gson.fromJson(responseData, ReplyData::class.java)
								} catch (e: Exception) {
									// A reply that cannot be parsed restores the button and logs
									// the raw body along with the exception.
									runOnUiThread(Runnable {
										findViewById<TextView>(R.id.action_set_shopname).text =
											resources
												.getString(R.string.confirm_button)
										findViewById<TextView>(R.id.action_set_shopname).isEnabled =
											true
									})
									Log.e(TAG, responseData)
									Log.e(TAG, "set nickname json $e")
									return
								}
								// The reply's message is passed to getStringByName with the
								// activity, and the result is toasted. The !! throws if a failed
								// reply carries no message.
								if (rd?.status == ReplyData.Status.fail) {
									runOnUiThread(Runnable {
										val message = getStringByName(this@NewOrEditShop,
											rd.message!!)
										Toast.makeText(this@NewOrEditShop, message,
											Toast.LENGTH_LONG).show()
										findViewById<TextView>(R.id.action_set_shopname).text =
											resources
												.getString(R.string.confirm_button)
										findViewById<TextView>(R.id.action_set_shopname).isEnabled =
											true
									})
									Log.e(TAG, "set nickname return fail " + rd.message!!)
									return
								}
								if (rd?.status == ReplyData.Status.success) {
									runOnUiThread(Runnable {
										// The shop user is stored first. Shop and user are then
										// taken from it, so a null shopUser stores nulls through
										// the safe calls.
										ac.model.saveShopUser(rd.shopUser)
										val shopUser = rd.shopUser
										ac.model.saveShop(shopUser?.shop)
										ac.model.saveUser(shopUser?.user)
										ac.model.whatever.value = rd.whatever
										
										// Opens ShowProduct for the product GV.enroll_product_id.
										// finish removes this form, so going back does not return
										// to it.
										val i = Intent(this@NewOrEditShop, ShowProduct::class.java)
										i.putExtra("productId", GV.enroll_product_id)
										startActivity(i)
										finish()
									})
								} else {
									// An empty reply, or one of another status, lets the user try again.
									runOnUiThread(Runnable {
										findViewById<TextView>(R.id.action_set_shopname).text =
											resources
												.getString(R.string.confirm_button)
										findViewById<TextView>(R.id.action_set_shopname).isEnabled =
											true
									})
								}
							}
						})
					
				}
			})
}
    /**
     * Reapplies hideSystemUI every time the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }
}
