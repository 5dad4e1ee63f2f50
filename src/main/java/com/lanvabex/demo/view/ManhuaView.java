/*
 * A pull-to-refresh list with an inflated header that holds an image, an author photo, an info
 * line, and comment and favorite counters, plus a no-data footer that stays hidden until asked
 * for. The constructors build the header and footer. The public getters and setters then look up
 * child views by id on each call, so no child view is cached. The like checkbox and the two
 * counter text views are found with findViewById on the whole view tree, not only on the header.
 */
package com.lanvabex.demo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvabex.R;

/**
 * 单个漫画详细信息View
 */
@Deprecated
public class ManhuaView extends PullToRefreshListView {
    /**
     * Context taken from the constructor and used to inflate the header and footer, so it must be
     * set before initHeader and initFooter run.
     */
    protected Context mContext;
    protected View mHeaderView;
    protected View mFooterView;

    /**
     * Both constructors add the header and footer inside the constructor, so they are in place
     * before any adapter is set. Pulling is allowed only from the list end.
     */
    public ManhuaView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        initHeader();
        initFooter();
        setMode(Mode.PULL_FROM_END);
    }
    public ManhuaView(Context ctx){
        super(ctx);
        mContext = ctx;
        initHeader();
        initFooter();
        setMode(Mode.PULL_FROM_END);
    }

    protected void initHeader(){
        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.manhua_header, null);
        getRefreshableView().addHeaderView(mHeaderView);
    }

    /**
     * The no-data footer is added here too, before any adapter, and starts hidden until
     * displayFootView shows it.
     */
    private void initFooter(){
        mFooterView = LayoutInflater.from(mContext).inflate(R.layout.manhua_foot_nodata_view, null);
        mFooterView.setVisibility(View.GONE);
        getRefreshableView().addFooterView(mFooterView);
    }

    public ImageView getAuthorPhotoView(){
        return (ImageView) mHeaderView.findViewById(R.id.authorphoto);
    }
    public ImageView getManhuaImgView(){
        return (ImageView) mHeaderView.findViewById(R.id.picview);
    }

    public void setManhuaImg(Drawable drawable){
        getManhuaImgView().setImageDrawable(drawable);
    }

    /**
     * Shows "nickname : desc" with only the nickname colored orange. For nickname "Ann" the span
     * covers characters 0 to 3, and " : " and the description keep the default color. A null
     * nickname throws NullPointerException at length().
     */
    public void setManhuaInfo(String nickname, String desc) {
        TextView tv = (TextView)mHeaderView.findViewById(R.id.infoview);
        SpannableStringBuilder ssb = new SpannableStringBuilder(nickname + " : " + desc);
        ForegroundColorSpan nicknameSpan = new ForegroundColorSpan(Color.rgb(0xff, 0x66, 0x00));
        ssb.setSpan(nicknameSpan, 0, nickname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(ssb);
    }

    public void setManhuaComments(int comments){
        TextView tv = (TextView) mHeaderView.findViewById(R.id.manhuacomments);
        tv.setText("一共" + comments + "条吐槽");
    }
    public void setManhuaFavs(int favs){
        TextView tv = (TextView) mHeaderView.findViewById(R.id.manhuanfavs);
        tv.setText(String.valueOf(favs));
    }

    public CheckBox getLikeIco(){
        return (CheckBox) findViewById(R.id.icolike);
    }

    public void setLiked(boolean isLike){
        getLikeIco().setChecked(isLike);
    }
    public TextView getEgView(){
        return (TextView) findViewById(R.id.egview);
    }
    public void incEg(){
    }

    public TextView getFlView(){
        return (TextView) findViewById(R.id.flview);
    }
    /**
     * Adds one to the number shown in the fl view, so text "7" becomes "8", and an empty String
     * starts it at "1". Text that is not a whole number makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void incFlv(){
        TextView tv = getFlView();
        if("".equals(tv.getText())){
            tv.setText(String.valueOf(1));
        }else{
            tv.setText(String.valueOf(Integer.parseInt(tv.getText().toString()) + 1));
        }
    }

    /**
     * True shows the no-data footer. False hides it with GONE, so it takes no space at the end of
     * the list.
     */
    public void displayFootView(boolean isnotnone){
        if(!isnotnone){
            mFooterView.setVisibility(View.GONE);
        }else{
            mFooterView.setVisibility(View.VISIBLE);
        }
    }
}
