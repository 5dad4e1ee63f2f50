package com.lanvabex.demo.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.adapter.MsgListAdapter;
import com.lanvabex.demo.ent.MsgModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.task.BaseAPITask;
import com.lanvabex.demo.task.GetUserMsgTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.view.LoadMoreListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MsgAct1 extends CustomUIActivity{
	
	
	private LoadMoreListView mMsgListView;
	private MsgListAdapter mMsgListAdapter;
	
	private MsgModel 		mMsgModel;						// 消息模型
	private GetUserMsgTask	mGetUserMsgTask;				// 获取用户消息
	private Usermain 		mUser;							// 当前用户
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_msg);
		initActionBar();
		
		mUser = Usermain.getInstance( getApplicationContext() );
		
		mMsgModel = new MsgModel( getApplicationContext() );
		mMsgListView.setOnLoadMoreListener( new LoadMoreListView.OnLoadMoreListener() {
			public void loadmore() {
			
				if( mGetUserMsgTask != null )
				{
					mGetUserMsgTask.cancel(true);
				}
				
				mGetUserMsgTask = new GetUserMsgTask();
				mGetUserMsgTask.setHandler(mGetUserMsgHandler);
				
				if( mMsgListAdapter.getCount() == 0 )
				{ // first load
					mGetUserMsgTask.execute( 
							mMsgListAdapter.getType(),
							0,
							10, 		//  条数
							0,
							(int)(System.currentTimeMillis() / 1000), 			// 时间戳
							mUser.getId(),   mUser.getLoginhash());
				}else
				{	
					//加载更多
					int offset = (int)mMsgListAdapter.getItemId( mMsgListAdapter.getCount() - 1 );
					mGetUserMsgTask.execute( 
							mMsgListAdapter.getType(),
							offset,
							10, 		//  条数
							2,
							(int)(System.currentTimeMillis() / 1000), 			// 时间戳
							mUser.getId(),   mUser.getLoginhash());
				}  
			}
		});
		
		mMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int pos,
					long id) {
				JSONObject msg = mMsgListAdapter.getMsg(pos);
				if( msg != null )
				{
					try {
						//处理连接
						String content = msg.getString("content");
						JSONTokener tokener = new JSONTokener(content);
						JSONObject info = (JSONObject) tokener.nextValue();
						int type = msg.getInt("type");
						if( type == MsgListAdapter.MSG_TYPE_COMMENT || type == MsgListAdapter.MSG_TYPE_LIKE )
						{
							Intent intent = new Intent( MsgAct1.this, ManhuaViewAct.class  );
							intent.putExtra(ManhuaViewAct.EXTRA_KEY_MANHUAID, info.getInt("picid") );
							startActivity( intent );
						
						}else if( msg.getInt("type") == MsgListAdapter.MSG_TYPE_FOLLOW)
						{ //关注
							Intent intent = new Intent( MsgAct1.this, HomeAct.class  );
							intent.putExtra(HomeAct.EXTRA_KEY_UID,   info.getInt("follower")  );
							startActivity( intent );
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		mMsgListAdapter = new MsgListAdapter(getApplicationContext(), new JSONArray());
		
		mGetUserMsgTask = new GetUserMsgTask();
		mGetUserMsgTask.setOnTaskResultListener( new OnTaskResultListener() {
			public void success(JSONObject ret) {
				try {
					JSONArray data = ret.getJSONArray("data");
					mMsgListAdapter.setData( data );
					mMsgListView.setAdapter( mMsgListAdapter );
					mMsgListAdapter.setType( MsgListAdapter.MSG_TYPE_FOLLOW );
					mMsgModel.setLastRefresh( (int)(System.currentTimeMillis()/1000) );
					if( mMsgListAdapter.getCount() == 0 )
					{
						mMsgListView.displayFootView(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			public void fail(String info) {
				Toast.makeText(getApplicationContext(), "加载消息失败，请检查网络连接", Toast.LENGTH_SHORT).show();
			}
			public void after(String res, IBaseAPITask that) {}
		});
		mGetUserMsgTask.execute( 
				0,
				0,
				10, 		//  条数
				0,
				(int)(System.currentTimeMillis() / 1000), 			// 时间戳
				mUser.getId(),   mUser.getLoginhash());
	
		RadioGroup msgTabs = (RadioGroup) getTitleCenter().findViewById( R.id.msg_tabs );
		msgTabs.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mMsgListView.displayFootView(true);
				switch( checkedId )
				{
				case R.id.tab_msginfo1:
					mMsgListAdapter.setType( MsgListAdapter.MSG_TYPE_FOLLOW );  //已关注
					break;
				case R.id.tab_msginfo2:
					mMsgListAdapter.setType( MsgListAdapter.MSG_TYPE_COMMENT );  // 评论
					break;
				case R.id.tab_msginfo3:
					mMsgListAdapter.setType( MsgListAdapter.MSG_TYPE_LIKE );	 // 喜欢 漫画
					break;
				case R.id.tab_msginfo4:
					mMsgListAdapter.setType( MsgListAdapter.MSG_TYPE_SYS );			// 系统消息
					break;
				}
				
				if( mMsgListAdapter.getCount() == 0 )
				{
					mMsgListView.displayFootView(false);
				}
			}
		} );
	}
	
	private Handler mGetUserMsgHandler = new Handler(){
		public void handleMessage(Message msg) {
			if( msg.what == BaseAPITask.WHAT_ON_SUCCESS )
			{
					try {
						JSONArray data = ((JSONObject)msg.obj).getJSONArray("data");
						JSONArray old = mMsgListAdapter.getData();
						for( int i=0;i<data.length();i++)
						{
							old.put( data.get(i) );
						}
						mMsgListAdapter.setData(old);
						mMsgListAdapter.setType( mMsgListAdapter.getType() );
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}else{
				Toast.makeText(getApplicationContext(), "获取更多消息列表失败", Toast.LENGTH_SHORT).show();
			}
			mMsgListView.finishFootView();
		};
	};
	
	@Override 
	protected void initActionBar() {
		super.initActionBar();
		View v = LayoutInflater.from( getApplicationContext() ).inflate( R.layout.title_bar_msgcenter, null, false );
		getTitleCenter().removeAllViews();
		getTitleCenter().addView( v );
	}
}
