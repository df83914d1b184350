// Stand-in for the shop server's API (not served here): the user's own lists: liked
// products and shops, view history, addresses, bonuses and withdrawal, coupons picked by code.
package server;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MineApi {

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop/getLikeProducts", MineApi::getLikeProducts);
        t.put("/shop/getLikeShops", MineApi::getLikeShops);
        t.put("/shop/getViewHistory", MineApi::getViewHistory);
        t.put("/shop/getMyAddresses", MineApi::getMyAddresses);
        t.put("/shop/newOrEditAddress", MineApi::newOrEditAddress);
        t.put("/shop/setAddressDefault", MineApi::setAddressDefault);
        t.put("/shop/removeAddress", MineApi::removeAddress);
        t.put("/shop/getMyBonuses", MineApi::getMyBonuses);
        t.put("/shop/withdrawBalance", MineApi::withdrawBalance);
        t.put("/shop2/pickCoupon", MineApi::pickCoupon);
    }

    /** The user's records, the latest first. */
    static <T> List<T> newestFirst(List<T> list) {
        Collections.reverse(list);
        return list;
    }

    // ---- likes and views

    static Api.Reply getLikeProducts(Api.Req q) {
        Integer id = q.login().user.id;
        return Api.Reply.ok().with("productLikes", newestFirst(Db.all(q.db.productLikes, l -> id.equals(l.userId))));
    }

    static Api.Reply getLikeShops(Api.Req q) {
        Integer id = q.login().user.id;
        return Api.Reply.ok().with("shopLikes", newestFirst(Db.all(q.db.shopLikes, l -> id.equals(l.userId))));
    }

    static Api.Reply getViewHistory(Api.Req q) {
        Integer id = q.login().user.id;
        return Api.Reply.ok().with("views", newestFirst(Db.all(q.db.views, v -> id.equals(v.userId))));
    }

    // ---- addresses: at most four a user, every reply carries the whole list

    static final int MAX_ADDRESSES = 4;

    static List<Db.Address> addresses(Api.Req q, Db.ShopUser su) {
        return Db.all(q.db.addresses, a -> su.user.id.equals(a.userId));
    }

    static Db.Address mine(Api.Req q, Db.ShopUser su, int id) {
        Db.Address a = Db.first(addresses(q, su), x -> x.id == id);
        if (a == null) throw new Api.Fail("wrong_parameters");
        return a;
    }

    static Api.Reply getMyAddresses(Api.Req q) {
        return Api.Reply.ok().with("addresses", addresses(q, q.login()));
    }

    /** id 0 adds an address, else edits the user's own; a default one takes the mark from the others. */
    static Api.Reply newOrEditAddress(Api.Req q) {
        Db.ShopUser su = q.login();
        String[] fields = {"name", "mobile", "country", "province", "city", "address"};
        for (String f : fields) if (q.get(f).isBlank()) throw new Api.Fail("all_fields_not_empty");
        int id = q.getInt("id");
        Db.Address a;
        if (id == 0) {
            if (addresses(q, su).size() >= MAX_ADDRESSES) throw new Api.Fail("too_many_addresses");
            a = new Db.Address();
            a.id = Db.nextId(q.db.addresses, x -> x.id);
            a.userId = su.user.id;
            q.db.addresses.add(a);
        } else {
            a = mine(q, su, id);
        }
        a.name = q.get("name").trim();
        a.mobile = q.get("mobile").trim();
        a.country = q.get("country").trim();
        a.province = q.get("province").trim();
        a.city = q.get("city").trim();
        a.address = q.get("address").trim();
        a.defaultUse = Boolean.parseBoolean(q.get("defaultUse"));
        if (a.defaultUse) for (Db.Address x : addresses(q, su)) x.defaultUse = x == a;
        return Api.Reply.ok().with("addresses", addresses(q, su)).with("user", su.user).with("shopUser", su);
    }

    static Api.Reply setAddressDefault(Api.Req q) {
        Db.ShopUser su = q.login();
        Db.Address a = mine(q, su, q.getInt("id"));
        for (Db.Address x : addresses(q, su)) x.defaultUse = x == a;
        return Api.Reply.ok().with("addresses", addresses(q, su));
    }

    static Api.Reply removeAddress(Api.Req q) {
        Db.ShopUser su = q.login();
        q.db.addresses.remove(mine(q, su, q.getInt("id")));
        return Api.Reply.ok().with("addresses", addresses(q, su));
    }

    // ---- bonuses: the whole balance is withdrawn and stays frozen until it is transferred

    /** GV.minWithdraw: the smallest balance that can be withdrawn. */
    static final BigDecimal MIN_WITHDRAW = new BigDecimal(100);

    static Api.Reply getMyBonuses(Api.Req q) {
        Db.ShopUser su = q.login();
        return Api.Reply.ok().with("bonuses", newestFirst(Db.all(q.db.bonuses, b -> su.id.equals(b.shopUserId))))
                .with("shopUser", su);
    }

    static Api.Reply withdrawBalance(Api.Req q) {
        Db.ShopUser su = q.login();
        if (su.frozen.signum() > 0) throw new Api.Fail("bonus_withdraw_frozen");
        if (su.balance.compareTo(MIN_WITHDRAW) < 0) throw new Api.Fail("bonus_withdraw_too_small");
        Db.Bonus b = new Db.Bonus();
        b.id = Db.nextId(q.db.bonuses, x -> x.id);
        b.shopUserId = su.id;
        b.value = su.balance.negate();
        b.business = "withdraw";
        b.date = Db.now();
        q.db.bonuses.add(b);
        su.frozen = su.balance;
        su.balance = BigDecimal.ZERO;
        return Api.Reply.ok().with("bonus", b);
    }

    // ---- coupons: a pick code is "<inviter's user id>-<rest>"

    /**
     * Gives the user a copy of the coupon with that pick code. A user without an inviter takes the
     * code's first part as theirs, sent back as myId.
     */
    static Api.Reply pickCoupon(Api.Req q) {
        Db.ShopUser su = q.login();
        String code = q.get("pickCode").trim();
        Db.Coupon c = Db.first(q.db.coupons, x -> code.equals(x.pickCode));
        if (c == null) throw new Api.Fail("coupon_not_found");
        if (Db.first(q.db.pickedCoupons, p -> p.userId.equals(su.user.id) && p.couponId.equals(c.id)) != null)
            throw new Api.Fail("coupon_picked_already");
        if (Db.today().compareTo(c.dateEnd) >= 0) throw new Api.Fail("coupon_expired");
        if (c.quantityLeft <= 0) throw new Api.Fail("coupon_sold_out");
        c.quantityLeft--;
        Db.PickedCoupon p = new Db.PickedCoupon();
        p.userId = su.user.id;
        p.couponId = c.id;
        p.status = "unused";
        q.db.pickedCoupons.add(p);
        Api.Reply r = Api.Reply.ok().with("coupon", q.db.myCoupon(p));
        Integer inviter = Integer.valueOf(code.split("-")[0]);
        if (su.inviterId == null && !inviter.equals(su.user.id) && q.db.shopUserById(inviter) != null) {
            su.inviterId = inviter;
            r.with("myId", inviter);
        }
        return r;
    }
}
