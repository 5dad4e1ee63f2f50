/*
 * Keeps three server responses (fans, follows and recommended users) as raw JSON strings under
 * fixed keys through mSp, and offers parsed views and id lookups over them. updateFans and
 * updateFollows start tasks whose success callback stores the response with the matching setter.
 * The getters and the isMyFans/isMyFollows lookups therefore reflect only the last successful
 * fetch, and give null or false before one. Nothing here fetches the recommended-user entry, so it
 * changes only when setUserRec is called.
 */
package com.lanvabex.demo.ent;

import android.content.Context;

import com.lanvabex.demo.task.GetFansinfoTask;
import com.lanvabex.demo.task.GetFollowinfoTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Caches the fans, follows and recommended-user responses as raw JSON text in the
 * "com.lanvabex.snsmodel" preferences. Getters return null when nothing has been stored yet.
 */
public class SnsModel extends ASpModel {
    /**
     * Each getter/setter pair reads and writes only its own key, so the three cached responses
     * never overwrite one another.
     */
    public static final String FANS_KEY = "com.lanvabex.snsmodel.fans";
    public static final String FOLLOWS_KEY = "com.lanvabex.snsmodel.follows";
    public static final String REC_KEY = "com.lanvabex.snsmodel.recuser";
    
    public SnsModel(Context ctx) {
        super(ctx);
    }

    @Override
    protected String getSpNameSpace() {
        return "com.lanvabex.snsmodel";
    }
    
    public String getMyFans() {
        // A null default marks "never stored", which the parsing methods test before they build a
        // tokener.
        return mSp.getString(FANS_KEY, null);
    }
    
    /**
     * Returns null both when nothing is stored and when the text fails to parse, so callers cannot
     * tell those two cases apart.
     */
    public JSONObject getMyFansJson() {
        JSONObject retobj = null;
        String json = getMyFans();
        if (json != null) {
            JSONTokener tokener = new JSONTokener(json);
            try {
                // nextValue reads only the first JSON value in the string, and any text after it
                // is ignored.
                JSONObject temp = (JSONObject) tokener.nextValue();
                if (temp != null) {
                    retobj = temp;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retobj;
    }
    
    public void setMyFans(String val) {
        // Stores the string as given, with no check that it parses.
        mSp.edit().putString(FANS_KEY, val).commit();
    }
    
    /**
     * Parses the cached text on every call and scans data.list for an element whose "id" equals
     * oid. For example, with {"data":{"list":[{"id":7},{"id":9}]}} stored, isMyFans(9) returns
     * true at index 1 and isMyFans(5) returns false after both checks. A missing "data", "list" or
     * "id" throws JSONException, which is caught, so the result is false.
     */
    public boolean isMyFans(int oid) {
        String json = getMyFans();
        if (json == null) {
            return false;
        }
        JSONTokener tokener = new JSONTokener(json);
        try {
            JSONObject result = (JSONObject) tokener.nextValue();
            JSONObject data = result.getJSONObject("data");
            
            JSONArray user_list = data.getJSONArray("list");
            
            for (int i = 0; i < user_list.length(); i++) {
                JSONObject u = user_list.getJSONObject(i);
                if (u.getInt("id") == oid) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public void updateFans() {
        // Requires that a user can be loaded, because its id and loginhash go into the request
        // arguments.
        Usermain user = Usermain.getInstance(mContext);
        
        GetFansinfoTask ftask = new GetFansinfoTask();
        ftask.setOnTaskResultListener(new OnTaskResultListener() {
            
            @Override
            public void success(JSONObject result) {
                // Replaces the whole cached fans string with the new response. fail and after do
                // nothing, so an error keeps the old cache.
                setMyFans(result.toString());
            }
            
            @Override
            public void fail(String result) {}

            @Override
            public void after(String result, IBaseAPITask task) {}
        });
        // Uses the same argument layout as updateFollows except the third value: 100 here versus
        // 1000 there.
        ftask.execute(new String[] { user.getId() + "", "0", "100", "0", user.getId() + "", user.getLoginhash() });
    }
    
    public void updateFollows() {
        Usermain user = Usermain.getInstance(mContext);
        
        GetFollowinfoTask ftask = new GetFollowinfoTask();
        ftask.setOnTaskResultListener(new OnTaskResultListener() {
            
            @Override
            public void success(JSONObject result) {
                setMyFollows(result.toString());
            }
            
            @Override
            public void fail(String result) {}

            @Override
            public void after(String result, IBaseAPITask task) {}
        });
        // The third value is 1000 here, against 100 in updateFans.
        ftask.execute(new String[] { user.getId() + "", "0", "1000", "0", user.getId() + "", user.getLoginhash() });
    }
    
    public String getMyFollows() {
        return mSp.getString(FOLLOWS_KEY, null);
    }
    
    public JSONObject getMyFollowsJson() {
        JSONObject retobj = null;
        String json = getMyFollows();
        if (json != null) {
            JSONTokener tokener = new JSONTokener(json);
            try {
                JSONObject temp = (JSONObject) tokener.nextValue();
                if (temp != null) {
                    retobj = temp;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retobj;
    }
    
    public void setMyFollows(String val) {
        mSp.edit().putString(FOLLOWS_KEY, val).commit();
    }
    
    /**
     * Same lookup as isMyFans, but over the follows cache: it parses the text, walks data.list and
     * compares each "id" with oid, returning false when the data is absent or malformed.
     */
    public boolean isMyFollows(int oid) {
        String json = getMyFollows();
        if (json == null) {
            return false;
        }
        JSONTokener tokener = new JSONTokener(json);
        try {
            JSONObject result = (JSONObject) tokener.nextValue();
            JSONObject data = result.getJSONObject("data");
            
            JSONArray user_list = data.getJSONArray("list");
            
            for (int i = 0; i < user_list.length(); i++) {
                JSONObject u = user_list.getJSONObject(i);
                if (u.getInt("id") == oid) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * This is the only writer of REC_KEY in this class.
     */
    public void setUserRec(String val) {
        mSp.edit().putString(REC_KEY, val).commit();
    }
    
    public String getUserRec() {
        return mSp.getString(REC_KEY, null);
    }
    
    /**
     * Same parsing as getMyFansJson: null when nothing is stored or when the text fails to parse.
     */
    public JSONObject getUserRecJson() {
        JSONObject retobj = null;
        String json = getUserRec();
        if (json != null) {
            JSONTokener tokener = new JSONTokener(json);
            try {
                JSONObject temp = (JSONObject) tokener.nextValue();
                if (temp != null) {
                    retobj = temp;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retobj;
    }
}
