/*
 * Robolectric tests for the user pages (own and other users' home pages, profile, cover picker,
 * fans, liked comics and albums), run against the stub server that AppHost starts and points the
 * app at. Before each test, the server is restarted and user 1001 is written as the signed-in
 * user, so AppHost.launch skips the guide and login and reaches MainAct. The helpers walk the
 * screens through AppHost.next and AppHost.back, move pull-to-refresh lists with real touch
 * events, and wait through waitUntil, which runs the main looper while HTTP threads answer. Many
 * tests then check the server's state directly through APIHelper calls, apart from the UI. Tests
 * that hold the server's monitor hold back the server's answers so that they land after a screen
 * has gone to the background or been destroyed.
 */
package com.lanvabex;

import static host.AppHost.next;
import static host.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvabex.demo.act.BoardManhuaListAct;
import com.lanvabex.demo.act.ChangeCoverAct;
import com.lanvabex.demo.act.CustomUIActivity;
import com.lanvabex.demo.act.FriendshipAct;
import com.lanvabex.demo.act.HomeAct;
import com.lanvabex.demo.act.MainAct;
import com.lanvabex.demo.act.ManhuaAct;
import com.lanvabex.demo.act.ManhuaBoardAct;
import com.lanvabex.demo.act.ManhuaViewAct;
import com.lanvabex.demo.act.ProfileAct;
import com.lanvabex.demo.act.UserLikeComicAct;
import com.lanvabex.demo.adapter.ManhuaListAdapter;
import com.lanvabex.demo.ent.SnsModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.helper.APIHelper;
import com.lanvabex.demo.view.ManhuaListFragment;

import host.AppHost;

import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The user pages, run as user 1001 of the seed, signed in from an earlier run. */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest {
	/**
	 * The Robolectric application context: both the app's Usermain storage and the tests' own
	 * reads of it go through it.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Used to read and change server state directly, outside the UI; each call's result is a JSON
	 * string parsed by server().
	 */
	private final APIHelper api = new APIHelper();
	/**
	 * The main screen reached by launch; every navigation chain in these tests starts from it.
	 */
	private ActivityController<MainAct> main;

	@Before
	public void signedIn() throws Exception {
		// Restarts the stub server for every test and clears the Usermain kept in memory, so no
		// state leaks between tests.
		AppHost.startServer();
		Usermain u = Usermain.getInstance(app, true);
		u.setId(1001);
		u.setLoginhash("hash1001");
		u.setNickname("画师小墨");
		u.setBirthday("1992-03-14");
		u.setSex(1);
		// Stored before launch so that LaunchAct finds a user and goes straight to MainAct, not
		// through WelcomeAct and LoginAct.
		u.saveInstance(app);
		main = AppHost.launch();
	}

	/**
	 * Text of the TextView with that id; it throws a ClassCastException if the view is of another
	 * type, and an NPE if there is none.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter;
	 * unwrapping gives the app's own adapter, so indexes count data rows only.
	 */
	private static Adapter rows(ListView l) {
		return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
	}

	/**
	 * The ListView inside the PullToRefreshListView that has that id.
	 */
	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/**
	 * Relies on the fragment's root being a ViewGroup whose first child is the pull-to-refresh
	 * list.
	 */
	private static PullToRefreshListView ptr(ManhuaListFragment f) {
		return (PullToRefreshListView) ((ViewGroup) f.getView()).getChildAt(0);
	}

	/**
	 * getJSONObject throws a JSONException when the answer has no "data" object, so a refused call
	 * fails the test right here.
	 */
	private JSONObject server(String call) throws Exception {
		return new JSONObject(call).getJSONObject("data");
	}

	/** The own page from the left menu, once user/info has refreshed the header. */
	private ActivityController<HomeAct> myHome() {
		main.get().findViewById(R.id.homeMenu).performClick();
		ActivityController<HomeAct> home = next(main, HomeAct.class);
		// The @Before user has no score set, so a positive score shows that the user/info answer
		// has been stored in Usermain.
		waitUntil(() -> Usermain.getInstance(app).getScore() > 0);
		return home;
	}

	/** Another user's page, from their comic's author photo in the Find list. */
	private ActivityController<HomeAct> authorHome(int uid) throws Exception {
		ListView l = list(main.get(), R.id.pull_down_view);
		ManhuaListAdapter a = (ManhuaListAdapter) rows(l);
		// Finds the first Find row whose author has that uid; the loop has no bound of its own, so
		// the uid must be among the loaded rows.
		int i = 0;
		while (a.getData(i).getJSONObject("author").getInt("id") != uid)
			i++;
		a.getView(i, null, l).findViewById(R.id.authorphoto).performClick();
		ActivityController<HomeAct> home = next(main, HomeAct.class);
		// followBtn appearing marks the header as built for another user.
		waitUntil(() -> home.get().findViewById(R.id.followBtn) != null);
		return home;
	}

	/** Scrolls the list to its end, then drags it up further, as a finger does, until it loads more. */
	private static void pullUp(PullToRefreshListView v) {
		drag(v);
		waitUntil(() -> !v.isRefreshing());
	}

	/** The drag of pullUp, which leaves the list refreshing. */
	private static void drag(PullToRefreshListView v) {
		ListView l = v.getRefreshableView();
		// Scrolls 20 px at a time until the last visible position is at least count − 2 and the
		// last child's bottom is no lower than the list's bottom.
		while (l.getLastVisiblePosition() < l.getCount() - 2 || l.getChildAt(l.getChildCount() - 1).getBottom() > l.getBottom())
			l.scrollListBy(20);
		long t = SystemClock.uptimeMillis();
		// The gesture starts 10 px above the list's bottom edge, then moves up by 20, 40 and 400
		// px and lifts at 400 px, which pulls the list's end upward.
		int y = v.getHeight() - 10;
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 20 }, { MotionEvent.ACTION_MOVE, 40 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], v.getWidth() / 2, y - e[1], 0));
		// If the gesture does not trigger a load, the test fails here rather than timing out later
		// in waitUntil.
		assertTrue(v.isRefreshing());
	}

	/** Waits until the tasks started so far (AsyncTask's serial executor) are done and their results handled. */
	private static void drainTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in the order they are queued, so this latch falls only
		// after every earlier task; waitUntil then idles the main looper so that their results are
		// handled.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitUntil(() -> done.getCount() == 0);
	}

	private static View row(ListView l, int i) {
		return rows(l).getView(i, null, l);
	}

	@Test
	public void myHeaderIsRefreshedAndSaved_signInToday_homeButton() throws Exception {
		HomeAct home = myHome().get();
		// The stub reports lv = exp / 100 + 1 and nextexp = lv × 100; an exp of 264 gives level 3
		// and "264/300".
		assertEquals("127", text(home, R.id.scoreview));
		assertEquals("3", text(home, R.id.levelView));
		assertEquals("264/300", text(home, R.id.expvalueView));
		assertEquals("4", text(home, R.id.fansView));
		assertEquals("1", text(home, R.id.followView));
		assertEquals("1", text(home, R.id.likeView));
		assertEquals("每天画一格，快乐加一格", text(home, R.id.infosignView));
		// tmp "2" picks the third cover, a3, because tmp is the cover's 0-based index.
		assertEquals(R.drawable.a3, shadowOf(((ImageView) home.findViewById(R.id.homecover)).getDrawable()).getCreatedFromResId());
		// Reads the stored user back from its file, which checks that the refreshed score and
		// cover were persisted as well as shown.
		Usermain saved = (Usermain) new ObjectInputStream(app.openFileInput(Usermain.USERMAIN_PREF)).readObject();
		assertEquals(127, saved.getScore());
		assertEquals("2", saved.getTmp());

		home.findViewById(R.id.signBtn).performClick();
		assertEquals("连续签到1天", ShadowToast.getTextOfLatestToast());
		assertEquals("已签到", text(home, R.id.signBtn));

		// The first view on the title bar's right goes back to MainAct and finishes the home page.
		home.getTitleRight().getChildAt(0).performClick();
		assertEquals(MainAct.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void myActivityListShowsRows_pictureOpensComic_pullUpForMore() {
		HomeAct home = myHome().get();
		ListView l = list(home, R.id.dtView);
		// The first page of the activity feed for user 1001 has five rows.
		waitUntil(() -> rows(l).getCount() == 5);
		assertEquals("“外卖到了”", ((TextView) row(l, 0).findViewById(R.id.ptitleView)).getText().toString());
		assertEquals("这只猫好胖", ((TextView) row(l, 3).findViewById(R.id.commentView)).getText().toString());
		assertEquals("“猫咪的午睡”", ((TextView) row(l, 4).findViewById(R.id.ptitleView)).getText().toString());

		ImageView pic = (ImageView) row(l, 0).findViewById(R.id.ppicView);
		// The row's picture must be loaded before the click opens the comic.
		waitUntil(() -> pic.getDrawable() != null);
		pic.performClick();
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(ManhuaViewAct.class.getName(), opened.getComponent().getClassName());
		// Comic 11 is the one in the newest feed row.
		assertEquals(11, opened.getIntExtra("manhuaid", 0));

		// A pull-up here loads the next, older page of the feed, which brings the list to seven
		// rows.
		pullUp((PullToRefreshListView) home.findViewById(R.id.dtView));
		assertEquals(7, rows(l).getCount());
		assertEquals("“周一的早晨”", ((TextView) row(l, 5).findViewById(R.id.ptitleView)).getText().toString());
		// The oldest row has a date but no comic title, as the stub's sign-up entry, with tid 0,
		// gives.
		assertTrue(row(l, 6).findViewById(R.id.ptitleView) == null && row(l, 6).findViewById(R.id.pdatetimeView) != null);
	}

	@Test
	public void anotherUsersVoiceCommentPlays() throws Exception {
		String url = AppHost.server.url() + "/voice/5.mp3";
		// ShadowMediaPlayer needs media info for every data source it is given; this one lasts
		// 3200 ms and is prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3200, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Keeps the shadow of each MediaPlayer the page creates; the one-element array lets the
		// lambda assign it.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		ActivityController<HomeAct> c = authorHome(1005);
		HomeAct home = c.get();
		ListView l = list(home, R.id.dtView);
		waitUntil(() -> rows(l).getCount() == 4);
		View voice = row(l, 1).findViewById(R.id.voiceplay);
		assertEquals(View.VISIBLE, voice.getVisibility());
		// The voice comment's 3200 ms length is shown as "3.20'".
		assertEquals("3.20'", ((TextView) voice).getText().toString());
		voice.performClick();
		waitUntil(() -> player[0].getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(url), player[0].getDataSource());
		// Destroying the page must release the player, which leaves the shadow in the END state.
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
	}

	@Test
	public void myHomeLeftWhileItsActivityListLoads() {
		// The stub server's serve method takes this same monitor before answering /api and /voice
		// requests, so the page's requests stall here; /pic answers still go through.
		synchronized (AppHost.server) { // the stub server answers nothing until the page is gone
			main.get().findViewById(R.id.homeMenu).performClick();
			ActivityController<HomeAct> home = next(main, HomeAct.class);
			drag((PullToRefreshListView) home.get().findViewById(R.id.dtView));
			// The wait is 1000 ms of wall-clock time; waitUntil keeps the main looper running
			// while the drag's scroll settles.
			long t = System.currentTimeMillis() + 1000;
			waitUntil(() -> System.currentTimeMillis() > t); // the drag's scroll ends, and it asks for more
			home.pause().stop().destroy();
		}
		// After the lock is released the held answers arrive for a destroyed page; the test passes
		// as long as handling them throws nothing.
		drainTasks();
	}

	@Test
	public void followAndUnfollowAnotherUser() throws Exception {
		HomeAct home = authorHome(1002).get();
		TextView btn = (TextView) home.findViewById(R.id.followBtn);
		// User 1002 starts with two fans.
		assertEquals("2", text(home, R.id.fansView));
		assertEquals("关注Ta", btn.getText().toString());
		btn.performClick();
		// The button's state is read from SnsModel's follow list, so the test waits for that list
		// to change, not for the label.
		waitUntil(() -> new SnsModel(app).isMyFollows(1002));
		assertEquals("取消关注", btn.getText().toString());
		// The server's fan list for 1002 grows from 2 to 3 once 1001 follows, and shrinks back
		// after the unfollow.
		assertEquals(3, server(api.userfans(1002, 0, 10, 0, 1001, "hash1001")).getJSONArray("list").length());
		btn.performClick();
		waitUntil(() -> !new SnsModel(app).isMyFollows(1002));
		assertEquals("关注Ta", btn.getText().toString());
		assertEquals(2, server(api.userfans(1002, 0, 10, 0, 1001, "hash1001")).getJSONArray("list").length());
	}

	@Test
	public void changeCoverFromMyHeader() throws Exception {
		ActivityController<HomeAct> home = myHome();
		home.get().findViewById(R.id.coverClickArea).performClick();
		ActivityController<ChangeCoverAct> cover = next(home, ChangeCoverAct.class);
		GridView grid = (GridView) cover.get().findViewById(R.id.coverGridView);
		waitUntil(() -> grid.getChildCount() > 5);
		// Twelve covers, a1 to a12; cover 2 is checked because the seed tmp is "2".
		assertEquals(12, grid.getCount());
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.checkedView).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(5).findViewById(R.id.checkedView).getVisibility());
		// Picking position 5 moves the check mark off position 2; saving makes tmp "5" and the
		// header cover a6.
		grid.performItemClick(grid.getChildAt(5), 5, 5);
		assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.checkedView).getVisibility());
		cover.get().getTitleRight().getChildAt(0).performClick();
		AppHost.back(home, cover);
		assertEquals(R.drawable.a6, shadowOf(((ImageView) home.get().findViewById(R.id.homecover)).getDrawable()).getCreatedFromResId());
		assertEquals("5", Usermain.getInstance(app).getTmp());
		assertEquals("5", server(api.userinfo(1001, 1001, "hash1001")).getString("tmp"));
	}

	@Test
	public void changeCoverWhileTheCurrentOneIsOffScreen() throws Exception {
		// Sets the cover to index 11 before the page opens, so the checked cover is the last one.
		api.userupdateinfo(new JSONObject().put("tmp", "11"), 1001, "hash1001");
		ActivityController<HomeAct> home = myHome();
		// The new qualifiers apply to activities built after this call, so only ChangeCoverAct
		// gets the small landscape screen.
		RuntimeEnvironment.setQualifiers("+w470dp-h300dp-land"); // a small phone on its side: the last row is below the fold
		home.get().findViewById(R.id.coverClickArea).performClick();
		ActivityController<ChangeCoverAct> cover = next(home, ChangeCoverAct.class);
		GridView grid = (GridView) cover.get().findViewById(R.id.coverGridView);
		waitUntil(() -> grid.getChildCount() > 5);
		// Position 11 is not laid out, so the checked cover has no child view when the user picks
		// another one.
		assertTrue(grid.getLastVisiblePosition() < 11);
		// Picking cover 0 while cover 11 is off screen must still save "0".
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.checkedView).getVisibility());
		cover.get().getTitleRight().getChildAt(0).performClick();
		AppHost.back(home, cover);
		assertEquals("0", Usermain.getInstance(app).getTmp());
	}

	@Test
	public void editMyProfile() throws Exception {
		ActivityController<HomeAct> home = myHome();
		home.get().findViewById(R.id.photoview).performClick();
		ActivityController<ProfileAct> profile = next(home, ProfileAct.class);
		ProfileAct p = profile.get();
		assertEquals("画师小墨", text(p, R.id.nicknameView));
		((EditText) p.findViewById(R.id.nicknameView)).setText("画师小白");
		((EditText) p.findViewById(R.id.infoView)).setText("今天也要画画");
		// The sex toggle flips 1001 from 1 to 2, as the server check at the end expects.
		p.findViewById(R.id.sexView).performClick();
		p.findViewById(R.id.birthdayView).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(1992, dialog.getDatePicker().getYear());
		// DatePicker months count from 0, so month 5 is June and the field reads "1993-6-6",
		// without zero padding.
		dialog.updateDate(1993, 5, 6);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "1993-6-6".equals(text(p, R.id.birthdayView)));
		p.getTitleRight().getChildAt(0).performClick();
		AppHost.back(home, profile);
		// The header and title must show the new values once the profile finishes with its result.
		assertEquals("今天也要画画", text(home.get(), R.id.infosignView));
		assertEquals("画师小白", ((TextView) home.get().getTitleCenter().getChildAt(0)).getText().toString());
		assertEquals("画师小白", Usermain.getInstance(app).getNickname());
		JSONObject u = server(api.userinfo(1001, 1001, "hash1001"));
		assertEquals("画师小白", u.getString("nickname"));
		assertEquals("今天也要画画", u.getString("info"));
		assertEquals(2, u.getInt("sex"));
		assertEquals("1993-6-6", u.getString("birthday"));
	}

	@Test
	public void anotherUsersProfileIsReadOnly() throws Exception {
		ActivityController<HomeAct> home = authorHome(1003);
		// User 1001 already follows 1003, so the button offers to unfollow.
		assertEquals("取消关注", text(home.get(), R.id.followBtn));
		home.get().findViewById(R.id.photoview).performClick();
		ProfileAct p = next(home, ProfileAct.class).get();
		assertEquals("糯米团子", text(p, R.id.nicknameView));
		assertEquals("1998-11-20", text(p, R.id.birthdayView));
		assertTrue(((ToggleButton) p.findViewById(R.id.sexView)).isChecked());
		assertFalse(p.findViewById(R.id.infoView).isEnabled());
		assertEquals(View.GONE, p.findViewById(R.id.coverArea).getVisibility());
		assertEquals(0, p.getTitleRight().getChildCount());
	}

	@Test
	public void myFansPageByPage_rowOpensHome() throws Exception {
		// Eight new fans join 1001, with follow times 1718000001 to 1718000008, which gives 12
		// fans together with the four already in the seed.
		for (int i = 1; i <= 8; i++)
			AppHost.server.addFan(new JSONObject().put("id", 900 + i).put("nickname", "粉丝" + i).put("photo", "f" + i).put("joined", 1718000000 + i), 1001);
		ActivityController<HomeAct> home = myHome();
		home.get().findViewById(R.id.fansAreaView).performClick();
		ActivityController<FriendshipAct> fans = next(home, FriendshipAct.class);
		waitUntil(() -> fans.get().findViewById(R.id.friendshipListView) != null);
		ListView l = list(fans.get(), R.id.friendshipListView);
		// The first page has 10 rows; the first pull-up adds the last 2, and the second pull-up
		// must add nothing and leave no duplicates.
		assertEquals(10, rows(l).getCount());
		pullUp((PullToRefreshListView) fans.get().findViewById(R.id.friendshipListView));
		pullUp((PullToRefreshListView) fans.get().findViewById(R.id.friendshipListView));
		Set<String> names = new HashSet<>();
		for (int i = 0; i < rows(l).getCount(); i++)
			names.add(((TextView) row(l, i).findViewById(R.id.nicknameView)).getText().toString());
		assertEquals(12, rows(l).getCount());
		// Twelve distinct nicknames show that the pages neither overlap nor repeat rows.
		assertEquals(12, names.size());
		// Clicking uses a ListView position, so the header views must be skipped to reach data row
		// 0.
		int at = l.getHeaderViewsCount();
		l.performItemClick(null, at, l.getItemIdAtPosition(at));
		Intent opened = shadowOf(fans.get()).getNextStartedActivity();
		assertEquals(HomeAct.class.getName(), opened.getComponent().getClassName());
		// The stub lists fans newest first by follow time, so the top row is fan 908.
		assertEquals(908, opened.getIntExtra(HomeAct.EXTRA_KEY_UID, 0));
	}

	@Test
	public void likedComicsPullUpAndOpen() throws Exception {
		// Likes comics 1 and 3 to 6 for 1001, on top of the like already in the seed; the results
		// are not checked.
		for (int tid : new int[] { 1, 3, 4, 5, 6 })
			api.showattitude(tid, 0, 1001, "hash1001", 0);
		ActivityController<HomeAct> home = myHome();
		home.get().findViewById(R.id.likeAreaView).performClick();
		ActivityController<UserLikeComicAct> likes = next(home, UserLikeComicAct.class);
		ManhuaListFragment f = fragment(likes.get());
		assertEquals(5, f.getAdapter().getCount());
		// The first page holds 5 comics and the pull-up brings the sixth; ordered by comic id,
		// newest first, comic 1 comes last.
		pullUp(ptr(f));
		assertEquals(6, f.getAdapter().getCount());
		assertEquals(1, f.getAdapter().getItemId(5));
		ListView l = ptr(f).getRefreshableView();
		row(l, 5).findViewById(R.id.manhuapic).performClick();
		Intent opened = shadowOf(likes.get()).getNextStartedActivity();
		assertEquals(ManhuaAct.class.getName(), opened.getComponent().getClassName());
		// ManhuaAct is given the row's index, 5, in the list.
		assertEquals(5, opened.getIntExtra("com.lanvabex.manhuaact.pos", -1));
	}

	@Test
	public void likedComicsArriveWhileTheScreenIsAwayOrGone() {
		ActivityController<HomeAct> home = myHome();
		ActivityController<UserLikeComicAct> likes;
		// The first page's answer is held until the screen is paused, its state saved and the
		// screen stopped.
		synchronized (AppHost.server) { // the first page comes once the screen is in the background
			home.get().findViewById(R.id.likeAreaView).performClick();
			likes = next(home, UserLikeComicAct.class);
			likes.pause().saveInstanceState(new Bundle()).stop();
		}
		drainTasks();
		likes.restart().resume();
		// After the held answer is handled in the background, the restarted screen must show the
		// one seed like.
		assertEquals(1, fragment(likes.get()).getAdapter().getCount());
		likes.get().onBackPressed();
		AppHost.back(home, likes);
		// The second time, the screen is finished and destroyed before its answer comes; passing
		// means handling the late answer throws nothing.
		synchronized (AppHost.server) { // and once it is left
			home.get().findViewById(R.id.likeAreaView).performClick();
			likes = next(home, UserLikeComicAct.class);
			likes.get().onBackPressed();
			AppHost.back(home, likes);
		}
		drainTasks();
	}

	private static ManhuaListFragment fragment(CustomUIActivity a) {
		// The fragment is found through the support fragment manager; the wait covers the time
		// until it is attached.
		waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.manhuaListFragment) != null);
		return (ManhuaListFragment) a.getSupportFragmentManager().findFragmentById(R.id.manhuaListFragment);
	}

	@Test
	public void myAlbumsFromTheMenu_anAlbumListsItsComics() throws Exception {
		main.get().findViewById(R.id.comicMenu).performClick();
		ActivityController<ManhuaBoardAct> boards = next(main, ManhuaBoardAct.class);
		GridView grid = (GridView) boards.get().findViewById(R.id.manhuaGridView);
		// Three albums: the stub puts the default album first, followed by 1001's two own albums.
		waitUntil(() -> grid.getCount() == 3 && grid.getChildCount() == 3);
		assertEquals("日常四格", ((TextView) grid.getChildAt(1).findViewById(R.id.titleView)).getText().toString());
		// Index 1 is 1001's first own album, which holds two comics.
		assertEquals("2", ((TextView) grid.getChildAt(1).findViewById(R.id.countView)).getText().toString());
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		ActivityController<BoardManhuaListAct> board = next(boards, BoardManhuaListAct.class);
		ManhuaListFragment f = fragment(board.get());
		JSONArray comics = f.getData();
		assertEquals(2, comics.length());
		assertEquals("加班的夜晚", comics.getJSONObject(0).getJSONObject("manhua").getString("title"));
		// The album has no second page, so the pull-up leaves the count at 2.
		pullUp(ptr(f));
		assertEquals(2, f.getAdapter().getCount());
	}

	@Test
	public void anotherUsersDefaultAlbumFromTheHeader() throws Exception {
		ActivityController<HomeAct> home = authorHome(1002);
		home.get().findViewById(R.id.mhlistBtn).performClick();
		ActivityController<ManhuaBoardAct> boards = next(home, ManhuaBoardAct.class);
		GridView grid = (GridView) boards.get().findViewById(R.id.manhuaGridView);
		// User 1002 has only the default album.
		waitUntil(() -> grid.getChildCount() == 1);
		assertEquals("默认画册", ((TextView) grid.getChildAt(0).findViewById(R.id.titleView)).getText().toString());
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		ActivityController<BoardManhuaListAct> board = next(boards, BoardManhuaListAct.class);
		// The default album is opened with board id 0 and the owner's uid.
		assertEquals(0, board.getIntent().getIntExtra("boardid", -1));
		assertEquals(1002, board.getIntent().getIntExtra("userid", 0));
		ManhuaListFragment f = fragment(board.get());
		assertEquals(2, f.getAdapter().getCount());
		assertEquals("食堂阿姨的手", f.getData().getJSONObject(0).getJSONObject("manhua").getString("title"));
	}
}
