package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the PLM server's person utilities: full names come from the context's host data.
 */
public class PersonUtil {

	public static String getFullName(Context context, String user) throws MatrixException {
		String fullName = context.fullNames.get(user);
		if (fullName == null) {
			throw new MatrixException("Unknown user: " + user);
		}
		return fullName;
	}
}
