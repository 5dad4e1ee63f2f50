/*
 * Shows the discovery list: a pull-to-refresh list of manhua entries fed by RefreshListTask
 * requests, whose large pictures are fetched by ImageDownloadThread before the adapter gets the
 * new JSON array. Requests come from three paths: loadData at creation (unless ManhuaViewModel has
 * a cached list), onRefresh on pull-down or a title tap, and onMore on pull-up. Each path that
 * sends a request first cancels the task held in mRefreshTask. Results are reported by posting a
 * WHAT_DID_* message to mUIHandler, which ends the pull view's loading state. The list is saved
 * back into the view model after refresh, after load-more and on destroy, so a later creation can
 * show it without a request.
 */
package com.lanvabex.demo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvabex.R;
import com.lanvabex.demo.act.HomeAct;
import com.lanvabex.demo.act.ManhuaAct;
import com.lanvabex.demo.adapter.ManhuaListAdapter;
import com.lanvabex.demo.ent.ManhuaViewModel;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.RefreshListTask;
import com.lanvabex.demo.util.ImageDownloadThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现页，提供一个下拉刷新和上拉加载更多的长列表（ListView），
 * 并为列表内容提供图片和头像跳转
 * 
 * */
public class FindFragment extends Fragment implements
		PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * Message codes for mUIHandler, one per request path; only the refresh code plays the sound.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;

	private PullToRefreshListView mPullDownView;
	private ManhuaListAdapter mManhuaListAdapter;
	private RefreshListTask mRefreshTask;

	/**
	 * List position restored in onStart; -1 means the fragment has not started yet, which triggers
	 * the first refreshing animation.
	 */
	private int mCurrentSelection = -1;
	/**
	 * Time of the last fetch that returned entries, in seconds; 0 leaves the last-updated label
	 * untouched and is sent as "0" on a pull-down refresh.
	 */
	private long mLastRefresh = 0;

	TextView toastView;

	private ManhuaViewModel mManhuaViewModel;
	private Usermain mUser;
	private SysModel mSysModel;
	private Activity mContext;

	/**
	 * Bound to the looper of the thread that builds the fragment, so messages posted from task
	 * callbacks are handled there; WHAT_DID_LOAD_DATA also enables pulling at both ends, because
	 * onCreateView starts with pulling disabled.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:

				if (mPullDownView != null) {
					mPullDownView.setMode(PullToRefreshBase.Mode.BOTH);
					mPullDownView.onRefreshComplete();
				}
				break;
			case WHAT_DID_REFRESH:
				playSound();
				if (mPullDownView != null) {
					mPullDownView.onRefreshComplete();
				}
				break;
			case WHAT_DID_MORE:
				if (mPullDownView != null) {
					mPullDownView.onRefreshComplete();
				}
				break;
			}

			if (mLastRefresh != 0) {
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(getActivity(),
						mLastRefresh * 1000,
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				mPullDownView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("FindFragment", "createView");
		View view = inflater.inflate(R.layout.frag_find, container, false);

		mPullDownView = (PullToRefreshListView) view
				.findViewById(R.id.pull_down_view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mPullDownView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Pulling stays disabled until the first load posts WHAT_DID_LOAD_DATA, so no pull can
		// start a request before that first load is handled.
		mPullDownView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullDownView.setOnRefreshListener(this);
		// mManhuaListAdapter was built by loadData in onCreate, which runs before this method.
		mPullDownView.setAdapter(mManhuaListAdapter);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("FindFragment", "attach");
		mContext = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("FindFragment", "detach");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Tapping the title scrolls the list to the top and requests without a refresh time.
		getActivity().findViewById(R.id.title_center_frame)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPullDownView != null) {
							mPullDownView.getRefreshableView()
									.setSelection(0);
							FindFragment.this.onRefresh(false);
						}
					}
				});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The models must exist before loadData, which reads the cached list and the user's id and
		// login hash.
		mManhuaViewModel = new ManhuaViewModel(getActivity());
		mUser = Usermain.getInstance(getActivity());
		mSysModel = new SysModel(getActivity());

		loadData();
	}

	@Override
	@SuppressLint("NewApi")
	public void onStart() {
		super.onStart();
		Log.d("FindFragment", "start");
		// Only the first start shows the refreshing header; later starts just scroll back to the
		// position set by the item click listeners.
		if (this.mCurrentSelection < 0) {
			mPullDownView.setRefreshing();
			mCurrentSelection = 0;
		}
		mPullDownView.getRefreshableView().setSelection(mCurrentSelection);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("FindFragment", "stop");
		// Only the request task is cancelled here. A cancelled request reports nothing, so the
		// pull view is taken out of its loading state at once.
		if (mRefreshTask != null) {
			mRefreshTask.cancel(true);
			mPullDownView.setMode(PullToRefreshBase.Mode.BOTH);
			mPullDownView.onRefreshComplete();
		}
	}

	/**
	 * Fades msg in over 500 ms, keeps it for 2500 ms when delay is 1 and 1000 ms otherwise, then
	 * fades out over 500 ms and hides it, so delay 1 keeps the text on screen for 3500 ms. The
	 * view is looked up once and kept in toastView.
	 */
	private void showToast(String msg, int delay) {

		if (this.toastView == null) {
			this.toastView = (TextView) this.getView().findViewById(
					R.id.toastView);
		}
		int delayTime;
		if (delay == 1)
			delayTime = 2500;
		else
			delayTime = 1000;
		this.toastView.setText(msg);
		// 创建透明度变化效果
		AlphaAnimation alp = new AlphaAnimation(0, 1);
		alp.setDuration(500);
		alp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				FindFragment.this.toastView.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						AlphaAnimation alp = new AlphaAnimation(1, 0);
						alp.setDuration(500);
						alp.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								FindFragment.this.toastView
										.setVisibility(View.GONE);
							}
						});
						FindFragment.this.toastView.startAnimation(alp);
					}
				}, delayTime);// 延时后设置透明度变化
			}
		});
		// 开始透明度变化效果
		this.toastView.startAnimation(alp);
	}

	@Override
	public void onDestroy() {
		Log.d("FindFragment", "destroy");
		// Saving the array as a JSON string lets the next loadData find a non-empty cache and skip
		// the request.
		if (mManhuaListAdapter != null)
			mManhuaViewModel.setFindManhuaList(mManhuaListAdapter.getData()
					.toString());
		super.onDestroy();
	}

	/**
	 * With a missing or empty cache, starts a request and gives the adapter an empty array that
	 * the success path replaces once the pictures are downloaded; otherwise shows the cached array
	 * at once and posts WHAT_DID_LOAD_DATA. The adapter is created after the request starts, so
	 * the callbacks reach it through the field and check it for null.
	 */
	public void loadData() {
		JSONArray data = mManhuaViewModel.getFindManhuaList();
		if (data == null || data.length() == 0) {
			data = new JSONArray();
			if (mRefreshTask != null) {
				mRefreshTask.cancel(true);
			}
			mRefreshTask = new RefreshListTask();
			mRefreshTask.setOnTaskResultListener(new OnTaskResultListener() {
				@Override
				public void success(JSONObject ret) {
					try {
						final JSONArray data = ret.getJSONArray("data");
						if (data == null)
							return;
						String[] urls = new String[data.length()];
						for (int i = 0; i < data.length(); ++i) {
							urls[i] = data.getJSONObject(i)
									.getJSONObject("manhua")
									.getString("largepicurl");
						}
						// The refresh time is recorded only when the reply holds at least one
						// entry.
						if (urls.length > 0)
							mLastRefresh = System.currentTimeMillis() / 1000;
						ImageDownloadThread task = new ImageDownloadThread(
								urls, getActivity());
						// The array reaches the adapter only when the download handler reports
						// completion, so rows appear after their pictures have been fetched.
						task.setHandler(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// 图片下载完成
								if (msg.what == 120012) {
									if (mManhuaListAdapter != null) {
										mManhuaListAdapter.setData(data);
									}

									Message msg2 = mUIHandler
											.obtainMessage(WHAT_DID_LOAD_DATA);
									msg2.sendToTarget();
								}
							}
						});
						task.start();

					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
						msg.sendToTarget();
					}
				}

				@Override
				public void fail(String info) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FindFragment.this.showToast("更新失败", 1);
						}
					});
					Message msg = mUIHandler
							.obtainMessage(WHAT_DID_LOAD_DATA);
					msg.sendToTarget();
				}

				@Override
				public void after(String res, IBaseAPITask that) {
				}
			});
			mRefreshTask.execute("0", "5", "0", "0", mUser.getId() + "",
					mUser.getLoginhash());
		} else {
			Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
			msg.sendToTarget();
		}

		mManhuaListAdapter = new ManhuaListAdapter(getActivity(), data);
		mManhuaListAdapter
				.setManhuaItemClickListener(new ManhuaListAdapter.OnManhuaItemClickListener() {

					@Override
					public void picClick(int pos) {
						// The whole current list is handed to ManhuaAct through the view model,
						// and pos picks the entry to open.
						mManhuaViewModel.setManhuaList(mManhuaListAdapter
								.getData().toString());
						Intent intent = new Intent(getActivity(),
								ManhuaAct.class);
						intent.putExtra(ManhuaAct.EXTRA_POS_KEY, pos);
						startActivity(intent);
						// One past the clicked row is kept so onStart scrolls back to it on
						// return.
						mCurrentSelection = pos + 1;
					}

					@Override
					public void photoClick(int uid, int pos) {
						Intent intent = new Intent(getActivity(),
								HomeAct.class);
						intent.putExtra(HomeAct.EXTRA_KEY_UID, uid);
						startActivity(intent);
						mCurrentSelection = pos + 1;

					}

					@Override
					public void likeClick(int position, int manhuaid,
							boolean isLike) {
					}
				});
	}

	/**
	 * 获取新的漫画列表。返回不足5条时与原列表合并。
	 * 
	 * @param isNew
	 *            true：以上次刷新时间请求更新
	 *            false：不带刷新时间请求
	 * 
	 * */
	public void onRefresh(final boolean isNew) {
		// Cancelling the running task keeps an older request's callbacks from overwriting the
		// list.
		if (mRefreshTask != null) {
			mRefreshTask.cancel(true);
		}
		mRefreshTask = new RefreshListTask();
		mRefreshTask.setOnTaskResultListener(new OnTaskResultListener() {
			@Override
			public void success(JSONObject ret) {
				try {
					final JSONArray data = ret.getJSONArray("data");
					if (data == null)
						return;

					String[] urls = new String[data.length()];
					for (int i = 0; i < data.length(); ++i) {
						urls[i] = data.getJSONObject(i)
								.getJSONObject("manhua")
								.getString("largepicurl");
					}
					if (urls.length > 0) {
						mLastRefresh = System.currentTimeMillis() / 1000;
					}
					// A short reply is put on top of the old list: 3 new entries with 10 shown
					// give 13 rows, new ones first; 5 or more entries replace the list. The
					// threshold equals the count 5 passed to execute.
					if (data.length() < 5) {
						JSONArray d = mManhuaListAdapter.getData();
						for (int i = 0; i < d.length(); ++i)
							data.put(d.get(i));
					}
					// The toast counts the entries in the reply, not the merged list.
					if (urls.length == 0)
						showToast("暂时没有更新了，请稍后再试~", 1);
					else
						showToast("发现" + urls.length + "条更新", 1);
					ImageDownloadThread task = new ImageDownloadThread(urls,
							getActivity());
					task.setHandler(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 120012) {
								Log.d("onRefresh", "finished");
								mManhuaListAdapter.setData(data);
								mManhuaViewModel.setFindManhuaList(data
										.toString());
								Message msg2 = mUIHandler
										.obtainMessage(WHAT_DID_REFRESH);
								msg2.sendToTarget();
							}
						}
					});
					task.start();

				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
					msg.sendToTarget();
				}
			}

			@Override
			public void fail(String info) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FindFragment.this.showToast("更新失败，请稍后再试", 1);
					}
				});
				Message msg2 = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
				msg2.sendToTarget();
			}

			@Override
			public void after(String res, IBaseAPITask that) {
			}
		});

		// The fourth argument is the last refresh time in seconds when isNew is true, and "0"
		// otherwise.
		mRefreshTask.execute("0", "5", "0", isNew ? "" + mLastRefresh : "0",
				mUser.getId() + "", mUser.getLoginhash());
	}

	/**
	 * Requests entries after the last shown one and appends them to the array returned by the
	 * adapter's getData.
	 */
	public void onMore() {
		Log.d("onMore", "beginloadmore");
		if (mRefreshTask != null) {
			mRefreshTask.cancel(true);
		}
		mRefreshTask = new RefreshListTask();
		mRefreshTask.setOnTaskResultListener(new OnTaskResultListener() {
			@Override
			public void success(JSONObject ret) {
				try {

					final JSONArray moredata = ret.getJSONArray("data");
					Log.d("onMore", "task returned");
					if (moredata == null)
						return;

					final JSONArray data = mManhuaListAdapter.getData();
					String[] urls = new String[moredata.length()];

					for (int i = 0; i < moredata.length(); ++i) {
						urls[i] = moredata.getJSONObject(i)
								.getJSONObject("manhua")
								.getString("largepicurl");
						// Each entry is appended as its picture URL is read, so a bad entry stops
						// the loop part-way.
						data.put(moredata.get(i));
					}

					ImageDownloadThread task = new ImageDownloadThread(urls,
							getActivity());
					task.setHandler(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 120012) {
								// The adapter gets the grown array and the cache is updated only
								// once the pictures are ready.
								if (mManhuaListAdapter != null) {
									mManhuaListAdapter.setData(data);
									mManhuaViewModel.setFindManhuaList(data
											.toString());
									Message msg2 = mUIHandler
											.obtainMessage(WHAT_DID_MORE);
									msg2.sendToTarget();
									Log.d("onMore", "download finished");
								}
							}
						}
					});
					task.start();
				} catch (JSONException e) {
					e.printStackTrace();
					// The items appended before the bad one are in the adapter's array already.
					mManhuaListAdapter.notifyDataSetChanged();
					Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
					msg.sendToTarget();
				}
			}

			@Override
			public void fail(String info) {
				// Load-more failures use a system Toast rather than showToast.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), "更新失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				});
				Message msg2 = mUIHandler.obtainMessage(WHAT_DID_MORE);
				msg2.sendToTarget();
				Log.d("more", "finished");
			}

			@Override
			public void after(String res, IBaseAPITask that) {
			}
		});

		// The offset is the item id of the last row, sent as the first request argument.
		int offset = (int) mManhuaListAdapter.getItemId(mManhuaListAdapter
				.getCount() - 1);

		Log.d("offset", offset + "");

		mRefreshTask.execute(offset + "", "3", "2", "0", mUser.getId() + "",
				mUser.getLoginhash());
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down asks for entries since the last refresh time.
		this.onRefresh(true);

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		this.onMore();
	}

	/**
	 * Plays the refresh sound on a new thread so the message handling is not held up.
	 */
	private void playSound() {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				playSound(R.raw.refreshing_sound);
			}
		};
		new Thread(run).start();
	}

	private void playSound(int resId) {
		// Sound plays only when the voice setting is on; MediaPlayer.create returns null when the
		// resource can't be played, and the player releases itself on completion.
		if (mSysModel.voice()) {
			// 播放声音
			MediaPlayer player = MediaPlayer.create(mContext,
					resId);

			if (null != player) {
				player
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
				player.start();
			}
		}
	}
}
