/*
 * Robolectric tests. Each test starts a local server through AppHost before it runs and stops it
 * afterwards, then drives the app's activities by clicking views and following started intents
 * with next and back. Assertions compare on-screen text and intent extras with the server's seeded
 * users and messages. They also check server state directly through APIHelper, as follows() does
 * for follow lists. Background work is awaited with waitUntil, and hold() queues a blocking
 * AsyncTask that freezes the app's task queue at a chosen point.
 */
package com.lanvabex;

import static host.AppHost.back;
import static host.AppHost.next;
import static host.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvabex.demo.act.AddFriendAct;
import com.lanvabex.demo.act.HomeAct;
import com.lanvabex.demo.act.LoginAct;
import com.lanvabex.demo.act.MainAct;
import com.lanvabex.demo.act.ManhuaBoardAct;
import com.lanvabex.demo.act.ManhuaViewAct;
import com.lanvabex.demo.act.MsgAct;
import com.lanvabex.demo.act.RankAct;
import com.lanvabex.demo.act.RankInfoAct;
import com.lanvabex.demo.act.SearchFriendAct;
import com.lanvabex.demo.act.SettingAct;
import com.lanvabex.demo.act.TqqAddFriendAct;
import com.lanvabex.demo.act.WeiboAddFriendAct;
import com.lanvabex.demo.adapter.MsgListAdapter;
import com.lanvabex.demo.ent.SnsModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.helper.APIHelper;
import com.lanvabex.demo.view.MsgFragment;

import host.AppHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The two drawers, adding friends, the message center and the ranks. */
@RunWith(RobolectricTestRunner.class)
public class FriendsMsgRankTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by each test that reaches MainAct, so addFriend and the next() calls follow screens
	 * started from it.
	 */
	private ActivityController<MainAct> main;

	@Before
	public void start() throws Exception {
		AppHost.startServer();
	}

	@After
	public void stop() {
		AppHost.server.stop();
	}

	@Test
	public void leftMenuShowsUserOpensScreensAndHidesDots() {
		// Launching with no earlier sign-in shows the local Tencent user at level 1 in the left
		// menu.
		MainAct m = (main = AppHost.launch()).get();
		View tagMenu = m.findViewById(R.id.tagMenuView), tagMsg = m.findViewById(R.id.tagMsgView);
		// Both new-item dots show before the drawer opens. Opening the drawer hides the menu dot,
		// and opening the message screen hides the message dot.
		waitUntil(() -> tagMenu.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, tagMsg.getVisibility());
		assertEquals("本机腾讯用户", text(m, R.id.nicknameView));
		assertEquals("Lv.1", text(m, R.id.levelView));
		MenuDrawer menu = drawer(m.findViewById(R.id.homeMenu));
		// The user photo loads asynchronously, so the test waits for a drawable before opening the
		// drawer.
		waitUntil(() -> ((ImageView) menu.getMenuView().findViewById(R.id.photoView)).getDrawable() != null);
		m.findViewById(R.id.btnmenu).performClick();
		waitUntil(() -> menu.getDrawerState() == MenuDrawer.STATE_OPEN);
		assertEquals(View.GONE, tagMenu.getVisibility());
		// The home and album screens both receive the signed-in user's id, but under different
		// extra keys.
		assertEquals(Usermain.getInstance(app).getId(), opened(m, R.id.homeMenu, HomeAct.class).getIntExtra("com.lanvabex.homeact.uid", 0));
		assertEquals(Usermain.getInstance(app).getId(), opened(m, R.id.comicMenu, ManhuaBoardAct.class).getIntExtra("userid", 0));
		opened(m, R.id.settingMenu, SettingAct.class);
		opened(m, R.id.toRankBtn, RankAct.class);
		opened(m, R.id.msgMenu, MsgAct.class);
		assertEquals(View.GONE, tagMsg.getVisibility());
		m.findViewById(R.id.mainMenu).performClick();
		waitUntil(() -> menu.getDrawerState() == MenuDrawer.STATE_CLOSED);
	}

	@Test
	public void friendDrawerTabsSearchFollowAndOpen() throws Exception {
		// The friend drawer opens on its first tab, which for user 1001 lists one name; the fans
		// and recommended-user tabs list four each.
		MainAct m = signedIn(1001).get();
		SnsModel sns = new SnsModel(app);
		// Waits until SnsModel holds all three lists, so the drawer has data as soon as it opens.
		waitUntil(() -> sns.getMyFans() != null && sns.getMyFollows() != null && sns.getUserRec() != null);
		ListView l = (ListView) m.findViewById(R.id.friendshipListView);
		m.findViewById(R.id.btnfriend).performClick();
		waitUntil(() -> l.getAdapter() != null);
		assertEquals(List.of("糯米团子"), texts(l, R.id.nicknameView));
		m.findViewById(R.id.tab_fans).performClick();
		assertEquals(List.of("漫游鲸", "夜猫子老王", "糯米团子", "吐槽君阿呆"), texts(l, R.id.nicknameView));
		m.findViewById(R.id.tab_recuser).performClick();
		assertEquals(List.of("吐槽君阿呆", "夜猫子老王", "柠檬不酸", "漫游鲸"), texts(l, R.id.nicknameView));
		View follow = row(l, 0).findViewById(R.id.friendshipBtn);
		follow.performClick();
		// Following is checked both on the server and in the local model. The second tap asks for
		// confirmation in a dialog before it unfollows.
		waitUntil(() -> follows(1001).contains(1002) && sns.isMyFollows(1002));
		follow.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !follows(1001).contains(1002));

		((EditText) m.findViewById(R.id.searchWord)).setText("猫");
		TextView search = (TextView) m.findViewById(R.id.searchBtn);
		search.performClick();
		// While results show, the button reads as cancel and the empty-search area is hidden;
		// cancelling brings both back.
		assertEquals("取消", search.getText().toString());
		waitUntil(() -> m.findViewById(R.id.searchNoneArea).getVisibility() == View.GONE);
		assertEquals(List.of("夜猫子老王"), texts(l, R.id.nicknameView));
		assertEquals(1004, click(l, 0, HomeAct.class).getIntExtra("com.lanvabex.homeact.uid", 0));
		search.performClick();
		assertEquals("搜索", search.getText().toString());
		assertEquals(View.VISIBLE, m.findViewById(R.id.searchNoneArea).getVisibility());
		// The four rows are the recommended users, the tab chosen last before searching.
		assertEquals(4, rows(l).getCount());
		opened(m, R.id.addfriend, AddFriendAct.class);
	}

	@Test
	public void addFriendOpensSearchTqqAndWeibo() {
		// Each button must start exactly its own screen, in the order of AddFriendAct's two
		// arrays.
		AddFriendAct a = addFriend(AppHost.launch()).get();
		opened(a, R.id.searchBtn, SearchFriendAct.class);
		opened(a, R.id.tqqBtn, TqqAddFriendAct.class);
		opened(a, R.id.sinaBtn, WeiboAddFriendAct.class);
	}

	@Test
	public void searchFriendShowsRecommendedSearchesFollowsAndOpens() throws Exception {
		main = AppHost.launch();
		// Recommended users are cached first, because the search screen lists them before any
		// query is made.
		waitUntil(() -> new SnsModel(app).getUserRec() != null);
		ActivityController<AddFriendAct> add = addFriend(main);
		add.get().findViewById(R.id.searchBtn).performClick();
		SearchFriendAct s = next(add, SearchFriendAct.class).get();
		ListView l = (ListView) s.findViewById(R.id.friendshipListView);
		assertEquals(List.of("画师小墨", "糯米团子", "吐槽君阿呆", "夜猫子老王", "柠檬不酸", "漫游鲸"), texts(l, R.id.nicknameView));
		((EditText) s.findViewById(R.id.searchWord)).setText("团子");
		s.findViewById(R.id.searchBtn).performClick();
		// Searching replaces the six recommended users with the single match.
		waitUntil(() -> rows(l).getCount() == 1);
		assertEquals("糯米团子", text(row(l, 0), R.id.nicknameView));
		row(l, 0).findViewById(R.id.friendshipBtn).performClick();
		int me = Usermain.getInstance(app).getId();
		waitUntil(() -> follows(me).contains(1003));
		assertEquals(1003, click(l, 0, HomeAct.class).getIntExtra("com.lanvabex.homeact.uid", 0));
	}

	@Test
	public void tqqAddFriendSignsInListsFollowsAndInvites() throws Exception {
		// User 1004 is signed in, and the Tencent screen opens LoginAct with defaultlogin 1, which
		// signs in without showing buttons.
		ActivityController<AddFriendAct> add = addFriend(signedIn(1004));
		add.get().findViewById(R.id.tqqBtn).performClick();
		ActivityController<TqqAddFriendAct> tqq = next(add, TqqAddFriendAct.class);
		ActivityController<LoginAct> login = next(tqq, LoginAct.class);
		assertEquals(1, login.getIntent().getIntExtra("defaultlogin", 0));
		// the lists load, and the friends' uids wait: a tap on add before them follows no one
		waitUntil(login.get()::isFinishing);
		// The first latch is queued before the return to the Tencent screen, and the second after
		// the tasks that return starts. Releasing the first lets the lists load while the uid
		// lookup stays blocked behind the second.
		CountDownLatch lists = hold();
		back(tqq, login);
		CountDownLatch uids = hold();
		lists.countDown();
		TqqAddFriendAct t = tqq.get();
		waitUntil(() -> t.findViewById(R.id.listView) != null);
		ListView l = (ListView) t.findViewById(R.id.listView);
		View early = row(l, 0).findViewById(R.id.addFriendBtn);
		early.performClick();
		// The background is read while the uid lookup is still blocked; it must still be the plus
		// icon, showing that the early tap followed no one.
		int drawn = shadowOf(early.getBackground()).getCreatedFromResId();
		uids.countDown();
		assertEquals(R.drawable.ico_jia, drawn);
		// Row 1 gets id 1002 only once the uids have arrived, which tells the test the lookup
		// finished.
		waitUntil(() -> rows(l).getItemId(1) == 1002);
		assertEquals(List.of("小墨画画", "阿呆吐槽", "陈小春天", "林间小鹿"), texts(l, R.id.nicknameView));
		row(l, 0).findViewById(R.id.addFriendBtn).performClick();
		waitUntil(() -> follows(1004).contains(1001));
		View inviteRow = row(l, 2);
		TextView invite = (TextView) inviteRow.findViewById(R.id.addFriendBtn);
		// Row 2 has no app account, so its button invites the person instead of following them.
		assertEquals("邀请", invite.getText().toString());
		invite.performClick();
		waitUntil(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()));
		// the invited row stays invited, and its view, reused for a follow row, takes taps again
		assertFalse(row(l, 2).findViewById(R.id.addFriendBtn).isEnabled());
		// getView is given the invited row's view as convertView to rebuild row 0, and that row's
		// button must be enabled again.
		assertTrue(rows(l).getView(0, inviteRow, l).findViewById(R.id.addFriendBtn).isEnabled());
		// The invite is recorded by the server as a Tencent t/add post made by the local Tencent
		// account, starting with the friend's handle.
		JSONObject post = AppHost.server.posts().get(0);
		assertEquals("/tqq/t/add", post.getString("api"));
		assertEquals("local_tqq", post.getString("owner"));
		assertTrue(post.getString("content").startsWith("@chen_spring "));
		assertEquals(1002, click(l, 1, HomeAct.class).getIntExtra("com.lanvabex.homeact.uid", 0));
	}

	@Test
	public void weiboAddFriendSignsInListsFollowsAndInvites() throws Exception {
		ActivityController<AddFriendAct> add = addFriend(AppHost.launch());
		add.get().findViewById(R.id.sinaBtn).performClick();
		ActivityController<WeiboAddFriendAct> wb = next(add, WeiboAddFriendAct.class);
		ActivityController<LoginAct> login = next(wb, LoginAct.class);
		// Sina Weibo is platform 2 in LoginAct.
		assertEquals(2, login.getIntent().getIntExtra("defaultlogin", 0));
		// With no hold here, the lists and uids load without being paused.
		back(wb, login);
		WeiboAddFriendAct w = wb.get();
		waitUntil(() -> w.findViewById(R.id.listView) != null);
		ListView l = (ListView) w.findViewById(R.id.listView);
		assertEquals(List.of("团子的微博", "老王爱熬夜", "路人小甲", "风吹麦浪"), texts(l, R.id.nicknameView));
		row(l, 0).findViewById(R.id.addFriendBtn).performClick();
		int me = Usermain.getInstance(app).getId();
		waitUntil(() -> follows(me).contains(1003));
		row(l, 2).findViewById(R.id.addFriendBtn).performClick();
		waitUntil(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject post = AppHost.server.posts().get(0);
		assertEquals("/sina/statuses/update", post.getString("api"));
		// The Sina invite ends with the friend's screen name instead of starting with it.
		assertTrue(post.getString("status").endsWith("@路人小甲"));
		assertEquals(1004, click(l, 1, HomeAct.class).getIntExtra("com.lanvabex.homeact.uid", 0));
		// Row 3 has no app account, so tapping it shows a toast instead of starting a screen.
		l.performItemClick(null, 3, rows(l).getItemId(3));
		assertEquals("用户不存在，快邀请他一起来玩吧！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weiboAddFriendWithStaleTokenSaysSoAndCloses() {
		ActivityController<AddFriendAct> add = addFriend(AppHost.launch());
		// Set after launch but before the Weibo screen opens, so that screen reads the stale
		// token, shows a toast and closes itself.
		Usermain.getInstance(app).setWeiboAccessToken("stale");
		add.get().findViewById(R.id.sinaBtn).performClick();
		WeiboAddFriendAct w = next(add, WeiboAddFriendAct.class).get();
		waitUntil(w::isFinishing);
		assertEquals("读取微博信息失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void msgCenterTabsTipsPagingAndOpens() throws Exception {
		// 36 new comments on 1001's comic: the first 40 messages hold them and only the 4 newest seeded ones
		for (int i = 0; i < 36; i++)
			new APIHelper().commentat(1, 0, 0, null, 0, "第" + i + "条", 1002, "hash1002", 0);
		// The comments above are posted as user 1002 with its login hash before user 1001 signs in
		// here.
		MainAct m = signedIn(1001).get();
		waitUntil(() -> m.findViewById(R.id.tagMsgView).getVisibility() == View.VISIBLE);
		m.findViewById(R.id.msgMenu).performClick();
		ActivityController<MsgAct> msg = next(main, MsgAct.class);
		MsgAct a = msg.get();
		// Every tab shows its new-message dot when the screen opens.
		for (int id : new int[] { R.id.tipFollowView, R.id.tipCommentView, R.id.tipLikeView, R.id.tipSysView })
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		PullToRefreshListView follows = page(a, 0);
		// The follows tab starts empty and fills only after a pull-up, with four rows.
		assertEquals(0, rows(follows.getRefreshableView()).getCount());
		pullUp(follows);
		waitUntil(() -> rows(follows.getRefreshableView()).getCount() == 4);
		assertEquals("关注了你", text(row(follows.getRefreshableView(), 0), R.id.titleView));
		assertEquals(1006, click(follows.getRefreshableView(), 1, HomeAct.class).getIntExtra("com.lanvabex.homeact.uid", 0));

		a.findViewById(R.id.commentView).performClick();
		PullToRefreshListView comments = page(a, 1);
		assertEquals(View.GONE, a.findViewById(R.id.tipCommentView).getVisibility());
		ListView cl = comments.getRefreshableView();
		// The pull-up grows the list from 37 to 40 rows. Rows 36 to 39 are the seeded comments,
		// checked by their quoted titles.
		assertEquals(37, rows(cl).getCount());
		assertEquals("评论了你的作品“周一的早晨”", text(row(cl, 0), R.id.titleView));
		pullUp(comments);
		waitUntil(() -> rows(cl).getCount() == 40);
		// titles keeps only the text between the curly quotes of each row.
		assertEquals(List.of("外卖到了", "加班的夜晚", "加班的夜晚", "周一的早晨"), titles(cl, 36, 40));
		assertEquals("夜猫子老王", text(row(cl, 39), R.id.nicknameView));
		// Rows open the comic screen with the comic's id, 11 here.
		assertEquals(11, click(cl, 37, ManhuaViewAct.class).getIntExtra("manhuaid", 0));

		a.findViewById(R.id.likeView).performClick();
		ListView ll = page(a, 2).getRefreshableView();
		assertEquals(List.of("喜欢了你的作品“外卖到了”", "送鲜花给你的作品“加班的夜晚”"), texts(ll, R.id.titleView));
		assertEquals(11, click(ll, 1, ManhuaViewAct.class).getIntExtra("manhuaid", 0));
		a.findViewById(R.id.sysView).performClick();
		PullToRefreshListView sys = page(a, 3);
		ListView sl = sys.getRefreshableView();
		assertEquals(List.of("推荐了你作品“加班的夜晚”"), texts(sl, R.id.titleView));

		// a follow row's view, its photo shown, reused for the system message, which has none
		View reused = row(follows.getRefreshableView(), 0);
		ImageView photo = (ImageView) reused.findViewById(R.id.photoView);
		waitUntil(() -> photo.getDrawable() != null);
		// Binding the system message into the follow row's view must clear the photo that the
		// follow row left in it.
		rows(sl).getView(0, reused, sl);
		assertNull(photo.getDrawable());

		// a load that fails after the screen is gone ends without a crash
		Usermain.getInstance(app).setLoginhash("signed-out");
		// The bad login hash makes the next load fail. hold keeps that load queued until the
		// activity is destroyed, and the test then waits for the refresh to end.
		CountDownLatch load = hold();
		pullUp(sys);
		// The activity is destroyed while the load is still blocked behind the latch.
		msg.pause().stop().destroy();
		load.countDown();
		waitUntil(() -> !sys.isRefreshing());
	}

	@Test
	public void msgFiltersTakeOnlyTheirTypeFromAddedPages() throws Exception {
		// a page of every type added under the comments filter: each filter then holds all of its type
		JSONArray all = new JSONObject(new APIHelper().usermsg(0, 0, 100, 0, 0, 1001, "hash1001")).getJSONArray("data");
		// The first half of the messages builds the adapter; the second half is added while the
		// comments filter 1011 is set.
		JSONArray first = new JSONArray(), more = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			(i < all.length() / 2 ? first : more).put(all.get(i));
		MsgListAdapter l = new MsgListAdapter(app, first);
		l.setType(1011);
		l.addData(more);
		// For each filter, the count and every row's type must match what the full list holds, so
		// data added under one filter is not lost to the others.
		for (int type : new int[] { 1011, 1021, 1001 }) {
			l.setType(type);
			int n = 0;
			for (int i = 0; i < all.length(); i++)
				n += all.getJSONObject(i).getInt("type") == type ? 1 : 0;
			assertEquals(n, l.getCount());
			for (int i = 0; i < n; i++)
				assertEquals(type, l.getMsg(i).getInt("type"));
		}
	}

	@Test
	public void ranksShowBoardsOwnPlaceAndOpen() {
		MainAct m = (main = AppHost.launch()).get();
		m.findViewById(R.id.toRankBtn).performClick();
		ActivityController<RankAct> rank = next(main, RankAct.class);
		RankAct r = rank.get();
		ListView l = (ListView) r.findViewById(R.id.rankListView);
		waitUntil(() -> rows(l).getCount() > 0);
		assertEquals("本机腾讯用户", text(r, R.id.nicknameView));
		// The signed-in user's own place and value show above the list, rank 7 with value 0.
		assertEquals(List.of("7", "0"), List.of(text(r, R.id.rankView), text(r, R.id.rankValueView)));
		assertEquals("画师小墨", text(row(l, 0), R.id.nicknameView));
		assertEquals("当前积分:127", text(row(l, 0), R.id.rankInfoView));
		assertEquals(1001, click(l, 0, HomeAct.class).getIntExtra("com.lanvabex.homeact.uid", 0));
		// The experience and flower boards are checked on the same top row, each with its own
		// label.
		tab(r, R.id.tab_exp, "当前经验值：");
		assertEquals("当前经验值:264", text(row(l, 0), R.id.rankInfoView));
		tab(r, R.id.tab_flowers, "当前鲜花：");
		assertEquals("当前鲜花数:1", text(row(l, 0), R.id.rankInfoView));
		// The first right-hand title button opens the help screen.
		r.getTitleRight().getChildAt(0).performClick();
		FrameLayout title = next(rank, RankInfoAct.class).get().getTitleCenter();
		assertEquals("帮助", ((TextView) title.getChildAt(title.getChildCount() - 1)).getText().toString());
	}

	// ---- helpers

	/** MainAct for a seeded user signed in on an earlier run. */
	private ActivityController<MainAct> signedIn(int id) {
		// Stores the id and the "hash" + id login hash that seeded users use before launching, so
		// MainAct starts as that user.
		Usermain u = Usermain.getInstance(app, true);
		u.setId(id);
		u.setLoginhash("hash" + id);
		u.saveInstance(app);
		return main = AppHost.launch();
	}

	/** Queues a task that holds the app's AsyncTasks, which run one at a time, queued after it until the latch is released. */
	private static CountDownLatch hold() {
		CountDownLatch latch = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				try {
					latch.await();
				} catch (InterruptedException e) {
					// An interrupt is rethrown unchecked because doInBackground cannot throw
					// checked exceptions.
					throw new RuntimeException(e);
				}
				return null;
			}
		}.execute();
		return latch;
	}

	/** AddFriendAct from the friend drawer's add button. */
	private ActivityController<AddFriendAct> addFriend(ActivityController<MainAct> m) {
		// Stored so later next() calls follow from the same MainAct.
		main = m;
		m.get().findViewById(R.id.btnfriend).performClick();
		m.get().findViewById(R.id.addfriend).performClick();
		return next(m, AddFriendAct.class);
	}

	/** Checks a board's tab, again while its answer is still on its way. */
	private static void tab(RankAct r, int id, String field) {
		// Clicking the score tab and then the target tab forces a new request on every try, until
		// the label shows this board's field.
		waitUntil(() -> {
			r.findViewById(R.id.tab_score).performClick();
			r.findViewById(id).performClick();
			return field.equals(text(r, R.id.fieldView));
		});
	}

	private static MenuDrawer drawer(View v) {
		ViewParent p = v.getParent();
		// Climbs parents until it reaches a MenuDrawer; the view must lie inside one.
		while (!(p instanceof MenuDrawer))
			p = p.getParent();
		return (MenuDrawer) p;
	}

	/** Clicks the view and returns the screen it started, which must be cls. */
	private static Intent opened(Activity a, int id, Class<?> cls) {
		a.findViewById(id).performClick();
		return started(a, cls);
	}

	private static Intent started(Activity a, Class<?> cls) {
		// Takes the oldest start not yet consumed, so successive opened and click calls check
		// screens in the order they were started.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Taps row pos (counting the list's headers) and returns the screen it started. */
	private static Intent click(ListView l, int pos, Class<?> cls) {
		// The item id is taken from the list itself, so listeners that read the id see the real
		// row id.
		l.performItemClick(null, pos, l.getItemIdAtPosition(pos));
		return started((Activity) l.getContext(), cls);
	}

	private static String text(Object root, int id) {
		View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static Adapter rows(ListView l) {
		// Unwraps a HeaderViewListAdapter so counts and indexes refer to data rows rather than
		// header rows.
		return l.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter() : l.getAdapter();
	}

	private static View row(ListView l, int i) {
		// Builds a new row view on each call instead of reading the list's children, so it also
		// works for rows that are not laid out.
		return rows(l).getView(i, null, l);
	}

	private static List<String> texts(ListView l, int id) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < rows(l).getCount(); i++)
			r.add(text(row(l, i), id));
		return r;
	}

	private static List<String> titles(ListView l, int from, int to) throws Exception {
		List<String> r = new ArrayList<>();
		for (int i = from; i < to; i++) {
			String t = text(row(l, i), R.id.titleView);
			// Keeps the text between the first opening quote and the last closing quote.
			r.add(t.substring(t.indexOf('“') + 1, t.lastIndexOf('”')));
		}
		return r;
	}

	/** The ids of those whom uid follows, from the server. */
	private static List<Integer> follows(int uid) {
		try {
			// Reads the follow list signed as uid itself, using the "hash" + uid login hash of the
			// seeded users.
			JSONArray l = new JSONObject(new APIHelper().userfollows(uid, 0, 100, 0, uid, "hash" + uid)).getJSONObject("data").getJSONArray("list");
			List<Integer> r = new ArrayList<>();
			for (int i = 0; i < l.length(); i++)
				r.add(l.getJSONObject(i).getInt("id"));
			return r;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The message list of tab n, once the pager shows it. */
	private static PullToRefreshListView page(FragmentActivity a, int n) {
		List<PullToRefreshListView> found = new ArrayList<>();
		waitUntil(() -> {
			// The fragment list can be null before any fragment is added, so an empty list is used
			// instead. Tab n maps to message type 1021, 1011, 1012 or 1001 in pager order, and
			// only a visible fragment with a built view can match. found.add returns true, which
			// ends the wait with the list stored.
			for (Fragment f : a.getSupportFragmentManager().getFragments() == null ? List.<Fragment>of() : a.getSupportFragmentManager().getFragments())
				if (f instanceof MsgFragment && f.getUserVisibleHint() && f.getView() != null
						&& ((MsgFragment) f).getArguments().getInt(MsgFragment.EXTRA_MSG_TYPE_KEY) == new int[] { 1021, 1011, 1012, 1001 }[n])
					return found.add((PullToRefreshListView) ((ViewGroup) f.getView()).getChildAt(0));
			return false;
		});
		return found.get(0);
	}

	/** Scrolls to the list's end, drags it up and lets go, again until it refreshes. */
	private static void pullUp(PullToRefreshListView ptr) {
		ListView lv = ptr.getRefreshableView();
		waitUntil(() -> {
			// Each try scrolls down by a full list height, moving toward the end so that a pull-up
			// reaches the footer refresh.
			lv.scrollListBy(lv.getHeight());
			float x = ptr.getWidth() / 2f, y = ptr.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// Five moves go from the middle up to the top, and the release comes at y 0.
			for (int i = 1; i <= 5; i++)
				ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - y * i / 5, 0));
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 0, 0));
			// The whole gesture is repeated until the list reports that it is refreshing.
			return ptr.isRefreshing();
		});
	}
}
