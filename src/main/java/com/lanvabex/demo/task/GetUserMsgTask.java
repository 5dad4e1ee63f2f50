/*
 * Background task that fetches a page of user messages through APIHelper.usermsg and returns the
 * raw response, or null on an exception, for BaseAPITask.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class GetUserMsgTask extends BaseAPITask<Object> {

	int type;
	int offset;
	int limit;
	int direct;
	int datetime;
	int uid;
	String loginhash;
	
	@Override
	protected String doInBackground(Object... params) { 
		// Seven values are needed: six Integers, then loginhash; with fewer, the task throws.
		if(params.length<7){
			throw new RuntimeException("short params number");
		}
		type = (Integer)params[0];
		offset =(Integer)params[1];
		limit =(Integer)params[2];
		direct =(Integer)params[3];
		datetime =(Integer)params[4];
		uid =(Integer)params[5];
		// String.valueOf turns a null loginhash into the text "null" instead of a null reference.
		loginhash = String.valueOf(params[6]);
		
		
		APIHelper api = new APIHelper();
		try {
			return api.usermsg(type, offset, limit, direct, datetime, uid, loginhash);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return null;
	}
 

  
}
