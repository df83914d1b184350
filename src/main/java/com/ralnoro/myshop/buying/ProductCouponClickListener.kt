/*
 * Requests a coupon for one product and, on success, turns it into a shareable link followed by a
 * confirmation dialog. The click disables the product_coupon view, then NetCall.getProductCoupon
 * runs the callback below, whose reply Gson parses into ReplyData. Each path that ends without a
 * coupon shows showFailDialog and re-enables the view on the main thread. The success path
 * converts the coupon value into the country's currency and passes the pick code, the amount and
 * afterFunc to activity.getDynamicLink.
 */
package com.ralnoro.myshop.buying

import android.util.Log
import android.view.View
import android.widget.ImageView
import com.google.gson.Gson
import com.ralnoro.basis.MyHelper
import com.ralnoro.basis.MyKotlinHelper
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowDialog
import com.ralnoro.basis.showFailDialog
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Product
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class ProductCouponClickListener(private val activity: ShowProduct
                                 ,private val product: Product) : View.OnClickListener {

    override fun onClick(v: View?) {
        val productCouponView = activity.findViewById<ImageView>(R.id.product_coupon)
        // Stays disabled while the request runs, so repeated taps cannot start more coupon
        // requests. The failure, bad-JSON, fail-status and other-reply paths re-enable it on the main thread.
        // On success, afterFunc does.
        productCouponView.isEnabled = false

        val callback = object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(activity.TAG, "getProductCoupon failure " + e)
                showFailDialog(activity)
                activity.runOnUiThread {
                    val productCouponBut = activity.findViewById<ImageView>(R.id.product_coupon)
                    productCouponBut.isEnabled = true
                }
            }

            override fun onResponse(call: Call?, response: Response?) {

                var replyData: ReplyData? = null
                // string() consumes the body once. A null response gives a null string, which Gson
                // turns into null replyData and which then falls through to the final else.
                val str = response?.body()?.string()
                try {
                    replyData = Gson().newBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm").create()
                            .fromJson(str, ReplyData::class.java)

                } catch (e: Exception) {
                    Log.e(activity.TAG, str)
                    Log.e(activity.TAG, "getProductCoupon json " + e)
                    showFailDialog(activity)
                    activity.runOnUiThread {
                        val productCouponBut = activity.findViewById<ImageView>(R.id.product_coupon)
                        productCouponBut.isEnabled = true
                    }
                    return
                }
                if (replyData?.status == ReplyData.Status.fail) {
                    Log.e(activity.TAG, "getProductCoupon return fail " + replyData.message!!)
                    showFailDialog(activity)
                    activity.runOnUiThread {
                        val productCouponBut = activity.findViewById<ImageView>(R.id.product_coupon)
                        productCouponBut.isEnabled = true
                    }
                    return
                } else if (replyData?.status == ReplyData.Status.success) {
                    Log.e(activity.TAG, "getProductCoupon return success " + replyData.message!!)
                    // A success reply must carry a coupon with a value, because both are
                    // dereferenced with !!.
                    val coupon = replyData.coupon!!
                    Log.e(activity.TAG, "getProductCoupon "+coupon?.pickCode + " " + coupon?.value)

                    val country = activity.model.loadCountry().value!! // has value

                    val currencySign = country.currencySign
                    // coupon.value and the country loaded from the activity model go through
                    // MyHelper.getExportMoney, and toPlainString on its BigDecimal result prints
                    // the amount without exponent notation.
                    val cv = MyHelper.getExportMoney(coupon.value!!, country).toPlainString()


                    Log.e(activity.TAG, "getProductCoupon cv $cv")
                    // afterFunc builds the dialog text by replacing each "00000" token in the
                    // string resources. The title gets the coupon amount cv followed by the
                    // currency sign. The message gets the product's agent profit from
                    // MyKotlinHelper.getProductAgentProfitMost, converted with the same country.
                    // It then shows a ShowDialog with the coupon_red image and re-enables the
                    // button.
                    val afterFunc: () -> Unit = {
                        val titlef = activity.resources.getString(R.string.product_coupon_link_title)
                                .replace("00000", cv + currencySign!!.toString())

                        val messagef = activity.resources.getString(R.string.product_coupon_link_message)
                                .replace("00000", MyHelper.getExportMoney(MyKotlinHelper.getProductAgentProfitMost(activity.model, product),
                                        country).toString()   + currencySign!!.toString())
                        val showDialog = ShowDialog.newInstance(titlef, messagef, R.drawable.coupon_red)
                        showDialog.show(activity.supportFragmentManager, "productlinkok")
                        val productCouponBut = activity.findViewById<ImageView>(R.id.product_coupon)
                        productCouponBut.isEnabled = true
                    }

                    // The pick code and the formatted amount cv go to getDynamicLink along with
                    // the still-disabled view.
                    activity.getDynamicLink(productCouponView, product, coupon.pickCode, cv,
                            afterFunc)
                } else {
                    // Reached when replyData is null or has a status that is neither fail nor
                    // success.
                    showFailDialog(activity)
                    activity.runOnUiThread {
                        val productCouponBut = activity.findViewById<ImageView>(R.id.product_coupon)
                        productCouponBut.isEnabled = true
                    }
                }
            }
        }
        NetCall.getInstance().getProductCoupon(product.id.toString(), callback)

    }
}
