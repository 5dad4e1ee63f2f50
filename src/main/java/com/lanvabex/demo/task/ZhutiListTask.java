/*
 * Calls APIHelper.zhutilist on a background thread with offset, limit, direct, uid and the login
 * hash taken from five strings, and returns its JSON or null.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class ZhutiListTask extends BaseAPITask<String> {

    String loginhash;
    int offset;
    int limit ;
    int direct;
    int uid;

    @Override
    protected String doInBackground(String... strings) {
        // The task needs five strings. Fewer throw ArrayIndexOutOfBoundsException and non-numeric
        // values throw NumberFormatException, both outside the try.
        this.offset = Integer.parseInt(strings[0]);
        this.limit = Integer.parseInt(strings[1]);
        this.direct = Integer.parseInt(strings[2]);
        this.uid = Integer.parseInt(strings[3]);
        this.loginhash = strings[4];

        APIHelper h = new APIHelper();
        try {
            return h.zhutilist(offset,limit,direct,uid,loginhash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
