/*
 * Background task that fetches a board picture list through APIHelper.boardpiclist and returns the
 * raw response, or null on short params or an exception, for BaseAPITask to route.
 */
package com.lanvabex.demo.task;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

public class GetBoardpiclistTask extends BaseAPITask<String> {

	int uid;
	int cid;
	int limit ;
	int offset ;
	int direct ;
	int userid ; 
	String loginhash;
	
	@Override
	protected String doInBackground(String... params) {	
		// Seven params: uid, cid, offset, limit, direct, userid and loginhash. They are passed on
		// in that same order.
		if (params.length < 7) { 
			return null;
		}

		uid = Integer.parseInt(params[0]);
		cid = Integer.parseInt(params[1]);
		offset = Integer.parseInt(params[2]);
		limit = Integer.parseInt(params[3]);
		direct = Integer.parseInt(params[4]);
		userid = Integer.parseInt(params[5]);
		loginhash  = params[6]; 

		APIHelper api = new APIHelper();
		try {
			return api.boardpiclist(uid, cid, offset, limit, direct, userid , loginhash );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return null;
	}
 
  
}
