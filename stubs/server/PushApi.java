// Stand-in for the shop server's push endpoints (not served here): the vendor register id and the
// Firebase token of the logged-in user, kept on the shop user.
package server;

import java.util.Map;

class PushApi {

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop2/updateRegisterId", PushApi::updateRegisterId);
        t.put("/shop2/saveFirebaseToken", PushApi::saveFirebaseToken);
    }

    /** Stores the device's register id (MyPush saves the returned shopUser). */
    static Api.Reply updateRegisterId(Api.Req q) {
        Db.ShopUser su = q.login();
        su.registerId = q.get("registerId");
        StubServer.log("register id of user " + su.id + " from " + q.get("device") + " " + q.opt("brand", ""));
        return Api.Reply.ok().with("shopUser", su);
    }

    static Api.Reply saveFirebaseToken(Api.Req q) {
        q.login().firebaseToken = q.get("firebaseToken");
        return Api.Reply.ok();
    }
}
