/*
 * Base for tasks whose doInBackground returns a raw API response string. onPostExecute routes it:
 * null goes to onFail with a fixed message, a JSON object whose "ret" is 0 goes to onSuccess, and
 * anything else goes to onFail with the raw text. onFinally then runs once in every case. Each
 * outcome reaches the listener first and then the optional Handler as a Message.
 */
package com.lanvabex.demo.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract  class BaseAPITask<Params> extends AsyncTask<Params, ProgressBar, String> implements IBaseAPITask{

	public static final int DIRECT_REFRESH = 0;
	public static final int DIRECT_PRE = 1;
	public static final int DIRECT_NEXT = 2;

	/**
	 * on the success 
	 */

	public static final int WHAT_ON_SUCCESS = 120001;
	/**
	 * on the fail 
	 */
	public static final int WHAT_ON_FAIL = 120002;

	protected OnTaskResultListener mOnTaskResultListener;
	protected Handler mHandler;
	/**
	 * A new Message is built for each send, and the listener callback runs before the Handler
	 * message is posted.
	 */
	protected void onSuccess(JSONObject ret){
		if(mOnTaskResultListener != null){
			mOnTaskResultListener.success(ret);
		}
		if(mHandler!=null){
			Message msg = new Message();
			msg.what = WHAT_ON_SUCCESS;
			msg.obj = ret;
			mHandler.sendMessage(msg);
		}
	} 
	protected void onFail(String info) {
		if(mOnTaskResultListener != null){
			mOnTaskResultListener.fail(info);
		}
		if(mHandler!=null){
			Message msg = new Message();
			msg.what = WHAT_ON_FAIL;
			msg.obj = info;
			mHandler.sendMessage(msg);
		}
	}

	protected void onFinally(String res) {
		if(mOnTaskResultListener!=null){
			mOnTaskResultListener.after(res,this);
		}		
	} 

	/**
	 * task result listener
	 * @param l
	 */
	public void setOnTaskResultListener(OnTaskResultListener l){
		mOnTaskResultListener = l;
	}

	/**
	 * message handler
	 * @param handler
	 */
	public void setHandler(Handler handler){
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(String res) {
		// The null path returns before the try, so it calls onFinally itself; this keeps exactly
		// one onFinally per run.
		if(res==null){
			onFail("任务请求未成功启动");
			onFinally(res);
			return;
		}
		try {
			JSONObject ret = new JSONObject(res);
			int retcode = ret.getInt("ret");
			// Example: {"ret":0,...} reaches onSuccess with the parsed object, while {"ret":5}
			// reaches onFail with the raw string.
			if(retcode==0){
				onSuccess(ret);
			}
			else{
				onFail(res);
			}
		} catch (JSONException e) {
			// A response that is not JSON or lacks "ret" is a failure: onFail gets the raw response.
			e.printStackTrace();
			onFail(res);
		}
		finally{
			onFinally(res);
		}
		
	}



}
