/*
 * Returns the flag and attribute list given at construction, ignoring both arguments.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;

/**
 * Stand-in for a dictionary type, as the caller describes it.
 */
public class IPLMDictionaryPublicClassItf {

	private final boolean specialization;
	private final List<IPLMDictionaryPublicAttributeItf> attributes;

	public IPLMDictionaryPublicClassItf(boolean specialization, List<IPLMDictionaryPublicAttributeItf> attributes) {
		this.specialization = specialization;
		this.attributes = attributes;
	}

	public boolean isSpecialization(Context context) {
		return specialization;
	}

	public List<IPLMDictionaryPublicAttributeItf> getAttributes(Context context, boolean inherited) {
		return attributes;
	}
}
