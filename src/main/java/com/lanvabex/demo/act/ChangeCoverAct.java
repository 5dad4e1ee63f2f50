/*
 * Lets the user pick one of the twelve cover drawables in a grid and saves the pick as the user's
 * tmp value. The starting index comes from the intent as a string and resets to 0 when out of
 * range. The adapter shows the checkmark on that cell and records it in mSelectedView, and the
 * click listener moves the mark to the tapped cell. The save button added to the title bar sends
 * the index in an update request. On success it stores the index locally, returns
 * RESULT_CODE_EDIT_OK and finishes.
 */
package com.lanvabex.demo.act;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.UpdateUserinfoTask;
import com.lanvabex.demo.util.G;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeCoverAct extends CustomUIActivity {

	private GridView mCoverGridView;

	public static final int[] coverList = { R.drawable.a1, R.drawable.a2,
			R.drawable.a3, R.drawable.a4, R.drawable.a5, R.drawable.a6,
			R.drawable.a7, R.drawable.a8, R.drawable.a9, R.drawable.a10,
			R.drawable.a11, R.drawable.a12 };

	private int mCurrentCover = 0;
	private ImageView mSelectedView;

	public static final String EXTRA_KEY_CURRENT_COVER = "currentcover";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_changecover);

		initActionBar();

		mCoverGridView = (GridView) findViewById(R.id.coverGridView);
		Bundle extra = getIntent().getExtras();

		if (extra != null) {
			// Only indices 0 to 11 pass the range check below; for example "15" or "-1" becomes 0.
			mCurrentCover = Integer.parseInt(extra
					.getString(EXTRA_KEY_CURRENT_COVER));
			if (mCurrentCover < 0 || mCurrentCover >= coverList.length) {
				mCurrentCover = 0;
			}
		}

		mCoverGridView.setAdapter(new CoverListAdapter());
		mCoverGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemview,
					int position, long id) {
				// mSelectedView is set when the current cover's cell is first built, so its
				// checkmark is hidden before the tapped cell's checkmark is shown. It is still null
				// while that cell is off-screen and unbuilt.
				if (mSelectedView != null) {
					mSelectedView.setVisibility(View.GONE);
				}
				mSelectedView = (ImageView) itemview
						.findViewById(R.id.checkedView);
				if (mSelectedView != null) {
					mSelectedView.setVisibility(View.VISIBLE);
					// The grid position is used directly as the coverList index, and that index is
					// what the save button sends.
					mCurrentCover = position;

					Log.d("mCurrentCover", "pos:" + mCurrentCover);

				} else {
					Log.d("mSelectedView", "no checkedview");
				}

			}
		});
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();

		FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(
				getResources()
						.getDimensionPixelSize(R.dimen.profile_save_btn_w),
				getResources().getDimensionPixelSize(R.dimen.titlebar_right_h));
		layoutparam.gravity = Gravity.CENTER_VERTICAL;
		layoutparam.setMargins(G.dip2px(this, 8), 0, G.dip2px(this, 8), 0);

		Button btn = new Button(getApplicationContext());
		btn.setText("保存");
		btn.setTextColor(Color.WHITE);
		btn.setTextSize(12);
		btn.setLayoutParams(layoutparam);
		btn.setBackgroundResource(R.drawable.btnsave);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject data = new JSONObject();
				try {
					// Only the tmp field is sent, holding the coverList index; for example,
					// picking the fourth cell sends 3, which is drawable a4.
					data.put("tmp", mCurrentCover);
					UpdateUserinfoTask task = new UpdateUserinfoTask();
					task.setOnTaskResultListener(new OnTaskResultListener() {

						@Override
						public void success(JSONObject ret) {
							// The stored user is changed only after the server reports success.
							// fail is empty, so on failure the screen stays open and the stored
							// value is unchanged.
							mUser.setTmp(mCurrentCover + "");
							mUser.saveInstance(getApplicationContext());
							Toast.makeText(getApplicationContext(), "背景更换成功",
									Toast.LENGTH_SHORT).show();
							// Callers can test for RESULT_CODE_EDIT_OK to learn that the cover was
							// changed.
							setResult(RESULT_CODE_EDIT_OK);
							ChangeCoverAct.this.finish();
						}

						@Override
						public void fail(String info) {

						}

						@Override
						public void after(String res, IBaseAPITask task) {

						}
					});
					task.execute(data, mUser.getId(), mUser.getLoginhash());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		getTitleRight().addView(btn);
	}

	public static final int RESULT_CODE_EDIT_OK = 70124;

	private class CoverListAdapter extends BaseAdapter {
		/**
		 * Built views are cached per position and reused without looking at convertView, so each
		 * cell keeps its own checkmark state and every cell built stays in memory.
		 */
		private HashMap<Integer, View> cacheViews;

		public CoverListAdapter() {
			cacheViews = new HashMap<Integer, View>();
		}

		@Override
		public int getCount() {
			return coverList.length;
		}

		@Override
		public Object getItem(int position) {
			Log.d("getItem", "pos:" + position);
			// Returns the cached view for the position, or null for a cell not built yet.
			return cacheViews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("getView", "postion:" + position);
			View v;
			if (cacheViews.containsKey(position)) {
				v = cacheViews.get(position);
			} else {
				v = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.coverlistitem, null, false);
				ImageView cover = (ImageView) v.findViewById(R.id.coverView);
				cover.setImageResource(coverList[position]);
				// Only the first build of the current cover's cell sets mSelectedView. Cached
				// cells are returned untouched, so a checkmark moved by clicks is not reset on
				// scroll.
				if (position == mCurrentCover) {
					mSelectedView = (ImageView) v
							.findViewById(R.id.checkedView);
					mSelectedView.setVisibility(View.VISIBLE);

				}

				cacheViews.put(position, v);
			}

			return v;
		}

	}
}
