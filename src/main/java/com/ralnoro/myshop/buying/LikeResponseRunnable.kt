/*
 * Runnable that shows, as a long toast on the ShowProduct activity, the string that
 * getStringByName finds for a reply's message.
 */
package com.ralnoro.myshop.buying

import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import kotlin.jvm.internal.Ref

class LikeResponseRunnable(private val showProduct: ShowProduct, private val rd: Ref.ObjectRef<ReplyData?>): Runnable {
    override fun run() {
        // The holder is read when run executes, not at construction, so it must hold a reply with
        // a non-null message by then.
        val message = showProduct.getStringByName(rd.element!!.message!!)
        Toast.makeText(showProduct, message, Toast.LENGTH_LONG).show()
    }
}
