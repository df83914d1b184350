// Stand-in for Baidu location (com.baidu.location), which no registry here serves: how a
// LocationClient locates. The stand-in has one source (the device's last known fix) and delivers
// once per start(), so the mode, kill-process, POI list, description and auto-notify settings are
// taken and change nothing; setIsNeedAddress decides whether the fix is turned into an address.
package com.baidu.location

class LocationClientOption {

    enum class LocationMode { Hight_Accuracy }

    internal var needAddress = false

    fun setLocationMode(mode: LocationMode) {}

    fun setIgnoreKillProcess(ignoreKillProcess: Boolean) {}

    fun setIsNeedAddress(isNeedAddress: Boolean) {
        needAddress = isNeedAddress
    }

    fun setIsNeedLocationPoiList(isNeedLocationPoiList: Boolean) {}

    fun setIsNeedLocationDescribe(isNeedLocationDescribe: Boolean) {}

    fun setOpenAutoNotifyMode(minTimeInterval: Int, minDistance: Int, notifyMode: Int) {}
}
