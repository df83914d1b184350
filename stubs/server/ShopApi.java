// Stand-in for the shop server's shop-owner endpoints (not served here): opening and editing a shop.
package server;

import java.util.Map;

class ShopApi {

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop/newOrEditShop", ShopApi::newOrEditShop);
    }

    /**
     * Opens the user's shop (not approved until its enrolment product is paid) or edits it. The
     * account details, sell and stock countries and export are taken from admins only.
     */
    static Api.Reply newOrEditShop(Api.Req q) {
        Db.ShopUser su = q.login();
        String name = q.get("name").trim(), intro = q.get("intro").trim(), email = q.get("email").trim();
        if (name.isEmpty() || intro.isEmpty() || !email.contains("@")) throw new Api.Fail("all_fields_not_empty");
        if (su.shop == null) {
            Db.Shop shop = new Db.Shop();
            shop.id = 1 + q.db.shopUsers.stream().filter(x -> x.shop != null).mapToInt(x -> x.shop.id).max().orElse(0);
            shop.version = 1;
            shop.userId = su.user.id;
            shop.userVersion = su.user.version;
            shop.numOfSolds = 0;
            shop.numOfLikes = 0;
            shop.approved = false;
            shop.export = false;
            shop.sellCountries = q.get("sellCountries");
            shop.stockCountries = q.get("stockCountries");
            su.shop = shop;
        }
        Db.Shop shop = su.shop;
        shop.name = name;
        shop.intro = intro;
        shop.mobile = q.get("mobile").trim();
        shop.shopApplication = q.get("shopApplication");
        su.user.truename = q.get("truename").trim();
        su.user.email = email;
        if (su.hasRight("admin")) {
            shop.sellCountries = q.get("sellCountries");
            shop.stockCountries = q.get("stockCountries");
            shop.accountNumber = q.get("accountNumber");
            shop.accountName = q.get("accountName");
            shop.export = Boolean.parseBoolean(q.get("export"));
        }
        return Api.Reply.ok().with("shopUser", su);
    }
}
