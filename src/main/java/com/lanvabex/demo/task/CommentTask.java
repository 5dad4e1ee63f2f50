/*
 * Posts a comment off the UI thread and reports through OnCommentListener. beforeComment runs on
 * the UI thread before the request; onPostExecute then parses the response and calls
 * commentSuccess or commentFail. doInBackground returns the raw response from APIHelper.commentat,
 * or null on short params or any exception.
 */
package com.lanvabex.demo.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ProgressBar;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentTask extends AsyncTask<String, ProgressBar, String> {

	OnCommentListener mOnCommentListener;
	/**
	 * sync starts at 1 but is always replaced from params[8] once the length check passes.
	 */
	int type,pid,tid,duration,userid, sync =1;
	String txt,loginhash,filepath;
	Handler mHandler;
	@Override
	protected String doInBackground(String... params) {
		String res = null;
		// Nine params are needed: type, pid, txt, filepath, tid, duration, userid, loginhash, sync.
		// commentat takes them in a different order. With fewer, onPostExecute receives null and
		// calls commentFail(null) on the UI thread.
		if (params.length < 9) { 
			return res;
		}

		// parseInt runs outside the try, so a non-numeric value throws out of doInBackground
		// rather than yielding null.
		type = Integer.parseInt(params[0]);
		pid = Integer.parseInt(params[1]);
		txt = params[2];
		filepath = params[3];
		tid = Integer.parseInt(params[4]);
		duration = Integer.parseInt(params[5]);
		userid = Integer.parseInt(params[6]);		
		loginhash = params[7];			
		sync = Integer.parseInt(params[8]);
		APIHelper api = new APIHelper();
		try {
			res = api.commentat(tid, pid, type, filepath,duration, txt, userid, loginhash, sync);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return res;
	}

	@Override
	protected void onPreExecute() {
		if(mOnCommentListener!=null){
			mOnCommentListener.beforeComment();
		}		
	}
	public void setOnComment(OnCommentListener l){
		mOnCommentListener = l;
	}
	public interface OnCommentListener{
		public void beforeComment();
		public void commentSuccess(final JSONObject data);
		public void commentFail(final String info); 
	}

	@Override
	protected void onPostExecute(String resp) {
		
		if(resp!=null){
			//parse the json
			try {
				JSONObject ret = new JSONObject(resp);
				// Example: {"ret":0,"data":{...}} passes the inner data object; {"ret":2} passes
				// the whole response as text; a response that is not JSON, or lacks "ret" or
				// "data", passes the exception text.
				if(ret.getInt("ret")==0){
					JSONObject data = ret.getJSONObject("data");
					
					if(mOnCommentListener!=null){
						mOnCommentListener.commentSuccess(data);
					}
				}
				else{
					if(mOnCommentListener!=null){
						mOnCommentListener.commentFail(ret.toString());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if(mOnCommentListener!=null){
					mOnCommentListener.commentFail(e.toString());
				}
			}
		}
		else{
			if(mOnCommentListener!=null){
				// Null here covers both a short params array and an exception during the request.
				mOnCommentListener.commentFail(null);
			}
		}
	}
	
}
