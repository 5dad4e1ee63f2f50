/*
 * Lets the user find other users. On open it lists recommended users from SnsModel's stored JSON,
 * and the search button toggles between starting a keyword search and cancelling it. Both sources
 * go through setFriendShipViewData, which replaces the list's adapter with the new results.
 * Tapping a listed user opens HomeAct with that user's id.
 */
package com.lanvabex.demo.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.adapter.FriendshipAdapter;
import com.lanvabex.demo.ent.SnsModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.SearchUserTask;
import com.lanvabex.demo.view.FriendshipView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendAct extends CustomUIActivity{
	private SnsModel mSnsModel;
	private FriendshipView mFriendshipView;
	private EditText     mKeyword;
	private Usermain mUser;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_searchfriend);
		initActionBar();
		
		mUser = Usermain.getInstance(getApplicationContext());
		
		mSnsModel = new SnsModel(getApplicationContext());
		mFriendshipView = (FriendshipView)findViewById(R.id.friendshipListView);
		mKeyword = (EditText)findViewById(R.id.searchWord);
		
		findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener(){
			// The task and the flag live in the click listener itself, so a press while
			// isSearching is true reaches the task that the previous press started.
			private SearchUserTask task ;
			private boolean isSearching = false;
			@Override
			public void onClick(View v) {
				Button btn = (Button)v;
				// A second press cancels the running search, restores the search label and empties
				// the keyword box.
				if(isSearching){
					task.cancel(true);
					btn.setText("搜索");
					isSearching = false;
					mKeyword.setText("");
				}else{
					// Each search builds a new task, replacing the reference to any earlier one.
					task = new SearchUserTask();
					task.setOnTaskResultListener(new OnTaskResultListener(){
						@Override
						public void success(JSONObject ret) {
							if(ret != null){
								try{
									// Search responses carry the users under data.list; a null
									// response or a missing key leaves the current list unchanged.
									setFriendShipViewData(ret.getJSONObject("data").getJSONArray("list"));
								}catch(JSONException e){
									e.printStackTrace();
								}
							}
						}

						@Override
						public void fail(String info) {
							Toast.makeText(getApplicationContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void after(String res, IBaseAPITask that) {
							//do nothing;
						}
					});
					// Arguments are the keyword, the user id as a string, and the login hash. The
					// label switches to cancel right after the task starts.
					task.execute(mKeyword.getText().toString(),mUser.getId()+"",mUser.getLoginhash());
					btn.setText("取消");
					isSearching = true;
				}
			}
		});
		
		// In the stored recommendation JSON, the data key holds the array itself; if nothing is
		// stored, nothing is set on the list.
		JSONObject ret = mSnsModel.getUserRecJson();
		if(ret != null){
			try{
				setFriendShipViewData(ret.getJSONArray("data"));
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A null list is ignored. Otherwise a new FriendshipAdapter over the list replaces the old
	 * one, and the click listener is installed again; it opens HomeAct with the row id, narrowed
	 * to int, as the user id.
	 */
	private void setFriendShipViewData(JSONArray list) {
		if(list != null){
			mFriendshipView.setAdapter(new FriendshipAdapter(this,list,true,R.layout.friendshipitem2));
			mFriendshipView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.d("userid",id+"");
					Intent intent = new Intent(SearchFriendAct.this,HomeAct.class);
					intent.putExtra(HomeAct.EXTRA_KEY_UID, (int)id);
					startActivity(intent);
				}
			});
		}
	}
}
