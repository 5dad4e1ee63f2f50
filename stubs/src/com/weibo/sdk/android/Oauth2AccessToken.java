// Stand-in for the Sina Weibo SDK's OAuth 2 access token.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String token;

	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
