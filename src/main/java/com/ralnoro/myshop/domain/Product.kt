package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.math.BigDecimal

/**
 * Parcelize writes every constructor property to the Parcel, so the nested and array element types
 * must also be parcelable. Every field has a default, allowing a no-argument instance; only export
 * starts false instead of null. Not a data class, so equality is by reference.
 */
@Parcelize
class Product (
        var id: Int? = null, // 产品ID
        var shopId: Int? = null, // 店铺ID
        var shopName: String? = null,
        var userId: Int? = null, // 用户ID(商家)
        var name: String? = null, // 产品名称
        var catMain: CatMain? = null, // 主类别
        var catSub: CatSub? = null, // 子类别
        var tags: String? = null, // 标签
        var intro: String? = null, // 介绍
        var brand: String? = null, // 品牌
        var priceSlogan: String? = null, // 售价说明
        var buySlogan: String? = null, // 购买说明
        var lowestPrice: BigDecimal? = null, // 最低价格
        var date: String? = null, // 添加日期
        var online: Boolean? = null, // 是否上架(false下架/true上架)
        var numOfSolds: Int? = null, // 销售数量
        var numOfLikes: Int?= null, // 喜欢数量
        var score: Float? = null, // 产品评分
        var models: Array<ProductModel>? = null,  // 产品模型
        var questions: Array<ProductQuestion>? = null,  // 常见问题
        var reviews: Array<OrderItem>? = null,  // 评价
        var coupons: Array<Coupon>? = null,  // 关联优惠券
        var options: String? = null,
        var maxCanBuy: Int? = null, // 限购数量
        var sellCountries: String? = null, // 面向的国家
        var advFee: BigDecimal? = null, //广告费
        var adminNote: String? = null, // 管理员备注
        var export: Boolean? = false,
        var pvs: String? = null
): Parcelable {
    /** The photo version: the first '-' part of pvs. */
    val version: String? get() = pvs?.split('-')?.first()

    /** The reply of /shop/getProductWithRelates, read through MyKotlinHelper.getMoshi(). */
    class ProductAndRelates(var successful: Int? = null, var message: String? = null, var payload: Payload = Payload())

    class Payload(var products: Array<Product> = emptyArray())
}
