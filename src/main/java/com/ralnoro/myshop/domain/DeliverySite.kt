/*
 * Single stop in a Delivery's sites array, made parcelable through Parcelize, with every field
 * nullable and defaulting to null.
 */
package com.ralnoro.myshop.domain

import android.os.Parcelable
import java.util.Date
import kotlinx.android.parcel.Parcelize

/**
 * 每一个订单 配送站点
 */
@Parcelize
class DeliverySite(
        var id: Int? = null,
        var name: String? = null,//配送人
        var date: Date? = null,
        var phone: String? = null,
        var note: String? = null,//配送备注
        var status: Status? = null
) : Parcelable {
    enum class Status {
        estimate, arrived
    }
}
