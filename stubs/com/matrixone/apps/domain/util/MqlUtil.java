package com.matrixone.apps.domain.util;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;

import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the PLM server's MQL entry point. It runs the one command the library sends,
 * "print interface $1 select attribute dump $2", on the context's dictionary interfaces.
 */
public class MqlUtil {

	private static final String PRINT_INTERFACE_ATTRIBUTES = "print interface $1 select attribute dump $2";

	public static String mqlCommand(Context context, String command, String... args) throws MatrixException {
		if (!PRINT_INTERFACE_ATTRIBUTES.equals(command)) {
			throw new MatrixException("Unsupported command: " + command);
		}
		IPLMDictionaryPublicInterfaceItf iInterface = context.interfaces.get(args[0]);
		if (iInterface == null) {
			throw new MatrixException("Interface '" + args[0] + "' does not exist");
		}
		return iInterface.getAttributes(context, false).stream().map(IPLMDictionaryPublicAttributeItf::getName)
		        .collect(Collectors.joining(args[1]));
	}
}
