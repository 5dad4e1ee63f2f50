/*
 * Shows a four-page swipeable intro. A ViewPager backed by ImagePagerAdapter shows one image per
 * page, and four indicator views track the current page. A start button appears only on the last
 * page and finishes the activity. The result code is set once in onCreate, so the caller gets
 * RESULT_CODE_START however the screen closes.
 */
package com.lanvabex.demo.act;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lanvabex.R;

import java.util.HashMap;

/**
 * 欢迎界面
 */
public class WelcomeAct extends Activity {
	
	
	private ViewPager mViewPager;
	
	private ImagePagerAdapter mImagePagerAdapter;
	
	/**
	 * One indicator per page, indexed by page number, so its length must match the adapter's image
	 * count.
	 */
	private ImageView[] hovers;
	
	private Button startBtn;
	
	public static final int RESULT_CODE_START = 2461;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_welcome);
		
		//设置返回码
		this.setResult(RESULT_CODE_START);
		//获取ViewPager
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		//初始化mImagePagerAdapter
		mImagePagerAdapter = new ImagePagerAdapter(getApplicationContext());
		//初始化hover
		hovers = new ImageView[4];
		hovers[0] = (ImageView)findViewById(R.id.hover1);
		hovers[1] = (ImageView)findViewById(R.id.hover2);
		hovers[2] = (ImageView)findViewById(R.id.hover3);
		hovers[3] = (ImageView)findViewById(R.id.hover4);
		//设置第一个亮
		hovers[0].setBackgroundResource(R.drawable.onhover);
		//开始按钮
		startBtn = (Button) findViewById(R.id.startBtn);
		// Hidden until the last page is selected.
		startBtn.setVisibility(View.GONE);
		//设置ADAPTER
		mViewPager.setAdapter(mImagePagerAdapter);
		//翻页监听
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			// Starts at 0 because hovers[0] is lit in onCreate.
			private int currentPage = 0;//上一次的页
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int page) {
				// 3 is the last index of the four images.
				if(page==3){
					startBtn.setVisibility(View.VISIBLE);
					// The listener is set again each time the last page is selected; it only
					// finishes the activity.
					startBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							finish();
						}});
					
				}else{
					startBtn.setVisibility(View.GONE);
				}
				// Lights the new indicator, then dims the previous one. For example, moving from
				// page 1 to page 2 turns hovers[2] on and hovers[1] off, and currentPage becomes
				// 2.
				hovers[page].setBackgroundResource(R.drawable.onhover);
				hovers[currentPage].setBackgroundResource(R.drawable.hover);
				this.currentPage = page;
			}});
	}

	/**
	 * 欢迎图片左右滚动适配器
	 */
	public class ImagePagerAdapter extends PagerAdapter {

		// 上下文

		private Context mContext;

		private int[] mImgs = { R.drawable.yd_1,R.drawable.yd_2,R.drawable.yd_3,R.drawable.yd_4 };

		/**
		 * Views already built, keyed by position.
		 */
		private HashMap<Integer, View> mHashMap;

		public ImagePagerAdapter(Context context) {
			mContext = context;
			mHashMap = new HashMap<Integer, View>();
		}

		/**
		 * Nothing is removed here, so every page stays attached and cached once built.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mImgs.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
            Log.d("get",position+"");
			View itemView;
			// A cached view is returned without being added again, because it never left the
			// container.
			if (mHashMap.containsKey(position)) {
				// 如果缓存里存在直接读取
				itemView = mHashMap.get(position);
			} else {
			    itemView = new ImageView(mContext);
				ViewPager.LayoutParams params = new ViewPager.LayoutParams();
				params.width  = ViewPager.LayoutParams.MATCH_PARENT;
				params.height = ViewPager.LayoutParams.MATCH_PARENT;
				itemView.setLayoutParams(params);
				itemView.setBackgroundResource(mImgs[position]);
				mHashMap.put(position, itemView);
				container.addView(itemView);
			}
			return itemView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// An identity check is enough because instantiateItem returns the view itself as the
			// key.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so the pager keeps no adapter state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
