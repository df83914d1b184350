/*
 * Parcelable holder for a location's country, city, address and country code.
 */
package com.ralnoro.basis

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class MyLocation(
    var country: String?=null,
    var city: String?=null,
    var address:String?=null,

    var countryCode:String?=null, //国家代码，如：CN、HK
) : Parcelable
