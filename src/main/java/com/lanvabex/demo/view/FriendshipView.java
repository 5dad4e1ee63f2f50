/*
 * A LoadMoreListView whose footer text is white when built from code or XML attributes; the
 * constructor taking a style leaves the footer colour as the parent sets it.
 */
package com.lanvabex.demo.view;

import android.content.Context;
import android.util.AttributeSet;

public class FriendshipView extends LoadMoreListView{

	public FriendshipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public FriendshipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.getFootTextView().setTextColor(getResources().getColor(android.R.color.white));
	}
	
	public FriendshipView(Context context) {
		super(context);
		this.getFootTextView().setTextColor(getResources().getColor(android.R.color.white));
	}
}
