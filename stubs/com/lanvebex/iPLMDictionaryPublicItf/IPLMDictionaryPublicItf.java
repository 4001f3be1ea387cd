package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the PLM server's data dictionary: interfaces and types come from the context's host
 * data; an unknown name gives null.
 */
public class IPLMDictionaryPublicItf {

	public IPLMDictionaryPublicInterfaceItf getInterface(Context context, String name) throws MatrixException {
		return context.interfaces.get(name);
	}

	public IPLMDictionaryPublicClassItf getClass(Context context, String name) throws MatrixException {
		return context.types.get(name);
	}
}
