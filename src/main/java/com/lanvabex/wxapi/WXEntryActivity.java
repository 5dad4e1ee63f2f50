/*
 * Reacts to WeChat SDK callbacks: onCreate hands the launching intent to the WxApi helper with
 * this activity as event handler, onReq opens a screen and onResp shows a share-result toast, and
 * both callbacks then finish the activity.
 */
package com.lanvabex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lanvabex.demo.act.LaunchAct;
import com.lanvabex.demo.act.MainAct;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.helper.WxApi;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	
	    Log.d("WxEntry", "onCreate");
		// The helper receives the intent extras and this activity before handleIntent is called on
		// it.
		WxApi wxapi = new WxApi(getIntent().getExtras(), WXEntryActivity.this);
		wxapi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	    
	    Log.d("WxEntry", "onReq");
	      
	    // Only a default branch exists, so every request type takes this path.
	    switch (req.getType()) {
	    default:
	        Usermain user = Usermain.getInstance(WXEntryActivity.this);
			
	    	// When getInstance returns null, the launch screen opens instead of the main one.
	    	if (user != null) {
	    	    Intent intent = new Intent (WXEntryActivity.this, MainAct.class);		    	 
				startActivity(intent);  
			}
			else {
			    Intent intent = new Intent(WXEntryActivity.this, LaunchAct.class);				
			    startActivity(intent);  
			}
	        finish();
	    }
	}
	
	@Override
	public void onResp(BaseResp resp) {
	    
	    Log.d("WxEntry", "onResp");
		
		// Codes other than the three named ones get the generic failure toast.
		switch(resp.errCode){
		case BaseResp.ErrCode.ERR_OK:
			Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
			
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this, "分享失败，取消分享", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Toast.makeText(this, "分享失败，授权错误", Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();			
			break;
		}
		
		// Runs after every branch, whatever the result.
		finish();
	}
}
