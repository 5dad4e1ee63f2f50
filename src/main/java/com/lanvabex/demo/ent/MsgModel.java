package com.lanvabex.demo.ent;

import android.content.Context;

import com.lanvabex.demo.adapter.MsgListAdapter;

public class MsgModel extends ASpModel{

	public static final String LAST_REFRESH_TIME = "com.lanvabex.msg.lastrefreshtime";
	/**
	 * Per-type counters append the type number, e.g. "come.mhj.msg.unreadmsg1011" for comments.
	 */
	public static final String UNREAD_MSG = "come.mhj.msg.unreadmsg";
	public MsgModel(Context ctx) {
		super(ctx);
	}

	@Override
	protected String getSpNameSpace() {
		return "com.lanvabex.msg";
	}
	
	public void setLastRefresh(int timestamp){
		mSp.edit().putInt(LAST_REFRESH_TIME, timestamp).commit();
	}
	
	public int getLastRefresh(){
		return mSp.getInt(LAST_REFRESH_TIME, 0);
	}
	
	public void setUnreadMsgNum(int type,int num){
		mSp.edit().putInt(UNREAD_MSG+type,num).commit();
	}
	
	public void setUnreadMsgNum(int num){
		mSp.edit().putInt(UNREAD_MSG,num).commit();
	}
	
	public int getUnreadMsgNum(int type){
		return mSp.getInt(UNREAD_MSG+type, 0);
	}
	
	/**
	 * Sums only the four per-type counters. JOIN, FLOWER and the bare key written by
	 * setUnreadMsgNum(int) are not included.
	 */
	public int getUnreadMsgNum(){
		return getUnreadMsgNum(MsgListAdapter.MSG_TYPE_COMMENT)+
			getUnreadMsgNum(MsgListAdapter.MSG_TYPE_FOLLOW)+
			getUnreadMsgNum(MsgListAdapter.MSG_TYPE_LIKE)+
			getUnreadMsgNum(MsgListAdapter.MSG_TYPE_SYS);
	}
	
	public void clearUnreadMsg(int type){
		// Type 0 clears all four per-type counters.
		if(type==0) clearUnreadMsg();
		else setUnreadMsgNum(type,0);
	}
	
	public void clearUnreadMsg(){
		setUnreadMsgNum(MsgListAdapter.MSG_TYPE_COMMENT,0);
		setUnreadMsgNum(MsgListAdapter.MSG_TYPE_FOLLOW,0);
		setUnreadMsgNum(MsgListAdapter.MSG_TYPE_LIKE,0);
		setUnreadMsgNum(MsgListAdapter.MSG_TYPE_SYS,0);
	}
	
}
