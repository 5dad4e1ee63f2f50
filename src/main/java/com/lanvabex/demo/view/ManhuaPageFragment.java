/*
 * Shows one manhua item: a header with its picture, author, counts and like box, above a
 * pull-to-refresh list of comments read from a local SQLite "comments" table. The JSON passed in
 * the arguments is parsed in onCreate, and each onStart binds the header, loads the picture and
 * starts the comment list. The comment list first shows cached rows, then fetches a page from the
 * server. Fetched comments are written into the table, replacing rows with the same _id, and a
 * handler message then requeries the table and swaps the adapter's cursor. Pulling at the list's
 * end fetches the page after the last shown row.
 */
package com.lanvabex.demo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvabex.R;
import com.lanvabex.demo.act.HomeAct;
import com.lanvabex.demo.adapter.CommentListAdapter;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.helper.DBHelper;
import com.lanvabex.demo.task.CommentListTask;
import com.lanvabex.demo.task.GetManhuaInfoTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.ShowAttitudeTask;
import com.lanvabex.demo.task.UnlikeTask;
import com.lanvabex.demo.util.G;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManhuaPageFragment extends Fragment {

	/**
	 * Opened writable in onCreate and closed in onDestroy; every query and insert uses it, and the
	 * isOpen checks keep callbacks that arrive after the close from touching it.
	 */
	private SQLiteDatabase mDb;
	private DBHelper mDbHelper;
	/**
	 * Only one comment fetch is kept; every new fetch cancels the one held here before replacing
	 * it.
	 */
	private CommentListTask mCurrentCommentListTask;
	/**
	 * Holds a cursor over the current manhua's comments; each cursor swap closes the cursor it
	 * replaces.
	 */
	private CommentListAdapter mCurrentCommentListAdapter;
	private Usermain mUser;
	private SysModel mSysModel;
	/**
	 * These four hold padding given to setPadding before the list exists; onCreateView applies
	 * them.
	 */
	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	private int paddingBottom;
	/**
	 * Set by bindData from the manhua's id; the pull-up fetch sends it and writes it as each row's
	 * tid.
	 */
	private int mManhuaId;
	protected View mHeaderView;
	/**
	 * Both the success and the fail callback send this code, so the list is requeried and the pull
	 * indicator stops either way.
	 */
	public static final int WHAT_ON_FINISH_FOOT = 1001;

	/**
	 * Built with no looper argument, so it binds to the looper of the thread that builds the
	 * fragment; the cursor swap and the view changes run there.
	 */
	Handler mFinishHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_ON_FINISH_FOOT) {
				if (mDb.isOpen()) {
					Cursor c = mDb.query("comments", null, "tid = " + manhua.optInt("id"), null, null, null, "commenttime desc");
					Cursor oldCursor = mCurrentCommentListAdapter.getCursor();
					mCurrentCommentListAdapter.changeCursor(c);
					oldCursor.close();
					// The footer and DISABLED mode come from refreshCommentList when the cache was
					// empty. For example, a first open adds the footer; if the fetch then stores 5
					// rows, the count is 5, so the footer is removed and pulling is turned back
					// on.
					if(mNodataView != null && manhuaView.getMode() == PullToRefreshBase.Mode.DISABLED && c.getCount() > 0){
						manhuaView.getRefreshableView().removeFooterView(mNodataView);
						manhuaView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					}
					manhuaView.onRefreshComplete();
				}
			}
		}
	};
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ImageLoader.getInstance().resume();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every query and insert in this fragment goes through the database opened here.
		mDbHelper = new DBHelper(getActivity(), DBHelper.DB_MANHUA, DBHelper.DB_VERSION);
		mDb = mDbHelper.getWritableDatabase();
		mUser = Usermain.getInstance(getActivity());
		mSysModel = new SysModel(getActivity());
		// Images are stretched to exact size, show a stub while loading and a fallback on failure,
		// and are cached on disc; loadImage uses these options.
		options =  new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.showStubImage(R.drawable.no3).showImageOnFail(R.drawable.no2)
				.cacheOnDisc().displayer(new SimpleBitmapDisplayer()).build();
		try {
			// With no arguments, or with bad JSON, mData becomes an empty object, and bindData
			// then stops at its first getJSONObject call.
			if(getArguments()!=null){
				mData = new JSONObject(getArguments().getString(EXTRA_MANHUAINFO_KEY));
			}else{
				mData = new JSONObject();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mData = new JSONObject();
		}
		Log.d("ManhuaPageFragment.Manhua", mData.toString());
	}
	/**
	 * Needs manhua, so bindData must run first. Height is screen width times a ratio built from
	 * tabnum. For example, tabnum 2 gives (572 + 5 + 135) / 460 = 712 / 460 ≈ 1.548, and a 720 px
	 * screen gets height round(1114.4) = 1114.
	 */
	public void loadImage(){
		try {
			String picurl = manhua.getString("largepicurl");
			int tabnum = manhua.getInt("tabnum");
			double ratio = (tabnum*286 + (tabnum-1)*5 + 135d)/(460d);
			int width = G.sw(getActivity());
			int height = (int) Math.round(G.sw(getActivity()) * ratio);
			Log.d("ManhuaAct:width,height", width + "," + height);
			ImageView manhuaImageView = getManhuaImgView();
			manhuaImageView.setMaxHeight(height);
			manhuaImageView.setMaxWidth(width);
			ImageLoader.getInstance().displayImage(picurl, manhuaImageView, options);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list is built in code; PULL_FROM_END means only a pull at the bottom starts a fetch.
		manhuaView = new PullToRefreshListView(getActivity());
		manhuaView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// setLayerType exists only from API 11, hence the version check and the NewApi
		// suppression.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			manhuaView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		//初始化页头
		mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.manhua_header, null);
		// The header is added here, before onStart sets the adapter in refreshCommentList.
		manhuaView.getRefreshableView().addHeaderView(mHeaderView);
		
		manhuaView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Cancelling the previous fetch keeps two pages from being written for the
						// same pull.
						if (mCurrentCommentListTask != null) {
							mCurrentCommentListTask.cancel(true);
						}
						mCurrentCommentListTask = new CommentListTask();
						mCurrentCommentListTask.setOnCommentList(new CommentListTask.OnCommentListListener() {
							
							@Override
							public void listSuccess(JSONObject data) {
								// Each comment's offset becomes _id, so CONFLICT_REPLACE
								// overwrites a comment fetched twice instead of duplicating it.
								try {
									JSONArray commentList = data.getJSONArray("commentlist");
									for (int i = 0; i < commentList.length(); i++) {
										JSONObject comment = commentList.getJSONObject(i).getJSONObject("comment");
										JSONObject author = commentList.getJSONObject(i).getJSONObject("author");
										ContentValues cvs =  new ContentValues();
										cvs.put("_id", comment.getInt("offset"));
										cvs.put("tid", mManhuaId);
										cvs.put("pid", comment.getInt("pid"));
										cvs.put("pauthor", comment.optJSONObject("pauthor")!=null?comment.getJSONObject("pauthor").toString():"{}");
										cvs.put("nickname", author.getString("nickname"));
										cvs.put("commenttime", comment.getString("datetime"));
										cvs.put("photo", author.getString("photo"));
										cvs.put("txt", comment.getString("txt"));
										cvs.put("type", comment.getInt("type"));
										cvs.put("uid", author.getInt("id"));
										cvs.put("url", comment.getString("url"));
										cvs.put("last", comment.getInt("last"));
										mDb.insertWithOnConflict("comments", null, cvs, SQLiteDatabase.CONFLICT_REPLACE);
									}
									if(commentList.length() > 0){
										manhuaView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Sent even after a JSONException, so the pull indicator still
								// ends.
								Message msg = new Message();
								msg.what = ManhuaPageFragment.WHAT_ON_FINISH_FOOT;
								mFinishHandler.sendMessage(msg);
							}
							
							@Override
							public void listFail(String info) {
								Message msg = new Message();
								msg.what = ManhuaPageFragment.WHAT_ON_FINISH_FOOT;
								mFinishHandler.sendMessage(msg);
							}
						});
						// Rows are sorted newest first, so the last row is the oldest shown, and
						// its id goes in the request. With 5 rows whose last _id is 120, the
						// arguments are [tid, "120", "5", "2", uid, hash]. With no rows, "0" and
						// "0" replace the id and the fourth value.
						if(mCurrentCommentListAdapter.getCount() != 0){
							int id = (int) mCurrentCommentListAdapter.getItemId(mCurrentCommentListAdapter.getCount() - 1);
							mCurrentCommentListTask.execute(new String[]{mManhuaId+"", id+"", "5", "2", mUser.getId()+"", mUser.getLoginhash()});
						}else{
							mCurrentCommentListTask.execute(new String[]{mManhuaId+"", "0", "5", "0", mUser.getId()+"", mUser.getLoginhash()});
						}
					}
				});

		// Applies padding stored by setPadding calls made before this view existed.
		manhuaView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		return manhuaView;
	}

	/**
	 * Comes from the arguments in onCreate, or from refreshData; manhua below is its "manhua"
	 * object, set by bindData.
	 */
	private JSONObject mData;
	private PullToRefreshListView manhuaView;
	/**
	 * Null until a start finds no cached comments; then it is the no-data footer.
	 */
	private View mNodataView;
	private JSONObject manhua;
	DisplayImageOptions options;
	public static final String EXTRA_MANHUAINFO_KEY = "manhua";
	private onManhuaPageFragmentActionListener mManhuaActionListener;
	
	/**
	 * Called from onStart and refreshData. A missing key throws, and the catch skips every later
	 * header field, so fields before it stay bound and fields after it keep old values.
	 */
	private void bindData(){
		try {
			manhua = mData.getJSONObject("manhua");
			JSONObject author = mData.getJSONObject("author");
			mManhuaId = manhua.getInt("id");
			setManhuaInfo(author.getString("nickname"), manhua.getString("descrip"));
			setManhuaComments(manhua.getInt("comments"));
			setManhuaFavs(manhua.getInt("favs"));
			String authorphoto = author.getString("photo");
			ImageLoader.getInstance().displayImage(authorphoto, getAuthorPhotoView());
			// Opens HomeAct for the author; if the author id can't be read, the intent starts with
			// no uid extra.
			getAuthorPhotoView().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),HomeAct.class);
					try {
						intent.putExtra(HomeAct.EXTRA_KEY_UID, mData.getJSONObject("author").getInt("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(intent);
				}
			});
			getFlView().setText(String.valueOf(manhua.getInt("flowers")));
			getEgView().setText(String.valueOf(manhua.getInt("eggs")));
			// The checked state is set with no listener attached, before this pass attaches its
			// own, so the initial state sends no like or unlike request.
			getLikeIco().setOnCheckedChangeListener(null);
			if(manhua.getInt("haslike") ==1){
				getLikeIco().setChecked(true);
			}else{
				getLikeIco().setChecked(false);
			}
			// A check sends ShowAttitudeTask with "0" and the like-sync flag as "1" or "0"; an
			// uncheck sends UnlikeTask. setLiked also triggers this listener once it is attached.
			getLikeIco().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					Usermain user = Usermain.getInstance(getActivity());
					if(user != null){
						if(isChecked){
							ShowAttitudeTask likeTask = new ShowAttitudeTask();
							likeTask.execute(new String[]{mManhuaId+"", "0", user.getId()+"", user.getLoginhash(),mSysModel.likeSync()?"1":"0"});
						}else{
							UnlikeTask unlikeTask = new UnlikeTask();
							unlikeTask.execute(new String[]{mManhuaId+"", user.getId()+"", user.getLoginhash()});
						}
					}
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		try {
			bindData();
			loadImage();
			refreshCommentList(manhua.getInt("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	//刷新动作
	public void notifyCommentDataChanged(){
		// A comment answered after onDestroy finds no list to refresh.
		if (manhuaView == null) {
			return;
		}
		// Requeries the table after a comment is added, then drops the no-data footer, turns
		// pulling back on and scrolls to position 2, which counts header views.
		if (mDb.isOpen()) {
			Cursor c = mDb.query("comments", null, "tid = " + manhua.optInt("id"), null, null, null, "commenttime desc");
			Cursor oldCursor = mCurrentCommentListAdapter.getCursor();
			mCurrentCommentListAdapter.changeCursor(c);
			oldCursor.close();
		}
		manhuaView.getRefreshableView().removeFooterView(mNodataView);
		manhuaView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		manhuaView.getRefreshableView().setSelection(2);
	}
	/**
	 * The JSON is stored as a string under EXTRA_MANHUAINFO_KEY; onCreate parses it back.
	 */
	public static ManhuaPageFragment newInstance(JSONObject data) {
		ManhuaPageFragment f = new ManhuaPageFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_MANHUAINFO_KEY, data.toString());
		f.setArguments(args);
		return f;
	}

	/**
	 * Shows cached rows for manhuaid at once, then requests the first page from the server.
	 */
	private void refreshCommentList(int manhuaid) {
		// A later start replaces the adapter, so the cursor of the one it replaces is closed.
		if (mCurrentCommentListAdapter != null) {
			mCurrentCommentListAdapter.getCursor().close();
		}
		Cursor commentCursor = mDb.query("comments", null, "tid = " + manhuaid, null, null, null, "commenttime desc");
		// The adapter gets empty from and to arrays and flags 0, so rows are bound by
		// CommentListAdapter itself.
		mCurrentCommentListAdapter = new CommentListAdapter(getActivity(), 0, commentCursor, new String[]{}, new int[]{}, 0);
		mCurrentCommentListAdapter.setOnReplyListener(new CommentListAdapter.OnReplyListener() {
			
			@Override
			public void reply(int commentId, String authorName) {
				// Replies are passed on only when a listener was set through
				// setOnManhuaActionListener.
				if(mManhuaActionListener != null){
					mManhuaActionListener.onReplyComment(commentId, authorName);
				}
			}
		});
		manhuaView.setAdapter(mCurrentCommentListAdapter);
		// With no cached comments, the no-data footer is shown and pulling is disabled. The
		// handler undoes both once rows arrive. A footer left by an earlier start is removed first.
		if (commentCursor.getCount() == 0) {
			manhuaView.getRefreshableView().removeFooterView(mNodataView);
			mNodataView = LayoutInflater.from(getActivity()).inflate(R.layout.manhua_foot_nodata_view, null);
			manhuaView.getRefreshableView().addFooterView(mNodataView);
			manhuaView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		if(mCurrentCommentListTask!=null)
		{
			mCurrentCommentListTask.cancel(true);
		}
		mCurrentCommentListTask = new CommentListTask();
		mCurrentCommentListTask.setOnCommentList(new CommentListTask.OnCommentListListener() {

			@Override
			public void listSuccess(JSONObject data) {
				try {
					JSONArray commentList = data.getJSONArray("commentlist");
					for (int i = 0; i < commentList.length(); i++) {
						JSONObject comment = commentList.getJSONObject(i).getJSONObject("comment");
						JSONObject author = commentList.getJSONObject(i).getJSONObject("author");
						ContentValues cvs =  new ContentValues();
						// Offset becomes the row id, as in the pull-up fetch, so both paths
						// replace the same rows.
						cvs.put("_id", comment.getInt("offset"));
						cvs.put("tid", manhuaid);
						cvs.put("pid", comment.getInt("pid"));
						cvs.put("pauthor", comment.optJSONObject("pauthor")!=null?comment.getJSONObject("pauthor").toString():"{}");
						cvs.put("nickname", author.getString("nickname"));
						cvs.put("commenttime", comment.getString("datetime"));
						cvs.put("photo", author.getString("photo"));
						cvs.put("txt", comment.getString("txt"));
						cvs.put("type", comment.getInt("type"));
						cvs.put("uid", author.getInt("id"));
						cvs.put("url", comment.getString("url"));
						cvs.put("last", comment.getInt("last"));
						// Checked per row, since this callback may arrive after onDestroy has
						// closed the database.
						if (mDb.isOpen()) {
							mDb.insertWithOnConflict("comments", null, cvs, SQLiteDatabase.CONFLICT_REPLACE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = ManhuaPageFragment.WHAT_ON_FINISH_FOOT;
				mFinishHandler.sendMessage(msg);
			}

			@Override
			public void listFail(String info) {
				Message msg = new Message();
				msg.what = ManhuaPageFragment.WHAT_ON_FINISH_FOOT;
				mFinishHandler.sendMessage(msg);
			}
		});
		// "0" in the second and fourth places asks for the first page, matching the empty-list
		// case of the pull-up fetch.
		mCurrentCommentListTask.execute(new String[] {
				manhuaid + "", "0", "5", "0", mUser.getId() + "", mUser.getLoginhash() });
	}
	/**
	 * Reads manhua's id, so bindData must have run. On success with a "data" object, mData is
	 * replaced and the header rebound; comments are not reloaded. A response without "data"
	 * changes nothing.
	 */
	public void refreshData() {
		GetManhuaInfoTask task = new GetManhuaInfoTask();
		task.setOnTaskResultListener(new OnTaskResultListener() {
			
			@Override
			public void success(JSONObject ret) {
				Log.d("ret",ret.toString());
				if(ret.optJSONObject("data")!=null)
				{
					try {
						mData  = ret.getJSONObject("data");
					}catch (JSONException e) {
						e.printStackTrace();
					}
					bindData();
				}
			}
			@Override
			public void fail(String info) {
			}
			@Override
			public void after(String res, IBaseAPITask that) {
			}
		});
		try {
			task.execute(new String[]{manhua.getInt("id")+"", mUser.getId()+"", mUser.getLoginhash()});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each of these getters looks the view up in mHeaderView, which exists only after
	 * onCreateView.
	 */
	public ImageView getAuthorPhotoView(){
		return (ImageView) mHeaderView.findViewById(R.id.authorphoto);
	}
	public ImageView getManhuaImgView(){
		return (ImageView) mHeaderView.findViewById(R.id.picview);
	}
	public void setManhuaImg(Drawable drawable){
		getManhuaImgView().setImageDrawable(drawable);
	}
	public void setManhuaInfo(String nickname, String desc){
		TextView tv = (TextView) mHeaderView.findViewById(R.id.infoview);
		// The orange span covers just the nickname: for "abc" + " : " + "hi", it spans 0 to 3.
		SpannableStringBuilder ssb = new SpannableStringBuilder(nickname + " : " + desc);
		ForegroundColorSpan nicknameSpan = new ForegroundColorSpan(Color.rgb(0xff, 0x66, 0x00));
		ssb.setSpan(nicknameSpan, 0, nickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ssb);
	}
	public void setManhuaComments(int comments){
		TextView tv = (TextView) mHeaderView.findViewById(R.id.manhuacomments);
		tv.setText("一共"+comments+"条吐槽");
	}
	public void setManhuaFavs(int favs){
		TextView tv = (TextView) mHeaderView.findViewById(R.id.manhuanfavs);
		tv.setText(String.valueOf(favs));
	}
	public CheckBox getLikeIco(){
		return (CheckBox)mHeaderView.findViewById(R.id.icolike);
	}
	public void setLiked(boolean isLike){
		getLikeIco().setChecked(isLike);
	}
	public TextView getEgView(){
		return (TextView)mHeaderView.findViewById(R.id.egview);
	}
	/**
	 * Empty text becomes "1"; otherwise the shown number is parsed and raised by one, so "7"
	 * becomes "8". Text that isn't an integer makes parseInt throw.
	 */
	public void incEg(){
		TextView tv = getEgView();
		if("".equals(tv.getText())){
			tv.setText("1");
		}else{
			tv.setText(""+(Integer.parseInt(tv.getText().toString()) + 1));
		}
	}
	public TextView getFlView(){
		return (TextView)mHeaderView.findViewById(R.id.flview);
	}
	/**
	 * Same rule as incEg, applied to the flower count.
	 */
	public void incFlv(){
		TextView tv = getFlView();
		if("".equals(tv.getText())){
			tv.setText("1");
		}else{
			tv.setText(""+(Integer.parseInt(tv.getText().toString()) + 1));
		}
	}
	/**
	 * Before onCreateView the values are only stored, and onCreateView applies them; after it they
	 * go straight to the list.
	 */
	public void setPadding(int left, int top, int right, int bottom){
		if(manhuaView != null){
			manhuaView.setPadding(left, top, right, bottom);
		}else{
			paddingLeft = left;
			paddingTop = top;
			paddingRight = right;
			paddingBottom = bottom;
		}
		
	}
	/**
	 * Lets the host react when a comment's reply action is chosen in the list.
	 */
	public interface onManhuaPageFragmentActionListener{
		public void onReplyComment(int commentId, String authorName);
	}
	public void setOnManhuaActionListener(onManhuaPageFragmentActionListener l){
		mManhuaActionListener = l;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A pending comment request is cancelled, so its callbacks don't run; messages already
		// sent to the handler check isOpen, so they stop touching the database after this.
		if (mCurrentCommentListTask != null) {
			mCurrentCommentListTask.cancel(true);
		}
		// The fetch is cancelled before the database is closed. Setting manhuaView to null
		// afterwards makes notifyCommentDataChanged return early.
		mDb.close();
		mDbHelper.close();
		manhuaView = null;
		if(mCurrentCommentListAdapter!=null)
		{
			mCurrentCommentListAdapter.destroy();
		}
		mData = null;
	}
}
