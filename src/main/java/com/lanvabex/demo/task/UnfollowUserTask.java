/*
 * Calls APIHelper.unfollow on a background thread with uid and userid parsed from the first two
 * strings plus the login hash, and returns its JSON string or null.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class UnfollowUserTask extends BaseAPITask<String> {

    String loginhash;
    int uid;
    int userid;

    @Override
    protected String doInBackground(String... strings) {
        String json = null;

        // With fewer than three arguments the task returns null before any parsing.
        if (strings.length < 3) return null;
        this.uid = Integer.parseInt(strings[0]);
        this.userid = Integer.parseInt(strings[1]);
        this.loginhash = strings[2];
        APIHelper h = new APIHelper();
        try {
            json = h.unfollow(uid, userid, loginhash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
