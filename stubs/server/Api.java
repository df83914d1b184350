// Stand-in for the shop server's API (not served here): one dispatch table of NetCall's paths, each
// handler a few lines over the in-memory Db, answering the ReplyData JSON that the app's callers read.
package server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Api {

    /** One form POST: its fields, the Db and the user its token belongs to. */
    public static class Req {
        public final String path;
        public final Map<String, String> form;
        public final Db db;
        public final StubServer server;

        Req(String path, Map<String, String> form, Db db, StubServer server) {
            this.path = path;
            this.form = form;
            this.db = db;
            this.server = server;
        }

        /** A field the call must carry; its absence fails with wrong_parameters. */
        public String get(String name) {
            String v = form.get(name);
            if (v == null) throw new Fail("wrong_parameters");
            return v;
        }

        public String opt(String name, String dflt) {
            return form.getOrDefault(name, dflt);
        }

        public int getInt(String name) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                throw new Fail("wrong_parameters");
            }
        }

        /** The user of the token, or null when the token is unknown (logged out). */
        public Db.ShopUser user() {
            return db.shopUserByToken(form.get("token"));
        }

        /** The user of the token; an unknown token fails with please_login. */
        public Db.ShopUser login() {
            Db.ShopUser su = user();
            if (su == null) throw new Fail("please_login");
            return su;
        }

        /** Fails with no_right unless the user holds the right. */
        public Db.ShopUser right(String right) {
            Db.ShopUser su = login();
            if (!su.hasRight(right)) throw new Fail("no_right");
            return su;
        }
    }

    /** A failure reply: message is the name of an app string resource. */
    public static class Fail extends RuntimeException {
        public Fail(String message) {
            super(message);
        }
    }

    /** A ReplyData object: status and message first, then the fields the caller reads. */
    public static class Reply extends LinkedHashMap<String, Object> {
        public static Reply ok() {
            Reply r = new Reply();
            r.put("status", "success");
            r.put("message", "success");
            return r;
        }

        public static Reply fail(String message) {
            Reply r = new Reply();
            r.put("status", "fail");
            r.put("message", message);
            return r;
        }

        public Reply with(String key, Object value) {
            put(key, value);
            return this;
        }
    }

    /** A plain-text reply, for the callers that read the body as text rather than JSON. */
    public static class Text extends Reply {
        public final String text;

        public Text(String text) {
            this.text = text;
        }
    }

    public interface Handler {
        Reply handle(Req q);
    }

    /** Path → handler. Every NetCall endpoint is one line here. */
    public static final Map<String, Handler> TABLE = new LinkedHashMap<>();

    static {
        TABLE.put("/shop2/getCountries", Api::getCountries);
        TABLE.put("/shop/getInitialValues", Api::getInitialValues);
        PushApi.register(TABLE);
        ChatApi.register(TABLE);
        AdminApi.register(TABLE);
        ShopApi.register(TABLE);
        MineApi.register(TABLE);
        AccountApi.register(TABLE);
        BrowseApi.register(TABLE);
        OwnerApi.register(TABLE);
        ShareApi.register(TABLE);
        CatalogApi.register(TABLE);
        BuyApi.register(TABLE);
    }

    /** Runs the handler of the path; the Db is used by one request at a time. */
    static Reply dispatch(Handler h, Req q) {
        synchronized (q.db) {
            try {
                return h.handle(q);
            } catch (Fail f) {
                return Reply.fail(f.getMessage());
            }
        }
    }

    // ---- start-up

    static Reply getCountries(Req q) {
        if (q.db.countries.isEmpty()) throw new Fail("no_countries");
        return Reply.ok().with("countries", q.db.countries);
    }

    /**
     * The country of the location, the categories, colour, CDN base and app version; with a known
     * token also the session (silent login) and the user's own data.
     */
    static Reply getInitialValues(Req q) {
        Db.Country country = q.db.countryByCode(q.get("countryCode"));
        if (country == null) throw new Fail("country_not_served");
        Reply r = Reply.ok()
                .with("country", country)
                .with("catMains", q.db.catMains)
                .with("color", q.db.sysValue("color"))
                .with("app_version", q.db.sysValue("app_version"))
                .with("cdn_url", q.server.cdnUrl());
        Db.ShopUser su = q.user();
        if (su != null) {
            Integer id = su.user.id;
            List<Db.ChatRoom> rooms = Db.all(q.db.rooms, x -> List.of(x.room.split("-")).contains(id.toString()));
            r.with("token", q.get("token"))
                    .with("user", su.user)
                    .with("shopUser", su)
                    .with("addresses", Db.all(q.db.addresses, a -> id.equals(a.userId)))
                    .with("myCoupons", q.db.myCoupons(id))
                    .with("rooms", rooms)
                    .with("shoppingCart", q.db.cart(su));
        }
        return r;
    }
}
