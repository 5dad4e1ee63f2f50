/*
 * Shows one comic page and handles the reactions and comments a user sends from it. onCreate reads
 * the comic id from the launching intent and opens the local database. It then loads the comic's
 * data from the server. Only once that data arrives does it build ManhuaPageFragment and wire the
 * TucaoView listener, so every listener callback can rely on mManhuaFragment and mManhuaData being
 * set. Flowers, eggs, text and voice comments each run a server task, and successful comments are
 * also stored locally before the fragment is told to refresh. mPid is shared between reply
 * selection and sending: 0 sends a top-level comment, any other value replies to that comment.
 */
package com.lanvabex.demo.act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.helper.DBHelper;
import com.lanvabex.demo.task.CommentTask;
import com.lanvabex.demo.task.GetManhuaInfoTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.lanvabex.demo.task.ShowAttitudeTask;
import com.lanvabex.demo.util.G;
import com.lanvabex.demo.util.RecMicToMp3;
import com.lanvabex.demo.view.ManhuaPageFragment;
import com.lanvabex.demo.view.TucaoView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 有关漫画页面的操作逻辑
 *
 */
public class ManhuaViewAct extends CustomUIActivity implements ManhuaPageFragment.onManhuaPageFragmentActionListener{

    /**
     * 通知更新评论列表的id
     */
    public static final int   WHAT_ON_REFRESH_COMMENT = 10211;
    /**
     * Key under which the launching intent carries the comic id as an int; onCreate reads it with
     * getInt, which yields 0 if the key is absent but the extras bundle exists.
     */
    public static final String EXTRA_KEY_MANHUAID = "manhuaid";
    private ManhuaPageFragment mManhuaFragment;
    private TucaoView mTucaoView;
    private GetManhuaInfoTask mGetManhuaInfoTask;
    /**
     * The "data" object from the info response, kept so share() can read its "manhua" and "author"
     * children later.
     */
    private JSONObject mManhuaData;
    private DBHelper mDbHelper;
    /**
     * Writable handle opened in onCreate and closed in onDestroy before the helper itself is
     * closed.
     */
    private SQLiteDatabase mDb;
    private SysModel mSysModel;
    private int mManhuaId;
    
    /**
     * Parent comment id for the next comment sent. onReplyComment sets it, and onCancel or the
     * cancel button reset it to 0. A successful send leaves it unchanged.
     */
    private int mPid = 0;
    private View replyTipView;
    private TextView pnicknameView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_manhuaview);
        this.initActionBar();
        mUser = Usermain.getInstance(getApplicationContext());
        // The helper is built on the application context, so the database does not hold a
        // reference to this activity.
        mDbHelper = new DBHelper(getApplicationContext(), DBHelper.DB_MANHUA, DBHelper.DB_VERSION);
        mDb = mDbHelper.getWritableDatabase();
        mSysModel = new SysModel(getApplicationContext());
        // With no extras at all the page cannot know which comic to show, so the else branch warns
        // and closes the activity.
        Bundle b = this.getIntent().getExtras();
        if (b != null)
        {
            mManhuaId = b.getInt(EXTRA_KEY_MANHUAID);

            mGetManhuaInfoTask = new GetManhuaInfoTask();
            mGetManhuaInfoTask
            .setOnTaskResultListener(new OnTaskResultListener() {
                public void success(JSONObject ret) {

                    try {
                        // A response without "data" throws here and skips fragment creation, so
                        // the page stays empty but stays open.
                        mManhuaData = ret.getJSONObject("data");
                        //设置进入页面
                        mManhuaFragment = ManhuaPageFragment.newInstance(mManhuaData);
                        mManhuaFragment.setOnManhuaActionListener(ManhuaViewAct.this);
                        
                        // The tucao buttons are wired only after the fragment exists, because
                        // their callbacks read its counters and views.
                        initTucaoBtn();
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.manhuaView,
                                        mManhuaFragment).commit();
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                public void fail(String info) {
                    Toast.makeText(
                            getApplicationContext(),
                            "漫画信息获取失败",
                            Toast.LENGTH_SHORT).show();
                    // On a failed load the activity closes, since nothing on the page works
                    // without the comic data.
                    finish();
                }
                @Override
                public void after(String res, IBaseAPITask that) {
                    
                }
            });
            // Arguments are passed as strings in this order: comic id, user id, login hash, e.g.
            // "42", "7", hash.
            mGetManhuaInfoTask.execute(mManhuaId+"",   
                    mUser.getId()+"", mUser.getLoginhash());
        }
        else
        {

            Toast.makeText(
                    getApplicationContext(),
                    "参数传递错误",
                    Toast.LENGTH_SHORT).show();
            finish();
        
       
        }
    }

    /**
     * NewApi lint is suppressed because setBackground is only reached behind the SDK_INT check in
     * startRecording.
     */
    @SuppressLint("NewApi")
    private void initTucaoBtn() {
        mTucaoView = (TucaoView) findViewById(R.id.tucaoview);
        mTucaoView.setOnTucao(new TucaoView.OnTucaoListener() {
            // 录音类
            protected RecMicToMp3 mRecMicToMp3;
            // 文件名称
            protected String mFileName;
            // Wall-clock millis taken just after the recorder starts; stopRecord subtracts it to
            // get the clip length.
            long startTime;
            // Looked up lazily on the first startRecording call; stopRecording uses it and the
            // animation, so it expects a start to have happened first.
            View recording_layout;
            AnimationDrawable animationDrawable;
            @Override
            public void flower() {
                ShowAttitudeTask task = new ShowAttitudeTask();
                task.setOnTaskResultListener(new OnTaskResultListener() {

                    @Override
                    public void success(JSONObject ret) {
                       
                        try {
                            JSONObject data = ret.getJSONObject("data");
                            // The server reply's "exp" value is shown as the experience gained.
                            Toast.makeText(getApplicationContext(), "经验值+"+data.getInt("exp"), Toast.LENGTH_SHORT).show();
                            TextView tv = mManhuaFragment.getFlView();
                            // An empty counter means no flowers yet, so it becomes "1"; otherwise
                            // the text is parsed and raised by one, e.g. "5" becomes "6". The
                            // count is updated locally rather than reloaded.
                            if("".equals(tv.getText()))
                            {
                                tv.setText("1");
                            }
                            else
                            {
                                tv.setText(""+(Integer.parseInt(tv.getText().toString())+1));
                            }
                                
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void fail(String info) {
                        // Any failure is reported as the flower having already been sent, whatever
                        // info the server returned.
                        Toast.makeText(getApplicationContext(), "你已经送过鲜花了", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void after(String res, IBaseAPITask that) {
                        
                    }
                });
                // Differs from egg() only in the second argument, "1" here and "2" there, and in
                // which counter it bumps afterwards.
                task.execute(mManhuaId+"","1", mUser.getId()+"", mUser.getLoginhash(),"1");
                
            }

            @Override
            public void egg() {
                ShowAttitudeTask task = new ShowAttitudeTask();
                task.setOnTaskResultListener(new OnTaskResultListener() {

                    @Override
                    public void success(JSONObject ret) {
                       
                        try {
                            JSONObject data = ret.getJSONObject("data");
                            Toast.makeText(getApplicationContext(), "经验值+"+data.getInt("exp"), Toast.LENGTH_SHORT).show();
                            TextView tv = mManhuaFragment.getEgView();
                            if("".equals(tv.getText()))
                            {
                                tv.setText("1");
                            }
                            else
                            {
                                tv.setText(""+(Integer.parseInt(tv.getText().toString())+1));
                            }
                                
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void fail(String info) {
                        // As with flowers, any failure is reported as the egg having already been
                        // thrown.
                        Toast.makeText(getApplicationContext(), "你已经扔过鸡蛋了", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void after(String res, IBaseAPITask that) {
                        
                    }
                });
                task.execute(mManhuaId+"","2", mUser.getId()+"", mUser.getLoginhash(),"1");
            }

            @Override
            public void share() {
                JSONObject manhua;
                try {
                    // getJSONObject throws if "manhua" or "author" is missing, which lands in the
                    // outer catch, so nothing is shared.
                    manhua = mManhuaData.getJSONObject("manhua");
                    JSONObject author = mManhuaData.getJSONObject("author");
                    if (manhua != null)
                    {
                        
                        try {
                            onSysShare(manhua,  author);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void like() {
                // Only ticks the like icon in the fragment; no request is sent from here.
                mManhuaFragment.getLikeIco().setChecked(true);
                
                
            }

            @Override
            public void txtComment(final EditText et) {
                CommentTask commentTask = new CommentTask();
                // The text is captured before the field is cleared below, so the success handler
                // can store it and the failure handler can restore it.
                final String txt = et.getText().toString();
                final Usermain user = Usermain.getInstance(getApplicationContext());
                // Without a user instance nothing is sent and a login prompt is shown instead.
                if (user != null)
                {
                    commentTask.setOnComment(new CommentTask.OnCommentListener() {
                        
                        @Override
                        public void commentSuccess(JSONObject data) {
                            Log.d("data", data.toString());
                            try {
                                // The server's new comment id is stored with the current mPid.
                                // "pauthor" is saved as its JSON text, or "{}" when the reply has
                                // none. Text comments store no url and a duration of 0.
                                mDbHelper.insertComment(data.getInt("id"), mManhuaId, mPid,
                                        data.optJSONObject("pauthor") ==null ? "{}" :data.getJSONObject("pauthor").toString(), DBHelper.COMMENT_TYPE_TXT, txt, null, 0, user.getId(), user.getNickname(), user.getPhoto());
                                // The fragment rereads its comment list after the local insert, so
                                // the new comment appears without another server call.
                                mManhuaFragment.notifyCommentDataChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The input panel is closed only on success. On failure it stays open
                            // and the sent text is put back in the field.
                            mTucaoView.showTcView(false);
                            
                        }
                        
                        @Override
                        public void commentFail(String json) {
                            Toast.makeText(getApplicationContext(), "评论发送失败", Toast.LENGTH_SHORT).show();
                            et.setText(txt);
                        }
                        
                        @Override
                        public void beforeComment() {
                            
                        }
                    });
                    // Argument order: type "0" for text, parent id, text, no file, comic id,
                    // duration "0", user id, login hash, then "1" or "0" from the sync setting.
                    commentTask.execute("0",mPid+"", et.getText().toString(), null,mManhuaId+"","0", user.getId()+"", user.getLoginhash(),
                            mSysModel.commentSync() ? "1" : "0");
                    // The field is cleared and the keyboard hidden right after the request starts,
                    // not when it completes; a failure puts the text back.
                    et.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0); 
                }
                else
                {

                    Toast.makeText(
                            getApplicationContext(),
                            "请先登录",
                            Toast.LENGTH_SHORT).show();
                }
            
            }

            @Override
            public void startRecording() {
                // Recording starts before the overlay is shown, so startTime is set even if the
                // views are not yet found.
                startRecord();
                if(recording_layout == null)
                {
                    recording_layout = findViewById(R.id.recording_layout);
                }
                recording_layout.setVisibility(View.VISIBLE);
                if(animationDrawable == null)
                {

                    // Built once and cached in the field. Each frame lasts a random 0 to 40 ms,
                    // except frames 9, 11 and 13 with 0 to 200 ms, so the level meter looks
                    // irregular. setOneShot(false) loops it until stopRecording.
                    animationDrawable = new AnimationDrawable();
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_01), (int)Math.round(Math.random()*40));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_02), (int)Math.round(Math.random()*40));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_03), (int)Math.round(Math.random()*40));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_04), (int)Math.round(Math.random()*40));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_05), (int)Math.round(Math.random()*40));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_06), (int)Math.round(Math.random()*40));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_07), (int)Math.round(Math.random()*40));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_08), (int)Math.round(Math.random()*40));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_09), (int)Math.round(Math.random()*200));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_10), (int)Math.round(Math.random()*40));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_11), (int)Math.round(Math.random()*200));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_12), (int)Math.round(Math.random()*40));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_13), (int)Math.round(Math.random()*200));
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.record_14), (int)Math.round(Math.random()*40));
                    animationDrawable.setOneShot(false);
                }
                ImageView iv = (ImageView)recording_layout.findViewById(R.id.recording);
                // setBackground exists only from JELLY_BEAN (API 16); older devices use the
                // deprecated setBackgroundDrawable.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    iv.setBackgroundDrawable(animationDrawable);
                }else{
                    iv.setBackground(animationDrawable);
                }
                animationDrawable.start();
                
            }

            @Override
            public void stopRecording() {
                // The clip is stopped and possibly sent before the overlay is hidden and the
                // animation stopped.
                stopRecord();
                recording_layout.setVisibility(View.GONE);
                animationDrawable.stop();
                
            }
            
            private void stopRecord() {

                // 停止声音的录制
                if (null != mRecMicToMp3) {
                    mRecMicToMp3.stop();

                }
                // 计算录音时长
                final int duration = (int) (System.currentTimeMillis() - startTime);
                // The comparison is strict, so a clip of exactly 1000 ms is rejected as too short
                // and not uploaded.
                if (duration > 1000) // 录制时间超过1秒才发送
                {
                    final Usermain user = Usermain
                            .getInstance(getApplicationContext());
                    if (user != null) {

                        CommentTask commentTask = new CommentTask();
                        commentTask
                                .setOnComment(new CommentTask.OnCommentListener() {

                                    @Override
                                    public void commentSuccess(JSONObject data) {
                                        Log.d("data", data.toString());
                                        try {
                                            // Voice comments store no text but keep the "url"
                                            // returned by the server and the measured duration in
                                            // ms.
                                            long id = mDbHelper
                                                    .insertComment(
                                                            data.getInt("id"),
                                                            mManhuaId,
                                                            mPid,
                                                            data.optJSONObject("pauthor") ==null ? "{}" :data.getJSONObject(
                                                                    "pauthor").toString(),
                                                            DBHelper.COMMENT_TYPE_VOICE, null, data.getString("url"),
                                                            duration,
                                                            user.getId(),
                                                            user.getNickname(),
                                                            user.getPhoto());
                                            Log.d("id", id+"");
                                            mManhuaFragment.notifyCommentDataChanged();
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }

                                        mTucaoView.showTcView(false);
                                    }

                                    @Override
                                    public void commentFail(String json) {
                                        // String.valueOf makes the log line show "null" instead of
                                        // failing when no body came back.
                                        Log.d("json", String.valueOf(json));
                                        // The failure toast is posted through runOnUiThread.
                                        // Nothing else is undone here, because the input panel is
                                        // closed only on success.
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        "评论发送失败",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        });

                                    }

                                    @Override
                                    public void beforeComment() {

                                    }
                                });
                        // Same argument order as a text comment, but with type "1", no text, the
                        // recorded file path and the clip duration.
                        commentTask.execute("1", mPid+"", null, mFileName, mManhuaId+"",
                                    duration + "", user.getId() + "", user.getLoginhash(),
                                    mSysModel.commentSync() ? "1" : "0");
                                        
                    }

                } else {

                    Toast.makeText(getApplicationContext(), "录音时间过短", Toast.LENGTH_SHORT)
                            .show();
                }

            
            }

            private void startRecord() {

                // 初始化参数
                G.initCacheDir();
                
                // Each recording gets a fresh name from the current millis, e.g. voice/12345.mp3
                // under the cache root, so clips do not overwrite each other.
                mFileName = G.CACHE_SD_ROOT + "voice/" + System.currentTimeMillis() + ".mp3";
                // A new recorder is made on every start, replacing any earlier one in
                // mRecMicToMp3.
                mRecMicToMp3 = new RecMicToMp3(mFileName, 8000);

                // The no-argument Handler binds to the looper of the thread that calls
                // startRecord. Codes 2 to 8 each show their own long toast, and any other code is
                // ignored.
                mRecMicToMp3.setHandle(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 2:
                                Toast.makeText(getApplicationContext(), "无法开始录制。该终端不支持的记录。", Toast.LENGTH_LONG)
                                        .show();
                                break;
                            case 3:
                                Toast.makeText(getApplicationContext(), "文件无法产生", Toast.LENGTH_LONG)
                                        .show();
                                break;
                            case 4:
                                Toast.makeText(getApplicationContext(), "录音开始失败", Toast.LENGTH_LONG)
                                        .show();
                                break;
                            case 5:
                                Toast.makeText(getApplicationContext(), "录音失败", Toast.LENGTH_LONG)
                                        .show();
                                break;
                            case 6:
                                Toast.makeText(getApplicationContext(), "编码失败", Toast.LENGTH_LONG)
                                        .show();
                                break;
                            case 7:
                                Toast.makeText(getApplicationContext(), "文件写入失败，请检查sd卡", Toast.LENGTH_LONG)
                                        .show();
                                break;
                            case 8:
                                Toast.makeText(getApplicationContext(), "文件关闭失败，请检查sd卡", Toast.LENGTH_LONG)
                                        .show();
                                break;
                        }
                    }
                });
                // 开始录音
                mRecMicToMp3.start();
                // 记录开始录音时间,防说话时间过短
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onCancel() {
                
                // The tip view exists only after a reply was chosen, hence the null check.
                // Cancelling also drops the parent id, so the next comment is top-level.
                if(replyTipView!=null){
                    replyTipView.setVisibility(View.GONE);
                }
                mPid = 0;
            }
        });
    }

    /**
     * The database is closed when the page is destroyed. A task callback that arrives later would
     * use the closed helper.
     */
    public void onDestroy() {
        super.onDestroy();
        mDb.close();
        mDbHelper.close();
        
    }

    @Override
    public void onReplyComment(int pid,String nickname) {
        Log.d("pid,nickname",pid+","+nickname);
        // The tip view, its label and the cancel handler are looked up and wired once, on the
        // first reply.
        if(replyTipView == null)
        {
            replyTipView = findViewById(R.id.replyTipView);
            pnicknameView = (TextView) replyTipView.findViewById(R.id.pnicknameView);
            replyTipView.findViewById(R.id.cancelR).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    replyTipView.setVisibility(View.GONE);
                    // Cancelling the reply from the tip bar clears the parent id in the same way
                    // as onCancel.
                    mPid = 0;
                }
            });
        }
        // The chosen comment id becomes the parent of whatever text or voice comment is sent next.
        mPid = pid;
        pnicknameView.setText("回复"+nickname);
        replyTipView.setVisibility(View.VISIBLE);
        // Opening the input panel lets the user type or record the reply right away.
        mTucaoView.showTcView(true);
        
    }
    
}
