/*
 * Loads a JSON definition from the classpath into intents, properties, db and cv mapping objects
 * plus a reverse index, and answers lookups between tags, properties, attributes and views from
 * them. Each getInstance call first runs init, which picks the definition file from the active
 * modeler reported by ENOPADActiveModelerInfoWrapper and reloads when needed. Intent arrays name
 * entries of properties, whose arrays name entries of the db mapping; init walks that chain to
 * build map_tags, which getTagsFromAttribute reads. init and every lookup share one instance lock.
 */
package com.lanvebex.enong.foundation;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

import matrix.db.Context;

/**
 * Process-wide holder of the intent, property and db/cv mappings read from a JSON definition on
 * the classpath. Lookups rely on the objects from the latest successful read, and take the
 * instance lock so that they never see a reload half done.
 */
public final class DBMapping {
	
	/**
	 * With no context the modeler is taken as null, and a null modeler always makes init reload
	 * the file.
	 */
	public static DBMapping getInstance() {
		return getInstance(null);
	}

	public static DBMapping getInstance(Context ctx) {
		// init runs on every call, before the instance is returned, so a change of active modeler
		// is picked up here.
		MappingHolder.INSTANCE.init(ctx);
		return MappingHolder.INSTANCE;
	}

	
	private static class MappingHolder {
        
        private static final DBMapping INSTANCE = new DBMapping();
    }

	/**
	 * Each element must be a JSON string; values land in a new list in array order.
	 */
	public static List<String> jsonArrayToList(JsonArray a) {
		List<String> list = new ArrayList<>();
		for (JsonString v : a.getValuesAs(JsonString.class)) {
			list.add(v.getString());
		}
		return list;
	}
	
	public static JsonArray listToJsonArray(List<String> list) {
		JsonArrayBuilder builder = Json.createArrayBuilder();
		for (String s : list) {
			builder.add(s);
		}
		return builder.build();
	}

	/**
	 * Needs a completed load, since intents is read without a null check.
	 */
	public synchronized boolean isValid(String tag) {
		return intents.containsKey(tag);
	}

	/**
	 * tag must be a key of intents whose value is an array of strings; null comes back only when
	 * no intents were loaded.
	 */
	public synchronized List<String> getProperties(String tag) {
		if (intents != null) {
			return jsonArrayToList(intents.getJsonArray(tag));
		} else {
			return null;
		}
	}


	public synchronized List<String> getTags(String property) {
		if((properties != null) && properties.containsKey(property)) {
			JsonValue val = properties.get(property);
			// A property whose value is an object, as read by getMapping, is not a tag list and
			// yields null.
			if (val.getValueType().compareTo(JsonValue.ValueType.ARRAY) == 0) {
				return jsonArrayToList((JsonArray) val);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public synchronized Map<String, String> getMapping(String tag) {
		if((properties != null) && properties.containsKey(tag)) {
			Map<String, String> res = new HashMap<>();
			JsonValue val = properties.get(tag);
			// A known key with a non-object value gives an empty map, not null; every member of an
			// object value must be a JSON string.
			if (val instanceof JsonObject) {
				((JsonObject) val).keySet().forEach(k -> res.put(k, ((JsonObject) val).getString(k)));
			}
			return res;
		} else {
			return null;
		}
	}

	/**
	 * Results are concatenated in input order and duplicates are kept. Properties without tags
	 * add nothing.
	 */
	public synchronized List<String> getTags(List<String> properties) {
		List<String> res = new ArrayList<>();
		for (String p : properties) {
			List<String> tags = this.getTags(p);
			// Example: properties [a, b], where a maps to [x, y] and b is unknown, give [x, y].
			for (String t : tags == null ? List.<String>of() : tags) {
				res.add(t);
			}
		}
		return res;
	}
	
	/**
	 * Keeps, in input order, each tag whose cv array contains property. Example: tags [t1, t2], cv
	 * t1 = [p, q], t2 = [r], property p gives [t1]. Returns null only when no cv mapping was
	 * loaded.
	 */
	public synchronized List<String> dispatchTags(List<String> tags, String property) {
		List<String> res = null;
		if (mapping_cv != null) {
			res = new ArrayList<>();
			for (String t : tags) {
				JsonArray ja = mapping_cv.getJsonArray(t);
				if (ja != null) {
					for (int i = 0; i < ja.size(); i++) {
						if (property.equals(((JsonString) ja.get(i)).getString())) {
							res.add(t);
							break;
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * A db entry is either one attribute string or an object whose list member maps view names to
	 * attribute arrays, chosen by from. Returns null without a db mapping, and an empty list for
	 * an unknown tag or an empty string.
	 */
	public synchronized List<String> getAttributesFromTag(String from, String tag) {
		List<String> res = null;
		if (mapping_db != null) {
			res = new ArrayList<>();
			JsonValue val = mapping_db.get(tag);
			if (val != null) {
				if (val instanceof JsonString) {
					String name = ((JsonString) val).getString();
					if ((name != null) && (!name.equals(""))) {
						if (name.contains(ATTRIBUTE_PATH_SEPARATOR)) {
							// Only the part before the first separator is kept, so "attr/sub"
							// becomes "attr".
							name = name.split(ATTRIBUTE_PATH_SEPARATOR)[0];
						}
						res.add(name);
					}
				} else if (val instanceof JsonObject) {
					// An object entry must contain a list member; a view missing from it falls
					// back to the default array, and if that is missing too nothing is added.
					JsonArray ja = ((JsonObject) val).getJsonObject("list").getJsonArray(from);
					if (ja == null) {
						ja = ((JsonObject) val).getJsonObject("list").getJsonArray("default");
					}
					if (ja != null) {
						for (int i = 0; i < ja.size(); i++) {
							String name = ((JsonString) ja.get(i)).getString();
							if (name.contains(ATTRIBUTE_PATH_SEPARATOR)) {
								name = name.split(ATTRIBUTE_PATH_SEPARATOR)[0];
							}
							res.add(name);
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Only object entries carry a type; string entries, unknown tags and objects without a string
	 * type member give null.
	 */
	public synchronized String getType(String tag) {
		String datatype = null;
		if (mapping_db != null) {
			JsonValue val = mapping_db.get(tag);
			if ((val != null) && (val instanceof JsonObject)) {
				JsonString jstr = ((JsonObject) val).getJsonString("type");
				datatype = jstr == null ? null : jstr.getString();
			}
		}
		return datatype;
	}
	
	/**
	 * name is matched against the intent-name part of keys built in init. The view key is tried
	 * first, then the key without a view: ("v1", "I", "a") checks "v1.I.a", then "I.a". The stored
	 * set itself is returned, so callers must not change it.
	 */
	public synchronized Set<String> getTagsFromAttribute(String viewName, String name, String value) {
		Set<String> res = null;
		if (map_tags != null) {
			res = map_tags.get(makeKey(viewName, name, value));
			if (res == null) {
				res = map_tags.get(makeKey(null, name, value));
			}
		}
		return res;
	}

	/**
	 * Load and configure mapping from json files.
	 */
	private synchronized void init(Context context) {
	
		String active_modeler_name = null;
		
		if (null != context) {
			ENOPADActiveModelerInfoWrapper wrapper = ENOPADActiveModelerInfoWrapper
					.getInstance();
			// Any failure here leaves the name null, which forces a reload below.
			try {
				active_modeler_name = wrapper.getActiveModeler(context);
			} catch (Exception e) {
				_log.fine("WARNING - Read active modeler failed.");
			}
		}

		// The previous load is kept only when map_tags exists, debug is off, and the remembered
		// modeler is non-null and equal to the one just read.
		if (map_tags == null || debug || (null == _activeModeler) || (null==_activeModeler && null!=active_modeler_name) || (null!=_activeModeler && null==active_modeler_name) || (null!=_activeModeler && null!=active_modeler_name && !_activeModeler.equals(active_modeler_name)) ) {

			_log.entering(this.getClass().getName(), "");

			JsonReader jsr = null;
			try {
				
				// The modeler is recorded before reading, so once map_tags is non-null a later
				// call with the same modeler does not retry a failed read.
				_activeModeler = active_modeler_name;

				String ENOPAD_def_file = ENOPAD_DEFINITION;
				
				// An empty name, which the wrapper returns for DEC, uses the base file just like
				// null.
				if(null!=_activeModeler && !_activeModeler.isEmpty()) {
					ENOPAD_def_file = _activeModeler + "_"+ ENOPAD_DEFINITION;
				}

				ClassLoader cl = this.getClass().getClassLoader();

                jsr = Json.createReader(cl.getResourceAsStream(ENOPAD_def_file));
                JsonObject root = jsr.readObject();
                jsr.close();

                properties = root.getJsonObject("properties");
                intents = root.getJsonObject("intents");
                JsonObject jo = root.getJsonObject("mappings");
                mapping_db = jo.getJsonObject("db");
                mapping_cv = jo.getJsonObject("cv");
                map_tags = new HashMap<>();
                
                // Builders start from the main objects, and include keys are added only when
                // absent from the main file, so includes never override it. Between two includes
                // the later one wins, since JsonObjectBuilder.add replaces an existing name.
                // Include names get a .json suffix; missing or unreadable includes are logged and
                // skipped.
                if (root.containsKey("includes")) { // Handle includes
                	includes = root.getJsonArray("includes");
                    JsonObjectBuilder intentsBuilder = Json.createObjectBuilder();
                    for (Entry<String, JsonValue> entry : intents.entrySet()) {
                        intentsBuilder.add (entry.getKey(), entry.getValue());
                    }
                    JsonObjectBuilder propertiesBuilder = Json.createObjectBuilder();
                    for (Entry<String, JsonValue> entry : properties.entrySet()) {
                    	propertiesBuilder.add (entry.getKey(), entry.getValue());
                    }
                    for (int i=0 ; i < includes.size() ; ++i) {
                    	String include_name = includes.getString(i);
                    	InputStream is = cl.getResourceAsStream(include_name + ".json");
                    	if (null != is) {
                    		JsonReader jsri = null;
	                    	try {
	                    		jsri = Json.createReader(is);
		                    	JsonObject rooti = jsri.readObject();
		                    	jsri.close();
	  		                    // Deactivate includes overwrite.
		    	                for (Entry<String, JsonValue> entry : rooti.getJsonObject("intents").entrySet()) {
		                        	if (!intents.containsKey(entry.getKey())) {
		                        		intentsBuilder.add (entry.getKey(), entry.getValue());
		                        	}
		                        }
	    	                    // Deactivate includes overwrite.
		                        for (Entry<String, JsonValue> entry : rooti.getJsonObject("properties").entrySet()) {
		                        	if (!properties.containsKey(entry.getKey())) {
		                        		propertiesBuilder.add (entry.getKey(), entry.getValue());
		                        	}
		                        }
	                    	} catch (Exception e2) {
	        					_log.fine("ERROR while parsing the " + include_name + " JSON config file : the include file has been ignored.");
	                    	} finally {
	                    		if (jsri != null) {
	                    			jsri.close();
	                    		}
	                    	}
                    	} else {
                    		_log.fine("WARNING - File not found : the JSON include file " + include_name + " has been ignored.");
                    	}
                    }
                    // The merged objects replace intents and properties only after all includes,
                    // so the containsKey checks above compare against the main file alone.
                    intents = intentsBuilder.build();
                    properties = propertiesBuilder.build();
                }
				for (Entry<String, JsonValue> entry : intents.entrySet()) {
					JsonArray ja = (JsonArray) entry.getValue();
					for (int i = 0; i < ja.size(); i++) {
						// A name missing from properties gives null, which the inner loop
						// condition skips.
						JsonArray ja2 = properties.getJsonArray(((JsonString) ja.get(i)).getString());
						for (int j = 0; ja2 != null && j < ja2.size(); j++) {
							String pname = ja2.getString(j);
							JsonValue jv2 = mapping_db.get(pname);
							if (jv2 != null) {
								if (jv2 instanceof JsonString) {
									// String mappings are keyed by the whole string, separator
									// included, unlike getAttributesFromTag, which trims it.
									String attributename = makeKey(null, entry.getKey(), ((JsonString) jv2).getString());
									if (!map_tags.containsKey(attributename)) {
										map_tags.put(attributename, new HashSet<>());
									}
									map_tags.get(attributename).add(pname);
								} else if (jv2 instanceof JsonObject) {
									for (Entry<String, JsonValue> entry2 : ((JsonObject) jv2).getJsonObject("list").entrySet()) {
										JsonArray jalist = (JsonArray) entry2.getValue();
										for (int k = 0; k < jalist.size(); k++) {
											String viewlang = null;
											String view = entry2.getKey();
											// The default view gets no prefix, giving the fallback
											// key that getTagsFromAttribute tries second.
											if (!"default".equals(view)) {
												viewlang = view;
											}
											String attributename = makeKey(viewlang, entry.getKey(), jalist.getString(k));
											if (!map_tags.containsKey(attributename)) {
												map_tags.put(attributename, new HashSet<>());
											}
											map_tags.get(attributename).add(pname);
										}
									}
								}
							}
						}
					}
				}				
			} catch (Exception e) {
				// On failure, fields assigned before the error keep their new values and the rest
				// keep those of the previous load.
				e.printStackTrace();
				_log.fine("ERROR while parsing JSON config file.");
			} finally {
				if(jsr != null) {
					jsr.close();
				}
			}
			_log.exiting(this.getClass().getName(), "");
		}
	}

	private DBMapping() {
	}
	
	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String ENOPAD_DEFINITION = "ENOPAD_definition.json";
	public static final String ATTRIBUTE_PATH_SEPARATOR = "/";
	/* Structures */
	private Map<String, Set<String>> map_tags = null;
	private JsonObject properties = null;
	private JsonObject intents = null;
	private JsonObject mapping_db = null;
	private JsonObject mapping_cv = null;
    private JsonArray includes = null;
	
	private String _activeModeler = null;
	private boolean debug = false;	

	private String makeKey(String viewlang, String a, String b) {
		if (viewlang == null) {
			return a + "." + b;
		} else {
			return viewlang + "." + a + "." + b;
		}
	}
	
}
