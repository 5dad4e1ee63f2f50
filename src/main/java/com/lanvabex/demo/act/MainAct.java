package com.lanvabex.demo.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.adapter.FriendshipAdapter;
import com.lanvabex.demo.ent.MsgModel;
import com.lanvabex.demo.ent.SnsModel;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.srv.ArcDownLoadSrv;
import com.lanvabex.demo.task.GetFansinfoTask;
import com.lanvabex.demo.task.GetFollowinfoTask;
import com.lanvabex.demo.task.GetUserMsgNumTask;
import com.lanvabex.demo.task.GetUserRecTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.SearchUserTask;
import com.lanvabex.demo.util.Exit;
import com.lanvabex.demo.view.ArcFragment;
import com.lanvabex.demo.view.FindFragment;
import com.lanvabex.demo.view.FriendshipView;
import com.lanvabex.demo.view.HotFragment;
import com.lanvabex.demo.view.NonSwipeViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAct extends FragmentActivity {
	
	private NonSwipeViewPager mViewPager;
	private static final String STATE_FRIENDDRAWER = "com.lanvabex.act.mainact.frienddrawer";
	private static final String STATE_MENUDRAWER = "com.lanvabex.act.mainact.menudrawer";

	private MenuDrawer mMenuDrawer;
	private MenuDrawer mFriendDrawer;

	private SnsModel mSnsModel;
	private SysModel mSysModel;
	
	private RadioButton mTabArcBtn;
	private RadioButton mTabHotBtn;
	private RadioButton mTabFindBtn;
	
	private Usermain mUser;
	private FriendshipView mFriendshipView;
	private FriendshipAdapter mFriendshipAdapter;
	
	private CurrentFriendshipTab mCurrentFriendshipTab = CurrentFriendshipTab.TAB_FANS;
	
	private MsgModel mMsgModel;
	private ImageView mTagMenuView;
	private ImageView mTagMsgView;
 /**
     * The tabs of the friendship drawer.
     */
    public static enum CurrentFriendshipTab {
    	TAB_FOLLOW , TAB_FANS , TAB_REC
    }	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengUpdateAgent.update(this);//检测更新
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog); //通知是否有反馈消息
		mUser = Usermain.getInstance(getApplicationContext());
		mSysModel = new SysModel(getApplicationContext());


		initTitleBar();
		setContentView(R.layout.act_main);
		initBarBoth();
		initTab();
 
        initAppState();
        
	}
	

	private void initAppState(){
		mMsgModel = new MsgModel(getApplicationContext());
		
		/** 
		 * 检测用户未读消息
		 */
		GetUserMsgNumTask task = new GetUserMsgNumTask();
		task.setOnTaskResultListener(new OnTaskResultListener() {
			
			@Override
			public void success(JSONObject ret) {
				try {
					JSONObject data = ret.getJSONObject("data");
					Log.d("msgnum",ret.toString());
					JSONObject count = data.getJSONObject("count");
					if(count.getInt("0") > 0){
						mMsgModel.setUnreadMsgNum(count.getInt("0"));
						mMsgModel.setUnreadMsgNum(1011,count.optInt("1011"));
						mMsgModel.setUnreadMsgNum(1021,count.optInt("1021"));
						mMsgModel.setUnreadMsgNum(1012,count.optInt("1012"));
						mMsgModel.setUnreadMsgNum(1001,count.optInt("1001"));
						mTagMenuView.setVisibility(View.VISIBLE);
						mTagMsgView.setVisibility(View.VISIBLE);
					}else{
						mTagMenuView.setVisibility(View.GONE);
						mTagMsgView.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void after(String res, IBaseAPITask that) {

			}

			@Override
			public void fail(String info) {

			}
		});
		Log.d("lastRefresh",mMsgModel.getLastRefresh()+"");
		task.execute(0,mMsgModel.getLastRefresh(),mUser.getId(),mUser.getLoginhash());
		
		
	}
	private void initTab(){
		mViewPager = (NonSwipeViewPager) findViewById(R.id.main_content);
		mViewPager.setAdapter( new MyFragmentAdapter(getSupportFragmentManager()));
		mTabFindBtn = (RadioButton)findViewById(R.id.tab_find);
		mTabFindBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTabFind();
			}
		});
		mTabHotBtn = (RadioButton)findViewById(R.id.tab_hot);
		mTabHotBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTabHot();
			}
		});
		mTabArcBtn = (RadioButton)findViewById(R.id.tab_arc);
		mTabArcBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTabArc();
			}
		});
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {

				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if(positionOffsetPixels == 0){
					mViewPager.setCurrentItem(position,true);
					if(position == 0){
						mTabFindBtn.setChecked(true);
					}else if(position == 1){
						mTabHotBtn.setChecked(true);
					}else{
						mTabArcBtn.setChecked(true);
					}
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				

			}
		});
		mViewPager.setOffscreenPageLimit(3);
	}
	
	private void onTabFind(){
		mViewPager.setCurrentItem(0, true);
	}
	private void onTabHot(){
		mViewPager.setCurrentItem(1, true);
	}
	private void onTabArc(){
		mViewPager.setCurrentItem(2, true);
	}
	private void initBarBoth() {
		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND,
				Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
		mMenuDrawer.setMenuSize(getResources().getDimensionPixelSize(
				R.dimen.drawermenu_size));
		mMenuDrawer.setMenuView(R.layout.main_menu);
		
		mMenuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
			
			@Override
			public void onDrawerStateChange(int oldState, int newState) {
				Log.d("menuDrawer:oldstate,newstate",oldState+","+newState );
				if(newState==MenuDrawer.STATE_OPEN){
					mFriendDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
				}else{
					mFriendDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
				}
			}

			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels) {
			}
		});
		
		mFriendDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND,
				Position.RIGHT, MenuDrawer.MENU_DRAG_WINDOW);
		mFriendDrawer.setMenuSize(getResources().getDimensionPixelSize(
				R.dimen.drawermenu_size));
		mFriendDrawer.setMenuView(R.layout.main_friend);
		mFriendDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
			
			@Override
			public void onDrawerStateChange(int oldState, int newState) {
				Log.d("friendDrawer:oldstate,newstate",oldState+","+newState );

				if(newState==MenuDrawer.STATE_OPEN){
					mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
					setFriendShipCurrent(mCurrentFriendshipTab);
				}else{
					mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
				}
			}

			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels) {
			}
		});
		
		

		LinearLayout title_mainleft = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.title_bar_mainleft, null);
		getTitleLeft().addView(title_mainleft);
		mTagMenuView = (ImageView) title_mainleft.findViewById(R.id.tagMenuView);
		mTagMsgView = (ImageView)mMenuDrawer.findViewById(R.id.tagMsgView);
		
		title_mainleft.findViewById(R.id.btnmenu).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mMenuDrawer.toggleMenu();
						mTagMenuView.setVisibility(View.GONE);
					}
				});
		if(mUser!=null){
			ImageView photoView = (ImageView)mMenuDrawer.findViewById(R.id.photoView);
			TextView nicknameView = (TextView)mMenuDrawer.findViewById(R.id.nicknameView);
			TextView levelView = (TextView)mMenuDrawer.findViewById(R.id.levelView);
			
			//loadPhoto
			ImageLoader.getInstance().displayImage(mUser.getPhoto(),photoView);
			nicknameView.setText(mUser.getNickname());
			levelView.setText("Lv."+mUser.getLevel());
			 
			
			//homeMenu
			mMenuDrawer.findViewById(R.id.homeMenu).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainAct.this,HomeAct.class);
					intent.putExtra(HomeAct.EXTRA_KEY_UID, mUser.getId());
					startActivity(intent);
				}
			});
			
			//mainMenu
			mMenuDrawer.findViewById(R.id.mainMenu).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mMenuDrawer.toggleMenu();
				}
			});
			//msgMenu
			mMenuDrawer.findViewById(R.id.msgMenu).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mTagMenuView.setVisibility(View.GONE);
					mTagMsgView.setVisibility(View.GONE);
					Intent intent = new Intent(MainAct.this,MsgAct.class);
					startActivity(intent);
				}
			});
			
			//comicMenu
			mMenuDrawer.findViewById(R.id.comicMenu).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainAct.this,ManhuaBoardAct.class);
					intent.putExtra("userid", mUser.getId());
					startActivity(intent);
				}
			});
			//setting
			mMenuDrawer.findViewById(R.id.settingMenu).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainAct.this,SettingAct.class);
					
					startActivity(intent);
				}
			});
			
			//rank
			mMenuDrawer.findViewById(R.id.toRankBtn).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainAct.this,RankAct.class);
					
					startActivity(intent);
				}
			});
		}
		
		RelativeLayout title_mainright = (RelativeLayout) LayoutInflater
				.from(this).inflate(R.layout.title_bar_mainright, null);
		getTitleRight().addView(title_mainright);
		title_mainright.findViewById(R.id.btnfriend).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mFriendDrawer.toggleMenu();
					}
				});
		
		//friend menu
		mFriendshipView = (FriendshipView) mFriendDrawer.findViewById(R.id.friendshipListView);
		mFriendDrawer.findViewById(R.id.tab_fans).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setFriendShipCurrent(CurrentFriendshipTab.TAB_FANS);
				
			}
		});
		mFriendDrawer.findViewById(R.id.tab_follow).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setFriendShipCurrent(CurrentFriendshipTab.TAB_FOLLOW);
				
			}
		});
		mFriendDrawer.findViewById(R.id.tab_recuser).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setFriendShipCurrent(CurrentFriendshipTab.TAB_REC);
				
			}
		});	
		//searchBtn
		Button searchBtn = (Button) mFriendDrawer.findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			private	SearchUserTask task;
			private	boolean isSearching = false;
			@Override
			public void onClick(View v) {
				Button btn = (Button)v;
				if(isSearching){
					task.cancel(true);
					mFriendDrawer.findViewById(R.id.searchNoneArea).setVisibility(View.VISIBLE);
					btn.setText("搜索");
					isSearching = false;
					setFriendShipCurrent(mCurrentFriendshipTab);
				}else{
					EditText keyword = (EditText) mFriendDrawer.findViewById(R.id.searchWord);
					task = new SearchUserTask();
					task.setOnTaskResultListener(new OnTaskResultListener() {
						
						@Override
						public void success(JSONObject ret) {
							mFriendDrawer.findViewById(R.id.searchNoneArea).setVisibility(View.GONE);
							if(ret != null){
								try {
									
									JSONArray  list = ret.getJSONObject("data").getJSONArray("list");
									
									setFriendShipViewData(list);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}

						@Override
						public void after(String res, IBaseAPITask that) {
							
							
						}

						@Override
						public void fail(String info) {
							Toast.makeText(getApplicationContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
							
						}
					});
					task.execute(keyword.getText().toString() , mUser.getId()+"" ,mUser.getLoginhash());
					btn.setText("取消");
					isSearching = true;
				}
				
			}
		});	
		
		//addfriend
		mFriendDrawer.findViewById(R.id.addfriend).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainAct.this,AddFriendAct.class);
				
				startActivity(intent);
			}
		});
		
		mSnsModel = new SnsModel(getApplicationContext());
		if(mUser!=null){
			GetFansinfoTask fantask = new GetFansinfoTask();
			fantask.setOnTaskResultListener(new OnTaskResultListener() {
				
				@Override
				public void success(JSONObject ret) {
					mSnsModel.setMyFans(ret.toString());
				
					
				}
				
				@Override
				public void after(String res, IBaseAPITask that) {

					
				}
				
				@Override
				public void fail(String info) {
					Toast.makeText(getApplicationContext(), "粉丝信息获取失败", Toast.LENGTH_SHORT).show();
					
				}
			});
			fantask.execute(mUser.getId()+"","0","100","0",mUser.getId()+"",mUser.getLoginhash());
			
			GetFollowinfoTask followtask = new GetFollowinfoTask();
			followtask.setOnTaskResultListener(new OnTaskResultListener() {
				
				@Override
				public void success(JSONObject ret) {
					mSnsModel.setMyFollows(ret.toString());
					
				}
				
				@Override
				public void after(String res, IBaseAPITask that) {

					
				}
				
				@Override
				public void fail(String info) {
					Toast.makeText(getApplicationContext(), "关注信息获取失败", Toast.LENGTH_SHORT).show();
					
				}
			});
			followtask.execute(mUser.getId()+"","0","100","0",mUser.getId()+"",mUser.getLoginhash());
			
			GetUserRecTask rectask = new GetUserRecTask();
			rectask.setOnTaskResultListener(new OnTaskResultListener() {
				
				@Override
				public void success(JSONObject ret) {
					mSnsModel.setUserRec(ret.toString());
					
				}
				
				@Override
				public void after(String res, IBaseAPITask that) {

					
				}
				
				@Override
				public void fail(String info) {
					Toast.makeText(getApplicationContext(), "推荐用户信息获取失败", Toast.LENGTH_SHORT).show();
					
				}
			});
			rectask.execute(mUser.getId()+"",mUser.getLoginhash());
		}
		
		mCurrentFriendshipTab = CurrentFriendshipTab.TAB_FOLLOW;
	}
	private void setFriendShipCurrent(CurrentFriendshipTab tab){
		JSONObject ret;
		try {
			switch (tab) {
	        case TAB_FOLLOW:
	            ret = mSnsModel.getMyFollowsJson();
				if(ret !=null){
					JSONArray  list = ret.getJSONObject("data").getJSONArray("list");
					
					setFriendShipViewData(list);
				}
	            break;
	        case TAB_FANS:
	        	ret = mSnsModel.getMyFansJson();
				if(ret !=null){
					JSONArray  list = ret.getJSONObject("data").getJSONArray("list");
					
					setFriendShipViewData(list);
				}
	            break;
	        case TAB_REC:
	        	ret = mSnsModel.getUserRecJson();
				if(ret !=null){
					JSONArray  list = ret.getJSONArray("data");
					
					setFriendShipViewData(list);
				}
	       }
		} catch (JSONException e) {
			e.printStackTrace();
			setFriendShipViewData(null);
		}

		mCurrentFriendshipTab = tab;
	}
	private void setFriendShipViewData(JSONArray list){
		
		if(list == null){
			list = new JSONArray();
		}
		
		if(mFriendshipAdapter == null){
			mFriendshipAdapter = new FriendshipAdapter(this, list,true,R.layout.friendshipitem2);
			mFriendshipView.setAdapter(mFriendshipAdapter);
			mFriendshipView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					Log.d("userid", id+"");
					Intent intent = new Intent(MainAct.this,HomeAct.class);
					intent.putExtra(HomeAct.EXTRA_KEY_UID, (int)id);
					startActivity(intent);
				}
			});
		}else{
			mFriendshipAdapter.setData(list);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		mMenuDrawer.restoreState(inState.getParcelable(STATE_MENUDRAWER));
		mFriendDrawer.restoreState(inState.getParcelable(STATE_FRIENDDRAWER));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_MENUDRAWER, mMenuDrawer.saveState());
		outState.putParcelable(STATE_FRIENDDRAWER, mFriendDrawer.saveState());
	}


	private void initTitleBar() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 这行代码必须在变量setContentView之前
		setContentView(R.layout.title_bar);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);

		ImageView iv = new ImageView(getApplicationContext());
		iv.setImageResource(R.drawable.ico_logo);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources()
				.getDimensionPixelSize(R.dimen.titlebar_main_logo_w),LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		iv.setLayoutParams(params);
		getTitleCenter().addView(iv);
	}

	private FrameLayout getTitleLeft() {

		return (FrameLayout) findViewById(R.id.title_left_frame);
	}

	private FrameLayout getTitleRight() {

		return (FrameLayout) findViewById(R.id.title_right_frame);

	}

	private FrameLayout getTitleCenter() {
		return (FrameLayout) findViewById(R.id.title_center_frame);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mMenuDrawer.isMenuVisible()){
				mMenuDrawer.toggleMenu();
			}else if(mFriendDrawer.isMenuVisible()){
				mFriendDrawer.toggleMenu();
			}else{
				pressAgainExit();
			}
			
			
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	public void exit() {    
		if (LaunchAct.instance != null) {     
			LaunchAct.instance.finish();    
		} 
		finish(); 
	}
	Exit exit = new Exit();
	private void pressAgainExit(){
     	if(exit.isExit()){
     		exit();
     	}else{
     		Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
     		exit.doExitInOneSecond();
     	}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy(){
		Log.d("MainAct","onActivityDestroy");

		super.onDestroy();
		stopService(new Intent(MainAct.this,ArcDownLoadSrv.class));

	}
	private class MyFragmentAdapter extends FragmentStatePagerAdapter{
		public static final String FIND_FRAGMENT = "findfragment";
		public static final String HOT_FRAGMENT = "hotfragment";
		public static final String ARC_FRAGMENT = "arcfragment";

		
	    public MyFragmentAdapter(FragmentManager fm){
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int index) { 
	    	Fragment fragment = null;
	        if(index==0)
	        {
	            Log.d("MainAct", "Find");

	        	fragment = new FindFragment();
	        }
	        else if(index==1)
	        {
	            Log.d("MainAct", "Hot");

	        	fragment = new HotFragment();
	        }
	        else if(index==2)
	        {
	            Log.d("MainAct", "Arc");

	            fragment = new ArcFragment();
	        }
	        return fragment;
	    }

		@Override
		public int getCount() {
			
			return 3;
		}
	}
}
