// Stand-in for Baidu location (com.baidu.location), which no registry here serves: receives what a
// LocationClient located.
package com.baidu.location

abstract class BDAbstractLocationListener {
    abstract fun onReceiveLocation(location: BDLocation)
}
