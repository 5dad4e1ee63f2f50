/*
 * Sends requests to a remote JSON API and returns each raw response body as a string, leaving
 * parsing to the caller. Each endpoint method puts its own parameters into a "data" object and the
 * caller's uid and loginhash into an "attach" object. It then calls the public api(port, data,
 * attach) overload, which wraps both under "port", "data" and "attach" and serializes the
 * envelope. The private overloads URL-encode that JSON into a single form field, json=..., and
 * post it through the one shared client, adding file parts only when asked. Encoding, JSON and
 * network failures all reach the caller as thrown exceptions.
 */
package com.lanvabex.demo.helper;

import android.util.Log;

import com.tencent.weibo.utils.QHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class APIHelper
{
	/**
	 * One client instance is created with the helper and reused by every request this helper
	 * sends, with or without files.
	 */
	private QHttpClient client=new QHttpClient();
	/**
	 * The three login methods build the same auth/login request and differ only in the "type"
	 * value in data (0 here, 1 and 2 in the next two). The caller passes userinfo as an already
	 * serialized string, which is stored as a JSON string value rather than a nested object.
	 */
	public String tqqLogin(String userinfo,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("type", 0);
		data.put("userinfo", userinfo);
		JSONObject attach=new JSONObject();
		attach.put("uid",uid);
		attach.put("loginhash",loginhash);
		return api("auth/login",data,attach);
	}
	public String weiboLogin(String userinfo,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("type", 1);
		data.put("userinfo", userinfo);
		JSONObject attach=new JSONObject();
		attach.put("uid",uid);
		attach.put("loginhash",loginhash);
		return api("auth/login",data,attach);
	}

	/**
	 * Same envelope as tqqLogin, with type 2.
	 */
	public String qqLogin(String userinfo,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("type", 2);
		data.put("userinfo", userinfo);
		JSONObject attach=new JSONObject();
		attach.put("uid",uid);
		attach.put("loginhash",loginhash);
		return api("auth/login",data,attach);
	}
	
	/**
	 * Paged listing: the direct argument is sent under the key "direction", and timestamp goes
	 * alongside offset and limit. The server decides how these combine; this method only forwards
	 * them.
	 */
	public String findall(int offset,int limit,int direct,int timestamp,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
			{
		JSONObject data=new JSONObject();
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		data.put("timestamp", timestamp);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		return api("find/all", data, attach);
			}
	public String manhuainfo(int tid,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("tid", tid);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("detail/info", data, attach);
	}
	/**
	 * Same paging fields as findall, with no timestamp, scoped to one item by tid.
	 */
	public String commentlist(int tid,int offset,int limit,int direct,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		data.put("tid", tid);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("detail/commentlist", data, attach);
	}
	/**
	 * Builds one detail/comment request, sent either as a plain form post or as a post with an
	 * attached file. The duration argument is sent under "last" and isSync under "sync". The
	 * content is sent whether or not a file is attached.
	 */
	public String commentat(int tid,int pid,int type,String filepath, int duration, String content,int uid,String loginhash,int isSync)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("tid", tid);
		data.put("pid", pid);
		data.put("type", type);
		// The "filename" value is fixed as "comment", the same name the file part is given below,
		// so the two always agree.
		data.put("filename", "comment");
		data.put("last", duration);
		data.put("content", content);
		data.put("sync", isSync);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		String json=null;
		// A null filepath selects the plain post. Any non-null path, even an empty one, takes the
		// file-upload path, with the path string handed to the client as the value of the
		// "comment" part.
		if(filepath!=null)
		{
			List<NameValuePair> files=new ArrayList<NameValuePair>();
			files.add(new BasicNameValuePair("comment", filepath));
			Log.d("withfiles","comment");
			json=api("detail/comment", data, attach,files);
		}else
		{
			json=api("detail/comment", data, attach);
		}
		
		return json;
	}
	/**
	 * Sends tid, type and the sync flag to detail/attitude. The type value is forwarded unchanged.
	 */
	public String showattitude(int tid,int type,int uid,String loginhash,int isSync)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("tid", tid);
		data.put("type", type);
		data.put("sync", isSync);
		
		JSONObject attach=new JSONObject();
		attach.put("uid",uid);
		attach.put("loginhash",loginhash);
		
		return api("detail/attitude", data, attach);
	}
	
	public String unlike(int tid,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("tid", tid);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		return api("detail/unlike", data, attach);
	}
	
	public String zhutirec(int limit,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("limit",limit);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("zhuti/rec",data, attach);
	}
	
	public String zhutilist(int offset,int limit,int direct,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("zhuti/normal",data, attach);
	}
	
	
	public String zhutiinfo(int id,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("id", id);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("zhuti/info",data, attach);
	}
	
	
	public String zhutimanhualist(int id,int offset,int limit,int direction,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("id", id);
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direction);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("zhuti/manhualist",data, attach);
	}
	
	
	
	
	/**
	 * Here fuid is a long, while the other user methods take an int. The key "uid" appears twice
	 * in the envelope: in data it names the user being looked up, and in attach it names the
	 * caller.
	 */
	public String userinfo(long fuid,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("uid", fuid);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/info",data, attach);
	}
	/**
	 * userdt, usercomic, userlike, userfollows, userfans and userboards send identical data
	 * (target uid, offset, limit, direction) and differ only in the endpoint path.
	 */
	public String userdt(int fuid,int offset,int limit,int direct,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("uid", fuid);
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/dt",data, attach);
	}
	
	public String usercomic(int fuid,int offset,int limit,int direct,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("uid", fuid);
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/comic",data, attach);
	}
	
	public String userlike(int fuid,int offset,int limit,int direct,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("uid", fuid);
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/likeComic",data, attach);
	}
	public String userfollows(int fuid,int offset,int limit,int direct,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("uid", fuid);
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/follows",data, attach);
	}
	public String userfans(int fuid,int offset,int limit,int direct,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("uid", fuid);
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/fans",data, attach);
	}
	public String userboards(int fuid,int offset,int limit,int direct,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("uid", fuid);
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/boards",data, attach);
	}
	
	/**
	 * The caller builds the data object itself, and it is placed in the envelope as given. Its
	 * fields are serialized when the request is sent, so a null data argument is stored under
	 * "data" as null.
	 */
	public String userupdateinfo(JSONObject data,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/updateInfo",data, attach);
	}

	/**
	 * Sends an external id string with its type, both chosen by the caller, to user/getUid.
	 */
	public String usergetuid(int type,String id,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("type", type);
		data.put("id", id);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/getUid",data, attach);
	}
	/**
	 * Same data as the user list methods, sent to board/defaultBoard. boardpiclist below adds a
	 * cid field and targets board/picList.
	 */
	public String defaultpiclist(int fuid,int offset,int limit,int direct,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("uid", fuid);
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("board/defaultBoard",data, attach);
	}
	
	public String boardpiclist(int fuid,int cid,int offset,int limit,int direct,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("uid", fuid);
		data.put("cid", cid);
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("board/picList",data, attach);
	}

	public String usersearch(String keyword,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("keyword", keyword);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/search",data, attach);
	}
	
	/**
	 * Sends an empty data object, so the serialized envelope carries "data":{} and only attach
	 * identifies the request.
	 */
	public String userrec(int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/rec",data, attach);
	}
	
	/**
	 * Like the other paged calls, plus a type field and a "datetime" field taken from the datetime
	 * argument.
	 */
	public String usermsg(int type,int offset,int limit,int direct,int datetime,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
			{
		JSONObject data=new JSONObject();
		data.put("type", type);
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction", direct);
		data.put("datetime",datetime);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/msg",data, attach);
			}
	
	/**
	 * The timestamp argument is sent under "datetime", the same key usermsg uses, to
	 * user/msgcount.
	 */
	public String usermsgnum(int timestamp,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
			{
		JSONObject data=new JSONObject();
		data.put("datetime",timestamp);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/msgcount",data, attach);
			}
	
	/**
	 * follow and unfollow send only the target user id, under data "uid", and differ only in the
	 * endpoint path.
	 */
	public String follow(int fuid,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("uid", fuid);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/follow",data, attach);
	}
	
	public String unfollow(int fuid,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("uid", fuid);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("user/unfollow",data, attach);
	}
	
	/**
	 * Paged request with offset, limit and direction to jingxuan/downlist.
	 */
	public String arclist(int offset,int limit,int direct,int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		data.put("offset", offset);
		data.put("limit", limit);
		data.put("direction",direct);
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("jingxuan/downlist",data, attach);
	}
	
	/**
	 * rankscore, rankexp and rankflowers each send an empty data object and differ only in the
	 * rank/ path suffix.
	 */
	public String rankscore(int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("rank/score",data, attach);
	}
	
	
	public String rankexp(int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("rank/exp",data, attach);
	}
	
	public String rankflowers(int uid,String loginhash)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject data=new JSONObject();
		
		JSONObject attach=new JSONObject();
		attach.put("uid", uid);
		attach.put("loginhash", loginhash);
		
		return api("rank/flowers",data, attach);
	}
	
	/**
	 * The public entry point for uploads. It builds the same envelope as the three-argument
	 * overload but hands the files list to the private multipart sender.
	 */
	public String api(String port,JSONObject data,JSONObject attach,List<NameValuePair> files)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject json=new JSONObject();
		json.put("port",port);
		json.put("data", data);
		json.put("attach",attach);
		return api(json.toString(),files);
	}
	/**
	 * Wraps the endpoint path, data and attach into one JSON object and sends its string form.
	 * Every endpoint method in this class that has no file reaches the network through here.
	 */
	public String api(String port,JSONObject data,JSONObject attach)
			throws UnsupportedEncodingException,Exception
	{
		JSONObject json=new JSONObject();
		json.put("port",port);
		json.put("data", data);
		json.put("attach",attach);
		return api(json.toString());
	}
	/**
	 * The target URL is read from the "lanvabex.api" system property on every call, so changing
	 * the property affects later requests. The whole envelope is URL-encoded as UTF-8: for
	 * example, the path user/rec becomes user%2Frec and each quote becomes %22, so the body holds
	 * one field named json.
	 */
	private String api(String json)
			throws UnsupportedEncodingException,Exception
	{
		return client.httpPost(
				System.getProperty("lanvabex.api", "https://www.comics-app.example/api"), 
				"json="+URLEncoder.encode(json, "utf-8"));
	}
	/**
	 * Uses the same URL lookup and the same json= encoding as the single-argument overload, and
	 * passes the files list through to the client's file-upload post.
	 */
	private String api(String json,List<NameValuePair> files)
			throws UnsupportedEncodingException,Exception
	{
		return client.httpPostWithFile(System.getProperty("lanvabex.api", "https://www.comics-app.example/api"),"json="+URLEncoder.encode(json, "utf-8"),files);
	}
}
