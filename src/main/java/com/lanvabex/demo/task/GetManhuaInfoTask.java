/*
 * Background task that fetches info for one tid through APIHelper.manhuainfo and returns the raw
 * response, or null, for BaseAPITask.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class GetManhuaInfoTask extends BaseAPITask<String> {

	int tid;
	int uid;
	String loginhash;

	@Override
	protected String doInBackground(String... params) { 
		 
		// There is no length check, so tid, uid and loginhash are all required, and the first two
		// must be numeric.
		tid = Integer.parseInt(params[0]);
		uid = Integer.parseInt(params[1]);
		loginhash = params[2]; 
		APIHelper api = new APIHelper();
		try {
			return api.manhuainfo(tid, uid, loginhash);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return null;
	}
 
  
}
