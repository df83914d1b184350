package com.ralnoro.myshop.buying

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.basis.NetCall
import com.ralnoro.myshop.R
import com.ralnoro.myshop.account.MyAddress
import com.ralnoro.myshop.account.MyAddressNewOrEdit
import com.ralnoro.myshop.domain.Order
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import java.io.IOException
import java.math.BigDecimal
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Screen that lists the current order's lines, total and delivery address, and submits the order
 * before moving on to payment; all data comes from the shared view model's shoppingCart LiveData.
 */
class ShoppingCart : AppCompatActivity() {

    private val TAG = "ShoppingCart"

    /**
     * Holds one ShoppingCartLine row per order item; the observer empties and refills it on each
     * new cart value.
     */
    val adapter = GroupAdapter<ViewHolder>()

    /**
     * View model taken from the AppController singleton, so the cart LiveData is shared with other
     * screens rather than owned by this activity.
     */
    val model : MainViewModel = AppController.getInstance().model

    /**
     * Snapshot the confirm button works on; it is set in onCreate and refreshed by the observer
     * each time the cart changes.
     */
    var cart : Order? = null

    var doing : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_shopping_cart)

        val title = findViewById<TextView>(R.id.general_title);
        title.text = resources.getString(R.string.shopping_cart_title);

        // Despite its name, this manager lays rows out vertically and not in reverse order.
        val horizontalLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val productList = findViewById<RecyclerView>(R.id.product_recycle)
        productList.layoutManager = horizontalLayoutManager;
        productList.adapter = adapter;

        // Runs on the main thread whenever the LiveData gets a value, including right after
        // registration if one is already set; a null value is ignored, so the screen keeps showing
        // the previous cart.
        model.shoppingCart.observe(this, Observer<Order?>{ value ->
            if (value == null) return@Observer;
            // Clearing first keeps rows from piling up when the same cart is emitted again.
            adapter.clear();
            model.updateShoppingCart();
            // Reads the LiveData again after updateShoppingCart, rather than using value, so the
            // confirm button works on whatever the model holds now.
            cart = model.shoppingCart.value!!;
            value.items?.forEach { line ->
                adapter.add(ShoppingCartLine(line))
            };
            val totalPrice = findViewById<TextView>(R.id.total_price);
            // The BigDecimal total is appended through its toString, so a total of 12.50 shows as
            // the label followed by ": 12.50", keeping the scale.
            totalPrice.text = resources.getString(R.string.total_text) + ": " + value.total;
            // The order must carry an address; a cart without one throws here.
            val address = value.address!!;
            val name = findViewById<TextView>(R.id.shopping_cart_address_name);
            name.text = address.name;
            val mobile = findViewById<TextView>(R.id.shopping_cart_address_mobile);
            mobile.text = address.mobile;
            val detail = findViewById<TextView>(R.id.shopping_cart_address_address);
            // The four parts are joined with no separator between them.
            detail.text = address.country + address.province + address.city + address.address;
        })

        findViewById<ImageView>(R.id.shopping_cart_address_right_arrow).setOnClickListener {
            val addressIntent = Intent(this, MyAddress::class.java)
            startActivity(addressIntent)
        }

        val leftBack = findViewById<ImageView>(R.id.general_left_back)
        leftBack.setOnClickListener {
            finish()
        }

        // Precondition: the model must already hold a cart before this screen opens, otherwise
        // this line throws.
        cart = model.shoppingCart.value!!;
        val confirm = findViewById<LinearLayout>(R.id.shopping_cart_confirm)
        confirm.setOnClickListener {
            if (cart!!.total == BigDecimal.valueOf(0)) {
                val warn = resources.getString(R.string.your_cart_empty);
                Toast.makeText(this, warn, Toast.LENGTH_LONG).show();
                return@setOnClickListener;
            }
            // Guards against double submission: set before the save request, cleared again on
            // serialization error, network failure, unreadable or empty reply, fail status and success.
            if (doing) return@setOnClickListener;
            // 地址必须填好
            val address = cart!!.address!!;
            // A null or blank value in any of the six fields sends the user to the address editor
            // with the current address; doing stays false, so the button works again on return.
            if ((address.name.isNullOrBlank()) ||
                (address.mobile.isNullOrBlank()) ||
                (address.country.isNullOrBlank()) ||
                (address.province.isNullOrBlank()) ||
                (address.city.isNullOrBlank()) ||
                (address.address.isNullOrBlank())) {
                Toast.makeText(this, resources.getString(R.string.address_required), Toast.LENGTH_LONG).show()
                val intent = Intent(this, MyAddressNewOrEdit::class.java);
                // putExtra only takes an object like this as Serializable or Parcelable, so the
                // address type must stay one of those.
                intent.putExtra("address", cart!!.address!!)
                startActivity(intent);

            } else {
                // Flag and "wait" text are set before the request so a second tap is ignored while
                // it is in flight.
                doing = true;
                val confirmText = findViewById<TextView>(R.id.shopping_cart_confirm_text);
                confirmText.text = resources.getString(R.string.wait);
                saveShoppingCartV2(cart!!, true);
            }
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }

    /**
     * Serializes the order, posts it through NetCall and handles the reply; the OkHttp callbacks
     * can arrive off the main thread, so every view or flag change is wrapped in runOnUiThread.
     * gotoNext decides whether success opens MakePayment.
     */
    fun saveShoppingCartV2(shoppingCart: Order, gotoNext: Boolean) {
        var jsonCart : String;
        // Same date pattern as the reply parser below, so dates go out and come back in one
        // format.
        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
        try {
            jsonCart = gson.toJson(shoppingCart);
        } catch (e : Exception) {
            // The call is made from the click listener, so this path is already on the main thread
            // and resets the button directly.
            e.printStackTrace();
            doing = false;
            val confirmText = findViewById<TextView>(R.id.shopping_cart_confirm_text);
            confirmText.text = resources.getString(R.string.confirm_button);
            return;
        }

        NetCall.getInstance().saveShoppingCartV2(jsonCart, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // Error
                Log.e(TAG, "saveShoppingCart failure $e");
                this@ShoppingCart.runOnUiThread {
                    doing = false;
                    val confirmText = findViewById<TextView>(R.id.shopping_cart_confirm_text);
                    confirmText.text = resources.getString(R.string.confirm_button);
                }
            }
            override fun onResponse(call: Call?, response: Response?) {
                // The body can be read only once; a null response or body leaves rawJson null,
                // Gson then returns null, and the reply falls through to the final else.
                val rawJson = response?.body()?.string()
                var replyData : ReplyData? = null
                try {
                    val gson= Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
                    replyData = gson.fromJson(rawJson, ReplyData::class.java)
                } catch (e : Exception) {
                    Log.e(TAG, rawJson);
                    Log.e(TAG,"saveShoppingCart json " + e.toString());
                    this@ShoppingCart.runOnUiThread {
                        doing = false;
                        val confirmText = findViewById<TextView>(R.id.shopping_cart_confirm_text);
                        confirmText.text = resources.getString(R.string.confirm_button);
                    }
                    return;
                }
                // On fail the message is a string resource name; getStringByName turns it into
                // text, and a null message throws.
                if (replyData?.status == ReplyData.Status.fail) {
                    this@ShoppingCart.runOnUiThread {
                        val warn = getStringByName(this@ShoppingCart, replyData!!.message!!)
                        Toast.makeText(this@ShoppingCart, warn, Toast.LENGTH_LONG).show()
                        doing = false;
                        val confirmText = findViewById<TextView>(R.id.shopping_cart_confirm_text);
                        confirmText.text = resources.getString(R.string.confirm_button);
                    }
                    // Logged on the callback thread, so it may appear before the toast is shown.
                    Log.e(TAG, "saveShoppingCart return fail ${replyData!!.message!!}");
                    return;
                }
                // On success the button is reset; with gotoNext the activity then opens
                // MakePayment and finishes, so back does not return to the cart.
                if (replyData?.status == ReplyData.Status.success) {
                    Log.e(TAG, "saveShoppingCart return success ${replyData?.message}");

                    // 保存成功后进入下一步
                    this@ShoppingCart.runOnUiThread {
                        doing = false;
                        val confirmText = findViewById<TextView>(R.id.shopping_cart_confirm_text);
                        confirmText.text = resources.getString(R.string.confirm_button);
                        if (gotoNext) {
                            val intent = Intent(this@ShoppingCart, MakePayment::class.java);
                            startActivity(intent);
                            this@ShoppingCart.finish();
                        }
                    }
                } else {
                    // Covers a null reply and any status other than fail or success, so the button
                    // never stays stuck on "wait".
                    this@ShoppingCart.runOnUiThread {
                        doing = false;
                        val confirmText = findViewById<TextView>(R.id.shopping_cart_confirm_text);
                        confirmText.text = resources.getString(R.string.confirm_button);
                    }
                }
            }
        })
    }


    /**
     * Fetches the cart from the server; a success reply is written into the shared LiveData, which
     * fires the observer in onCreate to rebuild the list, total and address.
     */
    fun getShoppingCart() {
        NetCall.getInstance().getShoppingCart( object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // Error
                Log.e(TAG, "getShoppingCart failure ${e}");
                this@ShoppingCart.runOnUiThread {

                }

            }
            override fun onResponse(call: Call?, response: Response?) {
                val rawJson = response?.body()?.string()
                var replyData : ReplyData? = null
                try {
                    val gson= Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
                    replyData = gson.fromJson(rawJson, ReplyData::class.java)
                } catch (e : Exception) {
                    Log.e(TAG, rawJson);
                    Log.e(TAG,"getShoppingCart json " + e.toString());
                    this@ShoppingCart.runOnUiThread {

                    }
                    return;
                }
                // Same fail handling as the save path, including resetting doing and the button
                // text.
                if (replyData?.status == ReplyData.Status.fail) {
                    this@ShoppingCart.runOnUiThread {
                        val warn = getStringByName(this@ShoppingCart, replyData!!.message!!)
                        Toast.makeText(this@ShoppingCart, warn, Toast.LENGTH_LONG).show()
                        doing = false;
                        val confirmText = findViewById<TextView>(R.id.shopping_cart_confirm_text);
                        confirmText.text = resources.getString(R.string.confirm_button);
                    }
                    Log.e(TAG, "getShoppingCart return fail ${replyData!!.message!!}");
                    return;
                }
                if (replyData?.status == ReplyData.Status.success) {
                    Log.e(TAG, "saveShoppingCart return success ${replyData?.message}");
                    this@ShoppingCart.runOnUiThread {
                        // LiveData.setValue must run on the main thread, which is why this
                        // assignment sits inside runOnUiThread.
                        model.shoppingCart.value = replyData!!.shoppingCart;
                    }
                }
            }
        })
    }


}
