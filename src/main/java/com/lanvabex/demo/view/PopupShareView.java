/*
 * A full-width popup inflated from a share layout. Its cancel button dismisses it, and three
 * setters attach the caller's click listeners to the share targets inside it.
 */
package com.lanvabex.demo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lanvabex.R;

public class PopupShareView extends PopupWindow {
    /**
     * The content view comes from a static method because it must exist in the super call, before
     * the instance itself exists.
     */
    public PopupShareView(Context ctx) {
        super(createContentView(ctx), WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(false);

        getContentView().findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.nil));
    }

    static View createContentView(Context ctx){
        return LayoutInflater.from(ctx).inflate(R.layout.view_popupshare, null, false);
    }

    /**
     * Each setter finds its target in the content view on every call, so calling it again replaces
     * the earlier listener.
     */
    public void setOnTqqClickListener(View.OnClickListener l){
        getContentView().findViewById(R.id.shareToTqqView).setOnClickListener(l);
    }
    public void setOnWxClickListener(View.OnClickListener l){
        getContentView().findViewById(R.id.shareToWxView).setOnClickListener(l);
    }
    public void setOnWxFriendsClickListener(View.OnClickListener l){
        getContentView().findViewById(R.id.shareToWxFriendView).setOnClickListener(l);
    }
}
