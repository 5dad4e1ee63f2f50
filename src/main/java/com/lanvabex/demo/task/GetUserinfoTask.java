/*
 * Calls APIHelper.userinfo on a background thread with two ids parsed from the arguments plus a
 * login hash, and returns the JSON string it gets back.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class GetUserinfoTask extends BaseAPITask<String> {

    String loginhash;
    private int uid;
    private int userid;

    @Override
    protected String doInBackground(String... strings) {
        // With fewer than three arguments the task returns null; an exception from the call is
        // printed and the result stays null.
        if (strings.length < 3) return null;
        String json = null;
        this.uid = Integer.parseInt(strings[0]);
        this.userid = Integer.parseInt(strings[1]);
        this.loginhash = strings[2];
        APIHelper h = new APIHelper();
        try {
            json = h.userinfo(uid, userid, loginhash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
