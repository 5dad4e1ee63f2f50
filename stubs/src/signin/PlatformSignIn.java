// Stand-in for the Tencent Weibo, Sina Weibo and QQ sign-in SDKs, sign-in services that can't be had here:
// it grants this machine's account on the platform at once.
package signin;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformSignIn {
	private static final String[] IDS = { "local_tqq", "9000001", "local_qq" };
	private static final String[] NAMES = { "本机腾讯用户", "本机新浪用户", "本机QQ用户" };

	/** platform: 1 Tencent Weibo, 2 Sina Weibo, 3 QQ. The account: id, nickname, photo, token, expires. */
	public static JSONObject signIn(int platform) throws JSONException {
		String id = IDS[platform - 1];
		return new JSONObject().put("id", id).put("nickname", NAMES[platform - 1])
				.put("photo", System.getProperty("stubs.server", "http://127.0.0.1:8964") + "/pic/" + id + ".png")
				.put("token", id + "_token").put("expires", 7776000);
	}
}
