package com.lanvabex;

import static host.AppHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.lanvabex.demo.adapter.ManhuaListAdapter;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.helper.APIHelper;
import com.lanvabex.demo.util.G;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	private ActivityController<MainAct> main;

	@Before
	public void start() throws Exception {
		AppHost.startServer();
		main = AppHost.launch();
	}

	@After
	public void stop() {
		AppHost.server.stop();
	}

	@Test
	public void findTabListsPagesAndOpens() throws Exception {
		MainAct m = main.get();
		PullToRefreshListView ptr = (PullToRefreshListView) m.findViewById(R.id.pull_down_view);
		ManhuaListAdapter ad = (ManhuaListAdapter) ((HeaderViewListAdapter) ptr.getRefreshableView().getAdapter()).getWrappedAdapter();
		View row = row(ptr, 0);
		assertEquals("糯米团子", text(row, R.id.authornickname));
		assertEquals("1", text(row, R.id.manhuacomments));
		assertEquals("1", text(row, R.id.manhuanfavs));
		assertEquals("六点！太狠了", text(row, R.id.txtview));
		pull(ptr, false);
		waitUntil(() -> "发现5条更新".equals(text(m, R.id.toastView)));
		waitUntil(() -> !ptr.isRefreshing());
		pull(ptr, false);
		waitUntil(() -> text(m, R.id.toastView).startsWith("暂时没有更新了"));
		waitUntil(() -> !ptr.isRefreshing());
		pull(ptr, true);
		waitUntil(() -> ad.getCount() == 8);
		assertEquals(5, ad.getManhua(7).getInt("id"));
		row(ptr, 0).findViewById(R.id.likeClickArea).performClick();
		waitUntil(() -> info(12).optInt("haslike") == 1);
		row(ptr, 0).findViewById(R.id.authorphoto).performClick();
		Intent home = shadowOf(m).getNextStartedActivity();
		assertEquals(HomeAct.class.getName(), home.getComponent().getClassName());
		assertEquals(1003, home.getIntExtra("com.lanvabex.homeact.uid", 0));
		row(ptr, 1).findViewById(R.id.manhuapic).performClick();
		assertEquals("外卖到了", title(AppHost.next(main, ManhuaAct.class).get()));
	}

	@Test
	public void comicPagerShowsCommentsAndTipsOnce() throws Exception {
		post(12, 8, 1003, "阿姨早");
		for (int i = 1; i <= 5; i++)
			post(12, 0, 1004, "第" + i + "条");
		PullToRefreshListView find = (PullToRefreshListView) main.get().findViewById(R.id.pull_down_view);
		pull(find, false);
		waitUntil(() -> "7".equals(text(row(find, 0), R.id.manhuacomments)));
		ManhuaAct a = open(0).get();
		assertEquals("猫咪的早餐", title(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tipFlipViewArea).getVisibility());
		ManhuaPageFragment page = page(a);
		PullToRefreshListView ptr = comments(page);
		assertTrue(text(header(page), R.id.infoview).endsWith("六点整，准时踩脸"));
		assertEquals("一共7条吐槽", text(header(page), R.id.manhuacomments));
		Drawable.ConstantState stub = a.getResources().getDrawable(R.drawable.no3).getConstantState(),
				failed = a.getResources().getDrawable(R.drawable.no2).getConstantState();
		waitUntil(() -> page.getManhuaImgView().getDrawable() != null
				&& !List.of(stub, failed).contains(page.getManhuaImgView().getDrawable().getConstantState()));
		waitUntil(() -> rows(ptr) == 5);
		pull(ptr, true);
		waitUntil(() -> texts(ptr, R.id.nicknameTxtView).contains("糯米团子回复吐槽君阿呆 : 阿姨早"));
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
		assertEquals("外卖到了", title(a));
		View tip = a.findViewById(R.id.tipTucaoViewArea);
		assertEquals(View.VISIBLE, tip.getVisibility());
		touch(tip, MotionEvent.ACTION_DOWN);
		assertEquals(View.GONE, a.findViewById(R.id.tipFlipViewArea).getVisibility());
		assertTrue(new SysModel(a).hasVisitManhuaAct());
		ActivityController<ManhuaAct> again = Robolectric.buildActivity(ManhuaAct.class, a.getIntent()).setup();
		assertEquals(View.GONE, again.get().findViewById(R.id.tipFlipViewArea).getVisibility());
	}

	@Test
	public void commentsTextReplyAndVoice() throws Exception {
		ManhuaAct a = open(0).get();
		PullToRefreshListView ptr = comments(page(a));
		waitUntil(() -> rows(ptr) == 1);
		a.findViewById(R.id.txtvoiceswitch).performClick();
		send(a, "画得真好");
		waitUntil(() -> texts(ptr, R.id.nicknameTxtView).contains("本机腾讯用户 : 画得真好"));
		assertEquals(0, comment(12, "画得真好").getInt("pid"));
		row(ptr, rows(ptr) - 1).findViewById(R.id.commentHf).performClick();
		assertEquals("回复吐槽君阿呆", text(a, R.id.pnicknameView));
		send(a, "同感");
		waitUntil(() -> comment(12, "同感") != null);
		assertEquals(8, comment(12, "同感").getInt("pid"));
		row(ptr, rows(ptr) - 1).findViewById(R.id.commentHf).performClick();
		a.findViewById(R.id.cancelR).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.replyTipView).getVisibility());
		send(a, "不回复了");
		waitUntil(() -> comment(12, "不回复了") != null);
		assertEquals(0, comment(12, "不回复了").getInt("pid"));

		a.findViewById(R.id.txtvoiceswitch).performClick();
		View voice = a.findViewById(R.id.btnvoice);
		touch(voice, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, a.findViewById(R.id.recording_layout).getVisibility());
		Thread.sleep(1300);
		touch(voice, MotionEvent.ACTION_UP);
		waitUntil(() -> comment(12, "") != null);
		JSONObject c = comment(12, "");
		assertEquals(1, c.getInt("type"));
		assertTrue(c.getInt("last") > 1000);
		File[] rec = new File(G.CACHE_SD_ROOT + "voice/").listFiles();
		try (InputStream in = new URL(c.getString("url")).openStream()) {
			assertArrayEquals(Files.readAllBytes(rec[0].toPath()), in.readAllBytes());
		}
		List<DataSource> played = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(c.optInt("last"), 0);
		});
		waitUntil(() -> voiceButton(ptr) != null);
		voiceButton(ptr).performClick();
		waitUntil(() -> played.contains(DataSource.toDataSource(c.optString("url"))));
	}

	@Test
	public void likeFlowerEggAndUnlike() throws Exception {
		ManhuaAct a = open(0).get();
		View header = header(page(a));
		CheckBox box = (CheckBox) header.findViewById(R.id.icolike);
		a.findViewById(R.id.onlike).performClick();
		waitUntil(() -> "经验值+1".equals(ShadowToast.getTextOfLatestToast()));
		waitUntil(() -> "2".equals(text(header, R.id.manhuanfavs)) && box.isChecked());
		a.findViewById(R.id.onflower).performClick();
		waitUntil(() -> "1".equals(text(header, R.id.flview)));
		assertEquals("经验值+2", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.onflower).performClick();
		waitUntil(() -> "你已经送过鲜花了".equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.onegg).performClick();
		waitUntil(() -> "1".equals(text(header, R.id.egview)));
		a.findViewById(R.id.onegg).performClick();
		waitUntil(() -> "你已经扔过鸡蛋了".equals(ShadowToast.getTextOfLatestToast()));
		box.performClick();
		waitUntil(() -> info(12).optInt("haslike") == 0);
		assertEquals(1, info(12).getInt("favs"));
	}

	@Test
	public void singleComicByIdAndItsFailure() throws Exception {
		Intent in = new Intent().putExtra("manhuaid", 6);
		ManhuaViewAct a = Robolectric.buildActivity(ManhuaViewAct.class, in).setup().get();
		waitUntil(() -> page(a) != null && page(a).getView() != null);
		assertEquals("糯米团子 : 再贵的窝也比不上一个纸箱", text(header(page(a)), R.id.infoview));
		PullToRefreshListView ptr = comments(page(a));
		waitUntil(() -> voiceButton(ptr) != null);
		assertEquals("3.20'", ((TextView) voiceButton(ptr)).getText().toString());
		a.findViewById(R.id.onflower).performClick();
		waitUntil(() -> "2".equals(page(a).getFlView().getText().toString()));
		a.findViewById(R.id.onshare).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		ManhuaViewAct bad = Robolectric.buildActivity(ManhuaViewAct.class, new Intent().putExtra("manhuaid", 999)).setup().get();
		waitUntil(bad::isFinishing);
		assertEquals("漫画信息获取失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingToWeiboAndWeChat() throws Exception {
		ManhuaAct a = open(0).get();
		String pic = info(12).getString("largepicurl");
		share(a, R.id.shareToTqqView);
		waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject p = AppHost.server.posts().get(0);
		assertEquals("/tqq/t/re_add", p.getString("api"));
		assertEquals("38112034567812", p.getString("reid"));
		assertTrue(p.getString("content").contains("猫咪的早餐"));
		waitUntil(() -> ImageLoader.getInstance().getDiskCache().get(pic).exists());
		share(a, R.id.shareToWxView);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals(pic, ((WXImageObject) req.message.mediaObject).imageUrl);
		assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);
		share(a, R.id.shareToWxFriendView);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);

		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
		ShadowToast.reset();
		share(a, R.id.shareToTqqView);
		waitUntil(() -> AppHost.server.posts().size() == 2);
		p = AppHost.server.posts().get(1);
		assertEquals("/tqq/t/add_pic", p.getString("api"));
		assertEquals(info(11).getString("largepicurl"), p.getString("pic_url"));

		WXEntryActivity resp = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_errcode", 0)).setup().get();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(resp.isFinishing());
		WXEntryActivity req2 = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_command_type", 4)).setup().get();
		assertEquals(MainAct.class.getName(), shadowOf(req2).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers

	private ActivityController<ManhuaAct> open(int pos) {
		row((PullToRefreshListView) main.get().findViewById(R.id.pull_down_view), pos).findViewById(R.id.manhuapic).performClick();
		return AppHost.next(main, ManhuaAct.class);
	}

	private static void share(ManhuaAct a, int target) {
		a.findViewById(R.id.onshare).performClick();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		pw.getContentView().findViewById(target).performClick();
	}

	private static void send(ManhuaAct a, String txt) {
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
		return ((TextView) f.getChildAt(f.getChildCount() - 1)).getText().toString();
	}

	private static String text(Object root, int id) {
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
			View b = row(ptr, i).findViewById(R.id.voiceplay);
			if (b.getVisibility() == View.VISIBLE)
				return b;
		}
		return null;
	}

	/** The page's comment list (the support library wraps a fragment's view). */
	private static PullToRefreshListView comments(ManhuaPageFragment page) {
		return (PullToRefreshListView) ((ViewGroup) page.getView()).getChildAt(0);
	}

	/** The page's header (the picture, author and counts), above its comment list. */
	private static View header(ManhuaPageFragment page) {
		View v = page.getFlView();
		while (v.getParent() instanceof View && !(v.getParent() instanceof ListView))
			v = (View) v.getParent();
		return v;
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	/** Drags the list down from its top, or up from its end, past the loading layout and lets go. */
	private static void pull(PullToRefreshListView ptr, boolean up) {
		ListView lv = ptr.getRefreshableView();
		waitUntil(() -> {
			lv.scrollListBy(up ? lv.getHeight() : -lv.getHeight());
			if (lv.getCount() != lv.getAdapter().getCount() || lv.isLayoutRequested() || lv.canScrollList(up ? 1 : -1))
				return false;
			float x = ptr.getWidth() / 2f, h = ptr.getHeight(), y = up ? h * 3 / 4 : h / 4, d = up ? -y : h - y;
			long t = SystemClock.uptimeMillis();
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 10; i++)
				ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + d * i / 10, 0));
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + d, 0));
			return ptr.isRefreshing();
		});
	}

	private static void post(int tid, int pid, int uid, String txt) throws Exception {
		new APIHelper().commentat(tid, pid, 0, null, 0, txt, uid, "hash" + uid, 0);
	}

	/** The comic's newest comment with that text, from the server. */
	private static JSONObject comment(int tid, String txt) {
		try {
			Usermain u = Usermain.getInstance(RuntimeEnvironment.getApplication());
			JSONArray l = new JSONObject(new APIHelper().commentlist(tid, 0, 50, 0, u.getId(), u.getLoginhash()))
					.getJSONObject("data").getJSONArray("commentlist");
			for (int i = 0; i < l.length(); i++)
				if (l.getJSONObject(i).getJSONObject("comment").getString("txt").equals(txt))
					return l.getJSONObject(i).getJSONObject("comment");
			return null;
		} catch (Exception e) {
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
