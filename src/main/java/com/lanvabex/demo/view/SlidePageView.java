/*
 * A banner that places a ViewPager under a bottom bar holding the current page's title and one dot
 * per page, and can advance the pages on a timer. setAdapter installs the pages, builds the dots
 * and shows page 0, and a page-change listener keeps the highlighted dot, mCurrentSlide and the
 * title in step with the pager. startSlide runs a background thread that sleeps mInterval and then
 * posts EVT_CHANGESLIDE to a handler, which moves to the next page. stopSlide lets that thread end
 * after its current sleep.
 */
package com.lanvabex.demo.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvabex.R;
import com.lanvabex.demo.util.G;

import java.util.ArrayList;

/**
 * 滚动图片视图
 */
public class SlidePageView extends RelativeLayout{
    private  Context mContext;
    private  ViewPager mSlideView;
    private  PagerAdapter mSlideAdapter;
    /**
     * Delay between timer ticks in milliseconds, 5000 by default.
     */
    private  long mInterval = 5 * 1000;
    /**
     * Index of the page whose dot is highlighted; changeSlide() counts the next page from it.
     */
    private  int mCurrentSlide = 0;
    private  ArrayList<ImageView> mIndicator;
    /**
     * mIsStart asks the timer thread to keep going, and mIsThreadRunning is true while that thread
     * is inside its loop. Keeping the two apart lets startSlide reuse a thread that has not exited
     * yet.
     */
    private  boolean mIsStart;
    private  boolean mIsThreadRunning;
    /**
     * Set on each page selection so the timer skips its next tick.
     */
    private  boolean mIsSleepClear = false;
    LinearLayout mIndicatorLayout;
    private TextView mTitleView;
    public static final int EVT_CHANGESLIDE = 1;
    /**
     * Built along with the view, so messages posted from the timer thread are handled on the
     * looper of the thread that constructed the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == EVT_CHANGESLIDE) {
                changeSlide();
            }
        }
    };

    public SlidePageView(Context context) {
        super(context);
        mContext = context;
        initUI();
    }
    public SlidePageView(Context context,AttributeSet attrs){
        super(context,attrs);
        mContext = context;
        initUI();
    }

    private void initUI(){
        mSlideView = new ViewPager(mContext);
        LayoutParams slideparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mSlideView.setLayoutParams(slideparams);
        RelativeLayout slideBottomLayout = new RelativeLayout(mContext);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // This pins the bar to the bottom over the pager.
        params.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        slideBottomLayout.setLayoutParams(params);
        slideBottomLayout.setBackgroundResource(R.drawable.hdp_bg);

        mTitleView = new TextView(mContext);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(ALIGN_PARENT_LEFT,TRUE);
        titleParams.addRule(CENTER_VERTICAL, TRUE);
        // The title sits at the bar's left with an 8 dp margin, and the dots get the same margin
        // on the right.
        titleParams.setMargins(G.dip2px(mContext,8),0,0,0);
        mTitleView.setLayoutParams(titleParams);
        mTitleView.setTextSize(16);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setShadowLayer(0,0, 2,Color.BLACK);
        slideBottomLayout.addView(mTitleView);

        mIndicatorLayout = new LinearLayout(mContext);
        LayoutParams indiParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indiParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
        indiParams.addRule(CENTER_VERTICAL,TRUE);
        indiParams.setMargins(0, 0, G.dip2px(mContext,8), 0);
        mIndicatorLayout.setLayoutParams(indiParams);
        mIndicatorLayout.setGravity(Gravity.CENTER_VERTICAL);
        slideBottomLayout.addView(mIndicatorLayout);

        // The pager is added first so that the bar, added second, is drawn on top of it.
        addView(mSlideView);
        addView(slideBottomLayout);
    }

    public void setAdapter(final PagerAdapter slideAdapter){
        mSlideView.setAdapter(slideAdapter);
        mSlideView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int startpage, float percent, int state) {
                Log.d("SlidePageView,startpage,percent,state", startpage + "," + percent + "," + state);
            }

            @Override
            public void onPageSelected(int position) {
                // The old dot is dimmed before mCurrentSlide moves, so one dot stays highlighted.
                // Every selection sets mIsSleepClear, including one caused by the timer's own
                // changeSlide, so each timer advance is followed by a skipped tick. With the 5 s
                // interval, the timer therefore moves pages about every 10 s.
                mIndicator.get(mCurrentSlide).setImageResource(R.drawable.hdp_i1);
                mCurrentSlide = position;
                mIsSleepClear = true;
                mIndicator.get(mCurrentSlide).setImageResource(R.drawable.hdp_i2);
                mTitleView.setText(mSlideAdapter.getPageTitle(position));
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });
        mSlideAdapter = slideAdapter;

        //生成指示器
        mIndicator = new ArrayList<ImageView>();
        // Old dots are removed, so calling setAdapter again leaves one dot per page of the new
        // adapter.
        mIndicatorLayout.removeAllViews();
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ivParams.setMargins(G.dip2px(mContext,4), 0, G.dip2px(mContext,4), 0);
        for(int i = 0; i < mSlideAdapter.getCount(); i++){
            ImageView iv = new ImageView(mContext);
            iv.setImageResource(R.drawable.hdp_i1);
            iv.setLayoutParams(ivParams);
            mIndicatorLayout.addView(iv);
            mIndicator.add(iv);
        }

        //初始化当前幻灯
        // The pager starts a new adapter on page 0 without reporting it, so the first page's dot
        // and title are shown here.
        mCurrentSlide = 0;
        if(mSlideAdapter.getCount() > 0){
            mIndicator.get(0).setImageResource(R.drawable.hdp_i2);
            mTitleView.setText(mSlideAdapter.getPageTitle(0));
        }
        changeSlide(0);
    }
    /**
     * Animates to the given page, or only logs a warning when no adapter is set. The page
     * listener, not this method, updates the dot and the title.
     */
    public void changeSlide(int position) {
        if(mSlideAdapter == null){
            Log.w("SlidePageView", "Must call setAdapter first");
            return;
        }

        mSlideView.setCurrentItem(position, true);
    }
    public void changeSlide(){
        if(mSlideAdapter != null && mSlideAdapter.getCount() > 0){
            // Wraps around: with 3 pages, page 2 goes to 0.
            changeSlide((mCurrentSlide + 1) % mSlideAdapter.getCount());
        }
    }

    public void startSlide() {
        Log.d("startSlide", "started");
        // If the timer is already on, or a stopped thread is still asleep, the flag is just set
        // back to true and that thread carries on. This way a stop followed by a start reuses the
        // sleeping thread instead of starting another.
        if(mIsStart || mIsThreadRunning){
            mIsStart = true;
            return;
        }

        mIsStart = true;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mIsThreadRunning = true;
                while(mIsStart) {
                    try {
                        // An interrupted sleep is printed, and the loop goes on to its tick
                        // checks.
                        Thread.sleep(mInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(mIsSleepClear){
                        mIsSleepClear = false;
                        continue;
                    }
                    Message msg = new Message();
                    msg.what = EVT_CHANGESLIDE;
                    handler.sendMessage(msg);
                }
                mIsThreadRunning = false;
            }
        };
        new Thread(run).start();
    }
    /**
     * Only clears the flag. The thread sees it after its current sleep, so one more tick may still
     * post a page change.
     */
    public void stopSlide() {
        mIsStart = false;
    }

    public interface ISlideListener{
        public void onSlideChangeTo(int position);
    }

    /**
     * Adapter whose pages come from either an array of URLs or an array of drawable resource ids,
     * depending on which public constructor is used. Titles are indexed by page, so the title
     * array needs at least as many entries as there are pages.
     */
    public class SimpleImageAdapter extends PagerAdapter{
        private boolean isFromUrl = true;
        private String[] mImageUrls;
        private int[] mImageRes;
        private Context mContext;
        private String[] mTitles;

        private SimpleImageAdapter(String[] titles, Context ctx){
            mContext = ctx;
            mTitles = titles;
        }

        public SimpleImageAdapter(String[] titles, String[] imgurls, Context ctx) {
            this(titles, ctx);
            mImageUrls = imgurls;
            isFromUrl = true;
        }

        public SimpleImageAdapter(String[] titles, int[] imgres, Context ctx){
            this(titles, ctx);
            mImageRes = imgres;
            isFromUrl = false;
        }

        /**
         * For resource pages, a new ImageView is added to the container and returned as the page's
         * key. destroyItem removes that same view, and isViewFromObject matches the two by
         * equality.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = null;
            if(isFromUrl){

            }else{
                view = new ImageView(mContext);
                view.setImageResource(mImageRes[position]);
                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            int count = 0;
            if(isFromUrl){
                count = mImageUrls.length;
            }else{
                count = mImageRes.length;
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public String getPageTitle(int position) {
            return mTitles[position];
        }
    }

    /**
     * Never intercepts, so touches reach the pager first.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Any touch the children leave unhandled is consumed here instead of being passed up to parent
     * views.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
