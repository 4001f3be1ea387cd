package com.lanvebex.iPLMDictionaryPublicItf;

/**
 * Stand-in for the PLM server's dictionary factory.
 */
public class IPLMDictionaryPublicFactory {

	public IPLMDictionaryPublicItf getDictionary() {
		return new IPLMDictionaryPublicItf();
	}
}
