/*
 * Shows a dialog for acting on one order item: entering a delivery number, cancelling (with an
 * Alipay refund first when the item was paid that way), confirming pickup, or adjusting the price.
 * newInstance packs the task, texts and item into the fragment arguments, and onCreate reads them
 * back into fields. onCreateView fills the views and wires the confirm button to pick a request by
 * keywords in the task string. Both request callbacks parse a JSON ReplyData. On fail they toast
 * the string resource named by the reply message; on success the status call updates the item held
 * by the hosting MyOrder's model on the UI thread.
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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.myshop.R
import com.ralnoro.myshop.account.MyOrder
import com.ralnoro.myshop.domain.OrderItem
import com.squareup.picasso.Picasso

import java.io.IOException
import java.math.BigDecimal

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class HandleOrderItem : androidx.fragment.app.DialogFragment() {
    private val TAG = "HandleOrderItem"
    val model: MainViewModel = AppController.instance.model
    /**
     * Set in onAttach and null before it. The callbacks cast it to Activity, and to MyOrder for a
     * successful status change.
     */
    var mContext: Context? = null
    /**
     * Matched by lower-cased substring in the order deliver, cancel, pick, adjust, and the first
     * match wins. A task containing both "cancel" and "pick" is handled as cancel.
     */
    var task:String? = null
    var title: String? = null
    var explain: String? = null
    var orderItem: OrderItem? = null


    companion object {
        private const val EXTRA_TASK = "task"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_EXPLAIN = "explain"
        private const val EXTRA_OI = "orderItem"

        /**
         * Values go through arguments rather than straight into fields, so onCreate can rebuild
         * them when the fragment is recreated from its saved arguments.
         */
        @JvmStatic
        fun newInstance(task:String,title: String,
                        explain:String,orderItem:OrderItem
                        ) =
            HandleOrderItem().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_TITLE, title)
                    putString(EXTRA_TASK, task)
                    putString(EXTRA_EXPLAIN,explain)
                    putParcelable(EXTRA_OI,orderItem)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString(EXTRA_TITLE)
        explain = arguments?.getString(EXTRA_EXPLAIN)
        orderItem = arguments?.getParcelable(EXTRA_OI)
        task = arguments?.getString(EXTRA_TASK)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog!!.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) //弹出框周边设置透明
        val view = inflater.inflate(R.layout.buying_handle_order_item,container,false)
        val imgView = view.findViewById<ImageView>(R.id.dialog_picture)
        val txtTitle = view.findViewById<TextView>(R.id.text_title)
        val txtExp = view.findViewById<TextView>(R.id.text_explain)
        val txtCancel = view.findViewById<TextView>(R.id.text_cancel)
        val txtConfirm = view.findViewById<TextView>(R.id.text_confirm)
        val editValue = view.findViewById<EditText>(R.id.edit_value)
        // With productId 12, model id 5 and pv 3 the path ends in "/product12/model5.jpg?v=3". A
        // new pv gives a new URL, so Picasso does not reuse an image cached under the old one.
        var url = StringBuilder().append(GV.cdn_url).append(GV.products_path)
                    .append("/product").append(orderItem!!.productId)
                    .append("/model").append(orderItem!!.model!!.id).append(".jpg?v=")
                    .append(orderItem!!.model!!.pv).toString()
        Picasso.get().load(url).placeholder(R.drawable.loading).into(imgView)

        txtTitle.setText(title)
        txtExp.setText(explain)

        txtConfirm.setOnClickListener{
            if (task!!.toLowerCase().contains("deliver")) {
                // delivery number is input by user
                val number = editValue.text.toString()
                // The text is sent as typed, including an empty string. The new status is pick.
                setOrderItemStatus(orderItem!!.id!!, OrderItem.Status.pick, number,"")
            } else if (task!!.toLowerCase().contains("cancel")) {
                // if buyer want cancel this order. check if pay by alipay. if pay by alipay, refund
                if (orderItem!!.payMethod == "alipay"  && orderItem!!.paid!! > BigDecimal.valueOf(0)) {
                    // No status is set here. The item becomes cancel only in the refund callback
                    // after the server reports success.
                    refundThroughAlipay(orderItem!!.orderId!!, orderItem!!.id!!, orderItem!!.paid!!)
                } else {
                    setOrderItemStatus(orderItem!!.id!!, OrderItem.Status.cancel, "","")
                }
            } else if  (task!!.toLowerCase().contains("pick")) {
                setOrderItemStatus(orderItem!!.id!!, OrderItem.Status.rate, "","")
            } else if (task!!.toLowerCase().contains("adjust")) {
                // Input that is not a number gives null, so no request is sent, but the dialog is
                // still dismissed below. For "12.5" the item keeps its current status and "12.5"
                // is sent as the adjustment.
                val adValue = editValue.text.toString().toBigDecimalOrNull()
                if (adValue != null) {
                    setOrderItemStatus(orderItem!!.id!!, orderItem!!.status!!, "",adValue.toString())
                }
            }
            // Runs as soon as the request is queued. The callbacks never touch this dialog's
            // views; they reach the screen through mContext.
            dismiss()
        }

        // The input field stays visible only for deliver, adjust, and tasks that match no keyword.
        if (!task!!.toLowerCase().contains("deliver")) {
            if (task!!.toLowerCase().contains("pick")) {
                editValue.visibility = View.GONE
            } else if (task!!.toLowerCase().contains("cancel")) {
                editValue.visibility = View.GONE
            } else if (task!!.toLowerCase().contains("adjust")) {
                // 交给用户adjust
            }
        }
        txtCancel.setOnClickListener{
            dismiss()
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Asks the server to refund the amount paid for one item of an order. On success it chains
     * into setOrderItemStatus with cancel, so the status change is sent only after the refund
     * succeeds.
     */
    fun refundThroughAlipay(orderId:Int,itemId:Int,amount: BigDecimal) {
        NetCall.getInstance().refundThroughAliPay(orderId,itemId,amount, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG,"refundThroughAlipay failure $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                // A missing response or body leaves this null. Gson then returns null, and neither
                // status branch below runs.
                val rstString = response?.body()?.string()
                var reply :  com.ralnoro.basis.ReplyData? = null
                try {
                    // Dates in the reply are parsed with the "yyyy-MM-dd HH:mm" pattern. Any parse
                    // error is logged with the raw text and ends the callback.
                    reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                        .fromJson(rstString,com.ralnoro.basis.ReplyData::class.java)
                } catch (e:Exception) {
                    Log.e(TAG,rstString)
                    Log.e(TAG,"refundThroughAlipay json $e")
                    return
                }
                if (reply?.status == ReplyData.Status.fail) {
                    // The OkHttp callback does not run on the main thread, so the toast is posted
                    // through the activity's runOnUiThread.
                    val activity = mContext as Activity
                    activity.runOnUiThread {
                        // The server message is used as the name of a string resource, which
                        // getStringByName turns into text.
                        val resName = reply.message!!
                        val strMsg = getStringByName(activity,resName)
                        Toast.makeText(activity,strMsg,Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG,"refundThroughAlipay return fail ${reply.message!!}")
                } else if (reply?.status == ReplyData.Status.success) {
                    Log.e(TAG,"refundThroughAlipay return success ${reply.message!!}")
                    // 退款成功，orderItem状态设置为cancel
                    setOrderItemStatus(orderItem!!.id!!, OrderItem.Status.cancel, "","")
                }

            }
        })

    }

    /**
     * Sends the new status, the delivery number and the adjustment as text; an empty string stands
     * for none. On success it updates the local list of the matching MyOrder tab.
     */
    fun setOrderItemStatus(orderItemId:Int,status: OrderItem.Status, deliveryNumber: String, adjust: String) {
        NetCall.getInstance().setOrderItemStatus(orderItemId,status, deliveryNumber,adjust,
                object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        Log.e(TAG,"setOrderItemStatus failure $e")
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        val rstString = response?.body()?.string()
                        var reply : com.ralnoro.basis.ReplyData? = null
                        try {
                            reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                                .fromJson(rstString,ReplyData::class.java)
                        } catch (e:Exception) {
                            Log.e(TAG,rstString)
                            Log.e(TAG,"setOrderItemStatus json $e")
                            return
                        }
                        if (reply?.status == ReplyData.Status.fail) {
                            val activity = mContext as Activity
                            activity.runOnUiThread {
                                val resName = reply.message!!
                                val strMsg = getStringByName(activity,resName)
                                Toast.makeText(activity,strMsg,Toast.LENGTH_LONG).show()
                            }
                            Log.e(TAG,"setOrderItemStatus return fail ${reply.message!!}")
                        } else if (reply?.status == ReplyData.Status.success) {
                            Log.e(TAG,"setOrderItemStatus return success ${reply.message!!}")
                            // myOrder update orderItems
                            val myOrder = (mContext as MyOrder)
                            val model = myOrder.model
                            myOrder.runOnUiThread {
                                // orderType selects which list holds the item. The buyer list only
                                // gets the new status and ignores any adjustment.
                                if (myOrder.orderType == "buyer") {
                                    val oiList = model.myOrderItems.value?.toMutableList()
                                    // The item object is changed in place. The list is then stored
                                    // back as a new array, so the model gets a fresh value to
                                    // publish.
                                    oiList?.firstOrNull{
                                        it.id == orderItemId
                                    }?.status = status
                                    model.myOrderItems.value = oiList?.toTypedArray()
                                } else if (myOrder.orderType == "shop") {
                                    val oiList = model.shopOrderItems.value?.toMutableList()
                                    val orderItem = oiList?.firstOrNull {
                                        it.id == orderItemId
                                    }
                                    orderItem?.status = status
                                    val newAdjust = adjust.toBigDecimalOrNull()
                                    if (newAdjust != null) {
                                        // An item with no earlier adjustment counts it as 0.
                                        val oldAdjust = orderItem?.adjust ?: BigDecimal("0")
                                        orderItem?.adjust = newAdjust
                                        // The old adjustment is replaced, not stacked. For
                                        // example, total 100 with old adjust 5 and new adjust -10
                                        // gives 100 - 5 + (-10) = 85.
                                        orderItem?.total = orderItem?.total!!.subtract(oldAdjust).add(newAdjust)
                                        Log.d(TAG,"adjust $newAdjust  old adjust $oldAdjust ${orderItem?.total}")
                                    }
                                    model.shopOrderItems.value = oiList?.toTypedArray()
                                }
                            }
                        }
                    }
               })
    }

}
