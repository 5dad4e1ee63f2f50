/*
 * Calls APIHelper.unlike on a background thread with tid, uid and the login hash parsed from three
 * arguments, and returns the JSON string or null.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class UnlikeTask extends BaseAPITask<String> {

    String loginhash;
    int tid;
    int uid;

    @Override
    protected String doInBackground(String... strings) {
        // Short input gives a null result; exceptions from the call are printed and null is
        // returned.
        if (strings.length < 3) return null;
        String json = null;

        this.tid = Integer.parseInt(strings[0]);
        this.uid = Integer.parseInt(strings[1]);
        this.loginhash = strings[2];

        APIHelper h = new APIHelper();
        try {
            json = h.unlike(tid,uid,loginhash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
