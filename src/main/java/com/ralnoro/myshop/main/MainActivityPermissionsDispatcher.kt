/*
 * Routes MainActivity's call to getLocation through a runtime location-permission check.
 * getLocationWithPermissionCheck calls getLocation at once when both permissions are held;
 * otherwise it shows a rationale or asks the system. onRequestPermissionsResult finishes the flow
 * when the system answers. Both functions share the request code and permission array, so the
 * activity must forward its result callback here.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.ralnoro.myshop.main

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * Request code used by requestPermissions here and in
 * MainActivityGetLocationPermissionRequest.proceed; onRequestPermissionsResult ignores any result
 * carrying another code.
 */
internal const val REQUEST_GETLOCATION = 0

internal val PERMISSION_GETLOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Checks the permissions for [MainActivity.getLocation].
  */
fun MainActivity.getLocationWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETLOCATION)) {
            getLocation()
        } else {
            // When a rationale is due, the activity explains it, and the request object it gets
            // later either proceeds or cancels.
            if (PermissionUtils.shouldShowRequestPermissionRationale(this,
                            *PERMISSION_GETLOCATION)) {
                showRationaleForLocation(MainActivityGetLocationPermissionRequest(this))
            } else {
                ActivityCompat.requestPermissions(this, PERMISSION_GETLOCATION, REQUEST_GETLOCATION)
            }
        }
}

/**
 * Handles the grant result for [MainActivity.getLocation].
 *
 * This methods should be called from [Activity.onRequestPermissionsResult(Int, String[], int[])]
 * as soon as it is overridden in the targeting activity.
 */
fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_GETLOCATION -> {
            // Every entry in grantResults must be granted before getLocation runs.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                getLocation()
            } else {
                // If the user denied and the system no longer offers a rationale, this counts as
                // never-ask-again; if it still offers one, it is a plain denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this,
                                *PERMISSION_GETLOCATION)) {
                          onLocationNeverAskAgain()
                } else {
                    onLocationDenied()
                }
            }
        }
    }
}
