/*
 * Action attached to a template, Serializable so it can travel inside ZennenixTemplateModel;
 * getParams turns it into a JSON request body.
 */
package com.zennenix.sdk.models;

import brarerex.ActionMapTypeToken;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;

public class ZennenixAction implements Serializable {
	private String type;
	private String value;
	private String valueType;
	private ZennenixRect frame;

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getValueType() {
		return valueType;
	}

	public ZennenixRect getFrame() {
		return frame;
	}

	/**
	 * Puts the action's type and value under actionType and actionValue, beside the given token
	 * and guid, and serializes them with the type from ActionMapTypeToken.
	 */
	public String getParams(String guid, String accessToken) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("accessToken", accessToken);
		map.put("guid", guid);
		map.put("actionType", type);
		map.put("actionValue", value);
		return new Gson().toJson(map, new ActionMapTypeToken(this).getType());
	}
}
