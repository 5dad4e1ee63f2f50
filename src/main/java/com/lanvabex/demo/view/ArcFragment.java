/*
 * Shows an article list read from a locally stored model, loads more items from the server when
 * the list asks for them, and downloads picture sets for offline reading. onAttach builds the
 * model and user that the listeners set up in onStart depend on, so attach has to come before
 * start. Only one GetArcListTask is held at a time; a new page request or onStop cancels the one
 * before it. Download progress and completion arrive through a Handler that rewrites the tapped
 * button and marks the item as downloaded in the model.
 */
package com.lanvabex.demo.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.act.ManhuaGalleryAct;
import com.lanvabex.demo.adapter.ArcListAdapter;
import com.lanvabex.demo.ent.ArclistModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.task.GetArcListTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.util.DownloadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArcFragment extends Fragment {

	private GetArcListTask mGetArcListTask;
	private LoadMoreListView mArcListView;
	private ArcListAdapter mArcListAdapter;
	private Usermain mUser;
	private ArclistModel mArclistModel;
	/**
	 * Read from the model in onAttach and written back to it in onDetach.
	 */
	private long mLastRefresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("ArcFragment", "createView");
		return inflater.inflate(R.layout.frag_arc, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("ArcFragment", "attach");
		mUser = Usermain.getInstance(activity);
		mArclistModel = new ArclistModel(activity);
		mLastRefresh = mArclistModel.getLastRefresh();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("ArcFragment", "detach");
		mArclistModel.setLastRefresh(mLastRefresh);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The null check wires the listeners and adapter only on the first start; later starts
		// reuse the same view and adapter.
		if (mArcListView == null) {
			mArcListView = (LoadMoreListView) getActivity().findViewById(
					R.id.arcListview);
			mArcListView
					.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

						@Override
						public void loadmore() {
							// Cancelling the earlier request keeps one page load in flight at a
							// time, so two pages cannot both be appended.
							if (mGetArcListTask != null) {
								mGetArcListTask.cancel(true);
							}
							mGetArcListTask = new GetArcListTask();
							mGetArcListTask
									.setOnTaskResultListener(new OnTaskResultListener() {

										@Override
										public void success(JSONObject ret) {
											try {
												// New items go after the existing ones in the
												// adapter's array, which is then handed back through
												// setData so the list redraws.
												JSONArray olddata = mArcListAdapter
														.getData();
												JSONArray newdata = ret
														.getJSONArray("data");
												if (newdata != null) {
													for (int i = 0; i < newdata
															.length(); i++) {
														olddata.put(newdata
																.get(i));
													}
													mArcListAdapter
															.setData(olddata);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
											// Called after both success and fail so the footer is
											// reset whatever the outcome.
											mArcListView.finishFootView();
										}

										@Override
										public void fail(String info) {
											Toast.makeText(getActivity(),
													"网络请求失败", Toast.LENGTH_SHORT)
													.show();
											mArcListView.finishFootView();
										}

										@Override
										public void after(String res,
												IBaseAPITask that) {
										}

									});
							Log.d("count", mArcListAdapter.getCount() + "");
							// the id of the last item is the offset to continue loading from
							int offset = (int) mArcListAdapter
									.getItemId(mArcListAdapter.getCount() - 1);
							mGetArcListTask.execute(offset + "", "3", "2", mUser
									.getId()
									+ "", mUser.getLoginhash());

						}
					});
			mArcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long offset) {
					// The id parameter is the clicked item's id. Id 0 and items not yet downloaded
					// do nothing, so only entries ready offline open the gallery.
					if (offset != 0
							&& mArclistModel.isDownloaded((int) offset)) {
						Intent intent = new Intent(getActivity(),
								ManhuaGalleryAct.class);
						intent.putExtra(ManhuaGalleryAct.EXTRA_ACTID_KEY,
								(int) offset);
						startActivity(intent);
					}
				}

			});
			mArcListAdapter = new ArcListAdapter(getActivity(),
					mArclistModel.getArcList());
			mArcListAdapter
					.setOnArcListBtnClick(new ArcListAdapter.OnArcListBtnClickListener() {

						@Override
						public void read(final JSONObject info) {
							try {
								// The item is marked downloaded before the gallery opens, so a
								// later tap on the list row opens it directly.
								mArclistModel.setDownloaded(
										info.getInt("offset"), info);
								Intent intent = new Intent(getActivity(),
										ManhuaGalleryAct.class);
								intent.putExtra(ManhuaGalleryAct.EXTRA_ACTID_KEY,
										info.getInt("offset"));
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void download(final JSONObject info, View v) {
							final Button btn = (Button) v;
							// The button stays disabled until the download finishes, so a second
							// tap cannot start another DownloadTask for the same item.
							btn.setClickable(false);
							btn.setText("0%");
							try {
								final int id = info.getInt("offset");
								JSONArray piclist = info
										.getJSONArray("piclist");
								// One URL per piclist entry, kept in the same order.
								String[] urls = new String[piclist.length()];
								for (int i = 0; i < piclist.length(); i++) {
									urls[i] = piclist.getJSONObject(i)
											.getString("picurl");
								}

								DownloadTask task = new DownloadTask(urls,
										getActivity());
								// The Handler is created without a Looper argument, so it binds to
								// the looper of the thread running this callback, and its messages
								// update the button on that thread.
								task.setHandler(new Handler() {
									@Override
									public void handleMessage(
											Message msg) {
										// 10001: progress update, 120012: download finished
										if (msg.what == 10001) {
											Log.d("progress", msg.arg1 + ","
													+ msg.arg2 + "," + msg.obj);
											// The percentage is (arg1 + obj) / arg2, rounded. With
											// arg1 2, arg2 5 and obj 0.5 it gives (0.4 + 0.1) *
											// 100 = 50, shown as "50%".
											btn.setText(Math
													.round(((double) msg.arg1
															/ msg.arg2 + (Double) msg.obj
															/ msg.arg2) * 100)
													+ "%");
										} else if (msg.what == 120012) {
											btn.setBackgroundResource(R.drawable.btn_read);
											btn.setText("离线阅读");
											btn.setPadding(0, 0, 0, 0);
											btn.setTextColor(Color.WHITE);
											// Recording the item in the model lets later list
											// clicks open the gallery for it.
											mArclistModel.setDownloaded(id,
													info);
											// From here on, a tap on the button calls read, which
											// opens the gallery for this item.
											btn.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													read(info);
												}
											});
											btn.setClickable(true);
										}
									}
								});

								task.start();
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					});
			mArcListView.setAdapter(mArcListAdapter);
		}
	}

	@Override
	public void onStop() {

		// Ends a pending load so it does not keep running while the fragment is stopped; a
		// cancelled load reports nothing, so the footer is made tappable again here.
		if (mGetArcListTask != null) {
			mGetArcListTask.cancel(true);
			mArcListView.finishFootView();
		}
		super.onStop();
	}

}
