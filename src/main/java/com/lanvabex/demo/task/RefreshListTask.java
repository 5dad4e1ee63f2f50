/*
 * Loads a page of the list through APIHelper.findall on a background thread. It takes offset,
 * limit, direct, timestamp and uid as numeric strings, in that order, then a login hash, and
 * returns the JSON text.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class RefreshListTask extends BaseAPITask<String> {

    String loginhash;
    int offset;
    int limit;
    int direct;
    int timestamp;
    int uid;

    @Override
    protected String doInBackground(String... params) {
        if (params.length < 6) return null;
        String json = null;

        this.offset = Integer.parseInt(params[0]);
        this.limit = Integer.parseInt(params[1]);
        this.direct = Integer.parseInt(params[2]);
        // timestamp is parsed as an int, so a value above 2147483647, such as a millisecond time,
        // throws NumberFormatException.
        this.timestamp = Integer.parseInt(params[3]);
        this.uid = Integer.parseInt(params[4]);
        this.loginhash = params[5];
        APIHelper h = new APIHelper();
        try {
            json = h.findall(offset, limit, direct, timestamp, uid, loginhash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
