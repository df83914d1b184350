package com.ralnoro.shopadmin

/**
 * Posted after a failed save; it leaves the screen unchanged.
 */
class SaveProductModelFailureRunnable() : Runnable {
    override fun run() {
        // Nothing to do on the UI thread
    }
}
