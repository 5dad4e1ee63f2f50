/*
 * Sends an attitude on an item through APIHelper.showattitude on a background thread and returns
 * the JSON reply. Four arguments are required; a fifth, sync, is optional.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class ShowAttitudeTask extends BaseAPITask<String> {

    String loginhash;
    int tid;
    int type;
    int uid;
    /**
     * This default is what gets sent when callers pass only four arguments.
     */
    int sync = 1;
    /**
     * Public int codes for type; the value parsed from strings[1] is passed on without being
     * checked against them.
     */
    public static final int TYPE_LIKE = 0;
    public static final int TYPE_FLOWER = 1;
    public static final int TYPE_EGG = 2;

    @Override
    protected String doInBackground(String... strings) {
        if (strings.length < 4) return null;
        String json = null;
        this.tid = Integer.parseInt(strings[0]);
        this.type = Integer.parseInt(strings[1]);
        this.uid = Integer.parseInt(strings[2]);
        this.loginhash = strings[3];
        // sync is optional and keeps its default when not passed
        if (strings.length > 4) {
            this.sync = Integer.parseInt(strings[4]);
        }
        APIHelper h = new APIHelper();
        try {
            json = h.showattitude(tid, type, uid, loginhash,sync);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
