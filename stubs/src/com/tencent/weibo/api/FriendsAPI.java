// Stand-in for the Tencent Weibo SDK's friends API: only the base that MyTqqFriendsAPI extends.
package com.tencent.weibo.api;

public class FriendsAPI extends BasicAPI {
	public FriendsAPI(String oauthVersion) {
		super(oauthVersion);
	}
}
