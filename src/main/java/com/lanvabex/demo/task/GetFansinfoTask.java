/*
 * Background task that fetches a page of a user's fans through APIHelper.userfans and returns the
 * raw response, or null on short params or an exception, for BaseAPITask to route.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class GetFansinfoTask extends BaseAPITask<String> {

	int uid;
	int offset;
	int limit;
	int direct;
	int userid; 
	String loginhash;
	@Override
	protected String doInBackground(String... params) {	
		// Six params: uid, offset, limit, direct, userid and loginhash, passed on in that order.
		if (params.length < 6) { 
			return null;
		}

		 	uid = Integer.parseInt(params[0]);
			offset = Integer.parseInt(params[1]);			
			limit = Integer.parseInt(params[2]);
			direct = Integer.parseInt(params[3]);			
			userid = Integer.parseInt(params[4]);
			loginhash = params[5]; 

		APIHelper api = new APIHelper();
		try {
			return api.userfans(uid, offset, limit, direct, userid, loginhash);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return null;
	}
 
  
}
