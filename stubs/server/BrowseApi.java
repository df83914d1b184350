// Stand-in for the shop server's browsing endpoints (not served here): the product feed and search,
// the product page with its questions and reviews, the shop page, and the likes each user keeps.
package server;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class BrowseApi {
    /** Products per page of the feed, the search and the shop page (a request's offset counts products). */
    static final int PAGE = 3;

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop/getProductsByCriteria", BrowseApi::getProductsByCriteria);
        t.put("/shop/getProductWithRelates", BrowseApi::getProductWithRelates);
        t.put("/shop/getProductLike", q -> text(q, BrowseApi::getProductLike));
        t.put("/shop/switchLikeProduct", q -> text(q, BrowseApi::switchLikeProduct));
        t.put("/shop/getShopWithProducts", BrowseApi::getShopWithProducts);
        t.put("/shop/getShopLike", BrowseApi::getShopLike);
        t.put("/shop/switchLikeShop", BrowseApi::switchLikeShop);
    }

    /** The product like calls answer plain text: "1" liked, "0" not liked, "failed" on any failure. */
    static Api.Reply text(Api.Req q, Function<Api.Req, String> h) {
        try {
            return new Api.Text(h.apply(q));
        } catch (Api.Fail f) {
            return new Api.Text("failed");
        }
    }

    /** Products sold in the country (sellCountries is "ALL" or names its ISO code): the online ones, with offlineToo all. */
    static List<Db.Product> onSale(Db db, String iso, boolean offlineToo) {
        return Db.all(db.products, p -> (offlineToo || Boolean.TRUE.equals(p.online))
                && (List.of(p.sellCountries.toUpperCase().split(",")).contains("ALL")
                || List.of(p.sellCountries.toUpperCase().split(",")).contains(iso.toUpperCase())));
    }

    /** Sorts by the app's key: popularity (sold + liked, the default), sales, newest or price; newest first on ties. */
    static List<Db.Product> sorted(List<Db.Product> list, String sort) {
        Comparator<Db.Product> newest = Comparator.comparing((Db.Product p) -> p.date).reversed();
        Comparator<Db.Product> c;
        switch (sort) {
            case "sales": c = Comparator.comparing((Db.Product p) -> p.numOfSolds).reversed(); break;
            case "newest": c = newest; break;
            case "price": c = Comparator.comparing(p -> p.lowestPrice); break;
            default: c = Comparator.comparing((Db.Product p) -> p.numOfSolds + p.numOfLikes).reversed();
        }
        list.sort(c.thenComparing(newest));
        return list;
    }

    static List<Db.Product> page(List<Db.Product> list, int offset) {
        return list.subList(Math.min(offset, list.size()), Math.min(offset + PAGE, list.size()));
    }

    /**
     * The home feed and the search: products on sale in the country, by main category ("0" or empty:
     * all), sub-category, tag and keyword (in name, intro, brand, tags or sub-category), sorted and paged; the
     * freebies row holds the country's three latest products.
     */
    static Api.Reply getProductsByCriteria(Api.Req q) {
        String iso = q.get("countryCodeIso"), catMainId = q.get("catMainId"), catSubId = q.get("catSubId");
        String tag = q.get("tags"), keyword = q.get("keyword").toLowerCase();
        // "coupon@<id>": the products the coupon can be used on (its shop, or any; its tag, if any)
        Db.Coupon coupon = keyword.startsWith("coupon@") ? Db.first(q.db.coupons, c -> keyword.equals("coupon@" + c.id)) : null;
        List<Db.Product> found = Db.all(onSale(q.db, iso, false), p ->
                (catMainId.isEmpty() || catMainId.equals("0") || catMainId.equals(String.valueOf(p.catMain.id)))
                && (catSubId.isEmpty() || catSubId.equals(String.valueOf(p.catSub.id)))
                && (tag.isEmpty() || List.of(p.tags.split(",")).contains(tag))
                && (coupon != null ? (coupon.shopId == null || coupon.shopId.equals(p.shopId))
                        && (coupon.tag == null || coupon.tag.isBlank() || p.tags.contains(coupon.tag))
                    : keyword.isEmpty() || (p.name + " " + p.intro + " " + p.brand + " " + p.tags + " " + p.catSub.name).toLowerCase().contains(keyword)));
        List<Db.Product> latest = sorted(onSale(q.db, iso, false), "newest");
        return Api.Reply.ok()
                .with("products", page(sorted(found, q.get("sort")), q.getInt("offset")))
                .with("freebies", latest.subList(0, Math.min(3, latest.size())));
    }

    /**
     * The product page, read through Moshi as {successful, message, payload: {products}}: the product
     * with its questions and reviews (its order items that carry a comment). With "online" true an
     * offline product is not found, but by its shop's owner and users with the audit right. A known
     * user's view is recorded (the latest view of a product only).
     */
    static Api.Reply getProductWithRelates(Api.Req q) {
        Db.Product p = q.db.product(q.getInt("productId"));
        if (p == null || (q.get("online").equals("true") && !Boolean.TRUE.equals(p.online) && !seesOffline(q, p.shopId))) {
            return new Api.Reply().with("successful", 0).with("message", "product_not_found");
        }
        JsonObject json = withRelates(q.db, p);
        Db.ShopUser su = q.user();
        if (su != null) q.db.recordView(su.user.id, p);
        return new Api.Reply().with("successful", 1).with("message", "success")
                .with("payload", Map.of("products", List.of(json)));
    }

    /** The product with its questions and reviews, as the product page reads it. */
    static JsonObject withRelates(Db db, Db.Product p) {
        JsonObject json = Db.GSON.toJsonTree(p).getAsJsonObject();
        json.add("questions", Db.GSON.toJsonTree(Db.all(db.questions, x -> p.id.equals(x.productId))));
        json.add("reviews", Db.GSON.toJsonTree(Db.all(db.orderItems(), x -> p.id.equals(x.productId) && x.firstComment != null)));
        return json;
    }

    static Db.Product product(Api.Req q) {
        Db.Product p = q.db.product(q.getInt("productId"));
        if (p == null) throw new Api.Fail("product_not_found");
        return p;
    }

    static Db.ProductLike productLike(Api.Req q, Db.ShopUser su, Db.Product p) {
        return Db.first(q.db.productLikes, x -> x.userId.equals(su.user.id) && x.product.id.equals(p.id));
    }

    static String getProductLike(Api.Req q) {
        return productLike(q, q.login(), product(q)) == null ? "0" : "1";
    }

    /** Likes the product, or unlikes it when liked; answers the new state. */
    static String switchLikeProduct(Api.Req q) {
        Db.ShopUser su = q.login();
        Db.Product p = product(q);
        Db.ProductLike like = productLike(q, su, p);
        if (like != null) {
            q.db.productLikes.remove(like);
            p.numOfLikes--;
            return "0";
        }
        like = new Db.ProductLike();
        like.id = Db.nextId(q.db.productLikes, x -> x.id);
        like.userId = su.user.id;
        like.product = p;
        q.db.productLikes.add(like);
        p.numOfLikes++;
        return "1";
    }

    static Db.Shop shop(Api.Req q) {
        Db.Shop shop = q.db.shop(q.getInt("shopId"));
        if (shop == null) throw new Api.Fail("shop_not_found");
        return shop;
    }

    /** The shop and a page of its products on sale in the country of lang (offline ones too for seesOffline), sorted. */
    static Api.Reply getShopWithProducts(Api.Req q) {
        Db.Shop shop = shop(q);
        List<Db.Product> products = Db.all(onSale(q.db, q.get("lang"), seesOffline(q, shop.id)), p -> shop.id.equals(p.shopId));
        return Api.Reply.ok().with("shop", shop).with("products", page(sorted(products, q.get("sort")), q.getInt("offset")));
    }

    /** Whether the user of the token sees the shop's offline products: its owner or a user with the audit right. */
    static boolean seesOffline(Api.Req q, Integer shopId) {
        Db.ShopUser su = q.user();
        return su != null && (su.hasRight("audit") || su.shop != null && su.shop.id.equals(shopId));
    }

    static Db.ShopLike shopLike(Api.Req q, Db.ShopUser su, Db.Shop shop) {
        return Db.first(q.db.shopLikes, x -> x.userId.equals(su.user.id) && x.shop.id.equals(shop.id));
    }

    /** The user's like of the shop as ShopLike {id, shop}, left out when the user has none. */
    static Api.Reply getShopLike(Api.Req q) {
        Db.Shop shop = shop(q);
        Db.ShopLike like = shopLike(q, q.login(), shop);
        return like == null ? Api.Reply.ok() : Api.Reply.ok().with("shopLike", like);
    }

    /** Likes the shop, or unlikes it when liked; the message is the new state, "liked" or "unliked". */
    static Api.Reply switchLikeShop(Api.Req q) {
        Db.ShopUser su = q.login();
        Db.Shop shop = shop(q);
        Db.ShopLike like = shopLike(q, su, shop);
        if (like != null) {
            q.db.shopLikes.remove(like);
            shop.numOfLikes--;
            return Api.Reply.ok().with("message", "unliked");
        }
        like = new Db.ShopLike();
        like.id = Db.nextId(q.db.shopLikes, x -> x.id);
        like.userId = su.user.id;
        like.shop = shop;
        q.db.shopLikes.add(like);
        shop.numOfLikes++;
        return Api.Reply.ok().with("message", "liked");
    }
}
