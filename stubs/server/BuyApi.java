// Stand-in for the shop server's API (not served here): buying: the cart saved and paid,
// the buyer's order items, their status, rating and delivery.
package server;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

class BuyApi {

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop/saveShoppingCartV2", BuyApi::saveShoppingCartV2);
        t.put("/shop/payShoppingCart", BuyApi::payShoppingCart);
        t.put("/shop/rateOrderItem", BuyApi::rateOrderItem);
    }

    /** GV.enroll_product_id of the China and of the oversea server: paying for it approves the payer's shop. */
    static final List<Integer> ENROLL_PRODUCT_IDS = List.of(465, 853);

    // ---- cart

    /** The app's cart (orderString, an Order in JSON) replaces the user's cart: its items, address and total. */
    static Api.Reply saveShoppingCartV2(Api.Req q) {
        Db.ShopUser su = q.login();
        Db.Order sent = Db.GSON.fromJson(q.get("orderString"), Db.Order.class);
        Db.Order cart = q.db.cart(su);
        if (sent.id != null && !sent.id.equals(cart.id)) throw new Api.Fail("wrong_parameters");
        int id = Db.nextId(q.db.orderItems(), x -> x.id);
        for (Db.OrderItem oi : sent.items) {
            oi.id = id++;
            oi.orderId = cart.id;
            oi.userId = su.user.id;
            oi.status = "cart";
        }
        cart.items = sent.items;
        cart.address = sent.address;
        cart.total = sent.total;
        cart.currency = sent.currency;
        return Api.Reply.ok();
    }

    /** The cart moves on to deliver, unpaid until the shop has checked the payment; the user gets a new cart. */
    static Api.Reply payShoppingCart(Api.Req q) {
        Db.ShopUser su = q.login();
        Db.Order o = q.db.cart(su);
        if (o.id != q.getInt("shoppingCardId")) throw new Api.Fail("wrong_parameters");
        if (o.items.isEmpty()) throw new Api.Fail("your_cart_empty");
        Db.Address a = o.address;
        if (a.name == null || a.name.isBlank() || a.address == null || a.address.isBlank()) throw new Api.Fail("address_required");
        o.status = "deliver";
        o.paid = false;
        o.payMethod = q.get("payMethod");
        o.date = Db.now();
        for (Db.OrderItem oi : o.items) {
            oi.status = "deliver";
            oi.payMethod = o.payMethod;
            oi.paid = BigDecimal.ZERO;
            oi.date = o.date;
            oi.address = a.name + " " + a.mobile + " " + a.country + a.province + a.city + a.address;
            oi.userVersion = su.user.version;
            oi.shopsUsersVersion = q.db.shopUserById(oi.shopsUsersId).user.version;
            if (ENROLL_PRODUCT_IDS.contains(oi.productId) && su.shop != null) su.shop.approved = true;
        }
        return Api.Reply.ok().with("shoppingCart", q.db.cart(su)).with("order", o);
    }

    // ---- orders as buyer: their list, status and delivery are served by OwnerApi

    /** One of the user's items as buyer. */
    static Db.OrderItem bought(Api.Req q, Db.ShopUser su) {
        int id = q.getInt("orderItemId");
        Db.OrderItem oi = Db.first(q.db.orderItems(), x -> x.id == id);
        if (oi == null) throw new Api.Fail("wrong_parameters");
        if (!su.user.id.equals(oi.userId)) throw new Api.Fail("no_right");
        return oi;
    }

    /** The buyer's score and comment on a received item; both are required, and the item is complete. */
    static Api.Reply rateOrderItem(Api.Req q) {
        Db.OrderItem oi = bought(q, q.login());
        if (!"rate".equals(oi.status)) throw new Api.Fail("no_right");
        float score = Float.parseFloat(q.get("score"));
        String comment = q.get("comment").trim();
        if (score <= 0 || comment.isEmpty()) throw new Api.Fail("score_and_comment_required");
        oi.firstScore = score;
        oi.firstComment = comment;
        oi.status = "complete";
        return Api.Reply.ok();
    }
}
