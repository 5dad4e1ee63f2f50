package com.lanvabex.demo.act;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanvabex.R;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.UpdateUserinfoTask;
import com.lanvabex.demo.util.G;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProfileAct extends CustomUIActivity{
	
	public static final String EXTRA_KEY_UID = "userid";
	public static final String EXTRA_KEY_USERINFO = "userinfo";
	
	public static final int REQUEST_FOR_EDIT_COVER = 4535;
	public static final int RESULT_EDIT_OK = 12464;
	
	private EditText		nicknameView;
	private ImageView 	nicknameEditable;
	
	private EditText		infoView;
	private ImageView		infoEditable;

	private View				coverArea;
	
	private ToggleButton	sexView;  // 男1   女2
	private EditText  		birthdayView;
	private ImageView  	birthdayEditable;
	
	private EditText		cityView;
	private ImageView  	cityEditable;
	
	private View				photoArea;
	
	private JSONObject mUserinfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.act_profile );
		setTitle("个人资料");
		
		nicknameView = (EditText) findViewById( R.id.nicknameView );
		nicknameEditable = (ImageView) findViewById( R.id.nicknameEditable );
		infoView = (EditText) findViewById( R.id.infoView );
		infoEditable = (ImageView) findViewById( R.id.infoEditable );
		coverArea = findViewById( R.id.coverArea );	
		sexView = (ToggleButton) findViewById( R.id.sexView );
		birthdayView = (EditText) findViewById( R.id.birthdayView );
		birthdayEditable = (ImageView) findViewById( R.id.bithdayEditable );
		cityView = (EditText) findViewById( R.id.cityView );
		cityEditable = (ImageView) findViewById( R.id.cityEditable );
		
		Bundle extra = getIntent().getExtras();
		if( extra != null )  //要查看的 用户  ID userid
		{
			int uid = extra.getInt( EXTRA_KEY_UID );
			if( uid == mUser.getId() )
			{
				initMyInfo();
			}else
			{
				String info = extra.getString( EXTRA_KEY_USERINFO );
				JSONTokener tokener = new JSONTokener(info);
				try {
					mUserinfo = (JSONObject) tokener.nextValue();
					initTaInfo();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void initTaInfo() {
		super.initActionBar();
		
		// 初始化数据
		try {
			nicknameView.setText( mUserinfo.getString("nickname") );
			infoView.setText( mUserinfo.getString("info") );
			birthdayView.setText( mUserinfo.getString("birthday") );
			if( mUserinfo.getInt("sex") == 2 )
			{
				sexView.setChecked( true );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		nicknameView.setEnabled( false );
		nicknameEditable.setVisibility( View.GONE );
		infoView.setEnabled( false );
		infoEditable.setVisibility( View.GONE );
		coverArea.setVisibility( View.GONE );
		sexView.setEnabled( false );
		birthdayView.setEnabled( false );
		birthdayEditable.setVisibility( View.GONE );
		cityView.setEnabled( false );
		cityEditable.setVisibility( View.GONE );
	}

	private void initMyInfo()
	{ 
		initActionBar();
		// 初始化数据
		nicknameView.setText( mUser.getNickname() );
		infoView.setText( mUser.getInfo() );
		birthdayView.setText( mUser.getBirthday() );
		if( mUser.getSex() == 2 )
		{
			sexView.setChecked( true );
		}
		
		//点击 事件
		//生日
		birthdayView.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				String[] ymd = birthdayView.getText().toString().split("-");
				int year ,month,day ;
				if( ymd.length >= 3 )
				{
					year = Integer.parseInt(ymd[0]);
					month = Integer.parseInt(ymd[1]) - 1;
					day = Integer.parseInt(ymd[2]);
				}else
				{
					year = c.get(Calendar.YEAR);
					month = c.get( Calendar.MONTH );
					day = c.get( Calendar.DAY_OF_MONTH);
				}
				DatePickerDialog dialog = new DatePickerDialog(ProfileAct.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						birthdayView.setText( year + "-" + (monthOfYear+1) + "-" + dayOfMonth );
					}
				}, year, month, day);
				dialog.show();
			}
		});
		
		// 封面 图片
		coverArea.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent( ProfileAct.this, ChangeCoverAct.class );
				intent.putExtra(ChangeCoverAct.EXTRA_KEY_CURRENT_COVER, mUser.getTmp() );
				startActivityForResult(intent, REQUEST_FOR_EDIT_COVER);
			}
		});
	}
	
	
	@Override
	protected void initActionBar() {
		super.initActionBar();	
		FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize( R.dimen.profile_save_btn_w) , getResources().getDimensionPixelSize(R.dimen.titlebar_right_h));
		layoutparam.gravity = Gravity.CENTER_VERTICAL;
		layoutparam.setMargins(G.dip2px(this, 8), 0, G.dip2px(this, 8), 0);
		//保存按钮
		Button btn = new Button(this);
		btn.setText("保存");
		btn.setTextColor( Color.WHITE);
		btn.setTextSize(12);
		btn.setLayoutParams(layoutparam);
		btn.setBackgroundResource( R.drawable.btnsave );
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				//保存数据
				JSONObject data = new JSONObject();
				try {
					data.put("uid", mUser.getId() );
					data.put("nickname", nicknameView.getText().toString() );
					data.put("info", infoView.getText().toString() );
					data.put("sex",   sexView.isChecked() ? "2" : "1" );
					data.put("birthday", birthdayView.getText().toString());
					UpdateUserinfoTask task = new UpdateUserinfoTask();
					task.setOnTaskResultListener( new OnTaskResultListener() {
						public void success(JSONObject ret) {
							// 保存成功后才更新本地用户
							mUser.setNickname(data.optString("nickname"));
							mUser.setInfo(data.optString("info"));
							mUser.setSex(data.optInt("sex"));
							mUser.setBirthday(data.optString("birthday"));
							mUser.saveInstance(getApplicationContext());
							setResult( RESULT_EDIT_OK );
							finish();
						}
						public void fail(String info) {
						}
						public void after(String res, IBaseAPITask that) {
						}
					});
					task.execute(  data,  mUser.getId() , mUser.getLoginhash());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} );
		getTitleRight().addView( btn );		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == REQUEST_FOR_EDIT_COVER && resultCode == ChangeCoverAct.RESULT_CODE_EDIT_OK )
		{// 图像 编辑成功
			Toast.makeText(getApplicationContext(), "背景图更新成功", Toast.LENGTH_SHORT).show();
			setResult( RESULT_EDIT_OK );  //通知
		}
	}
}
