/*
 * Adds a server report to TextView link handling. When a finger lifts over a URL span, that URL is
 * posted with the access token and this instance's guid. LinkMovementMethod then handles the touch
 * as usual. The report is a JSON map sent through ZennenixConnection.
 */
package com.zennenix.sdk.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import brarerex.LinkMethodResultHandler;

import com.google.gson.Gson;
import com.zennenix.sdk.classes.ZennenixInstance;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ZennenixLinkMovementMethod extends LinkMovementMethod {

	private final String guid;

	public ZennenixLinkMovementMethod(String guid) {
		this.guid = guid;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Converts the touch from view coordinates to layout coordinates by subtracting the
			// total padding and adding the scroll. For example, x 100 with 10 px of left padding
			// and no scroll lands at x 90 in the text.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			// A zero-width range at the offset returns the spans covering that character. When
			// spans overlap, only the first one is reported.
			URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
			if (links.length != 0) {
				notifyServer(links[0].getURL());
			}
		}
		// The touch always goes on to the superclass, which opens the link on UP whether or not a
		// report was sent.
		return super.onTouchEvent(widget, buffer, event);
	}

	private void notifyServer(String link) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("accessToken", ZennenixInstance.sharedInstance().getInitParams().getAccessToken());
		params.put("guid", guid);
		params.put("actionValue", link);
		try {
			ZennenixConnection conn = new ZennenixConnection("https://sdk.example:8080/web/notifyClient.do",
					new Gson().toJson(params), new LinkMethodResultHandler(this));
			// doInBackground ignores its arguments, so the two nulls only fill the varargs. If
			// encoding fails, the error is printed and no report is sent.
			conn.execute((Void) null, (Void) null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
