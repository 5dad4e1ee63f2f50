/*
 * Robolectric tests of app start-up: a new user being signed in, a stored user being reused, and
 * the launcher opening the main screen exactly once. Before each test the AppHost stub server is
 * started. Some tests then seed a stored user, or change the network or the API address, before
 * building LaunchAct. They move the looper on through AppHost.waitUntil or runFor and read started
 * activities from Robolectric shadows. Because getNextStartedActivity removes the intent it
 * returns, a later null result shows that no second main screen was opened.
 */
package com.lanvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvabex.demo.act.LaunchAct;
import com.lanvabex.demo.act.MainAct;
import com.lanvabex.demo.ent.Usermain;
import com.sun.net.httpserver.HttpServer;

import host.AppHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		// Every test launches screens that call this server, so it has to be running before the
		// test body starts.
		AppHost.startServer();
	}

	@Test
	public void newUserSignsInAndReachesTheMainScreenOnce() {
		// No user has been seeded here, so the launch must sign a new user in; the id and openid
		// checked below are the values that sign-in is expected to store.
		MainAct main = AppHost.launch().get();
		Usermain user = Usermain.getInstance(main);
		assertEquals(1007, user.getId());
		assertEquals("local_tqq", user.getTqqOAuth().getOpenid());
		ListView find = main.findViewById(R.id.main_content).findViewById(android.R.id.list);
		assertTrue(find.getAdapter().getCount() > 2);
		TextView topic = main.findViewById(R.id.main_content).findViewById(R.id.itemtitlel);
		assertEquals("夏日限定", topic.getText().toString());
		// The condition is already true, so this only gives queued work the turn waitUntil grants
		// before its first check; a late second start would then show up below.
		AppHost.waitUntil(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void storedUserGoesStraightToTheMainScreen() {
		// The first launch stores its user, and the second launch must reuse it and keep the same
		// id rather than sign in again.
		AppHost.launch();
		MainAct main = AppHost.launch().get();
		assertEquals(1007, Usermain.getInstance(main).getId());
	}

	/** A user stored from an earlier run: seed user 1001. */
	private static void storedUser() {
		Usermain user = Usermain.getInstance(RuntimeEnvironment.getApplication(), true);
		user.setId(1001);
		user.setLoginhash("hash1001");
	}

	/** Lets the looper's clock and real time run for ms, so that pending requests come back. */
	private static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		AppHost.waitUntil(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void launcherOpensTheMainScreenOnceWhenRepliesCannotBeRead() throws Exception {
		storedUser();
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back below to build the API
		// address.
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		api.createContext("/", ex -> {
			requests.incrementAndGet();
			// An HTML body with status 200 gets through at the HTTP level but cannot be parsed as
			// a JSON reply.
			byte[] body = "<html>维护中</html>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(body);
			}
		});
		api.start();
		System.setProperty("lanvabex.api", "http://127.0.0.1:" + api.getAddress().getPort() + "/api");
		ActivityController<LaunchAct> launch = Robolectric.buildActivity(LaunchAct.class).setup();
		ShadowActivity s = shadowOf(launch.get());
		// peek leaves the intent queued, so the get on the next line can still read it and also
		// remove it.
		AppHost.waitUntil(() -> s.peekNextStartedActivity() != null);
		assertEquals(MainAct.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
		// Coming back to the launcher neither loads again nor opens another main screen.
		int sent = requests.get();
		// A full trip through the lifecycle runs onRestart and onResume again; any load or start
		// tied to those callbacks would raise the request count or queue a new intent.
		launch.pause().stop().restart().resume();
		runFor(1500);
		assertEquals(sent, requests.get());
		assertNull(s.getNextStartedActivity());
		api.stop(0);
	}

	@Test
	public void offlineTabletWaitsForTheDialogThenOpensTheMainScreenOnce() {
		storedUser();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the mobile network info makes the app see no connection, so the launcher shows
		// its dialog and starts nothing until the user answers it.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		ActivityController<LaunchAct> launch = Robolectric.buildActivity(LaunchAct.class).setup();
		ShadowActivity s = shadowOf(launch.get());
		runFor(1500);
		assertNull(s.getNextStartedActivity());
		// Pressing the positive button of the dialog is what lets the launch go on to the main
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitUntil(() -> true);
		assertEquals(MainAct.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
		runFor(1500);
		assertNull(s.getNextStartedActivity());
	}
}
