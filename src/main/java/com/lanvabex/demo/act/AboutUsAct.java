/*
 * Shows a fixed about screen with two introduction paragraphs and the installed app's version
 * name, which is read from the package manager.
 */
package com.lanvabex.demo.act;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lanvabex.R;

public class AboutUsAct extends CustomUIActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_aboutus);

		initActionBar();

		TextView p1 = (TextView) findViewById(R.id.p1);
		p1.setText("\t漫画君（www.comic-app.example）是腾讯微博最火爆的漫画创作工具。可以把身边的有趣故事，通过各种漫画形象 DIY成简单好玩的四格漫画。");
		TextView p2 = (TextView) findViewById(R.id.p2);
		p2.setText("\t自己diy漫画是一件好玩的事情，里面有自己的影子，自己的故事，更多的是表达自己的心情。 快来漫画君制作漫画吧，给生活添点料！");

		PackageManager pm = getApplicationContext().getPackageManager();
		try {
			// Flag 0 asks for no optional package details, since only versionName is used; if the
			// lookup throws, the version view keeps whatever text the layout gives it.
			PackageInfo pi = pm.getPackageInfo(getApplicationContext()
					.getPackageName(), 0);
			TextView versionView = (TextView) findViewById(R.id.versionName);
			versionView.setText("\t当前版本:" + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// version line is simply left empty
		}
	}

}
