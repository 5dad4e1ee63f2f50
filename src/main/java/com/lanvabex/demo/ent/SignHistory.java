package com.lanvabex.demo.ent;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.io.Serializable;

/**
 * 签到历史
 */
public class SignHistory implements Serializable{

	private Context mContext;
	public static final String SIGN_HISTORY_REF = "com.lanvabex.signhistory";
	public static final String LAST_SIGN_KEY = "com.lanvabex.signhistory.lastsign";
	public static final String SIGN_COUNTER_KEY = "com.lanvabex.signhistory.counter";
	private SharedPreferences mSp;
	
	public SignHistory(Context ctx){
		mContext = ctx;
		mSp = mContext.getSharedPreferences(SIGN_HISTORY_REF, Context.MODE_PRIVATE);
	}
	
	/**
	 * Days start at current - current % 86400000, which is UTC midnight. Returns 0 if already
	 * signed today. Signing after yesterday's start adds 1 to the streak; any older or missing
	 * sign resets it to 1.
	 */
	public int signToday(int uid){
		long lastSign = mSp.getLong(LAST_SIGN_KEY+uid, 0);
		long current = System.currentTimeMillis();
		if(lastSign!=0 && lastSign>=(current - current%DateUtils.DAY_IN_MILLIS - DateUtils.DAY_IN_MILLIS)){
			if(lastSign >= (current - current%DateUtils.DAY_IN_MILLIS)){
				return 0;
			}
			// If a sign time is stored but no counter exists, the -1 default makes the streak 0.
			int counter = mSp.getInt(SIGN_COUNTER_KEY+uid, -1);
			mSp.edit()
				.putLong(LAST_SIGN_KEY+uid, current)
				.putInt(SIGN_COUNTER_KEY+uid, counter+1)
				.commit();
			return counter+1;
		} else {
			mSp.edit()
				.putLong(LAST_SIGN_KEY+uid, current)
				.putInt(SIGN_COUNTER_KEY+uid, 1)
				.commit();
			return 1;			
		}
	}
	
	/**
	 * Returns the streak if the last sign time is after today's UTC midnight, otherwise 0.
	 */
	public int isSigned(int uid){
		long lastSign = mSp.getLong(LAST_SIGN_KEY+uid, 0);
		long current = System.currentTimeMillis();
		if(lastSign>(current - current%DateUtils.DAY_IN_MILLIS))
			return mSp.getInt(SIGN_COUNTER_KEY+uid,-1);
		return 0;
	}
}
