// Stand-in for Huawei HMS (com.huawei.hms.common), which no registry here serves: the failure of an
// HMS call.
package com.huawei.hms.common

class ApiException(message: String) : Exception(message)
