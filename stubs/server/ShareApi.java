// Stand-in for the shop server's sharing and product removal endpoints (not served here): shares of a
// product, the coupon a user shares under their own pick code, codes tied to products, removing a
// product and pushing one up the feed.
package server;

import java.util.Map;

class ShareApi {

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop2/addProductShared", ShareApi::addProductShared);
        t.put("/shop2/createProductCoupon", ShareApi::createProductCoupon);
        t.put("/shop2/addProductCoupon", ShareApi::addProductCoupon);
        t.put("/shop/removeProduct", ShareApi::removeProduct);
        t.put("/shop2/pushProductUp", ShareApi::pushProductUp);
    }

    /** Records a share of the product, by the user of the token when there is one. */
    static Api.Reply addProductShared(Api.Req q) {
        Db.Product p = BrowseApi.product(q);
        Db.ShopUser su = q.user();
        Db.ProductShare s = new Db.ProductShare();
        s.productId = p.id;
        s.userId = su == null ? null : su.user.id;
        s.date = Db.now();
        q.db.shares.add(s);
        return Api.Reply.ok();
    }

    /**
     * The user's coupon of the shop, to share: the shop's coupon under the pick code
     * "<user id>-<rest of the shop's code>", made as a copy of it the first time.
     */
    static Api.Reply createProductCoupon(Api.Req q) {
        Db.ShopUser su = q.login();
        int shopId = q.getInt("shopId");
        BrowseApi.product(q);
        Db.Coupon shop = Db.first(q.db.coupons, c -> Integer.valueOf(shopId).equals(c.shopId) && "shop".equals(c.status)
                && c.pickCode.startsWith(c.shopOwnerId + "-") && Db.today().compareTo(c.dateEnd) < 0 && c.quantityLeft > 0);
        if (shop == null) throw new Api.Fail("coupon_not_found");
        String code = su.user.id + shop.pickCode.substring(shop.pickCode.indexOf('-'));
        Db.Coupon mine = Db.first(q.db.coupons, c -> code.equals(c.pickCode));
        if (mine == null) {
            mine = Db.GSON.fromJson(Db.GSON.toJson(shop), Db.Coupon.class);
            mine.id = Db.nextId(q.db.coupons, c -> c.id);
            mine.pickCode = code;
            q.db.coupons.add(mine);
        }
        return Api.Reply.ok().with("coupon", mine);
    }

    /** Ties a coupon of the product's shop, by its code, to the product. */
    static Api.Reply addProductCoupon(Api.Req q) {
        Db.ShopUser su = q.login();
        Db.Product p = BrowseApi.product(q);
        String code = q.get("code").trim();
        Db.Coupon c = Db.first(q.db.coupons, x -> code.equals(x.pickCode) && p.shopId.equals(x.shopId));
        if (c == null) throw new Api.Fail("coupon_not_found");
        if (Db.first(q.db.productCoupons, x -> x.productId.equals(p.id) && x.couponId.equals(c.id)) == null) {
            Db.ProductCoupon pc = new Db.ProductCoupon();
            pc.productId = p.id;
            pc.couponId = c.id;
            pc.userId = su.user.id;
            q.db.productCoupons.add(pc);
        }
        return Api.Reply.ok();
    }

    /** Removes the product (its owner with the delete right, or audit); answers the text "ok", else the failure's name. */
    static Api.Reply removeProduct(Api.Req q) {
        try {
            Db.ShopUser su = q.login();
            Db.Product p = BrowseApi.product(q);
            if (!su.hasRight("audit") && !(p.userId.equals(su.user.id) && su.hasRight("delete"))) throw new Api.Fail("no_right");
            q.db.products.remove(p);
            return new Api.Text("ok");
        } catch (Api.Fail f) {
            return new Api.Text(f.getMessage());
        }
    }

    /** Makes the product the newest, so it comes first among equals and in the freebies (admin). */
    static Api.Reply pushProductUp(Api.Req q) {
        q.right("admin");
        BrowseApi.product(q).date = Db.now();
        return Api.Reply.ok();
    }
}
