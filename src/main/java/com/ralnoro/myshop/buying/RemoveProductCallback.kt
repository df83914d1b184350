/*
 * Deletes a product from the ShowProduct screen in two stages. As a MyCallback, it waits for
 * onSuccess before calling NetCall's removeProduct with the product id as a string, and onFail
 * stops there with an error dialog. The OkHttp reply is parsed into a ReplyData: errors and fail
 * replies show a dialog, and success removes the product from the screen's model and finishes the
 * activity. Every outcome runs on the UI thread, clears showProduct.doing and sets the
 * product_remove view's text back to the remove_button string.
 */
package com.ralnoro.myshop.buying

import android.util.Log
import android.widget.TextView
import com.google.gson.Gson
import com.ralnoro.basis.MyCallback
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowDialog
import com.ralnoro.myshop.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * productId is sent to the server as its decimal string, while the product removed from the model
 * is taken from showProduct.product.
 */
class RemoveProductCallback(private val showProduct: ShowProduct, private val productId: Int): MyCallback{
    /**
     * The incoming message is shadowed by the local val below, so this dialog shows the generic
     * retry text.
     */
    override fun onFail(message: String?) {
        showProduct.runOnUiThread(object : Runnable {
            override fun run() {
                val title = showProduct.resources.getString(R.string.program_error)
                val message = showProduct.resources.getString(R.string.operation_failed_try_again)
                ShowDialog.newInstance(title, message, 0).show(showProduct.supportFragmentManager, "dialog")
                showProduct.doing = false
                showProduct.findViewById<TextView>(R.id.product_remove).text = showProduct.resources.getString(R.string.remove_button)
            }
        })
    }

    override fun onSuccess() {
        // The delete request is sent only after the first stage succeeds; its reply arrives on an
        // OkHttp background thread.
        NetCall.getInstance().removeProduct(productId.toString(), object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(showProduct.TAG, e.toString())
                showProduct.runOnUiThread(object : Runnable {
                    override fun run() {
                        val title = showProduct.resources.getString(R.string.net_work_error)
                        val message = showProduct.resources.getString(R.string.operation_failed_try_again)
                        ShowDialog.newInstance(title, message, 0).show(showProduct.supportFragmentManager, "dialog")
                        showProduct.doing = false
                        showProduct.findViewById<TextView>(R.id.product_remove).text = showProduct.resources.getString(R.string.remove_button)
                    }
                })
                return
            }

            override fun onResponse(call: Call?, response: Response?) {
                // string() consumes the body, so it is read once and kept for both parsing and
                // error logging.
                val jsonReturn = response?.body()?.string()
                var rd: ReplyData? = null
                try {
                    // A null or empty body makes Gson return null, so rd skips both status checks
                    // and reaches the final else.
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd").create()
                            .fromJson(jsonReturn, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(showProduct.TAG, e.toString())
                    Log.e(showProduct.TAG, jsonReturn)
                    showProduct.runOnUiThread(object : Runnable {
                        override fun run() {
                            val title = showProduct.resources.getString(R.string.program_error)
                            val message = showProduct.resources.getString(R.string.operation_failed_try_again)
                            ShowDialog.newInstance(title, message, 0).show(showProduct.supportFragmentManager, "dialog")
                            showProduct.doing = false
                            showProduct.findViewById<TextView>(R.id.product_remove).text = showProduct.resources.getString(R.string.remove_button)
                        }
                    })
                    return
                }
                // A fail reply must carry a message, which is logged and then becomes the dialog
                // text.
                if (rd?.status == ReplyData.Status.fail) {
                    Log.e(showProduct.TAG, "deleteProduct return fail ${rd.message!!}")
                    showProduct.runOnUiThread(object : Runnable {
                        override fun run() {
                            val title = showProduct.resources.getString(R.string.program_error)
                            // rd is not reassigned after parsing, so this runnable still sees the
                            // failed reply when it runs.
                            val message = rd?.message!!
                            ShowDialog.newInstance(title, message, 0).show(showProduct.supportFragmentManager, "dialog")
                            showProduct.doing = false
                            showProduct.findViewById<TextView>(R.id.product_remove).text = showProduct.resources.getString(R.string.remove_button)
                        }
                    })
                    return
                }
                if (rd?.status == ReplyData.Status.success) {
                    showProduct.runOnUiThread(object : Runnable {
                        override fun run() {
                            // Needs showProduct.product to be non-null; the model is updated
                            // before finish() closes the activity.
                            showProduct.model.removeProduct(showProduct.product!!)
                            showProduct.doing = false
                            showProduct.findViewById<TextView>(R.id.product_remove).text = showProduct.resources.getString(R.string.remove_button)
                            showProduct.finish()
                        }
                    })
                } else {
                    // A reply with an unknown status, or a null reply, restores the button and
                    // leaves the screen open.
                    showProduct.runOnUiThread(object : Runnable {
                        override fun run() {
                            showProduct.doing = false
                            showProduct.findViewById<TextView>(R.id.product_remove).text = showProduct.resources.getString(R.string.remove_button)
                        }
                    })
                }
            }
        })
    }
}
