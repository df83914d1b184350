// Stand-in for the shop server's account calls (not served here): login codes, login by SMS code or
// password (a user is created on the first login of a mobile number), the user's info, password and
// head photo version.
package server;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.Api.Fail;
import server.Api.Reply;
import server.Api.Req;

public class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop2/sendSms", AccountApi::sendSms);
        t.put("/shop2/reserveMobile", AccountApi::reserveMobile);
        t.put("/shop/loginWithSms", AccountApi::loginWithSms);
        t.put("/shop/loginWithPwd", AccountApi::loginWithPwd);
        t.put("/shop/setUserInfo", AccountApi::setUserInfo);
        t.put("/user/setPwd", AccountApi::setPwd);
        t.put("/user/addUserHeadVersion", AccountApi::addUserHeadVersion);
    }

    /** A new six-digit code for the mobile, kept until it logs in. */
    static String newCode(Req q) {
        String mobile = q.get("mobile");
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        q.db.smsCodes.put(mobile, code);
        return code;
    }

    /** China: the code goes by SMS; with no gateway here it is written to the log. */
    static Reply sendSms(Req q) {
        String code = newCode(q);
        StubServer.log("SMS to " + q.get("mobile") + ": your login code is " + code);
        return Reply.ok();
    }

    /** Elsewhere the phone is verified by Firebase: the code is handed to the app (whatever). */
    static Reply reserveMobile(Req q) {
        return Reply.ok().with("whatever", newCode(q));
    }

    static Reply loginWithSms(Req q) {
        String mobile = q.get("mobile");
        if (!q.get("smscode").equals(q.db.smsCodes.get(mobile))) throw new Fail("login_failed");
        q.db.smsCodes.remove(mobile);
        Db.ShopUser su = q.db.shopUserByMobile(mobile);
        return session(q, su != null ? su : q.db.newShopUser(mobile));
    }

    /** mobile is the mobile number or the username. */
    static Reply loginWithPwd(Req q) {
        String name = q.get("mobile");
        Db.ShopUser su = Db.first(q.db.shopUsers, x -> name.equals(x.user.mobile) || name.equals(x.user.username));
        if (su == null || su.user.password == null || !su.user.password.equals(q.get("password"))) {
            throw new Fail("login_pwd_wrong");
        }
        return session(q, su);
    }

    /** A new token for the user, and what initModel reads. */
    static Reply session(Req q, Db.ShopUser su) {
        Integer id = su.user.id;
        return Reply.ok()
                .with("token", q.db.newToken(id))
                .with("user", su.user)
                .with("shopUser", su)
                .with("catMains", q.db.catMains)
                .with("addresses", Db.all(q.db.addresses, a -> id.equals(a.userId)))
                .with("rooms", Db.all(q.db.rooms, x -> List.of(x.room.split("-")).contains(id.toString())))
                .with("shoppingCart", q.db.cart(su));
    }

    /** The username and mobile log in, so no other user may hold them. */
    static Reply setUserInfo(Req q) {
        Db.ShopUser su = q.login();
        String username = q.get("username"), mobile = q.get("mobile");
        if (Db.first(q.db.shopUsers, x -> x != su && (username.equals(x.user.username) || mobile.equals(x.user.mobile))) != null) {
            throw new Fail("username_or_mobile_taken");
        }
        su.user.username = username;
        su.user.email = q.get("email");
        su.user.messenger = q.get("messenger");
        su.user.mobile = mobile;
        return Reply.ok().with("user", su.user).with("shopUser", su);
    }

    static Reply setPwd(Req q) {
        Db.ShopUser su = q.login();
        su.user.password = q.get("password");
        su.user.hasPassword = true;
        return Reply.ok();
    }

    /** After a new head photo is stored: its URL's version goes up, so caches fetch it again. */
    static Reply addUserHeadVersion(Req q) {
        Db.ShopUser su = q.login();
        su.user.version = su.user.version == null ? 1 : su.user.version + 1;
        su.user.headPhoto = true;
        return Reply.ok();
    }
}
