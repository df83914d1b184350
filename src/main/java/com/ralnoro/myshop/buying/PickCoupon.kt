/*
 * Shows a dialog that takes a coupon code and claims it from the server through
 * NetCall.pickCoupon. The doing flag lets only one request run at a time. It is cleared on network
 * failure, on unreadable JSON, on a fail status, or after a success has been applied. On success,
 * work moves to the activity's UI thread through mContext. The coupon is added to the shared
 * model, showShopId is set to the coupon's shop, any returned myId is saved as the shop user's
 * inviterId, and then the dialog closes.
 */
package com.ralnoro.myshop.buying

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.myshop.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PickCoupon : DialogFragment() {
    val TAG = "PickCoupon"
    /**
     * Set in onAttach. pickCoupon casts it to Activity to reach the UI thread, so the dialog must
     * be attached to an Activity when a success reply arrives.
     */
    var mContext:Context? = null
    val model = AppController.getInstance().model
    /**
     * True while a request is in flight. Confirm taps are dropped until it is reset.
     */
    var doing = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The transparent window background leaves only the inflated layout visible.
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val root = inflater.inflate(R.layout.buying_pick_coupon, container, false)
        val txtCancel = root.findViewById<TextView>(R.id.text_cancel)
        val txtConfirm = root.findViewById<TextView>(R.id.text_confirm)
        val pickCode = root.findViewById<EditText>(R.id.pick_code)

        txtConfirm.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                val code = pickCode.text.toString()
                pickCoupon(code)
            }
        })
        txtCancel.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                dismiss()
            }

        })
        return root
    }

    companion object{

        /**
         * Gives each new dialog an empty arguments bundle.
         */
        @JvmStatic
        fun newInstance():PickCoupon{
            val fragment = PickCoupon()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    fun pickCoupon(pickCode:String){
        // Empty codes, and taps made while a request is running, are ignored.
        if (!doing && pickCode != "") {
            doing = true
            NetCall.getInstance().pickCoupon(pickCode, "", object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    Log.e(TAG, "pickCoupon failure " + e.toString())
                    doing = false
                }

                // Runs on an OkHttp worker thread. Only the success branch touches the model and
                // the dialog, and it does so on the UI thread.
                override fun onResponse(call: Call?, response: Response?) {
                    val rpn = response?.body()?.string()
                    var rd: ReplyData? = null
                    try {
                        val gson = Gson().newBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm").create()
                        rd = gson.fromJson<ReplyData>(rpn, ReplyData::class.java)
                    } catch (e: Exception) {
                        Log.e(TAG, rpn)
                        Log.e(TAG, "pickCoupon json " + e.toString())
                        doing = false
                        return
                    }
                    when (rd?.status) {
                        ReplyData.Status.success -> {
                            Log.e(TAG, "pickCoupon return success ${rd?.message!!}")
                            (mContext as Activity).runOnUiThread(object :Runnable{
                                override fun run() {
                                    // A success reply must carry a coupon, or the !! throws.
                                    model.putMyCoupon(rd.coupon!!)
                                    model.showShopId.value = rd.coupon!!.shopId
                                    // When the reply includes myId, the stored shop user is
                                    // loaded, given myId as inviterId and saved again.
                                    // loadShopUser must already hold a user, or the !! throws.
                                    if (rd.myId != null){
                                        val shopUser = model.loadShopUser().value
                                        shopUser!!.inviterId = rd.myId
                                        model.saveShopUser(shopUser)
                                    }
                                    doing = false
                                    dismiss()
                                }
                            })
                        }
                        ReplyData.Status.fail -> {
                            Log.e(TAG, "pickCoupon return fail ${rd?.message!!}")
                            doing = false
                        }
                        else -> {}
                    }
                }

            })
        }
    }
}
