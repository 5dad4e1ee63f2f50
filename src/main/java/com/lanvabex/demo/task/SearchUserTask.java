/*
 * Searches by keyword through APIHelper.usersearch on a background thread and returns its JSON
 * string, or null when there are too few arguments or the call fails.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class SearchUserTask extends BaseAPITask<String> {

    String keyword;
    String loginhash;
    int uid;

    @Override
    protected String doInBackground(String... strings) {
        if (strings.length < 3) return null;
        String json = null;

        // The keyword goes through as given, unparsed; only strings[1] has to be numeric.
        this.keyword = strings[0];
        this.uid = Integer.parseInt(strings[1]);
        this.loginhash = strings[2];
        APIHelper h = new APIHelper();
        try {
            json = h.usersearch(keyword, uid, loginhash);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
