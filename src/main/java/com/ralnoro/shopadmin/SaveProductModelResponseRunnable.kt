package com.ralnoro.shopadmin

/**
 * Posted on a save response; it leaves the screen unchanged.
 */
class SaveProductModelResponseRunnable() : Runnable {

    override fun run() {
        // Nothing to do on the UI thread
    }
}
