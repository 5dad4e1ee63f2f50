package com.lanvabex.demo.ent;

import android.content.Context;

/**
 * Only names the "com.lanvabex.setting" namespace. The inherited clear() wipes it.
 */
public class SettingModel extends ASpModel{

	public SettingModel(Context ctx) {
		super(ctx);
	}

	@Override
	protected String getSpNameSpace() {
		return "com.lanvabex.setting";
	}

}
