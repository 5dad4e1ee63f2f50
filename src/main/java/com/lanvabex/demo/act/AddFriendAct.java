/*
 * Builds the add-friend screen and wires each of three buttons to its own activity by matching
 * index in two parallel arrays: user search, Tencent Weibo friends or Sina Weibo friends.
 */
package com.lanvabex.demo.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.lanvabex.R;

/**
 * 添加好友：搜索用户，或从腾讯微博、新浪微博找好友。
 */
public class AddFriendAct extends CustomUIActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_addfriend);
		initActionBar();
		setTitle("添加好友");
		int[] buttons = { R.id.searchBtn, R.id.tqqBtn, R.id.sinaBtn };
		final Class<?>[] targets = { SearchFriendAct.class, TqqAddFriendAct.class, WeiboAddFriendAct.class };
		for (int i = 0; i < buttons.length; i++) {
			// Copied into a final local so each anonymous listener keeps its own target class
			// rather than reading the loop index later.
			final Class<?> target = targets[i];
			findViewById(buttons[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(AddFriendAct.this, target));
				}
			});
		}
	}
}
