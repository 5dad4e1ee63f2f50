/*
 * Shows the launch screen, checks the network, sends a user who has no stored record or whose id
 * is 0 through the welcome and login screens, then runs four preload requests whose results are
 * handed to models. Each request's completion sets a flag and calls gotoMain, which opens MainAct
 * once all five flags (four requests plus the network check) are set, or, when offline, once the
 * dialog is acknowledged. Network detection runs in onCreate and posts a recheck 500 ms later.
 * Preload starts from onResume or the welcome result and is guarded so it runs only once.
 */
package com.lanvabex.demo.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.ent.ArclistModel;
import com.lanvabex.demo.ent.ManhuaViewModel;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.ent.ZhutiManhuaModel;
import com.lanvabex.demo.srv.ArcDownLoadSrv;
import com.lanvabex.demo.task.GetArcListTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.RefreshListTask;
import com.lanvabex.demo.task.ZhutiListTask;
import com.lanvabex.demo.task.ZhutiRecTask;
import com.lanvabex.demo.util.ImageDownloadThread;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchAct extends Activity {
	private SysModel mSysModel;
	private ManhuaViewModel mManhuaViewModel;
	private ArclistModel mArclistModel;
	private ZhutiManhuaModel mZhutiManhuaModel;
	private Usermain mUser;

	/**
	 * Completion flags read by gotoMain; each is set by a request callback, the delayed network
	 * recheck, or the offline dialog's button.
	 */
	private boolean isZhutiRecTaskFinished = false;
	private boolean isZhutiListTaskFinished = false;
	private boolean isNetWorkChecked = false;
	private boolean isJingxuanTaskFinished = false;
	private boolean isFindListTaskFinished = false;
	/**
	 * onResume and the welcome result can both call doPreloadTask, so this keeps the requests from
	 * being sent twice.
	 */
	private boolean isPreloadStarted = false;
	/**
	 * gotoMain is reached from many callbacks; this stops MainAct being started more than once.
	 */
	private boolean isMainStarted = false;
	private NetWork mNetwork = NetWork.UNDEFINED;

	public static final int REQUEST_CODE_LOGIN = 1001;
	public static final int REQUEST_CODE_WELCOME = 1002;

	/**
	 * Set in onCreate to the newest instance and never cleared here.
	 */
	public static LaunchAct instance=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loader is a process-wide singleton, so it is only configured on the first launch.
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		setContentView(R.layout.act_launch);
		instance = this;
		mSysModel = new SysModel(this);
		mManhuaViewModel = new ManhuaViewModel(this);
		// Must follow the SysModel construction, because detectNetwork writes the network type
		// into mSysModel.
		detectNetwork();
		mUser = Usermain.getInstance(getApplicationContext());
		// A non-null user is left for onResume, which runs next and chooses between login and
		// preload.
		if (mUser == null) {
			Intent intent = new Intent(LaunchAct.this, WelcomeAct.class);
			startActivityForResult(intent, REQUEST_CODE_WELCOME);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_LOGIN) {
			if (resultCode == LoginAct.RESULT_LOGIN_SUCCESS) {
				// onResume, which follows, starts the preload for the signed-in user.
				mUser = Usermain.getInstance(getApplicationContext());
			} else {
				Toast.makeText(this, "登陆失败", Toast.LENGTH_LONG).show();
				// A failed or cancelled login closes the launch screen, since every preload
				// request needs the user's id and hash.
				finish();
			}
		} else if (requestCode == REQUEST_CODE_WELCOME) {
			if (resultCode == WelcomeAct.RESULT_CODE_START) {
				mUser = Usermain.getInstance(getApplicationContext());
				// An id of 0 is treated as not signed in, the same test onResume uses.
				if (mUser == null || mUser.getId() == 0) {
					Intent intent = new Intent(LaunchAct.this, LoginAct.class);
					startActivityForResult(intent, REQUEST_CODE_LOGIN);
				} else {
					doPreloadTask();
				}
			} else {
				Toast.makeText(getApplicationContext(), "request发生异常", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "unknow request code " + requestCode, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each preload callback, the delayed network check and the offline dialog call this, so MainAct
	 * opens once, on the first call that finds all five flags set, or offline once the dialog is
	 * dismissed.
	 */
	private void gotoMain() {
		if (isMainStarted)
			return;
		// The first branch needs the find-list flag too, so an offline run, where that request
		// never finishes, is handled by the last branch instead.
		if (this.isZhutiListTaskFinished && this.isZhutiRecTaskFinished && this.isNetWorkChecked
				&& this.isJingxuanTaskFinished && this.isFindListTaskFinished) {
			if (Usermain.getInstance(getApplicationContext()) != null) {
				isMainStarted = true;
				Intent intent = new Intent(LaunchAct.this, MainAct.class);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), "网络发生异常，请重新打开应用重试", Toast.LENGTH_LONG).show();
				finish();
			}
		} else if(mNetwork== NetWork.UNDEFINED) {
			detectNetwork();
		}else if(mNetwork== NetWork.NONE && isNetWorkChecked){
			if(Usermain.getInstance(getApplicationContext()) != null){
				isMainStarted = true;
				Intent intent = new Intent(LaunchAct.this, MainAct.class);
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), "网络发生异常，请检查网络！", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	private void doPreloadTask() {
		if (isPreloadStarted)
			return;
		// Set before the requests start so that a re-entrant call returns at once.
		isPreloadStarted = true;
		initJingxuanTask();
		initZhutiTask();
		initFindListTask();
	}

	public static enum NetWork {
		UNDEFINED, NONE, WIFI, MOBILE
	}

	private void initZhutiTask() {
		mZhutiManhuaModel = new ZhutiManhuaModel(getApplicationContext());
		mUser = Usermain.getInstance(getApplicationContext());
			// 获取推荐主题
		ZhutiRecTask zhutiRecTask = new ZhutiRecTask();
		zhutiRecTask.setOnTaskResultListener(new OnTaskResultListener() {
				@Override
				public void success(JSONObject ret) {
					mZhutiManhuaModel.setZhutiRec(ret.toString());
				}

				@Override
				public void fail(String info) {
					Toast.makeText(LaunchAct.this, "推荐主题信息获取失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void after(String res, IBaseAPITask that) {
					// The flag is set in after rather than success, so a failed request still lets
					// the launch continue, provided the task calls after.
					isZhutiRecTaskFinished = true;
					gotoMain();
					Log.d("ZhutiRecTask", "finished");
				}
			});
			// mUser is non-null here because doPreloadTask is only reached after a non-null user
			// check in onResume or onActivityResult.
			zhutiRecTask.execute("3", mUser.getId() + "", mUser.getLoginhash());

			ZhutiListTask zhutiListTask = new ZhutiListTask();
			zhutiListTask.setOnTaskResultListener(new OnTaskResultListener() {
				@Override
				public void success(JSONObject ret) {
					mZhutiManhuaModel.setZhutiList(ret.toString());
				}

				@Override
				public void fail(String info) {

				}

				@Override
				public void after(String res, IBaseAPITask that) {
					isZhutiListTaskFinished = true;
					gotoMain();
					Log.d("ZhutiListTask", "finished");
				}
			});
			zhutiListTask.execute("0", "10", "0", mUser.getId() + "", mUser.getLoginhash());
	}

	private void initJingxuanTask() {
		mUser = Usermain.getInstance(getApplicationContext());
		mArclistModel = new ArclistModel(getApplicationContext());
		GetArcListTask arcListTask = new GetArcListTask();
		arcListTask.setOnTaskResultListener(new OnTaskResultListener() {
			@Override
			public void success(JSONObject ret) {
				mArclistModel.setArcList(ret.toString());
			}

			@Override
			public void fail(String info) {
				Toast.makeText(LaunchAct.this, "网络请求失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void after(String res, IBaseAPITask that) {
				isJingxuanTaskFinished = true;
				gotoMain();
				Log.d("JingxuanTask", "finished");
			}
		});
		// mUser is read again just above, so a login that completed earlier in this launch is
		// used.
		arcListTask.execute("0", "10", "0", mUser.getId() + "", mUser.getLoginhash());

	}

	private void initFindListTask() {
		
		RefreshListTask refreshTask = new RefreshListTask();
		refreshTask.setOnTaskResultListener(new OnTaskResultListener() {
			@Override
			public void success(final JSONObject ret) {
				try {
					final JSONArray data = ret.getJSONArray("data");
					// With an empty array, urls[0] stays null and the image thread is still
					// started with it.
					if(data!=null){
						String[] urls = new String[1];
						if(data.length()>0){
							urls[0] = data.getJSONObject(0).getJSONObject("manhua").getString("largepicurl");
						}
						ImageDownloadThread task = new ImageDownloadThread(urls, LaunchAct.this);
						task.setHandler(new Handler() {
							public void handleMessage(Message msg) {
								// The flag is set only when the handler sees code 120012, so until
								// that message arrives MainAct does not open for this request.
								if(msg.what==120012){
									mManhuaViewModel.setFindManhuaList(data.toString());
									isFindListTaskFinished = true;
									gotoMain();
								}
							}
						});
						task.start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse error is routed to fail, which sets the flag and calls gotoMain, so
					// a bad response does not block the launch.
					fail(e.getMessage());
				}
			}

			@Override
			public void fail(String info) {
				Toast.makeText(LaunchAct.this, "更新失败", Toast.LENGTH_SHORT).show();
				isFindListTaskFinished = true;
				gotoMain();
			}

			@Override
			public void after(String res, IBaseAPITask that) {
			}
		});
		refreshTask.execute("0", "5", "0", "0", mUser.getId() + "",
				mUser.getLoginhash());
		
	}

	private void detectNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == connManager)
			return;

		NetworkInfo.State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (NetworkInfo.State.CONNECTED == state) {// wifi上网
			Log.d("ArcDownloadSrv", "afterbind");
			mNetwork = NetWork.WIFI;
			mSysModel.network(SysModel.NETWORK_WIFI);
			// With WiFi connected, the download service is started only when
			// mSysModel.wifiDownload() returns true.
			if (this.mSysModel.wifiDownload()) {
				
				startService(new Intent(LaunchAct.this, ArcDownLoadSrv.class)); // 启动下载service
			}
		}

		// Mobile is checked after WiFi, so with both connected mNetwork ends as MOBILE and NETWORK_MOBILE
		// is the last value set.
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		state = mobile == null ? null : mobile.getState();
		if (NetworkInfo.State.CONNECTED == state) {
			mNetwork = NetWork.MOBILE;
			mSysModel.network(SysModel.NETWORK_MOBILE);
		}

		// Reached when neither WiFi nor mobile was connected, for example WiFi DISCONNECTED and
		// mobile null, which leaves mNetwork as it was and then switches it to NONE.
		if (mNetwork != NetWork.WIFI && mNetwork != NetWork.MOBILE) {
			mNetwork = NetWork.NONE;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("没有可用的网络连接，您只能查看已经离线缓存的漫画！");
			builder.setTitle("提示");
			builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					isNetWorkChecked = true;
					// The find-list flag is not set here, so gotoMain goes through its offline
					// branch rather than the all-flags branch.
					isZhutiListTaskFinished = true;
					isZhutiRecTaskFinished = true;
					isJingxuanTaskFinished = true;
					gotoMain();
				}
			});
			AlertDialog dialog = builder.create();
			// Keeps a stray touch from hiding the dialog without its button having set the flags.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		// For example, with WiFi connected and every request done within 500 ms, this run marks
		// the network checked and gotoMain then opens MainAct.
		Runnable run = new Runnable() {
			public void run() {
				// Offline, only the dialog's button completes the check.
				isNetWorkChecked = isNetWorkChecked || mNetwork != NetWork.NONE;
				gotoMain();
			}
		};
		Handler h = new Handler();
		h.postDelayed(run, 500L);
	}

	public void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);
		// After a successful login, onActivityResult reloads mUser before this runs, so the new id
		// leads to the preload branch.
		if (mUser != null && mUser.getId() == 0) {
			Intent intent = new Intent(LaunchAct.this, LoginAct.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		} else if (mUser != null) {
			doPreloadTask();
		}
	}

	public void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPause(this);
	}

}
