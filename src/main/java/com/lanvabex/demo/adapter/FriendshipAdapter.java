/*
 * Shows a list of users, each held as a JSON object in mList, as rows with a nickname, a level, a
 * photo and, when mIsMine is true, a follow toggle button. Each toggle's click listener keeps its
 * own isJia flag, passes it to friendShipBtnClick and stores the flag that method returns, so a
 * row alternates between following and unfollowing. Following starts FollowUserTask at once, while
 * unfollowing first asks for confirmation in an AlertDialog. SnsModel supplies each button's
 * starting state through isMyFollows, and updateFollows is called after each request is started.
 * addData appends rows and setData replaces the list, and both redraw the list.
 */
package com.lanvabex.demo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvabex.R;
import com.lanvabex.demo.ent.SnsModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.task.FollowUserTask;
import com.lanvabex.demo.task.UnfollowUserTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendshipAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Each element is expected to be an object with "id", "nickname", "photo" and "lv" keys, which
	 * getView and getItemId read.
	 */
	private JSONArray mList;
	private SnsModel mSnsModel;
	private int mItemLayout;
	/**
	 * When false, getView hides the follow button on every row.
	 */
	private boolean mIsMine;
	
	public FriendshipAdapter( Context ctx,JSONArray list,boolean isMine ){
		mContext=ctx;
		mList=list;
		mSnsModel = new SnsModel(ctx);
		mIsMine=isMine;
		Log.d("mIsMine", mIsMine+"");
		
	}
	
	/**
	 * An itemLayout of 0 keeps the default friendshipitem layout, because getView only uses
	 * mItemLayout when it is nonzero.
	 */
	public FriendshipAdapter( Context ctx,JSONArray list,boolean isMine,int itemLayout ){
		this(ctx,list,isMine);
		mItemLayout=itemLayout;
	}

	
	
	@Override
	public int getCount() {
		return mList.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Returns the row's "id" field, or 0 when the element is not an object or has no such key,
	 * because the exception is caught.
	 */
	@Override
	public long getItemId(int position) {
		long id=0;
		try {
			id=mList.getJSONObject(position).getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout;
		// A new row is inflated on every call and convertView is not read, so the listeners set
		// below belong only to the returned row.
		if(mItemLayout!=0){
			layout = LayoutInflater.from(mContext).inflate(mItemLayout, null, false);
		}else{
			layout = LayoutInflater.from(mContext).inflate(R.layout.friendshipitem, null, false);
		}
		// A missing key stops binding at that point, and the partly filled layout is still
		// returned.
		try {
			JSONObject user = mList.getJSONObject(position);
			TextView nicknameView =(TextView)layout.findViewById(R.id.nicknameView);
			TextView levelView =(TextView)layout.findViewById(R.id.levelView);
			ImageView photoView =(ImageView)layout.findViewById(R.id.photoView);
			final Button friendshipBtn=(Button)layout.findViewById(R.id.friendshipBtn);
			nicknameView.setText(user.getString("nickname"));
			ImageLoader.getInstance().displayImage(user.getString("photo"), photoView); 
			
			
			// The user id is stored as an Integer tag, and friendShipBtnClick turns it back into a
			// String for the follow tasks.
			friendshipBtn.setTag(user.getInt("id"));
			levelView.setText(user.getInt("lv")+"");
			
			
			if(!mIsMine){
				friendshipBtn.setVisibility(View.GONE);
			}else{
				if(mSnsModel.isMyFollows(user.getInt("id"))){
					friendshipBtn.setBackgroundResource(R.drawable.ico_quxiao);
					friendshipBtn.setOnClickListener(new View.OnClickListener() {
						// Starts false because this user is already followed, so the first click
						// takes the unfollow branch.
						private boolean isJia=false;
						
						@Override
						public void onClick(View v) {
							isJia=friendShipBtnClick(v,isJia);
						}
					});
				}else{
					friendshipBtn.setBackgroundResource(R.drawable.ico_jia);
					friendshipBtn.setOnClickListener(new View.OnClickListener() {
						// Starts true because this user is not followed, so the first click
						// follows at once.
						private boolean isJia=true;
						
						@Override
						public void onClick(View v) {
							isJia=friendShipBtnClick(v,isJia);
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return layout;
	}

	/**
	 * Returns the flag the listener should use for its next click; the unfollow branch returns
	 * true as soon as the dialog is shown, before the user answers.
	 */
	private boolean friendShipBtnClick(View v,boolean isJia){
		final Button btn = (Button)v;
		if(isJia){
			btn.setBackgroundResource(R.drawable.ico_quxiao);
			isJia=false;
			Usermain user = Usermain.getInstance(mContext);
			String uid = String.valueOf(btn.getTag());
			String userid = String.valueOf(user.getId());
			// The task parameters are, in order, the target user's id, the logged-in user's id and
			// that user's login hash.
			new FollowUserTask().execute(uid,userid,user.getLoginhash());
			mSnsModel.updateFollows();
		}else{
			// The icon flips before the dialog opens, and the negative button puts ico_quxiao
			// back and rebuilds the rows, so the button's listener is again the followed one.
			btn.setBackgroundResource(R.drawable.ico_jia);
			isJia=true;
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			//通知对话框
			builder.setMessage("确定取消关注？");
			builder.setTitle("提示");
			builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					Usermain user = Usermain.getInstance(mContext);
					String uid = String.valueOf(btn.getTag());
					String userid = String.valueOf(user.getId());
					new UnfollowUserTask().execute(uid,userid,user.getLoginhash());
					mSnsModel.updateFollows();
				}
			});
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					btn.setBackgroundResource(R.drawable.ico_quxiao);
					notifyDataSetChanged();
				}
			});
			AlertDialog confirmDialog = builder.create();
			// A touch outside the dialog does not close it, so the positive or negative handler
			// normally decides what happens.
			confirmDialog.setCanceledOnTouchOutside(false);
			confirmDialog.show();
		}
		return isJia;
	}


	public JSONArray getData() {
		return mList;
	}

	/**
	 * Appends the elements one by one in order, skips any element that throws, and calls
	 * notifyDataSetChanged once at the end.
	 */
	public void addData(JSONArray data) {

		for(int i=0;i<data.length();i++){
			try {
				mList.put(data.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		this.notifyDataSetChanged();
		
	}
	
	public void setData(JSONArray data){
		mList=data;
		this.notifyDataSetChanged();
	}
}
