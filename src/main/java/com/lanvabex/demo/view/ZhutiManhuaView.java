/*
 * Uses a subclass of ManhuaView whose initHeader override inflates zhuti_manhua_header into
 * mHeaderView and adds it as a header of the refreshable view.
 */
package com.lanvabex.demo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.lanvabex.R;

public class ZhutiManhuaView extends ManhuaView {

    public ZhutiManhuaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void initHeader() {
        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.zhuti_manhua_header, null);
        this.getRefreshableView().addHeaderView(mHeaderView);
    }
    
}
