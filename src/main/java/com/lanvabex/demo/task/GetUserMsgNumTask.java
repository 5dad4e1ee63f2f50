/*
 * Background task that fetches a notification count through APIHelper.usermsgnum and returns the
 * raw response, or null, for BaseAPITask to route.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

/**
 * get user notification num
 *
 */
public class GetUserMsgNumTask extends BaseAPITask<Object> {
     
	int datetime;
	int uid;
	String loginhash;
	
	@Override
	protected String doInBackground(Object... params) {
		// Only indexes 1 to 3 are read, as datetime, uid and loginhash, so callers pass at least
		// four values.
		datetime = (Integer)params[1];
		uid = (Integer)params[2];
		loginhash = (String)params[3];
		
		APIHelper api = new APIHelper();
		try {
			return api.usermsgnum(datetime, uid, loginhash);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return null;
	} 
}
