/*
 * Caches two JSON strings under ZHUTI_REC_KEY and ZHUTI_LIST_KEY in mSp and returns them parsed.
 * The setters store text without checking it. Each getter builds a new JSONObject, or returns null
 * when the key is unset or the text does not parse.
 */
package com.lanvabex.demo.ent;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches the recommended and listed theme comics as raw JSON text in the "com.lanvabex.zhutimanhua"
 * preferences.
 */
public class ZhutiManhuaModel extends ASpModel {
    public static final String ZHUTI_REC_KEY = "com.lanvabex.zhutimanhua.zhutireckey";
    public static final String ZHUTI_LIST_KEY = "com.lanvabex.zhutimanhua.zhutilistkey";
    
    public ZhutiManhuaModel(Context ctx) {
        super(ctx);
    }

    @Override
    protected String getSpNameSpace() {
        return "com.lanvabex.zhutimanhua";
    }
    
    /**
     * 保存数据到本地
     */
    public void setZhutiRec(String data) {
        // Any string is accepted, and bad JSON shows up only later, as null from getZhutiRec.
        mSp.edit().putString(ZHUTI_REC_KEY, data).commit(); 
    }

    /**
     * 获取推荐主题漫画
     */
    public JSONObject getZhutiRec() {
        String json = mSp.getString(ZHUTI_REC_KEY, null);
        if (json != null) {
            try {
                // Parses on every call, so each caller gets its own object and can change it
                // without touching the cached text.
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * 保存数据
     */
    public void setZhutiList(String data) {
        mSp.edit().putString(ZHUTI_LIST_KEY, data).commit();
    }
    
    /**
     * 获取数据
     */
    public JSONObject getZhutiList() {
        // Works the same as getZhutiRec, but for the list key.
        String json = mSp.getString(ZHUTI_LIST_KEY, null);
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    
}
