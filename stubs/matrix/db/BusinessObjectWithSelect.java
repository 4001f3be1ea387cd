package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the PLM server's BusinessObjectWithSelect: one object's selected values, as the
 * caller gives them.
 */
public class BusinessObjectWithSelect {

	private final Map<String, String> selectData;

	public BusinessObjectWithSelect(Map<String, String> selectData) {
		this.selectData = new LinkedHashMap<>(selectData);
	}

	public Vector<String> getSelectKeys() {
		return new Vector<>(selectData.keySet());
	}

	public String getSelectData(String key) {
		return selectData.get(key);
	}
}
