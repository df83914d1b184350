// Stand-in for the shop server's shop-owner endpoints (not served here): opening and editing a shop,
// the questions and answers of its products.
package server;

import java.util.Map;

class ShopApi {

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop/newOrEditShop", ShopApi::newOrEditShop);
        t.put("/shop/newOrEditProductQuestion", ShopApi::newOrEditProductQuestion);
        t.put("/shop/removeProductQuestion", ShopApi::removeProductQuestion);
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

    /** The product, when the user owns it. */
    static Db.Product owned(Api.Req q, Integer productId) {
        Db.ShopUser su = q.login();
        Db.Product p = q.db.product(productId);
        if (p == null) throw new Api.Fail("product_not_found");
        if (!p.userId.equals(su.user.id)) throw new Api.Fail("no_right");
        return p;
    }

    /** questionId 0 adds a question and its answer to the owner's product; another id edits that one. */
    static Api.Reply newOrEditProductQuestion(Api.Req q) {
        Db.Product p = owned(q, q.getInt("productId"));
        int id = q.getInt("questionId");
        String question = q.get("question").trim(), answer = q.get("answer").trim();
        if (question.isEmpty() || answer.isEmpty()) throw new Api.Fail("all_fields_not_empty");
        Db.ProductQuestion pq = id == 0 ? new Db.ProductQuestion() : Db.first(q.db.questions, x -> x.id == id && p.id.equals(x.productId));
        if (pq == null) throw new Api.Fail("wrong_parameters");
        if (id == 0) {
            pq.id = Db.nextId(q.db.questions, x -> x.id);
            pq.productId = p.id;
            pq.userId = p.userId;
            q.db.questions.add(pq);
        }
        pq.question = question;
        pq.answer = answer;
        return Api.Reply.ok().with("product", BrowseApi.withRelates(q.db, p));
    }

    static Api.Reply removeProductQuestion(Api.Req q) {
        int id = q.getInt("questionId");
        Db.ProductQuestion pq = Db.first(q.db.questions, x -> x.id == id);
        if (pq == null) throw new Api.Fail("wrong_parameters");
        Db.Product p = owned(q, pq.productId);
        q.db.questions.remove(pq);
        return Api.Reply.ok().with("product", BrowseApi.withRelates(q.db, p));
    }
}
