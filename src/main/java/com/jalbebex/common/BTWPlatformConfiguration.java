/*
 * Keeps recently used login accounts in the private SharedPreferences file "btwan" and mirrors
 * them in memory as two parallel lists. Entries are stored under numbered keys
 * username1/password1, username2/password2 and so on. initialize reads them from index 1 until the
 * first empty username. save writes the current user at index 1, then up to five cached accounts
 * after it, and reloads the cache from the file. initialize should run before save, because save
 * builds its output from the in-memory lists.
 */
package com.jalbebex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * 用Android的shareprefence实现保存用户信息
 * 
 */
public final class BTWPlatformConfiguration {

    private final static String TAG = BTWPlatformConfiguration.class.getSimpleName();
    private final static String BTWan = "btwan";
    private final static String Username = "username";
    private final static String Password = "password";
    private final static String SaveLoginState = "save_login_state";
    private static BTWPlatformConfiguration _instance = null;
    private boolean debuggable = false; // 判断是否debug版
    
    /**
     * The single instance is created lazily on the first call.
     */
    public static BTWPlatformConfiguration getInstance() {
        if (_instance == null) {
            _instance = new BTWPlatformConfiguration();
        }
        return _instance;
    }
    
    /**
     * 保存用户信息,并清除现有的,保证缓存为最新的
     * @param context 上下文
     */
    public void save(Context context, String currentUsername, String currentPassword) {
        SharedPreferences settings = context.getSharedPreferences(BTWan, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Trace: a cache of [a, b] and a save of c write username1=c, username2=a and username3=b.
        int index = 1;
        UtilityAndroid.Logd(TAG, Username + index);
        // 移除已存在的用户信息
        removeAccount(currentUsername);
        editor.putString(Username + index, currentUsername);
        // When remember-password is off, an empty string is stored in place of the password.
        editor.putString(Password + index++, isRememberPassword() ? currentPassword : "");
        List<String> username = _accounts.first;
        List<String> password = _accounts.second;
        int count = username.size();
        // At most five cached accounts follow the current one, so indexes 1 to 6 are written.
        count = Math.min(5, count);            // 仅缓存5个用户
        // 将当前用户信息先保存，用于再次登陆
        // 1 保存缓存账号信息
        for (int i = 0; i < count; ++i) {
            editor.putString(Username + index, username.get(i));
            editor.putString(Password + index++, isRememberPassword() ? password.get(i) : "");
        }
        // 2 保存是否记住密码的缓存
        UtilityAndroid.Logd(TAG, "saveLoginState=" + isRememberPassword());
        editor.putBoolean(SaveLoginState, isRememberPassword());
        editor.commit();
        // Clearing the cache and reading the file again makes the in-memory lists match what was
        // just committed.
        clear();
        initialize(context);
    }
    
    private void removeAccount(String username) {
        List<String> currentUsernames = _accounts.first;
        List<String> currentPasswords = _accounts.second;
        int count = currentUsernames.size();
        String aUsername = null;
        for (int i = 0; i < count; ++i) {
            aUsername = currentUsernames.get(i);
            // Only the first matching username is removed. Both lists lose the same index, so
            // usernames and passwords stay paired.
            if (username.equals(aUsername)) {
                currentUsernames.remove(i);
                currentPasswords.remove(i);
                break;
            }
        }
    }
    
    /**
     * first = username; second = password
     */
    public Pair<List<String>, List<String>> getAccounts() {
        // Returns the live lists held by this instance, so later save or initialize calls change
        // what the caller sees.
        return _accounts;
    }
    
    public boolean isRememberPassword() {
        return saveLoginState;
    }
    
    /**
     * Despite its name, this method sets the remember-password flag.
     */
    public void isRemeberPassword(boolean remember) {
        saveLoginState = remember;
        UtilityAndroid.Logd(TAG, "saveLoginState=" + saveLoginState);
    }
    
    /**
     * 初始化SharePrefernces文件，读取已保存的信息
     * @param context
     */
    public void initialize(Context context) {
        clear();
        SharedPreferences settings = context.getSharedPreferences(BTWan, Context.MODE_PRIVATE);
        // The remember flag defaults to true when the key has never been saved.
        isRemeberPassword(settings.getBoolean(SaveLoginState, true));
        int index = 1;
        String usern = null;
        while (true) {
            usern = settings.getString(Username + index, "");
            String pwd = settings.getString(Password + index++, "");
            // Reading stops at the first missing or empty username, so any entries after a gap are
            // ignored.
            if (usern == null || usern.equals("")) {
                break;
            }
            // When remember is off, passwords are blanked in memory even if the file still holds
            // them.
            pwd = isRememberPassword() ? pwd : "";
            _accounts.first.add(usern);
            _accounts.second.add(pwd);
        }
    }
    
    private void clear() {
        _accounts.first.clear();
        _accounts.second.clear();
    }
    
    private boolean saveLoginState;
    /**
     * Index i of first holds a username and index i of second holds its password.
     */
    private Pair<List<String>, List<String>> _accounts = new Pair<List<String>, List<String>>(
    		new ArrayList<String>(), new ArrayList<String>());
    
    //设置调试模式
    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }
    
    public boolean isDebuggable() {
        return debuggable;
    }
}
