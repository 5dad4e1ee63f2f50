/*
 * Shows a hot-topics screen: a sliding banner of recommended topics above a two-column list of
 * topics, where tapping a banner image or a list cell opens ZhutiAct with that topic's id. The
 * view is inflated once and kept in mCacheView so later onCreateView calls reuse it. onStart
 * builds the banner, fills both parts from mZhutiManhuaModel's stored JSON and then starts a
 * network refresh. refreshPage launches a ZhutiRecTask and a ZhutiListTask whose success callbacks
 * rebuild the banner and the list, and onStop halts sliding and cancels both tasks.
 */
package com.lanvabex.demo.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.act.ZhutiAct;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.ent.ZhutiManhuaModel;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.ZhutiListTask;
import com.lanvabex.demo.task.ZhutiRecTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotFragment extends Fragment {
	
	/**
	 * Container rebuilt by initZhutiListView: the banner first, then one inflated row per pair of
	 * topics.
	 */
	private LinearLayout mHotLayout;
	
	private SlidePageView mHotSlideView;
	
	private ZhutiManhuaModel mZhutiManhuaModel;
	
	private Usermain mUser;
	
	/**
	 * Wall-clock milliseconds of the last refreshPage call, checked in onStart against a 600000 ms
	 * (ten minute) window.
	 */
	private long mLastRefresh;
	
	/**
	 * Kept so a new refresh or onStop can cancel the request still running.
	 */
	private ZhutiListTask mZhutiListTask;
	private ZhutiRecTask mZhutiRecTask;
	
	/**
	 * Root view captured in the first onStart and returned by onCreateView instead of inflating
	 * again; cleared in onDestroy so a new instance inflates afresh.
	 */
	private View mCacheView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("HotFragment", "createView");
		// Reusing the cached view keeps the banner and list already built, so onStart only
		// restarts the slide.
		if (mCacheView == null) {
			return inflater.inflate(R.layout.frag_hot,null,false);
		} else {
			return mCacheView;
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("HotFragment", "attach");
		// Both are set on attach, before onStart reads mUser and mZhutiManhuaModel.
		mUser = Usermain.getInstance(activity);
		mZhutiManhuaModel = new ZhutiManhuaModel(getActivity());
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("HotFragment", "detach");
	}
	
	/**
	 * Expects the entries under "data"; if that array is missing, the error is printed and the
	 * banner keeps its old adapter.
	 */
	private void initHotSlideView(JSONObject ret) {
		try {
			JSONArray data = ret.getJSONArray("data");
			mHotSlideView.setAdapter(new MySlideAdapter(data, getActivity()));
			mHotSlideView.startSlide();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initZhutiListView(JSONObject ret) {
		try {
			// Clearing first also detaches the banner, which must happen before re-adding it
			// because a view can have only one parent.
			mHotLayout.removeAllViews();
			mHotLayout.addView(mHotSlideView);
			JSONArray data = ret.getJSONArray("data");
			// Walks the entries two at a time, one row per pair: with 5 entries i takes 0, 2 and
			// 4, giving rows (0,1), (2,3) and (4, blank).
			for (int i=0; i<data.length(); i+=2) {
				JSONObject info = data.getJSONObject(i);
				LinearLayout tr = (LinearLayout) LayoutInflater.from(getActivity())
						.inflate(R.layout.zhutilist_item, null);
				View td = tr.findViewById(R.id.itemleft);
				// The entry's "offset" is stored as the tag and parsed back in onClick as the
				// topic id passed to ZhutiAct.
				td.setTag(info.getInt("offset"));
				td.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ZhutiAct.class);
						intent.putExtra(ZhutiAct.EXTRA_KEY_ZHUTIID, Integer.parseInt(v.getTag().toString()));
						startActivity(intent);
					}
				});
				ImageView iv = (ImageView) td.findViewById(R.id.itemimgl);
				ImageLoader.getInstance().displayImage(info.getString("pic"), iv);
				TextView tv = (TextView) td.findViewById(R.id.itemtitlel);
				tv.setText(info.getString("title"));
				TextView titleinfo = (TextView) td.findViewById(R.id.iteminfol);
				titleinfo.setText(info.getString("cnum") + "吐槽数");
				td = tr.findViewById(R.id.itemright);
				// With an odd count the last row has no right-hand entry, so that cell is made
				// invisible but still keeps its space.
				if (i+1 < data.length()) {
					info = data.getJSONObject(i+1);
					td.setTag(info.getInt("offset"));
					td.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), ZhutiAct.class);
							intent.putExtra(ZhutiAct.EXTRA_KEY_ZHUTIID, Integer.parseInt(v.getTag().toString()));
							startActivity(intent);
						}
					});
					iv = (ImageView) td.findViewById(R.id.itemimgr);
					ImageLoader.getInstance().displayImage(info.getString("pic"), iv);
					tv = (TextView) td.findViewById(R.id.itemtitler);
					tv.setText(info.getString("title"));
					titleinfo = (TextView) td.findViewById(R.id.iteminfor);
					titleinfo.setText(info.getString("cnum") + "吐槽数");
				} else {
					td.setVisibility(View.INVISIBLE);
				}
				mHotLayout.addView(tr);
			}
		} catch (JSONException e) {
			// Rows added before a malformed entry stay; the remaining entries are skipped.
			e.printStackTrace();
		}
	}
	
	private void refreshPage() {
		// Sliding pauses while data is fetched; initHotSlideView starts it again when the
		// recommendation request succeeds.
		if (mHotSlideView != null) {
			mHotSlideView.stopSlide();
		}
		if (mZhutiRecTask != null) {
			mZhutiRecTask.cancel(true);
		}
		mZhutiRecTask = new ZhutiRecTask();
		mZhutiRecTask.setOnTaskResultListener(new OnTaskResultListener() {
			@Override
			public void fail(String info) {
				Toast.makeText(getActivity(), "推荐主题信息获取失败", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void success(JSONObject ret) {
				initHotSlideView(ret);
			}
			@Override
			public void after(String res, IBaseAPITask that) {
			}
		});
		mZhutiRecTask.execute("3", mUser.getId()+"", mUser.getLoginhash());
		if (mZhutiListTask != null) {
			mZhutiListTask.cancel(true);
		}
		mZhutiListTask = new ZhutiListTask();
		mZhutiListTask.setOnTaskResultListener(new OnTaskResultListener() {
			// A list failure shows no message and leaves the current list in place.
			@Override
			public void fail(String info) {
				
			}
			@Override
			public void success(JSONObject ret) {
				initZhutiListView(ret);
			}
			@Override
			public void after(String res, IBaseAPITask that) {

			}
		});
		mZhutiListTask.execute("0", "10", "0", mUser.getId()+"", mUser.getLoginhash());
		// Set when the requests start, not when they finish, so a failed refresh still defers the
		// next timed refresh by ten minutes.
		mLastRefresh = System.currentTimeMillis();
	}
	
	@Override
	public void onStart() {
		Log.d("HotFragment", "onStart");
		super.onStart();
		// First start after creation: the view from onCreateView is captured and the banner is
		// built in code, with its height taken from resources.
		if (mCacheView == null) {
			mCacheView = getView();
			mHotLayout = (LinearLayout) mCacheView.findViewById(R.id.hotlayout);
			mHotSlideView = new SlidePageView(getActivity());
			LinearLayout.LayoutParams slideParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					getResources().getDimensionPixelSize(R.dimen.hotfragment_slide_height));
			mHotSlideView.setLayoutParams(slideParams);
			
			JSONObject ret;
			// The banner joins mHotLayout only inside initZhutiListView, so without stored list
			// data it stays off screen until the list request succeeds.
			ret = mZhutiManhuaModel.getZhutiList();
			if (ret != null) {
				Log.d("HotFragment", "initZhutiListView");
				initZhutiListView(ret);
			}
			ret = mZhutiManhuaModel.getZhutiRec();
			if (ret != null) {
				Log.d("HotFragment", "initHotSlideView");
				initHotSlideView(ret);
			}
			refreshPage();
		} else {
			mHotSlideView.startSlide();
		}
		// Because the first-start branch has just called refreshPage, this fires only when the
		// fragment restarts with its cached view and data over ten minutes old.
		if (mLastRefresh < (System.currentTimeMillis() - 600000)) {
			Log.d("HotFragment", "refreshtime");
			refreshPage();
		}
	}

	@Override
	public void onStop() {
		Log.d("HotFragment", "onStop");
		if (mHotSlideView != null) {
			mHotSlideView.stopSlide();
		}
		// Both requests are cancelled on stop; the next onStart fetches again only if the last
		// refresh is over ten minutes old.
		if (mZhutiListTask != null) mZhutiListTask.cancel(true);
		if (mZhutiRecTask != null) mZhutiRecTask.cancel(true);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.d("HotFragment", "onDestroy");
		super.onDestroy();
		mCacheView = null;
	}
	
	/**
	 * Pager adapter that creates one full-size image page for each recommendation entry in recs.
	 */
	private class MySlideAdapter extends PagerAdapter {
		
		private Activity context;
		private JSONArray recs;
		
		public MySlideAdapter(JSONArray recs, Activity context) {
			this.recs = recs;
			this.context = context;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d("SlideAdapter", "destroy " + position);
			container.removeView((View) object);
		}
		
		/**
		 * Each page is an ImageView stretched to fit, tagged with the entry's "id" and added to
		 * the container; if the entry can't be read, nothing is added and null is returned.
		 */
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			Log.d("SlideAdapter", "instantial:" + position);
			View newView = null;
			try {
				JSONObject recMap = recs.getJSONObject(position);
				ImageView view = new ImageView(context);
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.getInstance().displayImage(recMap.getString("pic"), view);
				view.setTag(recMap.getInt("id"));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = (Integer)(v.getTag());
						Intent intent = new Intent(getActivity(), ZhutiAct.class);
						intent.putExtra(ZhutiAct.EXTRA_KEY_ZHUTIID, id);
						startActivity(intent);
					}
				});
				container.addView(view);
				newView = view;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return newView;
		}

		/**
		 * Returns the entry's "title", or an empty title when it can't be read.
		 */
		@Override
		public String getPageTitle(int page) {
			try {
				return recs.getJSONObject(page).getString("title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		public int getCount() {
			return recs.length();
		}

		/**
		 * Pages are keyed by their view, since instantiateItem returns the view it added.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
	}
}
