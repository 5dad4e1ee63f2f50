/*
 * Presents a JSONArray of entries as list rows, each with a title, a size in parentheses and one
 * action button. getView builds a row once per position and returns that same view on later calls.
 * A row therefore keeps the data and downloaded state it had when first built, until setData
 * replaces the array and empties the cache. The button's click goes to the listener given to
 * setOnArcListBtnClick: read for entries that ArclistModel reports as downloaded, download for all
 * others.
 */
package com.lanvabex.demo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvabex.R;
import com.lanvabex.demo.ent.ArclistModel;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArcListAdapter extends BaseAdapter {

	private Context mContext;
	private JSONArray mList;
	private ArclistModel mArclistModel;
	private OnArcListBtnClickListener mOnArcListBtnClickListener;

	// Inflated item views cached by position
	private HashMap<Integer, View> mRowViews;

	public ArcListAdapter(Context ctx, JSONArray list) {
		this.mContext = ctx;
		this.mList = list;
		this.mArclistModel = new ArclistModel(ctx);
		this.mRowViews = new HashMap<Integer, View>();
	}

	@Override
	public int getCount() {
		return mList.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the entry's "offset" value; a missing or non-numeric offset logs the exception
		// and yields 0.
		long offset = 0;
		try {
			JSONObject obj = mList.getJSONObject(position);
			offset = obj.getLong("offset");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return offset;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		// convertView is never used; the cache keyed by position is what makes repeated calls for
		// one position return the same view.
		if (mRowViews.containsKey(position)) {
			v = mRowViews.get(position);
		} else {
			v = LayoutInflater.from(mContext).inflate(R.layout.arclist_item,
					null, false);
			ImageView leftImgView = (ImageView) v
					.findViewById(R.id.leftImgView);
			TextView titleView = (TextView) v
					.findViewById(R.id.arcTitleView);
			TextView sizeView = (TextView) v
					.findViewById(R.id.sizeView);
			Button drBtn = (Button) v
					.findViewById(R.id.drBtn);
			try {
				JSONObject info = mList.getJSONObject(position);
				titleView.setText(info.getString("title"));
				sizeView.setText("(" + info.optString("size") + ")");
				// The tag carries the whole entry, so both click handlers can hand it to the
				// listener without looking the position up again.
				drBtn.setTag(info);
				// Downloaded state is checked once, when the row is first built; a later download
				// does not change this row until setData clears the cache.
				if (mArclistModel.isDownloaded(info.getInt("offset"))) {
					leftImgView.setImageResource(R.drawable.line_ed);
					drBtn.setBackgroundResource(R.drawable.btn_read);
					drBtn.setPadding(0, 0, 0, 0);
					drBtn.setText("离线阅读");
					drBtn.setTextColor(Color.WHITE);
					drBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mOnArcListBtnClickListener != null) {
								mOnArcListBtnClickListener
										.read((JSONObject) v.getTag());
							}
						}
					});
				} else {
					drBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mOnArcListBtnClickListener != null) {
								mOnArcListBtnClickListener.download(
										(JSONObject) v.getTag(), v);
							}
						}
					});
				}
			} catch (JSONException e) {
				// A parsing failure leaves the row partly filled, yet it is still cached below and
				// reused for this position.
				e.printStackTrace();
			}
			mRowViews.put(position, v);
		}
		return v;
	}

	public void setData(JSONArray data) {
		mList = data;
		// Cached views hold the old array's entries, so without this clear the new data would not
		// appear in rows already built.
		mRowViews.clear();
		notifyDataSetChanged();
	}

	public JSONArray getData() {
		return mList;
	}

	public void setOnArcListBtnClick(OnArcListBtnClickListener l) {
		mOnArcListBtnClickListener = l;
	}

	public interface OnArcListBtnClickListener {
		public void download(JSONObject info, View v);

		public void read(JSONObject info);
	}

}
