/*
 * Background task that fetches the exp ranking through APIHelper.rankexp and returns the raw
 * response, or null, for BaseAPITask.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class GetExpRankTask extends BaseAPITask<String> {

	int uid;
	String loginhash;
	@Override
	protected String doInBackground(String... params) { 
		// There is no length check, so two params are required: a numeric uid and loginhash.
		uid = Integer.parseInt(params[0]);
		loginhash = params[1];
		APIHelper api = new APIHelper();
		try {
			return api.rankexp(uid ,  loginhash);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return null;
	}
 
	
  
}
