package com.lanvabex.demo.ent;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ArclistModel extends ASpModel{

	public static final String ARC_LIST_REF = "com.lanvabex.arclist.list";
	/**
	 * Per-item keys append the aid, e.g. aid 12 gives "com.lanvabex.arclist.download12".
	 */
	public static final String ARC_DOWNLOAD_REF = "com.lanvabex.arclist.download";
	public static final String ARC_LAST_REFRESH = "com.lanvabex.arclist.lastrefresh";
	
	public ArclistModel(Context ctx) {
		super(ctx);
	}

	@Override
	protected String getSpNameSpace() {
		return "com.lanvabex.arclist";
	}
	
	public void setArcList(String json){
		SharedPreferences.Editor e = mSp.edit();
		e.putString(ARC_LIST_REF, json);
		e.commit();
	}
	
	/**
	 * The argument is not read. Returns the raw stored JSON, or null if none was stored.
	 */
	public String getArcList(String arclist){
		return mSp.getString(ARC_LIST_REF, null);
	}
	
	/**
	 * An aid counts as downloaded once any string is stored under its key.
	 */
	public boolean isDownloaded(int aid){
		String contents = mSp.getString(ARC_DOWNLOAD_REF+aid, null);
		if(contents!=null)
			return true;
		return false;
	}
	
	public void setDownloaded(int aid,JSONObject data){
		SharedPreferences.Editor e = mSp.edit();
		e.putString(ARC_DOWNLOAD_REF+aid, data.toString());
		e.commit();
	}
	
	/**
	 * Returns the stored object for this aid, or null when nothing is stored or the stored text does
	 * not parse as JSON.
	 */
	public JSONObject getDownloaded(int aid){
		JSONTokener tokener = new JSONTokener(mSp.getString(ARC_DOWNLOAD_REF+aid, ""));
		JSONObject data = null;
		try{
			data = (JSONObject) tokener.nextValue();
		}catch(JSONException e){
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * The stored JSON must be an object holding a "data" array. A missing value or a parse failure
	 * yields an empty array, never null.
	 */
	public JSONArray getArcList(){
		String result = mSp.getString(ARC_LIST_REF, null);
		Log.d("arclist",""+result);
		if(result != null){
			JSONTokener json = new JSONTokener(result);
			try {
				JSONObject obj = (JSONObject) json.nextValue();
				return obj.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
				return new JSONArray();
			}
		}
		return new JSONArray();
	}
	
	public void setLastRefresh(long lastRefresh){
		
		SharedPreferences.Editor e = mSp.edit();
		e.putLong(ARC_LAST_REFRESH, lastRefresh);
		e.commit();
	}
	
	public long getLastRefresh(){
		// 0 when no refresh time has been stored.
		return mSp.getLong(ARC_LAST_REFRESH, 0);
	}
}
