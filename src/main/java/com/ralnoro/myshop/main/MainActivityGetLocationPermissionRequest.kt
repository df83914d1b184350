package com.ralnoro.myshop.main

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

/**
 * PermissionRequest implementation for [MainActivity.getLocation]. This class keeps a weak
 * reference to the activity and handles [proceed] and [cancel] methods based
 * on user interaction.
 */
internal class MainActivityGetLocationPermissionRequest(target: MainActivity) : PermissionRequest {

    /**
     * Held weakly so a pending rationale does not keep a finished activity alive. If the activity
     * is gone, proceed and cancel do nothing.
     */
    private val weakTarget: WeakReference<MainActivity> = WeakReference(target)

    override fun proceed() {
        weakTarget.get()?.run {
            ActivityCompat.requestPermissions(this, PERMISSION_GETLOCATION, REQUEST_GETLOCATION)
        }
    }

    override fun cancel() {
        weakTarget.get()?.run {
            onLocationDenied()
        }
    }
}
