// Stand-in for the shop server's admin endpoints (not served here): system values, the feed's
// order and shop owners' rights, for users with the admin right.
package server;

import java.util.Comparator;
import java.util.Map;

class AdminApi {

    static void register(Map<String, Api.Handler> t) {
        t.put("/sysvalue/getSysValuesByApp", AdminApi::getSysValuesByApp);
        t.put("/sysvalue/newOrEditSysValue", AdminApi::newOrEditSysValue);
        t.put("/shop2/maneuverProducts", AdminApi::maneuverProducts);
        t.put("/shop2/getShopOwnerRights", AdminApi::getShopOwnerRights);
        t.put("/shop2/setShopOwnerRights", AdminApi::setShopOwnerRights);
    }

    static Api.Reply getSysValuesByApp(Api.Req q) {
        q.right("admin");
        return Api.Reply.ok().with("sysValues", q.db.sysValues);
    }

    /** sysValueId 0 adds a value; another id edits that one. */
    static Api.Reply newOrEditSysValue(Api.Req q) {
        q.right("admin");
        int id = q.getInt("sysValueId");
        String name = q.get("name").trim();
        if (name.isEmpty()) throw new Api.Fail("all_fields_not_empty");
        Db.SysValue sv = id == 0 ? new Db.SysValue() : Db.first(q.db.sysValues, s -> s.id == id);
        if (sv == null) throw new Api.Fail("wrong_parameters");
        sv.weight = q.getInt("weight");
        if (id == 0) {
            sv.id = Db.nextId(q.db.sysValues, s -> s.id);
            q.db.sysValues.add(sv);
        }
        sv.name = name;
        sv.value = q.get("value");
        sv.type = q.get("type");
        sv.region = q.get("region");
        return Api.Reply.ok().with("sysValue", sv);
    }

    /** Re-ranks the feed: the most sold and liked products first. */
    static Api.Reply maneuverProducts(Api.Req q) {
        q.right("admin");
        q.db.products.sort(Comparator.comparingInt((Db.Product p) -> -(zero(p.numOfSolds) + zero(p.numOfLikes))));
        return Api.Reply.ok().with("whatever", String.valueOf(q.db.products.size()));
    }

    /** The owner of the shop: its rights, as whatever. */
    static Api.Reply getShopOwnerRights(Api.Req q) {
        q.right("admin");
        return Api.Reply.ok().with("whatever", owner(q).rights);
    }

    static Api.Reply setShopOwnerRights(Api.Req q) {
        q.right("admin");
        Db.ShopUser owner = owner(q);
        owner.rights = q.get("rights").replace(" ", "");
        return Api.Reply.ok().with("whatever", owner.rights);
    }

    private static Db.ShopUser owner(Api.Req q) {
        int shopId = q.getInt("shopId");
        Db.ShopUser owner = Db.first(q.db.shopUsers, su -> su.shop != null && su.shop.id == shopId);
        if (owner == null) throw new Api.Fail("wrong_parameters");
        return owner;
    }

    private static int zero(Integer n) {
        return n == null ? 0 : n;
    }
}
