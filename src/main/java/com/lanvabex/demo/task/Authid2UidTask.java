/*
 * Background task that forwards four positional values to APIHelper.usergetuid and returns the raw
 * response, or null on any exception, for BaseAPITask to route.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class Authid2UidTask extends BaseAPITask<Object> {

	int type;
	String id;
	int uid;
	String loginhash;
	
	@Override
	protected String doInBackground(Object... params) {
		// The casts need an Integer, String, Integer and String at indexes 0 to 3; the array
		// length is not checked first.
		type = (Integer)params[0];
		id = (String)params[1];
		uid = (Integer)params[2];
		loginhash = (String)params[3];
		APIHelper api = new APIHelper();
		try {
			return api.usergetuid(type, id, uid, loginhash);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return null;
	}
 
  
}
