/*
 * Builds a leaderboard screen with three boards: score, experience and flowers. On creation it
 * starts three requests, each sent with the current user's id and login hash. Each success stores
 * its JSON response in a field and draws that board only if its tab is checked. The tab listeners
 * draw from the same stored fields, so the tabs and the requests write to one shared adapter and
 * three header views, and whichever board is drawn last is the one shown. Tapping a row or the
 * action-bar info button opens another screen.
 */
package com.lanvabex.demo.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.adapter.RankListAdapter;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.task.GetExpRankTask;
import com.lanvabex.demo.task.GetFlowersRankTask;
import com.lanvabex.demo.task.GetScoreRankTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.util.G;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankAct extends CustomUIActivity{
	/**
	 * Current user: the source of the id and login hash sent with each request, and of the
	 * header's nickname and photo.
	 */
	private Usermain mUser;
	private RankListAdapter mRankListAdapter;
	private ListView mRankListView;
	private GetScoreRankTask mGetScoreRankTask;
	private GetExpRankTask mGetExpRankTask;
	private GetFlowersRankTask mGetFlowersRankTask;
	/**
	 * Raw responses of the three requests, each assigned only in its success callback. The
	 * expected shape is data.urank, holding the user's own value and idx, and data.rank, holding
	 * the rows for the list.
	 */
	private JSONObject mScoreData;
	private JSONObject mExpData;
	private JSONObject mFlowerData;
	
	/**
	 * Header views: mRankView shows the user's position (idx), mRankValueView the user's own
	 * number on the current board, and mRankFieldView that number's label.
	 */
	private TextView mRankView;
	private TextView mRankValueView;
	private TextView mRankFieldView;
	// The experience and flowers tabs' listeners, which draw their boards.
	private CompoundButton.OnCheckedChangeListener mExpTabListener, mFlowersTabListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_rank);
		setTitle("排行榜");
		initActionBar();
		
		mUser = Usermain.getInstance(getApplicationContext());
		mRankListView = (ListView)findViewById(R.id.rankListView);
		mRankListAdapter = new RankListAdapter(getApplicationContext());
		mRankListView.setAdapter(mRankListAdapter);
		
		// Opens HomeAct for the tapped row, passing the adapter's row id, narrowed to int, as the
		// user id.
		mRankListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(RankAct.this,HomeAct.class);
				intent.putExtra(HomeAct.EXTRA_KEY_UID, (int)id);
				startActivity(intent);
			}
		});
		
		
		mRankFieldView = ((TextView)findViewById(R.id.fieldView));
		mRankValueView = ((TextView)findViewById(R.id.rankValueView));
		mRankView = ((TextView)findViewById(R.id.rankView));
		
		((TextView)findViewById(R.id.nicknameView)).setText(mUser.getNickname());
		
		ImageLoader.getInstance().displayImage(mUser.getPhoto(), (ImageView)findViewById(R.id.photoView));
		
		
		mGetScoreRankTask = new GetScoreRankTask();
		mGetScoreRankTask.setOnTaskResultListener(new OnTaskResultListener(){
			@Override
			public void success(JSONObject ret) {
				// Each response is cached, and its board drawn only while its tab is checked; the
				// tab listeners draw it when the tab is checked later.
				mScoreData = ret;
				if(!((CompoundButton)findViewById(R.id.tab_score)).isChecked()){
					return;
				}
				
				JSONObject data;
				// For urank {"score": 120, "idx": 5}, the value view shows 120 and the rank view
				// shows 5. A missing key throws and is only logged, so any view not yet reached
				// keeps its old content.
				try{
					data = mScoreData.getJSONObject("data");
					JSONObject urank = data.getJSONObject("urank");
					JSONArray rank = data.getJSONArray("rank");
					
					mRankValueView.setText(urank.getInt("score")+"");
					mRankView.setText(urank.getInt("idx")+"");
					// Another tab's board may have set the label before this response came.
					mRankFieldView.setText("当前积分：");
					mRankListAdapter.setData(rank,RankListAdapter.TYPE_SCORE);
					
				}catch(JSONException e){
					e.printStackTrace();
				}
				
			}

			@Override
			public void fail(String info) {
				// On failure mScoreData keeps its previous value, which is null on the first load,
				// so the score tab then draws nothing new.
				Toast.makeText(getApplicationContext(), "积分榜获取失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void after(String res, IBaseAPITask that) {}
		});
		// Arguments are the user id as a string, then the login hash; the other two requests take
		// the same pair.
		mGetScoreRankTask.execute(mUser.getId()+"",mUser.getLoginhash());
		
		mGetExpRankTask = new GetExpRankTask();
		mGetExpRankTask.setOnTaskResultListener(new OnTaskResultListener(){
			@Override
			public void success(JSONObject ret) {
				// If the experience tab is already checked when the response arrives, its board is
				// drawn now.
				mExpData = ret;
				CompoundButton tab = (CompoundButton)findViewById(R.id.tab_exp);
				// mExpTabListener is assigned further down in onCreate, and this call relies on it
				// being set before the success arrives. Passing the tab's real checked state means
				// nothing is drawn while another tab is selected.
				mExpTabListener.onCheckedChanged(tab, tab.isChecked());
			}
			@Override
			public void fail(String info) {
				Toast.makeText(getApplicationContext(), "经验值榜获取失败", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void after(String res, IBaseAPITask that) {}
		});
		mGetExpRankTask.execute(mUser.getId()+"",mUser.getLoginhash());
		
		mGetFlowersRankTask = new GetFlowersRankTask();
		mGetFlowersRankTask.setOnTaskResultListener(new OnTaskResultListener(){
			@Override
			public void success(JSONObject ret) {
				mFlowerData = ret;
				CompoundButton tab = (CompoundButton)findViewById(R.id.tab_flowers);
				// Same pattern as the experience board: replay the flowers tab listener with the
				// tab's current checked state.
				mFlowersTabListener.onCheckedChanged(tab, tab.isChecked());
			}
			@Override
			public void fail(String info) {
				Toast.makeText(getApplicationContext(), "鲜花榜获取失败", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void after(String res, IBaseAPITask that) {}
		});
		mGetFlowersRankTask.execute(mUser.getId()+"",mUser.getLoginhash());
		
		
		// Not kept in a field, because the score success callback draws its board inline instead
		// of calling this listener.
		RadioButton tab_score = (RadioButton)findViewById(R.id.tab_score);
		tab_score.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking also fires this listener, so only the newly checked tab acts. While
				// the response is still null, the previous board stays on screen until it comes.
				if(isChecked && mScoreData != null){
					try{
						JSONObject data = mScoreData.getJSONObject("data");
						JSONObject urank = data.getJSONObject("urank");
						JSONArray rank = data.getJSONArray("rank");
						mRankValueView.setText(urank.getInt("score")+"");
						mRankView.setText(urank.getInt("idx")+"");
						// The label is set on tab switches, and by the draw from the score
						// response.
						mRankFieldView.setText("当前积分：");
						mRankListAdapter.setData(rank,RankListAdapter.TYPE_SCORE);
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
		});
		
		RadioButton tab_exp = (RadioButton)findViewById(R.id.tab_exp);
		// Assigning the field inside the same expression lets the experience success callback
		// replay this exact listener.
		tab_exp.setOnCheckedChangeListener(mExpTabListener = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked && mExpData != null){
					try{
						JSONObject data = mExpData.getJSONObject("data");
						JSONObject urank = data.getJSONObject("urank");
						JSONArray rank = data.getJSONArray("rank");
						// This board reads exp from urank where the score board reads score, and
						// TYPE_EXP tells the adapter which board the rows belong to.
						mRankValueView.setText(urank.getInt("exp")+"");
						mRankView.setText(urank.getInt("idx")+"");
						mRankFieldView.setText("当前经验值：");
						mRankListAdapter.setData(rank,RankListAdapter.TYPE_EXP);
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
		});
		
		RadioButton tab_flowers = (RadioButton)findViewById(R.id.tab_flowers);
		tab_flowers.setOnCheckedChangeListener(mFlowersTabListener = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked && mFlowerData != null){
					try{
						JSONObject data = mFlowerData.getJSONObject("data");
						JSONObject urank = data.getJSONObject("urank");
						// Logs the user's own flower entry under the tag flower before the list is
						// read.
						Log.d("flower", urank.toString());
						JSONArray rank = data.getJSONArray("rank");
						mRankValueView.setText(urank.getInt("flowers")+"");
						mRankView.setText(urank.getInt("idx")+"");
						mRankFieldView.setText("当前鲜花：");
						mRankListAdapter.setData(rank,RankListAdapter.TYPE_FLOWER);
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
		});
		
	}
	/**
	 * Adds an info button to the base action bar: 48 by 48, vertically centered, with side margins
	 * from G.dip2px(this, 8), appended to the title bar's right area. Tapping it opens
	 * RankInfoAct.
	 */
	@Override
	protected void initActionBar(){
		super.initActionBar();
		
		// The 48 is passed to the layout params as is, while both side margins go through
		// G.dip2px.
		FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(48,48);
		layoutparam.gravity = Gravity.CENTER_VERTICAL;
		layoutparam.setMargins(G.dip2px(this, 8), 0, G.dip2px(this, 8), 0);
		Button btn = new Button(getApplicationContext());
		btn.setLayoutParams(layoutparam);
		btn.setBackgroundResource(R.drawable.btninfo);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(RankAct.this, RankInfoAct.class);
				startActivity(intent);
			}
		});
		getTitleRight().addView(btn);
	}
}
