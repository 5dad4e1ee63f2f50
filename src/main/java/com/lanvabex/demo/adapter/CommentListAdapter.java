/*
 * Binds comment rows from a Cursor. Each row shows an avatar that opens HomeAct for the
 * commenter's uid, a time, and either a text comment or a voice button labelled with the clip
 * length. bindView builds one styled string that colours the commenter's nickname and, for a reply
 * (pid above 0), the parent author's nickname parsed from the pauthor JSON column. Voice buttons
 * keep the clip URL in their tag and route taps to playSrc, which drives one shared MediaPlayer:
 * it shows a loading animation and prepares and starts the clip on a new thread. The player's
 * listeners later switch the button to the playing animation and back to the static icon.
 */
package com.lanvabex.demo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvabex.R;
import com.lanvabex.demo.act.HomeAct;
import com.lanvabex.demo.helper.DBHelper;
import com.lanvabex.demo.util.G;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends SimpleCursorAdapter {
	
	/**
	 * One player serves every row, so at most one clip plays at a time.
	 */
	private MediaPlayer mp;
	private AnimationDrawable loadingDrawable;
	private AnimationDrawable playingDrawable;
	/**
	 * The button that currently shows the loading or playing animation; playSrc, the buffering
	 * listener and the completion listener all act on it.
	 */
	private Button currentPlayingBtn;
	/**
	 * URL of the clip last started, compared with button tags to tell whether a row still shows
	 * that clip.
	 */
	private String currentPlayingUrl;
	/**
	 * True from a clip's start in playSrc until its worker thread has prepared and started it
	 * (or failed).
	 */
	private volatile boolean preparing;
	private Context mContext;
	
    /**
     * While null, reply taps do nothing.
     */
    private OnReplyListener mOnReplyListener;
	
	public interface OnReplyListener {
		/**
		 * Receives the comment's _id column value and the commenter's nickname.
		 */
		public void reply(int commentId, String nickname);
	}
	

	/**
	 * Rows are always inflated from comment_item, whatever layout id the constructor passed to the
	 * superclass; false leaves adding the view to the list itself.
	 */
	@Override
	 public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    final LayoutInflater inflater = LayoutInflater.from(context);
	    return inflater.inflate(R.layout.comment_item, parent, false);
	 }

	public CommentListAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
			int flags) {
		super(context, layout, c, from, to, flags);
		mContext = context;
		// The player exists from construction, so the first tap on a voice button can use it.
		initMediaPlayer();
	}
	
	/**
	 * The two animations are built once and kept, but every call creates a new MediaPlayer with
	 * fresh listeners. The playing animation cycles three 300 ms frames (900 ms per loop) and the
	 * loading one seven 100 ms frames (700 ms per loop); setOneShot(false) makes both repeat until
	 * stopped.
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
				Log.d("percent", percent+"");
				// The button switches from loading to playing only when buffering reports 100 while
				// the clip is playing or about to start, and the button still shows that clip.
				// Partial buffering leaves the loading animation running.
				if (percent == 100) {
					if ((mp.isPlaying() || preparing) && currentPlayingUrl.equals(currentPlayingBtn.getTag())) {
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
			
			// Completion restores the static icon on whichever button is current; the player stays
			// in its completed state until the next start resets it.
			public void onCompletion(MediaPlayer mp) {
				playingDrawable.stop();
				currentPlayingBtn.setBackgroundResource(R.drawable.yuyin);
			};
		});
	}
	
	/**
	 * If nothing is playing or preparing, the clicked clip starts. If a clip is playing, a tap on
	 * the same URL stops it, and a tap on another URL only clears the animations while playback
	 * continues; while a clip is preparing, a tap only clears the animations.
	 */
	@SuppressLint("NewApi")
	private void playSrc(String src, Button btn) {
        // initMediaPlayer recreates the player if the field is null.
        if (mp == null) {
            initMediaPlayer();
        }
        // Both animations are stopped and the previous button reset before any decision, so every
        // tap clears the old visual state, even one that starts nothing.
        loadingDrawable.stop();
        playingDrawable.stop();
        if (currentPlayingBtn != null) {
            currentPlayingBtn.setBackgroundResource(R.drawable.yuyin);
            
        }
        if (!mp.isPlaying() && !preparing) {
	        if (mp.isPlaying()) {
                mp.stop();
	        }
	        // reset returns the player to its idle state, which setDataSource requires; after a
	        // finished or stopped clip, setDataSource would throw without it.
	        mp.reset();
            // The clicked button becomes current before the thread starts, so the buffering and
            // completion listeners update this button.
            currentPlayingBtn = btn;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                currentPlayingBtn.setBackgroundDrawable(loadingDrawable);
            } else {
                currentPlayingBtn.setBackground(loadingDrawable);
            }
            loadingDrawable.start();
            currentPlayingUrl = src;
            // Set before the thread starts, so taps and buffering updates during preparation see a
            // clip in progress.
            preparing = true;
	        
	        // Prepare and start playback off the UI thread
	        Runnable playRun = new Runnable() {
                
                @Override
                public void run() {
                    try {
                        // Reading the field gives the src just set: currentPlayingUrl is assigned
                        // only in this branch, and preparing keeps the branch from running again
                        // before this finishes.
                        mp.setDataSource(currentPlayingUrl);
                        // prepare blocks until the stream is ready, which is why this work runs on
                        // its own thread and not on the UI thread.
                        mp.prepare();
                        mp.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared on success and on each caught failure, so a failed clip does not
                        // keep later taps from starting a new one.
                        preparing = false;
                    }
                }
            };
            new Thread(playRun).start();
	        
        } else {
            // Stopping leaves isPlaying false, so the next tap takes the start branch and resets
            // the player.
            if (src.equals(currentPlayingUrl)) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
            }
        }
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
        if (v != null) {
            ImageView photoView = (ImageView) v.findViewById(R.id.photoview);
            TextView nicknameTxtView = (TextView) v.findViewById(R.id.nicknameTxtView);
            TextView commenttimeView = (TextView) v
                    .findViewById(R.id.commenttimeview);
            Button btn = (Button) v.findViewById(R.id.voiceplay);
            // Column values are looked up by name; the cursor must supply photo, nickname,
            // commenttime, _id, uid, type, txt, pid, pauthor, last and url.
            final String photo = cursor.getString(cursor
                    .getColumnIndex("photo"));
            final String nickname = cursor.getString(cursor
                    .getColumnIndex("nickname"));
            int commenttime = cursor.getInt(cursor.getColumnIndex("commenttime"));
            final int commentid = cursor.getInt(cursor.getColumnIndex("_id"));
            View replyBtn = v.findViewById(R.id.commentHf);
            // The listener captures this row's id and nickname, so each rebinding installs a fresh
            // one for the comment now shown.
            replyBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (mOnReplyListener != null) {
                        
                        mOnReplyListener.reply(commentid, nickname);
                    }
                }
            });
            
            ImageLoader.getInstance().displayImage(photo, photoView);
            // The uid tag is read back on click and passed to HomeAct under EXTRA_KEY_UID.
            photoView.setTag(cursor.getInt(cursor.getColumnIndex("uid")));
            photoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int userid = (Integer) v.getTag();
                    Log.d("userid", userid+"");
                    Intent intent = new Intent(mContext, HomeAct.class);
                    intent.putExtra(HomeAct.EXTRA_KEY_UID, userid);
                    mContext.startActivity(intent);
                }
            });
            
            // The column value is scaled by the long 1000L before G.getTimeStr gets it; an int
            // product would overflow, e.g. 1500000000 × 1000 is far above 2147483647.
            commenttimeView.setText(G.getTimeStr(commenttime*1000L));
            
            if (cursor.getInt(cursor.getColumnIndex("type")) == DBHelper.COMMENT_TYPE_TXT) {
                btn.setVisibility(View.GONE);
                final String txt = cursor
                        .getString(cursor.getColumnIndex("txt"));
                
                SpannableStringBuilder ssb = null;
                // A positive pid marks a reply. If pauthor fails to parse, the parent name stays
                // empty and its span covers zero characters.
                if (cursor.getInt(cursor.getColumnIndex("pid")) > 0) {
                    String pauthornickname = "";
                    try {
                        JSONObject pauthor = new JSONObject(cursor.getString(cursor.getColumnIndex("pauthor")));
                        pauthornickname = pauthor.getString("nickname");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    
                    ssb = new SpannableStringBuilder(nickname.trim());
                    ForegroundColorSpan nicknameSpan = new ForegroundColorSpan(
                            Color.rgb(0xff, 0x66, 0x00));
                    ssb.setSpan(nicknameSpan, 0, nickname.trim().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.append("回复" + pauthornickname + " : " + txt.trim());
                    nicknameSpan = new ForegroundColorSpan(
                            Color.rgb(0xff, 0x66, 0x00));
                    // Offsets use the trimmed nickname plus the two-character literal appended
                    // after it. For nickname "Ann" and parent "Bo", the first span covers 0 to 3,
                    // the literal 3 to 5, and this span 5 to 7.
                    ssb.setSpan(nicknameSpan, nickname.trim().length() + "回复".length(), nickname.trim().length() + "回复".length() + pauthornickname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ssb = new SpannableStringBuilder(nickname.trim()+" : " + txt.trim());
                    ForegroundColorSpan nicknameSpan = new ForegroundColorSpan(
                            Color.rgb(0xff, 0x66, 0x00));
                    ssb.setSpan(nicknameSpan, 0, nickname.trim().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                nicknameTxtView.setText(ssb);
                // Text rows hide the voice button, so the label gets the full width.
                nicknameTxtView.setMaxWidth(mContext.getResources().getDimensionPixelSize(R.dimen.manhualist_comment_maxw));
                
            } else {
            	SpannableStringBuilder ssb = null;
            	if (cursor.getInt(cursor.getColumnIndex("pid")) > 0) {
            		String pauthornickname = "";
            		try {
            			JSONObject pauthor = new JSONObject(cursor.getString(cursor.getColumnIndex("pauthor")));
            			pauthornickname = pauthor.getString("nickname");
            		} catch (JSONException e1) {
            			e1.printStackTrace();
            		}
            		
            		ssb = new SpannableStringBuilder(nickname.trim());
            		ForegroundColorSpan nicknameSpan = new ForegroundColorSpan(
            				Color.rgb(0xff, 0x66, 0x00));
            		ssb.setSpan(nicknameSpan, 0, nickname.trim().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            		// Voice rows show only the names and the separator in the label; the clip
            		// itself is reached through the button.
            		ssb.append("回复" + pauthornickname + " : ");
            		nicknameSpan = new ForegroundColorSpan(
            				Color.rgb(0xff, 0x66, 0x00));
            		ssb.setSpan(nicknameSpan, nickname.trim().length() + "回复".length(), nickname.trim().length() + "回复".length() + pauthornickname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            	} else {
                	ssb = new SpannableStringBuilder(nickname.trim()+" : ");
                	ForegroundColorSpan nicknameSpan = new ForegroundColorSpan(
                			Color.rgb(0xff, 0x66, 0x00));
                	ssb.setSpan(nicknameSpan, 0, nickname.trim().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            	}
            	
            	nicknameTxtView.setText(ssb);
                // The label narrows by the button width and the padding on both sides; with 300,
                // 60 and 8 px this gives 300 - 60 - 16 = 224 px.
                nicknameTxtView.setMaxWidth(mContext.getResources().getDimensionPixelSize(R.dimen.manhualist_comment_maxw)
                        - mContext.getResources().getDimensionPixelSize(R.dimen.manhualist_comment_voicebtn_w)
                        - mContext.getResources().getDimensionPixelSize(R.dimen.manhualist_voicebtn_pl)*2);
                
                btn.setVisibility(View.VISIBLE);
                // last is in milliseconds and is shown as seconds with two decimals, so 2350
                // becomes "2.35'".
                btn.setText(String.format("%.2f\'", cursor
                                .getInt(cursor.getColumnIndex("last")) / 1000.0));
                // The tag holds the clip URL for the click handler, for the check below and for
                // the buffering listener's comparison with currentPlayingUrl.
                btn.setTag(cursor.getString(cursor.getColumnIndex("url")));
                // A recycled row keeps its button's background, so a button that no longer shows
                // the clip being played gets the static icon back.
                if (!btn.getTag().equals(currentPlayingUrl)) {
                    btn.setBackgroundResource(R.drawable.yuyin);
                }
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String url = (String) v.getTag();
                        // Each tap goes to playSrc, which decides whether to start a clip, stop it
                        // or only clear the animations.
                        playSrc(url, (Button)v);
                    }
                });
            }
        }
	}
	
	/**
	 * Releases the shared player once the list no longer needs playback.
	 */
	public void destroy() {
		if (mp != null) {
			mp.release();
		}
	}


	public void setOnReplyListener(OnReplyListener l) {
	    mOnReplyListener = l;
		
	}

}
