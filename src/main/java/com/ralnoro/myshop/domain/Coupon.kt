package com.ralnoro.myshop.domain

import android.os.Parcelable
import java.math.BigDecimal
import kotlinx.android.parcel.Parcelize

/**
 * 优惠券
 */
@Parcelize
class Coupon(//此id对应 couponId(优惠券 的id)
        var id: Int? = null,
        var shopId: Int? = null,
        var shopName: String? = null,
        /**
         *不必须
         */
        var shopOwnerId: Int? = null,
        /**
         *不必须
         */
        var shopOwnerVersion: Int? = null,

        var name: String? = null,
        var value: BigDecimal? = null,//金额，或折扣
        var priceMin: BigDecimal? = null,//满减类型中的满
        var dateStart: String? = null,
        var dateEnd: String? = null,
        var memo: String? = null,
        var status: Status? = null,
        //商家对应得到的数量
        var quantityAll: Int? = null,
        var quantityLeft: Int? = null,
        var quantityUsed: Int? = null,
        var tag: String? = null,
        var newCustomerOnly: Boolean? = null,
        //类似 会员码 ，认证股东啥的
        var pickCode: String? = null
) : Parcelable {
    /** The code a user shares and picks the coupon by. */
    val code: String? get() = pickCode

    /**
     * Constant names are lower case, and enum lookup by name such as valueOf matches them exactly,
     * case included. Renaming a constant changes which strings map to it; status may also stay
     * null.
     */
    enum class Status {
        shop, unused, used, expired
    }
}
