package com.ralnoro.myshop.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One room per pair of users. room is "<lowId>-<highId>" (the two user ids sorted numerically),
 * each side has its own unread counter, and both counters start at 0.
 */
@Parcelize
class ShopChatRoom(
        var room: String? = null,
        var fromUserId: Int? = null,
        var fromUserName: String? = null,
        var toUserId: Int? = null,
        var toUserName: String? = null,
        var topic: String? = null,
        var productId: Int? = null,
        var message: String? = null, // 最后一条消息
        var date: String? = null,
        var newMessagesForLowId: Int? = 0,
        var newMessagesForHighId: Int? = 0
) : Parcelable {

}
