/*
 * Builds the screen for creating, editing or removing one product model and uploading its photo,
 * with the form data kept in the shared view model from AppController. onCreate reads the
 * "product_model" and "product" extras and fetches countries if the view model has none. The form
 * is filled only after the countries LiveData holds a non-empty list, and the shop's export flag
 * chooses between the full export form and the reduced local form. saveProductModel validates and
 * converts the fields, then sends them through NetCall to SaveProductModelCallback. The doing flag
 * guards against a second save or remove starting while one is in flight, and picking an image
 * leads to onActivityResult, which scales, stores and uploads the photo and then reports a new
 * photo version.
 */
package com.ralnoro.shopadmin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyCallback
import com.ralnoro.basis.MyHelper
import com.ralnoro.basis.MyKotlinHelper
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ShowDialog
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Country
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.domain.ProductModel
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.util.Locale

/**
 * Request code used both when opening the image picker and when matching the reply in
 * onActivityResult.
 */
val REQUEST_MODEL_PHOTO = 0
/**
 * Fixed file name under the app's external files directory, so each picked photo overwrites the
 * previous one before upload.
 */
val MODEL_FILE: String = "my_model_photo.jpg"

class NewOrEditModel : AppCompatActivity() {
	val TAG = "NewOrEditModel"
	/**
	 * Shared application singleton; its model supplies the shop, shop user, user and countries
	 * that the code below dereferences with !!.
	 */
	val ac = AppController.getInstance()
	val model = ac.model
	/**
	 * Set to true by saveProductModel and removeProductModel and cleared on every validation
	 * failure; SaveProductModelCallback clears it when the request ends, which lets another save
	 * start.
	 */
	var doing = false
	/**
	 * Null or id 0 means a new model; the id sent to the server is then 0.
	 */
	var pm: ProductModel? = null
	var product: Product? = null
	/**
	 * Created once per activity and reused for every addModelPhotoVersion call made after a
	 * successful upload.
	 */
	private var addModelPhotoVersionCallback=AddModelPhotoVersionCallback(this)
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.shop_new_or_edit_model)
		val title = findViewById<TextView>(R.id.general_title)
		title.text = resources.getString(R.string.model_edit_title)
		// pm stays null unless the extra is present, which is how the new-model case is told
		// apart.
		if(intent.hasExtra("product_model")) {
			pm = intent.getParcelableExtra<ProductModel?>("product_model")
		}
		// Read without a presence check, but the setup methods, save and upload all use product!!,
		// so callers must always pass this extra.
		product = intent.getParcelableExtra<Product?>("product")
		val back = findViewById<ImageView>(R.id.general_left_back)
		back.setOnClickListener { finish() }
		// Fetches countries when the cached list is null or empty; a non-empty cached list is
		// reused and the observer below fires with it right away.
		if(model.countries.value!=null) {
			if(model.countries.value!!.isEmpty()) getCountries()
		} else getCountries()
		// The shop must already be loaded in the view model, because !! throws otherwise.
		val shop = model.loadShop().value!!

		// Runs on every non-empty countries update, so setupHelps and the chosen setup method run
		// again each time and rewrite the fields from pm.
		model.countries.observe(this, Observer { countrys ->
			if(countrys!=null&&countrys.isNotEmpty()) {
				setupHelps()
				// Export shops get the full form with converted prices, shipping mode and
				// per-country prices; other shops get only the local fields.
				if(shop.export==true) this.setupExportProductModel(pm) else this.setupLocalProductModel(pm)
			}
		})
		findViewById<TextView>(R.id.edit_model_save).setOnClickListener { saveProductModel() }
		// The remove button is shown and wired only for an existing model (non-null with a
		// non-zero id); new models never see it.
		if(pm!=null) {
			if(pm!!.id!=0) {
				findViewById<TextView>(R.id.edit_model_remove).visibility=View.VISIBLE
				findViewById<TextView>(R.id.edit_model_remove).setOnClickListener { removeProductModel() }
			}else{
				findViewById<TextView>(R.id.edit_model_remove).visibility=View.GONE
			}
		}else{
			findViewById<TextView>(R.id.edit_model_remove).visibility=View.GONE
		}
	}
	override fun onResume() {
		super.onResume()
		hideSystemUI()
	}

	/**
	 * Asks the server for the country list; GetCountriesCallback receives the reply.
	 */
	fun getCountries(){
		Log.d(TAG,"111111")
		NetCall.getInstance().getCountries(GetCountriesCallback(this))
	}

	/**
	 * Builds one line of per-country prices from the product's comma-separated sellCountries. Each
	 * trimmed entry is matched to the first country whose ISO code or name equals it, and each
	 * match adds "entry retail agent, ". For example "US, XX" with only US known gives "US r a, XX
	 * not found, ". An unmatched "ALL" entry is skipped silently, a null sellCountries leaves the
	 * text empty, and nothing changes while the country list is empty.
	 */
	fun showCountryPrices() {
		val countrys = model.countries.value
		if (countrys!=null&&countrys.isNotEmpty()) {
			val sellCountries = product!!.sellCountries?.split(',')
			var all = ""
			sellCountries?.forEach { c ->
				var country: Country?=null
				// first country matching by ISO code or by name
				for (candidate in countrys) {
					if(candidate.countryCodeIso==c.trim()||candidate.countryName==c.trim()){
						country=candidate
						break
					}
				}
				if (country!=null) {
					// Both prices come from MyHelper for this pm and country; only the price type
					// string differs between the two calls.
					val countryRetailPrice = MyHelper.getProductPrice(pm, country, "retail", 1)
					val countryAgentPrice = MyHelper.getProductPrice(pm, country, "agent", 1)
					all += c.trim() + " " + countryRetailPrice + " " + countryAgentPrice + ", "
				} else {
					if(c.trim() != "ALL") all += c.trim() + " not found, "
				}
			}
			// The label is overwritten even when every entry was skipped, and the trailing ", " is
			// kept.
			findViewById<TextView>(R.id.country_prices).text = all
		}
	}

	/**
	 * Wires each help label to a ShowDialog that uses the matching string pair; every dialog
	 * shares the "dialog" tag.
	 */
	fun setupHelps() {
		val name = findViewById<TextView>(R.id.help_name)
		name.setOnClickListener {
			val item = ShowDialog.newInstance(resources.getString(R.string.model_name), resources.getString(R.string.help_name), R.drawable.succeed_big)
			item.show(supportFragmentManager, "dialog")
		}
		val options = findViewById<TextView>(R.id.help_options)
		options.setOnClickListener {
			val item = ShowDialog.newInstance(resources.getString(R.string.model_options), resources.getString(R.string.help_options), R.drawable.succeed_big)
			item.show(supportFragmentManager, "dialog")
		}
		val buyIn = findViewById<TextView>(R.id.help_buy_in)
		buyIn.setOnClickListener {
			val item = ShowDialog.newInstance(resources.getString(R.string.model_in_price), resources.getString(R.string.help_buy_in_price), R.drawable.succeed_big)
			item.show(supportFragmentManager, "dialog")
		}
		val retailProfit = findViewById<TextView>(R.id.help_retail_profit)
		retailProfit.setOnClickListener {
			val item = ShowDialog.newInstance(resources.getString(R.string.model_profit_retail), resources.getString(R.string.help_retail_profit), R.drawable.succeed_big)
			item.show(supportFragmentManager, "dialog")
		}
		val agentProfit = findViewById<TextView>(R.id.help_agent_profit)
		agentProfit.setOnClickListener {
			val item = ShowDialog.newInstance(resources.getString(R.string.model_profit_agent), resources.getString(R.string.help_agent_profit), R.drawable.succeed_big)
			item.show(supportFragmentManager, "dialog")
		}
		val retailDeduct = findViewById<TextView>(R.id.help_retail_deduct)
		retailDeduct.setOnClickListener {
			val item = ShowDialog.newInstance(resources.getString(R.string.model_deduct_profit_each_extra), resources.getString(R.string.help_retail_deduct), R.drawable.succeed_big)
			item.show(supportFragmentManager, "dialog")
		}
		val deliverDeduct = findViewById<TextView>(R.id.help_deliver_deduct)
		deliverDeduct.setOnClickListener {
			val item = ShowDialog.newInstance(resources.getString(R.string.model_deduct_deliver_each_extra), resources.getString(R.string.help_deliver_deduct), R.drawable.succeed_big)
			item.show(supportFragmentManager, "dialog")
		}
		val weight = findViewById<TextView>(R.id.help_weight)
		weight.setOnClickListener {
			val item = ShowDialog.newInstance(resources.getString(R.string.model_weight), resources.getString(R.string.help_weight), R.drawable.succeed_big)
			item.show(supportFragmentManager, "dialog")
		}
		val size = findViewById<TextView>(R.id.help_size)
		size.setOnClickListener {
			val item = ShowDialog.newInstance(resources.getString(R.string.model_size), resources.getString(R.string.help_size), R.drawable.succeed_big)
			item.show(supportFragmentManager, "dialog")
		}
		val countries = findViewById<TextView>(R.id.help_store_countries)
		countries.setOnClickListener {
			val item = ShowDialog.newInstance(resources.getString(R.string.model_front_store_countries), resources.getString(R.string.help_store_countries), R.drawable.succeed_big)
			item.show(supportFragmentManager, "dialog")
		}
		val shippingMethod = findViewById<TextView>(R.id.help_shipping_method)
		shippingMethod.setOnClickListener {
			val item = ShowDialog.newInstance(resources.getString(R.string.model_air_or_sea), resources.getString(R.string.help_shipping_method), R.drawable.succeed_big)
			item.show(supportFragmentManager, "dialog")
		}
	}

	/**
	 * Fills the full export form from pm, or from defaults when pm is null. The photo view is
	 * hidden for new models because onActivityResult builds the upload key from pm!!.id, which
	 * only an existing model has.
	 */
	fun setupExportProductModel(pm: ProductModel?){
		findViewById<ImageView>(R.id.edit_model_image).setOnClickListener {
			Log.d(TAG,"model photo clicked")

			val intent = Intent(Intent.ACTION_PICK)
			intent.type = "image/*"
			startActivityForResult(intent,
					REQUEST_MODEL_PHOTO
			)
		}
		if(pm==null||pm.id==0) {
			findViewById<ImageView>(R.id.edit_model_image).visibility=View.GONE
			findViewById<TextView>(R.id.tap_instruction).visibility=View.GONE
		}
		val shop = model.loadShop().value!!
		findViewById<EditText>(R.id.edit_model_name).setText(pm?.name)
		findViewById<EditText>(R.id.edit_model_intro).setText(pm?.intro)
		// The options row is editable only for users whose rights contain "modelOptions";
		// otherwise it is hidden, and saveProductModel then reads whatever the hidden field holds.
		val rights = model.loadShopUser().value!!.rights
		if(rights?.contains("modelOptions")==true){
			findViewById<EditText>(R.id.options).setText(pm?.options)
		}else{
			findViewById<LinearLayout>(R.id.model_option_line).visibility=View.GONE
		}

		// Stored prices are shown through getLocalPrice, and saveProductModel reads them back with
		// getChinaPrice, so the two conversions must stay paired.
		findViewById<EditText>(R.id.edit_model_in_price).setText(MyKotlinHelper.getLocalPrice(pm?.inPrice, model))
		findViewById<EditText>(R.id.edit_model_profit_retail).setText(MyKotlinHelper.getLocalPrice(pm?.profitRetail, model))
		findViewById<EditText>(R.id.edit_model_profit_agent).setText(MyKotlinHelper.getLocalPrice(pm?.profitAgent, model))
		findViewById<EditText>(R.id.edit_model_deduct_profit_one_more).setText(MyKotlinHelper.getLocalPrice(pm?.deductProfitOneMore, model))
		findViewById<EditText>(R.id.edit_model_deduct_deliver_one_more).setText(MyKotlinHelper.getLocalPrice(pm?.deductDeliverOneMore, model))

		// For a new model, weight, size and minimum purchase start at "1".
		findViewById<EditText>(R.id.edit_model_weight).setText((pm?.weight?: "1").toString())
		findViewById<EditText>(R.id.edit_model_size).setText((pm?.size?: "1").toString())
		findViewById<EditText>(R.id.edit_model_min_can_buy).setText((pm?.minCanBuy?: "1").toString())
		// The model's own front-store countries take priority; otherwise the shop's stock
		// countries are used, both uppercased.
		findViewById<EditText>(R.id.edit_model_front_store_countries).setText(pm?.frontStoreCountries?.uppercase(Locale.getDefault()) ?: shop.stockCountries?.uppercase(Locale.getDefault()))
		// Sea is checked only when the stored mode is sea, so a new model defaults to air.
		if(pm?.deliverMode==ProductModel.DeliverMode.sea) {
			findViewById<RadioButton>(R.id.radio_sea).isChecked=true
			findViewById<RadioButton>(R.id.radio_air).isChecked=false
		} else {
			findViewById<RadioButton>(R.id.radio_sea).isChecked=false
			findViewById<RadioButton>(R.id.radio_air).isChecked=true
		}
		// The v query value is pm.pv, so a new photo version gives a new URL; with no pm the id
		// and version appear as "null" and the placeholder shows instead.
		val url=GV.cdn_url+GV.products_path+"/product"+product!!.id+"/model"+pm?.id+".jpg?v="+pm?.pv
		Log.d(TAG, url)
		Picasso.get().load(url).placeholder(R.drawable.tap_to_upload_square).into(findViewById<ImageView>(R.id.edit_model_image))
		// 如果是不是新增模式的话，显示国家的价格
		if(pm!=null) showCountryPrices()
	}

	/**
	 * Fills the reduced form for local shops: prices are shown as raw BigDecimal text with no
	 * currency conversion, and the shipping, deduction, size, weight and warehouse rows are
	 * hidden.
	 */
	fun setupLocalProductModel(pm: ProductModel?){
		findViewById<ImageView>(R.id.edit_model_image).setOnClickListener {
			Log.d(TAG,"model photo clicked")
			val intent = Intent(Intent.ACTION_PICK)
			intent.type = "image/*"
			startActivityForResult(intent,
					REQUEST_MODEL_PHOTO
			)
		}
		if(pm==null||pm.id==0) {
			findViewById<ImageView>(R.id.edit_model_image).visibility=View.GONE
			findViewById<TextView>(R.id.tap_instruction).visibility=View.GONE
		}
		
		findViewById<EditText>(R.id.edit_model_name).setText(pm?.name)
		findViewById<EditText>(R.id.edit_model_intro).setText(pm?.intro)
		val rights = model.loadShopUser().value!!.rights
		if(rights?.contains("modelOptions")==true){
			findViewById<EditText>(R.id.options).setText(pm?.options)
		}else{
			findViewById<LinearLayout>(R.id.model_option_line).visibility=View.GONE
		}
		
		// A null inPrice leaves the field empty, while the two profit fields fall back to "0".
		findViewById<EditText>(R.id.edit_model_in_price).setText(pm?.inPrice?.toString())
		findViewById<EditText>(R.id.edit_model_profit_retail).setText(pm?.profitRetail?.toString()?:"0")
		findViewById<EditText>(R.id.edit_model_profit_agent).setText(pm?.profitAgent?.toString()?:"0")
		
		// advanced settings are hidden for local shops
		findViewById<LinearLayout>(R.id.advance_air_sea_line).visibility=View.GONE
		findViewById<LinearLayout>(R.id.advance_deliver_line).visibility=View.GONE
		findViewById<LinearLayout>(R.id.advance_profit_line).visibility=View.GONE
		findViewById<LinearLayout>(R.id.advance_size_line).visibility=View.GONE
		findViewById<LinearLayout>(R.id.advance_weight_line).visibility=View.GONE
		findViewById<LinearLayout>(R.id.advance_warehouse_line).visibility=View.GONE
		
		findViewById<EditText>(R.id.edit_model_min_can_buy).setText((pm?.minCanBuy?: "1").toString())
		// Shows inPrice plus profitRetail, with nulls taken as zero; for example 10 and 2.5 give
		// "12.5".
		findViewById<TextView>(R.id.country_prices).setText((pm?.inPrice?: BigDecimal.valueOf(0L)).add(pm?.profitRetail?: BigDecimal.valueOf(0L)).toString())
		
		val url=GV.cdn_url+GV.products_path+"/product"+product!!.id+"/model"+pm?.id+".jpg?v="+pm?.pv
		Log.d(TAG, url)
		Picasso.get().load(url).placeholder(R.drawable.tap_to_upload_square).into(findViewById<ImageView>(R.id.edit_model_image))
		
	}

	/**
	 * Reads the form, validates it and sends a create or update request. Prices start as local
	 * values from getMyPrice; export shops replace them with getChinaPrice values and also read
	 * the deductions, weight, size and countries. Non-export shops send "0" deductions, zero
	 * weight and size, and the current country's ISO code. Every early return clears doing so the
	 * next tap can retry.
	 */
	fun saveProductModel(){
		if(doing) return
		doing=true
		val name = findViewById<EditText>(R.id.edit_model_name).text.toString().trim()
		val intro = findViewById<EditText>(R.id.edit_model_intro).text.toString().trim()
		// replace full-width commas
		findViewById<EditText>(R.id.options).setText(findViewById<EditText>(R.id.options).text.toString().trim().replace("\uff0c", ","))

		// Read after the full-width comma replacement above, which is also written back so the
		// user sees the normalised text.
		val options = findViewById<EditText>(R.id.options).text.toString().trim()
		var inPrice = MyKotlinHelper.getMyPrice(findViewById<TextView>(R.id.edit_model_in_price), model)
		var profitRetail = MyKotlinHelper.getMyPrice(findViewById<TextView>(R.id.edit_model_profit_retail), model)
		var profitAgent = MyKotlinHelper.getMyPrice(findViewById<TextView>(R.id.edit_model_profit_agent), model)
		var retailDeductPrice: String? ="0"
		var deliverDeductPrice: String? = "0"
		var weight:BigDecimal? = BigDecimal.valueOf(0L)
		var size: BigDecimal? = BigDecimal.valueOf(0L)
		var frontStoreCountries: String? = model.loadCountry().value?.countryCodeIso
		if(model.loadShop().value!!.export==true){
			inPrice = MyKotlinHelper.getChinaPrice(findViewById<TextView>(R.id.edit_model_in_price), model)
			profitRetail = MyKotlinHelper.getChinaPrice(findViewById<TextView>(R.id.edit_model_profit_retail), model)
			profitAgent = MyKotlinHelper.getChinaPrice(findViewById<TextView>(R.id.edit_model_profit_agent), model)
			retailDeductPrice = MyKotlinHelper.getChinaPrice(findViewById<TextView>(R.id.edit_model_deduct_profit_one_more), model)
			deliverDeductPrice = MyKotlinHelper.getChinaPrice(findViewById<TextView>(R.id.edit_model_deduct_deliver_one_more), model)
			weight=findViewById<EditText>(R.id.edit_model_weight).text.toString().trim().toBigDecimalOrNull()
			size=findViewById<EditText>(R.id.edit_model_size).text.toString().trim().toBigDecimalOrNull()
			frontStoreCountries=findViewById<EditText>(R.id.edit_model_front_store_countries).text.toString().trim()
		}
		
		// Non-numeric input gives null here, and that is rejected by the null check below.
		val minCanBuy=findViewById<EditText>(R.id.edit_model_min_can_buy).text.toString().trim().toIntOrNull()
		
		val long = resources.getString(R.string.text_too_long)
		if(options.length>250){
			Toast.makeText(this, resources.getString(R.string.product_options)+long, Toast.LENGTH_LONG).show()
			doing=false
			return
		}
		if(intro.length>125){
			Toast.makeText(this, resources.getString(R.string.product_intro)+long, Toast.LENGTH_LONG).show()
			doing=false
			return
		}
		// Non-empty options need at least one comma, and every comma-separated piece must be at
		// least two characters long. "red,blue" passes, "red" fails, and "red," fails on its empty
		// last piece. Pieces are not trimmed, so "red, b" passes.
		if(options.isNotEmpty()){
			if (!options.contains(",")) {
				Toast.makeText(this, resources.getString(R.string.options_bad_format), Toast.LENGTH_LONG).show()
				doing=false
				return
			}else{
				options.split(',').forEach { option ->
					if(option.length<2){
						// forEach is inline, so the return below leaves saveProductModel itself,
						// not just the lambda.
						Toast.makeText(this, option + " " + resources.getString(R.string.option_too_short), Toast.LENGTH_LONG).show()
						doing=false
						return
					}
				}
			}
		}

		if(name.isEmpty()||intro.isEmpty()) {
			Toast.makeText(this, resources.getString(R.string.all_fields_not_empty), Toast.LENGTH_LONG).show()
			doing= false
			return
		}

		// Any null here means a price or number field could not be parsed.
		if(inPrice==null||profitRetail==null||profitAgent==null||retailDeductPrice==null||deliverDeductPrice==null||weight==null||size==null||minCanBuy==null){
			Toast.makeText(this, resources.getString(R.string.please_enter_correct_price_or_amount), Toast.LENGTH_LONG).show()
			doing= false
			return
		}
		// Local shops always send air, because the radio buttons are read only for export shops.
		var deliverMode = ProductModel.DeliverMode.air
		if (model.loadShop().value!!.export==true) {
			if(!findViewById<RadioButton>(R.id.radio_air).isChecked&&!findViewById<RadioButton>(R.id.radio_sea).isChecked){
				Toast.makeText(this, resources.getString(R.string.please_check)+" "+resources.getString(R.string.model_air_or_sea), Toast.LENGTH_LONG).show()
				doing= false
				return
			}
			if(findViewById<RadioButton>(R.id.radio_sea).isChecked) deliverMode=ProductModel.DeliverMode.sea
			// 原单支品的利润
			val maxRetailProfitToDeduct=(BigDecimal(profitRetail).subtract(BigDecimal(profitAgent))).multiply(GV.maxRetailProfitToDeduct)
			if(BigDecimal(retailDeductPrice)>=maxRetailProfitToDeduct){
				val item = ShowDialog.newInstance(resources.getString(R.string.model_deduct_profit_each_extra), resources.getString(R.string.model_deduct_profit_too_high), R.drawable.succeed_big)
				item.show(supportFragmentManager, "dialog")
				doing= false
				return
			}
		}

		// 0 tells the server to create a new model.
		val id = pm?.id ?: 0
		// Success and failure are handled by SaveProductModelCallback, which clears doing, and on
		// success stores the returned product and finishes.
		NetCall.getInstance().newOrEditProductModel(
				product!!.id, 
				id,
				name, 
				intro, 
				options, 
				inPrice, 
				profitRetail,
				profitAgent,
				retailDeductPrice,
				deliverDeductPrice,
				weight!!.toString(),
				size!!.toString(),
				minCanBuy!!.toString(),
				frontStoreCountries,
				deliverMode.name,
				SaveProductModelCallback(this))
	}

	/**
	 * The remove button is visible only for models with a non-zero id, so the 0 fallback is not
	 * reached from that button.
	 */
	fun removeProductModel(){
		if(doing) return
		doing=true
		val id = pm?.id ?: 0
		NetCall.getInstance().removeProductModel(id, RemoveProductModelCallback(this))
	}

	/**
	 * Returns before calling super when no user is loaded. For a picked image it scales the bitmap
	 * to the GV upload size without filtering and without keeping the aspect ratio, previews it,
	 * and writes it as JPEG at GV.bitmapCompressRatio to MODEL_FILE. It then uploads the file, and
	 * only on success reports the new photo version; the failure branch does nothing.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if(model.loadUser().value==null) return
		super.onActivityResult(requestCode, resultCode, data)
		
		if (requestCode == REQUEST_MODEL_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
			val uri: Uri?
			uri = data.data
			val bitmap = MediaStore.Images.Media.getBitmap(contentResolver,
					uri
			)
			// set scaled pic to view
			val resizedBitmap=Bitmap.createScaledBitmap(bitmap,
					GV.widthOfUploadProductModelPhoto,
					GV.heightOfUploadProductModelPhoto, false)
			findViewById<ImageView>(R.id.edit_model_image).setImageBitmap(resizedBitmap)
			// keep the scaled picture in a local file before uploading it to OSS
			val file = File(getExternalFilesDir(null), MODEL_FILE)
			val fileOutputStream = FileOutputStream(file)
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG,
					GV.bitmapCompressRatio,
					fileOutputStream)
			fileOutputStream.flush()
			fileOutputStream.close()
			// upload to OSS through AppController
			var objectKey: String = "shops/products/product"+product!!.id
			// The key repeats the products_path/productN/modelM.jpg path that the setup methods
			// load from cdn_url, so the uploaded file replaces the one shown there.
			objectKey = GV.app_path+GV.products_path+"/product"+product!!.id+"/model"+pm!!.id!!+".jpg"
			// Set to one because this path uploads exactly one file.
			ac.totalUploads = 1
			ac.uploadFileToAliyunOss(objectKey, file.absolutePath, object:MyCallback{
				override fun onSuccess() {
					// report the new photo version to the server
					NetCall.getInstance().addModelPhotoVersion(pm!!.id.toString(),addModelPhotoVersionCallback)
					
				}

				override fun onFail(failMsg: String?) {
				}

			})

		}
	}

}
