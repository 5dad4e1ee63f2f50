/*
 * A platform is chosen in one of two ways: a positive intent extra signs in at once and skips the
 * buttons, or a tap on one of three buttons numbered 1 to 3 by position. login() signs in on that
 * platform on a background thread and posts the account JSON to the app server together with the
 * current user id and login hash, so an already signed-in user is bound to the same app account.
 * onPostExecute then hands the server's profile and the platform token to save(), which persists
 * them, and finishes with the result code.
 */
package com.lanvabex.demo.act;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.helper.APIHelper;
import com.tencent.weibo.oauthv2.OAuthV2;

import org.json.JSONObject;

import signin.PlatformSignIn;

/**
 * Signs in through Tencent Weibo (1), Sina Weibo (2) or QQ (3), then logs in to the app with that
 * account; a signed-in user binds the platform to the same app account. Result 1100 on success.
 */
public class LoginAct extends Activity {
	public static final String EXTRA_DEFAULT_LOGIN = "defaultlogin";
	public static final int RESULT_LOGIN_SUCCESS = 1100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		// The value 0, which is what an absent extra gives, shows the buttons; any positive value
		// signs in straight away and leaves the button listeners unset.
		int platform = getIntent().getIntExtra(EXTRA_DEFAULT_LOGIN, 0);
		if (platform > 0) {
			login(platform);
			return;
		}
		int[] buttons = { R.id.login_tqq, R.id.login_sina, R.id.login_qq };
		for (int i = 0; i < buttons.length; i++) {
			// Button index 0, 1 and 2 becomes platform 1, 2 and 3, matching the branches in
			// login() and save().
			final int p = i + 1;
			findViewById(buttons[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					login(p);
				}
			});
		}
	}

	private void login(final int platform) {
		// The same instance supplies the id and hash sent for binding and is later filled in by
		// save().
		final Usermain user = Usermain.getInstance(getApplicationContext(), true);
		new AsyncTask<Void, Void, JSONObject>() {
			// Set on the background thread and read in onPostExecute, which AsyncTask runs only
			// after doInBackground returns.
			private JSONObject account;

			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					account = PlatformSignIn.signIn(platform);
					APIHelper h = new APIHelper();
					String info = account.toString();
					// Any platform other than 1 or 2 falls through to the QQ call.
					String resp = platform == 1 ? h.tqqLogin(info, user.getId(), user.getLoginhash())
							: platform == 2 ? h.weiboLogin(info, user.getId(), user.getLoginhash())
									: h.qqLogin(info, user.getId(), user.getLoginhash());
					JSONObject ret = new JSONObject(resp);
					// A non-zero ret, like any exception above, yields null, which onPostExecute
					// treats as a failed login.
					return ret.getInt("ret") == 0 ? ret.getJSONObject("data") : null;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject data) {
				try {
					// Turning null into an exception sends a failed login and a failing save()
					// through the same toast and RESULT_CANCELED.
					if (data == null) {
						throw new Exception("login failed");
					}
					save(user, platform, account, data);
					setResult(RESULT_LOGIN_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(LoginAct.this, "登录失败", Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
				}
				// Reached on both paths, so the caller gets either 1100 or RESULT_CANCELED.
				finish();
			}
		}.execute();
	}

	/**
	 * Copies the server profile, then the platform's token fields, into the user. A missing key
	 * throws a JSONException before saveInstance, so the persist step is not reached in that case.
	 */
	private void save(Usermain user, int platform, JSONObject account, JSONObject data) throws Exception {
		user.setId(data.getInt("uid"));
		user.setLoginhash(data.getString("loginhash"));
		user.setNickname(data.getString("nickname"));
		user.setPhoto(data.getString("photo"));
		user.setInfo(data.getString("info"));
		user.setSex(data.getInt("sex"));
		user.setBirthday(data.getString("birthday"));
		user.setExp(data.getInt("exp"));
		user.setNextexp(data.getInt("nextexp"));
		user.setScore(data.getInt("score"));
		user.setLevel(data.getInt("lv"));
		user.setFans(data.getInt("fans"));
		user.setFollows(data.getInt("follows"));
		user.setFavs(data.getInt("favs"));
		user.setTmp(data.getString("tmp"));
		String token = account.getString("token");
		String nickname = account.getString("nickname");
		if (platform == 1) {
			OAuthV2 oauth = new OAuthV2();
			oauth.setAccessToken(token);
			// Tencent Weibo keeps token, openid and expiry in an OAuthV2 object. Sina reads id and
			// expiry with getLong, while QQ keeps them as strings.
			oauth.setOpenid(account.getString("id"));
			oauth.setExpiresIn(account.getString("expires"));
			user.setTqqOAuth(oauth);
			user.setTqqNickname(nickname);
		} else if (platform == 2) {
			user.setWeiboAccessToken(token);
			user.setWeiboUid(account.getLong("id"));
			user.setWeiboExpiresIn(account.getLong("expires"));
			user.setSinaNickname(nickname);
		} else {
			user.setQqAccessToken(token);
			user.setQqExpiresIn(account.getString("expires"));
			user.setQqOpenid(account.getString("id"));
			user.setQqNickname(nickname);
		}
		user.saveInstance(getApplicationContext());
	}
}
