/*
 * Background task that fetches one arc list page through APIHelper.arclist and returns the raw
 * response, or null, for BaseAPITask to route to success or failure.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class GetArcListTask extends BaseAPITask<String> {

	int offset;
	int limit;
	int direct;
	int uid;
	String loginhash;

	@Override
	protected String doInBackground(String... params) {	
		// Five params in order: offset, limit, direct, uid and loginhash. The first four must
		// parse as integers.
		if (params.length < 5) { 
			return null;
		}
		offset = Integer.parseInt(params[0]);
		limit = Integer.parseInt(params[1]);
		direct = Integer.parseInt(params[2]);		
		uid = Integer.parseInt(params[3]);
		loginhash = params[4];
		APIHelper api = new APIHelper();
		try {
			return api.arclist(offset,limit,direct,uid,loginhash);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return null;
	}
 
  
}
