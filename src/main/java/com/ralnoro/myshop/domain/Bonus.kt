/*
 * Parcelable record of one bonus or fee entry, tagged with a Business kind. business is the only
 * required constructor argument; every other field is nullable with a null default.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import java.math.BigDecimal
import kotlinx.android.parcel.Parcelize

/**
 * value is a BigDecimal, so amounts keep exact decimal digits rather than binary floating point.
 */
@Parcelize
class Bonus(var  id:Int?=null,
            var shopUserId:Int?=null,
            var value: BigDecimal?=null,
            var business:Business,
            var note:String?=null,
            var userId:Int?=null,
            var userVersion:Int?=null,
            var productId: Int?=null,
            var orderItemId:Int?=null,
            var date:String?=null): Parcelable{

   enum class Business{
        inviter_bonus,
        seller_order_bonus,
        inviter_order_bonus,
        leader_order_bonus,
        revoke_bonus,
        customer_fee,                 //顾客支付快递费
        return_fee,                  //退还顾客快递费
       cancel_order,               //顾客未等比提货
       later_deliver,             //顾客滞后提货
       withdraw,                 //提现
       spend                    //消费
    }


}
