/*
 * Fragment that shows a pull-to-refresh list of JSON entries through ManhuaListAdapter;
 * newInstance hands the entries in as a serialized JSONArray in its arguments. onCreate parses
 * that array into the adapter and wires item clicks. A picture tap opens ManhuaAct after saving
 * the whole list through ManhuaViewModel, a photo tap opens HomeAct for that uid, and an unlike
 * removes the entry. onCreateView builds the list view, and onStart attaches the adapter, mode and
 * refresh listener and restores the scroll position saved in onStop.
 */
package com.lanvabex.demo.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvabex.demo.act.HomeAct;
import com.lanvabex.demo.act.ManhuaAct;
import com.lanvabex.demo.adapter.ManhuaListAdapter;
import com.lanvabex.demo.ent.ManhuaViewModel;

import org.json.JSONArray;
import org.json.JSONException;

public class ManhuaListFragment extends Fragment {
	
	public static final String EXTRA_MANHUALIST_KEY = "manhualist";
	
	private Activity mContext;
	
	private ManhuaListAdapter mManhuaListAdapter;
	private PullToRefreshListView mManhuaListView;
	/**
	 * First visible row, saved in onStop and selected again in onStart.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Held until onStart passes it and mMode to the list, so changes made after start apply only
	 * at the next start.
	 */
	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener;
	private PullToRefreshBase.Mode mMode = PullToRefreshBase.Mode.BOTH;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("ManhuaListFragment", "attach");
		mContext = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mManhuaListView = new PullToRefreshListView(mContext);
		mManhuaListView.setBackgroundColor(Color.WHITE);
		// Software layers exist only from API 11 (HONEYCOMB), hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mManhuaListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mManhuaListView.getRefreshableView().setDivider(new ColorDrawable(Color.WHITE));
		return mManhuaListView;
	}
	
	/**
	 * The array is passed as its string form because Bundle has no JSON type; onCreate parses it
	 * back.
	 */
	public static ManhuaListFragment newInstance(JSONArray data) {
		ManhuaListFragment fragment = new ManhuaListFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_MANHUALIST_KEY, data.toString());
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONArray data;
		// Missing arguments and unparsable text both give an empty list rather than an exception.
		try {
			if (getArguments() != null) {
				data = new JSONArray(getArguments().getString(EXTRA_MANHUALIST_KEY));
			} else {
				data = new JSONArray();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			data = new JSONArray();
		}
		mManhuaListAdapter = new ManhuaListAdapter(getActivity(), data);
		mManhuaListAdapter.setManhuaItemClickListener(new ManhuaListAdapter.OnManhuaItemClickListener() {
			@Override
			public void picClick(int pos) {
				Intent intent = new Intent(getActivity(), ManhuaAct.class);
				intent.putExtra(ManhuaAct.EXTRA_POS_KEY, pos);
				// Saves the full current list through the model, then starts ManhuaAct with only
				// the position.
				ManhuaViewModel mhmodel = new ManhuaViewModel(getActivity());
				mhmodel.setManhuaList(getData().toString());
				startActivity(intent);
			}

			@Override
			public void photoClick(int uid, int pos) {
				Intent intent = new Intent(getActivity(), HomeAct.class);
				intent.putExtra(HomeAct.EXTRA_KEY_UID, uid);
				startActivity(intent);
			}

			@Override
			public void likeClick(int position, int manhuaid, boolean isLike) {
				try {
					// Only an unlike changes the list: a copy without the entry at position
					// replaces the adapter data, e.g. unliking position 1 of [a,b,c] leaves [a,c].
					if (!isLike) {
						JSONArray newdata = new JSONArray();
						for(int i=0; i<getData().length(); i++) {
							if (i != position) {
								newdata.put(getData().get(i));
							}
						}
						ManhuaListFragment.this.setData(newdata);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Done here rather than in onCreateView so that settings made through setMode and
		// setOnRefreshListener after creation are applied.
		mManhuaListView.setAdapter(mManhuaListAdapter);
		mManhuaListView.setMode(mMode);
		mManhuaListView.setOnRefreshListener(mOnRefreshListener);
		mManhuaListView.getRefreshableView().setSelection(mCurrentPosition);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mManhuaListView != null) {
			mCurrentPosition = mManhuaListView.getRefreshableView().getFirstVisiblePosition();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mManhuaListAdapter != null) {
			mManhuaListAdapter.destroy();
		}
	}
	
	/**
	 * The adapter is created in onCreate; before that the data is dropped with a warning.
	 */
	public void setData(JSONArray data) {
		if (mManhuaListAdapter != null) {
			mManhuaListAdapter.setData(data);
		} else {
			Log.w("ManhuaListFragment", "mManhuaListAdapter is null");
		}
	}
	
	/**
	 * With isAfter true the new entries go after the current ones; otherwise the current entries
	 * are appended to the passed array, which changes that array and makes it the adapter data:
	 * old [a,b] with new [c] gives [a,b,c] or [c,a,b].
	 */
	public void addData(JSONArray data, boolean isAfter) {
		if (mManhuaListAdapter != null) {
			JSONArray olddata = mManhuaListAdapter.getData();
			if (isAfter) {
				for (int i=0; i<data.length(); i++) {
					try {
						olddata.put(data.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mManhuaListAdapter.setData(olddata);
			} else {
				for (int i=0; i<olddata.length(); i++) {
					try {
						data.put(olddata.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mManhuaListAdapter.setData(data);
			}
		} else {
			Log.w("ManhuaListFragment", "mManhuaListAdapter is null");
		}
	}
	
	/**
	 * Returns an empty array, not null, when the adapter doesn't exist yet.
	 */
	public JSONArray getData() {
		JSONArray data;
		if (mManhuaListAdapter != null) {
			data = mManhuaListAdapter.getData();
		} else {
			Log.w("ManhuaListFragment", "mManhuaListAdapter is null");
			data = new JSONArray();
		}
		return data;
	}
	
	public void setOnRefreshListener(PullToRefreshBase.OnRefreshListener2<ListView> listener) {
		mOnRefreshListener = listener;
	}
	
	public void setMode(PullToRefreshBase.Mode mode) {
		mMode = mode;
	}
	
	/**
	 * Call this when a refresh triggered through the listener has finished, to end the
	 * pull-to-refresh indicator.
	 */
	public void onRefreshComplete() {
		if (mManhuaListView != null) {
			mManhuaListView.onRefreshComplete();
		} else {
			Log.w("ManhuaListFragment", "mManhuaListView is null");
		}
	}
	
	public ManhuaListAdapter getAdapter() {
		return mManhuaListAdapter;
	}
}
