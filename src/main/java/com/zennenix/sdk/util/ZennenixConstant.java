/*
 * Names the two kinds of template: normal and push-only.
 */
package com.zennenix.sdk.util;

public class ZennenixConstant {
	public enum ZennenixTemplateType {
		ZENNENIX_TEMPLATE_TYPE_NORMAL,
		ZENNENIX_TEMPLATE_TYPE_PUSH_ONLY
	}
}
