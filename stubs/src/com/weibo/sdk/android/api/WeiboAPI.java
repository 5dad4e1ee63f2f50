// Stand-in for the Sina Weibo SDK's API base class: form posts to the stub server on a background thread.
package com.weibo.sdk.android.api;

import java.io.IOException;
import java.net.URLEncoder;

import com.tencent.weibo.utils.QHttpClient;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public abstract class WeiboAPI {
	protected Oauth2AccessToken accessToken;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/** fields: name, value, name, value… after access_token. */
	protected void request(final String path, final RequestListener listener, final String... fields) {
		new Thread() {
			@Override
			public void run() {
				try {
					StringBuilder q = new StringBuilder("access_token=" + URLEncoder.encode(accessToken.getToken(), "UTF-8"));
					for (int i = 0; i < fields.length; i += 2)
						q.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
					listener.onComplete(new QHttpClient().httpPost(System.getProperty("stubs.server", "http://127.0.0.1:8964") + path, q.toString()));
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}
}
