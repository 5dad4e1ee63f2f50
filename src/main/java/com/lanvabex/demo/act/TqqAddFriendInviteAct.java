/*
 * Lets the user edit an invite message and post it to Tencent Weibo, mentioning one friend. The
 * friend's info arrives as a JSON string extra and supplies the name. Tapping the invite button
 * runs TqqInviteTask, which reads the edited text and falls back to WELCOME_MSG when it is empty.
 * It then appends the mention, posts the message and closes the screen.
 */
package com.lanvabex.demo.act;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.util.G;
import com.tencent.weibo.api.TAPI;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TqqAddFriendInviteAct extends CustomUIActivity {

	public static final String WELCOME_MSG = "我在玩漫画君手机App，你也来看下吧!";
	public static final String EXTRA_KEY_USERINFO = "userinfo";

	private EditText inviteMsgView;
	private String mName;
	private JSONObject mUserinfo;
	private Usermain mUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initActionBar();
		setContentView(R.layout.act_tqqaddfriendinvite);

		mUser = Usermain.getInstance(getApplicationContext());
		
		findViewById(R.id.inviteBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TqqInviteTask task = new TqqInviteTask();
						task.execute("");
					}
				});

		inviteMsgView = (EditText) findViewById(R.id.inviteMsgView);
		inviteMsgView.setText(WELCOME_MSG);
		
		Bundle extra = getIntent().getExtras();
		// Without extras only the toast is shown, and mName stays null.
		if (extra != null) {
			String info = extra.getString(EXTRA_KEY_USERINFO);
			JSONTokener tokener = new JSONTokener(info);
			try {
				mUserinfo = (JSONObject) tokener.nextValue();
				mName = mUserinfo.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getApplicationContext(), "参数传递错误", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private class TqqInviteTask extends AsyncTask<Object, ProgressBar, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			TAPI tapi = new TAPI("2.a");
			String ret;
			// Read from the text field on the background thread; with an empty field and the name
			// "abc", the content becomes WELCOME_MSG + "  @abc".
			String content = inviteMsgView.getText().toString();
			if ("".equals(content)) {
				content = WELCOME_MSG;
			}
			content += "  @" + mName;
			try {
				ret = tapi.add(mUser.getTqqOAuth(), "json", content,
						G.getLocalIpAddress());
				Log.d("ret", ret);
				// finish is called as soon as the post returns, whatever its "ret"; an exception
				// leaves the screen open.
				TqqAddFriendInviteAct.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}
}
