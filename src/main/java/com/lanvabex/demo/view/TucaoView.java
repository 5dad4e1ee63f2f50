/*
 * Wraps the view_tucao layout in a FrameLayout and turns its controls into calls on one
 * OnTucaoListener: egg, flower, like and share buttons, sending text by the IME send action or the
 * send button, and press-and-hold recording. The header image shows or hides a span panel and
 * keeps the expanded state as a Boolean in its tag, and hiding also reports onCancel. A switch
 * button swaps between the voice button and the text area. Each callback is skipped while no
 * listener is set through setOnTucao.
 */
package com.lanvabex.demo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvabex.R;

public class TucaoView extends FrameLayout {
    
    private Context mContext;
    private EditText tcEtView;
    private LinearLayout txtAreaView;
    private ImageView tcHeaderView;
    private View tcSpanView;
    LinearLayout tcView;
    
    private OnTucaoListener mOnTucaoListener;
    
    public TucaoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();

    }

    public TucaoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public TucaoView(Context context) {
        super(context);
        mContext = context;
        initView();
    }
    
    /**
     * The tag written here is what the header click reads, and onCancel fires only when hiding,
     * including a hide caused by that click.
     */
    public void showTcView(boolean show) {
        if (show) {
            tcHeaderView.setImageResource(R.drawable.tc_right1);
            tcSpanView.setVisibility(View.VISIBLE);
        } else {
            tcHeaderView.setImageResource(R.drawable.tc_right);
            tcSpanView.setVisibility(View.GONE);
        }
        tcHeaderView.setTag(show);
        if (!show && mOnTucaoListener!=null) {
            mOnTucaoListener.onCancel();
        }
    }
    
    private void initView() {
        // Inflated with a null parent, so the layout_ attributes on the XML root are not applied,
        // and addView at the end gives it default FrameLayout params.
        tcView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.view_tucao, null);
        tcEtView = (EditText) tcView.findViewById(R.id.comment_txt);
        tcEtView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_SEND is consumed, and other editor actions return false and keep
                // their default handling.
                boolean res = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {//发送
                    res = true;
                    if (mOnTucaoListener != null) {
                        // The EditText itself is passed, so reading or clearing its text is left
                        // to the listener.
                        mOnTucaoListener.txtComment(tcEtView);
                    }
                } 
                return res;
            }
        });
        tcSpanView = tcView.findViewById(R.id.tucaospan);
        tcSpanView.findViewById(R.id.sendbtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTucaoListener != null) {
                    mOnTucaoListener.txtComment(tcEtView);
                }
            }
        });
        tcHeaderView = (ImageView) tcView.findViewById(R.id.tcheaderview);
        // The starting value true treats the panel as expanded, so the first header click hides
        // it.
        tcHeaderView.setTag(true);
        tcHeaderView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean expanded = (Boolean) v.getTag();
                showTcView(!expanded);
            }
        });
        tcView.findViewById(R.id.txtvoiceswitch).setOnClickListener(new OnClickListener() {

            // This state belongs to this listener and starts as true, meaning the voice button is
            // showing, so the first click switches to the text area.
            boolean isVoice = true;
            @Override
            public void onClick(View v) {
                // The lookups run on this FrameLayout and find these views inside tcView because
                // tcView is added as a child at the end of initView.
                View btnvoice = findViewById(R.id.btnvoice);
                View txtarea = findViewById(R.id.txtarea);
                if (isVoice) {
                    btnvoice.setVisibility(View.GONE);
                    txtarea.setVisibility(View.VISIBLE);
                    isVoice = false;
                } else {
                    btnvoice.setVisibility(View.VISIBLE);
                    txtarea.setVisibility(View.GONE);
                    isVoice = true;
                }
            }
        });
        // Only ACTION_DOWN and ACTION_UP are acted on; a cancelled gesture ends like ACTION_UP.
        // Returning false leaves the event to the button's normal handling.
        tcView.findViewById(R.id.btnvoice).setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This cast assumes btnvoice is a Button.
                Button btn = (Button) v;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The label swaps between two fixed strings while the button is held.
                    btn.setText("松手停止");
                    onStartRecord();
                } 
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    btn.setText("按住评论");
                    onStopRecord();
                }
                return false;
            }
        });
        
        tcView.findViewById(R.id.onegg).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
               onEgg(); 
            }
        });
        tcView.findViewById(R.id.onflower).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onFlower();
            }
        });
        tcView.findViewById(R.id.onlike).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onLike();
            }
        });
        tcView.findViewById(R.id.onshare).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mOnTucaoListener != null) {
                    mOnTucaoListener.share();
                }
            }
        });
        this.addView(tcView);
    }
    
    /**
     * The button handlers call these public methods, and other code can also call them directly to
     * fire the same callbacks.
     */
    public void onEgg() {
        if (mOnTucaoListener != null) {
            mOnTucaoListener.egg();
        }
    }
    
    public void onLike() {
        if (mOnTucaoListener != null) {
            mOnTucaoListener.like();
        }
    }
    
    public void onFlower() {
        if (mOnTucaoListener != null) {
            mOnTucaoListener.flower();
        }
    }
    
    public void onTxtComment(EditText et) {
        if (mOnTucaoListener != null) {
            mOnTucaoListener.txtComment(et);
        }
    }
    
    public void onStartRecord() {
        if (mOnTucaoListener != null) {
            mOnTucaoListener.startRecording();
        }
    }
    
    public void onStopRecord() {
        if (mOnTucaoListener != null) {
            mOnTucaoListener.stopRecording();
        }
    }
    
    /**
     * This replaces any earlier listener, and passing null turns off all callbacks.
     */
    public void setOnTucao(OnTucaoListener l) {
        mOnTucaoListener = l;
    }
    
    /**
     * egg, flower, like and share come from their buttons, txtComment from the send action or
     * button, startRecording and stopRecording from pressing and releasing the voice button, and
     * onCancel from hiding the panel.
     */
    public static interface OnTucaoListener {
        void egg();
        void flower();
        void like();
        void txtComment(EditText et);
        void startRecording();
        void stopRecording();
        void share();
        void onCancel();
    }
    
    
}
