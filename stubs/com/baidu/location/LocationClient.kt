// Stand-in for Baidu location (com.baidu.location), which no registry here serves: with no Baidu
// service behind it, start() delivers to the registered listeners, later on the main looper, what
// Android's LocationManager last knows, turned into an address by android.location.Geocoder when
// the option asks for one, with Baidu's country code: "0" for China, else the ISO code. When nothing
// is known the BDLocation has no country.
package com.baidu.location

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

import java.io.IOException
import java.util.Locale

class LocationClient(private val context: Context) {

    private val listeners = ArrayList<BDAbstractLocationListener>()
    private var option = LocationClientOption()
    private var started = false

    fun registerLocationListener(listener: BDAbstractLocationListener?) {
        if (listener != null) {
            listeners.add(listener)
        }
    }

    fun setLocOption(option: LocationClientOption) {
        this.option = option
    }

    fun start() {
        started = true
        Handler(Looper.getMainLooper()).post {
            if (started) {
                val location = locate()
                for (listener in ArrayList(listeners)) {
                    listener.onReceiveLocation(location)
                }
            }
        }
    }

    fun stop() {
        started = false
    }

    private fun locate(): BDLocation {
        val location = BDLocation()
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var last: Location? = null
        for (provider in manager.getProviders(true)) {
            val fix = try {
                manager.getLastKnownLocation(provider)
            } catch (e: SecurityException) {
                null
            }
            if (fix != null && (last == null || fix.time > last.time)) {
                last = fix
            }
        }
        if (last == null || !option.needAddress || !Geocoder.isPresent()) {
            return location
        }
        val address = try {
            Geocoder(context, Locale.getDefault()).getFromLocation(last.latitude, last.longitude, 1)?.firstOrNull()
        } catch (e: IOException) {
            null
        } ?: return location
        location.country = address.countryName
        location.countryCode = if (address.countryCode == "CN") "0" else address.countryCode
        location.city = address.locality
        location.addrStr = address.getAddressLine(0)
        return location
    }
}
