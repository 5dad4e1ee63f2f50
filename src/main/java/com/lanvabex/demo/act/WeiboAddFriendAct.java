/*
 * Lets the user find their mutual Weibo followers in this app. With no stored Weibo token it first
 * runs LoginAct for a result; otherwise, or after a successful login, GetWeiboFriendTask fetches
 * the friend list into mFriends. The friends' Weibo ids go in one comma-separated string to
 * Authid2UidTask, whose reply fills mWbuId2Uid, and only then is the list layout set and
 * WbFriendsAdapter attached. Each row reads both mFriends and mWbuId2Uid: a friend with a mapped
 * app id gets a follow or profile button, and any other friend gets an invite button that posts a
 * Weibo status mentioning them.
 */
package com.lanvabex.demo.act;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.ent.SnsModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.task.Authid2UidTask;
import com.lanvabex.demo.task.FollowUserTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeiboAddFriendAct extends CustomUIActivity {

	private SnsModel mSnsModel;

	private Usermain mUser;

	/**
	 * Maps a Weibo user id to an app user id, filled from the Authid2UidTask reply; a friend
	 * missing here is shown as someone to invite.
	 */
	private HashMap<Long, Integer> mWbuId2Uid = new HashMap<Long, Integer>();

	public static final int REQUEST_FOR_WEIBO_LOGIN = 9753;

	/**
	 * Friend objects from the Weibo "users" array. The adapter reads it directly, so it must be
	 * set before the adapter exists; that holds because the adapter is created in the mapping
	 * callback.
	 */
	private JSONArray mFriends;

	private WbFriendsAdapter mAddFriendsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		initActionBar();
		setTitle("从新浪微博添加");
		mUser = Usermain.getInstance(getApplicationContext());
		mSnsModel = new SnsModel(getApplicationContext());

		// With no token, LoginAct opens with 2 as its default-login extra, and the outcome returns
		// through onActivityResult.
		if (mUser.getWeiboAccessToken() == null) {
			// 没有token
			Intent intent = new Intent(this, LoginAct.class);
			intent.putExtra(LoginAct.EXTRA_DEFAULT_LOGIN, 2);
			startActivityForResult(intent, REQUEST_FOR_WEIBO_LOGIN);
		} else {
			// The "" argument is never read by doInBackground.
			new GetWeiboFriendTask().execute("");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored.
		if (requestCode == REQUEST_FOR_WEIBO_LOGIN) {
			// 微博登录成功
			if (resultCode == LoginAct.RESULT_LOGIN_SUCCESS) {
				new GetWeiboFriendTask().execute("");
			} else {
				// Without the login there is nothing to show.
				finish();
			}
		}
	}

	private class GetWeiboFriendTask extends
			AsyncTask<Object, ProgressBar, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			 // The token and its expiry are rebuilt from the stored user on every task, and the
			 // expiry is passed as a string.
			 Oauth2AccessToken accessToken = new Oauth2AccessToken(mUser.getWeiboAccessToken(),mUser.getWeiboExpiresIn()+"");  
			FriendshipsAPI friendsAPI = new FriendshipsAPI(accessToken);
			// The result arrives through the listener; doInBackground returns null as soon as the
			// call is started.
			friendsAPI.bilateral(mUser.getWeiboUid(), 200, 1, new RequestListener() {
				
				@Override
				public void onIOException(IOException e) {
				}
				
				@Override
				public void onError(WeiboException e) {
				}
				
				@Override
				public void onComplete(String ret) {
					Log.d("ret", ret);
					JSONTokener jsonParser = new JSONTokener(ret);
					try {
						JSONObject data = (JSONObject) jsonParser.nextValue();
						mFriends = data.getJSONArray("users");
						StringBuffer wuids = new StringBuffer();
						// Builds the id list: the loop writes every id but the last with a
						// trailing comma, then the last id is added alone. For example, ids 11, 22
						// and 33 give "11,22,33", and an empty list gives "".
						for(int i=0;i<mFriends.length()-1;i++){
							JSONObject user = mFriends.getJSONObject(i);
							wuids.append(user.getLong("id")+",");
						}
						if(mFriends.length()>0){
							wuids.append(mFriends.getJSONObject(mFriends.length()-1).getLong("id"));
						}
						Log.d("wbuids", wuids.toString());
						// 取微博朋友圈ID
						Authid2UidTask task = new Authid2UidTask();
						task.setOnTaskResultListener(new OnTaskResultListener() {
							@Override
							public void success(JSONObject ret) {
								try {
									JSONObject data = ret.getJSONObject("data");
									// Each key in "data" is a Weibo id in string form, parsed back
									// to long, and its value is the app user id. A JSONException
									// stops the loop, but the list is still shown with the entries
									// mapped so far.
									Iterator<String> itKeys = data.keys();
									while (itKeys.hasNext()) {
										String key = itKeys.next();
										mWbuId2Uid.put(
												Long.parseLong(key),
												data.getInt(key));
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								// The loading layout is swapped for the list only after the
								// mapping arrives, so rows are never drawn without it.
								setContentView(R.layout.act_weiboaddfriend);
								// 取微博朋友圈成功
								ListView addFriendListView = (ListView) findViewById(R.id.listView);
								mAddFriendsAdapter = new WbFriendsAdapter();
								addFriendListView.setAdapter(mAddFriendsAdapter);
								addFriendListView
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												// The row id comes from getItemId: the mapped app
												// user id, or 0 for friends not in the map.
												int userid = (int) id;
												Log.d("userid",userid+"");
												if(userid!=0){
													// 点击查看更多
													Intent intent = new Intent(
															WeiboAddFriendAct.this,
															HomeAct.class);
													intent.putExtra(
															HomeAct.EXTRA_KEY_UID,
															userid);
													startActivity(intent);
												}else{
													Toast.makeText(getApplicationContext(), "用户不存在，快邀请他一起来玩吧！", Toast.LENGTH_SHORT).show();
												}
												
											}
										});
							}
						

							@Override
							public void fail(String info) {
								// Without the id mapping the rows can't tell friends to follow
								// from friends to invite.
								Toast.makeText(getApplicationContext(), "读取微博信息失败", Toast.LENGTH_SHORT).show();
								// Closing the screen here leaves the user without a half-built
								// list.
								finish();
							}

							@Override
							public void after(String res, IBaseAPITask that) {
							}
						});
						// Sends the joined Weibo ids together with the app user's id and login
						// hash.
						task.execute(2, wuids.toString(), mUser.getId(),
								mUser.getLoginhash());
					} catch (JSONException e1) {
						e1.printStackTrace();
						// This error path posts to the UI thread before showing the toast and
						// finishing.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "读取微博信息失败", Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					}

				}
			});
			return null;
		}
	}

	class WbFriendsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFriends.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read through getInfo instead, so this always returns null.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// For example, a friend with Weibo id 5001 mapped to 42 yields 42; an unmapped friend
			// or a JSON error yields 0.
			try {
				JSONObject info = mFriends.getJSONObject(position);
				if (mWbuId2Uid.containsKey(info.getLong("id"))) {
					return mWbuId2Uid.get(info.getLong("id"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Returns the friend object at the position, or null when it can't be read as an object.
		 */
		public JSONObject getInfo(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = mFriends.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call, so the per-row state in the follow listener
			// starts over whenever the row is rebuilt. An invite is kept in the friend's JSON.
			View v = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.addfriendlist_item, null, false);
			try {
				ImageView photoView = (ImageView) v
						.findViewById(R.id.photoView);

				TextView nicknameView = (TextView) v
						.findViewById(R.id.nicknameView);

				Button addFriendBtn = (Button) v.findViewById(R.id.addFriendBtn);
				
				JSONObject info = getInfo(position);
				if (mWbuId2Uid.containsKey(info.getLong("id"))) {// 微博用户并且是漫画君用户
					final int uid = mWbuId2Uid.get(info.getLong("id"));
					// The current follow list decides whether the row offers following or just
					// opening the profile.
					if (mSnsModel.isMyFollows(uid)) {
						// 该用户已经是用户的关注，显示取消关注
						addFriendBtn.setBackgroundResource(R.drawable.ico_quxiao);
						addFriendBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 点击查看更多
								Intent intent = new Intent(
										WeiboAddFriendAct.this,
										HomeAct.class);
								intent.putExtra(
										HomeAct.EXTRA_KEY_UID,
										uid);
								startActivity(intent);
								
							}
						});
					} else {
						// 该用户不是用户的关注，显示关注
						addFriendBtn.setBackgroundResource(R.drawable.ico_jia);
						addFriendBtn.setOnClickListener(new View.OnClickListener() {
							// Kept per listener: the first click follows and switches to the
							// cancel icon, and every later click opens the profile.
							boolean isJia = true;

							@Override
							public void onClick(View v) {
								if (isJia) {
									// 添加关注
									Button btn = (Button) v;
									// The follow request runs with no result listener;
									// updateFollows is called right after it starts, and the icon
									// changes without waiting for the reply.
									FollowUserTask task = new FollowUserTask();
									task.execute(uid + "",
											mUser.getId() + "",
											mUser.getLoginhash());
									// 更新关注信息
									mSnsModel.updateFollows();
									btn.setBackgroundResource(R.drawable.ico_quxiao);
									isJia = false;
								} else {
									// 点击查看更多
									Intent intent = new Intent(
											WeiboAddFriendAct.this,
											HomeAct.class);
									intent.putExtra(HomeAct.EXTRA_KEY_UID,
											uid);
									startActivity(intent);
								}
							}
						});
					}
					// Mapped rows get the add-button size from dimens, right-aligned and
					// vertically centred, with the text cleared so only the background icon shows.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.addfriend_listitem_add_w),getResources().getDimensionPixelSize(R.dimen.addfriend_listitem_add_h));
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.rightMargin = getResources().getDimensionPixelSize(R.dimen.addfriend_listitem_btn_mr);
					addFriendBtn.setLayoutParams(params);
					addFriendBtn.setText("");
				} else {
					// 邀请
					if (info.optBoolean("invited")) {
						addFriendBtn.setText("已邀请");
						addFriendBtn.setEnabled(false);
					} else {
						addFriendBtn.setText("邀请");
					}
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.addfriend_listitem_invite_w),getResources().getDimensionPixelSize(R.dimen.addfriend_listitem_invite_h));
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.rightMargin = getResources().getDimensionPixelSize(R.dimen.addfriend_listitem_btn_mr);
					addFriendBtn.setLayoutParams(params);
					addFriendBtn.setBackgroundResource(R.drawable.btnyaoqing);
					addFriendBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Button btn = (Button) v;
							// The friend is read again by position so the flag lands on the object
							// in mFriends that later getView calls read.
							JSONObject info = getInfo(position);
							if (info != null) {
								try {
									WeiboInviteTask task = new WeiboInviteTask();
									// The invite mentions the friend by screen_name, while the row
									// displays "name".
									task.execute(info.getString("screen_name"));
									info.put("invited", true);
									btn.setText("已邀请");
									btn.setEnabled(false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
				// Any field missing in this try block is only logged, and the row is returned
				// filled as far as it got.
				ImageLoader.getInstance().displayImage(
						info.getString("profile_image_url"), photoView);
				nicknameView.setText(info.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return v;
		}

	}

	class WeiboInviteTask extends AsyncTask<Object, ProgressBar, Object> {

		public static final String WELCOME_MSG = "我在玩漫画君手机App，你也来看下吧!";
		@Override
		protected Object doInBackground(Object... params) {
			String name = (String) params[0];
			// 更新status：
			Oauth2AccessToken accessToken = new Oauth2AccessToken(mUser.getWeiboAccessToken(),mUser.getWeiboExpiresIn()+"");  
			StatusesAPI api = new StatusesAPI(accessToken);
			// The status is the welcome text, "@" and the screen name; the two "0.0" values are
			// passed as they stand.
			api.update(WELCOME_MSG + "@" + name , "0.0", "0.0", new RequestListener(){

				@Override
				public void onComplete(String response) {
					boolean answer;
					try {
						// A refused post answers with an "error_code" instead of the new status.
						answer = !new JSONObject(response).has("error_code");
					} catch (JSONException e) {
						// A response that can't be parsed counts as a failed invite.
						answer = false;
					}
					final boolean posted = answer;
					// The toast is posted to the UI thread because it is shown from inside the
					// request callback.
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), posted ? "邀请成功" : "邀请失败", Toast.LENGTH_SHORT).show();
						}});
					
				}

				@Override
				public void onIOException(IOException e) {
				}

				@Override
				public void onError(WeiboException e) {
				}});
			return null;
		}
	}
}
