/*
 * A ListView with one inflated header of profile figures and an optional footer for the empty
 * case. setHeaderView inflates the header and keeps a reference to it. Every other setter and
 * getter looks up a child of that header by id and fills it or attaches a listener. Because of
 * this, setHeaderView must be called first, or those calls throw a NullPointerException.
 */
package com.lanvabex.demo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvabex.R;

public class DtListView extends ListView {
	private LinearLayout mInfoHeader;
	/**
	 * Stored by whichever constructor ran and used to inflate the header and footer layouts.
	 */
	private Context mContext;

	public DtListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public DtListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public DtListView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Calling this again adds another header, and later setters then affect only the newest one.
	 */
	public void setHeaderView(int layoutid) {
		mInfoHeader = (LinearLayout) LayoutInflater.from(mContext).inflate(
				layoutid, null, false);
		addHeaderView(mInfoHeader);
	}

	public ImageView getPhotoView() {
		return ((ImageView) mInfoHeader.findViewById(R.id.photoview));
	}

	public void setExp(int exp, int max) {
		ProgressBar expView = (ProgressBar) mInfoHeader
				.findViewById(R.id.expview);
		TextView expvalueView = (TextView) mInfoHeader
				.findViewById(R.id.expvalueView);
		// Sets an integer percentage of max. Exp 30 and max 120 give 0.25 * 100 = 25. With max 0
		// the double division gives infinity or NaN, which the int cast turns into
		// Integer.MAX_VALUE or 0.
		expView.setProgress((int) (((double) exp / max) * 100));
		expvalueView.setText(exp + "/" + max);
	}

	public void setScore(int score) {
		TextView scoreView = (TextView) mInfoHeader.findViewById(R.id.scoreview);
		// Appending an empty string turns the number into decimal text; passing the int alone to
		// setText would be read as a resource id.
		scoreView.setText(score + "");
	}
	public void setLevel(int level) {
		TextView levelView = (TextView) mInfoHeader.findViewById(R.id.levelView);
		levelView.setText(level + "");
	}

	public void setFans(int fans) {
		TextView fansView = (TextView) mInfoHeader.findViewById(R.id.fansView);
		fansView.setText(fans + "");
	}
	public void setFansClick(View.OnClickListener l) {
		View fansView = mInfoHeader.findViewById(R.id.fansAreaView);
		fansView.setOnClickListener(l);
	}
	public void setFollowers(int followers) {
		TextView followersView = (TextView) mInfoHeader
				.findViewById(R.id.followView);
		followersView.setText(followers + "");
	}
	public void setFollowersClick(View.OnClickListener l) {
		View followersView = mInfoHeader
				.findViewById(R.id.followAreaView);
		followersView.setOnClickListener(l);
	}


	public void setLikes(int likes) {
		TextView likesView = (TextView) mInfoHeader
				.findViewById(R.id.likeView);
		likesView.setText(likes + "");
	}
	public void setLikesClick(View.OnClickListener l) {
		View likesView = mInfoHeader
				.findViewById(R.id.likeAreaView);
		likesView.setOnClickListener(l);
	}
	public void setInfoSign(String infosign) {
		TextView infosignView = (TextView) mInfoHeader
				.findViewById(R.id.infosignView);
		infosignView.setText(infosign);
	}

	/**
	 * Each call inflates and adds a new footer, so repeated calls stack several footers.
	 */
	public void noData() {
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.dtlist_footer, null);
		addFooterView(v);
	}

}
