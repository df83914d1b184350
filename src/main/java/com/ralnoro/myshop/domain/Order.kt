/*
 * Models one shop order with every field nullable and mutable, and makes it Parcelable so it can
 * be passed between Android components.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import java.math.BigDecimal
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parceling code from the constructor properties only, and each of them
 * defaults to null.
 */
@Parcelize
class Order (
        var id: Int? = null,
        var userId: Int? = null,
        var shopUserName: String? = null,
        var coupon: Coupon? = null,
        var address: Address? = null,
        var total: BigDecimal? = null,
        var currency: String? = null,
        var date: String? = null,
        var status: Status? = null,
        var paid: Boolean? = null,
        var payMethod: String? = null,
        var items: Array<OrderItem> ? = null
        ): Parcelable
{
        enum class Status
        {
                cart, deliver, complete
        }
}
