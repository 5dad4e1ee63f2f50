package com.lanvabex.demo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvabex.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ranking list adapter. mType indexes both mTypeString and mTypeKey, so it must be 0 to 2.
 */
public class RankListAdapter extends BaseAdapter {
	public static final int TYPE_SCORE = 0;
	public static final int TYPE_EXP = 1;
	public static final int TYPE_FLOWER = 2;
	private JSONArray mData = new JSONArray();
	private Context mContext;
	private int mType;
	/**
	 * Parallel to mTypeKey and in TYPE_* order; the two arrays must stay aligned.
	 */
	private static final String[] mTypeString = {"当前积分:","当前经验值:","当前鲜花数:"};
	private static final String[] mTypeKey = {"score","exp","flowers"};
	
	public RankListAdapter(Context ctx) {
		super();
		mContext = ctx;
	}
	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		// The row id is the user's "uid", or 0 when it cannot be read.
		long uid = 0;
		try{
			uid = mData.getJSONObject(pos).getLong("uid");			
		}catch(JSONException e){
			e.printStackTrace();
		}
		return uid;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		if(v==null){
			v = LayoutInflater.from(mContext).inflate(R.layout.ranklist_item, null);
		}
		TextView rankView = (TextView) v.findViewById(R.id.rankView);
		ImageView photoView = (ImageView) v.findViewById(R.id.photoView);
		TextView nicknameView = (TextView) v.findViewById(R.id.nicknameView);
		TextView rankinfoView = (TextView) v.findViewById(R.id.rankInfoView);
		try{
			JSONObject userinfo = mData.getJSONObject(pos);
			// Rank is the 1-based list position, so the array must already be in rank order.
			// Positions 0 to 2 get the highlight colour.
			rankView.setText((pos+1)+"");
			if(pos<3)
				rankView.setTextColor(Color.rgb(0xff, 0x66, 0x00));
			else 
				rankView.setTextColor(Color.rgb(0x66, 0x66, 0x66));
			ImageLoader.getInstance().displayImage(userinfo.getString("photo"), photoView);
			nicknameView.setText(userinfo.getString("nickname"));
			// The stat is read with getInt, so a non-numeric value throws and this row keeps its
			// older text.
			rankinfoView.setText(mTypeString[mType]+userinfo.getInt(mTypeKey[mType]));
		}catch(JSONException e){
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * The given array is held as is and is not copied.
	 */
	public void setData(JSONArray data,int type){
		mData = data;
		mType = type;
		notifyDataSetChanged();
	}
}
