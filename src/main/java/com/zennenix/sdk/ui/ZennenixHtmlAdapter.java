/*
 * List adapter that shows each string as rendered HTML in a TextView whose link clicks go to a
 * ZennenixLinkMovementMethod carrying the current guid.
 */
package com.zennenix.sdk.ui;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennenix.sdk.util.ZennenixLinkMovementMethod;

public class ZennenixHtmlAdapter extends ArrayAdapter<String> {

	private String guid;

	// resource is a view id, not a layout: the rows are built in getView.
	public ZennenixHtmlAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
	}

	/**
	 * Affects only rows bound after the call, since getView reads guid each time it binds a row.
	 */
	public void setGuidParameter(String guid) {
		this.guid = guid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only if it is a TextView.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		view.setText(Html.fromHtml(getItem(position)));
		view.setMovementMethod(new ZennenixLinkMovementMethod(guid));
		return view;
	}
}
