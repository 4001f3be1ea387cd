package com.lanvebex.enong.foundation;

import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.fcs.mcs.FileURL;
import com.matrixone.fcs.mcs.FileURLDefaultPolicy;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;

/**
 * This class hides the complexity to convert Business Objects data to JSON fields.
 *
 */
public class DBConverter {
	/**
	 * This interface allows to abstract the nature of data to be converted. This is needed to be able to parse JSON or
	 * BusinessObjectWithSelect with the same code.
	 *
	 *
	 */
	public interface SimpleMap {
		Set<String> keySet();

		String get(String key);
	}

	/**
	 * This enum allow to explain the policy behind values.
	 *
	 *
	 */
	public static enum ObjectType {
		BO, REL
	}

	public DBConverter(Context cntx) {
		this.context = cntx;
		this.mapping = DBMapping.getInstance(context);
		this.factory = Json.createBuilderFactory(null);
	}

	/**
	 * Converts data coming from JSON to the correct JSON format according to the mapping.
	 *
	 * @param did
	 *            Possible default DID.
	 * @param type
	 *            Type for the current call.
	 * @param relType
	 *            Relationship type between parent and child.
	 * @param object
	 *            JSON input data.
	 * @param withStreams
	 *            true if streams URL must be included.
	 *
	 * @return JSON in the V6 format.
	 */
	public JsonObjectBuilder convert(String did, String type, ObjectType relType, JsonObject object,
	        boolean withStreams) {

		// Public conversions always go through the root type shared by this converter.
		return this.convert(did, type, relType, new SimpleMapJson(object), withStreams, true, rootType);
	}

	/**
	 * Converts data coming from BusinessObjectWithSelect to the correct JSON format according to the mapping.
	 *
	 * @param did
	 *            Possible default DID.
	 * @param type
	 *            Current type.
	 * @param relType
	 *            Relationship type between parent and child.
	 * @param select
	 *            A valid BusinessObjectWithSelect.
	 *
	 * @return JSON in the V6 format.
	 */
	public JsonObjectBuilder convert(String did, String type, ObjectType relType, BusinessObjectWithSelect select) {

		return this.convert(did, type, relType, new SimpleMapBO(select), false, true, rootType);
	}

	/**
	 * Converts data coming from a SimpleMap to the correct JSON format according to the mapping.
	 *
	 * @param did
	 *            Possible default DID.
	 * @param type
	 *            Current type.
	 * @param relType
	 *            Relationship type between parent and child.
	 * @param map
	 *            A valid SimpleMap.
	 *
	 * @return JSON in the V6 format.
	 */
	public JsonObjectBuilder convert(String did, String type, ObjectType relType, SimpleMap map) {

		return this.convert(did, type, relType, map, false, true, rootType);
	}

	/**
	 * This function alows to use simple map as input.
	 *
	 * @param did
	 *            Possible default DID.
	 * @param type
	 *            Current type.
	 * @param relType
	 *            Relationship type between parent and child.
	 * @param map
	 *            As Map.
	 */
	public JsonObjectBuilder convert(String did, String type, ObjectType relType, Map<String, String> map) {

		return this.convert(did, type, relType, new SimpleMapString(map), false, true, rootType);
	}

	/**
	 * Returns the value for rootType.
	 *
	 * @return
	 *         The current root type.
	 */
	public String getRootType() {

		return rootType.get();
	}

	/**
	 * Sets the value for rootType.
	 *
	 * @param type
	 *            The root type to use for further calls.
	 */
	public void setRootType(String type) {

		// The root type can be set only once; later calls are ignored while a value is held.
		if (rootType.get() == null) {
			rootType.set(type);
		}
	}

	/**
	 * Sets sourceURL for stream links
	 * 
	 * @param url
	 *            The base url like "http://<hostname>:<port>/<webapp>/"
	 */
	public void setSourceURL(String url) {

		this.sourceURL = url;
	}

	/**
	 * This class is used as a simple map from a Map as String
	 */
	private class SimpleMapString implements SimpleMap {

		private Map<String, String> values = null;

		public SimpleMapString(Map<String, String> map) {

			values = map;
		}

		@Override
		public Set<String> keySet() {

			return values.keySet();
		}

		@Override
		public String get(String key) {

			return values.get(key);
		}
	}

	/**
	 * This class is used as a simple map from a JSON input.
	 */
	private class SimpleMapJson implements SimpleMap {

		private JsonObject object = null;

		public SimpleMapJson(JsonObject o) {

			object = o;
		}

		@Override
		public Set<String> keySet() {

			return object.keySet();
		}

		@Override
		public String get(String key) {

			try {
				return object.getJsonString(key).getString();
			} catch (Exception e) {
				// A missing or non-string value is returned as null.
				return null;
			}
		}
	}

	/**
	 * This class is used as a simple map from a BusinessObjectWithSelect input.
	 */
	private class SimpleMapBO implements SimpleMap {

		private BusinessObjectWithSelect select = null;

		public SimpleMapBO(BusinessObjectWithSelect s) {

			select = s;
		}

		@Override
		public Set<String> keySet() {

			// The select keys are copied into a new set, so changes to that set do not reach the
			// business object.
			Vector vector = select.getSelectKeys();
			Set<String> set = new HashSet<>();

			for (Object item : vector) {
				set.add((String) item);
			}

			return set;
		}

		@Override
		public String get(String key) {

			try {
				// Select failures are treated like a missing value.
				return select.getSelectData(key);
			} catch (Exception e) {
				return null;
			}
		}
	}

	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.commonservices");

	private DBMapping mapping = null;
	private JsonBuilderFactory factory = null;
	private Context context = null;

	private Map<String, String> _fullNames = new HashMap<String, String>();
	private String sourceURL = null;

	private AtomicReference<String> rootType = new AtomicReference<String>(null);

	// Values to convert dates
	private static final String OFMT = "yyyy/MM/dd'@'HH:mm:ss':GMT'";
	private static final String NFMT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String GMT = "GMT";

	// Return the ["ds6w:created", "ds6w:modified"] tags
	private static final List<String> DATES = Arrays.asList("ds6w:created", "ds6w:modified");

	private JsonObjectBuilder convert(String did, String type, ObjectType relType, SimpleMap map, boolean withStreams,
	        boolean useRootType, AtomicReference<String> rt) {

		// Init the array that will used for output
		JsonArrayBuilder attributes = factory.createArrayBuilder();

		String rootType = null;

		if (useRootType) {
			// This is the first call, update the root type.
			rootType = rt.get();

			// On the first conversion the root type comes from the input's "type" value and is
			// shared through the same reference by every later call on this converter.
			if (rootType == null) {
				rootType = map.get("type");

				rt.set(rootType);
			}
		}
		// Default did is a did to use instead of that coming from the input.
		// This is needed when a null DID is detected.
		// If the default did is set, we will use it to generate an "did" tag,
		// then we will be able to switch off this boolean.
		boolean useDefaultDid = true;
		Set<String> tags = new HashSet<>();
		String tagValue = map.get("did");

		// An input "did" takes priority, then the caller's default did, which also serves as the
		// resource id. If neither exists, the physical id is used instead when it is met in the
		// attribute loop.
		if (null != tagValue) {
			attributes.add(createTag(tags, "did", tagValue));

			String physId = map.get("physicalid");

			if (null != physId) {
				attributes.add(createTag(tags, "resourceid", physId));
			}

			useDefaultDid = false;
		} else if (did != null) {
			attributes.add(createTag(tags, "did", did));
			attributes.add(createTag(tags, "resourceid", did));

			useDefaultDid = false;
		}

		// A failure on one attribute is logged and the remaining attributes are still converted.
		for (String item : map.keySet()) {
			try {
				List<JsonObjectBuilder> objs = convertAttribute(tags, useDefaultDid, type, item, map.get(item), map,
				        withStreams, rootType);

				if (objs != null) {
					for (JsonObjectBuilder object : objs) {
						attributes.add(object);
					}
				}
			} catch (Exception e) {
				_log.severe("error while converting attribute \"" + item + "\"=\"" + map.get(item) + "\" for type \"" + type
				        + "\"");
			}
		}
		return factory.createObjectBuilder().add("attributes", attributes.build());
	}

	private static String scale(String str, double factor) {

		// With factor 1 the text is returned unparsed, so non-numeric values pass through.
		// Otherwise it must parse as a double, so "0.5" with factor 1000 gives "500.0".
		return ((factor == 1) ? str : String.valueOf((Double.parseDouble(str) * factor)));
	}

	@SuppressWarnings("null")
	private List<JsonObjectBuilder> convertAttribute(Set<String> tags, boolean useDefaultDid, String type, String key,
	        String value, SimpleMap map, boolean withStreams, String rootType) {

		Set<String> tagList = null;
		List<JsonObjectBuilder> convertedTags = null;

		tagList = mapping.getTagsFromAttribute(rootType, type, key);

		// Attributes with no mapped tag or with a null value produce nothing.
		if ((tagList != null) && (value != null)) {
			for (String tagItem : tagList) {
				if (!tags.contains(tagItem)) {
					if (convertedTags == null) {
						convertedTags = new ArrayList<>();
					}

					// Without an input did, the physical id is used as did and
					// resource id.
					if (useDefaultDid && key.equals("physicalid")) {
						convertedTags.add(createTag(tags, "did", value));
						convertedTags.add(createTag(tags, "resourceid", value));
					}

					// The label takes the first mapped attribute with a non-empty value. If none
					// has one, tagItem stays set and the raw value is emitted further down.
					if (tagItem != null && tagItem.equals("ds6w:label")) {
						// Label takes the first mapped attribute holding a value
						List<String> keys = mapping.getAttributesFromTag(rootType, tagItem);
						String attrValue = null;

						// Return out of the loop at the first found
						for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
							attrValue = map.get(iter.next());

							if (attrValue != null && !attrValue.equals("")) {
								break;
							}
						}
						if (attrValue != null && !attrValue.equals("")) {
							// attribute found
							convertedTags.add(createTag(tags, tagItem, attrValue, mapping.getType(tagItem)));
							// label found
							tagItem = null;
						}

					} else if ("ds6w:responsible".equals(tagItem) || "ds6w:reservedBy".equals(tagItem)) {

						List<String> keys = mapping.getAttributesFromTag(null, tagItem);
						String responsibleKey = null;

						// Loop on the keys until we found a key which responds
						// something.
						for (Iterator<String> i = keys.iterator(); i.hasNext();) {
							responsibleKey = map.get(i.next());

							if (responsibleKey != null && !responsibleKey.isEmpty()) {
								break;
							}
						}

						if (responsibleKey != null && !responsibleKey.isEmpty()) {
							String value_fullName = "";

							// Full names are cached per converter. A failed lookup emits an empty
							// name and is not cached, so it is tried again next time. Lookups are
							// serialized on the shared context.
							if (!this._fullNames.containsKey(responsibleKey)) {
								try {
									synchronized (context) {
										value_fullName = PersonUtil.getFullName(context, responsibleKey);
										this._fullNames.put(responsibleKey, value_fullName);
									}
								} catch (Exception e) {
									this._log.severe("Unable to retrieve the full name");
								}
							} else {
								value_fullName = this._fullNames.get(responsibleKey);
							}

							convertedTags.add(createTag(tags, tagItem, value_fullName, mapping.getType(tagItem)));

							tagItem = null;
						}
						// Manage the creation and modified dates
					} else if (DATES.contains(tagItem)) {
						List<String> keys = mapping.getAttributesFromTag(null, tagItem);
						String dateValue = null;

						// First key which contains a value is taken into count
						for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
							dateValue = map.get(iter.next());

							if (dateValue != null && !dateValue.isEmpty()) {
								break;
							}
						}

						if (dateValue != null && !dateValue.isEmpty()) {
							// Date conversion
							TimeZone tz = TimeZone.getTimeZone(GMT);
							// Dates are read and written in GMT, turning "yyyy/MM/dd@HH:mm:ss:GMT"
							// into "yyyy-MM-ddTHH:mm:ssZ". If parsing fails, the raw value is
							// emitted unchanged.
							SimpleDateFormat inFm = new SimpleDateFormat(OFMT);
							inFm.setTimeZone(tz);

							try {
								Date date = inFm.parse(dateValue);
								DateFormat outFm = new SimpleDateFormat(NFMT);
								outFm.setTimeZone(tz);
								dateValue = outFm.format(date);
							} catch (ParseException e) {
								this._log.severe("Unable to retrieve the date");
							}
							convertedTags.add(createTag(tags, tagItem, dateValue, mapping.getType(tagItem)));
							tagItem = null;
						}
					}

					// Manage the matricial data.
					if (tagItem != null && tagItem.equals("matrixtxt")) {
						if (value != null && !value.equals("")) {
							try {
								if (key.equals("attribute[LPAbstractInstance.V_matrix_1]") && (value != null)
								        && !value.equals("")) {
									value = "";

									// This builds 12 comma-separated values from V_matrix_1 to
									// V_matrix_12, and only elements 10 to 12 are multiplied by
									// 1000.
									for (int i = 0; i < 12; i++) {
										if (i > 0) {
											value += ",";
										}

										value += scale(map.get("attribute[LPAbstractInstance.V_matrix_" + String.valueOf(i + 1)
										        + "]"), i >= 9 ? 1000 : 1);
									}
								} else if (key.equals("attribute[Spatial Location]")) {
									// split the matrix in 3x4 elements
									String[] split = value.split(",");

									// default
									value = "";

									// Of 16 values, every fourth one (indexes 3, 7, 11 and 15) is
									// dropped, leaving 12. Any other count yields an empty value.
									if (split.length == 16) {
										for (int i = 0; i < 16; i++) {

											// skip the elements array[3]
											if (((i % 4) == 3)) {
												continue;
											}

											if (i > 0) {
												value += ",";
											}

											value += split[i];
										}
									}
								} else {
									// we do not find, use the tag as is, in
									// other words, not a matrix.
									tagItem = null;
								}
							} catch (Exception e) {
								// we do not find, use the tag as is, in other, words, not a
								// matrix.
								tagItem = null;
							}
						} else {
							// Remove this tag as any formatting doesn't work.
							tagItem = null;
						}
					}

					// manage Streams
					if (key.matches("format\\[\\w*\\].file.name")) {

						String url = "";
						String physid = map.get("physicalid");

						if (key.equals("format[THUMBNAIL].file.name")) {

							if (tagItem != null && tagItem.equals("thumbnail_2d")) {
								url = getStreamUrl("THUMBNAIL", physid, value);
								// 2d thumbnail found as jpeg
								convertedTags.add(createTag(tags, tagItem, url));
							}

						} else if (key.equals("format[CGR].file.name")) {

							// CGR links are only produced when streams are requested, while the 2D
							// thumbnail is always produced.
							if (tagItem != null && tagItem.equals("cgr") && withStreams) {
								url = getStreamUrl("CGR", physid, value);
								// 3d cgr found as simpleCGR
								convertedTags.add(createTag(tags, tagItem, url));
							}

							if (tagItem != null && tagItem.equals("thumbnail_3d") && withStreams) {
								url = getStreamUrl("CGR", physid, value);
								// 3d is yet a thumbnail as not simpleCGR stream
								convertedTags.add(createTag(tags, tagItem, url));
							}
						}
						// Clearing the tag stops the file name itself from being emitted as a
						// plain value.
						tagItem = null;
					} else if (key.equals("attribute[StreamDescriptors]")) {

						String physicalId = map.get("physicalid");

						// Descriptors are separated by ':', and each one carries
						// "format,name,kind" inside parentheses. For example, "(CGR,'',cgr)" gives
						// format "CGR", name "''", kind "cgr", and file name
						// "<physicalid>_''.CGR".
						String[] streamsName = value.split(":");
						for (int i = 0; i < streamsName.length; i++) {
							streamsName[i] = streamsName[i].split("\\(|\\)")[1];

							String[] info = streamsName[i].split(",");

							String fileName = physicalId + "_" + info[1] + "." + info[0];

							switch (info[2]) {
							case ("cgr"):
								if (info[1].equals("'DefaultNavRep'") && tagItem.equals("thumbnail_3d")
								        && withStreams) {
									// Returns the CGR_3D stream in instance StreamsIds
									convertedTags.add(createTag(tags, tagItem, getStreamUrl(info[0], physicalId, fileName)));
								}
								if (info[1].equals("''") && tagItem.equals("cgr") && withStreams) {
									// Returns the Active representation in StreamsIds
									convertedTags.add(createTag(tags, tagItem, getStreamUrl(info[0], physicalId, fileName)));
								}
								break;
							default:
								break;
							}

							if (info[2].equals("jpeg") && tagItem.equals("thumbnail_2d")) {
								// Get the stream
								convertedTags.add(createTag(tags, tagItem, getStreamUrl(info[0], physicalId, fileName)));
							}
						}
						tagItem = null;
					}

					// Manage specific icons
					if (key.equals("type") && tagItem.equals("type_icon_url")) {
						convertedTags.add(createTag(tags, tagItem, this.sourceURL + IconThumbnail.getInstance().getIcon(value)));
						tagItem = null;
					}

					// If not negociated, add the output struct.
					if ((tagItem != null) && (value != null)) {
						convertedTags.add(createTag(tags, tagItem, value, mapping.getType(tagItem)));
					}
				}
			}
		}
		// This is null when no tag was produced, so callers must check for null.
		return convertedTags;
	}

	@Deprecated
	public static Map<String, String> convertTag(String rootType, String tag, String value) {

		return DBConverter.convertTag(null, rootType, tag, value);
	}

	public static Map<String, String> convertTag(Context context, String rootType, String tag, String value) {

		Map<String, String> map = new HashMap<>();
		DBMapping mapping = DBMapping.getInstance(context);
		List<String> attributes = mapping.getAttributesFromTag(rootType, tag);

		// Nothing is returned when the tag maps to no attribute. For tags other than matrixtxt, a
		// value is copied only when exactly one attribute is mapped.
		if (attributes.size() > 0) {

			String attribute = attributes.get(0);
			boolean done = false;

			// Manage the matricial data.
			if (tag.equals("matrixtxt")) {
				// A matrixtxt tag never falls back to the plain copy, so a value count that is
				// neither 12 nor 16 leaves the map empty.
				done = true;

				// make it same
				String[] split = value.split(",");

				// Sixteen values are cut to their twelve, which the branch below converts.
				if (split.length == 16) {
					value = "";
					for (int i = 0; i < 16; i++) {

						// skip the elements array[3]
						if (((i % 4) == 3)) {
							continue;
						}

						if (i > 0) {
							value += ",";
						}

						value += split[i];
					}
					split = value.split(",");
				}
				// Twelve values either spread over V_matrix_1 to V_matrix_12, with the last three
				// divided by 1000, or rebuild a 16-value Spatial Location. For the latter,
				// "a,b,c,d,e,f,g,h,i,j,k,l" becomes "a,b,c,0,d,e,f,0,g,h,i,0,j,k,l,1".
				if (split.length == 12) {
					if (attribute.matches("attribute\\[LPAbstractInstance.V_matrix_\\d*\\]")) {
						for (int i = 0; i < 12; i++) {
							map.put("attribute[LPAbstractInstance.V_matrix_" + String.valueOf(i + 1) + "]",
							        scale(split[i], i >= 9 ? .001 : 1));
						}
					} else if (attribute.equals("attribute[Spatial Location]")) {

						value = "";

						for (int i = 0; i < 12; i++) {
							if (i > 0) {
								value += ",";
							}

							value += split[i];

							if ((i % 3) == 2) {
								if (i != 11) {
									value += ",0";
								} else {
									value += ",1";
								}
							}
						}

						map.put(attribute, value);
					}
				}
			}

			if (!done) {
				if (attributes.size() == 1) {
					map.put(attribute, value);
				}
			}
		}

		return map;
	}

	private JsonObjectBuilder createTag(Set<String> tags, String key, String value) {

		return this.createTag(tags, key, value, null);
	}

	private JsonObjectBuilder createTag(Set<String> tags, String key, String value, String type) {

		JsonObjectBuilder builder = factory.createObjectBuilder();
		String[] decomposition = key.split(":|/");

		// Keys with more than two parts after splitting on ':' or '/' are flagged as implicit
		// facets. For example, "ds6w:what/type" splits into 3 parts and is flagged, while
		// "ds6w:label" splits into 2 and is not.
		if (decomposition.length > 2) {
			builder.add("format", "ds6w_facet").add("tag", "implicit");
		}

		builder.add("name", key);

		if (type == null) {
			builder.add("type", "string");
			builder.add("value", value);
		} else {
			builder.add("type", type);

			if (type.equals("boolean")) {
				// Boolean values are emitted as JSON booleans, and only the exact text "true" in
				// any case gives true.
				builder.add("value", value.toLowerCase().equals("true"));
			} else {
				builder.add("value", value);
			}
		}

		// Recording the key here makes later mapped tags with the same name get skipped in
		// convertAttribute, so the first tag emitted for a name wins.
		tags.add(key);
		return builder;
	}

	private String getStreamUrl(String format, String idObject, String fileName) {

		// A single proxy is built so that the file URL service can resolve one stream.
		BusinessObjectProxy boProxy = new BusinessObjectProxy(idObject, format, fileName, false, false);

		// init the list used to calculate urls
		ArrayList<BusinessObjectProxy> urls = new ArrayList<BusinessObjectProxy>();
		// and add the proxy
		urls.add(boProxy);

		// Empty by default
		String[] streamURLs = {};
		String s = "";
		try {
			streamURLs = FileURL.getFileURLs(context, this.sourceURL, urls, new FileURLDefaultPolicy());
			// Only the first returned URL is used. An empty string is returned when there is none
			// or the lookup throws.
			if (streamURLs[0] != null && streamURLs[0].length() > 0) {
				s = streamURLs[0];
			}
		} catch (Exception e) {
			s = "";
			this._log.severe("Unable to get thumbnail of CAD model");
		}
		return s;
	}
}
