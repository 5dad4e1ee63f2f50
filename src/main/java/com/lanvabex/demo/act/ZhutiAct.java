/*
 * Shows one topic as a two-page ViewPager: page 0 is the detail page built from the topic's
 * "recmanhua" entry, with a comment bar, and page 1 is the list of the topic's comics, with
 * pull-up paging. onCreate starts two requests, one for the topic details and one for the first
 * list page. Each success stores its part and calls initAdapter, which builds the pager only once
 * both have arrived. The comment bar (TucaoView) sends text or recorded voice comments, likes,
 * flowers, eggs and shares for that entry, saves sent comments to the local DB and tells page 0 to
 * update. mPid carries the comment being replied to from onReplyComment into the next comment and
 * is reset to 0 on cancel, while loaded-more list items are appended to mZhutiList and pushed to
 * the list page through mLoadmoreHandler.
 */
package com.lanvabex.demo.act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lanvabex.R;
import com.lanvabex.demo.ent.ManhuaViewModel;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.helper.DBHelper;
import com.lanvabex.demo.task.CommentTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.ShowAttitudeTask;
import com.lanvabex.demo.task.ZhutiInfoTask;
import com.lanvabex.demo.task.ZhutiManhuaListTask;
import com.lanvabex.demo.util.G;
import com.lanvabex.demo.util.ImageDownloadThread;
import com.lanvabex.demo.util.RecMicToMp3;
import com.lanvabex.demo.view.ManhuaListFragment;
import com.lanvabex.demo.view.ManhuaPageFragment;
import com.lanvabex.demo.view.TucaoView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened with the topic id under EXTRA_KEY_ZHUTIID; it also receives reply requests from the
 * detail page fragment through onReplyComment.
 */
public class ZhutiAct extends CustomUIActivity implements
		ManhuaPageFragment.onManhuaPageFragmentActionListener {
	/**
	 * Intent extra key; onCreate reads it with getExtras().getInt, so the starting intent must
	 * carry extras.
	 */
	public static final String EXTRA_KEY_ZHUTIID = "zhutiid";
	public static final int ARG2_LOAD_MANHUA = 100013;
	/**
	 * Message codes for mLoadmoreHandler: WHAT_ON_LIST_SUCCESS hands mZhutiList to the list page
	 * and ends its refresh, while WHAT_ON_FAIL only ends the refresh.
	 */
	public static final int WHAT_ON_LIST_SUCCESS = 10001;
	public static final int WHAT_ON_FAIL = 900999;

	private Usermain mUser;

	/**
	 * The info response's "data" object; initAdapter and every comment bar action read its
	 * "recmanhua" entry, and the bar is only wired after this is set.
	 */
	private JSONObject mZhutiManhua;
	/**
	 * All list items loaded so far; the first page sets it, later pages are appended to this same
	 * array in place, and the list page is handed this array.
	 */
	private JSONArray mZhutiList;
	/**
	 * Id of the comment being replied to, sent with each new comment; 0 when no reply is pending.
	 */
	private int mPid;

	private int mZhutiId;
	private ViewPager mViewPager;
	private MyZhutiPageFragmentAdapter mZhutiPagerAdapter;

	private View replyTipView;
	private TextView pnicknameView;

	private ZhutiManhuaListTask mZhutiManhuaListTask;

	private ImageView mNavHoverView;
	private TextView mNavAllView;
	private TextView mNavOneView;
	private TucaoView mTucaoView;

	/**
	 * Width in pixels of the tab indicator, 160 dp times screen density; set in onCreate and used
	 * to centre the indicator under each tab.
	 */
	private int bmpW;

	private SysModel mSysModel;

	private DBHelper mDbHelper;

	private ManhuaViewModel mManhuaViewModel;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ZhutiAct", "onCreate");

		initActionBar();
		setContentView(R.layout.act_zhuti);

		mNavHoverView = (ImageView) findViewById(R.id.navhoverView);
		mNavAllView = (TextView) findViewById(R.id.navall);
		mNavOneView = (TextView) findViewById(R.id.navone);

		mUser = Usermain.getInstance(this);

		mDbHelper = new DBHelper(this, DBHelper.DB_MANHUA, DBHelper.DB_VERSION);
		mManhuaViewModel = new ManhuaViewModel(this);

		mSysModel = new SysModel(this);

		mViewPager = (ViewPager) findViewById(R.id.zhutiViewPager);
		// mZhutiPagerAdapter is still null here; the pager gets its real adapter in initAdapter
		// once both responses are in.
		mViewPager.setAdapter(mZhutiPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {
				// Page 1 is the list: the "all" tab gets the darker colour and, after 500 ms, the
				// comment bar fades out over 200 ms and is set GONE; any other page reverses this
				// and fades the bar back in.
				if (page == 1)// zhuti page
				{
					mNavAllView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
					mNavOneView.setTextColor(Color.rgb(0x66, 0x66, 0x66));
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							AlphaAnimation alp = new AlphaAnimation(1, 0);
							alp.setDuration(200L);
							alp.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mTucaoView.setVisibility(View.GONE);
								}								
							});
							mTucaoView.startAnimation(alp);
						}
					}, 500);
				} else {
					mNavAllView.setTextColor(Color.rgb(0x66, 0x66, 0x66));
					mNavOneView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							AlphaAnimation alp = new AlphaAnimation(0, 1);
							alp.setDuration(200L);
							alp.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mTucaoView.setVisibility(View.VISIBLE);
								}								
							});
							mTucaoView.startAnimation(alp);
						}
					}, 500);
				}
				// With exactly two pages, the page being left is the other one: page 1 gives 0 and
				// page 0 gives 1.
				int frompage = (page + 1) % 2;
				// Each tab's centre sits at one and three quarters of the screen width, and the
				// indicator is shifted left by half its width. Example: a 1080 px screen and
				// density 3 give bmpW 480, so page 0 maps to 270 - 240 = 30 and page 1 to 810 -
				// 240 = 570.
				int fromx = (G.sw(ZhutiAct.this) / 4 * (2 * frompage + 1))
						- bmpW / 2;
				int tox = (G.sw(ZhutiAct.this) / 4 * (2 * page + 1)) - bmpW / 2;

				TranslateAnimation animation = new TranslateAnimation(fromx,
						tox, 0, 0);
				// Fill-after keeps the indicator at tox once the 500 ms slide ends, instead of
				// letting it snap back.
				animation.setFillAfter(true);
				animation.setDuration(500);
				animation.setFillEnabled(true);
				mNavHoverView.startAnimation(animation);
			}

			@Override
			public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		Matrix matrix = new Matrix();

		// The same placement the page listener uses for page 0, applied once through the image
		// matrix so the indicator starts under the left tab; with 1080 px and density 3, dx = 270
		// - 240 = 30.
		bmpW = (int) (160 * (G.density(this)));
		float dx = (float) (G.sw(this) / 4.0 - (bmpW) / 2.0);
		matrix.postTranslate(dx, 0);
		mNavHoverView.setImageMatrix(matrix);

		mZhutiId = getIntent().getExtras().getInt(EXTRA_KEY_ZHUTIID);
		ZhutiInfoTask zhutiInfoTask = new ZhutiInfoTask();
		// Info success stores "data", sets the title from its "title" and tries initAdapter; a
		// JSON error is only printed and skips this initAdapter call.
		zhutiInfoTask.setOnTaskResultListener(new OnTaskResultListener() {
			@Override
			public void success(JSONObject ret) {
				try {
					mZhutiManhua = ret.getJSONObject("data");
					setTitle(mZhutiManhua.getString("title"));
					initAdapter();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void fail(String info) {
				Toast.makeText(ZhutiAct.this, "主题加载失败!", Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void after(String res, IBaseAPITask that) {
			}
		});
		zhutiInfoTask.execute(mZhutiId, mUser.getId(), mUser.getLoginhash());

		// First list page; success replaces mZhutiList with "manhualist" and tries initAdapter, so
		// whichever of the two requests finishes second builds the pager.
		mZhutiManhuaListTask = new ZhutiManhuaListTask();
		mZhutiManhuaListTask.setOnTaskResultListener(new OnTaskResultListener() {
			@Override
			public void success(JSONObject ret) {
				try {
					JSONObject data = ret.getJSONObject("data");
					mZhutiList = data.getJSONArray("manhualist");
					initAdapter();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void fail(String info) {
				Toast.makeText(ZhutiAct.this, "主题列表加载失败!", Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void after(String res, IBaseAPITask that) {
			}
		});
		mZhutiManhuaListTask.execute(mZhutiId + "", "0", 10 + "", 0 + "",
				mUser.getId() + "", mUser.getLoginhash());

	}

	/**
	 * Builds the two pages, the pager adapter, the tab clicks and the comment bar, but only once
	 * both mZhutiManhua and mZhutiList are set; it is called from both first-load callbacks, and
	 * the earlier call returns at once.
	 */
	public void initAdapter() {
		if (mZhutiManhua == null || mZhutiList == null)// 如果数据没加载回来
			return;
		try {
			findViewById(R.id.zhutiLoading).setVisibility(View.GONE);
			ManhuaListFragment listFragment = ManhuaListFragment
					.newInstance(mZhutiList);
			// Only a pull up from the list's end triggers loading; the pull-down callback below is
			// empty.
			listFragment.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			listFragment.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					Log.d("ZhutiAct", "pullUpToRefresh");
					// Any list request still held in the field is cancelled before the field is
					// replaced by the new one.
					if (mZhutiManhuaListTask != null) {
						mZhutiManhuaListTask.cancel(true);
					}
					mZhutiManhuaListTask = new ZhutiManhuaListTask();
					mZhutiManhuaListTask
							.setOnTaskResultListener(new OnTaskResultListener() {

								@Override
								public void success(JSONObject ret) {
									try {
										JSONArray list = ret.getJSONObject(
												"data").getJSONArray(
												"manhualist");
										String[] urls = new String[list
												.length()];
										// Each new item is appended to mZhutiList as soon as its
										// picture URL is read, but the list page is only told once
										// every picture has been downloaded, through
										// mLoadmoreHandler.
										for (int i = 0; i < list.length(); i++) {
											urls[i] = list.getJSONObject(i)
													.getJSONObject("manhua")
													.getString("largepicurl");
											mZhutiList.put(list.get(i));
										}
										// An empty page means no more items; the toast goes
										// through runOnUiThread so it shows on the main thread
										// whichever thread calls success.
										if (list.length() == 0) // no more data
										{
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															getApplicationContext(),
															"没有更多主题漫画了",
															Toast.LENGTH_SHORT)
															.show();
												}

											});
										}
										// The downloader gets the new picture URLs; its handler
										// forwards only the all-done message to mLoadmoreHandler,
										// and other message codes are ignored.
										ImageDownloadThread task = new ImageDownloadThread(
												urls, ZhutiAct.this);
										task.setHandler(new Handler() {
											@Override
											public void handleMessage(
													Message msg) {
												// download of all images finished
												if (msg.what == 120012) {
													Log.d("onLoadMoreManhua",
															"finished");
													Message msg2 = mLoadmoreHandler
															.obtainMessage(WHAT_ON_LIST_SUCCESS);
													msg2.sendToTarget();
												}
											}
										});
										task.start();
									} catch (JSONException e) {
										e.printStackTrace();
										// Shows the items appended before the bad one and ends
										// the refresh.
										Message msg = mLoadmoreHandler
												.obtainMessage(WHAT_ON_LIST_SUCCESS);
										msg.sendToTarget();
									}
								}

								@Override
								public void fail(String info) {
									// A failed request only ends the pull-up refresh; mZhutiList
									// is left as it was.
									Message msg = mLoadmoreHandler
											.obtainMessage(WHAT_ON_FAIL);
									msg.sendToTarget();
								}

								@Override
								public void after(String res, IBaseAPITask that) {
								}
							});
					try {
						// The next page starts from the "offset" field of the last item held, so
						// this needs a non-empty list; with an empty list the lookup throws, the
						// exception is caught, no request is sent and the refresh is ended.
						int offset = mZhutiList.getJSONObject(
								mZhutiList.length() - 1).getInt("offset");
						// Same argument order as the first request in onCreate, with the last
						// item's offset in second place and different fixed values in the third
						// and fourth places.
						mZhutiManhuaListTask.execute(mZhutiId + "",
								offset + "", 3 + "", 2 + "", mUser.getId()
										+ "", mUser.getLoginhash());
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = mLoadmoreHandler
								.obtainMessage(WHAT_ON_FAIL);
						msg.sendToTarget();
					}
				}

			});

			// The detail page is built from "recmanhua"; if that key is missing, the JSONException
			// skips the adapter, the tab clicks and the comment bar, and the loading view is
			// already hidden.
			ManhuaPageFragment pageFragment = ManhuaPageFragment
					.newInstance(mZhutiManhua.getJSONObject("recmanhua"));
			mZhutiPagerAdapter = new MyZhutiPageFragmentAdapter(
					getSupportFragmentManager(), pageFragment, listFragment);
			mViewPager.setAdapter(mZhutiPagerAdapter);

			// The "all" tab opens page 1, the list; the "one" tab opens page 0, the detail.
			mNavAllView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(1, true);
				}
			});
			mNavOneView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(0, true);
				}
			});

			// The comment bar is wired only here, after mZhutiManhua is known, because each of its
			// actions reads "recmanhua"; the page listener in onCreate also uses mTucaoView, and
			// pages can only be selected once this adapter is set.
			initTucaoBtn();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Created along with the activity, so it runs on the main thread; this lets the load-more
	 * callbacks and the image thread update the list page from any thread.
	 */
	protected Handler mLoadmoreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_ON_LIST_SUCCESS:
				((ManhuaListFragment) mZhutiPagerAdapter.getFragment(1))
						.setData(mZhutiList);
			// There is no break above: success falls through to here, so handing over the new data
			// also ends the pull-up refresh.
			case WHAT_ON_FAIL:
				((ManhuaListFragment) mZhutiPagerAdapter.getFragment(1))
						.onRefreshComplete();
				break;
			}

		}
	};

	/**
	 * Wires the comment bar's actions. The anonymous listener keeps the recorder, the voice file
	 * path, the recording animation, the recording overlay and the start time between
	 * startRecording and stopRecording.
	 */
	@SuppressLint("NewApi")
	protected void initTucaoBtn() {
		mTucaoView = (TucaoView) findViewById(R.id.tucaoview);
		mTucaoView.setOnTucao(new TucaoView.OnTucaoListener() {
			protected RecMicToMp3 mRecMicToMp3;
			protected String mFileName;
			AnimationDrawable animationDrawable;
			View recording_layout;
			long startTime;

			@Override
			public void txtComment(EditText et) {
				CommentTask commentTask = new CommentTask();
				// The text is copied before the box is cleared below, because commentSuccess runs
				// later and stores this copy in the local DB.
				final String txt = et.getText().toString();
				final Usermain user = Usermain
						.getInstance(getApplicationContext());
				// Without a user, only a login toast is shown and the text stays in the box.
				if (user != null) {
					commentTask
							.setOnComment(new CommentTask.OnCommentListener() {

								@Override
								public void commentSuccess(JSONObject data) {
									Log.d("data", data.toString());
									// Saves the server's comment id, the recommended comic's id,
									// mPid and the reply target's author ("{}" when absent) with
									// type 0, the text, no audio URL and a duration of 0, then
									// tells page 0 its comment data changed.
									try {
										long id = mDbHelper
												.insertComment(data
														.getInt("id"),
														mZhutiManhua
																.getJSONObject(
																		"recmanhua")
																.getJSONObject(
																		"manhua")
																.getInt("id"),
														mPid,
														data.optJSONObject("pauthor") == null ? "{}"
																: data.getJSONObject(
																		"pauthor")
																		.toString(),
														0, // 评论类型：0-文字，1-音频
														txt, null, 0,user.getId(),user.getNickname(),user.getPhoto());
										Log.d("id", id + "");
										ManhuaPageFragment fragment = (ManhuaPageFragment) mZhutiPagerAdapter
												.getFragment(0);
										if (fragment != null) {
											fragment.notifyCommentDataChanged();
										} else {
											Log.d("ManhuaPageFragment", "not exist");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Hides the input panel once the comment is stored.
									mTucaoView.showTcView(false);
								}

								@Override
								public void commentFail(String json) {
								}

								@Override
								public void beforeComment() {
								}
							});
					try {
						// Type "0" marks a text comment, matching the type stored on success, and
						// the file argument is null; the last argument is "1" when
						// mSysModel.commentSync() is true.
						commentTask.execute("0", mPid + "", et.getText()
								.toString(), null, mZhutiManhua
								.getJSONObject("recmanhua")
								.getJSONObject("manhua").getInt("id")
								+ "", "0", user.getId() + "", user.getLoginhash(),
								mSysModel.commentSync() ? "1" : "0");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The box is cleared and the keyboard hidden straight after sending, without
					// waiting for the result.
					et.setText("");
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(et.getWindowToken(), 0);
				} else {
					Toast.makeText(getApplicationContext(), "请先登录",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void startRecording() {
				// Recording starts before the overlay is shown; the overlay view and its animation
				// are looked up and built only on the first call and reused after that.
				startRecord();

				if (this.recording_layout == null)
					this.recording_layout = findViewById(R.id.recording_layout);
				this.recording_layout.setVisibility(View.VISIBLE);

				// Fourteen frames with random durations fixed at build time: most last 0 to 40 ms
				// and frames 9, 11 and 13 up to 200 ms, and Math.round can give 0. The drawable is
				// built once, so those durations stay the same for the life of this listener.
				if (this.animationDrawable == null) {
					this.animationDrawable = new AnimationDrawable();
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_01),
							(int) Math.round(Math.random() * 40));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_02),
							(int) Math.round(Math.random() * 40));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_03),
							(int) Math.round(Math.random() * 40));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_04),
							(int) Math.round(Math.random() * 40));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_05),
							(int) Math.round(Math.random() * 40));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_06),
							(int) Math.round(Math.random() * 40));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_07),
							(int) Math.round(Math.random() * 40));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_08),
							(int) Math.round(Math.random() * 40));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_09),
							(int) Math.round(Math.random() * 200));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_10),
							(int) Math.round(Math.random() * 40));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_11),
							(int) Math.round(Math.random() * 200));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_12),
							(int) Math.round(Math.random() * 40));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_13),
							(int) Math.round(Math.random() * 200));
					animationDrawable.addFrame(getResources().getDrawable(
							R.drawable.record_14),
							(int) Math.round(Math.random() * 40));

					// Loops until stopRecording stops it.
					animationDrawable.setOneShot(false);
				}
				ImageView iv = (ImageView) this.recording_layout
						.findViewById(R.id.recording);
				// setBackground exists only from API 16 (Jelly Bean), so older devices use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					iv.setBackgroundDrawable(this.animationDrawable);
				} else {
					iv.setBackground(this.animationDrawable);
				}
				this.animationDrawable.start();
			}

			@Override
			public void stopRecording() {
				// Expects startRecording to have run first, since recording_layout and
				// animationDrawable are only set there.
				stopRecord();
				this.recording_layout.setVisibility(View.GONE);
				this.animationDrawable.stop();
			}

			@Override
			public void like() {
				// Attitude type "0", with the sync flag taken from likeSync; success shows the
				// experience gained and reloads page 0, and any failure is shown as already liked.
				ShowAttitudeTask task = new ShowAttitudeTask();
				task.setOnTaskResultListener(new OnTaskResultListener() {
					@Override
					public void success(JSONObject ret) {
						try {
							JSONObject data = ret.getJSONObject("data");
							Toast.makeText(getApplicationContext(),
									"经验值+" + data.getInt("exp"),
									Toast.LENGTH_SHORT).show();
							ManhuaPageFragment fragment = (ManhuaPageFragment) mZhutiPagerAdapter
									.getFragment(0);
							if (fragment != null) {
								fragment.refreshData();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void fail(String info) {
						Toast.makeText(getApplicationContext(), "你已经喜欢过了",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void after(String res, IBaseAPITask that) {
					}
				});
				try {
					task.execute(mZhutiManhua.getJSONObject("recmanhua")
							.getJSONObject("manhua").getInt("id")
							+ "", "0", mUser.getId() + "", mUser.getLoginhash(),
							mSysModel.likeSync() ? "1" : "0");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void flower() {
				// Same flow as like, with type "1" and the last argument fixed at "1"; any failure
				// is shown as a flower already given.
				ShowAttitudeTask task = new ShowAttitudeTask();
				task.setOnTaskResultListener(new OnTaskResultListener() {
					@Override
					public void success(JSONObject ret) {
						try {
							JSONObject data = ret.getJSONObject("data");
							Toast.makeText(getApplicationContext(),
									"经验值+" + data.getInt("exp"),
									Toast.LENGTH_SHORT).show();
							ManhuaPageFragment fragment = (ManhuaPageFragment) mZhutiPagerAdapter
									.getFragment(0);
							if (fragment != null) {
								fragment.refreshData();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void fail(String info) {
						Toast.makeText(getApplicationContext(), "你已经送过鲜花了",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void after(String res, IBaseAPITask that) {
					}
				});
				try {
					task.execute(mZhutiManhua.getJSONObject("recmanhua")
							.getJSONObject("manhua").getInt("id")
							+ "", "1", mUser.getId() + "", mUser.getLoginhash(), "1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void egg() {
				// Same flow as like, with type "2" and the last argument fixed at "1"; any failure
				// is shown as an egg already thrown.
				ShowAttitudeTask task = new ShowAttitudeTask();
				task.setOnTaskResultListener(new OnTaskResultListener() {
					@Override
					public void success(JSONObject ret) {
						try {
							JSONObject data = ret.getJSONObject("data");
							Toast.makeText(getApplicationContext(),
									"经验值+" + data.getInt("exp"),
									Toast.LENGTH_SHORT).show();
							ManhuaPageFragment fragment = (ManhuaPageFragment) mZhutiPagerAdapter
									.getFragment(0);
							if (fragment != null) {
								fragment.refreshData();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void fail(String info) {
						Toast.makeText(getApplicationContext(), "你已经扔过鸡蛋了",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void after(String res, IBaseAPITask that) {
					}
				});
				try {
					task.execute(mZhutiManhua.getJSONObject("recmanhua")
							.getJSONObject("manhua").getInt("id")
							+ "", "2", mUser.getId() + "", mUser.getLoginhash(), "1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void share() {
				try {
					// Both objects come from "recmanhua"; a missing "manhua" or "author" key
					// throws, and the share is skipped through the catch.
					JSONObject manhua = mZhutiManhua.getJSONObject(
							"recmanhua").getJSONObject("manhua");
					JSONObject author = mZhutiManhua.getJSONObject(
							"recmanhua").getJSONObject("author");
					if (manhua != null) {
						onSysShare(manhua, author);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onCancel() {
				// Drops a pending reply: hides the reply tip if it was ever created and sets mPid
				// back to 0.
				if(replyTipView!=null)
					replyTipView.setVisibility(View.GONE);
				mPid = 0;
			}
			
			private void stopRecord() {
				if (this.mRecMicToMp3 != null) {
					this.mRecMicToMp3.stop();
				}

				// Elapsed milliseconds since startRecord; a recording must last over one second,
				// so 800 ms only shows the too-short toast and nothing is uploaded.
				final int duration = (int) (System.currentTimeMillis() - startTime);
				if (duration > 1000) {
					final Usermain user = Usermain
							.getInstance(getApplicationContext());
					if (user != null) {
						CommentTask commentTask = new CommentTask();
						commentTask
								.setOnComment(new CommentTask.OnCommentListener() {

									@Override
									public void commentSuccess(JSONObject data) {
										Log.d("data", data.toString());
										try {
											// Stored as type 1 with no text, the audio URL
											// returned by the server and the measured duration in
											// milliseconds.
											long id = mDbHelper
													.insertComment(
															data.getInt("id"),
															mZhutiManhua
																	.getJSONObject(
																			"recmanhua")
																	.getJSONObject(
																			"manhua")
																	.getInt("id"),
															mPid,
															data.optJSONObject("pauthor") == null ? "{}"
																	: data.getJSONObject(
																			"pauthor")
																			.toString(),
															1, // 评论类型：0-文字，1-音频
															null, data.getString("url"),
															duration,user.getId(),user.getNickname(),user.getPhoto());
											Log.d("id", id + "");
											ManhuaPageFragment fragment = (ManhuaPageFragment) mZhutiPagerAdapter
													.getFragment(0);
											if (fragment != null) {
												fragment.notifyCommentDataChanged();
											} else {
												Log.d("ManhuaPageFragment", "not exist");
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										mTucaoView.showTcView(false);
									}

									@Override
									public void commentFail(String json) {
										// The failure toast goes through runOnUiThread so it shows
										// on the main thread.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														getApplicationContext(),
														"评论发送失败",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
									}

									@Override
									public void beforeComment() {
									}
								});
						try {
							// Type "1" with the recorded file path and its duration in place of
							// text; the other arguments match the text comment.
							commentTask
									.execute("1",
											mPid + "",
											null,
											mFileName,
											mZhutiManhua.getJSONObject(
													"recmanhua").getJSONObject(
													"manhua").getInt("id")
													+ "", duration + "",
											user.getId() + "", user.getLoginhash(),
											mSysModel.commentSync() ? "1" : "0");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "录音时间过短",
							Toast.LENGTH_SHORT).show();
				}
			}

			private void startRecord() {

				// The cache root is prepared before the file path under its voice folder is built;
				// the file name is the current time in milliseconds.
				G.initCacheDir();
				this.mFileName = G.CACHE_SD_ROOT + "voice/"
						+ System.currentTimeMillis() + ".mp3";
				this.mRecMicToMp3 = new RecMicToMp3(this.mFileName, 8000);
				// Recorder errors come back as message codes on this handler and are shown as long
				// toasts; other codes are ignored.
				this.mRecMicToMp3.setHandle(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 2:
							Toast.makeText(getApplicationContext(),
									"无法开始录制。该终端不支持的记录。", Toast.LENGTH_LONG)
									.show();
							break;// 不支持的编码格式
						case 3:
							Toast.makeText(getApplicationContext(),
									"文件无法产生", Toast.LENGTH_LONG).show();
							break;// 输出文件无法产生
						case 4:
							Toast.makeText(getApplicationContext(), "录音开始失败",
									Toast.LENGTH_LONG).show();
							break;// 录音开始失败
						case 5:
							Toast.makeText(getApplicationContext(), "录音失败",
									Toast.LENGTH_LONG).show();
							break;// 录音失败
						case 6:
							Toast.makeText(getApplicationContext(), "编码失败",
									Toast.LENGTH_LONG).show();
							break;// 编码失败
						case 7:
							Toast.makeText(getApplicationContext(),
									"文件写入失败，请检查sd卡", Toast.LENGTH_LONG).show();
							break;// 文件写入失败
						case 8:
							Toast.makeText(getApplicationContext(),
									"文件关闭失败，请检查sd卡", Toast.LENGTH_LONG).show();
							break;// 文件关闭失败
						}
					}
				});
				this.mRecMicToMp3.start();
				// startTime is taken after the recorder starts, so stopRecord measures the
				// duration from this point.
				startTime = System.currentTimeMillis();
			}
		});
	}
	/**
	 * Called by the detail page fragment for a reply: it stores pid for the next comment, shows
	 * the reply tip with the nickname and opens the comment input. The tip view and its cancel
	 * button are looked up and wired once, on first use.
	 */
	@Override
	public void onReplyComment(int pid,String nickname) {
		Log.d("pid,nickname", pid+","+nickname);
		//回复评论
		if(replyTipView == null){
			replyTipView = findViewById(R.id.replyTipView);
			pnicknameView = (TextView) replyTipView.findViewById(R.id.pnicknameView);
			// Cancel does the same as the bar's onCancel: it hides the tip and sets mPid back to
			// 0.
			replyTipView.findViewById(R.id.cancelR).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					replyTipView.setVisibility(View.GONE);
					mPid = 0;
				}
			});
		}
		mPid = pid;
		pnicknameView.setText("回复"+nickname);
		replyTipView.setVisibility(View.VISIBLE);
		//弹出评论输入框
		mTucaoView.showTcView(true);
	}
	
	/**
	 * Holds the two fragments passed in and returns those same instances, which lets the activity
	 * reach them directly through getFragment.
	 */
	public class MyZhutiPageFragmentAdapter extends FragmentPagerAdapter {
		private ManhuaPageFragment mZhutiManhuaPage;
		private ManhuaListFragment mZhutiListPage;

		public MyZhutiPageFragmentAdapter(FragmentManager fm,
				ManhuaPageFragment pageFragment,
				ManhuaListFragment listFragment) {
			super(fm);
			// 初始化主题详情页的fragment
			pageFragment.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tucaoview_h));
			this.mZhutiManhuaPage = pageFragment;
			mZhutiManhuaPage.setOnManhuaActionListener(ZhutiAct.this);
			// 初始化列表页的fragment
			this.mZhutiListPage = listFragment;

		}

		@Override
		public Fragment getItem(int position) {
			Log.d("getItem", "position" + position);
			// getCount is 2, so only positions 0 and 1 are asked for; any other position gets
			// null.
			Fragment re = null;
			if (position == 0) {// 详情
				Log.d("postion0", "return manhuafrag");
				re = mZhutiManhuaPage;
			} else if (position == 1) {// 列表
				Log.d("postion1", "return manhualistfrag");
				re = mZhutiListPage;
			} else {
				Log.d("position" + position, "return loadingfrag");
			}
			return re;
		}

		@Override
		public int getCount() {
			return 2;
		}

		/**
		 * Any position other than 0 returns the list page.
		 */
		public Fragment getFragment(int pos) {
			return pos == 0 ? mZhutiManhuaPage : mZhutiListPage;
		}
	}

}
