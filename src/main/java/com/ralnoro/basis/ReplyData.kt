/*
 * Holds one reply's payload: a status, nullable slots for domain objects and lists, and a few
 * plain strings and numbers. A reply fills only the slots it needs and leaves the others null, so
 * readers must null-check each slot they use. No field is derived from another, and no method
 * links them.
 */
package com.ralnoro.basis

import com.ralnoro.myshop.domain.Address
import com.ralnoro.myshop.domain.Bonus
import com.ralnoro.myshop.domain.CatMain
import com.ralnoro.myshop.domain.Country
import com.ralnoro.myshop.domain.Coupon
import com.ralnoro.myshop.domain.Delivery
import com.ralnoro.myshop.domain.Order
import com.ralnoro.myshop.domain.OrderItem
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.domain.ProductLike
import com.ralnoro.myshop.domain.ProductModel
import com.ralnoro.myshop.domain.ProductQuestion
import com.ralnoro.myshop.domain.ProductView
import com.ralnoro.myshop.domain.Shop
import com.ralnoro.myshop.domain.ShopChat
import com.ralnoro.myshop.domain.ShopChatRoom
import com.ralnoro.myshop.domain.ShopLike
import com.ralnoro.myshop.domain.ShopUser
import com.ralnoro.myshop.domain.SysValue
import com.ralnoro.myshop.domain.User

class ReplyData {
    /**
     * The private setter means code outside this class can read the status but not assign it, and
     * nothing shown here assigns it. A null status therefore means no outcome was recorded, which
     * is distinct from fail.
     */
    var status: Status? = null
        private set

    /**
     * Both reviews and orderItems are arrays of OrderItem, so the field name, not the type, tells
     * which list a reply meant.
     */
    var reviews: Array<OrderItem>? = null
    var productLikes: Array<ProductLike>? = null
    var shopLikes: Array<ShopLike>? = null
    var orderItems: Array<OrderItem>? = null
    var orders: Array<Order>? = null
    var product: Product? = null
    var products: Array<Product>? = null
    var freebies: Array<Product>? = null
    var questions: Array<ProductQuestion>? = null
    var views: Array<ProductView>? = null
    var catMains: Array<CatMain>? = null
    var model: ProductModel? = null
    var productLike: ProductLike? = null
    var shopLike: ShopLike? = null
    var shop: Shop? = null
    var shops: Array<Shop>? = null
    var order: Order? = null
    /**
     * shoppingCart has the same type as order, and the two slots are filled independently.
     */
    var shoppingCart: Order? = null
    var addresses: Array<Address>? = null
    var address: Address? = null
    var deliveries: Array<Delivery>? = null
    var delivery: Delivery? = null
    var countries: Array<Country>? = null
    var country: Country? = null
    var sysValue: SysValue? = null
    var sysValues: Array<SysValue>? = null
    var bonuses: Array<Bonus>? = null
    var bonus: Bonus? = null

    var user: User? = null
    var shopUser: ShopUser? = null
    var chats: Array<ShopChat>? = null
    var chatRoom: ShopChatRoom? = null
    var rooms: Array<ShopChatRoom>? = null
    var coupons: Array<Coupon>? = null
    var myCoupons: Array<Coupon>? = null

    var coupon: Coupon? = null

    var whatever: String? = null
    var whatever2: String? = null
    var color: String? = null
    var cdn_url: String? = null

    var token: String? = null
    /**
     * myId is a nullable Int, so an unset id stays null rather than defaulting to zero.
     */
    var myId: Int? = null
    var chatPartnerName: String? = null
    var app_version: String? = null
    var alipay: String? = null

    /**
     * These four have private setters, so callers can read them but never assign them.
     */
    var code: String? = null
        private set
    var message: String? = null
        private set
    var accountName: String? = null
        private set
    var accountNumber: String? = null
        private set

    /**
     * The constants are lowercase, so any lookup by name, such as Status.valueOf, must get exactly
     * fail or success.
     */
    enum class Status {
        fail,
        success
    }
}
