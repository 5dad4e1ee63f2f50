// The host's part for the app under Robolectric: it plays Android's activity manager (starts the screen an
// intent names, hands a finished screen's result back) and points the app at a fresh stub server.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.lanvabex.R;
import com.lanvabex.demo.act.LaunchAct;
import com.lanvabex.demo.act.LoginAct;
import com.lanvabex.demo.act.MainAct;
import com.lanvabex.demo.act.WelcomeAct;
import com.lanvabex.demo.ent.Usermain;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

public final class AppHost {
	public static StubServer server;

	/** A fresh stub server for the app and the stand-ins, and no user kept in memory from an earlier run. */
	public static StubServer startServer() throws Exception {
		if (server != null) {
			server.stop();
		}
		server = StubServer.start(0);
		System.setProperty("lanvabex.api", server.url() + "/api");
		System.setProperty("stubs.server", server.url());
		System.setProperty("lanvabex.pic", server.url() + "/");
		Field f = Usermain.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		return server;
	}

	/** Runs the main looper, its clock following, until cond holds; background work (HTTP, downloads) goes on meanwhile. */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for from to start cls, then stops from and shows cls with the intent it was given. */
	public static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> cls) {
		ShadowActivity s = shadowOf(from.get());
		waitUntil(() -> s.peekNextStartedActivity() != null);
		Intent intent = s.getNextStartedActivity();
		if (!cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		from.pause().stop();
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Waits for child to finish, and hands its result back to parent, which comes to the front again. */
	public static void back(ActivityController<?> parent, ActivityController<?> child) {
		waitUntil(child.get()::isFinishing);
		ShadowActivity.IntentForResult req = shadowOf(parent.get()).getNextStartedActivityForResult();
		child.pause().stop().destroy();
		if (req != null) {
			shadowOf(parent.get()).receiveResult(req.intent, shadowOf(child.get()).getResultCode(),
					shadowOf(child.get()).getResultIntent());
		}
		parent.restart().resume();
	}

	/** Starts the app as its launcher does; a new user pages through the guide and signs in with Tencent Weibo. */
	public static ActivityController<MainAct> launch() {
		ActivityController<LaunchAct> launch = Robolectric.buildActivity(LaunchAct.class).setup();
		if (Usermain.getInstance(launch.get()) == null) {
			ActivityController<WelcomeAct> welcome = next(launch, WelcomeAct.class);
			((ViewPager) welcome.get().findViewById(R.id.viewpager)).setCurrentItem(3);
			welcome.get().findViewById(R.id.startBtn).performClick();
			back(launch, welcome);
			ActivityController<LoginAct> login = next(launch, LoginAct.class);
			login.get().findViewById(R.id.login_tqq).performClick();
			back(launch, login);
		}
		return next(launch, MainAct.class);
	}
}
