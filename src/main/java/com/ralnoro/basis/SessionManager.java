package com.ralnoro.basis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.ralnoro.account.LoginPwd;
import com.ralnoro.account.LoginSms;
import com.ralnoro.myshop.domain.Coupon;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SessionManager {
    static SessionManager instance;

    // Shared Preferences
    SharedPreferences pref;

    SharedPreferences.Editor editor;
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Shared preferences file name
    private static final String PREF_NAME = "zebra_session";

    private static final String IS_LOGIN = "IsLoggedIn";

    public static final String KEY_ID = "id";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_UUID = "uuid";

    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(
                PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public  void createLoginSession (String id, String token) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing Id in pref
        editor.putString(KEY_ID, id);
        // Storing token
        editor.putString(KEY_TOKEN, token);

        // commit changes
        editor.commit();
    }

    public void loginPwd() {
        // Check login status
        if (!this.isLoggedIn()) {

            // User is not logged in redirect to Login Activity
            Intent i = new Intent(_context, LoginPwd.class);

            // Closing all the Activities from stack
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Staring Login Activity
            _context.startActivity(i);
        }
    }

    public void loginSms() {
        // Check login status
        if (!this.isLoggedIn()) {

            // User is not logged in redirect to Login Activity
            Intent i = new Intent(_context, LoginSms.class);

            // Closing all the Activities from stack
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Staring Login Activity
            _context.startActivity(i);
        }
    }

    public String getUUID(){
        String rt = pref.getString(KEY_UUID, "0");
        if(rt.equals("0")){
            editor.putString(KEY_UUID, UUID.randomUUID().toString());
            editor.commit();
            rt = pref.getString(KEY_UUID, "0");
        }
        return rt;
    }




    /**
     * Get stored session data
     * */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_ID, pref.getString(KEY_ID, null));
        user.put(KEY_TOKEN, pref.getString(KEY_TOKEN, null));
        return user;
    }

    public  String getToken(){
        return pref.getString(KEY_TOKEN, "0");
    }
    public String getId(){
        return pref.getString(KEY_ID, "0");
    }

    /**
     * Clear session details
     * */
    public void logoutUser() {
        // Clearing login data from Shared Preferences
        editor.remove(KEY_ID);
        editor.remove(KEY_TOKEN);
        editor.remove(IS_LOGIN);
        editor.commit();
    }

    /**
     * Records a share of the product; the callback gets 1 when the server took it, else 0.
     */
    public void addProductShared(Integer productId, Function1<Integer, Unit> callback) {
        NetCall.getInstance().addProductShared(productId.toString(), onMainThread(rd -> callback.invoke(isSuccess(rd) ? 1 : 0)));
    }

    /**
     * Gets the user's coupon of the shop for sharing the product; the callback gets null on failure.
     */
    public void createProductCoupon(Integer shopId, Integer productId, Function1<Coupon, Unit> callback) {
        NetCall.getInstance().createProductCoupon(shopId.toString(), productId.toString(), onMainThread(rd -> callback.invoke(isSuccess(rd) ? rd.getCoupon() : null)));
    }

    /**
     * Ties the coupon code to the product; the callback gets the server's message, or "" on failure.
     */
    public void addProductCoupon(Integer productId, String code, Function1<String, Unit> callback) {
        NetCall.getInstance().addProductCoupon(productId.toString(), code, onMainThread(rd -> callback.invoke(isSuccess(rd) ? rd.getMessage() : "")));
    }

    private static boolean isSuccess(ReplyData rd) {
        return rd != null && rd.getStatus() == ReplyData.Status.success;
    }

    /** Reads the reply as ReplyData (null when the call failed) and hands it on on the main thread. */
    private static Callback onMainThread(Function1<ReplyData, Unit> then) {
        Handler main = new Handler(Looper.getMainLooper());
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> then.invoke(null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ReplyData rd;
                try {
                    rd = new Gson().fromJson(response.body().string(), ReplyData.class);
                } catch (Exception e) {
                    rd = null;
                }
                ReplyData reply = rd;
                main.post(() -> then.invoke(reply));
            }
        };
    }

    /**
     * Quick check for login
     * **/
    // Get Login State
    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }
}
