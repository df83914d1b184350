// Stand-in for the shop server's catalogue endpoints (not served here): a product's models and their
// photo versions.
package server;

import java.math.BigDecimal;
import java.util.Map;

class CatalogApi {

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop/newOrEditProductModel", CatalogApi::newOrEditProductModel);
        t.put("/shop/removeProductModel", CatalogApi::removeProductModel);
        t.put("/shop2/addModelPhotoVersion", CatalogApi::addModelPhotoVersion);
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
}
