/*
 * Shows a binding screen for three external accounts, tqq, sina and qq, with one row for each. A
 * row shows the account's nickname once it is bound, and a bind button otherwise. Each button
 * opens LoginAct for a result, passing its own EXTRA_DEFAULT_LOGIN value. A successful result
 * re-runs initView, so the new nickname replaces that row's button.
 */
package com.lanvabex.demo.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.ent.Usermain;

public class AccountSettingAct extends CustomUIActivity {
	TextView tqqNicknameView;
	Button tqqBtn;

	TextView sinaNicknameView;
	Button sinaBtn;

	TextView qqNicknameView;
	Button qqBtn;

	private Usermain mUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_accountsetting);

		initActionBar();

		 // The user object is held so initView can read the tokens and nicknames again after each
		 // successful bind.
		 mUser = Usermain.getInstance(getApplicationContext());
		tqqNicknameView = (TextView) findViewById(R.id.tqqNicknameView);
		tqqBtn = (Button) findViewById(R.id.tqqBtn);

		sinaNicknameView = (TextView) findViewById(R.id.sinaNicknameView);
		sinaBtn = (Button) findViewById(R.id.sinaBtn);

		qqNicknameView = (TextView) findViewById(R.id.qqNicknameView);
		qqBtn = (Button) findViewById(R.id.qqBtn);

		tqqBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//使用LoginAct登录来实现绑定
				Intent intent = new Intent(AccountSettingAct.this, LoginAct.class);
				// LoginAct gets 1 from this row, 2 from the sina row and 3 from the qq row, all
				// under the same request code.
				intent.putExtra(LoginAct.EXTRA_DEFAULT_LOGIN, 1);
				startActivityForResult(intent, REQUEST_CODE_LOGIN);
			}
		});

		sinaBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//使用LoginAct登录来实现绑定
				Intent intent = new Intent(AccountSettingAct.this, LoginAct.class);
				intent.putExtra(LoginAct.EXTRA_DEFAULT_LOGIN, 2);
				startActivityForResult(intent, REQUEST_CODE_LOGIN);
			}
		});

		qqBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//使用LoginAct登录来实现绑定
				Intent intent = new Intent(AccountSettingAct.this, LoginAct.class);
				intent.putExtra(LoginAct.EXTRA_DEFAULT_LOGIN, 3);
				startActivityForResult(intent, REQUEST_CODE_LOGIN);
			}
		});

		initView();

	}

	private void initView(){
		// A row counts as bound only when both its credential and its nickname are non-null, so a
		// row with a token but no nickname still shows its bind button.
		if (mUser.getTqqOAuth() != null && mUser.getTqqNickname() != null ){
			tqqBtn.setVisibility(View.GONE);
			tqqNicknameView.setVisibility(View.VISIBLE);
			tqqNicknameView.setText(mUser.getTqqNickname());
		}else{
			tqqNicknameView.setVisibility(View.GONE);
			tqqBtn.setVisibility(View.VISIBLE);
		}

		if (mUser.getWeiboAccessToken() != null && mUser.getSinaNickname() != null ){
			sinaBtn.setVisibility(View.GONE);
			sinaNicknameView.setVisibility(View.VISIBLE);
			sinaNicknameView.setText(mUser.getSinaNickname());
		}else{
			sinaNicknameView.setVisibility(View.GONE);
			sinaBtn.setVisibility(View.VISIBLE);
		}

		if (mUser.getQqAccessToken() != null && mUser.getQqNickname() != null ){
			qqBtn.setVisibility(View.GONE);
			qqNicknameView.setVisibility(View.VISIBLE);
			qqNicknameView.setText(mUser.getQqNickname());
		}else{
			qqNicknameView.setVisibility(View.GONE);
			qqBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three buttons share REQUEST_CODE_LOGIN, so the result does not say which row was
		// bound; initView refreshes every row. Any other request code, or any result other than
		// RESULT_LOGIN_SUCCESS, shows the failure toast.
		if(requestCode == REQUEST_CODE_LOGIN){
			if(resultCode == LoginAct.RESULT_LOGIN_SUCCESS){
				Toast.makeText(getApplicationContext(), "绑定成功", Toast.LENGTH_LONG).show();
				initView();
			}else{
				Toast.makeText(getApplicationContext(), "绑定失败", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(getApplicationContext(), "绑定失败", Toast.LENGTH_LONG).show();
		}
	}

	public static final int REQUEST_CODE_LOGIN = 1242;
}
