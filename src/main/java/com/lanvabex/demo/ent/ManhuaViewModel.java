package com.lanvabex.demo.ent;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class ManhuaViewModel extends ASpModel{

	public static final String MANHUA_LIST_REF = "com.lanvabex.manhuaview.list";
	public ManhuaViewModel(Context ctx) {
		super(ctx);
	}

	@Override
	protected String getSpNameSpace() {
		return "com.lanvabex.manhuaview";
	}
	
	public void setManhuaList(String json){
		SharedPreferences.Editor e = mSp.edit();
		e.putString(MANHUA_LIST_REF, json);
		e.commit();
	}
	
	public JSONArray getManhuaList(){
		JSONArray jsonArray = null;
		try {
			// The default "1" is not a JSON array, so both a missing list and a malformed list
			// make this return null.
			jsonArray = new JSONArray(mSp.getString(MANHUA_LIST_REF, "1"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	public void setFindManhuaList(String json){
		SharedPreferences.Editor e = mSp.edit();
		// Stored under the list key plus ".find", separate from the main list.
		e.putString(MANHUA_LIST_REF+".find", json);
		e.commit();

	}
	public JSONArray getFindManhuaList(){
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(mSp.getString(MANHUA_LIST_REF+".find", "1"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
}
