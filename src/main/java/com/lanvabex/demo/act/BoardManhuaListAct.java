/*
 * Shows the comic works of one board of a user, with paging when the list is pulled up. A nonzero
 * boardid extra selects GetBoardpiclistTask and zero selects GetDefaultpiclistTask. Both listeners
 * pass the response's data.list array to listSuccess, which builds a ManhuaListFragment and puts
 * it in the layout. Pulling up at the end cancels the running task of the same kind and starts a
 * new one from the last item's id. That task's result goes to mLoadMoreHandler, which appends the
 * page to the fragment's array.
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
import com.lanvabex.demo.task.GetBoardpiclistTask;
import com.lanvabex.demo.task.GetDefaultpiclistTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.view.ManhuaListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardManhuaListAct extends CustomUIActivity {
	private ManhuaListFragment mManhuaListFragment;

	private GetDefaultpiclistTask mGetDefaultpiclistTask;
	private GetBoardpiclistTask mGetBoardpiclistTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_boardmanhualist);

		initActionBar();

		setTitle("默认画册");
		// Bundle.getInt returns 0 for an absent key, so a missing boardid takes the default-album
		// branch. With no extras at all the activity stays open with only a toast and no list.
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			final int boardid = extra.getInt("boardid");
			final int userid = extra.getInt("userid");
			if (boardid != 0) {
				mGetBoardpiclistTask = new GetBoardpiclistTask();
				mGetBoardpiclistTask
						.setOnTaskResultListener(new OnTaskResultListener() {

							@Override
							public void success(JSONObject ret) {
								try {
									JSONObject data = ret.getJSONObject("data");
									// getJSONObject and getJSONArray throw when a key is missing,
									// so a response without data or list reaches the catch and
									// then shows the toast and finishes.
									if (data != null) {
										listSuccess(
												data.getJSONArray("list"),
												userid, boardid);
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Toast.makeText(getApplicationContext(),
										"获取漫画作品失败", Toast.LENGTH_LONG).show();
								BoardManhuaListAct.this.finish();
							}

							@Override
							public void fail(String info) {
								Toast.makeText(getApplicationContext(),
										"网络请求失败", Toast.LENGTH_LONG).show();
								BoardManhuaListAct.this.finish();
							}

							@Override
							public void after(String res, IBaseAPITask task) {

							}
						});
				// The first request passes "0", "100", "0" in the three slots where a load-more
				// call later passes the offset, "10" and "2".
				mGetBoardpiclistTask.execute(userid + "", boardid + "", "0",
						"100", "0", mUser.getId() + "", mUser.getLoginhash());
			} else {
				mGetDefaultpiclistTask = new GetDefaultpiclistTask();
				mGetDefaultpiclistTask
						.setOnTaskResultListener(new OnTaskResultListener() {

							@Override
							public void success(JSONObject ret) {
								try {
									JSONObject data = ret.getJSONObject("data");
									if (data != null) {
										listSuccess(
												data.getJSONArray("list"),
												userid, boardid);
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Toast.makeText(getApplicationContext(),
										"获取漫画作品失败", Toast.LENGTH_LONG).show();
								BoardManhuaListAct.this.finish();
							}

							@Override
							public void fail(String info) {
								Toast.makeText(getApplicationContext(),
										"网络请求失败", Toast.LENGTH_LONG).show();
								BoardManhuaListAct.this.finish();
							}

							@Override
							public void after(String res, IBaseAPITask task) {

							}
						});
				// This call has no board slot, so the offset moves to second place: the first page
				// sends "0", "10", "0", and load-more sends offset, "10", "2".
				mGetDefaultpiclistTask.execute(userid + "", "0", "10", "0",
						mUser.getId() + "", mUser.getLoginhash());
			}

		}else{
			Toast.makeText(getApplicationContext(), "请参数错误", Toast.LENGTH_SHORT).show();
		}
	}

	private void listSuccess(JSONArray data, final int userid,
			final int boardid) {
		// The title comes from the first item's ce.name. An empty list keeps the title set in
		// onCreate, and a missing key is only logged.
		if (data.length() > 0) {
			try {
				setTitle(data.getJSONObject(0).getJSONObject("ce")
						.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		mManhuaListFragment = ManhuaListFragment.newInstance(data);
		// Only pull-from-end is enabled, so onPullDownToRefresh is left empty and the gesture
		// serves only paging.
		mManhuaListFragment.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mManhuaListFragment
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (boardid != 0) {
							// A still-running request of this kind is cancelled before the field
							// is pointed at the new task.
							if (mGetBoardpiclistTask != null) {
								mGetBoardpiclistTask.cancel(true);
							}
							mGetBoardpiclistTask = new GetBoardpiclistTask();
							// Load-more results arrive as Messages on mLoadMoreHandler rather than
							// through a result listener.
							mGetBoardpiclistTask.setHandler(mLoadMoreHandler);
							// The offset is the adapter's id for the last row, cast from long to
							// int; with 10 rows shown it is getItemId(9).
							int offset = (int) mManhuaListFragment.getAdapter()
									.getItemId(
											mManhuaListFragment.getAdapter()
													.getCount() - 1);
							mGetBoardpiclistTask.execute(userid + "", boardid
									+ "", offset + "", "10", "2", mUser.getId()
									+ "", mUser.getLoginhash());
						} else {
							if (mGetDefaultpiclistTask != null) {
								mGetDefaultpiclistTask.cancel(true);
							}
							mGetDefaultpiclistTask = new GetDefaultpiclistTask();
							mGetDefaultpiclistTask
									.setHandler(mLoadMoreHandler);
							int offset = (int) mManhuaListFragment.getAdapter()
									.getItemId(
											mManhuaListFragment.getAdapter()
													.getCount() - 1);
							mGetDefaultpiclistTask.execute(userid + "", offset
									+ "", "10", "2", mUser.getId() + "", mUser
									.getLoginhash());
						}
					}
				});
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.manhuaListFragment, mManhuaListFragment).commit();
	}

	public static final int WHAT_ON_LOAD_MORE_SUCCESS = 1101;
	public static final int WHAT_ON_LOAD_MORE_FAIL = 1102;

	private Handler mLoadMoreHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// WHAT_ON_SUCCESS appends the new page and then falls through. WHAT_ON_FAIL only ends the refresh.
			switch (msg.what) {
			case BaseAPITask.WHAT_ON_SUCCESS:
				JSONObject ret = (JSONObject) msg.obj;
				try {
					// New items are appended to the fragment's current array, which is then set
					// back on the fragment. A null array is replaced with an empty one so the page
					// can still be stored.
					JSONArray data = mManhuaListFragment.getData();
					if (data == null) {
						data = new JSONArray();
					}
					JSONArray list = ret.getJSONObject("data").getJSONArray(
							"list");

					for (int i = 0; i < list.length(); i++) {
						data.put(list.getJSONObject(i));
					}
					mManhuaListFragment.setData(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// falls through: both outcomes end the refresh
			case BaseAPITask.WHAT_ON_FAIL:
				mManhuaListFragment.onRefreshComplete();
				break;
			}
		}

	};
}
