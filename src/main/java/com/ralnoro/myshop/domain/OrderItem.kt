package com.ralnoro.myshop.domain

import android.os.Parcelable
import java.math.BigDecimal
import java.util.Date
import kotlinx.android.parcel.Parcelize

/**
 * 订单中的一行（一个产品型号）。Gson reads it from the server by these field names; every field
 * defaults to null, so OrderItem() is an empty cart line. date is read with the "yyyy-MM-dd HH:mm"
 * pattern every caller's Gson sets.
 */
@Parcelize
class OrderItem(
        var id: Int? = null,
        var orderId: Int? = null,
        var userId: Int? = null, // 买家
        var userVersion: Int? = null,
        var shopUserName: String? = null, // 买家名
        var shopsUsersId: Int? = null, // 卖家(店主)
        var shopsUsersVersion: Int? = null,
        var shopId: Int? = null,
        var shopName: String? = null,
        var productId: Int? = null,
        var productName: String? = null,
        var productMaxCanBuy: Int? = null,
        var model: ProductModel? = null,
        var modelName: String? = null,
        var modelOption: String? = null,
        var quantity: Int? = null,
        var price: BigDecimal? = null,
        var coupon: Coupon? = null,
        var couponValue: BigDecimal? = null,
        var adjust: BigDecimal? = null, // 店家调价
        var total: BigDecimal? = null,
        var currency: String? = null,
        var paid: BigDecimal? = null, // 已付金额
        var payMethod: String? = null,
        var address: String? = null, // 收货地址(文本)
        var deliveryNumber: String? = null, // 快递单号
        var date: Date? = null,
        var status: Status? = null,
        var firstScore: Float? = null,
        var secondScore: Float? = null,
        var firstComment: String? = null,
        var helperInfo: String? = null // 代下单人，仅管理员可见
) : Parcelable {

    /**
     * Constant names are the status values on the wire (NetCall sends status.name()) and the tags
     * of MyOrder's menu: cart → deliver → pick → rate → complete, or cancel.
     */
    enum class Status {
        cart, deliver, pick, rate, complete, cancel
    }
}
