/*
 * Process-wide holder for SDK state: the app context, the API keys read from a launching Intent,
 * the init response and a template-result listener. Other SDK classes reach it through
 * sharedInstance(); for example, ZennenixAPIParams reads the access token from the init model
 * stored here.
 */
package com.zennenix.sdk.classes;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zennenix.sdk.models.ZennenixAPIParams;
import com.zennenix.sdk.models.ZennenixInitModel;

public class ZennenixInstance {
	public static final String EXTRA_APP_KEY = "com.zennenix.appKey";
	public static final String EXTRA_OPTIONAL_KEY = "com.zennenix.optionalKey";

	/**
	 * Created eagerly when the class loads, so sharedInstance never returns null and needs no
	 * locking.
	 */
	private static final ZennenixInstance instance = new ZennenixInstance();
	private Context context;
	private ZennenixAPIParams params;
	private ZennenixInitModel initParams;
	private ZennenixTemplateResult templateResult;
	private boolean didTemplateVisible;

	public interface ZennenixTemplateResult {
		void zennenixTemplateResultCallback(String valueType, String value);
	}

	public static ZennenixInstance sharedInstance() {
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Keys are replaced only when the Intent carries a non-empty app key. Otherwise earlier params
	 * stay, and getParams stays null if none were ever set.
	 */
	public void setIntent(Intent intent) {
		String appKey = intent.getStringExtra(EXTRA_APP_KEY);
		if (appKey != null && !appKey.isEmpty()) {
			params = new ZennenixAPIParams(appKey, intent.getStringExtra(EXTRA_OPTIONAL_KEY));
		}
	}

	public ZennenixAPIParams getParams() {
		return params;
	}

	public ZennenixInitModel getInitParams() {
		return initParams;
	}

	public void setInitParams(ZennenixInitModel initParams) {
		this.initParams = initParams;
	}

	/**
	 * setContext must have been called first. getActiveNetworkInfo gives null when there is no
	 * active network, which counts here as not connected.
	 */
	public boolean haveNetworkConnection() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public ZennenixTemplateResult getTemplateResult() {
		return templateResult;
	}

	public void setTemplateResult(ZennenixTemplateResult templateResult) {
		this.templateResult = templateResult;
	}

	public void setDidTemplateVisible(boolean didTemplateVisible) {
		this.didTemplateVisible = didTemplateVisible;
	}
}
