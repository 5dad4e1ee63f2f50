/*
 * Calls APIHelper.zhutirec on a background thread with a limit, uid and login hash from three
 * strings, and returns the JSON string, or null if the call throws.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class ZhutiRecTask extends BaseAPITask<String> {

   private int limit;
   private int uid;
   private String loginhash;

    @Override
    protected String doInBackground(String... strings) {
        // The task needs three strings; fewer strings, or a non-numeric limit or uid, throw before
        // the try.
        this.limit = Integer.parseInt(strings[0]);
        this.uid = Integer.parseInt(strings[1]);
        this.loginhash = strings[2];
        APIHelper h = new APIHelper();
        try {
            return h.zhutirec(limit,uid,loginhash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
