/*
 * Sends a JSONObject with a uid and login hash to APIHelper.userupdateinfo on a background thread
 * and returns the reply string, or null if the call throws.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class UpdateUserinfoTask extends BaseAPITask<Object>{

       JSONObject data;
       String loginhash;
       int uid;

    @Override
    protected String doInBackground(Object[] params) {

        data = (JSONObject) params[0];
        // Arguments are cast, not parsed, so params must hold a JSONObject, an Integer and a
        // String. Otherwise ClassCastException or ArrayIndexOutOfBoundsException is thrown.
        uid = (Integer) params[1];
        loginhash = (String) params[2];
        APIHelper h = new APIHelper();
        try {
            return h.userupdateinfo(data,uid,loginhash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
