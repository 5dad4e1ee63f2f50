/*
 * Wraps the messaging SDK's API object: it creates and registers the object with the app id, then
 * either sends new messages or answers an incoming request. The Bundle held here is the incoming
 * request, read again on each call to isResp or getTransaction. For a reply to carry the incoming
 * transaction id, setBundle must be given the current request's Bundle before respMsgToWx runs.
 * Otherwise a random id is used.
 */
package com.lanvabex.demo.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

public class WxApi {
	private IWXAPI api;
	private Bundle bundle;

	public WxApi(Bundle bundle, Context context) {
		this.bundle = bundle;
		// A failed registration is only logged. The object is still created and used by the other
		// methods.
		api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
		if (!api.registerApp("YOUR_WX_APP_ID"))
			Log.w("WxApi", "应用注册失败");
	}
	public void setBundle(Bundle bundle){

		this.bundle = bundle;}


	/**
	 * Returns true only when a Bundle is set and it parses to a request with a non-null
	 * transaction.
	 */
	public Boolean isResp() {
		Boolean isTransaction = false;
		if (bundle != null) {
			GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
			isTransaction = req.transaction != null;
		}
		return isTransaction;
	}

	/**
	 * Prefers the incoming request's transaction. With no Bundle, or no transaction in it, returns
	 * a random number from 0 to 1000000 as text, so that id is not tied to any request.
	 */
	public String getTransaction() {
		if (bundle != null) {
			GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
			if (req.transaction != null)
				return req.transaction;
		}
		return String.valueOf(Math.round(Math.random() * 1000000));
	}

	/**
	 * Prefixes the current time in milliseconds with the type, for example "msg" followed by the
	 * digits, or uses the digits alone when type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * 发送消息到微信
	 * 
	 * @param sendMsg
	 *            ->WXMediaMessage
	 * @return Boolean
	 */
	public Boolean sendMsgToWx(WXMediaMessage sendMsg, int scene) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("msg");
		req.message = sendMsg;
		req.scene = scene;
		return api.sendReq(req);
	}

	public int getSupportAPI() {
		return api.getWXAppSupportAPI();
	}

	/**
	 * The transaction comes from getTransaction, so the reply matches the incoming request only if
	 * the Bundle was set.
	 */
	public Boolean respMsgToWx(WXMediaMessage respMsg) {
		GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
		resp.transaction = getTransaction();
		resp.message = respMsg;
		Log.d("transaction", resp.transaction);
		return api.sendResp(resp);
	}

	public boolean registerApp(String appId) {
		return api.registerApp(appId);
	}

	public void handleIntent(Intent intent,IWXAPIEventHandler handler)
	{
		api.handleIntent(intent, handler);
	}
}
