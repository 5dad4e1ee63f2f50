// Stand-in for the Tencent Weibo SDK's post API (t/add, t/re_add, t/add_pic), sent to the stub server.
package com.tencent.weibo.api;

import java.util.Collections;

import org.apache.http.message.BasicNameValuePair;

import com.tencent.weibo.oauthv2.OAuthV2;

public class TAPI extends BasicAPI {
	public TAPI(String oauthVersion) {
		super(oauthVersion);
	}

	public String add(OAuthV2 oAuth, String format, String content, String clientip) throws Exception {
		return post("/tqq/t/add", oAuth, format, "content", content, "clientip", clientip);
	}

	public String reAdd(OAuthV2 oAuth, String format, String content, String clientip, String reid) throws Exception {
		return post("/tqq/t/re_add", oAuth, format, "content", content, "clientip", clientip, "reid", reid);
	}

	/** picpath: a local file, sent as the file part "pic", or an http URL, sent as the field "pic_url". */
	public String addPic(OAuthV2 oAuth, String format, String content, String clientip, String picpath) throws Exception {
		if (picpath.startsWith("http"))
			return post("/tqq/t/add_pic", oAuth, format, "content", content, "clientip", clientip, "pic_url", picpath);
		return requestAPI.httpPostWithFile(url("/tqq/t/add_pic"), query(oAuth, format, "content", content, "clientip", clientip),
				Collections.singletonList(new BasicNameValuePair("pic", picpath)));
	}
}
