/*
 * Shows a swipeable pager of comic pages built from the JSON list that ManhuaViewModel returns,
 * starting at the index passed in the launching intent, with one ManhuaPageFragment per page. A
 * TucaoView panel under the pager sends text or voice comments and like, egg or flower reactions
 * through background tasks. A successful comment is written to the local DBHelper database, and
 * the fragment currently on screen is told to reload. The page callbacks keep mCurrentPos and
 * mCurrentManhuaId up to date, while onReplyComment sets the reply target mPid and cancelling or
 * swiping clears it. On a first visit, tip overlays are shown until the user touches the comment
 * tip after changing page.
 */
package com.lanvabex.demo.act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.ent.ManhuaViewModel;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.helper.DBHelper;
import com.lanvabex.demo.task.CommentTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.ShowAttitudeTask;
import com.lanvabex.demo.util.G;
import com.lanvabex.demo.util.RecMicToMp3;
import com.lanvabex.demo.view.ManhuaPageFragment;
import com.lanvabex.demo.view.TucaoView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManhuaAct extends CustomUIActivity implements
		ViewPager.OnPageChangeListener, ManhuaPageFragment.onManhuaPageFragmentActionListener {
	/**
	 * Key of the int intent extra that gives the starting page index; if the intent has no extras
	 * at all, onCreate shows an error toast and finishes.
	 */
	public static final String EXTRA_POS_KEY = "com.lanvabex.manhuaact.pos";
	private TextView pnicknameView;

	/**
	 * Each element of mData is an object holding a "manhua" and an "author" object, and getItem
	 * hands the whole element to the fragment. Being a state adapter, it may destroy pages that
	 * are far away and rebuild them through getItem.
	 */
	private class ManhuaAdapter extends FragmentStatePagerAdapter {
		private JSONArray mData;
		private ManhuaPageFragment mCurrentFragment;

		public ManhuaAdapter(FragmentManager fm, JSONArray data) {
			super(fm);
			mData = data;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d("ManhuaAct", "destory" + position);
			super.destroyItem(container, position, object);
		}

		@Override
		public Fragment getItem(int pos) {
			Log.d("ManhuaAct", "pos:" + pos);
			// If the element can't be read as a JSONObject, the exception is only printed and null
			// is returned as the page.
			ManhuaPageFragment fragment = null;
			try {
				fragment = ManhuaPageFragment.newInstance(mData
						.getJSONObject(pos));
				fragment.setOnManhuaActionListener(ManhuaAct.this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return fragment;
		}

		/**
		 * The pos argument is ignored: this returns the fragment last made primary in
		 * setPrimaryItem, or null before the first call, so callers get whatever page is on screen
		 * now.
		 */
		public ManhuaPageFragment getFragment(int pos) {
			return mCurrentFragment;
		}

		@Override
		public int getItemPosition(Object object) {
			int pos = super.getItemPosition(object);
			Log.d("ManhuaAct", "pos:" + pos);
			return pos;
		}

		@Override
		public int getCount() {
			return mData.length();
		}

		/**
		 * Returns 0 when "id" is missing or not an int, since the JSONException is caught here.
		 */
		public int getManhuaId(int pos) {
			int id = 0;
			try {
				id = getManhua(pos).getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return id;
		}

		/**
		 * Both lookups catch JSONException and return null, so share() must test the result before
		 * using it.
		 */
		public JSONObject getManhua(int pos) {
			JSONObject manhua = null;
			try {
				manhua = mData.getJSONObject(pos).getJSONObject("manhua");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return manhua;
		}

		public JSONObject getAuthor(int pos) {
			JSONObject author = null;
			try {
				author = mData.getJSONObject(pos).getJSONObject("author");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return author;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Stays null when the "manhua" object or its "title" is missing.
			String title = null;
			try {
				title = mData.getJSONObject(position).getJSONObject("manhua")
						.getString("title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return title;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			// Remembers the visible fragment, so that task callbacks can refresh it through
			// getFragment.
			mCurrentFragment = (ManhuaPageFragment) object;
		}
	}

	private SysModel mSysModel;
	private ManhuaViewModel mManhuaViewModel;
	private ViewPager mViewPager;
	private int mCurrentPos;
	private ManhuaAdapter mManhuaPagerAdapter;
	private TucaoView mTucaoView;
	/**
	 * Opened in onCreate and closed in onDestroy; comment rows from both the text and the voice
	 * path go through it.
	 */
	private DBHelper mDbHelper;
	/**
	 * 当前漫画的id
	 */
	private int mCurrentManhuaId;
	/**
	 * 待评论的评论id
	 */
	private int mPid = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_manhua);
		initActionBar();
		mSysModel = new SysModel(getApplicationContext());
		// The tip overlays are only set up until SysModel records a visit, which happens in the
		// touch handler installed by onPageSelected.
		if (!mSysModel.hasVisitManhuaAct()) {
			initTipView();
		}
		mDbHelper = new DBHelper(getApplicationContext(),
				DBHelper.DB_MANHUA, DBHelper.DB_VERSION);
		Bundle b = getIntent().getExtras();
		// Without extras there is no start index, so the activity closes instead of building the
		// pager.
		if (b != null) {
			mViewPager = (ViewPager) findViewById(R.id.viewpager);
			mCurrentPos = b.getInt(EXTRA_POS_KEY);
			mManhuaViewModel = new ManhuaViewModel(getApplicationContext());
			mManhuaPagerAdapter = new ManhuaAdapter(
					getSupportFragmentManager(),
					mManhuaViewModel.getManhuaList());
			mViewPager.setAdapter(mManhuaPagerAdapter);
			// The page is selected before the listener is attached at the next steps, so
			// onPageSelected isn't run for the first page; the title and mCurrentManhuaId are
			// therefore set by hand here.
			mViewPager.setCurrentItem(mCurrentPos);
			setTitle(mManhuaPagerAdapter.getPageTitle(mCurrentPos).toString());
			mViewPager.setOnPageChangeListener(this);
			initTucaoBtn();
			mCurrentManhuaId = mManhuaPagerAdapter.getManhuaId(mCurrentPos);
		} else {
			Toast.makeText(getApplicationContext(), "参数错误", Toast.LENGTH_SHORT)
					.show();
			finish();
		}
	}

	private View replyTipView;

	/**
	 * The lint suppression covers setBackground, which is only called after the SDK check in
	 * startRecording.
	 */
	@SuppressLint("NewApi")
	protected void initTucaoBtn() {
		mTucaoView = (TucaoView) findViewById(R.id.tucaoview);
		mTucaoView.setOnTucao(new TucaoView.OnTucaoListener() {
			View recording_layout;
			AnimationDrawable animationDrawable;

			@Override
			public void txtComment(final EditText et) {
				final CommentTask commentTask = new CommentTask();
				// The text is read before the field is cleared below, and the comic and reply
				// target before a page swipe can change them, so the success callback stores
				// exactly what was sent: the pid is the reply target only while the reply tip is
				// visible.
				final String txt = et.getText().toString();
				final int manhuaId = mCurrentManhuaId, pid = replyTipView == null
						|| replyTipView.getVisibility() != View.VISIBLE ? 0 : mPid;
				final Usermain user = Usermain
						.getInstance(getApplicationContext());
				// Without a logged-in user nothing is sent and the field keeps its text.
				if (user != null) {
					commentTask
							.setOnComment(new CommentTask.OnCommentListener() {

								@Override
								public void commentSuccess(JSONObject data) {
									Log.d("data", data.toString());
									try {
										long id = mDbHelper
												.insertComment(
														data.getInt("id"),
														manhuaId,
														pid,
														(data
																.optJSONObject("pauthor") == null ? "{}"
																: data.getJSONObject(
																		"pauthor")
																		.toString()),
														DBHelper.COMMENT_TYPE_TXT,
														txt,
														null,
														0,
														user.getId(),
														user.getNickname(),
														user.getPhoto());
										Log.d("id", id + "");
										ManhuaPageFragment fragment = null;
										if (mManhuaPagerAdapter != null) {
											fragment = mManhuaPagerAdapter
													.getFragment(mCurrentPos);
										}
										if (fragment != null) {
											fragment.notifyCommentDataChanged();
										} else {
											Log.d("ManhuaPageFragment",
													"not exist");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Only a text comment that succeeded closes the panel; on
									// failure the typed text is put back into the field instead.
									mTucaoView.showTcView(false);
								}

								@Override
								public void commentFail(String json) {
									Toast.makeText(getApplicationContext(), "评论发送失败",
											Toast.LENGTH_SHORT).show();
									et.setText(txt);
								}

								@Override
								public void beforeComment() {

								}

							});
					// The reply target is fixed to the captured pid before sending, so a hidden
					// reply tip sends 0 even if an old mPid was left over.
					mPid = pid;
					// The first argument is "0" here and "1" in the voice path, matching the
					// text-versus-file arguments; the final flag comes from the commentSync
					// setting.
					commentTask
							.execute("0", mPid + "", et.getText().toString(),
									null, mCurrentManhuaId + "", "0", user
											.getId() + "", user.getLoginhash(),
									mSysModel.commentSync() ? "1" : "0");
					// The field is cleared only after its text has gone into execute, and txt is
					// kept so that commentFail can restore it.
					et.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				} else {
					Toast.makeText(getApplicationContext(), "请先登录",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void like() {
				ShowAttitudeTask task = new ShowAttitudeTask();
				task.setOnTaskResultListener(new OnTaskResultListener() {

					@Override
					public void success(JSONObject ret) {
						try {
							JSONObject data = ret.getJSONObject("data");
							Toast.makeText(
									getApplicationContext(),
									"经验值+" + data.getInt("exp"),
									Toast.LENGTH_SHORT).show();
							ManhuaPageFragment fragment = null;
							if (mManhuaPagerAdapter != null) {
								fragment = mManhuaPagerAdapter
										.getFragment(mCurrentPos);
							}
							if (fragment != null) {
								fragment.refreshData();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void fail(String info) {
						// Every failure of the task shows the already-liked message, whatever info
						// says.
						Toast.makeText(getApplicationContext(), "你已经喜欢过了",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void after(String res, IBaseAPITask that) {
					}
				});
				// The second argument picks the reaction: "0" here, "2" for egg and "1" for
				// flower. Only like takes its last flag from likeSync, while egg and flower always
				// pass "1".
				task.execute(mCurrentManhuaId + "", "0", mUser.getId() + "",
						mUser.getLoginhash(), mSysModel.likeSync() ? "1" : "0");
			}

			@Override
			public void egg() {
				ShowAttitudeTask task = new ShowAttitudeTask();
				task.setOnTaskResultListener(new OnTaskResultListener() {

					@Override
					public void success(JSONObject ret) {
						try {
							JSONObject data = ret.getJSONObject("data");
							Toast.makeText(
									getApplicationContext(),
									"经验值+" + data.getInt("exp"),
									Toast.LENGTH_SHORT).show();
							ManhuaPageFragment fragment = null;
							if (mManhuaPagerAdapter != null) {
								fragment = mManhuaPagerAdapter
										.getFragment(mCurrentPos);
							}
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
				task.execute(mCurrentManhuaId + "", "2", mUser.getId() + "",
						mUser.getLoginhash(), "1");
			}

			@Override
			public void flower() {
				ShowAttitudeTask task = new ShowAttitudeTask();
				task.setOnTaskResultListener(new OnTaskResultListener() {

					@Override
					public void success(JSONObject ret) {
						try {
							JSONObject data = ret.getJSONObject("data");
							Toast.makeText(
									getApplicationContext(),
									"经验值+" + data.getInt("exp"),
									Toast.LENGTH_SHORT).show();
							ManhuaPageFragment fragment = null;
							if (mManhuaPagerAdapter != null) {
								fragment = mManhuaPagerAdapter
										.getFragment(mCurrentPos);
							}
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
				task.execute(mCurrentManhuaId + "", "1", mUser.getId() + "",
						mUser.getLoginhash(), "1");
			}

			@Override
			public void share() {
				JSONObject manhua = null;
				if (mManhuaPagerAdapter != null) {
					manhua = mManhuaPagerAdapter.getManhua(mCurrentPos);
				}

				JSONObject author = null;
				if (mManhuaPagerAdapter != null) {
					author = mManhuaPagerAdapter.getAuthor(mCurrentPos);
				}
				// Sharing needs the comic object, but the author may still be null when it is
				// passed on.
				if (manhua != null) {
					try {
						onSysShare(manhua, author);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onCancel() {
				// Cancelling the panel also drops any pending reply, so the next comment is
				// top-level.
				if (replyTipView != null) {
					replyTipView.setVisibility(View.GONE);
				}
				mPid = 0;
			}

			@Override
			public void startRecording() {
				// Recording starts before the overlay is shown; stopRecording relies on this
				// method having run first, since it uses recording_layout and animationDrawable
				// without checking them.
				startRecord();
				if (recording_layout == null) {
					recording_layout = findViewById(R.id.recording_layout);
				}
				recording_layout.setVisibility(View.VISIBLE);
				// The animation is built once and reused, so the random frame lengths are drawn
				// only on the first recording. Each frame lasts 0 to 40 ms, or 0 to 200 ms for
				// frames 09, 11 and 13; for example Math.random() = 0.5 gives 20 ms or 100 ms.
				if (animationDrawable == null) {
					animationDrawable = new AnimationDrawable();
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
					animationDrawable.setOneShot(false);
				}
				final ImageView iv = (ImageView) recording_layout
						.findViewById(R.id.recording);
				// setBackground exists only from API 16, so older devices use the deprecated
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					iv.setBackgroundDrawable(animationDrawable);
				} else {
					iv.setBackground(animationDrawable);
				}
				animationDrawable.start();
			}

			@Override
			public void stopRecording() {
				stopRecord();
				// The overlay is hidden and the animation stopped whether or not the recording is
				// then sent.
				recording_layout.setVisibility(View.GONE);
				animationDrawable.stop();
			}

			protected String mFileName;
			protected RecMicToMp3 mRecMicToMp3;
			long startTime;

			private void stopRecord() {
				if (mRecMicToMp3 != null)
					mRecMicToMp3.stop();
				// The time runs from the moment set just after mRecMicToMp3.start() until now, in
				// milliseconds.
				final int duration = (int) (System.currentTimeMillis() - startTime);
				// Read now, as for text comments, so a page swipe before the reply doesn't
				// misfile the comment.
				final int manhuaId = mCurrentManhuaId, pid = replyTipView == null
						|| replyTipView.getVisibility() != View.VISIBLE ? 0 : mPid;
				// Recordings of one second or less are refused: 800 ms shows the too-short toast
				// and sends nothing, while 1500 ms is uploaded with duration "1500".
				if (duration > 1000) {
					final Usermain user = Usermain
							.getInstance(getApplicationContext());
					if (user != null) {
						final CommentTask commentTask = new CommentTask();
						commentTask
								.setOnComment(new CommentTask.OnCommentListener() {

									@Override
									public void commentSuccess(JSONObject data) {
										Log.d("data", data.toString());
										try {
											// The voice row stores the "url" from the response and
											// the measured duration, with the text left null.
											// Unlike the text path, the panel is not closed on
											// success.
											long id = mDbHelper
													.insertComment(
															data.getInt("id"),
															manhuaId,
															pid,
															(data
																	.optJSONObject("pauthor") == null ? "{}"
																	: data.getJSONObject(
																			"pauthor")
																			.toString()),
															DBHelper.COMMENT_TYPE_VOICE,
															null,
															data.getString("url"),
															duration,
															user.getId(),
															user.getNickname(),
															user.getPhoto());
											Log.d("id", id + "");
											ManhuaPageFragment fragment = null;
											if (mManhuaPagerAdapter != null) {
												fragment = mManhuaPagerAdapter
														.getFragment(mCurrentPos);
											}
											if (fragment != null) {
												fragment.notifyCommentDataChanged();
											} else {
												Log.d("ManhuaPageFragment",
														"not exist");
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void commentFail(String json) {
										// The toast is posted through runOnUiThread rather than
										// shown directly from the callback.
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

						// As in the text path, the reply target is the pid captured when recording
						// stopped, not whatever mPid holds later.
						mPid = pid;
						commentTask.execute("1", mPid + "", null, mFileName,
								mCurrentManhuaId + "", duration + "",
								user.getId() + "", user.getLoginhash(),
								mSysModel.commentSync() ? "1" : "0");
					}
				} else {
					Toast.makeText(getApplicationContext(), "录音时间过短",
							Toast.LENGTH_SHORT).show();
				}
			}

			private void startRecord() {
				// The cache folders must exist before the path is built; each recording gets a new
				// file named "voice/<current millis>.mp3" under CACHE_SD_ROOT.
				G.initCacheDir();
				mFileName = G.CACHE_SD_ROOT + "voice/"
						+ System.currentTimeMillis() + ".mp3";
				mRecMicToMp3 = new RecMicToMp3(mFileName, 8000);
				mRecMicToMp3.setHandle(new Handler() {

					@Override
					public void handleMessage(Message msg) {
						// The handler turns the recorder's error codes into toasts; codes not
						// listed here are ignored.
						switch (msg.what) {
						case 2:// 开始录制失败
							Toast.makeText(getApplicationContext(),
									"无法开始录制。该终端不支持的记录。", Toast.LENGTH_LONG)
									.show();
							break;
						case 3:// 文件不能产生
							Toast.makeText(getApplicationContext(), "文件无法产生",
									Toast.LENGTH_LONG).show();
							break;
						case 4:// 录音开始失败
							Toast.makeText(getApplicationContext(), "录音开始失败",
									Toast.LENGTH_LONG).show();
							break;
						case 5:// 录音失败
							Toast.makeText(getApplicationContext(), "录音失败",
									Toast.LENGTH_LONG).show();
							break;
						case 6:// 编码失败
							Toast.makeText(getApplicationContext(), "编码失败",
									Toast.LENGTH_LONG).show();
							break;
						case 7:// 文件写入失败，请检查sd卡
							Toast.makeText(getApplicationContext(),
									"文件写入失败，请检查sd卡", Toast.LENGTH_LONG).show();
							break;
						case 8:// 文件关闭失败，请检查sd卡
							Toast.makeText(getApplicationContext(),
									"文件关闭失败，请检查sd卡", Toast.LENGTH_LONG).show();
							break;
						}
					}
				});
				mRecMicToMp3.start();
				// startTime is set after start() returns, so time spent starting the recorder
				// isn't counted toward the one-second minimum.
				startTime = System.currentTimeMillis();

			}
		});
	}

	@Override
	public void onDestroy() {
		// Once the adapter is set to null, task callbacks that arrive later skip the fragment
		// refresh, because each one checks mManhuaPagerAdapter before use.
		mDbHelper.close();
		mManhuaPagerAdapter = null;
		super.onDestroy();
	}

	public void initTipView() {
		mTipFlipView = findViewById(R.id.tipFlipView);
		mTipFlipViewArea = findViewById(R.id.tipFlipViewArea);
		mTipTucaoView = findViewById(R.id.tipTucaoView);
		mTipTucaoViewArea = findViewById(R.id.tipTucaoViewArea);
		// Only the swipe tip is shown at first; onPageSelected switches to the comment tip after
		// the first page change.
		mTipFlipViewArea.setVisibility(View.VISIBLE);
	}

	private View mTipFlipView;
	private View mTipFlipViewArea;
	private View mTipTucaoView;
	private View mTipTucaoViewArea;

	@Override
	public void onPageScrollStateChanged(int state) {
		// Scroll states are only logged.
		Log.d("onPageScrollStateChanged", state + "");
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// A scroll away from the page (a non-zero offset, not a relayout) drops a pending reply
		// target and its tip, so a reply started on one page is never sent as a reply on another.
		if (positionOffsetPixels != 0) {
			mPid = 0;
			if (replyTipView != null) {
				replyTipView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPageSelected(int pos) {
		// Runs only for a real page change while the tip is still active; mTipFlipView is null
		// when the tips were never set up or were already dismissed.
		if (pos != mCurrentPos && mTipFlipView != null) {
			mTipFlipView.setVisibility(View.GONE);
			mTipTucaoView.setVisibility(View.VISIBLE);
			mTipTucaoViewArea.setVisibility(View.VISIBLE);
			mTipTucaoViewArea.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the comment tip hides both tip areas and records the visit so later
					// launches skip them. Setting mTipFlipView to null stops this branch from
					// running again, and returning false lets the touch pass through.
					mTipTucaoViewArea.setVisibility(View.GONE);
					mTipFlipViewArea.setVisibility(View.GONE);
					mTipFlipView = null;
					mSysModel.visitManhuaAct();
					return false;
				}
			});
		}
		// These updates keep the comment and reaction targets and the title on the page now shown.
		mCurrentPos = pos;
		mCurrentManhuaId = mManhuaPagerAdapter.getManhuaId(mCurrentPos);
		setTitle(mManhuaPagerAdapter.getPageTitle(mCurrentPos).toString());
	}

	/**
	 * 记录被回复评论的id，显示回复提示并打开吐槽面板
	 */
	@Override
	public void onReplyComment(int pid, String nickname) {
		Log.d("pid,nickname", pid + "," + nickname);
		// The reply tip and its cancel button are looked up and wired once, on the first reply.
		if (replyTipView == null) {
			replyTipView = findViewById(R.id.replyTipView);
			pnicknameView = ((TextView) replyTipView
					.findViewById(R.id.pnicknameView));
			replyTipView.findViewById(R.id.cancelR).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							replyTipView.setVisibility(View.GONE);
							mPid = 0;
						}
					});
		}
		// mPid is used for sending only while the tip stays visible, since txtComment and
		// stopRecord send 0 once it is hidden.
		mPid = pid;
		pnicknameView.setText("回复" + nickname);
		replyTipView.setVisibility(View.VISIBLE);
		// Opens the comment panel so the reply can be typed or recorded at once.
		mTucaoView.showTcView(true);
	}
}
