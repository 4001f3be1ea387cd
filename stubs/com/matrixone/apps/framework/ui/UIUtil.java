package com.matrixone.apps.framework.ui;

/**
 * Stand-in for the PLM server's UI utilities.
 */
public class UIUtil {

	public static boolean isNotNullAndNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}
}
