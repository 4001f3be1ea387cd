/*
 * Tests ParametrizationAttributesReader against a dictionary held in the context. That dictionary
 * has a customer extension of VPMReference with four attributes, a deployment extension, an
 * extension that is neither, and two types. An attribute counts only if its Indexation reads true,
 * whatever its case and surrounding spaces. A blank SIXW yields a ds6wg:owner.name name, and of
 * two attributes sharing a SIXW name only the earlier is kept. The tests also check the
 * SIXW-to-query-path mapping and the string splitter.
 */
package com.lanvebex.enong.foundation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;

import matrix.db.Context;

class ParametrizationAttributesReaderTest {

	/**
	 * Full names are owner.name, and every attribute is ReadOnly for custom users, which metadata
	 * reports as isReadOnly true.
	 */
	private static IPLMDictionaryPublicAttributeItf attribute(String name, String owner, String primitive,
	        String indexation, String sixw) {
		return new IPLMDictionaryPublicAttributeItf(name, owner + "." + name, primitive,
		        Map.of("Indexation", indexation, "SIXW", sixw, "CustoUserAccess", "ReadOnly"));
	}

	private static Context dictionary() {
		Context context = new Context();
		// Supplier and Vendor share ds6w:supplier, Cost has a blank SIXW with a padded, lower-case
		// Indexation, and Hidden is not indexed.
		context.interfaces.put("XP_VPMReference_Ext", new IPLMDictionaryPublicInterfaceItf("OtbIRPCConfiguration", true,
		        false, List.of(attribute("Supplier", "XP_VPMReference_Ext", "String", "TRUE", "ds6w:supplier"),
		                attribute("Cost", "XP_VPMReference_Ext", "Double", " true ", " "),
		                attribute("Hidden", "XP_VPMReference_Ext", "String", "FALSE", "ds6w:hidden"),
		                attribute("Vendor", "XP_VPMReference_Ext", "String", "TRUE", "ds6w:supplier"))));
		context.interfaces.put("MyExt", new IPLMDictionaryPublicInterfaceItf("MyPackage", false, true,
		        List.of(attribute("Color", "MyExt", "String", "TRUE", "ds6w:color"))));
		// Neither customer nor deployment; the expected mapping has no entry for its Flag.
		context.interfaces.put("SystemExt", new IPLMDictionaryPublicInterfaceItf("System", false, false,
		        List.of(attribute("Flag", "SystemExt", "String", "TRUE", "ds6w:flag"))));
		context.types.put("MyPart", new IPLMDictionaryPublicClassItf(true,
		        List.of(attribute("Mass", "MyPart", "Double", "TRUE", "ds6w:mass"))));
		// The one type that is not a specialization; the expected mapping has no entry for its
		// V_usage.
		context.types.put("VPMReference", new IPLMDictionaryPublicClassItf(false,
		        List.of(attribute("V_usage", "VPMReference", "String", "TRUE", "ds6w:usage"))));
		return context;
	}

	@Test
	void productExtensionAttributes() {
		Context context = dictionary();
		// Hidden is dropped, Vendor merges into ds6w:supplier, and Cost gets ds6wg: plus its full
		// name XP_VPMReference_Ext.Cost.
		Set<String> sixw = Set.of("ds6w:supplier", "ds6wg:XP_VPMReference_Ext.Cost");
		assertEquals(sixw, ParametrizationAttributesReader.getAdditionalAttributesWithSixW(context));
		assertEquals(Map.of("ds6w:supplier", "String", "ds6wg:XP_VPMReference_Ext.Cost", "Double"),
		        ParametrizationAttributesReader.getAdditionalAttributesWithSixW_withType(context));
		Map<String, String> supplier = ParametrizationAttributesReader.getVMPReferenceExtensionAttributesMetadata(context)
		        .get("ds6w:supplier");
		// Supplier, the earlier of the two attributes sharing the name, is the one kept.
		assertEquals("Supplier", supplier.get("attributeName"));
		assertEquals("true", supplier.get("isReadOnly"));
		// Extension attributes map to Ext(package/interface).name.
		assertEquals(Map.of("ds6w:supplier", "Ext(OtbIRPCConfiguration/XP_VPMReference_Ext).Supplier",
		        "ds6wg:XP_VPMReference_Ext.Cost", "Ext(OtbIRPCConfiguration/XP_VPMReference_Ext).Cost"),
		        ParametrizationAttributesReader.getAdditionalAttributesMappingData(context));
	}

	@Test
	void typeAndCustomExtensionAttributes() {
		Context context = dictionary();
		assertEquals(Set.of("ds6w:mass"), ParametrizationAttributesReader.getTypeAttributesWithSixW(context, "MyPart"));
		assertEquals(Set.of("ds6w:color"), ParametrizationAttributesReader.getCustoExtensionAttributesWithSixW(context, "MyExt"));
		// A type attribute maps to its plain full name MyPart.Mass, while a deployment extension
		// attribute is wrapped in Ext(...); the Unknown name is skipped.
		assertEquals(Map.of("ds6w:mass", "MyPart.Mass", "ds6w:color", "Ext(MyPackage/MyExt).Color"),
		        ParametrizationAttributesReader.getAdditionalAttributesMappingData(context, Set.of("MyPart", "VPMReference"),
		                Set.of("MyExt", "SystemExt", "Unknown")));
	}

	@Test
	void splitString() {
		// The empty piece between the two delimiters is kept.
		assertArrayEquals(new String[] { "a", "", "b" }, ParametrizationAttributesReader.splitString("a||b", "|"));
		// Empty input gives no pieces, whereas String.split would give one empty string.
		assertArrayEquals(new String[0], ParametrizationAttributesReader.splitString("", "|"));
	}
}
