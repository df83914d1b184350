/*
 * Sends the app's server requests. Each public method joins GV.server_url with an endpoint path,
 * builds a POST body (form-encoded, or multipart for uploads) and hands it to one shared
 * OkHttpClient with enqueue, so results reach the caller only through the OkHttp Callback it
 * passes in. Most bodies carry a lang field, the ISO code of the model's loaded country, and a
 * token field from the session held by AppController. Both are read at call time, not cached.
 * Login calls send GV.appName and the session UUID instead of a token, a few calls leave out lang,
 * and one sends an empty body.
 */
package com.ralnoro.basis;

import android.util.Log;

import com.ralnoro.myshop.domain.OrderItem;

import java.io.File;
import java.math.BigDecimal;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One lazily created object. The client and ac fields are set once in the private constructor and
 * never reassigned, so every request shares the same OkHttpClient and the same AppController.
 */
public class NetCall {
    /**
     * Holds null until the first getInstance call and is never reset after that.
     */
    private static NetCall instance = null;
    /**
     * Shared by every request method, so all calls use one OkHttp connection pool and dispatcher
     * rather than each building its own client.
     */
    private OkHttpClient client;
    /**
     * Captured once at construction. The session and model are fetched from it again on every
     * request, so a token or country that changes later is still what gets sent.
     */
    private AppController ac;
    /**
     * Log tag for the Log.d and Log.e calls below.
     */
    private String TAG = "NetCall";

    /**
     * Private, so the only way to get an instance is getInstance. The client is built with
     * OkHttp's default settings, so timeouts and interceptors are the library defaults.
     * AppController must already return its instance here, because every later request reads
     * session and model through ac.
     */
    private NetCall() {
        this.client = new OkHttpClient();
        this.ac = AppController.Companion.getInstance();
    }

    /**
     * Builds the object on the first call and returns that same object on every later call, along
     * with the client and AppController it captured then.
     */
    public static NetCall getInstance() {
        if (instance == null) {
            instance = new NetCall();
        }
        return instance;
    }

    /**
     * Every request method follows the steps shown here: append the endpoint path to
     * GV.server_url, add form fields, build a POST and enqueue it. The lang and token lookups run
     * on the caller's thread while the body is built. An exception from them is therefore thrown
     * straight to the caller and never reaches the callback. For example, loadCountry().getValue()
     * returning null throws a NullPointerException.
     */
    public void getProductLike(String productId, Callback callback) {
        // The URL is built by plain string concatenation. If server_url ended in a slash, the
        // result would have two slashes before the path.
        String url = GV.server_url + "/shop/getProductLike";
        // Fields are encoded in the order they are added. lang is the country ISO code loaded at
        // this moment, and token is whatever the session holds right now, even if it is stale.
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("productId", productId)
                .build();
        // Every method in this class sends POST with a form or multipart body, including pure
        // lookups like this one. No request carries query parameters.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // enqueue returns at once. OkHttp runs the call on its own dispatcher threads and calls
        // onResponse or onFailure there. The Call object is not returned or stored, so a request
        // cannot be cancelled through this class.
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Same fields as getProductLike, but the path prefix is /shop2 rather than /shop. Each method
     * hard-codes its own prefix, so moving one endpoint means editing only its url line.
     */
    public void getProductCoupon(String productId, Callback callback) {
        String url = GV.server_url + "/shop2/getProductCoupon";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("productId", productId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Like getProductLike but keyed by shopId. The id is forwarded as a String with no conversion
     * or checking.
     */
    public void getShopLike(String shopId, Callback callback) {
        String url = GV.server_url + "/shop/getShopLike";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("shopId", shopId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Sends only the product id, with no target liked or unliked value. The form gives no hint
     * which state should result.
     */
    public void switchLikeProduct(String productId, Callback callback) {
        String url = GV.server_url + "/shop/switchLikeProduct";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("productId", productId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Shop counterpart of switchLikeProduct. It also sends just the id, with no target state.
     */
    public void switchLikeShop(String shopId, Callback callback) {
        String url = GV.server_url + "/shop/switchLikeShop";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("shopId", shopId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Only lang and token are sent. No user id or paging field goes with this request.
     */
    public void getLikeProducts(Callback callback) {
        String url = GV.server_url + "/shop/getLikeProducts";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * orderString is sent verbatim as one form field. Serialising the cart into it is left to the
     * caller, and form encoding escapes any reserved characters it contains.
     */
    public void saveShoppingCartV2(String orderString, Callback callback) {
        String url = GV.server_url + "/shop/saveShoppingCartV2";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("orderString", orderString)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Takes no cart id. The form holds only lang and token, so the token is the sole field that
     * can pick out the cart.
     */
    public void getShoppingCart(Callback callback) {
        Log.e(TAG, "saveShoppingCart in netcall ");
        String url = GV.server_url + "/shop/getShoppingCart";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * orderItemId.toString() runs before the request exists, so a null id throws
     * NullPointerException to the caller. An id of 42 is sent as the field value 42.
     */
    public void getDelivery(Integer orderItemId, Callback callback) {
        Log.e(TAG, "saveShoppingCart in netcall ");
        String url = GV.server_url + "/shop/getDelivery";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("orderItemId", orderItemId.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * status is a free-form String passed as is. setOrderItemStatus, by contrast, takes an
     * OrderItem.Status enum and sends its name().
     */
    public void getDeliveries(String status, Callback callback) {
        Log.e(TAG, "getDeliveries in netcall ");
        String url = GV.server_url + "/shop/getDeliveries";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("status", status)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Shop coupons are fetched with only lang and token. No shop id is added to the form.
     */
    public void getShopCoupons(Callback callback) {
        Log.e(TAG, "getShopCoupons in netcall ");
        String url = GV.server_url + "/shop/getShopCoupons";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Adds GV.appCode to the usual fields. newOrEditSysValue sends the same appCode when writing,
     * so both sides of the system-value data use one code.
     */
    public void getSysValuesByApp(Callback callback) {
        String url = GV.server_url + "/sysvalue/getSysValuesByApp";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("appCode", GV.appCode)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * No paging or filter fields. The body is lang and token only.
     */
    public void getMyBonuses(Callback callback) {
        Log.e(TAG, "getMyBonuses in netcall ");
        String url = GV.server_url + "/shop/getMyBonuses";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Sends no amount and no account details. The whole form is lang and token.
     */
    public void withdrawBalance(Callback callback) {
        Log.e(TAG, "withdrawBalance in netcall ");
        String url = GV.server_url + "/shop/withdrawBalance";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * deliveryId is converted with toString, so it must be non-null. number is forwarded as given.
     */
    public void saveDelivery(Integer deliveryId, String number, Callback callback) {
        Log.e(TAG, "saveDelivery in netcall ");
        String url = GV.server_url + "/shop/saveDelivery";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("deliveryId", deliveryId.toString())
                .add("number", number)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Besides the token, this sends the session UUID and a caller-chosen payMethod string. The id
     * goes under the key shoppingCardId exactly as spelled here, so renaming that key changes the
     * wire format.
     */
    public void payShoppingCart(Integer shoppingCardId, String payMethod, Callback callback) {
        String url = GV.server_url + "/shop/payShoppingCart";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("shoppingCardId", shoppingCardId.toString())
                .add("payMethod", payMethod)
                .add("uuid", ac.getSession().getUUID())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Same id and UUID fields as payShoppingCart but with no payMethod, and posted to the /shop2
     * group.
     */
    public void makeAliPay(Integer shoppingCardId, Callback callback) {
        String url = GV.server_url + "/shop2/makeAliPay";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("shoppingCardId", shoppingCardId.toString())
                .add("uuid", ac.getSession().getUUID())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * One of the few bodies with no lang field. amount.toString() keeps the BigDecimal's scale, so
     * 12.50 is sent as 12.50. A value with negative scale, such as new BigDecimal("1E+3"), goes
     * out in exponent form as 1E+3. orderId, itemId and amount must all be non-null, because each
     * is converted with toString.
     */
    public void refundThroughAliPay(Integer orderId, Integer itemId, BigDecimal amount, Callback callback) {
        String url = GV.server_url + "/shop2/refundThroughAliPay";
        FormBody body = new FormBody.Builder()
                .add("token", ac.getSession().getToken())
                .add("orderId", orderId.toString())
                .add("itemId", itemId.toString())
                .add("amount", amount.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Forwards the given firebaseToken next to the session token. The two are different fields and
     * must not be swapped.
     */
    public void saveFirebaseToken(String firebaseToken, Callback callback) {
        String url = GV.server_url + "/shop2/saveFirebaseToken";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("firebaseToken", firebaseToken)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * status.name() sends the enum constant's declared name, so renaming a constant in
     * OrderItem.Status changes the value on the wire. deliveryNumber and adjust are passed through
     * unchanged.
     */
    public void setOrderItemStatus(Integer orderItemId, OrderItem.Status status, String deliveryNumber, String adjust, Callback callback) {
        String url = GV.server_url + "/shop2/setOrderItemStatus";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("orderItemId", orderItemId.toString())
                .add("status", status.name())
                .add("deliveryNumber", deliveryNumber)
                .add("adjust", adjust)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * pickCode and sid travel as two separate String fields alongside lang and token.
     */
    public void pickCoupon(String pickCode, String sid, Callback callback) {
        String url = GV.server_url + "/shop2/pickCoupon";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("pickCode", pickCode)
                .add("sid", sid)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Float.toString decides the score text. A score of 4.5f is sent as 4.5, and 5f is sent as
     * 5.0, not 5. comment is forwarded as given.
     */
    public void rateOrderItem(Integer orderItemId, Float score, String comment, Callback callback) {
        String url = GV.server_url + "/shop/rateOrderItem";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("orderItemId", orderItemId.toString())
                .add("score", score.toString())
                .add("comment", comment)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * offset is an Integer turned into text, so an offset of 20 is sent as 20. Both chatToId and
     * offset must be non-null.
     */
    public void getChats(Integer chatToId, Integer offset, Callback callback) {
        String url = GV.server_url + "/shop/getChats";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("chatToId", chatToId.toString())
                .add("offset", offset.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Rooms are listed from lang and token alone.
     */
    public void getRooms(Callback callback) {
        String url = GV.server_url + "/shop/getRooms";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * productId, shopId and orderItemId are all converted with toString. A caller starting a chat
     * that has no product, shop or order item must still pass a non-null Integer for each one, or
     * a NullPointerException is thrown before the request is built.
     */
    public void newChat(Integer toUserId, String message, Integer productId, Integer shopId, Integer orderItemId, String topic, Callback callback) {
        String url = GV.server_url + "/shop/newChat";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("productId", productId.toString())
                .add("shopId", shopId.toString())
                .add("orderItemId", orderItemId.toString())
                .add("toUserId", toUserId.toString())
                .add("message", message)
                .add("topic", topic)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Shop counterpart of getLikeProducts, with the same two-field body.
     */
    public void getLikeShops(Callback callback) {
        String url = GV.server_url + "/shop/getLikeShops";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * The body is lang and token only, so the session token is the only field that can single out
     * the owner of the addresses.
     */
    public void getMyAddresses(Callback callback) {
        String url = GV.server_url + "/shop/getMyAddresses";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * type is sent verbatim and is the only filter on the order items.
     */
    public void getOrderItems(String type, Callback callback) {
        String url = GV.server_url + "/shop2/getOrderItems";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("type", type)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * The address id is sent as text. No other field says which address set it belongs to.
     */
    public void setAddressDefault(Integer id, Callback callback) {
        String url = GV.server_url + "/shop/setAddressDefault";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("id", id.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Same body shape as setAddressDefault, posted to a different path.
     */
    public void removeAddress(Integer id, Callback callback) {
        String url = GV.server_url + "/shop/removeAddress";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("id", id.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Covers both creating and editing through one endpoint. id is converted with toString, so it
     * must be non-null even for a new address, and defaultUse is sent as the text true or false.
     */
    public void newOrEditAddress(Integer id, String name, String mobile, String country, String province,
                                 String city, String address, Boolean defaultUse, Callback callback) {
        String url = GV.server_url + "/shop/newOrEditAddress";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("id", id.toString())
                .add("name", name)
                .add("mobile", mobile)
                .add("country", country)
                .add("province", province)
                .add("city", city)
                .add("address", address)
                .add("defaultUse", defaultUse.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * No token is sent. The request carries the app name under key ac, the mobile number, the
     * password and the device UUID.
     */
    public void loginWithPwd(String mobile, String password, Callback callback) {
        String url = GV.server_url + "/shop/loginWithPwd";
        // city is always sent as the empty string here. loginWithSms, in contrast, takes city,
        // country and address from its parameters.
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("ac", GV.appName)
                .add("mobile", mobile)
                .add("password", password)
                .add("uuid", ac.getSession().getUUID())
                .add("city", "")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Like loginWithPwd, this sends no token. The code goes under the lowercase key smscode, not
     * smsCode.
     */
    public void loginWithSms(String mobile, String smsCode, String country, String city, String address, Callback callback) {
        String url = GV.server_url + "/shop/loginWithSms";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("ac", GV.appName)
                .add("mobile", mobile)
                .add("smscode", smsCode)
                .add("uuid", ac.getSession().getUUID())
                .add("country", country)
                .add("city", city)
                .add("address", address)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Sends the token and GV.appName together with the mobile number. Both this and reserveMobile
     * build the same four-field body and differ only in path.
     */
    public void sendSms(String mobile, Callback callback) {
        String url = GV.server_url + "/shop2/sendSms";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("mobile", mobile)
                .add("ac", GV.appName)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Same fields as sendSms, posted to the reserveMobile path.
     */
    public void reserveMobile(String mobile, Callback callback) {
        String url = GV.server_url + "/shop2/reserveMobile";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("mobile", mobile)
                .add("ac", GV.appName)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Uses the /user path group. The new password is the only field beyond lang and token.
     */
    public void setPwd(String password, Callback callback) {
        String url = GV.server_url + "/user/setPwd";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("password", password)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * All four profile fields are sent on every call, so a caller changing one of them must still
     * supply the current values of the others.
     */
    public void setUserInfo(String username, String email, String messenger, String mobile, Callback callback) {
        String url = GV.server_url + "/shop/setUserInfo";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("username", username)
                .add("email", email)
                .add("messenger", messenger)
                .add("mobile", mobile)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * rights is one String that the caller builds. No list or structured encoding is done here.
     */
    public void setShopOwnerRights(String shopId, String rights, Callback callback) {
        String url = GV.server_url + "/shop2/setShopOwnerRights";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("shopId", shopId)
                .add("rights", rights)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Reads back, for the given shopId, what setShopOwnerRights writes, using the same shopId
     * field.
     */
    public void getShopOwnerRights(String shopId, Callback callback) {
        String url = GV.server_url + "/shop2/getShopOwnerRights";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("shopId", shopId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Eleven caller-supplied strings are sent as is, with no shop id. Apart from token, nothing in
     * the form says which existing shop an edit targets. sellCountries and stockCountries are each
     * one String, formatted by the caller.
     */
    public void newOrEditShop(String truename, String mobile, String name, String intro, String shopApplication, String email, String sellCountries, String stockCountries, String accountNumber, String accountName, String export, Callback callback) {
        String url = GV.server_url + "/shop/newOrEditShop";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("truename", truename)
                .add("mobile", mobile)
                .add("name", name)
                .add("intro", intro)
                .add("shopApplication", shopApplication)
                .add("email", email)
                .add("sellCountries", sellCountries)
                .add("stockCountries", stockCountries)
                .add("accountNumber", accountNumber)
                .add("accountName", accountName)
                .add("export", export)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * countryCodeIso is a separate parameter from lang. lang still comes from the loaded country,
     * so the two can differ. offset is the only Integer and is sent as text, for example 40 as 40.
     */
    public void getProductsByCriteria(String countryCodeIso, String catMainId, String catSubId, String tags, String keyword, String sort, Integer offset, Callback callback) {
        String url = GV.server_url + "/shop/getProductsByCriteria";
        // Debug log of the base server URL, written before the body is built.
        Log.d(TAG, "getProductsByCriteria" + GV.server_url);
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("countryCodeIso", countryCodeIso)
                .add("catMainId", catMainId)
                .add("catSubId", catSubId)
                .add("tags", tags)
                .add("keyword", keyword)
                .add("sort", sort)
                .add("offset", offset.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Uses the /user path group and sends truename and sid as two plain fields.
     */
    public void setTruenameAndSid(String truename, String sid, Callback callback) {
        String url = GV.server_url + "/user/setTruenameAndSid";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("truename", truename)
                .add("sid", sid)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Sends only the product id beyond lang and token. No confirmation or version field is
     * included.
     */
    public void removeProduct(String productId, Callback callback) {
        String url = GV.server_url + "/shop/removeProduct";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("productId", productId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Logs the call and its full URL at debug level, then sends productId with the caller-built
     * pvs string.
     */
    public void addProductPhotoVersion(String productId, String pvs, Callback callback) {
        Log.d(TAG, "ShowProduct calling addProductPhotoVersion");
        String url = GV.server_url + "/shop2/addProductPhotoVersion";
        Log.d(TAG, "ShowProduct " + url);
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("productId", productId)
                .add("pvs", pvs)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Model counterpart of addProductPhotoVersion, but it sends only modelId and has no pvs field.
     */
    public void addModelPhotoVersion(String modelId, Callback callback) {
        String url = GV.server_url + "/shop2/addModelPhotoVersion";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("modelId", modelId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * No product ids are sent. The request body is lang and token only.
     */
    public void maneuverProducts(Callback callback) {
        String url = GV.server_url + "/shop2/maneuverProducts";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Sends one product id. No position or rank value goes with it.
     */
    public void pushProductUp(String productId, Callback callback) {
        String url = GV.server_url + "/shop2/pushProductUp";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("productId", productId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Takes no arguments beyond the callback. The body is lang and token only.
     */
    public void addUserHeadVersion(Callback callback) {
        String url = GV.server_url + "/user/addUserHeadVersion";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * The only multipart request here. It carries token, folder, id and filename as text parts,
     * plus the file contents. The file part's own name and file name are both fixed as file, so
     * the caller's filename reaches the server only through the separate filename text part. No
     * lang field is sent.
     */
    public void uploadFile(String folder, String id, String filename, File file, Callback callback) {
        String url = GV.server_url + "/upload/uploadFile";
        // RequestBody.create over a File reads the file when OkHttp writes the body, after enqueue
        // has returned. The file must therefore still exist and be readable when the call actually
        // runs.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", ac.getSession().getToken())
                .addFormDataPart("folder", folder)
                .addFormDataPart("id", id)
                .addFormDataPart("filename", filename)
                .addFormDataPart("file", "file", RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // Enqueued on the same shared client as the form requests.
        client.newCall(request).enqueue(callback);
    }

    /**
     * Unlike most calls, lang here comes from GV.default_country_iso rather than the model's
     * loaded country. This request therefore does not depend on loadCountry() having a value. It
     * still reads the token and UUID from the session.
     */
    public void getInitialValues(String countryCode, String country, String city, String address, Callback callback) {
        String url = GV.server_url + "/shop/getInitialValues";
        Log.d(TAG, "getinit is " + url);
        Log.d(TAG, "getinit is uuid" + ac.getSession().getUUID());
        // Sends the app identity fields ac, appCode and brandName along with the device UUID and
        // the caller's country code and location strings.
        FormBody body = new FormBody.Builder()
                .add("lang", GV.default_country_iso)
                .add("token", ac.getSession().getToken())
                .add("uuid", ac.getSession().getUUID())
                .add("ac", GV.appName)
                .add("appCode", GV.appCode)
                .add("brandName", GV.brandName)
                .add("countryCode", countryCode)
                .add("country", country)
                .add("city", city)
                .add("address", address)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * One endpoint for both creating and editing. productId is passed as a String and forwarded
     * unchanged. score and numOfSolds are converted with toString, so both must be non-null; a
     * score of 4.0f goes out as 4.0.
     */
    public void newOrEditProduct(String productId, String name, String intro, String tags, String myCatMain, String myCatSub, String priceSlogan, String brand, String buySlogan, String maxCanBuy, String sellCountries, String myOnline, String advertiseFee, String adminNote, Float score, Integer numOfSolds, Callback callback) {
        String url = GV.server_url + "/shop/newOrEditProduct";
        // GV.appVersion is sent as version. The only other request that does this is
        // newOrEditProductModel. maxCanBuy is added last even though it comes earlier in the
        // parameter list, which changes only the field order.
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("version", GV.appVersion)
                .add("productId", productId)
                .add("name", name)
                .add("intro", intro)
                .add("tags", tags)
                .add("myCatMain", myCatMain)
                .add("myCatSub", myCatSub)
                .add("priceSlogan", priceSlogan)
                .add("brand", brand)
                .add("buySlogan", buySlogan)
                .add("sellCountries", sellCountries)
                .add("myOnline", myOnline)
                .add("advertiseFee", advertiseFee)
                .add("adminNote", adminNote)
                .add("score", score.toString())
                .add("numOfSolds", numOfSolds.toString())
                .add("maxCanBuy", maxCanBuy)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Overload that posts a countries string to the /shop path. The no-argument getCountries posts
     * to /shop2 instead, so the two overloads hit different endpoints.
     */
    public void getCountries(String countries, Callback callback) {
        String url = GV.server_url + "/shop/getCountries";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("countries", countries)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * deliveryId and siteId are converted with toString and must be non-null. date and status are
     * free-form strings passed unchanged.
     */
    public void newOrEditDeliverySite(Integer deliveryId, Integer siteId, String name, String date, String status, Callback callback) {
        String url = GV.server_url + "/shop/newOrEditDeliverySite";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("deliveryId", deliveryId.toString())
                .add("siteId", siteId.toString())
                .add("name", name)
                .add("date", date)
                .add("status", status)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * The ids are Integers converted with toString, while the price, profit, weight and size
     * values arrive as Strings and are sent exactly as given. Any number formatting is the
     * caller's job. Like newOrEditProduct, the body includes GV.appVersion as version.
     */
    public void newOrEditProductModel(Integer productId, Integer modelId, String name,
                                      String intro, String options, String inPrice,
                                      String profitRetail, String profitAgent,
                                      String deductProfitOneMore, String deductDeliverOneMore,
                                      String weight, String size, String minCanBuy,
                                      String frontStoreCountries, String deliverMode,
                                      Callback callback) {
        String url = GV.server_url + "/shop/newOrEditProductModel";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("version", GV.appVersion)
                .add("productId", productId.toString())
                .add("modelId", modelId.toString())
                .add("name", name)
                .add("intro", intro)
                .add("options", options)
                .add("inPrice", inPrice)
                .add("profitRetail", profitRetail)
                .add("profitAgent", profitAgent)
                .add("deductProfitOneMore", deductProfitOneMore)
                .add("deductDeliverOneMore", deductDeliverOneMore)
                .add("weight", weight)
                .add("size", size)
                .add("minCanBuy", minCanBuy)
                .add("frontStoreCountries", frontStoreCountries)
                .add("deliverMode", deliverMode)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * productId and questionId are converted with toString and must be non-null. question and
     * answer are forwarded as given.
     */
    public void newOrEditProductQuestion(Integer productId, Integer questionId, String question, String answer, Callback callback) {
        String url = GV.server_url + "/shop/newOrEditProductQuestion";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("productId", productId.toString())
                .add("questionId", questionId.toString())
                .add("question", question)
                .add("answer", answer)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * The model id is sent as text. Nothing identifies the owning product.
     */
    public void removeProductModel(Integer modelId, Callback callback) {
        String url = GV.server_url + "/shop/removeProductModel";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("modelId", modelId.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Sends only siteId beyond lang and token. The owning delivery id is not included.
     */
    public void removeDeliverySite(Integer siteId, Callback callback) {
        String url = GV.server_url + "/shop/removeDeliverySite";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("siteId", siteId.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Sends only questionId beyond lang and token.
     */
    public void removeProductQuestion(Integer questionId, Callback callback) {
        String url = GV.server_url + "/shop/removeProductQuestion";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("questionId", questionId.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Takes no arguments and sends lang and token only.
     */
    public void getGeneralInviteCoupon(Callback callback) {
        String url = GV.server_url + "/shop2/getGeneralInviteCoupon";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Besides the caller's fields, this adds GV.appCode, the same code getSysValuesByApp sends
     * when reading. sysValueId must be non-null, while weight and region travel as plain Strings.
     */
    public void newOrEditSysValue(Integer sysValueId, String name, String value, String type, String region, String weight, Callback callback) {
        String url = GV.server_url + "/sysvalue/newOrEditSysValue";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("sysValueId", sysValueId.toString())
                .add("name", name)
                .add("value", value)
                .add("type", type)
                .add("region", region)
                .add("weight", weight)
                .add("appCode", GV.appCode)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * couponId is the only Integer and is converted with toString. Every other field, including
     * the date range, quantity and newCustomerOnly, is a String the caller has already formatted.
     */
    public void newOrEditCoupon(Integer couponId, String name, String value, String priceMin, String dateStart, String dateEnd, String quantity, String memo, String tag, String newCustomerOnly, Callback callback) {
        String url = GV.server_url + "/shop/newOrEditCoupon";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("couponId", couponId.toString())
                .add("name", name)
                .add("value", value)
                .add("priceMin", priceMin)
                .add("dateStart", dateStart)
                .add("dateEnd", dateEnd)
                .add("quantity", quantity)
                .add("memo", memo)
                .add("tag", tag)
                .add("newCustomerOnly", newCustomerOnly)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Sends the coupon id as text. No shop id goes with it.
     */
    public void removeCoupon(Integer couponId, Callback callback) {
        String url = GV.server_url + "/shop/removeCoupon";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("couponId", couponId.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * offset is already a String here, unlike the Integer offset of getProductsByCriteria.
     */
    public void getShopWithProducts(String shopId, String sort, String offset, Callback callback) {
        // shopId, sort and offset are all added as given, so a caller turning a number into the
        // offset must produce the text form itself.
        String url = GV.server_url + "/shop/getShopWithProducts";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("shopId", shopId)
                .add("sort", sort)
                .add("offset", offset)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * online is sent as the text true or false via Boolean.toString, and must be non-null.
     */
    public void getProductWithRelates(String productId, Boolean online, Callback callback) {
        String url = GV.server_url + "/shop/getProductWithRelates";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("productId", productId)
                .add("online", online.toString())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * The history request sends lang and token only.
     */
    public void getViewHistory(Callback callback) {
        String url = GV.server_url + "/shop/getViewHistory";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Overload with no input: it posts to /shop2/getCountries, while the String overload targets
     * /shop/getCountries.
     */
    public void getCountries(Callback callback) {
        String url = GV.server_url + "/shop2/getCountries";
        // An empty form body, with no lang and no token, so this request sends no session data at
        // all.
        FormBody body = new FormBody.Builder()
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Sends token with the registerId, device and brand strings, and no lang field.
     */
    public void updateRegisterId(String registerId, String device, String brand, Callback callback) {
        String url = GV.server_url + "/shop2/updateRegisterId";
        FormBody body = new FormBody.Builder()
                .add("token", ac.getSession().getToken())
                .add("registerId", registerId)
                .add("device", device)
                .add("brand", brand)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Sends the product id only. No share target or channel is included.
     */
    public void addProductShared(String productId, Callback callback) {
        String url = GV.server_url + "/shop2/addProductShared";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("productId", productId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Sends both shopId and productId, unlike addProductCoupon, which pairs productId with a code.
     */
    public void createProductCoupon(String shopId, String productId, Callback callback) {
        String url = GV.server_url + "/shop2/createProductCoupon";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("shopId", shopId)
                .add("productId", productId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }

    /**
     * Posts the given code together with productId to the /shop2 group.
     */
    public void addProductCoupon(String productId, String code, Callback callback) {
        String url = GV.server_url + "/shop2/addProductCoupon";
        FormBody body = new FormBody.Builder()
                .add("lang", ac.getModel().loadCountry().getValue().getCountryCodeIso())
                .add("token", ac.getSession().getToken())
                .add("productId", productId)
                .add("code", code)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        this.client.newCall(request).enqueue(callback);
    }
}
