/*
 * Robolectric tests of the Hot tab banner, the topic screen (ZhutiAct) with its two pages, the
 * Featured album list and its downloads, the offline gallery, the download service and the Find
 * list. Each test starts the AppHost stub server, and tearDown stops both it and the optional
 * relay. The relay is held in a static field and replaces the lanvabex.api property, so it must be
 * set up after setUp and before the requests it should see. Navigation helpers chain together:
 * topic opens a topic, list switches to its comic page, and drag or pullUp perform a pull gesture.
 * featured, download and cached do the same for albums and their cached picture files.
 */
package com.lanvabex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvabex.demo.act.MainAct;
import com.lanvabex.demo.act.ManhuaGalleryAct;
import com.lanvabex.demo.act.ZhutiAct;
import com.lanvabex.demo.ent.ArclistModel;
import com.lanvabex.demo.srv.ArcDownLoadSrv;
import com.lanvabex.demo.view.SlidePageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import host.AppHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicArcTest {
	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
	}

	@After
	public void tearDown() {
		// Several tests stop the server themselves; the static relay is stopped and cleared so
		// that the next test starts without it.
		AppHost.server.stop();
		if (relay != null) {
			relay.stop(0);
			relay = null;
		}
	}

	/** Changes a reply of the stub server to the app's call port with the request req; it may also hold the reply back. */
	private interface Edit {
		/**
		 * port is the "port" field of the request JSON; reply is edited in place, and an edit may
		 * block (for example on a latch) to hold the reply back.
		 */
		void apply(String port, JSONObject req, JSONObject reply) throws Exception;
	}

	private static HttpServer relay;

	/** Test set-up: from now on the app's API calls go through a relay that passes each reply of the stub server through edit. */
	private static void relay(Edit edit) throws Exception {
		// The current address is read before it is replaced, so the relay forwards to whatever
		// server the app was calling until now.
		String api = System.getProperty("lanvabex.api");
		relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The cached pool gives each exchange its own thread; with HttpServer's default single
		// dispatcher thread, one reply held back in edit would block every other request.
		relay.setExecutor(Executors.newCachedThreadPool());
		relay.createContext("/", ex -> {
			try {
				byte[] body = ex.getRequestBody().readAllBytes();
				HttpURLConnection c = (HttpURLConnection) new URL(api).openConnection();
				c.setDoOutput(true);
				// The Content-Type header is copied so that the upstream server parses the
				// forwarded body the same way the app sent it.
				c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
				c.getOutputStream().write(body);
				// The body is URL-decoded as a whole, and the first five characters before the
				// JSON object are dropped so the request can be parsed.
				JSONObject req = new JSONObject(URLDecoder.decode(new String(body, UTF_8), UTF_8).substring(5));
				JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
				edit.apply(req.getString("port"), req, reply);
				// The reply is serialized again after the edit, so the length sent in the headers
				// matches the edited body rather than the original one.
				byte[] out = reply.toString().getBytes(UTF_8);
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			} catch (Exception e) {
				// HttpHandler.handle may only throw IOException, so checked exceptions from the
				// upstream call or from edit are wrapped.
				throw new IOException(e);
			}
		});
		relay.start();
		System.setProperty("lanvabex.api", "http://127.0.0.1:" + relay.getAddress().getPort() + "/api");
	}

	@Test
	public void hotTabShowsTopicsAndOpensThem() {
		MainAct main = AppHost.launch().get();
		main.findViewById(R.id.tab_hot).performClick();
		LinearLayout hot = main.findViewById(R.id.hotlayout);
		// Four children means the banner at index 0 plus three rows of topic pairs, with the left
		// and right cells in each row.
		AppHost.waitUntil(() -> hot.getChildCount() == 4);
		ViewGroup row = (ViewGroup) hot.getChildAt(1);
		assertEquals("考试季", ((TextView) row.findViewById(R.id.itemtitler)).getText().toString());
		// The last row's right cell is hidden, which is the case of an odd number of topics
		// filling a row only on the left.
		assertEquals(View.INVISIBLE, hot.getChildAt(3).findViewById(R.id.itemright).getVisibility());
		row.findViewById(R.id.itemright).performClick();
		assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("zhutiid", 0));
		SlidePageView slide = (SlidePageView) hot.getChildAt(0);
		ViewPager banner = (ViewPager) slide.getChildAt(0);
		// Waiting for item 1 checks that the banner moves on by itself once the looper's clock
		// runs.
		AppHost.waitUntil(() -> banner.getCurrentItem() == 1);
		assertEquals(3, banner.getAdapter().getCount());
		assertEquals("猫主子的日常", ((TextView) ((ViewGroup) slide.getChildAt(1)).getChildAt(0)).getText().toString());
		banner.getChildAt(0).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("com.lanvabex.demo.act.ZhutiAct", intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("zhutiid", 0));
		// Jumping to page 2 and back to 0 without animation checks how many pages are kept: at
		// item 0 only pages 0 and 1 stay attached, so two children means the pages around item 2
		// were released.
		banner.setCurrentItem(2, false);
		banner.setCurrentItem(0, false);
		assertEquals(2, banner.getChildCount());
	}

	@Test
	public void aBannerWithNoTopicsStaysStill() {
		SlidePageView banner = new SlidePageView(RuntimeEnvironment.getApplication());
		banner.setAdapter(new PagerAdapter() {
			public int getCount() {
				return 0;
			}

			public boolean isViewFromObject(View v, Object o) {
				return false;
			}
		});
		// With a count of zero, changeSlide must return without paging or throwing; the test
		// passes simply by getting through the call.
		banner.changeSlide();
	}

	@Test
	public void aBannerShowsItsFirstPageAndPagesOn() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SlidePageView banner = new SlidePageView(a);
		a.setContentView(banner);
		ViewPager pager = (ViewPager) banner.getChildAt(0);
		TextView title = (TextView) ((ViewGroup) banner.getChildAt(1)).getChildAt(0);
		banner.setAdapter(banner.new SimpleImageAdapter(new String[] { "一", "二", "三", "四" },
				new int[] { R.drawable.no2, R.drawable.no3, R.drawable.no2, R.drawable.no3 }, a));
		// Setting the adapter shows the first title at once, before any page change has happened.
		assertEquals("一", title.getText().toString());
		// Paging is done only after the pager has been laid out and has a width.
		AppHost.waitUntil(() -> pager.getWidth() > 0);
		pager.setCurrentItem(3, false);
		assertEquals("四", title.getText().toString());
		// A new adapter must reset the title to its own first entry, even though the pager was
		// last on item 3 of the old one.
		banner.setAdapter(banner.new SimpleImageAdapter(new String[] { "五", "六" }, new int[] { R.drawable.no2, R.drawable.no3 }, a));
		assertEquals("五", title.getText().toString());
		pager.setCurrentItem(1, false);
		assertEquals("六", title.getText().toString());
	}

	/** Opens topic 1 (the last cell of the Hot tab) and waits for its two pages. */
	private static ZhutiAct topic() {
		ActivityController<MainAct> main = AppHost.launch();
		main.get().findViewById(R.id.tab_hot).performClick();
		LinearLayout hot = main.get().findViewById(R.id.hotlayout);
		AppHost.waitUntil(() -> hot.getChildCount() == 4);
		// The left cell of row 3 is the topic whose right neighbour the Hot tab test found hidden.
		hot.getChildAt(3).findViewById(R.id.itemleft).performClick();
		// AppHost.next gives the ZhutiAct that main started, so its views can be driven here.
		ZhutiAct z = AppHost.next(main, ZhutiAct.class).get();
		AppHost.waitUntil(() -> z.findViewById(R.id.zhutiLoading).getVisibility() == View.GONE);
		AppHost.waitUntil(() -> page(z, 0).getView() != null);
		return z;
	}

	private static Fragment page(ZhutiAct z, int i) {
		// getFragment lets the test reach the fragment the adapter created for page i, rather than
		// only the pager's child views.
		return ((ZhutiAct.MyZhutiPageFragmentAdapter) ((ViewPager) z.findViewById(R.id.zhutiViewPager)).getAdapter()).getFragment(i);
	}

	/** A page's list, inside the frame that the support library wraps a fragment's view in. */
	private static PullToRefreshListView ptr(ZhutiAct z, int i) {
		return (PullToRefreshListView) ((ViewGroup) page(z, i).getView()).getChildAt(0);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The topic's comic list, shown on the second page. */
	private static PullToRefreshListView list(ZhutiAct z) {
		z.findViewById(R.id.navall).performClick();
		AppHost.waitUntil(() -> page(z, 1).getView() != null && rows(ptr(z, 1)) > 0);
		return ptr(z, 1);
	}

	private static int rows(PullToRefreshListView ptr) {
		// Header and footer views are taken off the adapter count; for example a count of 5 with
		// one header and one footer gives 3 rows.
		return ptr.getRefreshableView().getAdapter().getCount() - ptr.getRefreshableView().getHeaderViewsCount()
				- ptr.getRefreshableView().getFooterViewsCount();
	}

	/** Drags the list up from its end and lets go, then waits until the refresh has ended. */
	private static void pullUp(PullToRefreshListView ptr) {
		drag(ptr, 1);
		AppHost.waitUntil(() -> !ptr.isRefreshing());
	}

	/** Drags the list up from its end (dir 1) or down from its top (dir -1) and lets go; the list is then refreshing. */
	private static void drag(PullToRefreshListView ptr, int dir) {
		ListView lv = ptr.getRefreshableView();
		// Heights and canScrollList are only valid after layout, so the pending layout is allowed
		// to finish first.
		AppHost.waitUntil(() -> !lv.isLayoutRequested());
		// The list is scrolled in half-height steps until it can go no further in dir, because the
		// pull only starts at the end of the list.
		while (lv.canScrollList(dir)) {
			lv.scrollListBy(dir * lv.getHeight() / 2);
		}
		// For a list 800 pixels high, y is 400; with dir 1 the moves pass y = 320, 240, 160, 80
		// and the release is at 0, and with dir -1 they run from 480 down to the release at 800.
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - dir * y * i / 5, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y - dir * y, 0));
		assertTrue(ptr.isRefreshing());
	}

	@Test
	public void topicScreenShowsItsComicAndItsComics() {
		ZhutiAct z = topic();
		assertEquals("周一综合症", ((TextView) z.getTitleCenter().getChildAt(0)).getText().toString());
		// The info line of the first page joins the artist name and the comic text with " : ".
		assertEquals("画师小墨 : 咖啡是续命的，键盘是冒烟的", text(page(z, 0).getView(), R.id.infoview));
		PullToRefreshListView ptr = list(z);
		ViewPager pager = z.findViewById(R.id.zhutiViewPager);
		assertEquals(1, pager.getCurrentItem());
		// Switching to the comic list moves the tab highlight with a TranslateAnimation.
		assertTrue(z.findViewById(R.id.navhoverView).getAnimation() instanceof TranslateAnimation);
		assertEquals(3, rows(ptr));
		pullUp(ptr);
		// A pull-up past the end shows a toast and must leave the three rows unchanged.
		assertEquals("没有更多主题漫画了", ShadowToast.getTextOfLatestToast());
		assertEquals(3, rows(ptr));
		z.findViewById(R.id.navone).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void aFailedPullUpLeavesTheTopicListAsItWas() {
		ZhutiAct z = topic();
		PullToRefreshListView ptr = list(z);
		// getView is called directly on the adapter to get a row view whose like area can be
		// tapped.
		View like = ptr.getRefreshableView().getAdapter().getView(1, null, ptr.getRefreshableView()).findViewById(R.id.likeClickArea);
		like.performClick();
		like.performClick();
		// After two taps on the like area the list is expected to hold two rows.
		assertEquals(2, rows(ptr));
		// With the server stopped, the pull-up below fails, and that failure must not change the
		// rows already shown.
		AppHost.server.stop();
		pullUp(ptr);
		assertEquals(2, rows(ptr));
	}

	@Test
	public void aTopicPageWithABadItemShowsTheRest() throws Exception {
		relay((port, req, reply) -> {
			// The first load (direction 0) is cut down to its first item, and on later loads the
			// last item loses its "manhua" field.
			if (port.equals("zhuti/manhualist")) {
				JSONArray l = reply.getJSONObject("data").getJSONArray("manhualist");
				if (req.getJSONObject("data").getInt("direction") == 0)
					reply.getJSONObject("data").put("manhualist", new JSONArray().put(l.get(0)));
				else
					l.getJSONObject(l.length() - 1).remove("manhua");
			}
		});
		PullToRefreshListView ptr = list(topic());
		// The list shows the single item from the first load; after the pull-up it has 2 rows, so
		// the item missing "manhua" is skipped and the rest of the page is still added.
		assertEquals(1, rows(ptr));
		pullUp(ptr);
		assertEquals(2, rows(ptr));
	}

	@Test
	public void topicBarCommentsLikesSendsFlowersAndEggsAndShares() throws Exception {
		ZhutiAct z = topic();
		View header = page(z, 0).getView();
		z.findViewById(R.id.onlike).performClick();
		// Each action is checked through the counter that changes in the header of page 0: likes
		// to 3, flowers to 2, eggs to 1.
		AppHost.waitUntil(() -> "3".equals(text(header, R.id.manhuanfavs)));
		assertEquals("经验值+1", ShadowToast.getTextOfLatestToast());
		z.findViewById(R.id.onflower).performClick();
		AppHost.waitUntil(() -> "2".equals(text(header, R.id.flview)));
		z.findViewById(R.id.onegg).performClick();
		AppHost.waitUntil(() -> "1".equals(text(header, R.id.egview)));
		assertEquals("经验值+2", ShadowToast.getTextOfLatestToast());
		z.findViewById(R.id.onegg).performClick();
		// A second egg on the same topic is refused, and the refusal is reported by a toast.
		AppHost.waitUntil(() -> "你已经扔过鸡蛋了".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) z.findViewById(R.id.comment_txt)).setText("周一果然难熬");
		z.findViewById(R.id.sendbtn).performClick();
		ListView comments = ptr(z, 0).getRefreshableView();
		// The wrapped adapter indexes comments without the list's headers, so position 0 is the
		// newest comment.
		ListAdapter rows = ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter();
		// The new comment appears as row 0 and brings the count to 3, so it is placed at the top
		// of the list.
		AppHost.waitUntil(() -> rows.getCount() == 3 && text(rows.getView(0, null, comments), R.id.nicknameTxtView).contains("周一果然难熬"));
		rows.getView(2, null, comments).findViewById(R.id.commentHf).performClick();
		// Tapping reply on row 2 shows the tip with that comment's nickname; cancelling hides the
		// tip again.
		assertEquals("回复吐槽君阿呆", text(z.findViewById(R.id.replyTipView), R.id.pnicknameView));
		z.findViewById(R.id.cancelR).performClick();
		assertEquals(View.GONE, z.findViewById(R.id.replyTipView).getVisibility());
		View voice = z.findViewById(R.id.btnvoice);
		long t = SystemClock.uptimeMillis();
		voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.VISIBLE, z.findViewById(R.id.recording_layout).getVisibility());
		// The voice button is held for 1.3 s of real time before it is released, and the release
		// must then post a voice comment as the fourth row.
		Thread.sleep(1300);
		voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		AppHost.waitUntil(() -> rows.getCount() == 4);
		boolean voiced = false;
		for (int i = 0; i < 4; i++) {
			// The new comment's position is not fixed, so each of the four rows is checked for a
			// visible play button.
			voiced |= rows.getView(i, null, comments).findViewById(R.id.voiceplay).getVisibility() == View.VISIBLE;
		}
		assertTrue(voiced);
		z.findViewById(R.id.onshare).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	private static ListView featured(MainAct main) {
		main.findViewById(R.id.tab_arc).performClick();
		// The album list is only looked up once it exists after the tab switch, and then the test
		// waits until it has rows.
		AppHost.waitUntil(() -> main.findViewById(R.id.arcListview) != null);
		ListView arcs = main.findViewById(R.id.arcListview);
		AppHost.waitUntil(() -> arcs.getChildCount() > 1);
		return arcs;
	}

	/** Taps the first album's download button and waits until it turns into the read button; returns the texts it showed. */
	private static List<String> download(ListView arcs) {
		Button btn = arcs.getChildAt(0).findViewById(R.id.drBtn);
		List<String> shown = new ArrayList<>();
		// The listener records every text the button shows, so progress values such as "0%" and
		// "100%" can be checked after the download has finished.
		btn.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		btn.performClick();
		// The finished download is detected by the button switching to the read label.
		AppHost.waitUntil(() -> "离线阅读".equals(btn.getText().toString()));
		return shown;
	}

	private static List<File> cached(Context ctx, int album) throws Exception {
		JSONArray pics = new ArclistModel(ctx).getDownloaded(album).getJSONArray("piclist");
		List<File> files = new ArrayList<>();
		for (int i = 0; i < pics.length(); i++) {
			// Each picture URL of the stored album is mapped to the file the image loader's disk
			// cache uses for it; the file may not exist, which the callers check.
			files.add(ImageLoader.getInstance().getDiskCache().get(pics.getJSONObject(i).getString("picurl")));
		}
		return files;
	}

	@Test
	public void featuredTabListsAlbumsAndDownloadsOne() throws Exception {
		MainAct main = AppHost.launch().get();
		ListView arcs = featured(main);
		TextView footer = arcs.findViewById(R.id.refresh_list_footer_text);
		footer.performClick();
		// The footer going back to its tap-to-load label marks the end of the load it started.
		AppHost.waitUntil(() -> "点击加载更多".equals(footer.getText().toString()));
		// The count includes the footer row, so subtracting 1 leaves 4 albums.
		assertEquals(4, arcs.getAdapter().getCount() - 1);
		View first = arcs.getChildAt(0);
		assertEquals("校园时光", ((TextView) first.findViewById(R.id.arcTitleView)).getText().toString());
		assertEquals("(3张)", ((TextView) first.findViewById(R.id.sizeView)).getText().toString());
		List<String> shown = download(arcs);
		// The first text shown is "0%", and "100%" must appear among the later ones before the
		// read label.
		assertEquals("0%", shown.get(0));
		assertTrue(shown.contains("100%"));
		assertTrue(new ArclistModel(main).isDownloaded(4));
		for (File f : cached(main, 4)) {
			assertTrue(f.exists());
		}
	}

	@Test
	public void aStoppedOrFailedLoadLeavesTheFeaturedFooterTappable() throws Exception {
		ActivityController<MainAct> main = AppHost.launch();
		ListView arcs = featured(main.get());
		CountDownLatch held = new CountDownLatch(1);
		// Every reply is held until the latch opens, so the load started by the footer is still
		// pending while the screen stops.
		relay((port, req, reply) -> held.await());
		TextView footer = arcs.findViewById(R.id.refresh_list_footer_text);
		footer.performClick();
		main.pause().stop();
		held.countDown();
		// Right after the stop, and without waiting for the held reply, the footer must already be
		// tappable again.
		assertEquals("点击加载更多", footer.getText().toString());
		main.restart().resume();
		// The relay still forwards, but to a stopped server, so the next load fails and a toast
		// reports the network failure.
		AppHost.server.stop();
		footer.performClick();
		AppHost.waitUntil(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("点击加载更多", footer.getText().toString());
	}

	@Test
	public void galleryShowsADownloadedAlbumOffline() throws Exception {
		ActivityController<MainAct> main = AppHost.launch();
		ListView arcs = featured(main.get());
		download(arcs);
		AppHost.server.stop();
		// Once the album is downloaded, the same button opens the gallery, which has to work with
		// the server down.
		arcs.getChildAt(0).findViewById(R.id.drBtn).performClick();
		ManhuaGalleryAct gallery = AppHost.next(main, ManhuaGalleryAct.class).get();
		ViewPager pager = gallery.findViewById(R.id.viewpager);
		AppHost.waitUntil(() -> pager.getChildCount() > 0);
		ImageView page = pager.getChildAt(0).findViewById(R.id.manhuaView);
		// Pixel (0,0) of the cached file is compared with the shown bitmap; a match shows the page
		// was drawn from the disk cache.
		int served = BitmapFactory.decodeStream(new FileInputStream(cached(gallery, 4).get(0))).getPixel(0, 0);
		AppHost.waitUntil(() -> page.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(0, 0) == served);

		((ViewGroup) gallery.getTitleRight()).getChildAt(0).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		Intent other = new Intent(gallery, ManhuaGalleryAct.class).putExtra(ManhuaGalleryAct.EXTRA_ACTID_KEY, 3);
		// Album 3 was not downloaded, so the gallery finishes while it is being created and shows
		// a toast asking for a download first.
		assertTrue(Robolectric.buildActivity(ManhuaGalleryAct.class, other).create().get().isFinishing());
		assertEquals("请先下载图集", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onWifiTheServiceDownloadsAnAlbumAndMainStopsIt() throws Exception {
		AppHost.launch();
		// The first launch has no Wi-Fi, so no download service is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ActivityController<MainAct> main = AppHost.launch();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ArcDownLoadSrv.class.getName(), started.getComponent().getClassName());
		long t = System.currentTimeMillis();
		Robolectric.buildService(ArcDownLoadSrv.class, started).create().startCommand(0, 1);
		// startCommand must return in under 5 s, so the download cannot be running on the calling
		// thread.
		assertTrue(System.currentTimeMillis() - t < 5000);
		ArclistModel model = new ArclistModel(main.get());
		AppHost.waitUntil(() -> model.isDownloaded(4));
		for (File f : cached(main.get(), 4)) {
			assertTrue(f.exists());
		}
		// As when the system re-creates the sticky service after killing it.
		Robolectric.buildService(ArcDownLoadSrv.class, started).create().startCommand(0, 2);
		AppHost.waitUntil(() -> model.isDownloaded(3));
		// Two back presses make the main screen finish, and destroying it must stop the download
		// service.
		main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.get().isFinishing());
		main.pause().stop().destroy();
		assertEquals(ArcDownLoadSrv.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theFindListLeavesItsLoadingStateWhateverTheReply() throws Exception {
		AtomicInteger finds = new AtomicInteger();
		AtomicBoolean bad = new AtomicBoolean(true);
		CountDownLatch held = new CountDownLatch(1);
		relay((port, req, reply) -> {
			if (!port.equals("find/all"))
				return;
			JSONArray d = reply.getJSONArray("data");
			int n = finds.incrementAndGet();
			// The counter shows how the requests come in: 1 is the launch, and 2 is the Find tab
			// reloading after receiving no comics.
			if (n == 1) // the launch finds no comics, so the Find tab asks itself
				reply.put("data", new JSONArray());
			else if (bad.get()) // the last comic comes without its "manhua"
				d.getJSONObject(d.length() - 1).remove("manhua");
			else if (n == 6)
				held.await();
		});
		ActivityController<MainAct> main = AppHost.launch();
		PullToRefreshListView ptr = main.get().findViewById(R.id.pull_down_view);
		// Mode BOTH means the list accepts pulls from both ends, and the test waits for it and for
		// any refresh to end before dragging.
		AppHost.waitUntil(() -> ptr.getMode() == PullToRefreshBase.Mode.BOTH && !ptr.isRefreshing());
		drag(ptr, -1);
		AppHost.waitUntil(() -> !ptr.isRefreshing());
		// Three requests have been made: the launch, the tab's own reload and this pull-down.
		assertEquals(3, finds.get());
		bad.set(false);
		drag(ptr, -1);
		AppHost.waitUntil(() -> !ptr.isRefreshing());
		// With good replies the pull-down gives 5 rows, and the bad pull-up then brings the list
		// to 7, so the bad item is skipped rather than ending the load.
		assertEquals(5, rows(ptr));
		bad.set(true);
		pullUp(ptr);
		assertEquals(7, rows(ptr));
		bad.set(false);
		drag(ptr, -1);
		// The sixth request is the one held on the latch; the screen is stopped before it is
		// released, and the list must not stay refreshing.
		AppHost.waitUntil(() -> finds.get() == 6);
		main.pause().stop();
		held.countDown();
		assertFalse(ptr.isRefreshing());
	}
}
