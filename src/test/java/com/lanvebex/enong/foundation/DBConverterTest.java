/*
 * Tests DBConverter's conversion of one object's values into a JSON object whose attributes array
 * holds one tag per name, and its static convertTag, which maps a tag value back to attributes.
 * Each test gets a fresh context (VPM layer, one known user) and a fresh converter with a base
 * source URL, so cached names and the root type never carry over between tests. The helpers index
 * the tags by name, failing on a duplicate, and read a tag's string value.
 */
package com.lanvebex.enong.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.enong.foundation.DBConverter.ObjectType;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;

class DBConverterTest {

	/**
	 * Ends with a slash, because the expected file URLs append fcs/files/... directly.
	 */
	private static final String URL = "http://localhost/space/";

	private Context context;
	private DBConverter converter;

	@BeforeEach
	void setUp() {
		context = new Context();
		context.authoringLayer = "VPM";
		context.fullNames.put("jdoe", "John Doe");
		converter = new DBConverter(context);
		converter.setSourceURL(URL);
	}

	/** The converted tags by name; a name met twice fails. */
	private static Map<String, JsonObject> tags(JsonObjectBuilder result) {
		Map<String, JsonObject> tags = new HashMap<>();
		for (JsonObject tag : result.build().getJsonArray("attributes").getValuesAs(JsonObject.class)) {
			// Map.put returns the earlier tag of that name, so any duplicate fails here.
			assertNull(tags.put(tag.getString("name"), tag), "tag twice: " + tag);
		}
		return tags;
	}

	private static String value(Map<String, JsonObject> tags, String name) {
		// A missing tag gives null from the map and so a NullPointerException, which fails the
		// test as surely as a wrong value.
		return tags.get(name).getString("value");
	}

	private Map<String, JsonObject> convert(Map<String, String> data) {
		// A null default did and the search intent, as most tests here need.
		return tags(converter.convert(null, "search", ObjectType.BO, data));
	}

	/**
	 * Each of the four input forms (a plain map, a JsonObject, a BusinessObjectWithSelect and a
	 * SimpleMap) must give the same tags.
	 */
	@Test
	void convertsEachInputFormToTags() {
		// The string TRUE of reserved is expected back as a JSON boolean, not a string.
		Map<String, String> data = Map.of("type", "Part", "physicalid", "P1", "attribute[PLMEntity.V_Name]", "Bracket",
		        "reserved", "TRUE");
		// Json.createObjectBuilder takes a Map<String, Object>, which a Map<String, String> is
		// not, hence the raw cast.
		JsonObject json = Json.createObjectBuilder((Map) data).build();
		DBConverter.SimpleMap simpleMap = new DBConverter.SimpleMap() {
			public Set<String> keySet() {
				return data.keySet();
			}

			public String get(String key) {
				return data.get(key);
			}
		};
		for (JsonObjectBuilder result : new JsonObjectBuilder[] { converter.convert(null, "search", ObjectType.BO, data),
		        converter.convert(null, "search", ObjectType.BO, json, false),
		        converter.convert(null, "search", ObjectType.BO, new BusinessObjectWithSelect(data)),
		        converter.convert(null, "search", ObjectType.BO, simpleMap) }) {
			Map<String, JsonObject> tags = tags(result);
			assertEquals("P1", value(tags, "did"));
			assertEquals("P1", value(tags, "ds6w:identifier"));
			assertEquals("Bracket", value(tags, "ds6w:label"));
			assertEquals("Part", value(tags, "ds6w:what/type"));
			// Only the type tag carries the implicit marker; the label has no tag key at all.
			assertEquals("implicit", tags.get("ds6w:what/type").getString("tag"));
			assertFalse(tags.get("ds6w:label").containsKey("tag"));
			assertEquals(true, tags.get("ds6w:reserved").getBoolean("value"));
		}
		// The root type is taken from the first input and kept.
		converter.setRootType("Other");
		assertEquals("Part", converter.getRootType());
	}

	/**
	 * The did tag prefers the input's own did, then the default passed in, then physicalid;
	 * resourceid skips the input's did.
	 */
	@Test
	void didComesFromInputThenDefaultThenPhysicalId() {
		// A mutable copy, so did can be removed for the second and third calls.
		Map<String, String> data = new HashMap<>(Map.of("type", "Part", "physicalid", "P1", "did", "D1"));
		Map<String, JsonObject> tags = tags(converter.convert("DEF", "search", ObjectType.BO, data));
		assertEquals("D1", value(tags, "did"));
		// With did D1 given, resourceid still falls back to physicalid P1 rather than taking D1.
		assertEquals("P1", value(tags, "resourceid"));
		data.remove("did");
		tags = tags(converter.convert("DEF", "search", ObjectType.BO, data));
		assertEquals("DEF", value(tags, "did"));
		assertEquals("DEF", value(tags, "resourceid"));
		tags = tags(converter.convert(null, "search", ObjectType.BO, data));
		assertEquals("P1", value(tags, "did"));
		assertEquals("P1", value(tags, "resourceid"));
	}

	@Test
	void labelTakesFirstNonEmptyAttributeOnce() {
		// V_Name is empty, so the label moves on to name; the tags helper would fail had both
		// produced a label.
		Map<String, JsonObject> tags = convert(Map.of("type", "Part", "attribute[PLMEntity.V_Name]", "", "name", "prd-1"));
		assertEquals("prd-1", value(tags, "ds6w:label"));
	}

	@Test
	void responsibleIsFullNameCachedPerConverter() {
		// The unknown locker ghost makes the full-name lookup fail.
		Map<String, JsonObject> tags = convert(Map.of("type", "Part", "owner", "jdoe", "locker", "ghost"));
		assertEquals("John Doe", value(tags, "ds6w:responsible"));
		// A failed lookup gives an empty name.
		assertEquals("", value(tags, "ds6w:reservedBy"));
		// With the host names gone, the same converter still answers John Doe, so the name must
		// come from its own cache; setUp's new converter keeps tests from sharing it.
		context.fullNames.clear();
		assertEquals("John Doe", value(convert(Map.of("type", "Part", "owner", "jdoe")), "ds6w:responsible"));
	}

	@Test
	void datesAreConvertedOrKept() {
		// originated parses and becomes ds6w:created, an ISO instant ending in Z with type date;
		// modified does not parse and passes through unchanged.
		Map<String, JsonObject> tags = convert(
		        Map.of("type", "Part", "originated", "2026/12/01@08:30:05:GMT", "modified", "yesterday"));
		assertEquals("2026-12-01T08:30:05Z", value(tags, "ds6w:created"));
		assertEquals("date", tags.get("ds6w:created").getString("type"));
		assertEquals("yesterday", value(tags, "ds6w:modified"));
	}

	@Test
	void matrixFromSpatialLocation() {
		Map<String, JsonObject> tags = convert(
		        Map.of("type", "Part", "attribute[Spatial Location]", "1,2,3,0,4,5,6,0,7,8,9,0,10,11,12,1"));
		// The 4x4 value has its fourth column dropped: the 0s at positions 4, 8 and 12 and the
		// final 1 go, leaving twelve values.
		assertEquals("1,2,3,4,5,6,7,8,9,10,11,12", value(tags, "matrixtxt"));
		// Fewer than sixteen values give an empty matrixtxt, not an error.
		tags = convert(Map.of("type", "Part", "attribute[Spatial Location]", "1,2,3"));
		assertEquals("", value(tags, "matrixtxt"));
	}

	@Test
	void matrixFromInstanceMatrixValues() {
		Map<String, String> data = new HashMap<>(Map.of("type", "VPMInstance"));
		for (int i = 1; i <= 12; i++) {
			// The first nine values are 1 to 9; the last three, the translation, are 0.5.
			data.put("attribute[LPAbstractInstance.V_matrix_" + i + "]", i <= 9 ? String.valueOf(i) : "0.5");
		}
		// The translation is scaled by 1000 and printed as a double: 0.5 becomes 500.0, while the
		// first nine stay as given.
		assertEquals("1,2,3,4,5,6,7,8,9,500.0,500.0,500.0", value(convert(data), "matrixtxt"));
		// The first input of this converter was a VPMInstance, so that is the root type.
		assertEquals("VPMInstance", converter.getRootType());
	}

	@Test
	void streamsFromFileFormats() {
		JsonObject object = Json.createObjectBuilder().add("type", "Part").add("physicalid", "P1")
		        .add("format[THUMBNAIL].file.name", "p.jpg").add("format[CGR].file.name", "p.cgr").build();
		// With the flag true, the CGR file gives both the cgr and thumbnail_3d tags; each URL is
		// base + fcs/files/ + physicalid/format/file name.
		Map<String, JsonObject> tags = tags(converter.convert(null, "search", ObjectType.BO, object, true));
		assertEquals(URL + "fcs/files/P1/THUMBNAIL/p.jpg", value(tags, "thumbnail_2d"));
		assertEquals(URL + "fcs/files/P1/CGR/p.cgr", value(tags, "cgr"));
		assertEquals(URL + "fcs/files/P1/CGR/p.cgr", value(tags, "thumbnail_3d"));
		// With the flag false, only the 2D thumbnail remains.
		tags = tags(converter.convert(null, "search", ObjectType.BO, object, false));
		assertEquals(URL + "fcs/files/P1/THUMBNAIL/p.jpg", value(tags, "thumbnail_2d"));
		assertFalse(tags.containsKey("cgr") || tags.containsKey("thumbnail_3d"));
	}

	@Test
	void streamsFromStreamDescriptors() {
		// Each colon-separated triple names a format, a quoted name and an extension; the file
		// name becomes physicalid_ + quoted name + . + format.
		JsonObject object = Json.createObjectBuilder().add("type", "Part").add("physicalid", "P1")
		        .add("attribute[StreamDescriptors]", "(CGR,'',cgr):(CGR,'DefaultNavRep',cgr):(JPG,'',jpeg)").build();
		Map<String, JsonObject> tags = tags(converter.convert(null, "search", ObjectType.BO, object, true));
		// The quotes are URL-encoded as %27: the unnamed CGR gives cgr, the DefaultNavRep one
		// gives thumbnail_3d, and the JPG gives thumbnail_2d.
		assertEquals(URL + "fcs/files/P1/CGR/P1_%27%27.CGR", value(tags, "cgr"));
		assertEquals(URL + "fcs/files/P1/CGR/P1_%27DefaultNavRep%27.CGR", value(tags, "thumbnail_3d"));
		assertEquals(URL + "fcs/files/P1/JPG/P1_%27%27.JPG", value(tags, "thumbnail_2d"));
	}

	@Test
	void typeIconUrl() {
		// The icon path comes after the base URL, using the small icon of the type.
		assertEquals(URL + "/snresources/images/icons/small/iconSmallPart.png",
		        value(convert(Map.of("type", "Part")), "type_icon_url"));
	}

	@Test
	void convertTagToAttributes() {
		// The reverse mapping copies the raw user name, with no full-name lookup.
		assertEquals(Map.of("owner", "jdoe"), DBConverter.convertTag(context, "Part", "ds6w:responsible", "jdoe"));
		// Two attributes are mapped to the label: nothing is copied.
		assertEquals(Map.of(), DBConverter.convertTag(context, "Part", "ds6w:label", "x"));
		// Twelve values are widened back to sixteen, with 0 after each row of three and a final 1.
		assertEquals(Map.of("attribute[Spatial Location]", "1,2,3,0,4,5,6,0,7,8,9,0,10,11,12,1"),
		        DBConverter.convertTag(context, "Part", "matrixtxt", "1,2,3,4,5,6,7,8,9,10,11,12"));
		// For a VPMInstance, each value goes to its own V_matrix attribute, and the translation is
		// divided by 1000: 500 becomes 0.5.
		Map<String, String> matrix = DBConverter.convertTag(context, "VPMInstance", "matrixtxt",
		        "1,2,3,4,5,6,7,8,9,500,500,500");
		assertEquals(12, matrix.size());
		assertEquals("9", matrix.get("attribute[LPAbstractInstance.V_matrix_9]"));
		assertEquals("0.5", matrix.get("attribute[LPAbstractInstance.V_matrix_12]"));
		// Sixteen values are taken as their twelve.
		assertEquals(matrix, DBConverter.convertTag(context, "VPMInstance", "matrixtxt",
		        "1,2,3,0,4,5,6,0,7,8,9,0,500,500,500,1"));
	}
}
