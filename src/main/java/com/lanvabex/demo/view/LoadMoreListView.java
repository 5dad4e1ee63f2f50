/*
 * ListView whose footer acts as a load-more button: every constructor inflates and attaches it.
 * Tapping the footer text while it reads the "more" string switches it to a loading state and
 * calls the registered OnLoadMoreListener. Callers return the footer to its clickable state with
 * finishFootView once loading ends, hide or show it with displayFootView, or detach it with
 * removeFootView.
 */
package com.lanvabex.demo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvabex.R;

public class LoadMoreListView extends ListView {

	protected View mFooterView;
	private TextView mFooterTextView = null;
	private ProgressBar mFooterProgressBar = null;
	protected Context mContext;
	
	public LoadMoreListView(Context context) {
		super(context);
		mContext = context;
		initFooter();
	}
	
	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initFooter();
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initFooter();
	}
	
	/**
	 * Needs mContext, which each constructor sets before calling this.
	 */
	protected void initFooter() {
		mFooterView = LayoutInflater.from(mContext).inflate(R.layout.refresh_list_footer, null);
		addFooterView(mFooterView);
		
		mFooterProgressBar = (ProgressBar)mFooterView.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterTextView = (TextView)mFooterView.findViewById(R.id.refresh_list_footer_text);
		
		mFooterTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Because of this text check, taps are ignored during loading until finishFootView
                // restores the "more" text.
                if(getContext().getString(R.string.app_list_footer_more).equals(mFooterTextView.getText()) ) {
                    mFooterTextView.setText(R.string.app_list_footer_loading);
                    mFooterProgressBar.setVisibility(View.VISIBLE);
                    if (mLoadMoreListener != null) {
                    	mLoadMoreListener.loadmore();
                    }
                }
            }
        });
	}
	
	public void addHeaderView(int resid) {
		View header = LayoutInflater.from(mContext).inflate(resid, null);
		addHeaderView(header);
	}
	
	public void finishFootView() {
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterTextView.setText(R.string.app_list_footer_more);
	}
	
	public void displayFootView(boolean isnotnone) {
		if (!isnotnone) {
			mFooterView.setVisibility(View.GONE);
		} else {
			mFooterView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resets the footer to its "more" state before detaching it, so a footer re-added later can be
	 * clicked.
	 */
	public void removeFootView() {
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterTextView.setText(R.string.app_list_footer_more);
		this.removeFooterView(mFooterView);
	}
	
	public TextView getFootTextView() {
		return mFooterTextView;
	}
	
	public interface OnLoadMoreListener {
		public void loadmore();
	}
	
	/**
	 * Optional; when it is null, a tap still switches the footer to loading.
	 */
	private OnLoadMoreListener mLoadMoreListener;
	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mLoadMoreListener = listener;
	}
	
}
