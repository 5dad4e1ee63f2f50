package com.lanvabex.demo.act;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.adapter.MsgListAdapter;
import com.lanvabex.demo.ent.MsgModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.task.GetUserMsgTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.util.G;
import com.lanvabex.demo.view.MsgFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgAct extends CustomUIActivity{
	
	
	private ViewPager 			mViewPager;
	private ImageView 			mHoverView;
	private TextView				mFollowView;		//已关注
	private TextView					mCommentView;	 //评论
	private TextView					mLikeView;		//喜欢
	private TextView					mSysView;		//系统消息
	private ImageView				mTipFollowView; 		//已关注 提示
	private ImageView				mTipCommentView; 	// 评论  提示
	private ImageView				mTipLikeView; 			// 喜欢  提示
	private ImageView				mTipSysView; 	// 系统 消息 提示
	private MsgModel	mMsgModel;							// 消息模型
	
	private GetUserMsgTask		mGetUserMsgTask;		// 获取用户消息
	private Usermain mUser;							// 当前用户
	private int mHoverW;							// 提示条 宽度
	
	private MyMsgPageAdapter	mMyMsgPageAdapter;		// 消息页 Pager
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_msg);
		initActionBar();
		setTitle("消息中心");
		// init params
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mHoverView = (ImageView) findViewById( R.id.hoverView );
		mHoverW = (int) (80 * G.density(this));
		
		mFollowView = (TextView) findViewById(R.id.followView);						//已关注
		mCommentView = (TextView) findViewById(R.id.commentView);				// 评论
		mLikeView = (TextView) findViewById(R.id.likeView);						//  喜欢
		mSysView = (TextView) findViewById(R.id.sysView);							//系统消息
		mTipFollowView = (ImageView) findViewById(R.id.tipFollowView);  		//已关注 提示
		mTipCommentView = (ImageView) findViewById(R.id.tipCommentView);		// 评论  提示
		mTipLikeView = (ImageView) findViewById(R.id.tipLikeView);				// 喜欢  提示
		mTipSysView = (ImageView) findViewById(R.id.tipSysView);				// 系统 消息 提示
		
		mUser = Usermain.getInstance(this);
		mMsgModel = new MsgModel(this);
		
		mGetUserMsgTask = new GetUserMsgTask();
		mGetUserMsgTask.setOnTaskResultListener( new OnTaskResultListener() {
			
			private TextView[] hovers = new TextView[]{  mFollowView, mCommentView, mLikeView,  mSysView };
			public void success(JSONObject ret) {
				try {
					JSONArray data = ret.getJSONArray("data");
					mMyMsgPageAdapter = new MyMsgPageAdapter(getSupportFragmentManager(),  data);
					mViewPager.setAdapter( mMyMsgPageAdapter );
					mViewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {

						private int beforePage = 0;
						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
						}

						@Override
						public void onPageSelected(int page) {
							int fromx = G.sw(MsgAct.this)/8 * ( beforePage*2+1 ) - mHoverW/2;
							int tox = G.sw(MsgAct.this)/8 * ( page*2+1 )-mHoverW/2;
							TranslateAnimation animation = new TranslateAnimation( fromx, tox, 0, 0 );  
							animation.setFillAfter(true);
							animation.setDuration(500);
							animation.setFillEnabled(true);
							 
							mHoverView.startAnimation( animation );
							hovers[beforePage].setTextColor( Color.rgb(0x66, 0x66, 0x66) );
							hovers[page].setTextColor(Color.rgb(0x33, 0x33, 0x33));
							
							beforePage = page;
							if( page == 0)
							{// 已关注
								mMsgModel.setUnreadMsgNum(MsgListAdapter.MSG_TYPE_FOLLOW, 0);
								mTipFollowView.setVisibility( View.GONE );	
							}else if( page == 1)
							{// 评论
								mMsgModel.setUnreadMsgNum(MsgListAdapter.MSG_TYPE_COMMENT, 0);
								mTipCommentView.setVisibility( View.GONE );	
							}else if( page == 2)
							{// 喜欢
								mMsgModel.setUnreadMsgNum(MsgListAdapter.MSG_TYPE_LIKE, 0);
								mTipLikeView.setVisibility( View.GONE );	
							}else 
							{   // 系统消息 默认
								mMsgModel.setUnreadMsgNum(MsgListAdapter.MSG_TYPE_SYS, 0);
								mTipSysView.setVisibility( View.GONE );	
							}
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});
					mMsgModel.setLastRefresh( (int)(System.currentTimeMillis()/1000) );
					
					mFollowView.setOnClickListener( new View.OnClickListener() {
						public void onClick(View v) {
							mViewPager.setCurrentItem( 0 );
							mMsgModel.setUnreadMsgNum(MsgListAdapter.MSG_TYPE_FOLLOW, 0);
						}
					});
					mCommentView.setOnClickListener( new View.OnClickListener() {
						public void onClick(View v) {
							mViewPager.setCurrentItem( 1 );
							mMsgModel.setUnreadMsgNum(MsgListAdapter.MSG_TYPE_COMMENT, 0);
						}
					});
					mLikeView.setOnClickListener( new View.OnClickListener() {
						public void onClick(View v) {
							mViewPager.setCurrentItem( 2 );
							mMsgModel.setUnreadMsgNum(MsgListAdapter.MSG_TYPE_LIKE, 0);
						}
					});
					mSysView.setOnClickListener( new View.OnClickListener() {
						public void onClick(View v) {
							mViewPager.setCurrentItem( 3 );
							mMsgModel.setUnreadMsgNum(MsgListAdapter.MSG_TYPE_SYS, 0);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			public void fail(String info) {
				Toast.makeText(getApplicationContext(), "加载消息失败，请检查网络连接", Toast.LENGTH_SHORT).show();
			}
			public void after(String res, IBaseAPITask that) {}
		});
		
		mGetUserMsgTask.execute( 
				0,
				0,
				40, 		//  条数
				0,
				0,
				mUser.getId(),   mUser.getLoginhash());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if( mMsgModel.getUnreadMsgNum(MsgListAdapter.MSG_TYPE_FOLLOW) > 0 )
		{
			mTipFollowView.setVisibility( View.VISIBLE );
		}
		if( mMsgModel.getUnreadMsgNum(MsgListAdapter.MSG_TYPE_COMMENT) > 0 )
		{
			mTipCommentView.setVisibility( View.VISIBLE );
		}
		if( mMsgModel.getUnreadMsgNum(MsgListAdapter.MSG_TYPE_LIKE) > 0 )
		{
			mTipLikeView.setVisibility( View.VISIBLE );
		}
		if( mMsgModel.getUnreadMsgNum(MsgListAdapter.MSG_TYPE_SYS) > 0 )
		{
			mTipSysView.setVisibility( View.VISIBLE );
		}
	}
	
	public class MyMsgPageAdapter extends FragmentStatePagerAdapter
	{

		private JSONArray mData;
		private final int[] type = new int[]{  MsgListAdapter.MSG_TYPE_FOLLOW, MsgListAdapter.MSG_TYPE_COMMENT, MsgListAdapter.MSG_TYPE_LIKE,  MsgListAdapter.MSG_TYPE_SYS };
		
		public MyMsgPageAdapter(FragmentManager fm, JSONArray data ) {
			super(fm);
			mData = data;
		}

		@Override
		public int getCount() {
			return type.length;
		}

		@Override
		public Fragment getItem(int position) {
			return MsgFragment.newInstance(mData, type[position]);
		}
	}
}
