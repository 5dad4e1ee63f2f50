/*
 * Settings screen. Four toggles mirror values kept through SysModel, and tappable areas open the
 * feedback, help, profile, account and about screens, clear the image caches, or log out. Each
 * toggle gets its listener first and is then set from the stored value, so the toggles and
 * SysModel stay in step. Logging out resets the shared Usermain, clears SnsModel, MsgModel and
 * ArclistModel, and returns to LaunchAct.
 */
package com.lanvabex.demo.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanvabex.R;
import com.lanvabex.demo.ent.ArclistModel;
import com.lanvabex.demo.ent.MsgModel;
import com.lanvabex.demo.ent.SnsModel;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.fb.UMFeedbackService;

public class SettingAct extends CustomUIActivity{
	
	private ToggleButton likeSyncView;
	private ToggleButton commentSyncView;
	private ToggleButton wifiDownloadView;
	
	/**
	 * Holds the values behind the four toggles: each toggle reads its start state from SysModel
	 * and writes every change back to it.
	 */
	private SysModel mSysModel;
	private Usermain mUser;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting);
		setTitle("设置");
		initActionBar();
		
		mUser = Usermain.getInstance(getApplicationContext());
		mSysModel = new SysModel(getApplicationContext());
		
		likeSyncView = (ToggleButton)findViewById(R.id.likeSyncView);
		likeSyncView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mSysModel.likeSync(isChecked);
			}
		});
		// The listener is installed before setChecked. When the stored value differs from the
		// layout's initial state, the listener fires and writes that same value back.
		likeSyncView.setChecked(mSysModel.likeSync());
		
		commentSyncView = (ToggleButton)findViewById(R.id.commentSyncView);
		commentSyncView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mSysModel.commentSync(isChecked);
			}
		});
		commentSyncView.setChecked(mSysModel.commentSync());
		
		wifiDownloadView = (ToggleButton)findViewById(R.id.wifiDownloadView);
		wifiDownloadView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mSysModel.wifiDownload(isChecked);
			}
		});
		wifiDownloadView.setChecked(mSysModel.wifiDownload());
		
		ToggleButton voiceView = (ToggleButton)findViewById(R.id.voiceView);
		voiceView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					// The voice toggle is inverted: checked means voice is off. For example, if
					// voice() returns true, the toggle starts unchecked, and checking it calls
					// voice(false).
					mSysModel.voice(!isChecked);
			}
		});
		voiceView.setChecked(!mSysModel.voice());
		
		//意见反馈
		findViewById(R.id.suggestionArea).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
	             // Opens the feedback screen of UMFeedbackService on top of this activity.
	             UMFeedbackService.openUmengFeedbackSDK(SettingAct.this);
			}
		});
		
		//新手帮助中心
		findViewById(R.id.newComerHelpArea).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(SettingAct.this,WelcomeAct.class);
				startActivity(intent);
			}
		});
		
		
		findViewById(R.id.edtProfileArea).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(SettingAct.this,ProfileAct.class);
				// Passes the logged-in user's own id, so ProfileAct opens for the current account.
				intent.putExtra(ProfileAct.EXTRA_KEY_UID, mUser.getId());
				startActivity(intent);
			}
		});
		
		//初始化登出
		findViewById(R.id.logoutBtn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The id is reset to 0 and the user cleared before saveInstance, so the state that
				// gets saved is the emptied one.
				mUser.setId(0);
				mUser.clear();
				mUser.saveInstance(SettingAct.this);
				
				// Each model is cleared through a fresh instance built on the application context,
				// not through a field of this screen.
				new SnsModel(getApplicationContext()).clear();
				new MsgModel(getApplicationContext()).clear();
				new ArclistModel(getApplicationContext()).clear();
				
				Intent   intent = new Intent(SettingAct.this, LaunchAct.class);
				startActivity(intent);
				
				// finish removes the settings screen from the back stack, so Back from LaunchAct
				// does not return to it.
				finish();
			}
		});
		
		findViewById(R.id.accountSettingArea).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(SettingAct.this,AccountSettingAct.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.clearCacheArea).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Empties both the memory cache and the disk cache of the image loader; the toast
				// is shown once both calls return.
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiscCache();
				Toast.makeText(getApplicationContext(), "缓存清理成功", Toast.LENGTH_SHORT).show();
			}
		});
		
		findViewById(R.id.aboutUsArea).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(SettingAct.this,AboutUsAct.class);
				startActivity(intent);
			}
		});
	}
}
