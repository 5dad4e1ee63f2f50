/*
 * Shows a grid of one user's albums. The user id comes from the "userid" extra and defaults to the
 * signed-in user. GetUserboardTask fetches the list, and its success callback replaces mBoards and
 * tells the adapter to redraw. BoardAdapter reads every cell straight from mBoards, so the grid
 * reflects the last list received. A tap passes the album's id and the same user id to
 * BoardManhuaListAct.
 */
package com.lanvabex.demo.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvabex.R;
import com.lanvabex.demo.task.GetUserboardTask;
import com.lanvabex.demo.task.IBaseAPITask;
import com.lanvabex.demo.task.OnTaskResultListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户的画册列表。Each album (id 0 is the default album) opens BoardManhuaListAct.
 */
public class ManhuaBoardAct extends CustomUIActivity {

	/**
	 * Starts empty so the grid shows no cells until the first response arrives; on success it is
	 * replaced rather than appended to.
	 */
	private JSONArray mBoards = new JSONArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_manhuaboard);
		initActionBar();
		setTitle("画册");
		final int userid = getIntent().getIntExtra("userid", mUser.getId());
		final BoardAdapter adapter = new BoardAdapter();
		GridView grid = (GridView) findViewById(R.id.manhuaGridView);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ManhuaBoardAct.this, BoardManhuaListAct.class);
				// This is the value getItemId returned, the album's "id" field, narrowed back to
				// an int.
				intent.putExtra("boardid", (int) id);
				intent.putExtra("userid", userid);
				startActivity(intent);
			}
		});
		GetUserboardTask task = new GetUserboardTask();
		task.setOnTaskResultListener(new OnTaskResultListener() {
			@Override
			public void success(JSONObject ret) {
				try {
					// A response without data.list only logs the error and keeps the previous,
					// possibly empty, list.
					mBoards = ret.getJSONObject("data").getJSONArray("list");
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void fail(String info) {
				Toast.makeText(getApplicationContext(), "获取画册失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void after(String res, IBaseAPITask that) {
			}
		});
		// All arguments are strings: the user whose albums are listed, then "0", "100", "0", then
		// the viewer's own id and login hash.
		task.execute(userid + "", "0", "100", "0", mUser.getId() + "", mUser.getLoginhash());
	}

	private class BoardAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mBoards.length();
		}

		@Override
		public Object getItem(int position) {
			return mBoards.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// An album without an "id" field yields 0.
			return mBoards.optJSONObject(position).optInt("id");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when the grid offers no recycled view; a reused view has its title,
			// count and cover all overwritten below.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.boardlist_item, parent, false);
			}
			JSONObject board = mBoards.optJSONObject(position);
			((TextView) convertView.findViewById(R.id.titleView)).setText(board.optString("title"));
			((TextView) convertView.findViewById(R.id.countView)).setText(board.optInt("count") + "");
			ImageLoader.getInstance().displayImage(board.optString("pic"),
					(ImageView) convertView.findViewById(R.id.coverView));
			return convertView;
		}
	}
}
