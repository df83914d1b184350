// Stand-in for Baidu location (com.baidu.location), which no registry here serves: a located
// address. Fields that are not known stay null (no country when nothing is known).
package com.baidu.location

class BDLocation {
    var country: String? = null
    var countryCode: String? = null
    var city: String? = null
    var addrStr: String? = null
}
