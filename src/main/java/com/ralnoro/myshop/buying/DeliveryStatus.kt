/*
 * Shows the delivery tracking of one order item, which arrives as the parcelable extra
 * "orderItem". onCreate sets up the back controls and a vertical list, then asks the server for
 * the delivery by the item's id. The callback parses the reply as ReplyData JSON. On fail it shows
 * the reply's message as a toast. On success it fills in the address and delivery number, sorts
 * the stops by date and adds one DeliveryStatusLine per stop. orderItem must be assigned before
 * the request, because the callback reads it again.
 */
package com.ralnoro.myshop.buying

import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.DeliverySite
import com.ralnoro.myshop.domain.OrderItem
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import kotlinx.android.synthetic.main.buying_delivery_status.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class DeliveryStatus : AppCompatActivity() {

    private val TAG = DeliveryStatus::class.java.simpleName

    lateinit var orderItem: OrderItem

    val adapter = GroupAdapter<ViewHolder>()
    val model = AppController.getInstance().model


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_delivery_status)

        // The extra must be present. Every later step, including the network callback, reads this
        // property.
        orderItem = intent.getParcelableExtra("orderItem")

        general_left_back.setOnClickListener {
            finish()
        }

        general_title.text = resources.getString(R.string.delivery_status_title)

        /* recycle view */
        val verticalLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        delivery_stops_recycle.layoutManager = verticalLayoutManager
        delivery_stops_recycle.adapter = adapter

        bottombar.setOnClickListener {
            finish()
        }

        // Throws if the order item has no id, so no request is sent for an item without an id.
        getDelivery(orderItem.id!!)
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }

    fun getDelivery(orderItemId: Int) {

        // Every UI change inside this callback is wrapped in runOnUiThread, so it runs on the main
        // thread whichever thread delivers the response.
        NetCall.getInstance().getDelivery(
            orderItemId,
            object : Callback {

                // A failure is only logged: the screen stays empty and the user gets no message.
                override fun onFailure(call: Call?, e: IOException?) {
                    Log.e(TAG, "getDelivery failure $e")
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // If the body is missing, str is null. Gson then returns null, neither status
                    // branch below matches, and nothing is shown.
                    val str = response?.body()?.string()
                    val replyData: ReplyData? = try {
                        // Dates in the reply must match this pattern to fill DeliverySite dates.
                        // Any parse error is logged with the raw text, and the method returns
                        // without touching the screen.
                        Gson().newBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm").create()
                            .fromJson(str, ReplyData::class.java)
                    } catch (exception: Exception) {
                        Log.e(TAG, str)
                        Log.e(TAG, "getDelivery json $exception")
                        return
                    }

                    // A null reply or any other status falls through both branches silently.
                    if (replyData?.status == ReplyData.Status.fail) {
                        runOnUiThread {
                            // The reply message is treated as the name of a string resource and
                            // looked up. It must not be null.
                            val message = getStringByName(
                                this@DeliveryStatus,
                                replyData.message!!
                            )
                            Toast.makeText(this@DeliveryStatus, message, Toast.LENGTH_LONG).show()
                        }
                        Log.e(TAG, "getDelivery return fail ${replyData.message!!}")
                    } else if (replyData?.status == ReplyData.Status.success) {
                        Log.e(TAG, "getDelivery return success ${replyData.message!!}")
                        runOnUiThread {
                            /* address for delivery */
                            val address = replyData.address!!
                            delivery_address_name.text = address.name
                            delivery_address_mobile.text = address.mobile
                            // The parts are joined with no separator. For example, city "Lyon" and
                            // address "5 Rue" give "...Lyon5 Rue".
                            delivery_address_address.text = address.country + address.province + address.city + address.address

                            /* delivery number */
                            delivery_number.text = "${resources.getString(R.string.delivery_number)}: ${orderItem.deliveryNumber}"

                            // Clearing first keeps a repeated response from adding the stops
                            // twice.
                            adapter.clear()

                            /* delivery stops */
                            val deliverySite: Array<DeliverySite>? =
                                replyData.delivery?.sites

                            // Sorts the array in place in ascending date order. compareValues
                            // ranks a null date before any real date, so stops without a date come
                            // first.
                            if (deliverySite != null && deliverySite.size > 1) {
                                deliverySite.sortWith(object : Comparator<DeliverySite> {
                                    override fun compare(
                                        o1: DeliverySite?,
                                        o2: DeliverySite?
                                    ): Int {
                                        return compareValues(o1?.date, o2?.date)
                                    }
                                })
                            }

                            Log.d(TAG, "sites have ${deliverySite?.size}")

                            deliverySite?.forEach { site ->
                                Log.d(TAG, "sites ${site.name}")
                                // Every row gets the index of the last stop; for example, 3 stops
                                // give 2. This lets the last row close the timeline. The delivery
                                // number must not be null, and a null city is passed as an empty
                                // string.
                                adapter.add(
                                    DeliveryStatusLine(
                                        site, deliverySite.size - 1,
                                        orderItem.deliveryNumber!!, address.city ?: ""
                                    )
                                )
                            }
                        }
                    }
                }
            })
    }
}
