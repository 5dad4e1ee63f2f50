/*
 * Background task that sends a follow request through APIHelper.follow and returns the raw
 * response for BaseAPITask to route.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class FollowUserTask extends BaseAPITask<String> {
  
	int uid,userid;
	String loginhash; 
	
	@Override
	protected String doInBackground(String... params) { 
		String res = null;
		// The task needs uid, userid and loginhash; with fewer, it returns null and onFail reports
		// the fixed message.
		if (params.length < 3) { 
			return res;
		}

		uid = Integer.parseInt(params[0]);
		userid = Integer.parseInt(params[1]);
		loginhash = params[2];
		 

		APIHelper api = new APIHelper();
		try {
			res = api.follow(uid,userid,loginhash);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return res; 
	}
 
	
}
