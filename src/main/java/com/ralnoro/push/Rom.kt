package com.ralnoro.push

import android.os.Build

/**
 * Tells the phone's ROM (which vendor push SDK fits) from the ROM's own system property, else from
 * Build.MANUFACTURER.
 */
object Rom {

    fun isMiui(): Boolean = hasProp("ro.miui.ui.version.name") || isMaker("xiaomi")

    fun isEmui(): Boolean = hasProp("ro.build.version.emui") || isMaker("huawei")

    fun isOppo(): Boolean = hasProp("ro.build.version.opporom") || isMaker("oppo")

    fun isVivo(): Boolean = hasProp("ro.vivo.os.version") || isMaker("vivo")

    private fun isMaker(name: String): Boolean = Build.MANUFACTURER?.lowercase()?.contains(name) == true

    // android.os.SystemProperties is hidden from the SDK, so it is called by reflection; any
    // failure counts as the property being absent.
    private fun hasProp(key: String): Boolean {
        return try {
            val get = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            !(get.invoke(null, key) as String?).isNullOrEmpty()
        } catch (e: Exception) {
            false
        }
    }
}
