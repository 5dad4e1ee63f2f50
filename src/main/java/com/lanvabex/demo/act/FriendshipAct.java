/*
 * Shows a paged list of a user's fans, or of the users they follow, chosen by the "friendship"
 * extra: "fans" selects fans and any other value selects follows. onCreate shows a loading layout
 * and requests a first page of 10 items. On success it swaps in the list layout and builds the
 * adapter; on failure it toasts and finishes. Pulling from the end of the list requests 5 more
 * items from the offset the server last returned and appends them. The title depends on whether
 * the target uid equals the logged-in user's id.
 */
package com.lanvabex.demo.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvabex.R;
import com.lanvabex.demo.adapter.FriendshipAdapter;
import com.lanvabex.demo.task.GetFansinfoTask;
import com.lanvabex.demo.task.GetFollowinfoTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *粉丝信息和关注信息显示
 */
public class FriendshipAct extends CustomUIActivity {

    /**
     * Callers must supply both extras; the friendship string must not be null, since equals is
     * called on it, and a missing uid reads as 0.
     */
    public static final String EXTRA_KEY_FRIENDSHIP = "friendship";
	public static final String EXTRA_KEY_UID = "userid";
    
    private FriendshipAdapter mFriendshipAdapter;
    private PullToRefreshListView mFriendshipView;
    private GetFollowinfoTask mGetFollowinfoTask;
    private GetFansinfoTask mGetFansinfoTask;
    private String mWhich;
    private int mUid;
    /**
     * Starts at 0 for the first page and is then replaced by the "offset" from each successful
     * response.
     */
    private int mOffset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 数据返回前先显示加载中页面
		setContentView(R.layout.loading);		
		
		/**
		 * 返回按钮
		 */
		initActionBar();
		
		Bundle extras = getIntent().getExtras();
		mUid =extras.getInt(EXTRA_KEY_UID);
		mWhich =extras.getString(EXTRA_KEY_FRIENDSHIP);
		/**
		 * 请求粉丝或关注列表的第一页
		 */
		if(mWhich.equals("fans")){
			mGetFansinfoTask = new GetFansinfoTask();		
			  mGetFansinfoTask.setOnTaskResultListener(new OnTaskResultListener() {		
				  @Override
				  public void success(JSONObject ret) {
					  // The list layout must be set before initFriendShipView, because that method
					  // looks up the list view inside it.
					  setContentView(R.layout.act_friendship);
					  initFriendShipView(ret);
				  }			
				  @Override
				  public void fail(String info) {
					  Toast.makeText(getApplicationContext(), "用户粉丝信息获取失败", Toast.LENGTH_SHORT).show();
					  finish();
				  }			
				  @Override
				  public void after(String res, IBaseAPITask that) {		  
				  }
			  });
			  // All arguments are passed as strings: target uid, offset, count 10, a fixed "0",
			  // viewer id and login hash.
			  mGetFansinfoTask.execute(mUid+"",mOffset + "", "10", "0", mUser.getId()
					+ "", mUser.getLoginhash());
			  if(mUid != mUser.getId()){
					setTitle("Ta的粉丝");
				}
				else{
					setTitle("我的粉丝");
				}
		}else{
			mGetFollowinfoTask = new GetFollowinfoTask();	
	      mGetFollowinfoTask.setOnTaskResultListener(new OnTaskResultListener() {	   
	    	  @Override
	    	  public void success(JSONObject ret) {
	    		  setContentView(R.layout.act_friendship);
	    		  initFriendShipView(ret);
			}	       
	          @Override
	          public void fail(String info) {
	        	  Toast.makeText(getApplicationContext(), "用户关注信息获取失败", Toast.LENGTH_SHORT).show();
	    		  finish();
	          }	        
	          @Override
	          public void after(String res, IBaseAPITask that) {	
	          }
	      });
	      mGetFollowinfoTask.execute(mUid+"",mOffset + "", "10", "0", mUser.getId()
					+ "", mUser.getLoginhash());
	      if(mUid != mUser.getId()){
				setTitle("Ta的关注");
			}
			else{
				setTitle("我的关注");
			}
		}

	}
	
	private void initFriendShipView(JSONObject ret) {
		mFriendshipView = (PullToRefreshListView) this
				.findViewById(R.id.friendshipListView);
		// PULL_FROM_END allows only the pull-up gesture, so refreshing here always means loading
		// more, never reloading.
		mFriendshipView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		
		mFriendshipView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			/**
			 * 上拉加载更多
			 */
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(mWhich.equals("fans")){					
					// The fans branch cancels the previous fans task before replacing it.
					if (mGetFansinfoTask != null) {
						mGetFansinfoTask.cancel(true);
					}
					mGetFansinfoTask = new GetFansinfoTask();
					mGetFansinfoTask.setOnTaskResultListener(new OnTaskResultListener() {			
						  @Override
						  public void success(JSONObject ret) {
							  JSONObject data;
							  try {
								data = ret.getJSONObject("data");		 
								  if (data != null) {
									  // The offset is stored before the new rows are appended; if
									  // the first page returned offset 10, the next pull sends
									  // "10".
									  mOffset = data.getInt("offset");
									  mFriendshipAdapter.addData(data.getJSONArray("list"));
								  }
							} catch (JSONException e) {
								e.printStackTrace();
							}	
						  }			
						  @Override
						  public void fail(String info) {
							  Toast.makeText(getApplicationContext(), "粉丝信息获取失败", Toast.LENGTH_SHORT).show();
						  }			
						  @Override
						  public void after(String res, IBaseAPITask that) {
							   // The pull indicator is reset in after, not in success or fail.
							   mFriendshipView.onRefreshComplete();
						  }
					});							 					
					// mOffset is the offset of the last page's response.
					mGetFansinfoTask.execute(mUid+"",mOffset + "", "5", "2", mUser.getId()
								+ "", mUser.getLoginhash());
				}else{
					mGetFollowinfoTask = new GetFollowinfoTask();	
					mGetFollowinfoTask.setOnTaskResultListener(new OnTaskResultListener() {	   
					    @Override
					    public void success(JSONObject ret) {
					    	JSONObject data;
								try {
									data = ret.getJSONObject("data");
									if (data != null) {
										mOffset = data.getInt("offset");
						                	mFriendshipAdapter.addData(data.getJSONArray("list"));
						                }
								} catch (JSONException e) {								
									e.printStackTrace();
								}
							}
					          @Override
					          public void fail(String info) {
					        	  Toast.makeText(getApplicationContext(), "用户关注信息获取失败", Toast.LENGTH_SHORT).show();
					          }	        
					          @Override
					          public void after(String res, IBaseAPITask that) {	
						   // Same reset as the fans branch, done in after.
						   mFriendshipView.onRefreshComplete();

					           }
					      });
					mGetFollowinfoTask.execute(mUid+"",mOffset + "", "5", "2", mUser.getId()
								+ "", mUser.getLoginhash());
				}				
			}
		});
		/**
		 * 用第一页数据初始化列表
		 */
		    JSONObject data;
			try {
				// The adapter is built only from the first page; its last argument is true when
				// the viewer is looking at their own list.
				data = ret.getJSONObject("data");
				if (data != null) {
	                mOffset = data.getInt("offset");
	                mFriendshipAdapter = new FriendshipAdapter(this, data.getJSONArray("list"),
	                        mUid == mUser.getId());
	                mFriendshipView.setAdapter(mFriendshipAdapter);
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The adapter's item id for the clicked row, cast to int, is passed to HomeAct as the
			// user id to open.
			mFriendshipView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The log tag is the "userid" key constant.
				Log.d(EXTRA_KEY_UID, id+"");
				Intent intent = new Intent(FriendshipAct.this, HomeAct.class);
                intent.putExtra(HomeAct.EXTRA_KEY_UID, (int)id); 
                startActivity(intent);
			}
		});
	}	
}
