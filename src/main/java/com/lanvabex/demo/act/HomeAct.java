/*
 * Shows a user's home page: a header of profile stats and, below it, a list of that user's
 * activity entries cached in the local SQLite table userdt. onCreate shows a loading layout, opens
 * the database and starts GetUserinfoTask. For the logged-in user, initMyHome() builds the page at
 * once from the cached mUser, and the response then refreshes the header and saves mUser. For
 * anyone else, initTaHome builds the page only when the response arrives. Both paths end in
 * initDt, which shows cached rows, fetches new ones into the database and requeries, while
 * DtListAdapter renders each row by type and plays voice comments through one shared MediaPlayer.
 */
package com.lanvabex.demo.act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvabex.R;
import com.lanvabex.demo.ent.SignHistory;
import com.lanvabex.demo.ent.SnsModel;
import com.lanvabex.demo.helper.DBHelper;
import com.lanvabex.demo.task.FollowUserTask;
import com.lanvabex.demo.task.GetUserDtTask;
import com.lanvabex.demo.task.GetUserinfoTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.UnfollowUserTask;
import com.lanvabex.demo.util.G;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HomeAct extends CustomUIActivity {
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the cover editor's result
	 * from the profile editor's result by these two values.
	 */
	public static final int REQUEST_FOR_EDIT_COVER = 1241;
	public static final int REQUEST_FOR_EDIT_PROFILE = 1242;
	private LinearLayout mInfoHeader;
	private DtListAdapter mDtListAdapter;
	/**
	 * Cursor over the shown user's userdt rows. It is replaced after each fetch, and the old
	 * cursor is closed before the new query is assigned.
	 */
	private Cursor mCursor;
	private SQLiteDatabase mDb;
	private DBHelper mDbHelper;
	/**
	 * Raw user object from the last user-info response. It is passed as a string to ProfileAct
	 * when the page belongs to someone else.
	 */
	private JSONObject mData;
	/**
	 * Footer added by noData when the first cached query is empty, and removed once a later query
	 * finds rows.
	 */
	View mDtListNodata;
	private ListView mDtListView;
	private PullToRefreshListView mDtView;
	private GetUserDtTask mGetUserDtTask;
	/**
	 * Task for the latest pull-to-load-more request. A new one is made on each pull, and the field
	 * keeps the newest so onDestroy can cancel it.
	 */
	private GetUserDtTask mGetMoreDtTask;
	private GetUserinfoTask mGetUserinfoTask;
	private SnsModel mSnsModel;

	public static final String EXTRA_KEY_UID = "com.lanvabex.homeact.uid";

	/**
	 * Without an extras bundle no task is started, so the loading layout stays on screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initActionBar();
		// Placeholder until initMyHome or initTaHome calls setContentView with act_home.
		this.setContentView(R.layout.loading);
		Bundle extra = this.getIntent().getExtras();
		this.mDbHelper = new DBHelper(getApplicationContext(),
				DBHelper.DB_MANHUA, DBHelper.DB_VERSION);
		// This one writable handle serves the list queries and also the inserts made in every task
		// callback, until onDestroy closes it.
		this.mDb = this.mDbHelper.getWritableDatabase();
		this.mSnsModel = new SnsModel(getApplicationContext());
		// Refreshes the local fan and follow lists. isMyFollows reads them later to label and
		// toggle the follow button.
		this.mSnsModel.updateFans();
		this.mSnsModel.updateFollows();
		if (extra != null) {
			int userid = extra.getInt(EXTRA_KEY_UID);
			Log.d("HomeAct.userid", "" + userid);
			// 是自己的home 还是ta的home
			if (userid == this.mUser.getId()) {
				// Builds the page from cached values straight away. The success callback then
				// calls initMyHome(JSONObject), which writes into the header inflated here.
				this.initMyHome();
			}
			// Requested for both cases. For the own page it refreshes the header; for another user
			// it supplies everything the page shows.
			this.mGetUserinfoTask = new GetUserinfoTask();
			this.mGetUserinfoTask.setOnTaskResultListener(new OnTaskResultListener() {

				@Override
				public void success(JSONObject ret) {
					try {
						HomeAct.this.mData = ret.getJSONObject("data");
						// userid is effectively final, so this callback can compare it again with
						// the logged-in id to choose how the response is applied.
						if (userid == HomeAct.this.mUser.getId()) {
							HomeAct.this.initMyHome(HomeAct.this.mData);
						} else {
							HomeAct.this.initTaHome(HomeAct.this.mData);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void fail(String info) {
					Toast.makeText(getApplicationContext(), "用户信息请求失败",
							Toast.LENGTH_SHORT).show();
					// A failed lookup closes the activity instead of leaving the loading layout on
					// screen.
					HomeAct.this.finish();
				}

				@Override
				public void after(String res, IBaseAPITask that) {
				}
			});
			// Arguments: the user to show, then the viewer's id and login hash.
			this.mGetUserinfoTask.execute(String.valueOf(userid), String
					.valueOf(this.mUser.getId()),
					this.mUser.getLoginhash());

		}
	}

	/**
	 * Builds another user's page from the JSON response: inflates act_home with the headertainfo
	 * header, wires the follow toggle, fills the stats and starts the activity list. Throws
	 * JSONException when a required key is missing.
	 */
	public void initTaHome(JSONObject user) throws JSONException {
		super.setTitle(user.getString("nickname"));
		this.setContentView(R.layout.act_home);
		this.mDtView = (PullToRefreshListView) this.findViewById(R.id.dtView);
		this.mDtListView = this.mDtView.getRefreshableView();

		this.mInfoHeader = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.headertainfo, null, false);
		this.mDtListView.addHeaderView(this.mInfoHeader);
		final int uid = user.getInt("id");
		// The follow button belongs to the header that was just added to the list, so it is looked
		// up through the list view.
		Button followBtn = (Button) this.mDtListView.findViewById(R.id.followBtn);
		if (this.mSnsModel.isMyFollows(uid)) {
			followBtn.setText("取消关注");
		} else {
			followBtn.setText("关注Ta");
		}
		followBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Button followBtn = (Button) v;
				// Follow state is checked again at click time, so the action follows the current
				// SnsModel and not the label set when the page was built.
				if (HomeAct.this.mSnsModel.isMyFollows(uid)) {
					UnfollowUserTask ftask = new UnfollowUserTask();
					ftask.setOnTaskResultListener(new OnTaskResultListener() {

						@Override
						public void success(JSONObject ret) {
							// 更新好友列表
							Toast.makeText(HomeAct.this.getApplicationContext(), "取消关注成功", Toast.LENGTH_SHORT).show();
							followBtn.setText("关注Ta");
							HomeAct.this.mSnsModel.updateFollows();
						}

						@Override
						public void fail(String info) {
							Toast.makeText(HomeAct.this.getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void after(String res, IBaseAPITask that) {
						}
					});

					// Unfollow and follow send the same arguments: the target id, then the
					// viewer's id and login hash. The label changes only on success.
					ftask.execute(String.valueOf(uid), String.valueOf(HomeAct.this.mUser.getId()), HomeAct.this.mUser.getLoginhash());
				} else {
					FollowUserTask ftask = new FollowUserTask();
					ftask.setOnTaskResultListener(new OnTaskResultListener() {

						@Override
						public void success(JSONObject ret) {
							// 更新好友列表
							Toast.makeText(HomeAct.this.getApplicationContext(), "关注成功", Toast.LENGTH_SHORT).show();
							followBtn.setText("取消关注");
							HomeAct.this.mSnsModel.updateFollows();
						}

						@Override
						public void fail(String info) {
							Toast.makeText(HomeAct.this.getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void after(String res, IBaseAPITask that) {
						}
					});

					ftask.execute(String.valueOf(uid), String.valueOf(HomeAct.this.mUser.getId()), HomeAct.this.mUser.getLoginhash());
				}
			}
		});

		ImageLoader.getInstance().displayImage(user.getString("photo"),
				this.getPhotoView());
		this.setScore(user.getInt("score"));
		this.setExp(user.getInt("exp"), user.getInt("nextexp"));
		this.setLevel(user.getInt("lv"));
		this.setFans(user.getInt("fans"));
		this.setFollowers(user.getInt("follows"));
		this.setLikes(user.getInt("favs"));
		// An empty value, or the text "null", gets the placeholder signature.
		if (!"".equals(user.getString("info"))
				&& !"null".equals(user.getString("info"))) {
			this.setInfoSign(user.getString("info"));
		} else {
			this.setInfoSign("这家伙很懒，什么都没留下~~");
		}
		// tmp holds the cover index as a string; setCover parses it.
		this.setCover(user.getString("tmp"));
		this.initDt(user.getInt("id"));
	}

	/**
	 * Builds the logged-in user's page from the cached mUser before any network reply. This adds
	 * the sign-in button, the cover picker and the activity list. The caller's JSON response later
	 * updates the same header views.
	 */
	public void initMyHome() {
		super.setTitle(this.mUser.getNickname());
		this.setContentView(R.layout.act_home);
		this.mDtView = (PullToRefreshListView) this.findViewById(R.id.dtView);
		this.mDtListView = this.mDtView.getRefreshableView();

		this.mInfoHeader = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.headermyinfo, null, false);
		this.mDtListView.addHeaderView(this.mInfoHeader);
		SignHistory signHistory = new SignHistory(this.getApplicationContext());
		Button signBtn = (Button) this.mDtListView.findViewById(R.id.signBtn);
		signBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Button signBtn = (Button) v;
				SignHistory signHistory = new SignHistory(HomeAct.this.getApplicationContext());
				// 点击就能签到，返回连续签到天数
				int counter = signHistory.signToday(HomeAct.this.mUser.getId());
				// A positive count is the streak length; zero or less means today was already
				// recorded. The button is disabled in both cases.
				if (counter > 0) {
					Toast.makeText(HomeAct.this.getApplicationContext(),
							"连续签到" + counter + "天",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(HomeAct.this.getApplicationContext(),
							"你今天已经签到", Toast.LENGTH_SHORT).show();
				}

				signBtn.setText("已签到");
				signBtn.setClickable(false);
			}
		});
		// Disables the button on entry if today's sign-in is already stored, so a second tap
		// cannot happen.
		if (signHistory.isSigned(this.mUser.getId()) > 0) {
			signBtn.setText("已签到");
			signBtn.setClickable(false);
		}

		ImageLoader.getInstance().displayImage(this.mUser.getPhoto(),
				this.getPhotoView());
		this.setScore(this.mUser.getScore());
		this.setExp(this.mUser.getExp(), this.mUser.getNextexp());
		this.setLevel(this.mUser.getLevel());
		this.setFans(this.mUser.getFans());
		this.setFollowers(this.mUser.getFollows());
		this.setLikes(this.mUser.getFavs());
		if (!"".equals(this.mUser.getInfo())
				&& !"null".equals(this.mUser.getInfo())) {
			this.setInfoSign(this.mUser.getInfo());
		} else {
			this.setInfoSign("这家伙很懒，什么都没留下~~");
		}

		this.mDtListView.findViewById(R.id.coverClickArea)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Passes the current cover index. onActivityResult redraws from mUser when
						// the picker returns RESULT_CODE_EDIT_OK.
						Intent intent = new Intent(HomeAct.this,
								ChangeCoverAct.class);
						intent.putExtra(ChangeCoverAct.EXTRA_KEY_CURRENT_COVER, HomeAct.this.mUser
								.getTmp());
						HomeAct.this.startActivityForResult(intent,
								HomeAct.REQUEST_FOR_EDIT_COVER);
					}
				});
		this.setCover(this.mUser.getTmp());
		this.initDt(this.mUser.getId());

	}

	/**
	 * Sets the header cover from a string index into ChangeCoverAct.coverList.
	 */
	private void setCover(String tmp) {
		ImageView coverView = (ImageView) this.findViewById(R.id.homecover);
		// Text that is not a number leaves this at 0, so it shows the first cover rather than a
		// random one.
		int cover = 0;
		try {
			cover = Integer.parseInt(tmp);
		} catch (NumberFormatException e) {
		}
		// 封面序号越界时随机选一张
		if (cover < 0 || cover >= ChangeCoverAct.coverList.length) {
			// floor(random*100) gives 0 to 99. If coverList had 5 entries, tmp "7" would fail the
			// range check and map to 0 to 4 here.
			cover = (int) (Math.floor(Math.random() * 100) % ChangeCoverAct.coverList.length);
		}
		coverView.setImageResource(ChangeCoverAct.coverList[cover]);
	}

	/**
	 * Applies a fresh user-info response to the own page. It must run after initMyHome(), whose
	 * header these setters write into. Each value goes both to the header and to mUser, and
	 * saveInstance then stores mUser.
	 */
	public void initMyHome(JSONObject user) throws JSONException {
		super.setTitle(user.getString("nickname"));
		ImageLoader.getInstance().displayImage(user.getString("photo"),
				this.getPhotoView());
		this.mUser.setPhoto(user.getString("photo"));
		this.setScore(user.getInt("score"));
		this.mUser.setScore(user.getInt("score"));
		this.setExp(user.getInt("exp"), user.getInt("nextexp"));
		this.mUser.setExp(user.getInt("exp"));
		this.mUser.setNextexp(user.getInt("nextexp"));
		this.setLevel(user.getInt("lv"));
		this.mUser.setLevel(user.getInt("lv"));
		this.setFans(user.getInt("fans"));
		this.mUser.setFans(user.getInt("fans"));
		this.setFollowers(user.getInt("follows"));
		this.mUser.setFollows(user.getInt("follows"));
		this.setLikes(user.getInt("favs"));
		this.mUser.setFavs(user.getInt("favs"));
		// An empty or "null" info leaves the header signature that initMyHome() set, but mUser
		// still stores the raw value.
		if (!"".equals(user.getString("info"))
				&& !"null".equals(user.getString("info"))) {
			this.setInfoSign(user.getString("info"));
		}
		this.mUser.setInfo(user.getString("info"));
		this.setCover(user.getString("tmp"));
		this.mUser.setTmp(user.getString("tmp"));
		this.mUser.saveInstance(getApplicationContext());
	}

	/**
	 * Shows cached rows for userid, starts a fetch of new entries, and wires pull-to-load-more
	 * along with the header's navigation clicks. It needs mDtListView and mInfoHeader, so it runs
	 * last in the page builders.
	 */
	private void initDt(final int userid) {
		// The limit "0,10" means offset 0, count 10: at most the ten newest cached rows show
		// before the first fetch returns.
		this.mCursor = this.mDb.query("userdt", null,
				"uid = " + userid, null, null, null, "createtime desc",
				"0,10");
		this.mDtListAdapter = new DtListAdapter(this.mCursor,
				this.getApplicationContext());
		this.mDtListView.setAdapter(this.mDtListAdapter);

		// Arguments are the shown user, "0", "5", "0", then the viewer's id and login hash.
		this.mGetUserDtTask = new GetUserDtTask();
		this.mGetUserDtTask.setOnTaskResultListener(new OnTaskResultListener() {

			@Override
			public void success(JSONObject ret) {
				try {
					JSONArray datas = ret.getJSONArray("data");
					for (int i = 0; i < datas.length(); i++) {
						JSONObject data = datas.getJSONObject(i);
						// Each received entry is written to userdt before the list is requeried,
						// so the list is always read from the database.
						HomeAct.this.mDbHelper.insertDt(HomeAct.this.mDb, data.getInt("id"), data.getInt("uid"),
								data.getInt("type"), data.getString("content"),
								data.getInt("datetime"));
					}
					// The adapter still holds the old cursor. It is closed here and swapped for
					// the new one below, before the list redraws.
					HomeAct.this.mCursor.close();
					// This query has no limit, so after the first fetch the list holds every
					// cached row for the user, not just ten.
					HomeAct.this.mCursor = HomeAct.this.mDb.query("userdt", null,
							"uid = " + userid,
							null, null, null, "createtime desc");

					if (HomeAct.this.mCursor.getCount() > 0) {
						HomeAct.this.mDtListView
								.removeFooterView(HomeAct.this.mDtListNodata);
					}
					// 刷新列表
					HomeAct.this.mDtListAdapter
							.changeCursor(HomeAct.this.mCursor);
					// Ends any refresh indicator. A pull that started before this reply arrives is
					// cleared here too.
					HomeAct.this.mDtView.onRefreshComplete();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void fail(String info) {
				Toast.makeText(HomeAct.this.getApplicationContext(),
						"动态获取失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void after(String res, IBaseAPITask that) {
			}
		});
		this.mGetUserDtTask.execute(String.valueOf(userid),
				"0", "5", "0", String.valueOf(this.mUser.getId()),
				this.mUser.getLoginhash());

		// Checks the first limited query. If the cache had no rows, the empty-list footer is shown
		// until a fetch adds rows.
		if (this.mCursor.getCount() == 0) {
			this.noData();
		}

		// Pulling past the bottom of the list triggers onRefresh, which asks for older entries.
		this.mDtView.setMode(Mode.PULL_FROM_END);
		this.mDtView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				HomeAct.this.mGetMoreDtTask = new GetUserDtTask();
				HomeAct.this.mGetMoreDtTask
						.setOnTaskResultListener(new OnTaskResultListener() {

							@Override
							public void success(JSONObject ret) {
								try {
									JSONArray datas = ret.getJSONArray("data");
									// An empty reply only shows a notice. The code still requeries
									// and redraws below.
									if (datas.length() == 0) {
										Toast.makeText(
												HomeAct.this.getApplicationContext(),
												"没有更多动态了",
												Toast.LENGTH_LONG).show();
									}
									for (int i = 0; i < datas.length(); i++) {
										JSONObject data = datas.getJSONObject(i);
										HomeAct.this.mDbHelper.insertDt(
												HomeAct.this.mDb,
												data.getInt("id"),
												data.getInt("uid"),
												data.getInt("type"),
												data.getString("content"),
												data.getInt("datetime"));
									}
									// The old cursor is closed before the new query replaces it,
									// since changeCursor does not close it.
									if (HomeAct.this.mCursor != null) {
										HomeAct.this.mCursor.close();
									}
									HomeAct.this.mCursor = HomeAct.this.mDb.query(
											"userdt",
											null, "uid = " + userid, null, null, null,
											"createtime desc");
									if (HomeAct.this.mCursor.getCount() > 0) {
										HomeAct.this.mDtListView
												.removeFooterView(HomeAct.this.mDtListNodata);
									}
									// Creates the adapter if none exists. Otherwise it swaps the
									// cursor on the existing adapter.
									if (HomeAct.this.mDtListAdapter != null) {
										HomeAct.this.mDtListAdapter
												.changeCursor(HomeAct.this.mCursor);
									} else {
										HomeAct.this.mDtListAdapter = new DtListAdapter(
												HomeAct.this.mCursor, HomeAct.this.getApplicationContext());
										HomeAct.this.mDtListView
												.setAdapter(HomeAct.this.mDtListAdapter);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void fail(String info) {
								Toast.makeText(HomeAct.this.getApplicationContext(),
										"动态获取失败", Toast.LENGTH_SHORT)
										.show();
							}

							@Override
							public void after(String res, IBaseAPITask that) {
								// The pull indicator is released in after, not in success, unlike
								// the first fetch.
								HomeAct.this.mDtView.onRefreshComplete();
							}
						});
				// With no cached rows it asks from 0 for 5 entries. Otherwise it sends the id of
				// the last row as the position and asks for 3.
				if (HomeAct.this.mCursor.getCount() == 0) {
					HomeAct.this.mGetMoreDtTask.execute(String.valueOf(userid),
							"0", "5", "2", String.valueOf(HomeAct.this.mUser.getId()), HomeAct.this.mUser.getLoginhash());
				} else {
					// Rows are sorted by createtime descending, so the last position is the oldest
					// cached entry. getItemId returns its _id, or 0 if the cursor cannot move
					// there.
					long offset = HomeAct.this.mDtListAdapter.getItemId(HomeAct.this.mDtListAdapter.getCount() - 1);
					HomeAct.this.mGetMoreDtTask.execute(String.valueOf(userid),
							String.valueOf(offset), "3", "2", String.valueOf(HomeAct.this.mUser.getId()), HomeAct.this.mUser.getLoginhash());
				}
			}

		});
		// The fans and follows areas both open FriendshipAct for the shown user and differ only in
		// the friendship string.
		this.setFansClick(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeAct.this,
						FriendshipAct.class);
				intent.putExtra(FriendshipAct.EXTRA_KEY_UID, userid);
				intent.putExtra(FriendshipAct.EXTRA_KEY_FRIENDSHIP, "fans");
				HomeAct.this.startActivity(intent);
			}

		});
		this.setFollowersClick(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeAct.this,
						FriendshipAct.class);
				intent.putExtra(FriendshipAct.EXTRA_KEY_UID, userid);
				intent.putExtra(FriendshipAct.EXTRA_KEY_FRIENDSHIP, "followers");
				HomeAct.this.startActivity(intent);
			}

		});
		this.setLikesClick(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeAct.this,
						UserLikeComicAct.class);
				intent.putExtra(UserLikeComicAct.EXTRA_KEY_UID, userid);
				HomeAct.this.startActivity(intent);
			}

		});

		// This extra is keyed by the literal "userid", not by a constant.
		this.mDtListView.findViewById(R.id.mhlistBtn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(HomeAct.this,
								ManhuaBoardAct.class);
						intent.putExtra("userid", userid);
						HomeAct.this.startActivity(intent);
					}
				});
		// Opens the profile with a result request. Only another user's page adds the full user
		// JSON; the own profile is later re-read from mUser in onActivityResult.
		this.getPhotoView().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeAct.this,
						ProfileAct.class);
				intent.putExtra(ProfileAct.EXTRA_KEY_UID, userid);
				// 他人页面的话把整个用户信息传递进去
				if (userid != HomeAct.this.mUser.getId()) {
					intent.putExtra(ProfileAct.EXTRA_KEY_USERINFO, HomeAct.this.mData.toString());
				}
				HomeAct.this.startActivityForResult(intent,
						HomeAct.REQUEST_FOR_EDIT_PROFILE);
			}
		});
	}

	/**
	 * Cancels pending tasks before closing the database and cursor, so late callbacks do not
	 * insert into or query closed objects. Releases the voice player, which stops its playback.
	 */
	@Override
	public void onDestroy() {
		if (this.mGetUserDtTask != null) {
			this.mGetUserDtTask.cancel(true);
		}
		if (this.mGetMoreDtTask != null) {
			this.mGetMoreDtTask.cancel(true);
		}
		if (this.mGetUserinfoTask != null) {
			this.mGetUserinfoTask.cancel(true);
		}
		if (this.mDbHelper != null) {
			this.mDbHelper.close();
		}
		if (this.mCursor != null) {
			this.mCursor.close();
		}
		if (this.mDb != null) {
			this.mDb.close();
		}
		if (this.mDtListAdapter != null) {
			// Every adapter has a player, because the adapter constructor always calls
			// initMediaPlayer.
			this.mDtListAdapter.mp.release();
		}
		super.onDestroy();
	}

	/**
	 * This and the setters below look views up inside mInfoHeader. They throw NullPointerException
	 * if called before a page builder has inflated the header.
	 */
	public ImageView getPhotoView() {
		return (ImageView) this.mInfoHeader.findViewById(R.id.photoview);
	}

	public void setExp(int exp, int max) {
		ProgressBar expView = (ProgressBar) this.mInfoHeader.findViewById(R.id.expview);
		TextView expvalueView = (TextView) this.mInfoHeader.findViewById(R.id.expvalueView);
		// Percent of the way to the next level: exp 30 and max 120 give 30/120*100 = 25. With max
		// 0 the double division gives Infinity, cast to Integer.MAX_VALUE, or NaN cast to 0 when
		// exp is also 0.
		expView.setProgress((int) ((double) exp / max * 100));
		expvalueView.setText(exp + "/" + max);
	}

	public void setScore(int score) {
		TextView scoreView = (TextView) this.mInfoHeader.findViewById(R.id.scoreview);
		scoreView.setText(score + "");
	}

	public void setLevel(int level) {
		TextView levelView = (TextView) this.mInfoHeader.findViewById(R.id.levelView);
		levelView.setText(level + "");
	}

	public void setFans(int fans) {
		TextView fansView = (TextView) this.mInfoHeader.findViewById(R.id.fansView);
		fansView.setText(fans + "");
	}

	public void setFansClick(OnClickListener l) {
		View fansView = this.mInfoHeader.findViewById(R.id.fansAreaView);
		fansView.setOnClickListener(l);
	}

	public void setFollowers(int followers) {
		TextView followersView = (TextView) this.mInfoHeader.findViewById(R.id.followView);
		followersView.setText(followers + "");
	}

	public void setFollowersClick(OnClickListener l) {
		View followersView = this.mInfoHeader.findViewById(R.id.followAreaView);
		followersView.setOnClickListener(l);
	}

	public void setLikes(int likes) {
		TextView likesView = (TextView) this.mInfoHeader.findViewById(R.id.likeView);
		likesView.setText(likes + "");
	}

	public void setLikesClick(OnClickListener l) {
		View likesView = this.mInfoHeader.findViewById(R.id.likeAreaView);
		likesView.setOnClickListener(l);
	}

	public void setInfoSign(String infosign) {
		TextView infosignView = (TextView) this.mInfoHeader.findViewById(R.id.infosignView);
		infosignView.setText(infosign);
	}

	/**
	 * Each call inflates and adds a new footer and overwrites the field. setEnd and the fetch
	 * callbacks can remove only the footer added last.
	 */
	public void noData() {
		this.mDtListNodata = this.getLayoutInflater()
				.inflate(R.layout.dtlist_footer, null);
		this.mDtListView.addFooterView(this.mDtListNodata);
	}

	public void setEnd() {
		this.mDtListView.removeFooterView(this.mDtListNodata);
	}

	/**
	 * Row adapter over a userdt cursor. It also owns the voice-comment player and the two
	 * animations shown on the playing button. A new view is inflated for every row, and
	 * convertView is ignored.
	 */
	private class DtListAdapter extends BaseAdapter {
		private Cursor mDts;
		private Context mCtx;

		/**
		 * Playing animation: three frames of 300 ms, looped. Loading animation: seven frames of
		 * 100 ms, looped. Both are built once and reused for whichever button is active.
		 */
		private AnimationDrawable playingDrawable;
		private AnimationDrawable loadingDrawable;
		/**
		 * One player shared by all rows. Its monitor also serialises the background threads that
		 * prepare clips.
		 */
		private MediaPlayer mp;
		private String currentPlayingUrl; // 正在播放的URL
		private Button currentPlayingBtn;// 正在播放的音频图标

		/**
		 * The drawables are built only if they are null, but a new MediaPlayer is created on every
		 * call, so calling it while mp is set replaces the player.
		 */
		private void initMediaPlayer() {
			if (this.playingDrawable == null) {
				this.playingDrawable = new AnimationDrawable();
				this.playingDrawable.addFrame(HomeAct.this.getResources()
						.getDrawable(R.drawable.yuyining1), 300);
				this.playingDrawable.addFrame(HomeAct.this.getResources()
						.getDrawable(R.drawable.yuyining2), 300);
				this.playingDrawable.addFrame(HomeAct.this.getResources()
						.getDrawable(R.drawable.yuyining3), 300);
				this.playingDrawable.setOneShot(false);
			}
			if (this.loadingDrawable == null) {
				this.loadingDrawable = new AnimationDrawable();
				this.loadingDrawable.addFrame(HomeAct.this.getResources()
						.getDrawable(R.drawable.loadingimg1), 100);
				this.loadingDrawable.addFrame(HomeAct.this.getResources()
						.getDrawable(R.drawable.loadingimg2), 100);
				this.loadingDrawable.addFrame(HomeAct.this.getResources()
						.getDrawable(R.drawable.loadingimg3), 100);
				this.loadingDrawable.addFrame(HomeAct.this.getResources()
						.getDrawable(R.drawable.loadingimg4), 100);
				this.loadingDrawable.addFrame(HomeAct.this.getResources()
						.getDrawable(R.drawable.loadingimg5), 100);
				this.loadingDrawable.addFrame(HomeAct.this.getResources()
						.getDrawable(R.drawable.loadingimg6), 100);
				this.loadingDrawable.addFrame(HomeAct.this.getResources()
						.getDrawable(R.drawable.loadingimg7), 100);
				this.loadingDrawable.setOneShot(false);
			}
			this.mp = new MediaPlayer();
			this.mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

				@SuppressLint("NewApi")
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					Log.d("list short percent", String.valueOf(percent));
					// The button switches from the loading to the playing animation only once
					// buffering reports 100 percent while playback runs.
					if (percent == 100 && mp.isPlaying()) {
						DtListAdapter.this.loadingDrawable.stop();
						// View.setBackground exists from API 16 (Jelly Bean). Older devices use
						// setBackgroundDrawable.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							DtListAdapter.this.currentPlayingBtn
									.setBackgroundDrawable(DtListAdapter.this.playingDrawable);
						} else {
							DtListAdapter.this.currentPlayingBtn
									.setBackground(DtListAdapter.this.playingDrawable);
						}
						DtListAdapter.this.playingDrawable.start();
					}
				}
			});
			this.mp.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// A finished clip stops the animation and puts the static voice icon back on
					// the button that was playing.
					DtListAdapter.this.playingDrawable.stop();
					DtListAdapter.this.currentPlayingBtn
							.setBackgroundResource(R.drawable.yuyin);
				}
			});
		}

		/**
		 * Starts the clip at url on btn, or stops it when the same clip is already playing. Both
		 * animations stop, and the previous button's icon is restored first, so only one button
		 * ever animates.
		 */
		@SuppressLint("NewApi")
		private void playSrc(String url, Button btn) {
			// 初始化多媒体
			if (this.mp == null) {
				this.initMediaPlayer();
			}
			this.loadingDrawable.stop();
			this.playingDrawable.stop();
			if (this.currentPlayingBtn != null) {
				this.currentPlayingBtn.setBackgroundResource(R.drawable.yuyin);
			}
			// 当前没有在播放
			if (!this.mp.isPlaying()) {
				// The tapped button becomes current before the thread starts, so the buffering and
				// completion listeners update this button.
				this.currentPlayingBtn = btn;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					this.currentPlayingBtn
							.setBackgroundDrawable(this.loadingDrawable);
				} else {
					this.currentPlayingBtn.setBackground(this.loadingDrawable);
				}
				this.loadingDrawable.start();
				this.currentPlayingUrl = url;
				// prepare() blocks while the remote file is fetched, so it runs off the UI thread.
				// A second tap's thread waits for the player until the clip before it has started.
				Runnable playRun = new Runnable() {

					@Override
					public void run() {
						synchronized (DtListAdapter.this.mp) {
							try {
								// reset puts the player back in its idle state, so a new data
								// source can be set after an earlier clip or after a stop.
								DtListAdapter.this.mp.reset();
								DtListAdapter.this.mp.setDataSource(url);

								DtListAdapter.this.mp.prepare();
								DtListAdapter.this.mp.start();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				};
				new Thread(playRun).start();
			} else {// 正在播放
				// 当前播放的还是该音频
				if (url.equals(this.currentPlayingUrl)) {
					// A stopped clip is not playing, so the next tap goes through the reset and
					// prepare path again and replays it from the start.
					if (this.mp.isPlaying()) {
						this.mp.stop();
					}
				}
			}
		}

		/**
		 * Creates the player at construction, so mp is non-null for the adapter's whole life.
		 */
		public DtListAdapter(Cursor dts, Context ctx) {
			this.mDts = dts;
			this.mCtx = ctx;
			this.initMediaPlayer();
		}

		@Override
		public int getCount() {
			return this.mDts.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read straight from the cursor, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Returns the _id column of the row at position, or 0 when the cursor cannot move
			// there.
			return this.mDts.moveToPosition(position) ? this.mDts
					.getLong(this.mDts.getColumnIndex("_id")) : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("position", String.valueOf(position));

			// The cursor is shared, so it is moved to this row before any column is read.
			this.mDts.moveToPosition(position);
			View view = null;

			int type = this.mDts.getInt(this.mDts
					.getColumnIndex("type"));
			String content = this.mDts.getString(this.mDts
					.getColumnIndex("content"));
			int datetime = this.mDts.getInt(this.mDts
					.getColumnIndex("createtime"));

			// 1001 加入, 1011 创作, 1012 喜欢, 1013 评论
			try {
				switch (type) {
				case 1001:
					view = this.getJoinView(content, datetime);
					break;
				case 1011:
					view = this.getCreateView(content, datetime);
					break;
				case 1012:
					view = this.getLikeView(content, datetime);
					break;
				case 1013:
					view = this.getCommentView(content, datetime);
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Unknown type codes, and content that fails JSON parsing, both end in a plain text
			// row instead of a missing view.
			if (view == null) {
				view = new TextView(this.mCtx);
				((TextView) view).setText("动态解析失败");
			}

			return view;
		}

		/**
		 * Builds a "liked" row from JSON content with ptitle, ppic and pid. Tapping the picture
		 * opens that comic. Throws JSONException when a key is missing.
		 */
		private View getLikeView(String content, int datetime)
				throws JSONException {
			View layout = LayoutInflater.from(this.mCtx).inflate(
					R.layout.dtlist_item_like, null, false);
			TextView titleView = (TextView) layout.findViewById(R.id.ptitleView);
			TextView datetimeView = (TextView) layout.findViewById(R.id.pdatetimeView);
			ImageView picView = (ImageView) layout.findViewById(R.id.ppicView);
			JSONTokener tokener = new JSONTokener(content);
			JSONObject data = (JSONObject) tokener.nextValue();

			titleView.setText("“" + data.getString("ptitle") + "”");
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// createtime is in seconds. 1000L makes the product a long, so 1,500,000,000 s becomes
			// 1,500,000,000,000 ms without int overflow. The date shows in the device's default
			// time zone.
			datetimeView.setText(fmt.format(new Date(1000L * datetime)));
			// ppic is a relative path appended to a base taken from a system property, with a
			// built-in fallback when the property is unset.
			ImageLoader.getInstance().displayImage(
					System.getProperty("lanvabex.pic", "http://www.comicapp.example/") + data.getString("ppic"),
					picView);
			// The comic id rides on the view tag, and the click listener reads it back from the
			// tapped view.
			picView.setTag(data.getInt("pid"));
			picView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int manhuaid = (Integer) v.getTag();
					Intent intent = new Intent(HomeAct.this,
							ManhuaViewAct.class);
					intent.putExtra(ManhuaViewAct.EXTRA_KEY_MANHUAID, manhuaid);
					HomeAct.this.startActivity(intent);
				}
			});
			return layout;
		}

		/**
		 * A "joined" row shows only its date; content is not read.
		 */
		private View getJoinView(String content, int datetime) {
			View layout = LayoutInflater.from(this.mCtx).inflate(R.layout.dtlist_item_join, null, false);
			TextView datetimeView = (TextView) layout.findViewById(R.id.pdatetimeView);
			datetimeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
					datetime * 1000L)));
			return layout;
		}

		/**
		 * Builds a comment row. A comment of type 0 shows its text. Any other type hides the text
		 * and shows a voice button that plays the clip at url.
		 */
		private View getCommentView(String content, int datetime)
				throws JSONException {
			Log.d("comment", content);
			View layout = LayoutInflater.from(this.mCtx).inflate(
					R.layout.dtlist_item_comment, null, false);
			TextView titleView = (TextView) layout.findViewById(R.id.ptitleView);
			TextView datetimeView = (TextView) layout.findViewById(R.id.pdatetimeView);
			ImageView picView = (ImageView) layout.findViewById(R.id.ppicView);
			TextView commentView = (TextView) layout.findViewById(R.id.commentView);
			Button btn = (Button) layout.findViewById(R.id.voiceplay);
			JSONTokener tokener = new JSONTokener(content);
			JSONObject data = (JSONObject) tokener.nextValue();

			titleView.setText("“" + data.getString("ptitle") + "”");
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			datetimeView.setText(fmt.format(new Date(1000L * datetime)));
			ImageLoader.getInstance().displayImage(
					System.getProperty("lanvabex.pic", "http://www.comicapp.example/") + data.getString("ppic"),
					picView);
			picView.setTag(data.getInt("pid"));
			picView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int manhuaid = (Integer) v.getTag();
					Intent intent = new Intent(HomeAct.this,
							ManhuaViewAct.class);
					intent.putExtra(ManhuaViewAct.EXTRA_KEY_MANHUAID, manhuaid);
					HomeAct.this.startActivity(intent);
				}
			});
			if (data.getInt("type") == 0) {
				commentView.setText(data.getString("content"));
			} else {
				commentView.setVisibility(View.GONE);
				btn.setVisibility(View.VISIBLE);
				// last is in milliseconds: 2350 gives 2.35 and the label 2.35'. The decimal
				// separator follows the default locale.
				btn.setText(String.format("%.2f'", (double) data
						.getInt("last") / 1000));
				// The clip URL is stored on the button, and the click listener hands it to playSrc
				// with the button itself.
				btn.setTag(data.getString("url"));
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String url = (String) v.getTag();
						DtListAdapter.this.playSrc(url, (Button) v);
					}
				});
			}
			return layout;
		}

		/**
		 * Builds a "created" row from the same ptitle, ppic and pid fields as a liked row, using
		 * the create layout.
		 */
		private View getCreateView(String content, int datetime)
				throws JSONException {
			View layout = LayoutInflater.from(this.mCtx).inflate(
					R.layout.dtlist_item_create, null, false);
			TextView titleView = (TextView) layout.findViewById(R.id.ptitleView);
			TextView datetimeView = (TextView) layout.findViewById(R.id.pdatetimeView);
			ImageView picView = (ImageView) layout.findViewById(R.id.ppicView);
			JSONTokener tokener = new JSONTokener(content);
			JSONObject data = (JSONObject) tokener.nextValue();

			titleView.setText("“" + data.getString("ptitle") + "”");
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			datetimeView.setText(fmt.format(new Date(1000L * datetime)));
			ImageLoader.getInstance().displayImage(
					System.getProperty("lanvabex.pic", "http://www.comicapp.example/") + data.getString("ppic"),
					picView);
			picView.setTag(data.getInt("pid"));
			picView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int manhuaid = (Integer) v.getTag();
					Intent intent = new Intent(HomeAct.this,
							ManhuaViewAct.class);
					intent.putExtra(ManhuaViewAct.EXTRA_KEY_MANHUAID, manhuaid);
					HomeAct.this.startActivity(intent);
				}
			});
			return layout;
		}

		/**
		 * Swaps the data source without closing the old cursor; callers close it first. Then it
		 * asks the list to redraw.
		 */
		public void changeCursor(Cursor newcursor) {
			this.mDts = newcursor;
			this.notifyDataSetChanged();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The header is re-read from mUser, not from the returned Intent. Only the result codes
		// ProfileAct.RESULT_EDIT_OK and ChangeCoverAct.RESULT_CODE_EDIT_OK trigger it.
		if (requestCode == HomeAct.REQUEST_FOR_EDIT_PROFILE) {
			if (resultCode == ProfileAct.RESULT_EDIT_OK) {
				super.setTitle(this.mUser.getNickname());
				// Only an empty info gets the placeholder here. Other values are shown as they
				// are.
				if ("".equals(this.mUser.getInfo())) {
					this.setInfoSign("这家伙很懒，什么都没留下~~");
				} else {
					this.setInfoSign(this.mUser.getInfo());
				}
				this.setCover(this.mUser.getTmp());
			}
		} else if (requestCode == HomeAct.REQUEST_FOR_EDIT_COVER) {
			if (resultCode == ChangeCoverAct.RESULT_CODE_EDIT_OK) {
				this.setCover(this.mUser.getTmp());
			}
		}
	}

	/**
	 * Adds a home button to the right side of the title bar, sized by the titlebar_right
	 * dimensions and centred vertically.
	 */
	@Override
	protected void initActionBar() {
		super.initActionBar();
		FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(
				this.getResources().getDimensionPixelSize(R.dimen.titlebar_right_w),
				this.getResources().getDimensionPixelSize(R.dimen.titlebar_right_h));
		layoutparam.gravity = Gravity.CENTER_VERTICAL;
		layoutparam.setMargins(G.dip2px(this, 8), 0, G.dip2px(this, 8), 0);
		Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.btnhome);
		btn.setLayoutParams(layoutparam);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens MainAct and closes this page, so going back does not return here.
				Intent intent = new Intent(HomeAct.this, MainAct.class);
				HomeAct.this.startActivity(intent);
				HomeAct.this.finish();
			}
		});
		this.getTitleRight().addView(btn);
	}
}
