/*
 * Template description with no setters. It and its ZennenixAction list are Serializable, so the
 * whole model can be passed as one extra.
 */
package com.zennenix.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ZennenixTemplateModel implements Serializable {
	/**
	 * The JSON key is imageGUID, not the field name; without this annotation Gson would leave the
	 * field null.
	 */
	@SerializedName("imageGUID")
	private String imageGuid;
	private int type;
	private String pushText;
	private String templateImage;
	private String visibilityFlag;
	private ArrayList<ZennenixAction> actions;

	public String getImageGuid() {
		return imageGuid;
	}

	public int getType() {
		return type;
	}

	public String getPushText() {
		return pushText;
	}

	public String getTemplateImage() {
		return templateImage;
	}

	public String getVisibilityFlag() {
		return visibilityFlag;
	}

	public ArrayList<ZennenixAction> getActions() {
		return actions;
	}
}
