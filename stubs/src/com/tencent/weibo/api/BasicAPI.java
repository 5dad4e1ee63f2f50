// Stand-in for the Tencent Weibo SDK's API base class: sends the calls as form posts to the stub server.
package com.tencent.weibo.api;

import java.io.IOException;
import java.net.URLEncoder;

import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.utils.QHttpClient;

public abstract class BasicAPI {
	protected QHttpClient requestAPI = new QHttpClient();

	public BasicAPI(String oauthVersion) {
	}

	protected String url(String path) {
		return System.getProperty("stubs.server", "http://127.0.0.1:8964") + path;
	}

	/** fields: name, value, name, value… after access_token, openid and format. */
	protected String query(OAuthV2 oAuth, String format, String... fields) throws IOException {
		StringBuilder q = new StringBuilder("access_token=" + URLEncoder.encode(oAuth.getAccessToken(), "UTF-8")
				+ "&openid=" + URLEncoder.encode(oAuth.getOpenid(), "UTF-8") + "&format=" + format);
		for (int i = 0; i < fields.length; i += 2)
			q.append('&').append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
		return q.toString();
	}

	protected String post(String path, OAuthV2 oAuth, String format, String... fields) throws IOException {
		return requestAPI.httpPost(url(path), query(oAuth, format, fields));
	}
}
