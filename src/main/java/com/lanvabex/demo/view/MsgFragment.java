/*
 * A fragment that shows a list of user messages and loads more of them when the list is pulled
 * from its end. newInstance stores the message array as a JSON string, along with a type, in the
 * arguments. onCreate parses them back into a MsgListAdapter, onCreateView builds the list and its
 * listeners, and onStart attaches the adapter. Each pull starts a new GetUserMsgTask whose results
 * are appended to the same adapter, and tapping a message opens ManhuaViewAct or HomeAct depending
 * on the message's type.
 */
package com.lanvabex.demo.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvabex.demo.act.HomeAct;
import com.lanvabex.demo.act.ManhuaViewAct;
import com.lanvabex.demo.adapter.MsgListAdapter;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.task.GetUserMsgTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MsgFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back by onCreate.
     */
    public static final String EXTRA_MSG_LIST_KEY = "msgdatakey";
    public static final String EXTRA_MSG_TYPE_KEY = "msgtype";
    private PullToRefreshListView mMsgListView;
    private MsgListAdapter mMsgListAdapter;
    private GetUserMsgTask mGetUserMsgTask;
    /**
     * Current user whose id and login hash are sent with every message request.
     */
    private Usermain mUser;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMsgListView = new PullToRefreshListView(getActivity());
        mMsgListView.getRefreshableView().setFooterDividersEnabled(true);
        // Padding is given in raw pixels, not dp.
        mMsgListView.setPadding(15, 0, 15, 0);
        mMsgListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mMsgListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A task still running from an earlier pull is cancelled before a new one replaces
                // it in mGetUserMsgTask.
                if(mGetUserMsgTask != null){
                    mGetUserMsgTask.cancel(true);
                }
                mGetUserMsgTask = new GetUserMsgTask();
                mGetUserMsgTask.setOnTaskResultListener(new OnTaskResultListener(){
                    @Override
                    public void success(JSONObject ret) {
                        try {
                            // The response's "data" array is appended to the adapter. A response
                            // without it is printed and adds nothing.
                            JSONArray data = ret.getJSONArray("data");
                            mMsgListAdapter.addData(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void fail(String info) {
                        // The toast is posted through runOnUiThread, so it is shown on the main
                        // thread whichever thread calls fail. A fragment already detached from its
                        // screen has no activity and shows none.
                        if(getActivity() == null){
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(),"消息加载失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void after(String res, IBaseAPITask that) {
                        mMsgListView.onRefreshComplete();
                    }
                });
                // An empty adapter requests from offset 0. Otherwise the id of the last adapter
                // item becomes the offset, so if the last item's id is 120, 120 is passed with a
                // count of 5.
                if(mMsgListAdapter.getCount() == 0){
                    mGetUserMsgTask.execute(mMsgListAdapter.getType(), 0, 5, 0,
                            0, mUser.getId(), mUser.getLoginhash());
                }   else {
                    int offset = (int) mMsgListAdapter.getItemId(mMsgListAdapter.getCount() - 1);
                    mGetUserMsgTask.execute(mMsgListAdapter.getType(), offset, 5, 2,
                            0, mUser.getId(), mUser.getLoginhash());
                }
            }
        });
        mMsgListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The clicked position is shifted down by one before the lookup, so list position
                // 1 reads adapter message 0. A null message is ignored.
                JSONObject msg = mMsgListAdapter.getMsg(pos - 1);
                if(msg != null){
                    try {
                        // The content field is itself a JSON string and is parsed a second time to
                        // read picid or follower from it.
                        String content = msg.getString("content");
                        JSONTokener tokener = new JSONTokener(content);
                        JSONObject info = (JSONObject) tokener.nextValue();
                        int type = msg.getInt("type");
                        // Comment and like messages open ManhuaViewAct with the picid, follow
                        // messages open HomeAct with the follower's id, and other types do
                        // nothing. A missing field raises JSONException, which is printed and
                        // stops the navigation.
                        if(type == MsgListAdapter.MSG_TYPE_COMMENT || type == MsgListAdapter.MSG_TYPE_LIKE){
                            Intent intent = new Intent(getActivity(), ManhuaViewAct.class);
                            intent.putExtra(ManhuaViewAct.EXTRA_KEY_MANHUAID, info.getInt("picid"));
                            startActivity(intent);
                        }else if(msg.getInt("type") == MsgListAdapter.MSG_TYPE_FOLLOW){
                            Intent intent = new Intent(getActivity(), HomeAct.class);
                            intent.putExtra(HomeAct.EXTRA_KEY_UID,info.getInt("follower"));
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return mMsgListView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from newInstance, so a fragment created without them fails here at
        // creation.
        if(getArguments() == null) {
            throw new RuntimeException("you must set the arguments, use newInstance");
        }
        mUser = Usermain.getInstance(getActivity());
        try {
            // A string that does not parse as a JSON array is printed, and no adapter is created.
            JSONArray data = new JSONArray(getArguments().getString(EXTRA_MSG_LIST_KEY));
            int type = getArguments().getInt(EXTRA_MSG_TYPE_KEY);
            mMsgListAdapter = new MsgListAdapter(getActivity(), data);
            mMsgListAdapter.setType(type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The array is stored as its string form because Bundle has no JSONArray type, and onCreate
     * parses it back.
     */
    public static MsgFragment newInstance(JSONArray msgs, int type){
        MsgFragment f = new MsgFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_MSG_LIST_KEY, msgs.toString());
        args.putInt(EXTRA_MSG_TYPE_KEY, type);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MsgFragment", "onStart");
        // The adapter is attached here, after onCreate has built it and onCreateView has built the
        // list.
        mMsgListView.setAdapter(mMsgListAdapter);
    }
}
