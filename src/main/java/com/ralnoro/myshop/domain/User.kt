/*
 * Holds a user's account and contact details, made Parcelable by @Parcelize.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Only truename and sid have defaults, so callers pass every other field, even if null.
 */
@Parcelize
class User(
    var id:Int?,
    var version:Int?,
    var mobile:String?,
    var username:String?,
    var email:String?,
    var messenger:String?,
    var truename:String? = null,
    var sid:String? = null,
    var city: String?,
    var headPhoto:Boolean?,
    var hasPassword:Boolean?
):Parcelable
