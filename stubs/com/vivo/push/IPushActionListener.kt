// Stand-in for Vivo push (com.vivo.push), which no registry here serves: the result of a PushClient
// action (state 0 is success).
package com.vivo.push

interface IPushActionListener {
    fun onStateChanged(state: Int)
}
