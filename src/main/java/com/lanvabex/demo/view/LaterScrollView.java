/*
 * ScrollView subclass that only forwards the three standard view constructors and adds no
 * behaviour of its own.
 */
package com.lanvabex.demo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class LaterScrollView extends ScrollView {

	public LaterScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LaterScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LaterScrollView(Context context) {
		super(context);
	}
}
