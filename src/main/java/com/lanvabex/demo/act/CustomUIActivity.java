/*
 * Base activity that replaces the window title with a custom bar, records MobclickAgent sessions,
 * and offers a share popup for a comic item. onCreate installs the title layout before it loads
 * the user singleton. Subclasses can then call initActionBar to add a back button and setTitle to
 * change the centered text. onSysShare copies the item and author JSON into instance fields, and
 * the popup's click handlers read those fields when a target is picked. The targets are a TAPI
 * repost with a picture-post fallback on a worker thread, or a WXMediaMessage sent through WxApi
 * to the session or timeline scene.
 */
package com.lanvabex.demo.act;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.helper.WxApi;
import com.lanvabex.demo.util.G;
import com.lanvabex.demo.view.PopupShareView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.weibo.api.TAPI;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义了UIBar样式(与默认Action Bar样式完全不同）
 * 
 * @short_desc 标题栏
 * 
 * @comment 统一样式，集中管理 （左按钮，右按钮，标题，背景)
 */
public class CustomUIActivity extends FragmentActivity {

	/**
	 * Created on the first setTitle call and reused afterwards, so later calls only change its
	 * text.
	 */
	private TextView titleView;
	/**
	 * Fetched after the title bar is set up; the TAPI handler reads its OAuth, and FriendshipAct
	 * reads its id and login hash.
	 */
	protected Usermain mUser;
	/**
	 * The share fields are written by onSysShare and read by handlers that are created once, at
	 * click time; each new onSysShare call therefore changes what the existing listeners send.
	 */
	private String shareNick;
	private String shareTitle;
	private int shareId;
	private String shareWbid;
	private String sharePicurl;
	private String shareDescrip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		mUser = Usermain.getInstance(this);
	}

	// 自定义标题栏（左，右 按钮区 ，中间：标题文本区）
	private void initTitleBar() {
		// requestWindowFeature has to run before any content is set, so it comes first;
		// setFeatureInt then places title_bar into the window's custom title area.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.title_bar);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		// This first setTitle call builds the title TextView, with the app name as the default
		// text.
		setTitle(getResources().getString(R.string.app_name));
	}

	public void setTitle(String title) {
		// The view is built and added to the center frame only once; a second add of the same view
		// would fail, so later calls just update the text.
		if (titleView == null) {
			titleView = new TextView(getApplicationContext());
			titleView.setText(title);
			titleView.setTextSize(20);
			titleView.setTextColor(Color.WHITE);
			// Shadow with radius 1, shifted 0 px horizontally and 2 px down.
			titleView.setShadowLayer(1, 0, 2, Color.rgb(184, 96, 22));
			titleView.setGravity(Gravity.CENTER_HORIZONTAL);
			getTitleCenter().addView(titleView);
		} else {
			titleView.setText(title);
		}
	}

	/**
	 * Each getter runs findViewById again and returns null if no view with that id is present.
	 */
	public View getTitleBar() {
		return findViewById(R.id.title_bar_layout);
	}

	public FrameLayout getTitleCenter() {
		return (FrameLayout) findViewById(R.id.title_center_frame);
	}

	public FrameLayout getTitleLeft() {
		return (FrameLayout) findViewById(R.id.title_left_frame);
	}

	public FrameLayout getTitleRight() {
		return (FrameLayout) findViewById(R.id.title_right_frame);
	}

	/**
	 * Adds a back button sized and margined from dimen resources and vertically centered in the
	 * left frame; clicking it finishes the activity. Each call adds another button.
	 */
	protected void initActionBar() {

		FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.titlebar_left_w),
				getResources().getDimensionPixelSize(R.dimen.titlebar_left_h));

		layoutparam.gravity = Gravity.CENTER_VERTICAL;
		layoutparam.setMargins(getResources().getDimensionPixelSize(R.dimen.titlebar_left_ml), 0, getResources()
				.getDimensionPixelSize(R.dimen.titlebar_left_mr), 0);
		Button backBtn = new Button(this);
		backBtn.setBackgroundResource(R.drawable.btnback);
		backBtn.setLayoutParams(layoutparam);
		getTitleLeft().addView(backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	  public void onResume() {
	    super.onResume();
	    // MobclickAgent session calls are paired with the activity's own onResume and onPause.
	    MobclickAgent.onResume(this);
	  }

	@Override
	  public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	  }
    
    /**
     * Created on the first onSysShare call and reused, so its listeners are attached only once.
     */
    PopupShareView shareView;
    /**
     * Fields are assigned one after another, so a missing key throws JSONException midway: the
     * earlier fields hold the new values and the later ones keep the old values. An example is a
     * missing "wbid", which leaves the old wbid and picurl in place.
     */
    public void onSysShare(final JSONObject manhua, final JSONObject author) throws JSONException{
    	if(manhua!=null && author!=null){	
    		shareNick = author.getString("nickname");
    		shareTitle = manhua.getString("title");
    		shareDescrip = manhua.getString("descrip");	
    		shareId = manhua.getInt("id");
    		shareWbid = manhua.getString("wbid");
    		sharePicurl = manhua.getString("largepicurl");
			
    		if(shareView==null){
				shareView = new PopupShareView(this);
				shareView.setOnTqqClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareView.dismiss();
						
						// The TAPI calls run on a new thread, and every toast is posted back with
						// runOnUiThread.
						Runnable run = new Runnable(){
							@Override
							public void run() {
								// With no OAuth present, nothing is sent and no toast appears.
								if(mUser.getTqqOAuth()!=null){
									TAPI tapi = new TAPI("2.a");
										try {
											String content = "分享 @"+shareNick+" 的漫画“"+shareTitle+"”       >>> http://www.comicapp.example/detail?id="+shareId+"        // 来自 @comicapp手机版 ";
											// 先尝试转播原微博，失败时再发带图微博
											String resp = tapi.reAdd(mUser.getTqqOAuth(), "json",content, G.getLocalIpAddress(), shareWbid);
											// Only errcode 0 counts as success. A reply that is
											// not JSON, or has no errcode, throws and goes to the
											// catch, which shows the failure toast without trying
											// addPic.
											JSONObject obj = new JSONObject(resp);
											if(obj.getInt("errcode") == 0){
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														Toast.makeText(CustomUIActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
													}
												});
											}else{
												resp = tapi.addPic(mUser.getTqqOAuth(), "json",content, G.getLocalIpAddress(),sharePicurl);
												obj = new JSONObject(resp);
												if(obj.getInt("errcode") == 0){
													runOnUiThread(new Runnable(){
														@Override
														public void run() {
															Toast.makeText(CustomUIActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
														}
													});
												}else{
													runOnUiThread(new Runnable(){
														@Override
														public void run() {
															Toast.makeText(CustomUIActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
														}
													});
												}
											}
										} catch (Exception e) {
											// This catch covers both the repost and the picture
											// post, so any exception ends with the failure toast.
											e.printStackTrace();
											runOnUiThread(new Runnable(){
												@Override
												public void run() {
													Toast.makeText(CustomUIActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
												}
											});
										}
								}
								}};
								new Thread(run).start();
					}
				});
				
				shareView.setOnWxClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareView.dismiss();

						// A new WxApi is built on each click from the activity's intent extras.
						WxApi wxAPI = new WxApi(getIntent().getExtras(),CustomUIActivity.this);
				        WXImageObject imageObj = new WXImageObject();
				        imageObj.imageUrl = sharePicurl;
						WXMediaMessage msg = new WXMediaMessage(imageObj);
						msg.title = shareTitle;
						msg.description = shareDescrip;
						
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// A sample size of 8 decodes at one eighth of the width and height: an
						// 800x640 file becomes 100x80, or 1/64 of the pixels.
						opt.inSampleSize = 8;
						// The thumbnail comes from the ImageLoader disk cache file for the picture
						// URL; before the image is cached there, the message goes without one.
						Bitmap thumb = BitmapFactory.decodeFile(ImageLoader.getInstance().getDiskCache().get(sharePicurl).toString(),opt);
						if (thumb != null) {
							// The compressed bytes are kept, so the bitmap can be recycled before
							// the message is sent.
							byte[] thumbByte = G.compressToByteArray(thumb);
							thumb.recycle();
							msg.thumbData = thumbByte;
						}
						
						// 0：发送到微信会话
						if(!wxAPI.sendMsgToWx(msg,SendMessageToWX.Req.WXSceneSession)){
							// Only a false result from sendMsgToWx is reported; a successful send
							// shows no toast here.
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(CustomUIActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
				
				// Same steps as the session handler, except the message goes to the timeline
				// scene.
				shareView.setOnWxFriendsClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareView.dismiss();
						
						WxApi wxAPI = new WxApi(getIntent().getExtras(),CustomUIActivity.this);
				        WXImageObject imageObj = new WXImageObject();
						imageObj.imageUrl = sharePicurl;
						WXMediaMessage msg = new WXMediaMessage(imageObj);
						msg.title = shareTitle;
						msg.description = shareDescrip;
												
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inSampleSize = 8;
						Bitmap thumb = BitmapFactory.decodeFile(ImageLoader.getInstance().getDiskCache().get(sharePicurl).toString(),opt);
						if (thumb != null) {
							byte[] thumbByte = G.compressToByteArray(thumb);
							thumb.recycle();
							msg.thumbData = thumbByte;
						}

						// 1：发送到朋友圈
						if(!wxAPI.sendMsgToWx(msg,SendMessageToWX.Req.WXSceneTimeline)){
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(CustomUIActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
			}
			// The popup is shown at the bottom of the view with id layout on every valid call,
			// including when the popup is reused.
			shareView.showAtLocation((View) findViewById(R.id.layout),Gravity.BOTTOM, 0, 0);

		}else{
			// A null item or author leaves the share fields unchanged and shows no popup.
			Toast.makeText(CustomUIActivity.this, "分享内容加载失败", Toast.LENGTH_SHORT).show();
    	}
	}	
}
