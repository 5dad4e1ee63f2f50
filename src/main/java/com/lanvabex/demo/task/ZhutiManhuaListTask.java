/*
 * Calls APIHelper.zhutimanhualist on a background thread; six strings give zhutiid, offset, limit,
 * direct, uid and the login hash, and the JSON string it returns is the result.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class ZhutiManhuaListTask extends BaseAPITask<String> {

    @Override
    protected String doInBackground(String... strings) {
        String json = null;
        // The length check comes before parsing, so short input returns null instead of throwing;
        // the values are kept in locals, not fields.
        if (strings.length < 6) return null;
        int zhutiid = Integer.parseInt(strings[0]);
        int offset = Integer.parseInt(strings[1]);
        int limit = Integer.parseInt(strings[2]);
        int direct = Integer.parseInt(strings[3]);
        int uid = Integer.parseInt(strings[4]);
        String loginhash = strings[5];
        APIHelper h = new APIHelper();
        try {
            json = h.zhutimanhualist(zhutiid, offset, limit, direct, uid, loginhash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
