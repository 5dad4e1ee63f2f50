// Stand-in for the Sina Weibo SDK's statuses API (posting a status).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI extends WeiboAPI {
	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		request("/sina/statuses/update", listener, "status", content, "lat", lat, "long", lon);
	}
}
