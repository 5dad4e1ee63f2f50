// Stand-in for the Tencent Weibo SDK's OAuth 2 token holder.
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

/**
 * Holds the access token, open id and expiry as strings.
 */
public class OAuthV2 implements Serializable {
	private String accessToken;
	private String openid;
	private String expiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}
}
