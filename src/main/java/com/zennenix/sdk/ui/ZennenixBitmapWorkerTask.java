/*
 * Downloads one image URL off the main thread and decodes it. On the main thread, the listener
 * then gets the bitmap, or cancelCurrentWork when the download or the decoding fails.
 */
package com.zennenix.sdk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ZennenixBitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

	public interface ZennenixBitmapWorkerTaskResult {
		void zennenixBitmapWorkerTaskResult(String url, Bitmap bitmap);

		void cancelCurrentWork();
	}

	private final String url;
	private final ZennenixBitmapWorkerTaskResult listener;

	public ZennenixBitmapWorkerTask(String url, ZennenixBitmapWorkerTaskResult listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			try {
				// decodeStream gives null for data it cannot decode, which onPostExecute treats
				// the same as an IOException.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} finally {
			// Runs on success and failure alike, so the connection is released either way.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			listener.zennenixBitmapWorkerTaskResult(url, bitmap);
		} else {
			listener.cancelCurrentWork();
		}
	}
}
