package com.lanvabex.demo.helper;

import com.tencent.weibo.api.FriendsAPI;
import com.tencent.weibo.oauthv2.OAuthV2;

/** Tencent Weibo fans and idols lists; install 1 for those who use the app, 2 for the others. */
public class MyTqqFriendsAPI extends FriendsAPI {
	public MyTqqFriendsAPI(String oauthVersion) {
		super(oauthVersion);
	}

	public String fanslistS(OAuthV2 oAuth, String format, String reqnum, String startindex, String install) throws Exception {
		return post("/tqq/friends/fanslist_s", oAuth, format, "reqnum", reqnum, "startindex", startindex, "install", install);
	}

	public String idollistS(OAuthV2 oAuth, String format, String reqnum, String startindex, String install) throws Exception {
		return post("/tqq/friends/idollist_s", oAuth, format, "reqnum", reqnum, "startindex", startindex, "install", install);
	}
}
