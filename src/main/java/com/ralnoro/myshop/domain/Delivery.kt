/*
 * Package record passed between Android components through Parcelize, whose sites array holds the
 * DeliverySite stops; every field is nullable and defaults to null.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Delivery(
        var id: Int? = null,
        var number: String? = null,//包裹编号
        var date: String? = null,//订单状态为定点接收，代表送达时间
        var status: Status? = null,
        //订单类型处于配送中时:站点列表
        var sites: Array<DeliverySite>? = null
) : Parcelable {
    enum class Status {
        pack, deliver, finish
    }

    /**
     * 返回number，为null时返回空字符串
     */
    override fun toString(): String = number ?: ""
}
