package com.lanvebex.basicServicesClasses;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Stand-in for the PLM server's navigation utilities: type hierarchies are walked from the
 * context's parent types.
 */
public class ENONavUtils {

	public enum ElementType {
		BUSINESSOBJECT
	}

	/**
	 * For each type, its ancestors by level: 0 the parent, 1 the grandparent, and so on.
	 */
	public static Map<String, Map<Integer, List<String>>> getAllParents(Context context, List<String> types,
	        ElementType elementType) {
		Map<String, Map<Integer, List<String>>> parents = new HashMap<>();
		for (String type : types) {
			Map<Integer, List<String>> levels = new HashMap<>();
			for (String parent = context.parentTypes.get(type); parent != null; parent = context.parentTypes.get(parent)) {
				levels.put(levels.size(), Collections.singletonList(parent));
			}
			parents.put(type, levels);
		}
		return parents;
	}
}
