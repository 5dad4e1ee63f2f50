/*
 * Callbacks that receive either a raw result string with its task, a JSONObject, or an error
 * string.
 */
package com.lanvabex.demo.task;

import org.json.JSONObject;

public interface OnTaskResultListener {

    void after(String result,IBaseAPITask task);
    void success(JSONObject result);
    void fail(String error);
}
