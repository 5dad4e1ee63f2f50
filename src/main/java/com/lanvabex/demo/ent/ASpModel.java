package com.lanvabex.demo.ent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base for models that each keep their own private SharedPreferences file, named by
 * getSpNameSpace.
 */
public abstract class ASpModel {

	protected Context mContext;
	protected SharedPreferences mSp;
	
	public ASpModel(Context ctx){
		mContext = ctx;
		// Called from the base constructor before subclass fields are set, so getSpNameSpace must
		// not depend on them.
		mSp = mContext.getSharedPreferences(getSpNameSpace(), Context.MODE_PRIVATE);
	}
	
	protected abstract String getSpNameSpace();
	
	/**
	 * Wipes every key in this namespace and returns the commit result.
	 */
	public boolean clear(){
		SharedPreferences.Editor e = mSp.edit();
		e.clear();
		return e.commit();
	}
}
