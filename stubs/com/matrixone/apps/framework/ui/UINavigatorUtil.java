package com.matrixone.apps.framework.ui;

import matrix.db.Context;

/**
 * Stand-in for the PLM server's navigator utilities: a type's icon file comes from the context's
 * host data, for every size.
 */
public class UINavigatorUtil {

	public static String getTypeIconProperty(Context context, String type, String size) {
		return context == null ? null : context.typeIcons.get(type);
	}
}
