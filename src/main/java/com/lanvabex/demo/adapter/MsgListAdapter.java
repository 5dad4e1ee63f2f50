package com.lanvabex.demo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvabex.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Adapter for a JSON message list. mMsgs is the array on screen: either mData (all messages) or
 * one of the per-type arrays built by initTypeMsg.
 */
public class MsgListAdapter extends BaseAdapter{

	private Context mContext;
	private JSONArray mData;
	private int mType;
	private JSONArray mMsgs;
	private JSONArray mSysData;
	private JSONArray mCommentData;
	private JSONArray mLikeData;
	private JSONArray mFollowData;
	/**
	 * Top-level types match a message's "type" field. SYS_REC, SYS_WELCOME and COMMENT_REPLY match
	 * the "type" inside the parsed content JSON, so their overlapping values never clash with
	 * these.
	 */
	public static final int MSG_TYPE_SYS = 1001;
	public static final int MSG_TYPE_COMMENT = 1011;
	public static final int MSG_TYPE_LIKE = 1012;
	public static final int MSG_TYPE_FLOWER = 1013;
	public static final int MSG_TYPE_FOLLOW = 1021;
	public static final int MSG_TYPE_JOIN = 1022;
	public static final int MSG_TYPE_SYS_REC = 1;
	public static final int MSG_TYPE_SYS_WELCOME = 2;
	public static final int MSG_TYPE_COMMENT_REPLY = 1;
	
	public MsgListAdapter(Context ctx,JSONArray data){
		super();
		mContext = ctx;
		mData = data;
		mMsgs = mData;
		mType = 0;
		initTypeMsg(mData);
	}
	
	/**
	 * Rebuilds every per-type array from scratch. Flower and like messages share one array. JOIN
	 * and unknown types land in no array, so they appear only in the full list. An element that
	 * fails to parse is skipped and the loop goes on.
	 */
	private void initTypeMsg(JSONArray data){
		mSysData = new JSONArray();
		mCommentData = new JSONArray();
		mLikeData = new JSONArray();
		mFollowData = new JSONArray();
		for(int i=0;i<data.length();i++){
			try{
				JSONObject msg = data.getJSONObject(i);
				switch(msg.getInt("type")){
				case MSG_TYPE_COMMENT:
					mCommentData.put(msg);
					break;
				case MSG_TYPE_SYS:
					mSysData.put(msg);
					break;
				case MSG_TYPE_FOLLOW:
					mFollowData.put(msg);
					break;
				case MSG_TYPE_FLOWER:
				case MSG_TYPE_LIKE:
					mLikeData.put(msg);
					break;
				}
				
				
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int getCount() {
		// Counts whichever array setType or setData last selected.
		return mMsgs.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		long id = 0;
		try{
			// Uses the message "id" as the row id, or 0 when it cannot be read.
			id = mMsgs.getJSONObject(pos).getLong("id");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return id;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		if(v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.msglist_item, null);
		ImageView photoView = (ImageView) v.findViewById(R.id.photoView);
		TextView nicknameView = (TextView) v.findViewById(R.id.nicknameView);
		TextView titleView = (TextView) v.findViewById(R.id.titleView);
		TextView datetimeView = (TextView) v.findViewById(R.id.datetimeView);
		try{
			JSONObject msg = mMsgs.getJSONObject(pos);
			int msgtype = msg.getInt("type");
			Log.d("type",msgtype+"");
			long datetime = msg.getLong("datetime");
			// datetime is in seconds and Date takes milliseconds, e.g. 1400000000 becomes
			// 1400000000000.
			datetimeView.setText((new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(new Date(datetime*1000)));
			String content = msg.getString("content");
			Log.d("content",content);
			JSONObject contentJson = new JSONObject(content);
			// optString gives "" for a missing key, so a missing or empty photo both fall back to
			// the icon. The empty uri also drops the photo, or its load, of the row's earlier message.
			if("".equals(contentJson.optString("photo"))) {
				ImageLoader.getInstance().displayImage(null, photoView);
				photoView.setBackgroundResource(R.drawable.icon);
			} else
				ImageLoader.getInstance().displayImage(contentJson.getString("photo"), photoView);
			if("".equals(contentJson.optString("nickname")))
				nicknameView.setText("漫画君");
			else
				nicknameView.setText(contentJson.getString("nickname"));
			SpannableStringBuilder styled;
			// titleView is set in the branches below. Other types, and system messages with other
			// subtypes, show no title rather than the text the reused row already held.
			titleView.setText("");
			switch(msgtype){
			case MSG_TYPE_COMMENT:
				{
					String ptitle = contentJson.getString("ptitle");
					// The nested content "type" separates a reply to a comment from a new comment.
					if(contentJson.optInt("type") == MSG_TYPE_COMMENT_REPLY){
						String str = "回复了你在作品“";
						styled = new SpannableStringBuilder(str);
						styled.append(ptitle);
						// The span covers only ptitle: "回复了你在作品“" is 8 chars, so a 2-char title is
						// coloured over [8,10). EXCLUSIVE_EXCLUSIVE keeps the closing text
						// appended next from taking the colour.
						styled.setSpan(new ForegroundColorSpan(Color.rgb(0x33, 0x33, 0x33)), str.length(), str.length()+ptitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						styled.append("”的评论");
					} else {						
						String str = "评论了你的作品“";
						styled = new SpannableStringBuilder(str);
						styled.append(ptitle);
						styled.setSpan(new ForegroundColorSpan(Color.rgb(0x33, 0x33, 0x33)), str.length(), str.length()+ptitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						styled.append("”");
					}
					titleView.setText(styled);
				}
				break;
			case MSG_TYPE_FOLLOW:
				titleView.setText("关注了你");
				break;
			case MSG_TYPE_JOIN:
				titleView.setText("加入了漫画君");
				break;
			case MSG_TYPE_LIKE:
				{
					String ptitle = contentJson.getString("ptitle");
					String str = "喜欢了你的作品“";
					styled = new SpannableStringBuilder(str);
					styled.append(ptitle);
					styled.setSpan(new ForegroundColorSpan(Color.rgb(0x33, 0x33, 0x33)), str.length(), str.length()+ptitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styled.append("”");
					titleView.setText(styled);
				}
				break;
			case MSG_TYPE_FLOWER:
				{
					String ptitle = contentJson.getString("ptitle");
					String str = "送鲜花给你的作品“";
					styled = new SpannableStringBuilder(str);
					styled.append(ptitle);
					styled.setSpan(new ForegroundColorSpan(Color.rgb(0x33, 0x33, 0x33)), str.length(), str.length()+ptitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styled.append("”");
					titleView.setText(styled);
				}
				break;
			case MSG_TYPE_SYS:
				Log.d("系统消息",content);
				if(contentJson.optInt("type") == MSG_TYPE_SYS_REC){
					String str = "推荐了你作品“";
					String ptitle = contentJson.getString("ptitle");
					styled = new SpannableStringBuilder(str);
					styled.append(ptitle);
					styled.setSpan(new ForegroundColorSpan(Color.rgb(0x33, 0x33, 0x33)), str.length(), str.length()+ptitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styled.append("”");
					titleView.setText(styled);
				} else if (contentJson.optInt("type") == MSG_TYPE_SYS_WELCOME) {
					titleView.setText("欢迎来到漫画君~");
				}
				break;
			}
			
		} catch(JSONException e){
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Returns null when pos is out of range or the element is not an object.
	 */
	public JSONObject getMsg(int pos){
		JSONObject msg = null;
		try{
			msg = mMsgs.getJSONObject(pos);			
		}catch(JSONException e){
			e.printStackTrace();
		}
		return msg;
	}
	
	/**
	 * Parses the message's "content" string. Returns null when the message or its content cannot
	 * be read. A content value that is not an object fails the cast with ClassCastException.
	 */
	public JSONObject getMsgContent(int pos){
		JSONObject msg = getMsg(pos);
		if(msg!=null){
			try{
				JSONTokener tokener = new JSONTokener(msg.getString("content"));
				return (JSONObject) tokener.nextValue();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return null;
	}
			
	/**
	 * Appends to mData and rebuilds the per-type arrays from it, so that each type, the one on
	 * screen included, gets only the new messages of its own type.
	 */
	public void addData(JSONArray data){
		if(mMsgs == null)
			mMsgs = new JSONArray();
		for(int i=0;i<data.length();i++){
			try {
				mData.put(data.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initTypeMsg(mData);
		// Points mMsgs at the rebuilt array of mType and redraws.
		setType(mType);
	}
	
	/**
	 * Always goes back to the full list and rebuilds the per-type arrays, but mType keeps its old
	 * value.
	 */
	public void setData(JSONArray data){
		mData = data;
		mMsgs = mData;
		initTypeMsg(data);
		notifyDataSetChanged();
	}
	
	/**
	 * Only these four types switch the array. Any other value, 0 included, updates mType but
	 * leaves mMsgs as it was.
	 */
	public void setType(int type){
		mType = type;
		switch(mType){
		case MSG_TYPE_COMMENT:
			mMsgs = mCommentData;
			break;
		case MSG_TYPE_FOLLOW:
			mMsgs = mFollowData;
			break;
		case MSG_TYPE_LIKE:
			mMsgs = mLikeData;
			break;
		case MSG_TYPE_SYS:
			mMsgs = mSysData;
			break;
		}
		notifyDataSetChanged();
	}
	
	public int getType(){
		return mType;
	}
	
	public JSONArray getData(){
		return mData;
	}
	
	
}
