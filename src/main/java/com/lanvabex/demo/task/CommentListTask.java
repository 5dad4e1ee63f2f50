/*
 * Fetches a page of comments off the UI thread and reports it through OnCommentListListener.
 * doInBackground parses six string params, calls APIHelper.commentlist and keeps either the "data"
 * object or a failure text. onPostExecute then calls listSuccess if data was kept, else listFail.
 * Unlike the BaseAPITask subclasses, doInBackground always returns null, so the outcome travels
 * through fields.
 */
package com.lanvabex.demo.task;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.lanvabex.demo.helper.APIHelper;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class CommentListTask extends AsyncTask<String, ProgressBar, String> {

	public static final int DIRECT_REFRESH = 0;
	public static final int DIRECT_PRE = 1;
	public static final int DIRECT_NEXT = 2;
	OnCommentListListener mOnCommentListListener;

	/**
	 * These defaults hold only until doInBackground overwrites them from params.
	 */
	int tid = 0, offset = 0, limit = 3, direct= 0,uid;
	String loginhash;
	/**
	 * The outcome that onPostExecute hands to the listener: the data on success, else the
	 * failure text.
	 */
	JSONObject listData;
	String failInfo;
	@Override
	protected String doInBackground(String... params) {
		// With fewer than six params the task throws instead of reporting listFail.
		if (params.length < 6) {
			throw new RuntimeException("params should  not be null");
		}

		tid = Integer.parseInt(params[0]);
		offset = Integer.parseInt(params[1]);
		limit = Integer.parseInt(params[2]);
		direct = Integer.parseInt(params[3]);
			
		uid = Integer.parseInt(params[4]);
		loginhash =   params[5]; 

		APIHelper apiHelper = new APIHelper();
		try {
			// The outcome is kept for onPostExecute, which calls the listener on the UI thread.
			String res = apiHelper.commentlist(tid, offset, limit, direct,uid,loginhash);
			// parse json
			JSONObject jObject = new JSONObject(res);
			int retCode = jObject.getInt("ret");
			if(retCode==0){
				JSONObject data = jObject.getJSONObject("data");
				// The outcome is stored only if a listener was already set when the background
				// work reached this point; a listener set later gets listFail with a null text.
				if(mOnCommentListListener!=null){
					listData = data;
				}				
			}
			else{//fail
				if(mOnCommentListListener!=null){
					// A non-zero "ret" keeps the whole response object as text.
					failInfo = jObject.toString();
				}	
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if(mOnCommentListListener!=null){
				failInfo = e.toString();
			}
		} catch (Exception  e) { 
			e.printStackTrace();
			if(mOnCommentListListener!=null){
				failInfo = e.toString();
			}
		}

		return null;
	}

	/**
	 * Runs on the UI thread; a cancelled task calls neither callback.
	 */
	@Override
	protected void onPostExecute(String res) {
		if(mOnCommentListListener!=null){
			if(listData!=null){
				mOnCommentListListener.listSuccess(listData);
			}else{
				mOnCommentListListener.listFail(failInfo);
			}
		}
	}

	public void setOnCommentList(OnCommentListListener l){
		mOnCommentListListener = l;
	}
	public interface OnCommentListListener{
		public void listSuccess(final JSONObject data);
		public void listFail(final String info); 
	}
}
