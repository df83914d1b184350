package com.ralnoro.basis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnoro.account.LoginPwd;
import com.ralnoro.account.LoginSms;

import java.util.HashMap;
import java.util.UUID;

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

    public  void createLoginSession (String token, String alias) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing Id in pref
        editor.putString(KEY_ID, token);
        // Storing token
        editor.putString(KEY_TOKEN, alias);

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
     * Quick check for login
     * **/
    // Get Login State
    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }
}
