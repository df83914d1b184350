// Stand-in for firebase-dynamic-links-ktx (com.google.firebase.dynamiclinks.ktx), which no registry
// here serves: the Kotlin way into FirebaseDynamicLinks and DynamicLink.Builder.
package com.google.firebase.dynamiclinks.ktx

import android.net.Uri

import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()

fun FirebaseDynamicLinks.shortLinkAsync(suffix: Int, init: DynamicLink.Builder.() -> Unit): Task<ShortDynamicLink> {
    val builder = createDynamicLink()
    builder.init()
    return builder.buildShortDynamicLink(suffix)
}

/**
 * Each init block sets the public fields of the parameter object itself, where the library's init
 * block works on that object's Builder.
 */
fun DynamicLink.Builder.androidParameters(init: DynamicLink.AndroidParameters.() -> Unit) {
    val parameters = DynamicLink.AndroidParameters()
    parameters.init()
    setAndroidParameters(parameters)
}

fun DynamicLink.Builder.iosParameters(bundleId: String, init: DynamicLink.IosParameters.() -> Unit) {
    val parameters = DynamicLink.IosParameters(bundleId)
    parameters.init()
    setIosParameters(parameters)
}

fun DynamicLink.Builder.googleAnalyticsParameters(init: DynamicLink.GoogleAnalyticsParameters.() -> Unit) {
    val parameters = DynamicLink.GoogleAnalyticsParameters()
    parameters.init()
    setGoogleAnalyticsParameters(parameters)
}

fun DynamicLink.Builder.socialMetaTagParameters(init: DynamicLink.SocialMetaTagParameters.() -> Unit) {
    val parameters = DynamicLink.SocialMetaTagParameters()
    parameters.init()
    setSocialMetaTagParameters(parameters)
}

fun DynamicLink.Builder.itunesConnectAnalyticsParameters(init: DynamicLink.ItunesConnectAnalyticsParameters.() -> Unit) {
    val parameters = DynamicLink.ItunesConnectAnalyticsParameters()
    parameters.init()
    setItunesConnectAnalyticsParameters(parameters)
}

operator fun ShortDynamicLink.component1(): Uri? = shortLink

operator fun ShortDynamicLink.component2(): Uri? = previewLink
