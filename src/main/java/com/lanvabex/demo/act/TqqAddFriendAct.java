/*
 * Shows the user's Tencent Weibo fans and follows in one list, split into two groups: friends who
 * use the app, whom the user can follow, and friends who don't, whom the user can invite with a
 * posted message. onCreate either opens the login screen or runs GetTqqFriendsTask. That task
 * downloads four lists in the background, then swaps in the list layout. It merges the answers
 * into mInstallFriends and mUnInstallFriends without duplicate openids, and asks Authid2UidTask to
 * map the installed friends' openids to app user ids. TqqFriendsAdapter reads the two arrays and
 * mOpenId2Uid, so installed rows only get working follow buttons once that mapping has arrived and
 * the list is notified.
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
import com.lanvabex.demo.helper.MyTqqFriendsAPI;
import com.lanvabex.demo.task.Authid2UidTask;
import com.lanvabex.demo.task.FollowUserTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.util.G;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.weibo.api.TAPI;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TqqAddFriendAct extends CustomUIActivity {

	/**
	 * Request code for the login screen; onActivityResult matches on it to resume loading after a
	 * login.
	 */
	public static final int REQUEST_FOR_TQQ_LOGIN = 50941;

	private Usermain mUser;
	/**
	 * Created by initUI, which runs only after the friend lists are fetched, so it is null while
	 * the loading layout is shown.
	 */
	private TqqFriendsAdapter mTqqFriendsAdapter;
	/**
	 * Used to check and refresh which app users the current user already follows.
	 */
	private SnsModel mSnsModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The loading layout stays until GetTqqFriendsTask swaps in the list layout in
		// onPostExecute.
		setContentView(R.layout.loading);
		setTitle("从腾讯微博添加");
		initActionBar();

		mUser = Usermain.getInstance(getApplicationContext());
		// Created before any task runs, since the adapter reads it and the uid callback writes to
		// it.
		mOpenId2Uid = new HashMap<String, Integer>();
		mSnsModel = new SnsModel(getApplicationContext());

		// Without a stored OAuth token no list can be fetched, so the login screen is opened with
		// its default login set to 1, and loading resumes in onActivityResult.
		if (mUser.getTqqOAuth() == null) {
			Intent intent = new Intent(this, LoginAct.class);
			intent.putExtra(LoginAct.EXTRA_DEFAULT_LOGIN, 1);
			startActivityForResult(intent, REQUEST_FOR_TQQ_LOGIN);
		} else {
			Log.d("expires", mUser.getTqqOAuth().getExpiresIn());
			GetTqqFriendsTask task = new GetTqqFriendsTask();
			task.execute("");
		}
	}

	/**
	 * Friends who don't use the app; they are listed after the installed ones.
	 */
	private JSONArray mUnInstallFriends;
	/**
	 * Friends who use the app; they take the first positions in the list.
	 */
	private JSONArray mInstallFriends;
	/**
	 * Maps a Weibo openid to the app user id returned by Authid2UidTask; getUid reads openids that
	 * have not been answered yet as 0.
	 */
	private HashMap<String, Integer> mOpenId2Uid;

	private void initUI() {
		ListView addFriendListView = (ListView) findViewById(R.id.listView);

		mTqqFriendsAdapter = new TqqFriendsAdapter();
		addFriendListView.setAdapter(mTqqFriendsAdapter);
		addFriendListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The item id is the friend's app uid. It is 0 for friends who don't use
						// the app or whose uid hasn't been resolved yet, and tapping those rows
						// does nothing.
						int userid = (int) id;
						Log.d("userid", userid + "");
						if (userid != 0) {
							Intent intent = new Intent(TqqAddFriendAct.this,
									HomeAct.class);
							intent.putExtra(HomeAct.EXTRA_KEY_UID, userid);
							startActivity(intent);
						}
					}
				});
	}

	/**
	 * Lists installed friends at positions 0 to mInstallFriends.length() - 1 and uninstalled ones
	 * after them; with 3 installed and 5 uninstalled friends, position 4 maps to mUnInstallFriends
	 * index 1.
	 */
	public class TqqFriendsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts nothing until both arrays exist; onPostExecute sets both before it notifies
			// the adapter.
			return mUnInstallFriends != null && mInstallFriends != null ? mUnInstallFriends
					.length() + mInstallFriends.length()
					: 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows are read through getInfo instead, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The uid is looked up from the row's openid, so the id changes from 0 to the uid once
			// the mapping arrives.
			JSONObject info = getInfo(position);
			if (info != null) {
				try {
					return getUid(info.getString("openid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v;
			if (convertView == null) {
				v = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.addfriendlist_item, null, false);
			} else {
				v = convertView;
			}

			try {
				ImageView photoView = (ImageView) v
						.findViewById(R.id.photoView);
				TextView nicknameView = (TextView) v
						.findViewById(R.id.nicknameView);
				final Button addFriendBtn = (Button) v
						.findViewById(R.id.addFriendBtn);
				JSONObject info = null;
				// A row invited earlier may come back as another row's view.
				addFriendBtn.setEnabled(true);
				if (position >= mInstallFriends.length()) {
					info = mUnInstallFriends.getJSONObject(position
							- mInstallFriends.length());
					// A friend invited before keeps the invited button when the row is bound again.
					if (info.optBoolean("invited")) {
						addFriendBtn.setText("已邀请");
						addFriendBtn.setEnabled(false);
					} else {
						addFriendBtn.setText("邀请");
					}

					// Invite buttons are sized from the invite dimensions and follow buttons from
					// the add dimensions, so a recycled view always gets the size of its current
					// kind.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							getResources()
									.getDimensionPixelSize(
											R.dimen.addfriend_listitem_invite_w),
							getResources()
									.getDimensionPixelSize(
											R.dimen.addfriend_listitem_invite_h));
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
							RelativeLayout.TRUE);
					params.addRule(RelativeLayout.CENTER_VERTICAL,
							RelativeLayout.TRUE);
					params.rightMargin = getResources()
							.getDimensionPixelSize(
									R.dimen.addfriend_listitem_btn_mr);
					addFriendBtn.setLayoutParams(params);

					addFriendBtn.setBackgroundResource(R.drawable.btnyaoqing);

					addFriendBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Button btn = (Button) v;
							// Fetched again at click time so that the "invited" flag lands on the
							// same object that later binds of this position read.
							JSONObject info = getInfo(position);
							if (info != null) {
								try {
									TqqInviteTask task = new TqqInviteTask();
									// The flag and the disabled button are set right away, before
									// the posting task has reported its result.
									task.execute(info.getString("name"));
									info.put("invited", true);
									btn.setText("已邀请");
									btn.setEnabled(false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
				} else {
					info = mInstallFriends.getJSONObject(position);
					final String openid = info.getString("openid");
					// Stays 0 until Authid2UidTask has answered for this openid.
					final int uid = getUid(openid);
					// The add icon shows while the uid is still unknown or while the user doesn't
					// follow this friend; otherwise a tap opens the friend's home page.
					if (uid == 0 || !mSnsModel.isMyFollows(uid)) {
						addFriendBtn.setBackgroundResource(R.drawable.ico_jia);

						addFriendBtn
								.setOnClickListener(new View.OnClickListener() {
									// Lives only as long as this listener; each bind attaches a
									// new one and picks the icon again from isMyFollows.
									boolean isJia = true;

									@SuppressWarnings("unchecked")
									@Override
									public void onClick(View v) {
										// The row is bound again once the uid is known, so a tap
										// before then is ignored, as the row click is.
										if (uid == 0) {
											return;
										}
										if (isJia) {
											Button btn = (Button) v;
											FollowUserTask task = new FollowUserTask();
											// Follows the friend, passing the friend's uid and the
											// user's id and login hash. The follows are refreshed
											// and the icon switched without waiting for the task's
											// result, and the next tap opens the friend's home
											// page.
											task.execute(new String[] {
													uid + "",
													mUser.getId() + "",
													mUser.getLoginhash() });
											mSnsModel.updateFollows();
											btn.setBackgroundResource(R.drawable.ico_quxiao);
											isJia = false;
										} else {
											Intent intent = new Intent(
													TqqAddFriendAct.this,
													HomeAct.class);
											intent.putExtra(
													HomeAct.EXTRA_KEY_UID, uid);
											startActivity(intent);
										}
									}
								});
					} else {
						addFriendBtn.setBackgroundResource(R.drawable.ico_quxiao);

						addFriendBtn
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												TqqAddFriendAct.this,
												HomeAct.class);
										intent.putExtra(HomeAct.EXTRA_KEY_UID,
												uid);
										startActivity(intent);
									}
								});
					}

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							getResources()
									.getDimensionPixelSize(
											R.dimen.addfriend_listitem_add_w),
							getResources()
									.getDimensionPixelSize(
											R.dimen.addfriend_listitem_add_h));
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
							RelativeLayout.TRUE);
					params.addRule(RelativeLayout.CENTER_VERTICAL,
							RelativeLayout.TRUE);
					params.rightMargin = getResources()
							.getDimensionPixelSize(
									R.dimen.addfriend_listitem_btn_mr);
					addFriendBtn.setLayoutParams(params);
					addFriendBtn.setText("");
					addFriendBtn.setWidth(32);
				}

				// Both kinds of row share the avatar and nickname binding; a missing key throws
				// JSONException, which is only logged and leaves the row partly bound.
				ImageLoader.getInstance().displayImage(
						info.getString("head") + "/50", photoView);
				nicknameView.setText(info.getString("nick"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return v;
		}

		/**
		 * Maps a list position to the friend object in either array; an out-of-range index gives
		 * null, because JSONArray.getJSONObject throws JSONException there.
		 */
		public JSONObject getInfo(int position) {
			JSONObject object;
			try {
				object = position >= mInstallFriends.length() ? mUnInstallFriends
						.getJSONObject(position - mInstallFriends.length())
						: mInstallFriends.getJSONObject(position);
			} catch (JSONException e) {
				object = null;
				e.printStackTrace();
			}
			return object;
		}
	}

	/**
	 * Returns 0 for an openid with no resolved uid.
	 */
	private int getUid(String openid) {
		return mOpenId2Uid.containsKey(openid) ? mOpenId2Uid.get(openid) : 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_FOR_TQQ_LOGIN:
			// The friends are loaded only for result code 1100; any other result closes the
			// screen, which has nothing to show without the login.
			if (resultCode == LoginAct.RESULT_LOGIN_SUCCESS) {
				Log.d("expires", mUser.getTqqOAuth().getExpiresIn());
				GetTqqFriendsTask task = new GetTqqFriendsTask();
				task.execute("");
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches fans and follows for both groups in doInBackground and builds the two arrays on the
	 * UI thread in onPostExecute.
	 */
	private class GetTqqFriendsTask extends
			AsyncTask<Object, ProgressBar, Object> {

		private String fanslistinstall;
		private String fanslistuninstall;
		private String followlistinstall;
		private String followlistuninstall;

		@Override
		protected String doInBackground(Object... params) {
			MyTqqFriendsAPI friendsAPI = new MyTqqFriendsAPI("2.a");
			try {
				// Calls whose last argument is "2" are stored as the uninstalled lists and those
				// with "1" as the installed ones. An exception stops the remaining calls and
				// leaves their strings null, and onPostExecute skips null strings.
				fanslistuninstall = friendsAPI.fanslistS(mUser.getTqqOAuth(),
						"json", "200", "0", "2");
				followlistuninstall = friendsAPI.idollistS(mUser.getTqqOAuth(),
						"json", "200", "0", "2");
				fanslistinstall = friendsAPI.fanslistS(mUser.getTqqOAuth(),
						"json", "200", "0", "1");
				followlistinstall = friendsAPI.idollistS(mUser.getTqqOAuth(),
						"json", "200", "0", "1");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Object result) {
			// The list layout and adapter are set up first; getCount stays 0 until the arrays
			// below exist.
			setContentView(R.layout.act_tqqaddfriend);
			initUI();

			mUnInstallFriends = new JSONArray();
			// Keyed by openid, so a friend who is both a fan and a follow is added once, and the
			// fans entry is the one kept.
			HashMap<String, Integer> isAddToUnInstall = new HashMap<String, Integer>();
			mInstallFriends = new JSONArray();
			HashMap<String, Integer> isAddToInstall = new HashMap<String, Integer>();
			// Set once the last of the four requests has answered with "ret" 0. An exception
			// leaves it null, and a token error answers every request with another "ret".
			boolean loaded = false;
			try {
				if (fanslistinstall != null) {
					JSONTokener tokener = new JSONTokener(fanslistinstall);
					JSONObject ret = (JSONObject) tokener.nextValue();
					if (ret.getInt("ret") == 0) {
						JSONArray info = ret.getJSONObject("data")
								.getJSONArray("info");
						for (int i = 0; i < info.length(); i++) {
							JSONObject person = info.getJSONObject(i);
							if (!isAddToInstall.containsKey(person
									.getString("openid"))) {
								mInstallFriends.put(person);
								isAddToInstall.put(person.getString("openid"),
										1);
							}
						}
					}
				}
				if (followlistinstall != null) {
					JSONTokener tokener = new JSONTokener(followlistinstall);
					JSONObject ret = (JSONObject) tokener.nextValue();
					if (ret.getInt("ret") == 0) {
						loaded = true;
						JSONArray info = ret.getJSONObject("data")
								.getJSONArray("info");
						for (int i = 0; i < info.length(); i++) {
							JSONObject person = info.getJSONObject(i);
							if (!isAddToInstall.containsKey(person
									.getString("openid"))) {
								mInstallFriends.put(person);
								isAddToInstall.put(person.getString("openid"),
										1);
							}
						}
					}
				}
				Log.d("mInstall", mInstallFriends.toString());

				// Resolve the openids of friends who use the app to app user ids
				StringBuffer openids = new StringBuffer();
				for (int i = 0; i < mInstallFriends.length() - 1; i++) {
					JSONObject person = mInstallFriends.getJSONObject(i);
					openids.append(person.getString("openid") + ",");
				}
				if (mInstallFriends.length() > 0) {
					JSONObject person = mInstallFriends
							.getJSONObject(mInstallFriends.length() - 1);
					openids.append(person.getString("openid") + ",");
				}
				
				// Runs alongside the rest of this method. Its success callback fills mOpenId2Uid
				// and refreshes the rows, so installed friends get their uids.
				Authid2UidTask task = new Authid2UidTask();
				task.setOnTaskResultListener(new OnTaskResultListener() {
					
					@Override
					public void success(JSONObject ret) {
						try {
							JSONObject data = ret.getJSONObject("data");
							Iterator<String> it = data.keys();
							while (it.hasNext()) {
								String key = it.next();
								mOpenId2Uid.put(key, data.getInt(key));
							}
							mTqqFriendsAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void fail(String info) {
						Toast.makeText(getApplicationContext(), "读取微博信息失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void after(String res, IBaseAPITask that) {
						
					}
				});
				task.execute(1, openids.toString(), mUser.getId(), mUser.getLoginhash());

				if (fanslistuninstall != null) {
					JSONTokener tokener = new JSONTokener(fanslistuninstall);
					JSONObject ret = (JSONObject) tokener.nextValue();
					if (ret.getInt("ret") == 0) {
						JSONArray info = ret.getJSONObject("data")
								.getJSONArray("info");
						for (int i = 0; i < info.length(); i++) {
							JSONObject person = info.getJSONObject(i);

							if (!isAddToUnInstall.containsKey(person
									.getString("openid"))) {
								mUnInstallFriends.put(person);
								isAddToUnInstall.put(
										person.getString("openid"), 1);
							}
						}
					}
				}
				if (followlistuninstall != null) {
					JSONTokener tokener = new JSONTokener(followlistuninstall);
					JSONObject ret = (JSONObject) tokener.nextValue();
					if (ret.getInt("ret") == 0) {
						JSONArray info = ret.getJSONObject("data")
								.getJSONArray("info");
						for (int i = 0; i < info.length(); i++) {
							JSONObject person = info.getJSONObject(i);

							if (!isAddToUnInstall.containsKey(person
									.getString("openid"))) {
								mUnInstallFriends.put(person);
								isAddToUnInstall.put(
										person.getString("openid"), 1);
							}
						}
					}
				}
				Log.d("mUnInstall", mUnInstallFriends.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!loaded) {
				Toast.makeText(getApplicationContext(), "读取微博信息失败", Toast.LENGTH_SHORT).show();
			}

			// Refreshes the list with whatever was parsed before any JSONException, even after the
			// failure toast.
			mTqqFriendsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Posts a message that mentions one friend through TAPI.add, sending the device's local IP
	 * address, and toasts whether the post went through.
	 */
	private class TqqInviteTask extends AsyncTask<Object, ProgressBar, Object> {

		public static final String WELCOME_MSG = " , 我在用漫画君app，这里都是原汁原味的diy漫画，太有趣了，赶紧下一个，来看看我创作的漫画！ http://www.comics-app.example/appsite";

		private String mName;

		@Override
		protected Object doInBackground(Object... params) {
			mName = (String) params[0];
			TAPI tapi = new TAPI("2.a");
			String ret;
			// For a name "abc" the content is "@abc" followed by WELCOME_MSG.
			String content = "@" + mName + WELCOME_MSG;
			try {
				ret = tapi.add(mUser.getTqqOAuth(), "json", content,
						G.getLocalIpAddress());
				Log.d("ret", ret);
				// The toast must be shown on the UI thread. Only a "ret" of 0 means the message was
				// posted.
				final boolean posted = new JSONObject(ret).getInt("ret") == 0;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), posted ? "邀请成功" : "邀请失败", Toast.LENGTH_SHORT).show();
					}
				});
			} catch (Exception e) {
				// A failed call or an unparseable answer only logs the stack trace, so no toast is
				// shown.
				e.printStackTrace();
			}
			return null;
		}
	}
}
