// Stand-in for the shop server's shop-owner endpoints (not served here): the shop's coupons and the
// general invite coupon; the orders a shop received, their delivery and tracking.
package server;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class OwnerApi {

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop/getShopCoupons", OwnerApi::getShopCoupons);
        t.put("/shop/newOrEditCoupon", OwnerApi::newOrEditCoupon);
        t.put("/shop/removeCoupon", OwnerApi::removeCoupon);
        t.put("/shop2/getGeneralInviteCoupon", OwnerApi::getGeneralInviteCoupon);
        t.put("/shop2/getOrderItems", OwnerApi::getOrderItems);
        t.put("/shop2/setOrderItemStatus", OwnerApi::setOrderItemStatus);
        t.put("/shop2/refundThroughAliPay", OwnerApi::refundThroughAliPay);
        t.put("/shop/getDelivery", OwnerApi::getDelivery);
        t.put("/shop/getDeliveries", OwnerApi::getDeliveries);
        t.put("/shop/saveDelivery", OwnerApi::saveDelivery);
        t.put("/shop/newOrEditDeliverySite", OwnerApi::newOrEditDeliverySite);
        t.put("/shop/removeDeliverySite", OwnerApi::removeDeliverySite);
    }

    /** The user's shop; a user without an approved shop has no right. */
    static Db.Shop approvedShop(Db.ShopUser su) {
        if (su.shop == null || !Boolean.TRUE.equals(su.shop.approved)) throw new Api.Fail("no_right");
        return su.shop;
    }

    // ---- coupons: a pick code is "<owner's user id>-<rest>"

    static String newPickCode(Api.Req q, Integer userId) {
        String code = userId + "-" + UUID.randomUUID().toString().substring(0, 4).toUpperCase();
        return Db.first(q.db.coupons, c -> code.equals(c.pickCode)) == null ? code : newPickCode(q, userId);
    }

    /** The coupons the user hands out: their shop's and their general invite coupon. */
    static Api.Reply getShopCoupons(Api.Req q) {
        Integer id = q.login().user.id;
        return Api.Reply.ok().with("coupons", Db.all(q.db.coupons, c -> id.equals(c.shopOwnerId)));
    }

    /** couponId 0 adds a coupon to the approved shop, else edits its own; quantity is added to both counts. */
    static Api.Reply newOrEditCoupon(Api.Req q) {
        Db.ShopUser su = q.login();
        Db.Shop shop = approvedShop(su);
        String name = q.get("name").trim();
        BigDecimal value, priceMin;
        int quantity;
        try {
            value = new BigDecimal(q.get("value"));
            priceMin = new BigDecimal(q.get("priceMin"));
            quantity = Integer.parseInt(q.get("quantity"));
        } catch (NumberFormatException e) {
            throw new Api.Fail("please_enter_correct_price_or_amount");
        }
        if (name.isEmpty()) throw new Api.Fail("all_fields_not_empty");
        if (value.signum() <= 0 || value.compareTo(priceMin) > 0 || quantity < 0)
            throw new Api.Fail("please_enter_correct_price_or_amount");
        String dateStart = day(q.get("dateStart")), dateEnd = day(q.get("dateEnd"));
        if (dateStart.compareTo(dateEnd) >= 0) throw new Api.Fail("coupon_dates_wrong");
        int id = q.getInt("couponId");
        Db.Coupon c;
        if (id == 0) {
            c = new Db.Coupon();
            c.id = Db.nextId(q.db.coupons, x -> x.id);
            c.shopId = shop.id;
            c.shopName = shop.name;
            c.shopOwnerId = su.user.id;
            c.shopOwnerVersion = su.user.version;
            c.status = "shop";
            c.quantityAll = c.quantityLeft = c.quantityUsed = 0;
            c.pickCode = newPickCode(q, su.user.id);
            q.db.coupons.add(c);
        } else {
            c = Db.first(q.db.coupons, x -> x.id == id && shop.id.equals(x.shopId));
            if (c == null) throw new Api.Fail("no_right");
        }
        c.name = name;
        c.value = value;
        c.priceMin = priceMin;
        c.dateStart = dateStart;
        c.dateEnd = dateEnd;
        c.memo = q.get("memo").trim();
        c.tag = q.get("tag").trim();
        c.newCustomerOnly = Boolean.parseBoolean(q.get("newCustomerOnly"));
        c.quantityAll += quantity;
        c.quantityLeft += quantity;
        return Api.Reply.ok().with("coupon", c);
    }

    /** A yyyy-MM-dd date as typed; anything else fails. */
    static String day(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            return f.format(f.parse(s.trim()));
        } catch (ParseException e) {
            throw new Api.Fail("coupon_dates_wrong");
        }
    }

    /** Removes the shop's own coupon; one that users have picked stays in their hands and is kept. */
    static Api.Reply removeCoupon(Api.Req q) {
        Db.ShopUser su = q.login();
        int id = q.getInt("couponId");
        Db.Coupon c = Db.first(q.db.coupons, x -> x.id == id && su.user.id.equals(x.shopOwnerId));
        if (c == null) throw new Api.Fail("no_right");
        if (Db.first(q.db.pickedCoupons, p -> p.couponId == id) != null) throw new Api.Fail("coupon_picked_cannot_remove");
        q.db.coupons.remove(c);
        return Api.Reply.ok();
    }

    /** The user's copy of the general invite coupon, made on the first call; it belongs to no shop. */
    static Api.Reply getGeneralInviteCoupon(Api.Req q) {
        Db.ShopUser su = q.login();
        String code = su.user.id + q.db.generalInviteCoupon.pickCode.substring(q.db.generalInviteCoupon.pickCode.indexOf('-'));
        Db.Coupon c = Db.first(q.db.coupons, x -> code.equals(x.pickCode));
        if (c == null) {
            c = Db.GSON.fromJson(Db.GSON.toJson(q.db.generalInviteCoupon), Db.Coupon.class);
            c.id = Db.nextId(q.db.coupons, x -> x.id);
            c.shopOwnerId = su.user.id;
            c.shopOwnerVersion = su.user.version;
            c.pickCode = code;
            q.db.coupons.add(c);
        }
        return Api.Reply.ok().with("coupon", c);
    }

    // ---- orders: type buyer lists the items the user bought, type shop those their shop sold

    static Api.Reply getOrderItems(Api.Req q) {
        Integer id = q.login().user.id;
        boolean shop = q.get("type").equals("shop");
        List<Db.OrderItem> items = Db.all(q.db.orderItems(), oi -> id.equals(shop ? oi.shopsUsersId : oi.userId));
        return Api.Reply.ok().with("orderItems", MineApi.newestFirst(items));
    }

    static Db.OrderItem orderItem(Api.Req q, int id) {
        Db.OrderItem oi = Db.first(q.db.orderItems(), x -> x.id == id);
        if (oi == null) throw new Api.Fail("wrong_parameters");
        return oi;
    }

    /**
     * The shop delivers (deliver → pick, with a number: the item joins the shop's delivery of that
     * number), adjusts the price (status unchanged) or cancels; the buyer cancels an unpaid item or
     * confirms receipt (pick → rate). A paid Alipay item is refunded before it is cancelled.
     */
    static Api.Reply setOrderItemStatus(Api.Req q) {
        Db.ShopUser su = q.login();
        Db.OrderItem oi = orderItem(q, q.getInt("orderItemId"));
        boolean shop = su.user.id.equals(oi.shopsUsersId), buyer = su.user.id.equals(oi.userId);
        String status = q.get("status"), number = q.get("deliveryNumber").trim(), adjust = q.get("adjust").trim();
        if (!adjust.isEmpty() && shop && status.equals(oi.status)) {
            BigDecimal a;
            try {
                a = new BigDecimal(adjust);
            } catch (NumberFormatException e) {
                throw new Api.Fail("please_enter_correct_price_or_amount");
            }
            oi.total = oi.total.subtract(oi.adjust == null ? BigDecimal.ZERO : oi.adjust).add(a);
            oi.adjust = a;
            Db.Order o = q.db.order(oi.orderId);
            o.total = o.items.stream().map(x -> x.total).reduce(BigDecimal.ZERO, BigDecimal::add);
        } else if (status.equals("pick") && shop && oi.status.equals("deliver")) {
            if (number.isEmpty()) throw new Api.Fail("delivery_number_empty");
            oi.deliveryNumber = number;
            if (q.db.deliveryOf(oi) == null) {
                Db.Delivery d = new Db.Delivery();
                d.id = Db.nextId(q.db.deliveries, x -> x.id);
                d.shopId = oi.shopId;
                d.number = number;
                d.date = Db.now();
                d.status = "deliver";
                q.db.deliveries.add(d);
            }
        } else if (status.equals("cancel") && (shop || buyer && oi.paid.signum() == 0)
                && !List.of("complete", "cancel").contains(oi.status)) {
            if ("alipay".equals(oi.payMethod) && oi.paid.signum() > 0) throw new Api.Fail("refund_first");
        } else if (!(status.equals("rate") && buyer && oi.status.equals("pick"))) {
            throw new Api.Fail("no_right");
        }
        oi.status = status;
        return Api.Reply.ok();
    }

    /** The shop pays back through Alipay up to what the buyer paid for the item. */
    static Api.Reply refundThroughAliPay(Api.Req q) {
        Db.ShopUser su = q.login();
        Db.OrderItem oi = orderItem(q, q.getInt("itemId"));
        if (!su.user.id.equals(oi.shopsUsersId) || !oi.orderId.equals(q.getInt("orderId")) || !"alipay".equals(oi.payMethod))
            throw new Api.Fail("no_right");
        BigDecimal amount;
        try {
            amount = new BigDecimal(q.get("amount"));
        } catch (NumberFormatException e) {
            throw new Api.Fail("wrong_parameters");
        }
        if (amount.signum() <= 0 || amount.compareTo(oi.paid) > 0) throw new Api.Fail("refund_amount_wrong");
        oi.paid = oi.paid.subtract(amount);
        return Api.Reply.ok();
    }

    // ---- deliveries

    /** The delivery of an order item, for its buyer or its shop, with the order's address. */
    static Api.Reply getDelivery(Api.Req q) {
        Db.ShopUser su = q.login();
        Db.OrderItem oi = orderItem(q, q.getInt("orderItemId"));
        if (!su.user.id.equals(oi.shopsUsersId) && !su.user.id.equals(oi.userId)) throw new Api.Fail("no_right");
        Db.Delivery d = q.db.deliveryOf(oi);
        if (d == null) throw new Api.Fail("delivery_not_found");
        return Api.Reply.ok().with("delivery", d).with("address", q.db.order(oi.orderId).address);
    }

    /** The shop's deliveries, the latest first; an empty status means all. */
    static Api.Reply getDeliveries(Api.Req q) {
        Db.Shop shop = approvedShop(q.login());
        String status = q.get("status");
        return Api.Reply.ok().with("deliveries", MineApi.newestFirst(Db.all(q.db.deliveries,
                d -> d.shopId.equals(shop.id) && (status.isEmpty() || status.equals(d.status)))));
    }

    static Db.Delivery myDelivery(Api.Req q, int id) {
        Db.Shop shop = approvedShop(q.login());
        Db.Delivery d = Db.first(q.db.deliveries, x -> x.id == id && x.shopId.equals(shop.id));
        if (d == null) throw new Api.Fail("no_right");
        return d;
    }

    /** A new number for the delivery; its order items take it too. */
    static Api.Reply saveDelivery(Api.Req q) {
        Db.Delivery d = myDelivery(q, q.getInt("deliveryId"));
        String number = q.get("number").trim();
        if (number.isEmpty()) throw new Api.Fail("delivery_number_empty");
        for (Db.OrderItem oi : q.db.orderItems()) if (q.db.deliveryOf(oi) == d) oi.deliveryNumber = number;
        d.number = number;
        return Api.Reply.ok().with("delivery", d);
    }

    /** siteId 0 adds a stop to the delivery, else edits one of its stops; the date comes as y-M-d. */
    static Api.Reply newOrEditDeliverySite(Api.Req q) {
        Db.Delivery d = myDelivery(q, q.getInt("deliveryId"));
        String name = q.get("name").trim(), status = q.get("status");
        if (name.isEmpty()) throw new Api.Fail("all_fields_not_empty");
        if (!List.of("estimate", "arrived").contains(status)) throw new Api.Fail("wrong_parameters");
        String date;
        try {
            date = new SimpleDateFormat(Db.DATE_FORMAT).format(new SimpleDateFormat("yyyy-M-d").parse(q.get("date")));
        } catch (ParseException e) {
            throw new Api.Fail("wrong_parameters");
        }
        int id = q.getInt("siteId");
        Db.DeliverySite s;
        if (id == 0) {
            s = new Db.DeliverySite();
            s.id = 1 + q.db.deliveries.stream().flatMap(x -> x.sites.stream()).mapToInt(x -> x.id).max().orElse(0);
            d.sites.add(s);
        } else {
            s = Db.first(d.sites, x -> x.id == id);
            if (s == null) throw new Api.Fail("wrong_parameters");
        }
        s.name = name;
        s.date = date;
        s.status = status;
        return Api.Reply.ok().with("delivery", d);
    }

    static Api.Reply removeDeliverySite(Api.Req q) {
        Db.Shop shop = approvedShop(q.login());
        int id = q.getInt("siteId");
        Db.Delivery d = Db.first(q.db.deliveries, x -> x.shopId.equals(shop.id) && x.sites.removeIf(s -> s.id == id));
        if (d == null) throw new Api.Fail("wrong_parameters");
        return Api.Reply.ok().with("delivery", d);
    }
}
