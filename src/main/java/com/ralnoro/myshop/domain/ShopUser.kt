/*
 * Ties a User to a Shop with rights, keywords and money amounts, and @Parcelize makes it writable
 * to a Parcel.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import java.math.BigDecimal
import kotlinx.android.parcel.Parcelize

/**
 * Callers must pass rights and registerId, which have no defaults; balance and frozen start at
 * zero.
 */
@Parcelize
class ShopUser(
    var id:Int? = null,
    val user:User? = null,
    var date:String? = null,
    var rights:String?,
    var inviterId:Int? = null,
    var keywords:String? = null,
    var shop:Shop? = null,
    var balance: BigDecimal = BigDecimal.valueOf(0),
    var frozen: BigDecimal = BigDecimal.valueOf(0),
    var registerId:String?
):Parcelable
