package com.lanvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.lanvabex.demo.act.MainAct;
import com.lanvabex.demo.ent.Usermain;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
	}

	@Test
	public void newUserSignsInAndReachesTheMainScreenOnce() {
		MainAct main = AppHost.launch().get();
		Usermain user = Usermain.getInstance(main);
		assertEquals(1007, user.getId());
		assertEquals("local_tqq", user.getTqqOAuth().getOpenid());
		ListView find = main.findViewById(R.id.main_content).findViewById(android.R.id.list);
		assertTrue(find.getAdapter().getCount() > 2);
		TextView topic = main.findViewById(R.id.main_content).findViewById(R.id.itemtitlel);
		assertEquals("夏日限定", topic.getText().toString());
		AppHost.waitUntil(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void storedUserGoesStraightToTheMainScreen() {
		AppHost.launch();
		MainAct main = AppHost.launch().get();
		assertEquals(1007, Usermain.getInstance(main).getId());
	}
}
