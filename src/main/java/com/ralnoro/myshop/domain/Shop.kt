/*
 * Holds a shop's profile as a mutable, Parcelable object that Android components can pass to each
 * other. Every property is nullable and defaults to null, so an empty instance can be built and
 * filled in later.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Shop(
        var  id: Int? = null,
        var  version: Int? = null,
        var  userId: Int? = null,
        var  userVersion: Int? = null,
        var  mobile: String? = null,
        var  name: String? = null,
        var  intro: String? = null,
        var  shopApplication: String? = null,
        var  sellCountries: String? = null,
        var  stockCountries: String? = null,
        var  numOfSolds: Int? = null,
        var  numOfLikes: Int? = null,
        var  accountNumber: String? = null,
        var  accountName: String? = null,
        var  approved: Boolean? = null,
        var  export: Boolean? = null
) : Parcelable {

}
