// Stand-in for firebase-dynamic-links (com.google.firebase.dynamiclinks), which no registry here
// serves: the deep link a dynamic link that opened the app carries.
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData internal constructor(val link: Uri?)
