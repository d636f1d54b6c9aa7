/*
 * Sends one JSON POST on a background thread and hands the reply text to a callback on the main
 * thread. The constructor encodes the body up front, doInBackground writes it and reads the whole
 * reply, and onPostExecute delivers the result. Any failure along the way reaches the callback as
 * null rather than as an exception, and that includes an HTTP error status, because getInputStream
 * throws for it.
 */
package com.zennenix.sdk.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ZennenixConnection extends AsyncTask<Void, Void, String> {
	private final String url;
	private final byte[] body;
	private final ZennenixConnectionResult handler;

	public interface ZennenixConnectionResult {
		void result(String json);
	}

	public ZennenixConnection(String url, String params, ZennenixConnectionResult handler) throws UnsupportedEncodingException {
		this.url = url;
		this.body = params.getBytes("UTF-8");
		this.handler = handler;
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Only HTTPS connections get CustomSSLSocketFactory; plain HTTP URLs skip this step.
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(new CustomSSLSocketFactory());
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			// The reply is copied 4096 bytes at a time until read returns -1, so a body of any
			// length is read in full.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				response.write(buffer, 0, read);
			}
			in.close();
			// Decoding waits until all bytes are collected, so a multi-byte UTF-8 character split
			// across two reads stays whole.
			return response.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// The callback is optional. When one is given, it runs on the main thread and must accept
		// null for a failed request.
		if (handler != null) {
			handler.result(result);
		}
	}
}
