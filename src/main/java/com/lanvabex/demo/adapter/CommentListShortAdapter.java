/*
 * Shows a JSONArray of comments as short rows with avatar, nickname, and either the text or a
 * voice button; each element holds a comment object and an author object. getView inflates a new
 * row on every call and fills it from the element at that position. Voice taps go to playSrc,
 * which plays one clip at a time through a shared MediaPlayer prepared on a worker thread, moving
 * the button between the loading, playing and static icons. destroy releases and nulls the player,
 * and the next tap builds a new one.
 */
package com.lanvabex.demo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvabex.R;
import com.lanvabex.demo.act.HomeAct;
import com.lanvabex.demo.helper.DBHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListShortAdapter extends BaseAdapter {
	
	private Context mContext;
	private JSONArray mData;
	
	/**
	 * Null after destroy until playSrc calls initMediaPlayer again.
	 */
	private MediaPlayer mp;
	private AnimationDrawable loadingDrawable;
	private AnimationDrawable playingDrawable;
	private Button currentPlayingBtn;
	private String currentPlayingUrl;
	/**
	 * True from a clip's start in playSrc until its worker thread has prepared and started it
	 * (or failed).
	 */
	private volatile boolean preparing;
	
	/**
	 * Builds the two looping animations only once (three 300 ms frames, seven 100 ms frames) but a
	 * new MediaPlayer on each call, which is how playSrc gets a player back after destroy.
	 */
	private void initMediaPlayer() {
		if (playingDrawable == null) {
			playingDrawable = new AnimationDrawable();
			playingDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.yuyining1), 300);
			playingDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.yuyining2), 300);
			playingDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.yuyining3), 300);
			playingDrawable.setOneShot(false);
		}
		if (loadingDrawable == null) {
			loadingDrawable = new AnimationDrawable();
			loadingDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.loadingimg1), 100);
			loadingDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.loadingimg2), 100);
			loadingDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.loadingimg3), 100);
			loadingDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.loadingimg4), 100);
			loadingDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.loadingimg5), 100);
			loadingDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.loadingimg6), 100);
			loadingDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.loadingimg7), 100);
			loadingDrawable.setOneShot(false);
		}
		
		mp = new MediaPlayer();
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				Log.d("list short percent", percent+"");
				// A clip fully buffered while it is still being prepared switches too, as it is
				// about to start.
				if (percent == 100) {
					// Here the button's tag is not compared: every getView inflates a new row, so
					// a button is never rebound to another clip.
					if (mp.isPlaying() || preparing) {
						loadingDrawable.stop();
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							currentPlayingBtn.setBackgroundDrawable(playingDrawable);
						} else {
							currentPlayingBtn.setBackground(playingDrawable);
						}
						playingDrawable.start();
					}
				}
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			public void onCompletion(MediaPlayer mp) {
				// Completion restores the static icon on the current button.
				playingDrawable.stop();
				currentPlayingBtn.setBackgroundResource(R.drawable.yuyin);
			};
		});
		
	}
	
	/**
	 * If nothing is playing or preparing, the clicked clip starts. While a clip is playing, a tap
	 * on the same URL stops it, and any other tap only resets the button animations; while a clip
	 * is preparing, every tap only resets them.
	 */
	@SuppressLint("NewApi")
	private void playSrc(String src, Button btn) {
		// After destroy has nulled the field, this creates a fresh player, so later taps still
		// play.
		if (mp == null) {
			initMediaPlayer();
		}
		loadingDrawable.stop();
		playingDrawable.stop();
		if (currentPlayingBtn != null) {
			currentPlayingBtn.setBackgroundResource(R.drawable.yuyin);
			
		}
		// Only an idle player starts a clip; preparing counts as busy, so a second tap cannot
		// reset a player still inside prepare.
		if (!mp.isPlaying() && !preparing) {
			if (mp.isPlaying()) {
				mp.stop();
			}
			// reset puts the player back in its idle state, which setDataSource requires.
			mp.reset();
			currentPlayingBtn = btn;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				currentPlayingBtn.setBackgroundDrawable(loadingDrawable);
			} else {
				currentPlayingBtn.setBackground(loadingDrawable);
			}
			loadingDrawable.start();
			currentPlayingUrl = src;
			// Set before the thread starts, so taps during preparation fall through to the else
			// branch.
			preparing = true;
			// The worker keeps this player: destroy() may release it and null the field meanwhile.
			final MediaPlayer player = mp;
			
			// Prepare and start playback off the UI thread
			Runnable playRun = new Runnable() {
				
				@Override
				public void run() {
					try {
						// currentPlayingUrl still equals src here, since only this branch assigns
						// it and preparing keeps the branch from running again.
						player.setDataSource(currentPlayingUrl);
						player.prepare();
						player.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Cleared even on failure, so one bad URL does not block later clips.
						preparing = false;
					}
				}
			};
			new Thread(playRun).start();
			
		} else {
			// A tap on the playing clip stops it; stopping clears isPlaying, so the next tap
			// starts afresh.
			if (src.equals(currentPlayingUrl)) {
				if (mp.isPlaying()) {
					mp.stop();
				}
			}
		}
		
	}
	
	public CommentListShortAdapter(Context ctx, JSONArray data) {
		mContext = ctx;
		mData = data;
		// The whole array is logged on construction, and the player is created at once.
		Log.d("comment", mData.toString());
		initMediaPlayer();
	}

	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// convertView is ignored, so no state from an earlier binding carries into the new row.
		View v = inflater.inflate(R.layout.comment_item_short, parent, false);
		try {
			// Each element needs a comment with type and then txt, or last and url, plus an author
			// with photo, nickname and id; a missing key logs the exception and returns the row
			// filled up to that point.
			JSONObject data = mData.getJSONObject(position);
			JSONObject comment = data.getJSONObject("comment");
			JSONObject author = data.getJSONObject("author");
			ImageView photoView = (ImageView) v
					.findViewById(R.id.photoview);
			TextView nicknameView = (TextView) v
					.findViewById(R.id.nicknameview);
			TextView txtView = (TextView) v
					.findViewById(R.id.txtview);
			Button btn = (Button) v
					.findViewById(R.id.voiceplay);
			
			final String photo = author.getString("photo");
			final String nickname = author.getString("nickname");
			
			ImageLoader.getInstance().displayImage(photo, photoView);
			// The author id tag is read back on click and sent to HomeAct under EXTRA_KEY_UID.
			photoView.setTag(author.getInt("id"));
			photoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, HomeAct.class);
					intent.putExtra(HomeAct.EXTRA_KEY_UID, (Integer)v.getTag());
					mContext.startActivity(intent);
				}
			});
			
			nicknameView.setText(nickname+": ");
			
			if (comment.getInt("type") == DBHelper.COMMENT_TYPE_TXT) {
				btn.setVisibility(View.GONE);
				txtView.setVisibility(View.VISIBLE);
				final String txt = comment.getString("txt");
				
				txtView.setText(txt);
				
			} else {
				txtView.setVisibility(View.GONE);
				btn.setVisibility(View.VISIBLE);
				// last is in milliseconds, so 2350 shows as "2.35'".
				btn.setText(String.format("%.2f\'", comment.getInt("last")/1000.0));
				btn.setTag(comment.getString("url"));
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("PlayingBtn", "onclick:"+v.getTag());
						String url = (String) v.getTag();
						playSrc(url, (Button)v);
					}
				});
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return v;
	}

	public void setData(JSONArray data) {
		mData = data;
		// There is no row cache to clear, as getView rebuilds each row.
		notifyDataSetChanged();
	}
	
	public void destroy() {
		if (mp != null) {
			// Nulling the field is what makes playSrc build a new player on its next call.
			mp.release();
			mp = null;
		}
	}

}
