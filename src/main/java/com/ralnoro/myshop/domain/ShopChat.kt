/*
 * Holds one message between two users as a Parcelable object, optionally tied to a product, shop
 * or order item, with every property defaulting to null.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class ShopChat(
        var id: Int? = null,
        var fromUserId: Int? = null,
        var fromUserVersion: Int? = null,
        var toUserId: Int? = null,
        var toUserVersion: Int? = null,
        var message: String? = null,
        var date: String? = null,
        var productId: Int? = null,
        var shopId: Int? = null,
        var orderItemId: Int? = null
) : Parcelable {

}
