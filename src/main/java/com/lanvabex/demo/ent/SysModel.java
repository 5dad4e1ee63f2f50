/*
 * Stores app-wide settings as single values in mSp: a seen-intro flag, sync, Wi-Fi download and
 * sound switches, and a network type. Most settings have a no-argument overload that reads the
 * value with a fixed default and an overload taking a value that writes it.
 */
package com.lanvabex.demo.ent;

import android.content.Context;

/**
 * 与系统相关的model，包括是否看过宣传图，是否wifi下载等数据
 */
public class SysModel extends ASpModel {
    public static final String VISIT_MANHUA_REF = "visitmanhua";
    public static final String VOICE_REF = "novoice";
    public static final String WIFI_DOWNLOAD_REF = "wifidownload";
    public static final String LIKE_SYNC_REF = "likesync";
    public static final String COMMENT_SYNC_REF = "commentsync";
    public static final String NETWORK_REF = "networkref";
    
    /**
     * These are the values network() is meant to hold. They are stored as plain ints, so
     * network(int) accepts any number.
     */
    public static final int NETWORK_UNDETECTED = 0;
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;
    
    public SysModel(Context ctx) {
        super(ctx);
    }
    
    /**
     * 看过启动宣传后将标记为true
     */
    public void visitManhuaAct() {
        // Only ever sets true; nothing here resets the flag to false.
        mSp.edit().putBoolean(VISIT_MANHUA_REF, true).commit();
    }
    
    /**
     * 是否看过宣传图
     * 
     * @return 看过返回true，默认false
     */
    public boolean hasVisitManhuaAct() {
        return mSp.getBoolean(VISIT_MANHUA_REF, false);
    }
    
    public boolean likeSync() {
        // An unset value reads as true, so sync counts as on until likeSync(false) is stored.
        return mSp.getBoolean(LIKE_SYNC_REF, true);
    }
    
    public boolean likeSync(boolean val) {
        // Returns the result of commit, so callers can see whether the write succeeded.
        return mSp.edit().putBoolean(LIKE_SYNC_REF, val).commit();
    }
    
    public boolean commentSync() {
        return mSp.getBoolean(COMMENT_SYNC_REF, true);
    }
    
    public boolean commentSync(boolean val) {
        return mSp.edit().putBoolean(COMMENT_SYNC_REF, val).commit();
    }
    
    
    public boolean wifiDownload() {
        // Like the sync and voice switches, this defaults to true when never written.
        return mSp.getBoolean(WIFI_DOWNLOAD_REF, true);
    }
    
    public boolean wifiDownload(boolean val) {
        return mSp.edit().putBoolean(WIFI_DOWNLOAD_REF, val).commit();
    }
    
    public int network() {
        // Returns NETWORK_UNDETECTED (0) until network(int) has been called.
        return mSp.getInt(NETWORK_REF, NETWORK_UNDETECTED);
    }
    
    public void network(int newtype) {
        mSp.edit().putInt(NETWORK_REF, newtype).commit();
    }
    
    
    /**
     * 是否需要声音
     * 
     * @return true = 需要声音
     */
    public boolean voice() {
        return mSp.getBoolean(VOICE_REF, true);
    }
    
    /**
     * 设置是否需要声音
     */
    public boolean voice(boolean val) {
        return mSp.edit().putBoolean(VOICE_REF, val).commit();
    }

    @Override
    protected String getSpNameSpace() {
        return "com.lanvabex.sys";
    }

}
