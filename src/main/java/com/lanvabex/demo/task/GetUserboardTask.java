/*
 * Runs one userboards request on a background thread. Six string arguments become five ints and a
 * login hash, which go to a new APIHelper; the JSON string it returns is the task result.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class GetUserboardTask extends BaseAPITask<String> {

    String loginhash;
    private int uid;
    private int offset;
    private int limit;
    private int direct;
    int userid;

    @Override
    protected String doInBackground(String... para) {
        // With fewer than six arguments the task returns null and makes no call. A non-numeric
        // value among the first five throws NumberFormatException here, outside the try.
        if (para.length < 6) return null;
        String json = null;
        uid = Integer.parseInt(para[0]);
        offset = Integer.parseInt(para[1]);
        limit = Integer.parseInt(para[2]);
        direct = Integer.parseInt(para[3]);
        userid = Integer.parseInt(para[4]);
        this.loginhash = para[5];
        APIHelper h = new APIHelper();
        try {
            json = h.userboards(uid, offset, limit, direct, userid, loginhash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
