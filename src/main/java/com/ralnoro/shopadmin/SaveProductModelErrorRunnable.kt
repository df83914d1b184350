/*
 * Shows the server's fail message as a long toast. It must run on the UI thread and needs both rd
 * and its message to be non-null.
 */
package com.ralnoro.shopadmin

import android.widget.Toast
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName

class SaveProductModelErrorRunnable(val owner: NewOrEditModel, val rd: ReplyData?) : Runnable {
    override fun run() {
        Toast.makeText(
            owner,
            owner.getStringByName(rd!!.message!!),
            Toast.LENGTH_LONG
        ).show()
    }
}
