// Stand-in for the shop server's catalogue endpoints (not served here): an owner's products, their
// models and the versions of their photos.
package server;

import java.math.BigDecimal;
import java.util.Map;

class CatalogApi {

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop/newOrEditProductModel", CatalogApi::newOrEditProductModel);
        t.put("/shop/removeProductModel", CatalogApi::removeProductModel);
        t.put("/shop2/addModelPhotoVersion", CatalogApi::addModelPhotoVersion);
        t.put("/shop/newOrEditProduct", CatalogApi::newOrEditProduct);
        t.put("/shop2/addProductPhotoVersion", CatalogApi::addProductPhotoVersion);
    }

    /** The product, when the user owns it or audits. */
    static Db.Product editable(Api.Req q, Db.Product p) {
        Db.ShopUser su = q.login();
        if (p == null) throw new Api.Fail("product_not_found");
        if (!p.userId.equals(su.user.id) && !su.hasRight("audit")) throw new Api.Fail("no_right");
        return p;
    }

    /** The product holding the model, or null. */
    static Db.Product productOfModel(Db db, int modelId) {
        return Db.first(db.products, p -> Db.first(p.models, m -> m.id == modelId) != null);
    }

    static BigDecimal number(Api.Req q, String name) {
        try {
            return new BigDecimal(q.get(name).trim());
        } catch (NumberFormatException e) {
            throw new Api.Fail("please_enter_correct_price_or_amount");
        }
    }

    /**
     * modelId 0 adds a model to the product, another id edits that one. Prices arrive in the shop's
     * currency (export shops' in yuan); the price is the buy-in price plus the retail profit, and the
     * product's lowest price follows its models. Options are taken from users with the modelOptions
     * right only.
     */
    static Api.Reply newOrEditProductModel(Api.Req q) {
        Db.Product p = editable(q, q.db.product(q.getInt("productId")));
        int id = q.getInt("modelId");
        String name = q.get("name").trim(), intro = q.get("intro").trim();
        if (name.isEmpty() || intro.isEmpty()) throw new Api.Fail("all_fields_not_empty");
        Db.ProductModel m = id == 0 ? new Db.ProductModel() : Db.first(p.models, x -> x.id == id);
        if (m == null) throw new Api.Fail("wrong_parameters");
        BigDecimal inPrice = number(q, "inPrice"), profitRetail = number(q, "profitRetail"), profitAgent = number(q, "profitAgent");
        if (id == 0) {
            m.id = 1 + q.db.products.stream().flatMap(x -> x.models.stream()).mapToInt(x -> x.id).max().orElse(0);
            m.pv = 0;
            m.options = "";
            p.models.add(m);
        }
        m.name = name;
        m.intro = intro;
        if (q.login().hasRight("modelOptions")) m.options = q.get("options").trim();
        m.inPrice = inPrice;
        m.profitRetail = profitRetail;
        m.profitAgent = profitAgent;
        m.deductProfitOneMore = number(q, "deductProfitOneMore");
        m.deductDeliverOneMore = number(q, "deductDeliverOneMore");
        m.weight = number(q, "weight");
        m.size = number(q, "size");
        m.minCanBuy = number(q, "minCanBuy").intValue();
        m.frontStoreCountries = q.get("frontStoreCountries").trim().toUpperCase();
        m.deliverMode = Db.DeliverMode.valueOf(q.get("deliverMode"));
        m.export = p.export;
        m.price = inPrice.add(profitRetail);
        lowestPrice(p);
        return Api.Reply.ok().with("product", BrowseApi.withRelates(q.db, p));
    }

    static void lowestPrice(Db.Product p) {
        p.lowestPrice = p.models.stream().map(x -> x.price).min(BigDecimal::compareTo).orElse(null);
    }

    static Api.Reply removeProductModel(Api.Req q) {
        int id = q.getInt("modelId");
        Db.Product p = productOfModel(q.db, id);
        if (p == null) throw new Api.Fail("wrong_parameters");
        editable(q, p);
        p.models.removeIf(x -> x.id == id);
        lowestPrice(p);
        return Api.Reply.ok().with("product", BrowseApi.withRelates(q.db, p));
    }

    /** The model's photo was replaced in the object store: its version goes up, so the CDN URL changes. */
    static Api.Reply addModelPhotoVersion(Api.Req q) {
        int id = q.getInt("modelId");
        Db.Product p = productOfModel(q.db, id);
        if (p == null) throw new Api.Fail("wrong_parameters");
        editable(q, p);
        Db.ProductModel m = Db.first(p.models, x -> x.id == id);
        m.pv = m.pv + 1;
        return Api.Reply.ok();
    }

    /** The category of the name; a name that is none of them (the app's fixed pair) is kept as a name. */
    static Db.CatMain catMain(Db db, String name) {
        Db.CatMain c = Db.first(db.catMains, x -> x.name.equals(name)), r = new Db.CatMain();
        r.id = c == null ? null : c.id;
        r.name = name;
        return r;
    }

    static Db.CatSub catSub(Db db, Db.CatMain main, String name) {
        Db.CatMain c = Db.first(db.catMains, x -> x.id != null && x.id.equals(main.id));
        Db.CatSub s = c == null ? null : Db.first(c.catSubs, x -> x.name.equals(name)), r = new Db.CatSub();
        r.id = s == null ? null : s.id;
        r.name = name;
        return r;
    }

    /**
     * productId 0 opens a product in the user's shop, another id edits that one. Online is set by
     * users with the audit or online right, the score and sold count by admins (or scoreAndSold).
     * A new advertising fee is charged from the balance once a day: code 2 when it was changed today
     * already, code 3 when the balance is too low; the product is saved either way.
     */
    static Api.Reply newOrEditProduct(Api.Req q) {
        Db.ShopUser su = q.login();
        int id = q.getInt("productId");
        String name = q.get("name").trim(), intro = q.get("intro").trim();
        String buySlogan = q.get("buySlogan").trim(), priceSlogan = q.get("priceSlogan").trim();
        if (name.isEmpty() || intro.isEmpty()) throw new Api.Fail("all_fields_not_empty");
        if (name.length() > 43 || buySlogan.length() > 28 || priceSlogan.length() > 34 || intro.length() > 1900) throw new Api.Fail("text_too_long");
        BigDecimal fee = number(q, "advertiseFee");
        int maxCanBuy = number(q, "maxCanBuy").intValue();
        Db.Product p;
        if (id == 0) {
            if (su.shop == null) throw new Api.Fail("shop_not_found");
            p = new Db.Product();
            p.id = Db.nextId(q.db.products, x -> x.id);
            p.shopId = su.shop.id;
            p.shopName = su.shop.name;
            p.userId = su.user.id;
            p.date = Db.now();
            p.online = false;
            p.numOfSolds = 0;
            p.numOfLikes = 0;
            p.score = 0f;
            p.options = "";
            p.advFee = BigDecimal.ZERO;
            p.export = su.shop.export;
            p.pvs = "";
            q.db.products.add(p);
        } else {
            p = editable(q, q.db.product(id));
        }
        p.name = name;
        p.intro = intro;
        p.tags = q.get("tags").trim();
        p.catMain = catMain(q.db, q.get("myCatMain").trim());
        p.catSub = catSub(q.db, p.catMain, q.get("myCatSub").trim());
        p.priceSlogan = priceSlogan;
        p.brand = q.get("brand").trim();
        p.buySlogan = buySlogan;
        p.maxCanBuy = maxCanBuy;
        p.sellCountries = q.get("sellCountries").trim().toUpperCase();
        p.adminNote = q.get("adminNote").trim();
        if (su.hasRight("audit") || su.hasRight("online")) p.online = Boolean.parseBoolean(q.get("myOnline"));
        if (su.hasRight("admin") || su.hasRight("scoreAndSold")) {
            p.score = number(q, "score").floatValue();
            p.numOfSolds = number(q, "numOfSolds").intValue();
        }
        String code = null, today = Db.now().substring(0, 10);
        if (fee.compareTo(p.advFee) != 0) {
            if (today.equals(q.db.advertisedOn.get(p.id))) {
                code = "2";
            } else if (su.balance.compareTo(fee) < 0) {
                code = "3";
            } else {
                su.balance = su.balance.subtract(fee);
                p.advFee = fee;
                q.db.advertisedOn.put(p.id, today);
            }
        }
        return Api.Reply.ok().with("product", BrowseApi.withRelates(q.db, p)).with("code", code);
    }

    /** The product's photos were replaced in the object store: pvs holds one version per photo. */
    static Api.Reply addProductPhotoVersion(Api.Req q) {
        Db.Product p = editable(q, q.db.product(q.getInt("productId")));
        String pvs = q.get("pvs").trim();
        if (!pvs.matches("[0-9]+(-[0-9]+)*")) throw new Api.Fail("wrong_parameters");
        p.pvs = pvs;
        return Api.Reply.ok();
    }
}
