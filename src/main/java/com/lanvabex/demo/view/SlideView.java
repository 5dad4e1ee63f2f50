/*
 * Shows adapter-supplied views stacked in one RelativeLayout with only one visible at a time, plus
 * a bottom bar holding a title and one indicator image per slide. setAdapter builds the slide
 * views and the bar, and then changeSlide hides the current slide, shows the target, and refreshes
 * the indicators and the title from the adapter. startSlide runs a background loop that sleeps
 * mInterval and posts EVT_CHANGESLIDE to handler, which advances by one slide. Horizontal flings
 * seen by the gesture detector step back or forward through the fling listener.
 */
package com.lanvabex.demo.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvabex.R;
import com.lanvabex.demo.util.G;

import java.util.ArrayList;

public class SlideView extends RelativeLayout {
	private ArrayList<View> mSlideViews;
	private SlideAdapter mSlideAdapter;
	private Context mContext;
	private ArrayList<ImageView> mIndicator;
	private TextView mTitleView;
	/**
	 * This index is used for both mSlideViews and mIndicator, and changeSlide reads it as the
	 * slide to hide before overwriting it, so it must stay in range for both lists.
	 */
	private int mCurrentSlide=0;
	private boolean mIsStart;
	/**
	 * The loop thread sets and clears this flag itself, so startSlide can tell that an old loop is
	 * still alive after stopSlide.
	 */
	private boolean mIsThreadRunning;
	/**
	 * Sleep time in milliseconds between automatic advances.
	 */
	private long mInterval=5000;
	private GestureDetectorCompat mDetector;
	private OnFlingListener mFlingListener;
	public static final int EVT_CHANGESLIDE=1;
	public SlideView(Context context){
		super(context);
		init(context);
	}
	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public SlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	private void init(Context context){
		mDetector=new GestureDetectorCompat(context,new FlingGestureDetector());
		mContext=context;
		initFlingListener();
	}
	/**
	 * Needs mSlideViews filled first, because the indicator count comes from its size; the bar is
	 * added after the slides, so it draws above them.
	 */
	private void initIndicator(){
		RelativeLayout rl=new RelativeLayout(mContext);
		RelativeLayout.LayoutParams layout;
		layout= new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		rl.setLayoutParams(layout);
		rl.setBackgroundResource(R.drawable.hdp_bg);
		mTitleView=new TextView(mContext);
		layout= new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		layout.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		layout.setMargins(G.dip2px(mContext, 8), 0, 0, 0);
		mTitleView.setLayoutParams(layout);
		mTitleView.setTextSize(16);
		mTitleView.setTextColor(Color.WHITE);
		mTitleView.setShadowLayer(0, 0, 2.0f, Color.BLACK);
		rl.addView(mTitleView);
		
		mIndicator=new ArrayList<>();
		LinearLayout ll=new LinearLayout(mContext);
		layout= new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		layout.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		layout.setMargins(0, 0, G.dip2px(mContext, 8), 0);
		ll.setLayoutParams(layout);
		LinearLayout.LayoutParams ll_layout=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_layout.setMargins(G.dip2px(mContext, 4), 0, G.dip2px(mContext, 4), 0);
		ImageView iv;
		// Each indicator starts with hdp_i1, and changeSlide swaps only the selected one to
		// hdp_i2.
		for(int i=0;i<mSlideViews.size();i++){
			iv=new ImageView(mContext);
			iv.setImageResource(R.drawable.hdp_i1);
			iv.setLayoutParams(ll_layout);
			ll.addView(iv);
			mIndicator.add(iv);
		}
		rl.addView(ll);
		addView(rl);
	}
	public void setAdapter(SlideAdapter adapter){
		// This also removes the old indicator bar, so a second call does not stack bars.
		this.removeAllViews();
		if(mSlideViews!=null){
			for(View view:mSlideViews){
				view.destroyDrawingCache();
			}
			mSlideViews.clear();
		}
		mSlideViews=new ArrayList<View>();
		View v;
		for(int i=0;i<adapter.getSlides();i++){
			v=adapter.getSlideView(i);
			mSlideViews.add(v);
		}
		for(int i=0;i<mSlideViews.size();i++){
			v=mSlideViews.get(i);
			// This is a final copy of the index, so each click listener reports its own page.
			final int page=i;
			v.setClickable(true);
			v.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(mSlideAdapter!=null)
						mSlideAdapter.slideClick(v,page);
				}
				
			});
			RelativeLayout.LayoutParams layout= new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			v.setLayoutParams(layout);
			addView(v);
		}
		// Everything is hidden here, and changeSlide(0) then reveals only the first slide.
		for(int i=0;i<mSlideViews.size();i++){
			mSlideViews.get(i).setVisibility(View.GONE);
		}
		initIndicator();
		// This is set before changeSlide because changeSlide calls getTitle on it.
		mSlideAdapter=adapter;
		// the previous adapter may have had more slides than this one
		mCurrentSlide=0;
		// With zero slides nothing is shown and the title stays empty.
		if(mSlideViews.size()!=0)
			changeSlide(0);	
	}
	/**
	 * The old slide and its indicator are reset before the new ones are set, so when page equals
	 * mCurrentSlide that slide still ends up visible and selected.
	 */
	public void changeSlide(int page){
		if(mSlideViews!=null){
			Log.d("changeSlide","from "+mCurrentSlide+" to "+page);
			mIndicator.get(mCurrentSlide).setImageResource(R.drawable.hdp_i1);
			mSlideViews.get(mCurrentSlide).setVisibility(View.GONE);
			mSlideViews.get(page).setVisibility(View.VISIBLE);
			mCurrentSlide=page;
			mIndicator.get(mCurrentSlide).setImageResource(R.drawable.hdp_i2);
			mTitleView.setText(mSlideAdapter.getTitle(page));
		}
	}
	public void changeSlide(){
		// This wraps to the start: with 3 slides, from slide 2 it goes to (2+1)%3=0.
		if(mSlideViews!=null&&mSlideViews.size()!=0)
			changeSlide((mCurrentSlide+1)%mSlideViews.size());
	}
	public void changeSlide(boolean forward){
		if(mSlideViews!=null&&mSlideViews.size()!=0){
			if(forward){
				changeSlide((mCurrentSlide+1)%(mSlideViews.size()));
			}else{
				// The size is added before subtracting so the left operand stays non-negative:
				// from 0 with 3 slides, (0+3-1)%3=2, whereas Java gives (0-1)%3=-1.
				changeSlide((mCurrentSlide+mSlideViews.size()-1)%(mSlideViews.size()));
			}
		}
	}
	public void startSlide(){
		Log.d("startSlide","started");
		// If a stopped loop is still sleeping, the else branch only sets mIsStart again, so that
		// same loop carries on and no second thread starts.
		if(!mIsStart&&!mIsThreadRunning){
			mIsStart=true;
			Runnable run=new Runnable(){
	
				@Override
				public void run() {
					mIsThreadRunning=true;
					while(mIsStart){
						try {
							Thread.sleep(mInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message m=new Message();
						m.what=EVT_CHANGESLIDE;
						// The slide change is posted to handler instead of being called here, so
						// view changes run on the handler's thread and not on this one.
						handler.sendMessage(m);
					}
					mIsThreadRunning=false;
				}
				
			};
			new Thread(run).start();
		}else{
			mIsStart=true;
		}
			
	}
	public void stopSlide(){
		mIsStart=false;
	}
	/**
	 * A Handler built without a Looper binds to the looper of the thread that constructs this
	 * view.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg){
			if(msg.what==EVT_CHANGESLIDE){
				changeSlide();
			}
		}
	};
	@Override
	public boolean onInterceptTouchEvent(MotionEvent evt){
		return mDetector.onTouchEvent(evt);
	}	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
	    return mDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
	}
	private void initFlingListener(){
		mFlingListener=new OnFlingListener(){

			@Override
			public void flingRtl() {
				changeSlide(false);
			}

			@Override
			public void flingLtr() {
				changeSlide(true);
			}
			
		};
	}
	private class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // cx is start minus end, so a positive value means the finger moved left: a fling from
            // x=300 to x=100 gives cx=200, which takes the rtl branch and shows the previous
            // slide.
            float cx = e1.getX() - e2.getX();
            float cy = e1.getY() - e2.getY();
            Log.d("onFling",cx+","+cy);
            // A fling that is mostly vertical changes nothing.
            if (Math.abs(cx) > Math.abs(cy)) {
                if (cx < 0) {
                	Log.d("Fling","ltr");
                	if(mFlingListener!=null)
                		mFlingListener.flingLtr();
                } else {
                	Log.d("Fling","rtl");
                	if(mFlingListener!=null)
                		mFlingListener.flingRtl();
                }
            }
            return true;
        }
    }
	/**
	 * getSlides and getSlideView are read only inside setAdapter, getTitle is read on each slide
	 * change, and slideClick runs on each tap with the slide's index.
	 */
	public static interface SlideAdapter{
		int getSlides();
		View getSlideView(int page);
		String getTitle(int page);
		void slideClick(View v,int page);
	}
	public static interface OnFlingListener{
		void flingRtl();
		void flingLtr();
	}
}
