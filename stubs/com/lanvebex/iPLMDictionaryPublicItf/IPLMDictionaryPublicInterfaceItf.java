/*
 * Returns the values given at construction; every getter ignores context, and getAttributes
 * ignores inherited too.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;

/**
 * Stand-in for a dictionary interface (an extension), as the caller describes it.
 */
public class IPLMDictionaryPublicInterfaceItf {

	private final String packageName;
	private final boolean customer;
	private final boolean deployment;
	private final List<IPLMDictionaryPublicAttributeItf> attributes;

	public IPLMDictionaryPublicInterfaceItf(String packageName, boolean customer, boolean deployment,
	        List<IPLMDictionaryPublicAttributeItf> attributes) {
		this.packageName = packageName;
		this.customer = customer;
		this.deployment = deployment;
		this.attributes = attributes;
	}

	public boolean isCustomerInterface(Context context) {
		return customer;
	}

	public boolean isDeploymentInterface(Context context) {
		return deployment;
	}

	public String getPackageName(Context context) {
		return packageName;
	}

	public List<IPLMDictionaryPublicAttributeItf> getAttributes(Context context, boolean inherited) {
		return attributes;
	}
}
