/*
 * Fills a context with host data (authoring layer, one user's full name, a parent type and one
 * customer extension whose Supplier attribute is indexed as ds6w:supplier). It then converts one
 * object's selectable values to tags and prints them, along with a matrix tag mapped back, a type
 * icon and the extension attribute mapping. All host data goes in first, since the converter and
 * every static call take this context.
 */
import com.lanvebex.enong.foundation.DBConverter;
import com.lanvebex.enong.foundation.IconThumbnail;
import com.lanvebex.enong.foundation.ParametrizationAttributesReader;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Calls the library as the web service does, on a context stand-in filled with a little host data.
 */
public class Example {

	public static void main(String[] args) {
		Context context = new Context();
		context.authoringLayer = "VPM";
		// Lets the owner jdoe resolve to a full name for the responsible tag.
		context.fullNames.put("jdoe", "John Doe");
		context.parentTypes.put("MyPart", "VPMReference");
		context.interfaces.put("XP_VPMReference_Ext", new IPLMDictionaryPublicInterfaceItf("OtbIRPCConfiguration",
		        true, false, List.of(new IPLMDictionaryPublicAttributeItf("Supplier", "XP_VPMReference_Ext.Supplier",
		                "String", Map.of("Indexation", "TRUE", "SIXW", "ds6w:supplier")))));

		Map<String, String> object = new LinkedHashMap<>();
		object.put("type", "MyPart");
		object.put("physicalid", "0A1B2C3D");
		object.put("attribute[PLMEntity.V_Name]", "Bracket");
		object.put("owner", "jdoe");
		object.put("originated", "2026/12/01@08:30:00:GMT");
		// Sixteen values, four by four; the converter tests drop every fourth, so this gives the
		// twelve matrixtxt values 1,0,0,0,1,0,0,0,1,10,20,30 that the reverse call below is
		// handed.
		object.put("attribute[Spatial Location]", "1,0,0,0,0,1,0,0,0,0,1,0,10,20,30,1");
		object.put("format[THUMBNAIL].file.name", "bracket.jpg");

		DBConverter converter = new DBConverter(context);
		// The tests build file URLs by appending fcs/files/... straight to this base, so it keeps
		// its trailing slash.
		converter.setSourceURL("http://localhost:8080/space/");
		System.out.println("Tags: " + converter.convert(null, "search", DBConverter.ObjectType.BO, object).build());
		System.out.println("Tag back: " + DBConverter.convertTag(context, "MyPart", "matrixtxt", "1,0,0,0,1,0,0,0,1,10,20,30"));
		System.out.println("Icon: " + IconThumbnail.getInstance().getIcon(context, "MyPart", "3DPart"));
		// Following the reader test, Supplier should map ds6w:supplier to
		// Ext(OtbIRPCConfiguration/XP_VPMReference_Ext).Supplier.
		System.out.println("Attribute mapping: " + ParametrizationAttributesReader.getAdditionalAttributesMappingData(context));
	}
}
