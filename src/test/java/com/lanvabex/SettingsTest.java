/*
 * Robolectric tests of the settings screen and the screens it opens, run against the local test
 * server with the main screen launched before each test. settings() opens the side menu and its
 * settings entry, and the tests then click entries and toggles. They check the result in SysModel,
 * Usermain, SnsModel and ArclistModel, in what the server received, or in which activity or
 * service was started. Toggle changes are also checked through their effects: the sync flag sent
 * with a like, and whether LaunchAct starts the download service on Wi-Fi.
 */
package com.lanvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;


import com.lanvabex.demo.act.AboutUsAct;
import com.lanvabex.demo.act.AccountSettingAct;
import com.lanvabex.demo.act.LaunchAct;
import com.lanvabex.demo.act.LoginAct;
import com.lanvabex.demo.act.MainAct;
import com.lanvabex.demo.act.ProfileAct;
import com.lanvabex.demo.act.SettingAct;
import com.lanvabex.demo.act.WelcomeAct;
import com.lanvabex.demo.ent.ArclistModel;
import com.lanvabex.demo.ent.SnsModel;
import com.lanvabex.demo.ent.SysModel;
import com.lanvabex.demo.ent.Usermain;
import com.lanvabex.demo.srv.ArcDownLoadSrv;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.time.Duration;

import host.AppHost;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The Robolectric application; its shadow reports started services and its system services are
	 * shadowed.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainAct> main;

	@Before
	public void signIn() throws Exception {
		AppHost.startServer();
		main = AppHost.launch();
	}

	private ActivityController<SettingAct> settings() {
		main.get().findViewById(R.id.btnmenu).performClick();
		main.get().findViewById(R.id.settingMenu).performClick();
		// Returns the controller of the settings screen started by the menu click.
		return AppHost.next(main, SettingAct.class);
	}

	private static void click(ActivityController<?> c, int id) {
		c.get().findViewById(id).performClick();
	}

	private static boolean checked(ActivityController<?> c, int id) {
		return ((ToggleButton) c.get().findViewById(id)).isChecked();
	}

	private static String text(ActivityController<?> c, int id) {
		return ((TextView) c.get().findViewById(id)).getText().toString();
	}

	private boolean downloadStartsOnWifi() {
		// Cleared first so getNextStartedService reports only what this LaunchAct starts.
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(LaunchAct.class).setup();
		Intent i = shadowOf(app).getNextStartedService();
		// True only when the first service started is the download service.
		return i != null && i.getComponent().getClassName().equals(ArcDownLoadSrv.class.getName());
	}

	@Test
	public void togglesAreKeptAndRead() throws Exception {
		ActivityController<SettingAct> s = settings();
		// Defaults: like sync and Wi-Fi download on, voice off.
		assertTrue(checked(s, R.id.likeSyncView) && checked(s, R.id.wifiDownloadView) && !checked(s, R.id.voiceView));
		for (int id : new int[] { R.id.likeSyncView, R.id.commentSyncView, R.id.wifiDownloadView, R.id.voiceView })
			click(s, id);
		SysModel sys = new SysModel(app);
		// After one click each, SysModel reads all four as false, voice included.
		assertFalse(sys.likeSync() || sys.commentSync() || sys.wifiDownload() || sys.voice());
		ActivityController<SettingAct> again = Robolectric.buildActivity(SettingAct.class).setup();
		// A new settings screen shows the stored values; its voice toggle is checked while
		// SysModel.voice() is false.
		assertTrue(!checked(again, R.id.likeSyncView) && !checked(again, R.id.commentSyncView) && checked(again, R.id.voiceView));

		s.get().onBackPressed();
		// Back on the main screen, a like is sent with the current sync setting.
		AppHost.back(main, s);
		click(main, R.id.likeClickArea);
		int me = Usermain.getInstance(app).getId();
		AppHost.waitUntil(() -> AppHost.server.likes().stream().anyMatch(l -> l.optInt("uid") == me));
		JSONObject like = AppHost.server.likes().stream().filter(l -> l.optInt("uid") == me).findFirst().get();
		// With like sync off, the server records the like with sync 0.
		assertEquals(0, like.getInt("sync"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// Wi-Fi must be connected for the download check to depend only on the setting.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The Wi-Fi download setting is off now, so no download service is started.
		assertFalse(downloadStartsOnWifi());
		// Clicking the toggle on the second settings screen turns the setting back on.
		click(again, R.id.wifiDownloadView);
		assertTrue(downloadStartsOnWifi());
	}

	@Test
	public void entriesOpenTheirScreens() {
		ActivityController<SettingAct> s = settings();
		click(s, R.id.edtProfileArea);
		Intent i = shadowOf(s.get()).getNextStartedActivity();
		assertEquals(ProfileAct.class.getName(), i.getComponent().getClassName());
		// The profile screen is opened for the signed-in user's id.
		assertEquals(Usermain.getInstance(app).getId(), i.getIntExtra("userid", 0));
		click(s, R.id.suggestionArea);
		assertEquals("反馈", ShadowToast.getTextOfLatestToast());

		String pic = AppHost.server.url() + "/pic/c12.png";
		// A picture the main list loaded is in the image loader's disk cache before clearing.
		File cached = ImageLoader.getInstance().getDiskCache().get(pic);
		assertTrue(cached.exists());
		click(s, R.id.clearCacheArea);
		assertEquals("缓存清理成功", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());

		click(s, R.id.newComerHelpArea);
		// The newcomer help entry opens the welcome screen.
		AppHost.next(s, WelcomeAct.class);
	}

	@Test
	public void bindsPlatformsToTheSameAccount() {
		int me = Usermain.getInstance(app).getId();
		ActivityController<SettingAct> s = settings();
		click(s, R.id.accountSettingArea);
		ActivityController<AccountSettingAct> a = AppHost.next(s, AccountSettingAct.class);
		assertEquals("本机腾讯用户", text(a, R.id.tqqNicknameView));
		// The signed-in Tencent account is already bound, so its bind button is hidden.
		assertEquals(View.GONE, a.get().findViewById(R.id.tqqBtn).getVisibility());
		assertEquals(View.GONE, a.get().findViewById(R.id.sinaNicknameView).getVisibility());
		click(a, R.id.sinaBtn);
		ActivityController<LoginAct> login = AppHost.next(a, LoginAct.class);
		// The login screen opened for binding receives 2 as its defaultlogin extra.
		assertEquals(2, login.getIntent().getIntExtra("defaultlogin", 0));
		AppHost.back(a, login);
		// Returning from the login screen binds the account and shows the success toast.
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("本机新浪用户", text(a, R.id.sinaNicknameView));
		assertEquals(View.GONE, a.get().findViewById(R.id.sinaBtn).getVisibility());
		// Binding keeps the same user id; it doesn't switch accounts.
		assertEquals(me, Usermain.getInstance(app).getId());

		click(a, R.id.qqBtn);
		Intent i = shadowOf(a.get()).getNextStartedActivityForResult().intent;
		// Result code 0 is RESULT_CANCELED, so the bind fails and the QQ button stays visible.
		shadowOf(a.get()).receiveResult(i, 0, null);
		assertEquals("绑定失败", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.get().findViewById(R.id.qqBtn).getVisibility());
	}

	@Test
	public void aboutShowsTextAndVersion() {
		ActivityController<SettingAct> s = settings();
		click(s, R.id.aboutUsArea);
		ActivityController<AboutUsAct> a = AppHost.next(s, AboutUsAct.class);
		assertTrue(text(a, R.id.p1).contains("漫画君") && text(a, R.id.p2).contains("漫画"));
		// The version line starts with a tab.
		assertEquals("\t当前版本:1.0", text(a, R.id.versionName));
	}

	@Test
	public void logoutAsksForLoginAgain() {
		// Waits until the fans list is cached, so its removal on logout can be checked.
		AppHost.waitUntil(() -> new SnsModel(app).getMyFans() != null);
		ActivityController<SettingAct> s = settings();
		click(s, R.id.logoutBtn);
		assertTrue(s.get().isFinishing());
		// Logout clears the user id to 0, the cached fans and the cached comic list.
		assertEquals(0, Usermain.getInstance(app).getId());
		assertNull(new SnsModel(app).getMyFans());
		assertEquals(0, new ArclistModel(app).getArcList().length());
		ActivityController<LaunchAct> launch = AppHost.next(s, LaunchAct.class);
		// The launch screen then goes on to the login screen.
		AppHost.next(launch, LoginAct.class);
	}

	private void back() {
		// Sends only the key-down of the back key to the main screen.
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backClosesDrawerThenExitsOnSecondPress() {
		View v = main.get().findViewById(R.id.settingMenu);
		// Walks up from a menu entry to the MenuDrawer that holds it.
		while (!(v instanceof MenuDrawer))
			v = (View) v.getParent();
		MenuDrawer menu = (MenuDrawer) v;
		click(main, R.id.btnmenu);
		// One second lets the drawer finish opening.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(menu.isMenuVisible());
		ShadowToast.reset();
		back();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(menu.isMenuVisible());
		// The first back only closes the drawer and shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
		back();
		// With the drawer closed, a back shows the exit prompt.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// After 1100 ms the press counts as a new first press: it shows the prompt again instead
		// of exiting.
		back();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.get().isFinishing());
		back();
		// A second press right after the prompt finishes both the main screen and the launch
		// screen.
		assertTrue(main.get().isFinishing() && LaunchAct.instance.isFinishing());
	}

	@Test
	public void screensRunWithoutNetwork() {
		AppHost.server.stop();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// No active network and no server: each screen must still go through its lifecycle.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MainAct> m = Robolectric.buildActivity(MainAct.class).setup();
		m.pause().resume();
		for (Class<? extends android.app.Activity> c : new Class[] { SettingAct.class, AccountSettingAct.class, AboutUsAct.class })
			Robolectric.buildActivity(c).setup().pause().stop().destroy();
		assertFalse(m.get().isFinishing());
	}
}
