// Stand-in for the Sina Weibo SDK's friendships API (mutual friends).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class FriendshipsAPI extends WeiboAPI {
	public FriendshipsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * Sent as a form post to the stub server, not the Weibo API.
	 */
	public void bilateral(long uid, int count, int page, RequestListener listener) {
		request("/sina/friendships/friends/bilateral", listener, "uid", String.valueOf(uid), "count", String.valueOf(count), "page", String.valueOf(page));
	}
}
