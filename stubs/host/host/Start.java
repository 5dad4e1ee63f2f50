// The start command's host: runs the stub server and the app under Robolectric, signs in as a new user,
// prints what the main screen shows and writes its screenshot to target/main-screen.png.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.lanvabex.R;
import com.lanvabex.demo.act.MainAct;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		AppHost.startServer();
		MainAct main = AppHost.launch().get();
		View tabs = main.findViewById(R.id.main_content);
		System.out.println("== 发现 (作者)");
		printTexts(tabs, R.id.authornickname);
		System.out.println("== 热门 (主题)");
		printTexts(tabs, R.id.itemtitlel);
		printTexts(tabs, R.id.itemtitler);
		View root = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
		AppHost.server.stop();
	}

	private static void printTexts(View v, int id) {
		if (v.getId() == id && v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i), id);
			}
		}
	}
}
