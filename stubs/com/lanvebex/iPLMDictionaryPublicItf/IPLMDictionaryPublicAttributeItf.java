/*
 * Returns each value as given to the constructor or set in the public fields, ignoring every
 * context argument; an unknown property gives null.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Stand-in for a dictionary attribute, as the caller describes it. Its properties (Indexation,
 * SIXW, CustoUserAccess, ...) are given by name.
 */
public class IPLMDictionaryPublicAttributeItf {

	private final String name;
	private final String fullName;
	private final String primitive;
	private final Map<String, String> properties;

	public List<String> authorizedValues = null;
	public String dimension = null;
	public String preferredUnit = null;
	public String defaultValue = null;

	public IPLMDictionaryPublicAttributeItf(String name, String fullName, String primitive,
	        Map<String, String> properties) {
		this.name = name;
		this.fullName = fullName;
		this.primitive = primitive;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public String getFullName(Context context) {
		return fullName;
	}

	public String getPrimitive(Context context) {
		return primitive;
	}

	public String getPropertyValue(Context context, String property) {
		return properties.get(property);
	}

	public List<String> getAuthorizedValues(Context context) {
		return authorizedValues;
	}

	public String getDimension(Context context) {
		return dimension;
	}

	public String getPreferredUnit(Context context) {
		return preferredUnit;
	}

	public String getDefaultValue(Context context) {
		return defaultValue;
	}
}
