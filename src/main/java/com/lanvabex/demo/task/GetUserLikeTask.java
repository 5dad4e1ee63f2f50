/*
 * Background task that fetches a page of a user's likes through APIHelper.userlike and returns the
 * raw response, or null on an exception, for BaseAPITask.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class GetUserLikeTask extends BaseAPITask<Object> {

	int uid;
	int offset;
	int limit;
	int direct;
	int userid; 
	String loginhash;
	
	@Override
	protected String doInBackground(Object... params) { 
		// The params are typed objects, not strings: five Integers and then a String, cast without
		// a length check.
		uid = (Integer)params[0];
		offset = (Integer)params[1];

		limit = (Integer)params[2];
		direct = (Integer)params[3];
		
		userid = (Integer)params[4];
		loginhash = (String)params[5]; 

		APIHelper api = new APIHelper();
		try {
			return api.userlike(uid, offset, limit, direct, userid, loginhash);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return null;
	}

	
	 
	  
}
