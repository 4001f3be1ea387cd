/*
 * Tests DBMapping, reached through getInstance. Without a context it reads the base definition;
 * with one, the modeler reported for the context's authoring layer selects a definition that
 * merges an include. The lookups checked are intents and their properties, each property's tags,
 * column mappings, tags dispatched to a property, attributes per tag and tags per attribute, and
 * tag types. One test repeats a lookup while another thread keeps calling getInstance.
 */
package com.lanvebex.enong.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.matrixone.MCADIntegration.server.api.impl.ENOActiveModelerInfo;

import matrix.db.Context;

class DBMappingTest {

	@Test
	void readsBaseDefinitionWithoutContext() {
		DBMapping mapping = DBMapping.getInstance(null);
		assertTrue(mapping.isValid("search"));
		// identity is a property of search, not an intent itself.
		assertFalse(mapping.isValid("identity"));
		assertEquals(List.of("identity", "lifecycle", "visual"), mapping.getProperties("search"));
		assertEquals(List.of("thumbnail_2d", "thumbnail_3d", "cgr"), mapping.getTags("visual"));
		// columns is a mapping, not a property, so it has no tags.
		assertNull(mapping.getTags("columns"));
		// identity and visual give 8 tags together; visual has 3, so identity has 5.
		assertEquals(8, mapping.getTags(List.of("identity", "visual")).size());
		// Unknown names and the columns mapping add nothing: still 8.
		assertEquals(8, mapping.getTags(List.of("identity", "columns", "unknown", "visual")).size());
		assertEquals(Map.of("ds6w:label", "Title", "ds6w:responsible", "Owner"), mapping.getMapping("columns"));
		// Only tags belonging to identity are kept, in input order; ds6w:created is dropped.
		assertEquals(List.of("ds6w:label", "ds6w:what/type"),
		        mapping.dispatchTags(List.of("ds6w:label", "ds6w:created", "ds6w:what/type"), "identity"));
		assertEquals(List.of("attribute[Title]", "name"), mapping.getAttributesFromTag(null, "ds6w:label"));
		assertEquals("date", mapping.getType("ds6w:created"));
		// A tag without a declared type gives null.
		assertNull(mapping.getType("ds6w:responsible"));
		assertEquals(Set.of("ds6w:responsible"), mapping.getTagsFromAttribute(null, "search", "owner"));
		assertEquals(List.of("a", "b"), DBMapping.jsonArrayToList(DBMapping.listToJsonArray(List.of("a", "b"))));
	}

	@Test
	void lookupsWaitForAReloadInAnotherThread() throws Exception {
		DBMapping mapping = DBMapping.getInstance(null);
		// Keeps calling getInstance while the main thread repeats the same lookup.
		Thread reloader = new Thread(() -> {
			for (int i = 0; i < 2000; i++) {
				DBMapping.getInstance(null);
			}
		});
		reloader.start();
		Set<String> tags = Set.of("ds6w:responsible");
		// The loop stops when the other thread ends, or early if an answer ever differs; the
		// assertion after the join reports that case.
		while (reloader.isAlive() && Set.of("ds6w:responsible").equals(tags)) {
			tags = mapping.getTagsFromAttribute(null, "search", "owner");
		}
		reloader.join();
		assertEquals(Set.of("ds6w:responsible"), tags);
	}

	@Test
	void tagsFromAttributeTryTheViewFirst() {
		DBMapping mapping = DBMapping.getInstance(null);
		String matrix = "attribute[LPAbstractInstance.V_matrix_1]";
		// With the VPMInstance view, the matrix attribute maps to matrixtxt; without a view it
		// maps to nothing.
		assertEquals(Set.of("matrixtxt"), mapping.getTagsFromAttribute("VPMInstance", "search", matrix));
		assertNull(mapping.getTagsFromAttribute(null, "search", matrix));
		// owner is still found for the view, so the view does not hide the general entries.
		assertEquals(Set.of("ds6w:responsible"), mapping.getTagsFromAttribute("VPMInstance", "search", "owner"));
	}

	@Test
	void serverModelerChoosesDefinitionMergingIncludes() throws Exception {
		Context context = new Context();
		context.authoringLayer = "VPM";
		// The VPM layer, as the modeler service reports it, is expected to select the UPS modeler.
		assertEquals("UPS", ENOPADActiveModelerInfoWrapper.getInstance().getActiveModeler(context));
		DBMapping mapping = DBMapping.getInstance(context);
		assertEquals(List.of("attribute[PLMEntity.V_Name]", "name"), mapping.getAttributesFromTag(null, "ds6w:label"));
		// Intents and properties come from the include, but the main file's own entries win.
		assertEquals(List.of("identity", "lifecycle", "visual"), mapping.getProperties("search"));
		// The main file's column title Name replaces the base Title.
		assertEquals("Name", mapping.getMapping("columns").get("ds6w:label"));
	}

	@Test
	void activeConnectorsComeFromServer() throws Exception {
		// activeConnectors is a static set, so what is added here stays for the rest of the JVM.
		ENOActiveModelerInfo.activeConnectors.addAll(List.of("SolidWorks", "Inventor"));
		assertEquals(Set.of("SolidWorks", "Inventor"), ENOPADActiveModelerInfoWrapper.getInstance().getActiveConnectors());
	}
}
