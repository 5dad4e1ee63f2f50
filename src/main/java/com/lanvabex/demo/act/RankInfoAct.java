/*
 * Shows the leaderboard help layout act_rankinfo under the shared action bar.
 */
package com.lanvabex.demo.act;

import android.os.Bundle;

import com.lanvabex.R;

public class RankInfoAct extends CustomUIActivity{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		initActionBar();
		setTitle("帮助");
		setContentView(R.layout.act_rankinfo);
	}
}
