/*
 * Displays a feed in which each element of mData holds a "manhua" object and an "author" object.
 * getView reuses row views through a ViewHolder kept in each view's tag and binds the author
 * photo, nickname and time, the picture sized from its panel count, the comment and favourite
 * counts, the like checkbox and an inline comment preview. The preview rows come from one shared
 * CommentListShortAdapter, whose data is replaced for each row before its views are copied in.
 * Taps are passed to the OnManhuaItemClickListener set by setManhuaItemClickListener, and a like
 * tap also starts UnlikeTask or ShowAttitudeTask. The holder field always refers to the row bound
 * last, which getHolder returns and destroy clears.
 */
package com.lanvabex.demo.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvabex.R;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.task.ShowAttitudeTask;
import com.lanvabex.demo.task.UnlikeTask;
import com.lanvabex.demo.util.G;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManhuaListAdapter extends BaseAdapter {
	private FragmentActivity mContext;
	private JSONArray mData;
	private OnManhuaItemClickListener mListener;
	private SysModel mSysModel;
	/**
	 * A single adapter shared by every row; getView resets its data to the current row's comment
	 * list each time it is used.
	 */
	private CommentListShortAdapter mCommentListShortAdapter;
	private Usermain mUser;
	
	/**
	 * Overwritten on every getView call, so it refers to the row bound most recently, not to any
	 * fixed row.
	 */
	ViewHolder holder;
	

	public class ViewHolder {
		public ImageView photoView,picView;
		public TextView nicknameView,datetimeView,commentsView,favsView;
		public CheckBox icoLike;
		public View likeClickArea,plClickArea;
		LinearLayout commentsFrameLayout,commentsListView;
    }
	
	/**
	 * Options for the large picture only: a stub image while loading, a fallback image on failure,
	 * and memory and disk caching. The author photo is loaded with the loader's default options.
	 */
	DisplayImageOptions options;
	
	public ManhuaListAdapter( FragmentActivity context,JSONArray data ){
		mContext=context;
		mData=data;
		mSysModel = new SysModel(mContext);
		mCommentListShortAdapter = new CommentListShortAdapter(mContext,new JSONArray());
		mUser = Usermain.getInstance(mContext);
		
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.showStubImage(R.drawable.no3)
				.showImageOnFail(R.drawable.no2)
				.cacheInMemory().cacheOnDisc()
				.displayer(new SimpleBitmapDisplayer()).build();
	}
	
	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Returns the element's "offset" field rather than the manhua id, or 0 when the element has no
	 * such field.
	 */
	@Override
	public long getItemId(int position) {
		long id=0;
		try {
			id=mData.getJSONObject(position).getLong("offset");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	public JSONObject getData(int position) throws JSONException{
		return mData.getJSONObject(position);
	}
	
	/**
	 * Throws JSONException when the element at this position has no "manhua" object; getView
	 * catches it and returns the view without binding it.
	 */
	public JSONObject getManhua(int position) throws JSONException{
		return getData(position).getJSONObject("manhua");
	}
	
	public JSONObject getAuthor(int position) throws JSONException{
		return getData(position).getJSONObject("author");
	}
	
	public ViewHolder getHolder() {
		return holder;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d("getView", position+"");
    	try {
    		final JSONObject manhua=getManhua(position);
    		final JSONObject author=getAuthor(position);
    		final JSONArray commentlist=manhua.optJSONArray("commentlist");
    		holder=null;

           
            // A recycled row already carries its ViewHolder as its tag, so the findViewById
            // lookups are done only once per inflated view.
            if (convertView==null) {
            	holder=new ViewHolder();
         	    convertView = LayoutInflater.from(mContext).inflate(R.layout.manhua_listitem, parent, false);
         	    
         	    holder.photoView= (ImageView) convertView.findViewById(R.id.authorphoto);
         	    holder.nicknameView =(TextView)convertView.findViewById(R.id.authornickname);
         	    holder.datetimeView =(TextView)convertView.findViewById(R.id.manhuantime);
         	    holder.picView =(ImageView)convertView.findViewById(R.id.manhuapic);
         	    holder.commentsView=(TextView)convertView.findViewById(R.id.manhuacomments);
         	    holder.favsView=(TextView)convertView.findViewById(R.id.manhuanfavs);
         	   holder.commentsFrameLayout=(LinearLayout)convertView.findViewById(R.id.commentsFrameLayout);
         	    holder.icoLike=(CheckBox)convertView.findViewById(R.id.icolike);
         	    holder.likeClickArea= convertView.findViewById(R.id.likeClickArea);
         	    holder.plClickArea= convertView.findViewById(R.id.plClickArea);
         	    holder.commentsListView=(LinearLayout) holder.commentsFrameLayout.findViewById(R.id.commentsListView);

         	    convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            

            // Final so the photo click listener can hand the author's uid to photoClick.
            final int uid = manhua.getInt("uid");
            
            
            String photo = author.getString("photo");
            String nickname = author.getString("nickname");
            int datetime = manhua.getInt("datetime");
            String pic = manhua.getString("largepicurl");
            int comments = manhua.getInt("comments");
            int favs = manhua.getInt("favs");

            ImageLoader.getInstance().displayImage(photo, holder.photoView);
            holder.photoView.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				if ( mListener!=null ){
    					mListener.photoClick(uid,position);
    				}
    			}
    		});
            holder.nicknameView.setText(nickname);
            // datetime is in seconds; 1000L makes the product a long, so the multiplication cannot
            // overflow int. The pattern has no year and uses the device's default time zone.
            holder.datetimeView.setText((new SimpleDateFormat("MM.dd HH:mm")).format(new Date(datetime*1000L)));

            int tabnum = manhua.getInt("tabnum");
            // height/width ratio of the picture for the given number of panels
            double ratio = (tabnum*(140+146)+(tabnum-1)*5+135.0) /460.0; 
            // The width begins at G.sw(mContext) and subtracts the outer list margin twice, the
            // left and right manhua margins, and the manhua padding twice.
            int width = G.sw(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.manhualist_layout_m) *2
            - mContext.getResources().getDimensionPixelSize(R.dimen.manhualist_manhua_ml)
            - mContext.getResources().getDimensionPixelSize(R.dimen.manhualist_manhua_mr)
            - mContext.getResources().getDimensionPixelSize(R.dimen.manhualist_manhua_p)*2;
    		// With tabnum 2, ratio = 712/460 ≈ 1.548, so a width of 600 px gives a height of 929.
    		int height = (int) Math.round(width*ratio);

            Log.d("ManhuaListAdapter:width,height", width+","+height );
    		// These maximums limit the picture to the computed box, so the stretched image takes
    		// the height that matches its panel count.
    		holder.picView.setMaxHeight(height);
    		holder.picView.setMaxWidth(width);
    		
            
            
            ImageLoader.getInstance().displayImage(pic, holder.picView,options);
            // The current position is stored in the tag, and the click listener reads it back from
            // the view when it fires.
            holder.picView.setTag(position);
            holder.picView.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				int pos = (Integer) v.getTag();
    				if ( mListener!=null ){
    					mListener.picClick(pos);
    				}
    			}
    		});
            holder.commentsView.setText(comments+"");
            // A tap on the comment count goes to picClick, as do taps on the picture, plClickArea
            // and the comment preview.
            holder.commentsView.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				if ( mListener!=null ){
    					mListener.picClick(position);
    				}
    			}
    		});
            holder.favsView.setText(favs+"");
            holder.icoLike.setTag(manhua.getInt("id"));
            // The checked state is set on every bind because a recycled row keeps the checkbox
            // state of the last entry it showed; any value other than 1 means not liked.
            if(manhua.getInt("haslike")==1){
            	holder.icoLike.setChecked(true);
            }else{
            	holder.icoLike.setChecked(false);
            }
            
            holder.likeClickArea.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// The checkbox is looked up inside the tapped area, and its tag holds the
    				// manhua id that was set during the last bind.
    				CheckBox likeBox = (CheckBox) v.findViewById(R.id.icolike);
    				int manhuaid = (Integer) likeBox.getTag();
					Log.d("like",manhuaid+","+likeBox.isChecked());
    				// The checkbox is toggled by hand. A checked box is unchecked and UnlikeTask
    				// is started; an unchecked box is checked and ShowAttitudeTask is given the
    				// manhua id, "0", the user id, the login hash and "1" or "0" from likeSync.
    				if(likeBox.isChecked()){
    					likeBox.setChecked(false);
    					
    					UnlikeTask unlikeTask = new UnlikeTask();
						unlikeTask.execute(manhuaid+"",mUser.getId()+"",mUser.getLoginhash());
						
					}else{
						likeBox.setChecked(true);
						
						ShowAttitudeTask showAttitudeTask = new ShowAttitudeTask();
						showAttitudeTask.execute(manhuaid+"","0",mUser.getId()+"",mUser.getLoginhash(),mSysModel.likeSync()?"1":"0" );
					}
    				if ( mListener!=null ){
    					// The listener receives the checked state after the toggle, so true means
    					// a like was just sent.
    					mListener.likeClick(position, manhuaid, likeBox.isChecked());
    				}
    			}
    		});
            
            holder.plClickArea.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				if ( mListener!=null ){
    					mListener.picClick(position);
    				}
    			}
    		});
            
            

            // optJSONArray returns null when "commentlist" is missing or is not an array, so the
            // preview shows only for a list that is present and not empty.
            if( commentlist!=null && commentlist.length()>0  ){
            	holder.commentsFrameLayout.setVisibility(View.VISIBLE);
            	Log.d("commentlist", commentlist.toString());
            	mCommentListShortAdapter.setData(commentlist);
            	// The old children are removed first, so a recycled row does not keep the comments
            	// of the entry it showed before.
            	holder.commentsListView.removeAllViews();
            	for(int i=0; i<mCommentListShortAdapter.getCount();i++){
            		// Passing null as convertView makes the shared adapter build new views, each
            		// of which is added to this row's layout.
            		holder.commentsListView.addView(mCommentListShortAdapter.getView(i, null, holder.commentsListView));
            	}
            	
            	holder.commentsFrameLayout.setClickable(true);
            	holder.commentsFrameLayout.setTag(position);
            	holder.commentsFrameLayout.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				if ( mListener!=null ){
        					int pos = (Integer) v.getTag();
        					mListener.picClick(pos);
        				}
        			}
        		});
            	
            	
            }else{
            	Log.d("commentlist", "null");
            	holder.commentsFrameLayout.setVisibility(View.GONE);
            }

    	} catch (JSONException e) {
			e.printStackTrace();
		}
        return convertView;
	}

	public void setManhuaItemClickListener( OnManhuaItemClickListener listener){
		mListener=listener;
	}
	
	/**
	 * Receives row taps; picClick covers every tap that opens an entry, not just taps on the
	 * picture.
	 */
	public static interface OnManhuaItemClickListener {
		void likeClick( int position,int manhuaId,boolean isChecked ) ;
		void photoClick( int uid,int position ) ;
		void picClick( int position );
    }

	public void setData(JSONArray data) {
		mData=data;
		this.notifyDataSetChanged();
	}
	
	public JSONArray getData() {
		// Returns an empty array, not null, when no data has been set.
		return mData==null?new JSONArray():mData;
	}
	
	/**
	 * Clears the last bound holder and passes the destroy call on to the shared comment adapter.
	 */
	public void destroy(){
		Log.d("ManhuaListAdapter", "destroy");
		holder=null;
		mCommentListShortAdapter.destroy();
	}

}
