// Stand-in for the WeChat SDK's factory: a WeChat that records the last request and answers from Intent extras.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WXAPIFactory {
	public static BaseReq lastReq;

	/** handleIntent: "_wxapi_errcode" gives onResp, else "_wxapi_command_type" gives onReq of that type. */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				lastReq = req;
				return true;
			}

			public boolean sendResp(BaseResp resp) {
				return true;
			}

			public int getWXAppSupportAPI() {
				return 0x21020001;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				final Bundle b = intent.getExtras();
				if (b == null)
					return false;
				if (b.containsKey("_wxapi_errcode")) {
					BaseResp resp = new BaseResp() {
					};
					resp.errCode = b.getInt("_wxapi_errcode");
					handler.onResp(resp);
				} else if (b.containsKey("_wxapi_command_type")) {
					handler.onReq(new GetMessageFromWX.Req(b) {
						@Override
						public int getType() {
							return b.getInt("_wxapi_command_type");
						}
					});
				} else
					return false;
				return true;
			}
		};
	}
}
