/*
 * Robolectric tests that drive the app's comic-reading screens against a local test server, which
 * is started and the main screen launched before each test and stopped after it. Tests reach
 * screens the way a user does: clicking rows of the main list (open), dragging lists (pull),
 * typing and sending comments (send) and pressing views (touch). They then check the views, the
 * server's state (comment, info) or the app's SQLite database (local). A test that needs an answer
 * to arrive late does its steps inside a block synchronized on the server object, as its inline
 * comments note. The voice-clip tests install holdFirstClip as the media-info provider; it parks
 * the first player thread on a latch until release(), which these tests call after acting
 * meanwhile.
 */
package com.lanvabex;

import static host.AppHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvabex.demo.act.CustomUIActivity;
import com.lanvabex.demo.act.HomeAct;
import com.lanvabex.demo.act.MainAct;
import com.lanvabex.demo.act.ManhuaAct;
import com.lanvabex.demo.act.ManhuaViewAct;
import com.lanvabex.demo.act.UserLikeComicAct;
import com.lanvabex.demo.adapter.ManhuaListAdapter;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.helper.APIHelper;
import com.lanvabex.demo.helper.DBHelper;
import com.lanvabex.demo.util.G;
import com.lanvabex.demo.view.ManhuaListFragment;
import com.lanvabex.demo.view.ManhuaPageFragment;
import com.lanvabex.wxapi.WXEntryActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;

import host.AppHost;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	/**
	 * Controller of the launched main screen, replaced before every test; most tests start from
	 * its comic list.
	 */
	private ActivityController<MainAct> main;

	@Before
	public void start() throws Exception {
		// The server must be up before launch so the main list loads its first comics from it.
		AppHost.startServer();
		main = AppHost.launch();
	}

	@After
	public void stop() {
		// Runs after every test, including ones that have already stopped the server themselves.
		AppHost.server.stop();
	}

	@Test
	public void findTabListsPagesAndOpens() throws Exception {
		MainAct m = main.get();
		PullToRefreshListView ptr = (PullToRefreshListView) m.findViewById(R.id.pull_down_view);
		// The ListView wraps the app's adapter with its header and footer, so the wrapper is
		// unwrapped to reach getManhua and the real count.
		ManhuaListAdapter ad = (ManhuaListAdapter) ((HeaderViewListAdapter) ptr.getRefreshableView().getAdapter()).getWrappedAdapter();
		View row = row(ptr, 0);
		assertEquals("糯米团子", text(row, R.id.authornickname));
		assertEquals("1", text(row, R.id.manhuacomments));
		assertEquals("1", text(row, R.id.manhuanfavs));
		assertEquals("六点！太狠了", text(row, R.id.txtview));
		pull(ptr, false);
		// The update notice is read from the activity's own toastView text, not from ShadowToast.
		waitUntil(() -> "发现5条更新".equals(text(m, R.id.toastView)));
		// A second pull must wait for this refresh to end; pull stops once isRefreshing is true,
		// so it would otherwise return at once without a new gesture.
		waitUntil(() -> !ptr.isRefreshing());
		pull(ptr, false);
		waitUntil(() -> text(m, R.id.toastView).startsWith("暂时没有更新了"));
		waitUntil(() -> !ptr.isRefreshing());
		pull(ptr, true);
		// Pulling up from the end appends older comics, giving 8 rows in all.
		waitUntil(() -> ad.getCount() == 8);
		// The row at index 7 is the comic with id 5.
		assertEquals(5, ad.getManhua(7).getInt("id"));
		row(ptr, 0).findViewById(R.id.likeClickArea).performClick();
		// The like is only confirmed by reading comic 12 back from the server as the signed-in
		// user.
		waitUntil(() -> info(12).optInt("haslike") == 1);
		row(ptr, 0).findViewById(R.id.authorphoto).performClick();
		// getNextStartedActivity pops the intent, so each started screen is seen once.
		Intent home = shadowOf(m).getNextStartedActivity();
		assertEquals(HomeAct.class.getName(), home.getComponent().getClassName());
		assertEquals(1003, home.getIntExtra("com.lanvabex.homeact.uid", 0));
		row(ptr, 1).findViewById(R.id.manhuapic).performClick();
		assertEquals("外卖到了", title(AppHost.next(main, ManhuaAct.class).get()));
	}

	@Test
	public void comicPagerShowsCommentsAndTipsOnce() throws Exception {
		// One reply to comment 8 by user 1003, then five top-level comments by user 1004, all on
		// comic 12.
		post(12, 8, 1003, "阿姨早");
		for (int i = 1; i <= 5; i++)
			post(12, 0, 1004, "第" + i + "条");
		PullToRefreshListView find = (PullToRefreshListView) main.get().findViewById(R.id.pull_down_view);
		pull(find, false);
		// The first row showed 1 comment before; 1 + 1 reply + 5 posts = 7 after the pull-down
		// refresh.
		waitUntil(() -> "7".equals(text(row(find, 0), R.id.manhuacomments)));
		ManhuaAct a = open(0).get();
		assertEquals("猫咪的早餐", title(a));
		// The flip tip shows because this is the first visit to the comic screen in this run.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tipFlipViewArea).getVisibility());
		ManhuaPageFragment page = page(a);
		PullToRefreshListView ptr = comments(page);
		assertTrue(text(header(page), R.id.infoview).endsWith("六点整，准时踩脸"));
		assertEquals("一共7条吐槽", text(header(page), R.id.manhuacomments));
		// Each getDrawable call returns a new object, so pictures are compared by their shared
		// ConstantState: the wait ends only when neither the placeholder nor the failure picture
		// is shown.
		Drawable.ConstantState stub = a.getResources().getDrawable(R.drawable.no3).getConstantState(),
				failed = a.getResources().getDrawable(R.drawable.no2).getConstantState();
		waitUntil(() -> page.getManhuaImgView().getDrawable() != null
				&& !List.of(stub, failed).contains(page.getManhuaImgView().getDrawable().getConstantState()));
		// Only 5 of the 7 comments come on the first load; the reply is among those that pulling
		// up adds.
		waitUntil(() -> rows(ptr) == 5);
		pull(ptr, true);
		waitUntil(() -> texts(ptr, R.id.nicknameTxtView).contains("糯米团子回复吐槽君阿呆 : 阿姨早"));
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
		assertEquals("外卖到了", title(a));
		View tip = a.findViewById(R.id.tipTucaoViewArea);
		assertEquals(View.VISIBLE, tip.getVisibility());
		// Touching the comment tip on the second page hides the flip tip and stores the visit in
		// SysModel.
		touch(tip, MotionEvent.ACTION_DOWN);
		assertEquals(View.GONE, a.findViewById(R.id.tipFlipViewArea).getVisibility());
		assertTrue(new SysModel(a).hasVisitManhuaAct());
		// A new screen from the same intent reads that stored visit and starts with the flip tip
		// hidden.
		ActivityController<ManhuaAct> again = Robolectric.buildActivity(ManhuaAct.class, a.getIntent()).setup();
		assertEquals(View.GONE, again.get().findViewById(R.id.tipFlipViewArea).getVisibility());
	}

	@Test
	public void commentsTextReplyAndVoice() throws Exception {
		ManhuaAct a = open(0).get();
		PullToRefreshListView ptr = comments(page(a));
		// A fresh server holds one comment on comic 12.
		waitUntil(() -> rows(ptr) == 1);
		// The first switch click puts the input into text mode; a second click goes back to voice.
		a.findViewById(R.id.txtvoiceswitch).performClick();
		send(a, "画得真好");
		waitUntil(() -> texts(ptr, R.id.nicknameTxtView).contains("本机腾讯用户 : 画得真好"));
		// A comment sent without a chosen reply target is stored with pid 0.
		assertEquals(0, comment(12, "画得真好").getInt("pid"));
		// The reply button of the last row makes the next send a reply; pid 8 below is that row's
		// comment id.
		row(ptr, rows(ptr) - 1).findViewById(R.id.commentHf).performClick();
		assertEquals("回复吐槽君阿呆", text(a, R.id.pnicknameView));
		send(a, "同感");
		waitUntil(() -> comment(12, "同感") != null);
		assertEquals(8, comment(12, "同感").getInt("pid"));
		row(ptr, rows(ptr) - 1).findViewById(R.id.commentHf).performClick();
		// Cancelling the reply hides the reply tip and clears the target, so the next send is
		// top-level again.
		a.findViewById(R.id.cancelR).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.replyTipView).getVisibility());
		send(a, "不回复了");
		waitUntil(() -> comment(12, "不回复了") != null);
		assertEquals(0, comment(12, "不回复了").getInt("pid"));

		a.findViewById(R.id.txtvoiceswitch).performClick();
		View voice = a.findViewById(R.id.btnvoice);
		touch(voice, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, a.findViewById(R.id.recording_layout).getVisibility());
		// Holding 1300 ms makes the recording longer than the 1000 ms that "last" is checked
		// against.
		Thread.sleep(1300);
		touch(voice, MotionEvent.ACTION_UP);
		// Voice comments are stored with an empty txt, which is how comment finds them.
		waitUntil(() -> comment(12, "") != null);
		JSONObject c = comment(12, "");
		assertEquals(1, c.getInt("type"));
		assertTrue(c.getInt("last") > 1000);
		// rec[0] assumes the voice directory holds just this recording; the swipe test deletes its
		// own recordings for this reason.
		File[] rec = new File(G.CACHE_SD_ROOT + "voice/").listFiles();
		try (InputStream in = new URL(c.getString("url")).openStream()) {
			// The bytes served at the comment's url must equal the recorded file byte for byte.
			assertArrayEquals(Files.readAllBytes(rec[0].toPath()), in.readAllBytes());
		}
		List<DataSource> played = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			// The clip reports its stored length ("last") as its duration, with no preparation
			// delay.
			return new ShadowMediaPlayer.MediaInfo(c.optInt("last"), 0);
		});
		waitUntil(() -> voiceButton(ptr) != null);
		voiceButton(ptr).performClick();
		// Playback is confirmed by the player having asked for the comment's url.
		waitUntil(() -> played.contains(DataSource.toDataSource(c.optString("url"))));
		// A press the system cancels ends the recording as a release does.
		touch(voice, MotionEvent.ACTION_DOWN);
		touch(voice, MotionEvent.ACTION_CANCEL);
		assertEquals(View.GONE, a.findViewById(R.id.recording_layout).getVisibility());
		// After the cancel, the button is back to its idle label.
		assertEquals("按住评论", ((TextView) voice).getText().toString());
	}

	@Test
	public void repliesSentBeforeASwipeStayWithTheirComic() throws Exception {
		ManhuaAct a = open(0).get();
		PullToRefreshListView ptr = comments(page(a));
		waitUntil(() -> rows(ptr) == 1);
		row(ptr, 0).findViewById(R.id.commentHf).performClick();
		// Text mode for the reply; the reply target set by the click above stays chosen.
		a.findViewById(R.id.txtvoiceswitch).performClick();
		synchronized (AppHost.server) { // the server answers after the swipe
			send(a, "同感");
			a.findViewById(R.id.txtvoiceswitch).performClick();
			View voice = a.findViewById(R.id.btnvoice);
			touch(voice, MotionEvent.ACTION_DOWN);
			Thread.sleep(1300);
			touch(voice, MotionEvent.ACTION_UP);
			((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
		}
		// Both the text reply and the voice comment must reach the server and the app's database
		// before the checks.
		waitUntil(() -> comment(12, "") != null && local(comment(12, "")) != null && local(comment(12, "同感")) != null);
		// Both are stored as "12,8": the comic and reply target chosen on the first page, not the
		// comic shown after the swipe.
		assertEquals("12,8", local(comment(12, "同感")));
		assertEquals("12,8", local(comment(12, "")));
		for (File f : new File(G.CACHE_SD_ROOT + "voice/").listFiles())
			f.delete(); // the voice test reads the one recording there
	}

	@Test
	public void commentsArrivingAfterTheirPageIsGone() throws Exception {
		for (int i = 1; i <= 5; i++)
			post(12, 0, 1004, "第" + i + "条");
		ManhuaAct a = open(0).get();
		ManhuaPageFragment first = page(a);
		PullToRefreshListView ptr = comments(first);
		// The first load shows 5 rows, the size seen in the pager test.
		waitUntil(() -> rows(ptr) == 5);
		ViewPager vp = (ViewPager) a.findViewById(R.id.viewpager);
		synchronized (AppHost.server) { // the server answers once the page is gone
			// The load-more request is sent while the server is held, so its answer comes after
			// the page has been removed.
			pull(ptr, true);
			vp.setCurrentItem(1);
			vp.setCurrentItem(2);
			// Two swipes move the first page far enough that the pager takes its fragment off the
			// screen.
			waitUntil(() -> !first.isAdded());
		}
		// A flower on the current page still gets its toast, showing the screen survived the late
		// answer.
		a.findViewById(R.id.onflower).performClick();
		waitUntil(() -> "经验值+2".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aVoiceClipLoadingInTheComments() throws Exception {
		// Adds a voice comment to comic 6, giving its comment list two voice rows.
		postVoice(6, 1004);
		ManhuaViewAct a = Robolectric.buildActivity(ManhuaViewAct.class, new Intent().putExtra("manhuaid", 6)).setup().get();
		waitUntil(() -> page(a) != null && page(a).getView() != null);
		PullToRefreshListView ptr = comments(page(a));
		waitUntil(() -> rows(ptr) == 2);
		View first = row(ptr, 0);
		Button b0 = (Button) first.findViewById(R.id.voiceplay), b1 = (Button) row(ptr, 1).findViewById(R.id.voiceplay);
		String clip = (String) b0.getTag();
		// Both clips are recorded, but only the first click's player blocks while loading.
		holdFirstClip(b0, b1);
		b0.performClick();
		// The loader is set once the first player has begun loading on its own thread.
		waitUntil(() -> loader != null);
		// A clip that is loading shows an animated background on its button.
		assertTrue(b0.getBackground() instanceof AnimationDrawable);
		// Its row, recycled for the other clip, shows no loading.
		adapter(ptr).getView(1, first, ptr.getRefreshableView());
		assertFalse(b0.getBackground() instanceof AnimationDrawable);
		// A tap on the other clip meanwhile leaves the player to the first.
		b1.performClick();
		// The second clip doesn't start loading while the first is still loading.
		assertFalse(b1.getBackground() instanceof AnimationDrawable);
		release();
		// After release, the only clip the players asked for is the first one.
		assertEquals(List.of(DataSource.toDataSource(clip)), clips);
	}

	@Test
	public void aVoiceClipLoadingInALikedComic() throws Exception {
		postVoice(6, 1004);
		Usermain u = Usermain.getInstance(RuntimeEnvironment.getApplication());
		// Calls the server's attitude API for comic 6 as the signed-in user, so the comic appears
		// in that user's liked list.
		new APIHelper().showattitude(6, 0, u.getId(), u.getLoginhash(), 0);
		ActivityController<UserLikeComicAct> likes = Robolectric.buildActivity(UserLikeComicAct.class,
				new Intent().putExtra(UserLikeComicAct.EXTRA_KEY_UID, u.getId())).setup();
		FragmentManager fm = likes.get().getSupportFragmentManager();
		waitUntil(() -> fm.findFragmentById(R.id.manhuaListFragment) != null && fm.findFragmentById(R.id.manhuaListFragment).getView() != null);
		ManhuaListFragment f = (ManhuaListFragment) fm.findFragmentById(R.id.manhuaListFragment);
		// Row 0 of the liked list embeds its comments in commentsListView, whose first two
		// children are the two voice rows.
		ViewGroup l = (ViewGroup) f.getAdapter().getView(0, null, (ViewGroup) f.getView()).findViewById(R.id.commentsListView);
		Button b0 = (Button) l.getChildAt(0).findViewById(R.id.voiceplay), b1 = (Button) l.getChildAt(1).findViewById(R.id.voiceplay);
		String clip = (String) b0.getTag();
		holdFirstClip(b0, b1);
		b0.performClick();
		waitUntil(() -> loader != null);
		b1.performClick();
		assertFalse(b1.getBackground() instanceof AnimationDrawable);
		// The screen closes while the clip loads.
		likes.pause().stop().destroy();
		release();
		// The loader thread's handler collected no uncaught exception.
		assertEquals(List.of(), crashes);
		assertEquals(List.of(DataSource.toDataSource(clip)), clips);
	}

	@Test
	public void likeFlowerEggAndUnlike() throws Exception {
		ActivityController<ManhuaAct> c = open(0);
		ManhuaAct a = c.get();
		View header = header(page(a));
		CheckBox box = (CheckBox) header.findViewById(R.id.icolike);
		a.findViewById(R.id.onlike).performClick();
		// A like earns one experience point, which the toast shows.
		waitUntil(() -> "经验值+1".equals(ShadowToast.getTextOfLatestToast()));
		// favs goes from 1 to 2 and the header's like box turns checked.
		waitUntil(() -> "2".equals(text(header, R.id.manhuanfavs)) && box.isChecked());
		a.findViewById(R.id.onflower).performClick();
		waitUntil(() -> "1".equals(text(header, R.id.flview)));
		assertEquals("经验值+2", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.onflower).performClick();
		// A second flower is refused with a toast, and the count stays 1.
		waitUntil(() -> "你已经送过鲜花了".equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.onegg).performClick();
		waitUntil(() -> "1".equals(text(header, R.id.egview)));
		a.findViewById(R.id.onegg).performClick();
		waitUntil(() -> "你已经扔过鸡蛋了".equals(ShadowToast.getTextOfLatestToast()));
		// Unchecking the header box removes the like on the server; favs drops back to 1.
		box.performClick();
		waitUntil(() -> info(12).optInt("haslike") == 0);
		assertEquals(1, info(12).getInt("favs"));
		// Back on the screen, the header is bound again: that likes nothing.
		c.pause().stop().restart().resume();
		// Cleared so the next wait can only match the toast from the egg click below.
		ShadowToast.reset();
		// The egg click is a server round trip after the rebinding, so haslike is read only after
		// any request the restart would have sent.
		a.findViewById(R.id.onegg).performClick();
		waitUntil(() -> "你已经扔过鸡蛋了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, info(12).getInt("haslike"));
	}

	@Test
	public void singleComicByIdAndItsFailure() throws Exception {
		Intent in = new Intent().putExtra("manhuaid", 6);
		ManhuaViewAct a = Robolectric.buildActivity(ManhuaViewAct.class, in).setup().get();
		waitUntil(() -> page(a) != null && page(a).getView() != null);
		// The header's info line joins the author's nickname and the comic's text with " : ".
		assertEquals("糯米团子 : 再贵的窝也比不上一个纸箱", text(header(page(a)), R.id.infoview));
		PullToRefreshListView ptr = comments(page(a));
		waitUntil(() -> voiceButton(ptr) != null);
		// The voice button shows the clip's length in the app's minutes'seconds format.
		assertEquals("3.20'", ((TextView) voiceButton(ptr)).getText().toString());
		a.findViewById(R.id.onflower).performClick();
		// Comic 6 already had one flower, so this one makes 2.
		waitUntil(() -> "2".equals(page(a).getFlView().getText().toString()));
		a.findViewById(R.id.onshare).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		ManhuaViewAct bad = Robolectric.buildActivity(ManhuaViewAct.class, new Intent().putExtra("manhuaid", 999)).setup().get();
		// An unknown id finishes the screen once the server answers with an error.
		waitUntil(bad::isFinishing);
		assertEquals("漫画信息获取失败", ShadowToast.getTextOfLatestToast());
		// A comment that can't reach the server comes back to the field.
		AppHost.server.stop();
		send(a, "好看");
		// With the server stopped, the request fails and the app shows a failure toast.
		waitUntil(() -> "评论发送失败".equals(ShadowToast.getTextOfLatestToast()));
		// The unsent text is put back in the comment field.
		assertEquals("好看", text(a, R.id.comment_txt));
	}

	@Test
	public void aCommentAnsweredAfterItsScreenClosed() throws Exception {
		ActivityController<ManhuaViewAct> c = Robolectric.buildActivity(ManhuaViewAct.class, new Intent().putExtra("manhuaid", 6)).setup();
		waitUntil(() -> page(c.get()) != null && page(c.get()).getView() != null);
		// The comment's request is held until the screen is destroyed.
		synchronized (AppHost.server) { // the server answers once the screen has closed
			send(c.get(), "再见");
			c.pause().stop().destroy();
		}
		ManhuaViewAct a = Robolectric.buildActivity(ManhuaViewAct.class, new Intent().putExtra("manhuaid", 6)).setup().get();
		waitUntil(() -> page(a) != null && page(a).getView() != null);
		// The egg click is a server round trip that acts as a barrier: once its toast shows, the
		// held comment has been handled.
		a.findViewById(R.id.onegg).performClick();
		waitUntil(() -> "经验值+2".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(comment(6, "再见") != null);
	}

	@Test
	public void sharingToWeiboAndWeChat() throws Exception {
		ManhuaAct a = open(0).get();
		String pic = info(12).getString("largepicurl");
		share(a, R.id.shareToTqqView);
		// The Tencent Weibo share posts to the test server, which records it in posts().
		waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject p = AppHost.server.posts().get(0);
		// Comic 12's share goes out as a re-post of an existing message id, with the comic's title
		// in its content.
		assertEquals("/tqq/t/re_add", p.getString("api"));
		assertEquals("38112034567812", p.getString("reid"));
		assertTrue(p.getString("content").contains("猫咪的早餐"));
		// The large picture must be in the image loader's disk cache before the WeChat shares,
		// which read their thumbnail from it.
		waitUntil(() -> ImageLoader.getInstance().getDiskCache().get(pic).exists());
		share(a, R.id.shareToWxView);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals(pic, ((WXImageObject) req.message.mediaObject).imageUrl);
		// The thumbnail must be present and at most 32 * 1024 = 32768 bytes.
		assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);
		share(a, R.id.shareToWxFriendView);
		// The Moments share sends the same request with the timeline scene.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);
		// Not cached on disk (yet): the picture goes without a thumbnail (a missing file decodes to null, as on a device).
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ImageLoader.getInstance().getDiskCache().remove(pic);
		share(a, R.id.shareToWxView);
		assertNull(((SendMessageToWX.Req) WXAPIFactory.lastReq).message.thumbData);
		share(a, R.id.shareToWxFriendView);
		assertEquals(pic, ((WXImageObject) ((SendMessageToWX.Req) WXAPIFactory.lastReq).message.mediaObject).imageUrl);
		assertNull(((SendMessageToWX.Req) WXAPIFactory.lastReq).message.thumbData);

		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
		ShadowToast.reset();
		share(a, R.id.shareToTqqView);
		waitUntil(() -> AppHost.server.posts().size() == 2);
		p = AppHost.server.posts().get(1);
		// Comic 11, on the second page, is shared as a new post with its picture url rather than
		// as a re-post.
		assertEquals("/tqq/t/add_pic", p.getString("api"));
		assertEquals(info(11).getString("largepicurl"), p.getString("pic_url"));

		// An error code of 0 in the WeChat response intent makes the entry screen show the success
		// toast and finish.
		WXEntryActivity resp = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_errcode", 0)).setup().get();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(resp.isFinishing());
		WXEntryActivity req2 = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_command_type", 4)).setup().get();
		// A request with command type 4 makes the entry screen start the main screen.
		assertEquals(MainAct.class.getName(), shadowOf(req2).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers

	private ActivityController<ManhuaAct> open(int pos) {
		// Clicks the picture of main-list row pos, which starts the comic screen for that row.
		row((PullToRefreshListView) main.get().findViewById(R.id.pull_down_view), pos).findViewById(R.id.manhuapic).performClick();
		// Returns the controller of the comic screen the click started.
		return AppHost.next(main, ManhuaAct.class);
	}

	private static void share(ManhuaAct a, int target) {
		a.findViewById(R.id.onshare).performClick();
		// The share button opens a popup; the target view is looked up inside that popup's
		// content, not in the activity.
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		pw.getContentView().findViewById(target).performClick();
	}

	private static void send(FragmentActivity a, String txt) {
		((EditText) a.findViewById(R.id.comment_txt)).setText(txt);
		a.findViewById(R.id.sendbtn).performClick();
	}

	/** The shown page: the pager gives it the user-visible hint. */
	private static ManhuaPageFragment page(FragmentActivity a) {
		List<Fragment> fs = a.getSupportFragmentManager().getFragments();
		for (Fragment f : fs == null ? new ArrayList<Fragment>() : fs)
			if (f instanceof ManhuaPageFragment && f.getUserVisibleHint())
				return (ManhuaPageFragment) f;
		return null;
	}

	private static String title(CustomUIActivity a) {
		FrameLayout f = a.getTitleCenter();
		// The title is the last child of the title bar's center frame.
		return ((TextView) f.getChildAt(f.getChildCount() - 1)).getText().toString();
	}

	private static String text(Object root, int id) {
		// root must be a View or a FragmentActivity; any other object gives a ClassCastException.
		View v = root instanceof View ? ((View) root).findViewById(id) : ((FragmentActivity) root).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static ListAdapter adapter(PullToRefreshListView ptr) {
		return ((HeaderViewListAdapter) ptr.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	private static int rows(PullToRefreshListView ptr) {
		return adapter(ptr).getCount();
	}

	/** Row pos as the list's adapter binds it. */
	private static View row(PullToRefreshListView ptr, int pos) {
		// Passing a null convertView binds a new row view on every call, so clicks on it run the
		// adapter's listeners but don't touch what is on screen.
		return adapter(ptr).getView(pos, null, ptr.getRefreshableView());
	}

	private static List<String> texts(PullToRefreshListView ptr, int id) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < rows(ptr); i++)
			l.add(text(row(ptr, i), id));
		return l;
	}

	private static View voiceButton(PullToRefreshListView ptr) {
		for (int i = 0; i < rows(ptr); i++) {
			// Returns the first row whose play button is visible, or null when no row has a voice
			// clip.
			View b = row(ptr, i).findViewById(R.id.voiceplay);
			if (b.getVisibility() == View.VISIBLE)
				return b;
		}
		return null;
	}

	/** The page's comment list (the support library wraps a fragment's view). */
	private static PullToRefreshListView comments(ManhuaPageFragment page) {
		// The page's view is the support library's wrapper, whose first child is the comment list.
		return (PullToRefreshListView) ((ViewGroup) page.getView()).getChildAt(0);
	}

	/** The page's header (the picture, author and counts), above its comment list. */
	private static View header(ManhuaPageFragment page) {
		// Walks up from the flower count until the next parent is the ListView; the view reached
		// is the header the page added to its list.
		View v = page.getFlView();
		while (v.getParent() instanceof View && !(v.getParent() instanceof ListView))
			v = (View) v.getParent();
		return v;
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// A single-pointer event at (1,1), which is inside any view of positive size.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	/** Drags the list down from its top, or up from its end, past the loading layout and lets go. */
	private static void pull(PullToRefreshListView ptr, boolean up) {
		ListView lv = ptr.getRefreshableView();
		// Retried until a refresh starts: each try first scrolls one list height toward the chosen
		// end.
		waitUntil(() -> {
			lv.scrollListBy(up ? lv.getHeight() : -lv.getHeight());
			// The gesture is made only when the list matches its adapter, has no layout pending
			// and can't scroll further that way; otherwise the pull would scroll instead of
			// dragging the loading layout.
			if (lv.getCount() != lv.getAdapter().getCount() || lv.isLayoutRequested() || lv.canScrollList(up ? 1 : -1))
				return false;
			// With a height of 800, a pull down starts at y=200 and moves d=600 down to 800; a
			// pull up starts at y=600 and moves d=-600 up to 0.
			float x = ptr.getWidth() / 2f, h = ptr.getHeight(), y = up ? h * 3 / 4 : h / 4, d = up ? -y : h - y;
			long t = SystemClock.uptimeMillis();
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// Ten moves of one tenth of d each.
			for (int i = 1; i <= 10; i++)
				ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + d * i / 10, 0));
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + d, 0));
			// false makes waitUntil repeat the whole gesture.
			return ptr.isRefreshing();
		});
	}

	private static void post(int tid, int pid, int uid, String txt) throws Exception {
		// Posts as user uid with "hash"+uid as its login hash; the third argument is 0 here and 1
		// in postVoice, and a voice comment is read back with type 1.
		new APIHelper().commentat(tid, pid, 0, null, 0, txt, uid, "hash" + uid, 0);
	}

	private static void postVoice(int tid, int uid) throws Exception {
		File f = File.createTempFile("clip", ".mp3");
		// Three bytes are enough for the server to store and serve a clip; 2000 is the length
		// passed with it.
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		new APIHelper().commentat(tid, 0, 1, f.getPath(), 2000, "", uid, "hash" + uid, 0);
	}

	/**
	 * Both lists are copy-on-write because player threads add to them while the test thread reads.
	 */
	private final List<DataSource> clips = new CopyOnWriteArrayList<>();
	private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
	/**
	 * Opened once by release(); the first clip's loader waits on it.
	 */
	private final CountDownLatch hold = new CountDownLatch(1);
	/**
	 * volatile because it is set on the player thread and polled by the test thread.
	 */
	private volatile Thread loader;

	/** These voice clips are recorded as players get them; the first one loads, on its thread, until release(). */
	private void holdFirstClip(Button... btns) {
		// Data sources of the given buttons' clips; each button's tag holds its clip's url.
		List<DataSource> mine = new ArrayList<>();
		for (Button b : btns)
			mine.add(DataSource.toDataSource((String) b.getTag()));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			if (!mine.contains(ds))
				return new ShadowMediaPlayer.MediaInfo(100, 0);
			clips.add(ds);
			// Only the first matching clip blocks; its thread's uncaught exceptions are collected
			// into crashes.
			if (loader == null) {
				loader = Thread.currentThread();
				loader.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
				try {
					hold.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			// After the latch opens, the held clip reports a 2000 ms duration.
			return new ShadowMediaPlayer.MediaInfo(2000, 0);
		});
	}

	private void release() throws InterruptedException {
		// Opens the latch, then waits up to 10 s for the loader thread to finish; loader must
		// already be set.
		hold.countDown();
		loader.join(10000);
	}

	/** "tid,pid" of the comment's row in the app's database, or null. */
	private static String local(JSONObject comment) {
		// Opens the app's comments database by its name and version 13.
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), "com.lanvabex.db.manhua", 13).getReadableDatabase();
		// Looks the row up by the server's comment id, which the app stores as the row's _id.
		try (Cursor c = db.rawQuery("select tid, pid from comments where _id = ?", new String[] { comment.optString("id") })) {
			return c.moveToFirst() ? c.getInt(0) + "," + c.getInt(1) : null;
		}
	}

	/** The comic's newest comment with that text, from the server. */
	private static JSONObject comment(int tid, String txt) {
		try {
			Usermain u = Usermain.getInstance(RuntimeEnvironment.getApplication());
			// Reads up to 50 comments of the comic as the signed-in user and returns the first
			// whose txt equals txt exactly.
			JSONArray l = new JSONObject(new APIHelper().commentlist(tid, 0, 50, 0, u.getId(), u.getLoginhash()))
					.getJSONObject("data").getJSONArray("commentlist");
			for (int i = 0; i < l.length(); i++)
				if (l.getJSONObject(i).getJSONObject("comment").getString("txt").equals(txt))
					return l.getJSONObject(i).getJSONObject("comment");
			return null;
		} catch (Exception e) {
			// Checked exceptions are wrapped so the method can be called inside waitUntil lambdas.
			throw new RuntimeException(e);
		}
	}

	/** The comic as the signed-in user gets it from the server. */
	private static JSONObject info(int tid) {
		try {
			Usermain u = Usermain.getInstance(RuntimeEnvironment.getApplication());
			return new JSONObject(new APIHelper().manhuainfo(tid, u.getId(), u.getLoginhash())).getJSONObject("data").getJSONObject("manhua");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
