/*
 * Calls APIHelper.zhutiinfo on a background thread with two Integer ids and a login hash, and
 * returns the JSON string or null.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class ZhutiInfoTask extends BaseAPITask<Object> {

    int zhutiid;
    int uid;
    String loginhash;

    @Override
    protected String doInBackground(Object[] objects) {

        this.zhutiid = (Integer) objects[0];
        this.uid = (Integer) objects[1];
        // String.valueOf accepts any object, so a null third argument becomes the text "null"
        // rather than failing.
        this.loginhash = String.valueOf(objects[2]);
        APIHelper h = new APIHelper();
        try {
            return h.zhutiinfo(zhutiid, uid,loginhash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
