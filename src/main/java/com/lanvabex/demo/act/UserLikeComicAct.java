/*
 * Shows the comics a given user likes. onCreate reads the user id from the intent extras and runs
 * GetUserLikeTask for the first page, and its listener hands the "data.list" array to listSuccess.
 * listSuccess builds a ManhuaListFragment from that page and sets pull-from-end refresh to fetch
 * further pages. Those results come back through mLoadMoreHandler and are appended to the
 * fragment's data. Every fetch replaces mGetUserLikeTask, so onDestroy cancels only the most
 * recent one.
 */
package com.lanvabex.demo.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lanvabex.R;
import com.lanvabex.demo.task.BaseAPITask;
import com.lanvabex.demo.task.GetUserLikeTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.view.ManhuaListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员喜欢漫画列表
 */
public class UserLikeComicAct extends CustomUIActivity {

	/**
	 * Read back with getInt, so callers must store an int under this key.
	 */
	public static final  String EXTRA_KEY_UID = "userid";

	private GetUserLikeTask mGetUserLikeTask;
	
	private ManhuaListFragment mManhuaListFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_boardmanhualist);
		initActionBar();
		setTitle("喜欢的漫画");
		Bundle extra = getIntent().getExtras();
		if(extra!=null){
			// If the key is absent, getInt gives 0 and the request still runs for uid 0.
			final int uid = extra.getInt(EXTRA_KEY_UID);
			mGetUserLikeTask = new GetUserLikeTask();
			mGetUserLikeTask.setOnTaskResultListener(new OnTaskResultListener(){

				@Override
				public void success(JSONObject ret) {
					try {
						JSONObject data = ret.getJSONObject("data");
						if(data!=null){
							JSONArray list = data.getJSONArray("list");
							// Only a response with both "data" and "data.list" reaches the
							// fragment; a missing key throws and ends in the failure toast
							// instead.
							listSuccess(list,uid);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "获取喜欢漫画列表失败", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void fail(String info) {
					Toast.makeText(getApplicationContext(), "获取喜欢漫画列表失败", Toast.LENGTH_SHORT).show();	
				}

				@Override
				public void after(String res, IBaseAPITask that) {
				}});
			// The first page starts at offset 0; the other numeric arguments are passed as they
			// stand, followed by the logged-in user's id and login hash.
			mGetUserLikeTask.execute(uid,0,5,0,mUser.getId(),mUser.getLoginhash());
		}else{
			Toast.makeText(getApplicationContext(), "参数传递错误", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	
	private void listSuccess(JSONArray data,final int userid) {
		mManhuaListFragment = ManhuaListFragment.newInstance(data);
		mManhuaListFragment.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mManhuaListFragment.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mGetUserLikeTask = new GetUserLikeTask();
				mGetUserLikeTask.setHandler(mLoadMoreHandler);
				if(mManhuaListFragment.getAdapter()!=null&&mManhuaListFragment.getAdapter().getCount()>0){
					// The next page continues from the id the adapter reports for its last row.
					// For example, if the last row's id is 812, the request passes 812 where the
					// first page passed 0.
					int offset = (int)mManhuaListFragment.getAdapter().getItemId(mManhuaListFragment.getAdapter().getCount()-1);
					mGetUserLikeTask.execute(userid,offset,3,2,mUser.getId(),mUser.getLoginhash());
				}else{
					mGetUserLikeTask.execute(userid,0,3,0,mUser.getId(),mUser.getLoginhash());
				}
			}
		});
		// The first page may arrive while the screen is in the background, after its state was saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.manhuaListFragment, mManhuaListFragment).commitAllowingStateLoss();
	}
	
	private Handler mLoadMoreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseAPITask.WHAT_ON_SUCCESS:
				// 获取成功
				JSONObject ret = (JSONObject) msg.obj;
				try {
					// New rows are appended to the fragment's existing array, so the list grows
					// page by page; when the fragment has no array yet, a new one is started.
					JSONArray data = mManhuaListFragment.getData();
					if(data==null)
						data = new JSONArray();
					JSONArray list = ret.getJSONObject("data")
							.getJSONArray("list");
					for(int i=0;i<list.length();i++){
						data.put(list.getJSONObject(i));
					}
					mManhuaListFragment.setData(data);
				} catch (JSONException e) {
					// A parse error is only logged, and control still falls through to end the
					// refresh.
					e.printStackTrace();
				}
				// 成功和失败都结束刷新

			case BaseAPITask.WHAT_ON_FAIL:
				mManhuaListFragment.onRefreshComplete();
				break;
			}
		}
	};
	
	@Override
	public void onDestroy() {
		if (mGetUserLikeTask != null) {
			// cancel(true) may interrupt the running request before the activity goes away.
			mGetUserLikeTask.cancel(true);
		}
		super.onDestroy();
	}
}
