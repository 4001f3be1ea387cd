/*
 * Checks the two paths that read environment variables. With the modeler variable set, the VPM
 * layer yields an empty modeler and the base definition (Title, not the Name that DBMappingTest
 * expects). Also, an extension whose name ends in the UUID from the environment is read through
 * the MQL print-interface command on the context's interfaces.
 */
package com.lanvebex.enong.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;

import matrix.db.Context;

/**
 * Runs with ENOPAD_MODELER_TO_ACTIVATE=DEC, CUSTOM_ATTRIBUTES_ODT and ADL_ODT_UUID set (see pom.xml).
 */
class EnvironmentTest {

	@Test
	void modelerFromEnvironmentChoosesBaseDefinition() throws Exception {
		Context context = new Context();
		context.authoringLayer = "VPM";
		// DBMappingTest gets UPS from the same VPM layer; here the variable yields an empty
		// modeler instead.
		assertEquals("", ENOPADActiveModelerInfoWrapper.getInstance().getActiveModeler(context));
		assertEquals("Title", DBMapping.getInstance(context).getMapping("columns").get("ds6w:label"));
	}

	@Test
	void odtExtensionReadThroughMql() {
		String extension = "XP_ODTVPMReference_Ext-CBL1__" + System.getenv("ADL_ODT_UUID");
		Context context = new Context();
		context.interfaces.put(extension, new IPLMDictionaryPublicInterfaceItf("ODT", true, false,
		        List.of(new IPLMDictionaryPublicAttributeItf("E_ODTXDateA", null, null, Map.of()),
		                new IPLMDictionaryPublicAttributeItf("E_ODTXParamStrB", null, null, Map.of()))));
		// The date attribute is expected under the ds6w: prefix with type Date, the string
		// parameter under tmc6w: with type String.
		assertEquals(Map.of("ds6w:E_ODTXDateA", "Date", "tmc6w:E_ODTXParamStrB", "String"),
		        ParametrizationAttributesReader.getAdditionalAttributesWithSixW_withType(context));
		// The expected path names the package OtbIRPCConfiguration, not ODT, the package the
		// interface was registered with.
		assertEquals("Ext(OtbIRPCConfiguration/" + extension + ").E_ODTXParamStrB",
		        ParametrizationAttributesReader.getAdditionalAttributesMappingData(context).get("tmc6w:E_ODTXParamStrB"));
	}
}
