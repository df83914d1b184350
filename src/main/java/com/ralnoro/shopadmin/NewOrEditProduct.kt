/*
 * Builds the screen for creating or editing a product's main fields, using the shared view model
 * for the shop, the shop user's rights and the categories. onCreate treats a missing "product"
 * extra as a new product, shows the category spinners only for the "showCats" right, then wires
 * the save buttons, the form and the help dialogs. saveAndMayUpload validates the form and sends
 * it through NetCall; on success the returned product replaces the local one and is stored in the
 * view model. The next step is either the photo flow or remindNextStep, which finishes the screen.
 * The photo flow runs from the storage permission check to the Matisse picker and then to
 * UploadProductPhotos. The doing flag covers this whole chain and is cleared on failures, at the
 * end of each branch and in onResume.
 */
package com.ralnoro.shopadmin

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.MyKotlinHelper
import com.ralnoro.basis.MyPicassoEngine
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowDialog
import com.ralnoro.basis.getStringByName
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.CatMain
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.domain.Shop
import com.ralnoro.myshop.domain.ShopUser
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * These request codes tell apart the UploadProductPhotos result, the storage permission reply and
 * the Matisse picker result; they differ from each other and from REQUEST_MODEL_PHOTO in the same
 * package.
 */
val UPLOAD_PHOTOS = 4
val MY_PERMISSIONS_REQUEST_READ_EXTERNAL = 100
val PICK_LOCAL_PHOTOS = 3

class NewOrEditProduct : AppCompatActivity() {
    private val TAG = "NewOrEditProduct"

    val ac = AppController.getInstance()
    val model: MainViewModel = ac.model

    /**
     * Captured once when the activity is constructed, as the same array object the view model
     * holds; setupCats needs it non-null.
     */
    val catMains: Array<CatMain>? = model.loadCatMains().value

    /**
     * Guards saveAndMayUpload against double taps; it stays true across the permission and photo
     * steps of an upload.
     */
    var doing = false

    /**
     * Fixed in onCreate and not updated after the first save returns a product, so remindNextStep
     * can still tell that this screen created it.
     */
    var newProduct : Boolean? = null
    var product : Product? = null
    /**
     * Filled in setupCurrentProduct; a save whose tags still equal this default list is rejected.
     */
    var defaultTags: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shop_new_or_edit_product)

        val title = findViewById<TextView>(R.id.general_title)
        title.text = resources.getString(R.string.product_edit_title)

        product = intent.getParcelableExtra("product")
        newProduct = (product == null)

        // The cast throws if no shop user is loaded.
        val shopUser = model.loadShopUser().value as ShopUser
        if (shopUser.rights?.contains("showCats") == true) {
            findViewById<LinearLayout>(R.id.line_cats).visibility = View.VISIBLE
            setupCats()
        } else
            findViewById<LinearLayout>(R.id.line_cats).visibility = View.GONE

        findViewById<ImageView>(R.id.general_left_back).setOnClickListener { finish() }

        setupSaveButtons()
        setupCurrentProduct(product)
        setupHelps()
    }

    /**
     * sortBy sorts the shared array in place by name, so the view model's array is reordered too.
     */
    fun setupCats() {
        catMains?.sortBy { it.name }

        val catMainAdapter = ArrayAdapter(this, R.layout.general_spinner_item, catMains!!)
        val mySpinner = findViewById<Spinner>(R.id.cat_main)
        mySpinner.adapter = catMainAdapter

        // When editing, this preselects the product's main category by id; getPosition returns -1
        // if no category matches.
        if (product != null) { //edit product
            val thisProductCatMain = catMains.firstOrNull { it.id == product!!.catMain!!.id }
            val position = catMainAdapter.getPosition(thisProductCatMain)
            findViewById<Spinner>(R.id.cat_main).setSelection(position)
        }

        // Each main-category selection rebuilds the sub-category spinner from that category's
        // catSubs. Spinner also reports the initial selection, so the sub list is filled on first
        // layout as well.
        mySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    i: Int,
                    l: Long
            ) {
                val selectMain = catMains!![i]

                val catSubAdapter = ArrayAdapter(this@NewOrEditProduct, R.layout.general_spinner_item,
                        selectMain.catSubs!!.toList())
                val mySpinner = findViewById<Spinner>(R.id.cat_sub)
                mySpinner.adapter = catSubAdapter

                // When editing, each rebuild tries to select the product's sub-category by id
                // within the newly chosen main category.
                if (product != null) { //edit product
                    val thisProductCatSub = selectMain.catSubs!!.firstOrNull { it.id == product!!.catSub!!.id }
                    val position = catSubAdapter.getPosition(thisProductCatSub)
                    findViewById<Spinner>(R.id.cat_sub).setSelection(position)
                }

            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

    }

    /**
     * Fills every field from product, or from defaults when product is null. Rows for sell
     * countries, online state, score and sold counts are shown only when the shop is an export
     * shop or the user holds the matching rights. saveAndMayUpload reads that visibility to decide
     * whether to use the field or the stored value.
     */
    fun setupCurrentProduct(product: Product?) {
        findViewById<EditText>(R.id.name).setText(product?.name ?: "")

        findViewById<EditText>(R.id.intro).setText(product?.intro ?: "")

        // The default tag list joins five GV menu names with commas and must be edited before a
        // save is accepted.
        defaultTags = GV.menu_ladies + "," + GV.menu_gents + "," + GV.menu_kids + "," + GV.menu_yummy + "," + GV.menu_gadgets
        findViewById<EditText>(R.id.tags).setText(product?.tags ?: defaultTags)

        findViewById<EditText>(R.id.price_slogan).setText(product?.priceSlogan ?: resources.getString(R.string.product_price_default_slogan))

        // The product's own countries win; otherwise the shop's list is used, and non-export shops
        // never see or edit this row.
        val sellCountries = product?.sellCountries ?: model.loadShop().value?.sellCountries
        findViewById<EditText>(R.id.sell_countries).setText(sellCountries)
        if ((model.loadShop().value as Shop).export == true) {
            findViewById<LinearLayout>(R.id.line_sell_countries).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.line_sell_countries).visibility = View.GONE
        }

        findViewById<EditText>(R.id.brand).setText(product?.brand ?: "")

        findViewById<EditText>(R.id.buy_slogan).setText(product?.buySlogan ?: resources.getString(R.string.product_buy_default_slogan))

        findViewById<EditText>(R.id.adv_fee).setText(MyKotlinHelper.getLocalPrice(product?.advFee, model))

        // 9999 is the shown default when the product has no limit set.
        val maxCanBuy = product?.maxCanBuy ?: 9999
        findViewById<EditText>(R.id.max_can_buy).setText(maxCanBuy.toString())

        // The online/offline choice is offered to users with "audit" or "online" rights; a product
        // not marked online starts on offline.
        if (model.loadShopUser().value?.rights?.contains("audit") == true ||
                model.loadShopUser().value?.rights?.contains("online") == true) {
            findViewById<LinearLayout>(R.id.online_offline).visibility = View.VISIBLE
            if (product?.online == true) {
                findViewById<RadioButton>(R.id.radio_online).isChecked = true
            } else {
                findViewById<RadioButton>(R.id.radio_offline).isChecked = true
            }

            // Choosing online only shows an information dialog and does not block the choice.
            findViewById<RadioButton>(R.id.radio_online).setOnClickListener {
                val title = resources.getString(R.string.try_buy_title)
                val text = resources.getString(R.string.try_buy_text)
                val dialog = ShowDialog.newInstance(title, text, R.drawable.succeed_big)
                dialog.show(supportFragmentManager, "dialog")
            }

        } else {
            findViewById<LinearLayout>(R.id.online_offline).visibility = View.GONE
        }

        // The admin note row is always made visible, so the save always reads the note from the
        // field.
        findViewById<LinearLayout>(R.id.admin_note_line).visibility = View.VISIBLE
        findViewById<EditText>(R.id.product_admin_note).setText(product?.adminNote ?: "")

        // Score and sold counts are editable with "scoreAndSold" or "admin" rights; the literals
        // are only the values shown for a product without them.
        if (model.loadShopUser().value?.rights?.contains("scoreAndSold") == true ||
                model.loadShopUser().value?.rights?.contains("admin") == true) {
            findViewById<LinearLayout>(R.id.admin_score).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.admin_solds).visibility = View.VISIBLE
            findViewById<EditText>(R.id.product_solds).setText(product?.numOfSolds?.toString() ?: "158")
            findViewById<EditText>(R.id.product_score).setText(product?.score?.toString() ?: "4.8")
        } else {
            findViewById<LinearLayout>(R.id.admin_score).visibility = View.GONE
            findViewById<LinearLayout>(R.id.admin_solds).visibility = View.GONE
        }

    }

    /**
     * Wires each help label to a ShowDialog that uses the matching title and text strings.
     */
    fun setupHelps() {
        findViewById<TextView>(R.id.help_tags).setOnClickListener {
            val title = resources.getString(R.string.product_tags)
            val text = resources.getString(R.string.help_tags)
            val dialog = ShowDialog.newInstance(title, text, R.drawable.succeed_big)
            dialog.show(supportFragmentManager, "dialog")
        }
        findViewById<TextView>(R.id.help_price_slogan).setOnClickListener {
            val title = resources.getString(R.string.product_price_slogan)
            val text = resources.getString(R.string.help_price_slogan)
            val dialog = ShowDialog.newInstance(title, text, R.drawable.succeed_big)
            dialog.show(supportFragmentManager, "dialog")
        }
        findViewById<TextView>(R.id.help_buy_slogan).setOnClickListener {
            val title = resources.getString(R.string.product_buy_slogan)
            val text = resources.getString(R.string.help_buy_slogan)
            val dialog = ShowDialog.newInstance(title, text, R.drawable.succeed_big)
            dialog.show(supportFragmentManager, "dialog")
        }
        findViewById<TextView>(R.id.help_adv_fee).setOnClickListener {
            val title = resources.getString(R.string.product_adv_fee)
            val text = resources.getString(R.string.help_adv_fee)
            val dialog = ShowDialog.newInstance(title, text, R.drawable.succeed_big)
            dialog.show(supportFragmentManager, "dialog")
        }
        findViewById<TextView>(R.id.help_score).setOnClickListener {
            val title = resources.getString(R.string.score)
            val text = resources.getString(R.string.help_score)
            val dialog = ShowDialog.newInstance(title, text, R.drawable.succeed_big)
            dialog.show(supportFragmentManager, "dialog")
        }
        findViewById<TextView>(R.id.help_sold).setOnClickListener {
            val title = resources.getString(R.string.sold)
            val text = resources.getString(R.string.help_sold)
            val dialog = ShowDialog.newInstance(title, text, R.drawable.succeed_big)
            dialog.show(supportFragmentManager, "dialog")
        }
        findViewById<TextView>(R.id.help_admin_note).setOnClickListener {
            val title = resources.getString(R.string.product_admin_note)
            val text = resources.getString(R.string.help_admin_note)
            val dialog = ShowDialog.newInstance(title, text, R.drawable.succeed_big)
            dialog.show(supportFragmentManager, "dialog")
        }
        findViewById<TextView>(R.id.help_online).setOnClickListener {
            val title = resources.getString(R.string.product_online)
            val text = resources.getString(R.string.help_online)
            val dialog = ShowDialog.newInstance(title, text, R.drawable.succeed_big)
            dialog.show(supportFragmentManager, "dialog")
        }
        findViewById<TextView>(R.id.help_sell_countries).setOnClickListener {
            val title = resources.getString(R.string.sell_countries_label)
            val text = resources.getString(R.string.help_sell_countries)
            val dialog = ShowDialog.newInstance(title, text, R.drawable.succeed_big)
            dialog.show(supportFragmentManager, "dialog")
        }
    }

    /**
     * Both buttons call saveAndMayUpload; true leads to the photo flow after saving, false ends
     * the screen after saving.
     */
    fun setupSaveButtons() {

        findViewById<TextView>(R.id.save_and_upload).setOnClickListener {
            saveAndMayUpload(true)
        }

        // A new product offers only the save-and-upload path.
        if (product == null) { //new product, only have "upload" button
            findViewById<TextView>(R.id.save_and_quit).visibility = View.GONE
        } else { //edit product, have both "upload" and "quit" buttons
            findViewById<TextView>(R.id.save_and_quit).setOnClickListener {
                saveAndMayUpload(false)
            }
        }
    }

    /**
     * Reads the form, validates it in a fixed order and sends it; each early return clears doing.
     * For fields whose row is hidden, the stored product value or a default is used instead of the
     * field. A score or sold field that does not parse gives null, which the numeric check then
     * rejects.
     */
    fun saveAndMayUpload(upload: Boolean) {
        if (doing) return
        else doing = true

        val name = findViewById<EditText>(R.id.name).text.toString().trim()
        val intro = findViewById<EditText>(R.id.intro).text.toString().trim()
        val tags = findViewById<EditText>(R.id.tags).text.toString().trim()
        val catMain: String
        val catSub: String
        // Without "showCats" the spinners are hidden and fixed category names are sent instead.
        if (model.loadShopUser().value!!.rights?.contains("showCats") == true) {
            catMain = findViewById<Spinner>(R.id.cat_main).selectedItem.toString().trim()
            catSub = findViewById<Spinner>(R.id.cat_sub).selectedItem.toString().trim()
        } else {
            catMain = "Health & Beauty"
            catSub = "Others"
        }
        val priceSlogan = findViewById<EditText>(R.id.price_slogan).text.toString().trim()
        val brand = findViewById<EditText>(R.id.brand).text.toString().trim()
        val buySlogan = findViewById<EditText>(R.id.buy_slogan).text.toString().trim()
        // getChinaPrice converts the entered fee, so the fee is sent in that currency rather than
        // the local one.
        val advFee = MyKotlinHelper.getChinaPrice(findViewById<EditText>(R.id.adv_fee), model) //采用人民币币种
        val maxCanBuy = findViewById<EditText>(R.id.max_can_buy).text.toString().trim().toIntOrNull()
        var sellCountries: String
        // Export shops have their input uppercased and full-width commas replaced, written back to
        // the field and read again trimmed; other shops send the shop's list, which must be
        // non-null.
        if ((model.loadShop().value as Shop).export == true) {
            sellCountries = findViewById<EditText>(R.id.sell_countries).text.trim().toString().toUpperCase().replace("，", ",")
            findViewById<EditText>(R.id.sell_countries).setText(sellCountries)
            sellCountries = findViewById<EditText>(R.id.sell_countries).text.toString().trim()
        } else {
            sellCountries = (model.loadShop().value as Shop).sellCountries!!
        }
        val online = if (findViewById<LinearLayout>(R.id.online_offline).visibility == View.VISIBLE) {
            findViewById<RadioButton>(R.id.radio_online).isChecked
        } else product?.online ?: false

        val adminNote = if (findViewById<LinearLayout>(R.id.admin_note_line).visibility == View.VISIBLE) {
            findViewById<EditText>(R.id.product_admin_note).text.toString().trim()
        } else product?.adminNote ?: ""

        val score = if (findViewById<LinearLayout>(R.id.admin_score).visibility == View.VISIBLE) {
            findViewById<EditText>(R.id.product_score).text.toString().trim().toFloatOrNull()
        } else product?.score ?: 0f

        val sold = if (findViewById<LinearLayout>(R.id.admin_solds).visibility == View.VISIBLE) {
            findViewById<EditText>(R.id.product_solds).text.toString().trim().toIntOrNull()
        } else product?.numOfSolds ?: 0

        val tooLong = resources.getString(R.string.text_too_long)
        // Length limits are checked before the empty-field checks, in this order: name 43, buy
        // slogan 28, price slogan 34, intro 1900.
        if (name.length > 43) {
            val head = resources.getString(R.string.product_name)
            Toast.makeText(this, head + tooLong, Toast.LENGTH_LONG).show()

            doing = false
            return
        }

        if (buySlogan.length > 28) {
            val head = resources.getString(R.string.product_buy_slogan)
            Toast.makeText(this, head + tooLong, Toast.LENGTH_LONG).show()

            doing = false
            return
        }

        if (priceSlogan.length > 34) {
            val head = resources.getString(R.string.product_price_slogan)
            Toast.makeText(this, head + tooLong, Toast.LENGTH_LONG).show()

            doing = false
            return
        }

        if (intro.length > 1900) {
            val head = resources.getString(R.string.product_intro)
            Toast.makeText(this, head + tooLong, Toast.LENGTH_LONG).show()

            doing = false
            return
        }

        if (tags == defaultTags) {
            Toast.makeText(this, resources.getString(R.string.revise_tags), Toast.LENGTH_LONG).show()

            doing = false
            return
        }

        if (name.isEmpty() || intro.isEmpty() || tags.isEmpty() || brand.isEmpty()
                || buySlogan.isEmpty() || sellCountries.isEmpty()) {
            Toast.makeText(this, resources.getString(R.string.all_fields_not_empty), Toast.LENGTH_LONG).show()

            doing = false
            return
        }
        // A null here means the fee, maximum purchase, score or sold count could not be parsed.
        if (advFee == null || maxCanBuy == null || score == null || sold == null) {
            Toast.makeText(this, resources.getString(R.string.please_enter_correct_price_or_amount), Toast.LENGTH_LONG).show()

            doing = false
            return
        }

        // 0 tells the server to create a new product.
        val productId = product?.id ?: 0
        NetCall.getInstance().newOrEditProduct(productId.toString(), //new product id = 0
                name, intro, tags, catMain, catSub, priceSlogan, brand, buySlogan,
                maxCanBuy.toString(), sellCountries, online.toString(), advFee.toString(),
                adminNote, score, sold, object : Callback {
                    // Runs on the network thread, so it only clears doing and logs.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                        }
                        doing = false
                        Log.e(TAG, "newOrEditProduct failure $e")
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call?, response: Response?) {
                        // Replies that fail to parse clear doing; replies whose status is neither
                        // fail nor success leave doing set until onResume.
                        val result = response?.body()?.string()
                        var replyData: ReplyData? = null
                        try {
                            val gson = Gson().newBuilder()
                                    .setDateFormat("yyyy-MM-dd HH:mm")
                                    .create()
                            replyData = gson.fromJson(result, ReplyData::class.java)
                        } catch (e: Exception) {
                            runOnUiThread {
                            }
                            Log.e(TAG, result)
                            Log.e(TAG, "newOrEditProduct json $e")
                            doing = false
                            return
                        }

                        // The server message is a string-resource name that getStringByName turns
                        // into the shown text.
                        if (replyData?.status == ReplyData.Status.fail) {
                            runOnUiThread {
                                Toast.makeText(this@NewOrEditProduct,
                                        getStringByName(this@NewOrEditProduct,replyData.message!!),
                                        Toast.LENGTH_LONG).show()
                            }
                            Log.e(TAG, "newOrEditProduct return fail ${replyData.message!!}")
                            doing = false
                            return
                        } else if (replyData?.status == ReplyData.Status.success) {
                            // The returned product replaces the local one, so later uploads and
                            // remindNextStep use the server's id and models.
                            runOnUiThread {
                                product = replyData.product!!
                                model.putProduct(product!!)

                                // Codes "2" and "3" only add a product_adv_same_day or
                                // product_adv_balance_not_enough notice; the save itself still
                                // counts as successful.
                                if (replyData?.code == "2") {
                                    Toast.makeText(this@NewOrEditProduct,
                                        resources.getString(R.string.product_adv_same_day), Toast.LENGTH_LONG).show()
                                } else if (replyData?.code == "3") {
                                    Toast.makeText(this@NewOrEditProduct,
                                            resources.getString(R.string.product_adv_balance_not_enough), Toast.LENGTH_LONG).show()
                                }

                                if (upload) {
                                    //don't call doing = false, because the first call is finished, but there may be the second call coming
                                    Log.d(TAG, "request permission to upload")
                                    // doing stays true here because the permission and picker
                                    // steps that follow still belong to this save.
                                    requestPermissionForResult(PICK_LOCAL_PHOTOS)
                                } else {
                                    Log.d(TAG, "finish NewOrEditProduct")
                                    doing = false

                                    remindNextStep(product!!)
                                }
                            }
                        }
                    }
                })
    }

    /**
     * For a new product, or for one whose models list is non-null and empty, a dialog asks for a
     * model, and either button finishes the screen. A null models list on an existing product
     * finishes the screen without the dialog.
     */
    fun remindNextStep(product: Product) {
        if (newProduct!! || (product.models != null && (product.models?.size == 0))) { //new product or has no model
            val text = (if (newProduct!!) resources.getString(R.string.find_new_product) else "") +
                    " " + resources.getString(R.string.need_model_text)
            val dialog = ShowDialog.newInstance(resources.getString(R.string.need_model_title),
                    text,
                    R.drawable.succeed_big)
            dialog.callback = object : ShowDialog.ShowDialogCallback {
                override fun onConfirm() {
                    finish()
                }

                override fun onCancel() {
                    finish()
                }

            }
            dialog.show(supportFragmentManager, "dialog")
        } else {
            finish()
        }
    }

    /**
     * With read permission granted, this opens the Matisse picker for up to
     * GV.maxProductPicturesAllowed images, with the result sent to PICK_LOCAL_PHOTOS. Otherwise it
     * asks for the permission, and onRequestPermissionsResult takes over; when a rationale should
     * be shown, nothing is requested.
     */
    fun requestPermissionForResult(requestCode: Int) {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "going to request")
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // No explanation is shown
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL)

                // MY_PERMISSIONS_REQUEST_READ_EXTERNAL is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            // Permission has already been granted
            Log.d(TAG, "matisse.from")
            Matisse.from(this@NewOrEditProduct)
                    .choose(MimeType.ofImage())
                    .showSingleMediaType(true)
                    .countable(true)
                    .maxSelectable(GV.maxProductPicturesAllowed)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .thumbnailScale(0.85f)
                    .imageEngine(MyPicassoEngine())
                    .forResult(PICK_LOCAL_PHOTOS)
            Log.d(TAG, "matisse.from end")
        }
    }

    /**
     * Android calls onActivityResult before onResume, so this also clears doing after each picker
     * or upload result.
     */
    override fun onResume() {
        super.onResume()
        doing = false //finished permission set, back to go
    }

    /**
     * Picked images are turned into URI strings and handed with the product to
     * UploadProductPhotos. Too few photos only shows a warning, and the upload still starts. An OK
     * result from that screen with data leads to remindNextStep; an OK result without data only
     * clears doing.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 此处为从图库选择图片的回调
        if (requestCode === PICK_LOCAL_PHOTOS && resultCode === RESULT_OK && data != null) {
            doing = true
            val mSelected = Matisse.obtainResult(data)
            val drr = ArrayList<String>()
            for (uri in mSelected) {
                drr.add(uri.toString())
            }
            Log.d(TAG, drr.toString())
            if (mSelected.size < GV.too_few_photos) {
                Toast.makeText(this@NewOrEditProduct, resources.getString(R.string.too_few_photos),
                    Toast.LENGTH_LONG).show()
            }
            val intent = Intent(this, UploadProductPhotos::class.java)
            intent.putExtra("product", product!!)
            intent.putStringArrayListExtra("photos", drr)
            startActivityForResult(intent, UPLOAD_PHOTOS) //可以包含图片地址等内容
        }
        if (requestCode === UPLOAD_PHOTOS && resultCode === RESULT_OK && data != null) {
            doing = false
            remindNextStep(product!!)
        } else if (requestCode === UPLOAD_PHOTOS && resultCode === RESULT_OK) {
            doing = false //quit upload photo screen
        }
    }

    /**
     * For each READ_EXTERNAL_STORAGE entry, a grant opens the picker and a denial requests the
     * permission again right away; doing is set in both cases.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_READ_EXTERNAL -> {
                for (i in permissions.indices) {
                    val permission = permissions[i]
                    val result = grantResults[i]
                    if (permission == Manifest.permission.READ_EXTERNAL_STORAGE) {
                        //申请READ_EXTERNAL_STORAGE权限
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            doing = true
                            Matisse.from(this@NewOrEditProduct)
                                    .choose(MimeType.ofImage())
                                    .showSingleMediaType(true)
                                    .countable(true)
                                    .maxSelectable(GV.maxProductPicturesAllowed)
                                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(MyPicassoEngine())
                                    .forResult(PICK_LOCAL_PHOTOS)
                        } else {
                            doing = true
                            ActivityCompat.requestPermissions(this,
                                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL)
                        }
                    }
                }
            }
        }
    }

}
