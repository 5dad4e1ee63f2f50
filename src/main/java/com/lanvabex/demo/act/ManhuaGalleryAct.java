/*
 * Displays one downloaded picture gallery as swipeable pages, with a share button in the title
 * bar. onCreate reads the gallery id from the intent extras, fetches the stored JSON record
 * through ArclistModel, sets the title and hands the record's "piclist" array to the inner pager
 * adapter. The adapter inflates one page per array entry and loads its picture with Universal
 * Image Loader. When a page becomes current, the adapter copies that entry's "manhua" and "author"
 * objects into the activity, and the share button passes them on.
 */
package com.lanvabex.demo.act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.ent.ArclistModel;
import com.lanvabex.demo.util.G;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManhuaGalleryAct extends CustomUIActivity {
	public static final String EXTRA_ACTID_KEY="com.lanvabex.manhuagellery.actid";
	private ViewPager mViewPager;
	private ManhuaGalleryPagerAdapter mViewPagerAdapter;
	private ArclistModel mArclistModel;
	private JSONObject mCurrentManhua,mCurrentAuthor;
	DisplayImageOptions options;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		initActionBar();
		// Built before the adapter exists because every page load reads these options: stub
		// drawable while loading, fallback drawable on failure, disk caching, and stretching to
		// the view's exact size.
		this.options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.showStubImage(R.drawable.no3).showImageOnFail(R.drawable.no2)
				.cacheOnDisc().displayer(new SimpleBitmapDisplayer()).build();
		mArclistModel=new ArclistModel(getApplicationContext());
		Bundle extra=getIntent().getExtras();
		if(extra!=null){
			int actid=extra.getInt(EXTRA_ACTID_KEY);
			// Bundle.getInt yields 0 when the key is absent, so a missing id is rejected here
			// along with a gallery that is not downloaded.
			if(actid==0||!mArclistModel.isDownloaded(actid)){
				Toast.makeText(getApplicationContext(), "请先下载图集", Toast.LENGTH_SHORT).show();
				finish();
				// Without this return, execution would go on to set the layout and read the record
				// even though finish was already called.
				return;
			}
			setContentView(R.layout.act_manhuagallery);
			mViewPager=(ViewPager)findViewById(R.id.viewpager);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				// Puts the pager on a software layer, turning off hardware drawing for it on API
				// 11 and later.
				mViewPager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			JSONObject info=mArclistModel.getDownloaded(actid);
			try {
				if(info!=null){
					Log.d("info", info.toString());
					setTitle(info.getString("title"));
					mViewPagerAdapter=new ManhuaGalleryPagerAdapter(getApplicationContext(),info.getJSONArray("piclist"));
					mViewPager.setAdapter(mViewPagerAdapter);
							
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A stored record that can't be read leaves no pages to show.
			if(mViewPagerAdapter==null){
				Toast.makeText(getApplicationContext(), "图集读取失败", Toast.LENGTH_SHORT).show();
				finish();
			}
		}else{
			Toast.makeText(getApplicationContext(), "请求参数错误", Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}
	@Override
	protected void initActionBar() {
		super.initActionBar();
		// The share button's size and margins come from dimension resources, and it is centred
		// vertically in the title bar's right-hand area.
		FrameLayout.LayoutParams layoutparam=new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.titlebar_right_w),getResources().getDimensionPixelSize(R.dimen.titlebar_right_h));
		layoutparam.gravity=Gravity.CENTER_VERTICAL;
		layoutparam.setMargins(getResources().getDimensionPixelSize(R.dimen.titlebar_right_ml), 0, getResources().getDimensionPixelSize(R.dimen.titlebar_right_mr), 0);
		Button shareBtn=new Button(this);
		shareBtn.setBackgroundResource(R.drawable.share);
		shareBtn.setLayoutParams(layoutparam);
		getTitleRight().addView(shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Shares the objects that setPrimaryItem stored for the current page; both are
					// null until a page first becomes current, or when its entry lacks those keys.
					onSysShare(mCurrentManhua,mCurrentAuthor);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	@Override
	public boolean onTouchEvent(MotionEvent et){
		Log.d("ManhuaGallery", "ontouch");
		
		return super.onTouchEvent(et);
	}
	/**
	 * GalleryPagerAdapter
	 *
	 */
	public class ManhuaGalleryPagerAdapter extends PagerAdapter
	{
		private Context mContext;
		private JSONArray mJsonArray;
		
		private HashMap<Integer, WeakReference<View>> mPageViews;
		/**
		 * mPageViews 作为跟踪instantiate过的可重用page
		 * 
		 */
		public ManhuaGalleryPagerAdapter(Context context,JSONArray arrays)
		{
			this.mContext = context;
			this.mJsonArray=arrays;
			mPageViews = new HashMap<Integer, WeakReference<View>>(); 
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d("destroy called", position+"");
			container.removeView((View) object);
			// Dropping the entry means a page scrolled back into range is inflated again rather
			// than reused after it has left the container.
			mPageViews.remove(position);
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public int getCount() {
			// An empty "piclist" still creates the adapter, so the activity stays open with zero
			// pages.
			return mJsonArray.length();
		}

		@SuppressLint("NewApi")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d("get", position+"");
			View convertView;
			// A cached entry exists only while its page is attached, because destroyItem removes
			// it, so the reused view is returned without being added again.
			if (mPageViews.containsKey(position) && mPageViews.get(position).get() != null)
			{ // 若找到的话，直接返回页卡对象
				convertView = mPageViews.get(position).get();
			}
			else
			{ // 若找不到的话，就生成一个新的页卡
				convertView =  LayoutInflater.from(mContext).inflate(R.layout.manhuagalleryview, null, false);
				try {
					JSONObject manhua=mJsonArray.getJSONObject(position);
					String url=manhua.getString("picurl");
					Log.d("url",url);
					int tabnum=manhua.getInt("tabnum");
					// For example, tabnum 1 gives (286 + 0 + 135) / 460 ≈ 0.915, so a width of 720
					// gives a maximum height of round(658.96) = 659; tabnum 2 gives 712 / 460 ≈
					// 1.548.
					double ratio=(tabnum*286+(tabnum-1)*5+135)/460.0;
					ImageView manhuaView=(ImageView)convertView.findViewById(R.id.manhuaView);
					int width=G.sw(mContext);
					int height=(int)Math.round(width*ratio);
					manhuaView.setMaxHeight(height);
					manhuaView.setMaxWidth(width);
					ImageLoader.getInstance().displayImage(url, manhuaView,ManhuaGalleryAct.this.options);
				} catch (JSONException e) {
					// If "picurl" or "tabnum" is missing, the page is still cached and added, but
					// it shows no picture.
					e.printStackTrace();
				}  
				// The weak reference keeps the map from holding a view alive after the pager has
				// dropped it.
				mPageViews.put(position, new WeakReference<View>(convertView)); // 添加到“可重用”列表中

				container.addView(convertView);
			}
			return convertView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its view itself.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, and restoreState ignores anything passed in.
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object obj){
			try {
				ManhuaGalleryAct.this.mCurrentManhua=mJsonArray.getJSONObject(position).optJSONObject("manhua");
				ManhuaGalleryAct.this.mCurrentAuthor=mJsonArray.getJSONObject(position).optJSONObject("author");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
