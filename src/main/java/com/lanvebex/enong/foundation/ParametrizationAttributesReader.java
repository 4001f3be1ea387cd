/*
 * Reads attribute definitions from the platform data dictionary and turns them into maps keyed by
 * each attribute's SIXW value: one for the product extension interface, one per specialized type
 * and one per custom extension. Public methods call small projection helpers, which call
 * getExtensionAttributesFromDico or getTypeAttributesFromDico. Those keep only attributes whose
 * Indexation property is TRUE, build one metadata map per attribute through
 * retrieveAttributeMapping, and let only the first attribute per key through. When
 * CUSTOM_ATTRIBUTES_ODT is set, the product extension is read instead with an MQL print command
 * whose "|"-separated output is split by splitString. All configuration is static and comes from
 * environment variables read when the class loads.
 */
package com.lanvebex.enong.foundation;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ParametrizationAttributesReader {

	private static final String odtUUID = System.getenv("ADL_ODT_UUID");
	/**
	 * The extension name depends only on whether CUSTOM_ATTRIBUTES_ODT is set; in that mode it is
	 * built by appending odtUUID, so it equals the name that getExtensionAttributesFromDico and
	 * getExtensionAttributes compare against.
	 */
	private static final String PRODUCT_EXTENSION = System.getenv("CUSTOM_ATTRIBUTES_ODT") != null ? "XP_ODTVPMReference_Ext-CBL1__" + odtUUID : "XP_VPMReference_Ext";
	/**
	 * Uses the same condition as PRODUCT_EXTENSION; nothing in this class reassigns it.
	 */
	private static boolean ODT_MODE = System.getenv("CUSTOM_ATTRIBUTES_ODT") != null;
	private static final String PACKAGE_NAME = "OtbIRPCConfiguration";
	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME = ParametrizationAttributesReader.class.getName();
	

	public static Set<String> getAdditionalAttributesWithSixW(Context context) 
	{
		return  getVMPReferenceExtensionAttributes(context).keySet();
	}

	public static Set<String> getTypeAttributesWithSixW(Context context, String typeSymb)
	{
		return  getTypeAttributes(context, typeSymb).keySet();
	}

	public static Set<String> getCustoExtensionAttributesWithSixW(Context context, String extensionSymb)
	{
		return  getCustoExtensionAttributes(context, extensionSymb).keySet();
	}

	/**
	 * Maps each key to its primitive type; in ODT mode the values come from getExtensionAttributes
	 * and are only "Date" or "String".
	 */
	public static Map<String, String> getAdditionalAttributesWithSixW_withType(Context context) {
		Map<String, String> additionalAttributesWithSixW_withType = new HashMap<>();
		Map<String, Map<String, String>> vpmRefExtAttrs = getExtensionAttributesFromDico(context, PRODUCT_EXTENSION);
		for(String sixw : vpmRefExtAttrs.keySet()) {
			additionalAttributesWithSixW_withType.put(sixw, vpmRefExtAttrs.get(sixw).get("attributeType"));
		}
		return  additionalAttributesWithSixW_withType;
	}

	private static Map<String, String> getVMPReferenceExtensionAttributes(Context context) 
	{
		_log.entering(CLASS_NAME, "getVMPReferenceExtensionAttributes");
		Map<String, String> resultList = new HashMap<>();
		Map<String, Map<String, String>> vpmRefExtAttrs = getExtensionAttributesFromDico(context, PRODUCT_EXTENSION);
		for(String sixw : vpmRefExtAttrs.keySet()) {
			resultList.put(sixw, vpmRefExtAttrs.get(sixw).get("attributeName"));
		}
		return resultList;
	}

	private static Map<String, String> getTypeAttributes(Context context, String typeSymb) 
	{
		_log.entering(CLASS_NAME, "getVMPReferenceExtensionAttributes");
		Map<String, String> resultList = new HashMap<>();
		Map<String, Map<String, String>> typeAttrs = getTypeAttributesFromDico(context, typeSymb); 
		if(typeAttrs!=null)
		{
			for(String sixw : typeAttrs.keySet()) {
				resultList.put(sixw, typeAttrs.get(sixw).get("attributeFullName"));
			}
		}
		return resultList;
	}

	private static Map<String, String> getCustoExtensionAttributes(Context context, String extensionSymb) 
	{
		_log.entering(CLASS_NAME, "getVMPReferenceExtensionAttributes");
		Map<String, String> resultList = new HashMap<>();
		Map<String, Map<String, String>> custoExtensionAttrs = getExtensionAttributesFromDico(context, extensionSymb);
		if(custoExtensionAttrs!=null)
		{
			for(String sixw : custoExtensionAttrs.keySet()) {
				resultList.put(sixw, custoExtensionAttrs.get(sixw).get("attributeFullNameWithPackage"));
			}
		}
		return resultList;
	}

	public static Map<String, Map<String, String>> getVMPReferenceExtensionAttributesMetadata(Context context) 
	{
		_log.entering(CLASS_NAME, "getVMPReferenceExtensionAttributesMetadata");
		return getExtensionAttributesFromDico(context, PRODUCT_EXTENSION);
	}

	/**
	 * Each value has the form Ext(OtbIRPCConfiguration/<extension>).<attribute name>, built from
	 * the same key set as getAdditionalAttributesWithSixW.
	 */
	public static Map<String, String> getAdditionalAttributesMappingData(Context context) 
	{
		Map<String, String> vmpRefExtAttributes = getVMPReferenceExtensionAttributes(context);
		Map<String,String> additionalAttributesMappings = new HashMap<>(); 
		for(String sixw : vmpRefExtAttributes.keySet())
			additionalAttributesMappings.put(sixw, "Ext(" + PACKAGE_NAME + "/" + PRODUCT_EXTENSION + ")." + vmpRefExtAttributes.get(sixw));

		return additionalAttributesMappings;
	}

	/**
	 * Types are merged before custom extensions, so when both define the same key the extension's
	 * value overwrites the type's value; a null set is skipped.
	 */
	public static Map<String, String> getAdditionalAttributesMappingData(Context context, Set<String> typeSymbs, Set<String> custoExtensionSymbs) 
	{
		Map<String,String> additionalAttributesMappings = new HashMap<>();
		if(typeSymbs!=null)
		{
			for(String typeSymb : typeSymbs)
			{
				Map<String, String> typeAttributes = getTypeAttributes(context, typeSymb);
				for(String sixw : typeAttributes.keySet())
					additionalAttributesMappings.put(sixw, typeAttributes.get(sixw));
			}
		}
		if(custoExtensionSymbs!=null)
		{
			for(String extension : custoExtensionSymbs)
			{
				Map<String, String> custoExtensionAttributes = getCustoExtensionAttributes(context, extension);
				for(String sixw : custoExtensionAttributes.keySet())
					additionalAttributesMappings.put(sixw, custoExtensionAttributes.get(sixw));
			}
		}
		return additionalAttributesMappings;
	}

	/**
	 * Never returns null: a missing or non-customer, non-deployment interface, an empty attribute
	 * list or a MatrixException all yield an empty map.
	 */
	private static Map<String, Map<String, String>> getExtensionAttributesFromDico(Context context, String extension) {

		_log.fine("getExtensionAttributesFromDico ext: " + extension);

		Map<String, Map<String, String>> xpVPMRefExtAttributes = null;

		// In ODT mode the product extension bypasses the dictionary and is read through MQL, where
		// values carry only a name and a type.
		if (ODT_MODE && extension.equals("XP_ODTVPMReference_Ext-CBL1__" + odtUUID)) {
			return getExtensionAttributes(context, extension);
		}
		IPLMDictionaryPublicFactory dictionaryFactory = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf dictionary = dictionaryFactory.getDictionary();
		try {
			IPLMDictionaryPublicInterfaceItf iInterface = dictionary.getInterface(context, extension);
			if (null != iInterface && (iInterface.isCustomerInterface(context) || iInterface.isDeploymentInterface(context))) {
				String packageName = iInterface.getPackageName(context);
				List<IPLMDictionaryPublicAttributeItf> attrs = iInterface.getAttributes(context, false);
				if(null != attrs && attrs.size()>0) {
					Map<String,Integer> sixwWithOccurrencesMap = new HashMap<>();
					// The stream is sequential and lazy, so each attribute is counted in map()
					// before its own filter check runs. With attributes A and B both keyed x, A
					// makes the count 1 and passes, while B makes it 2 and is dropped; toMap
					// therefore never sees a duplicate key and does not throw.
					xpVPMRefExtAttributes = attrs.stream()
							.filter(attr -> isValidAttributeForUPSApps(context, attr))
							.map(attr -> retrieveAttributeMapping(context, attr, sixwWithOccurrencesMap, packageName, extension))
							.filter(attribute -> {
								if(null == attribute) {
									return false;
								}
								Integer numberOfSixwOccurrences = sixwWithOccurrencesMap.get(attribute.get("attributeSixw"));
								if (numberOfSixwOccurrences != null && numberOfSixwOccurrences == 1) {
									return true;
								}
								return false;
							})
							.collect(Collectors.toMap(ParametrizationAttributesReader::getMapKey, Function.identity()));

					// The counting map is local and is not used once collection has finished.
					sixwWithOccurrencesMap.clear();
				}
			}
		} catch (MatrixException e) {
			_log.severe("failed to retrieve the extension : "  + extension);
			e.printStackTrace();
		}
		if(null == xpVPMRefExtAttributes) {
			xpVPMRefExtAttributes = new HashMap<>();
		}

		return xpVPMRefExtAttributes;
	}

	private static Map<String, Map<String, String>> getTypeAttributesFromDico(Context context,
			String type) {
		_log.fine("getTypeAttributesFromDico type: " + type);
		Map<String, Map<String, String>> typeAttributes = null;
		IPLMDictionaryPublicFactory dictionaryFactory = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf dictionary = dictionaryFactory.getDictionary();
		try {
			IPLMDictionaryPublicClassItf iType = dictionary.getClass(context, type);
			// Only specialization classes are read; any other class gives an empty map.
			if (null != iType && iType.isSpecialization(context)) {
				List<IPLMDictionaryPublicAttributeItf> attrs = iType.getAttributes(context, true);
				if(null != attrs && attrs.size()>0) {
					Map<String,Integer> sixwWithOccurrencesMap = new HashMap<>();
					typeAttributes = attrs.stream()
							.filter(attr -> isValidAttributeForUPSApps(context, attr))
							.map(attr -> retrieveAttributeMapping(context, attr, sixwWithOccurrencesMap, null, null))
							.filter(attribute -> {
								if(null == attribute) {
									return false;
								}
								Integer numberOfSixwOccurrences = sixwWithOccurrencesMap.get(attribute.get("attributeSixw"));
								if (numberOfSixwOccurrences != null && numberOfSixwOccurrences == 1) {
									return true;
								}
								return false;
							})
							.collect(Collectors.toMap(ParametrizationAttributesReader::getMapKey, Function.identity()));

					sixwWithOccurrencesMap.clear();
				}
			}
		} catch (MatrixException e) {
			_log.severe("failed to retrieve attributes for type : "  + type);
			e.printStackTrace();
		}
		if(null == typeAttributes) {
			typeAttributes = new HashMap<>();
		}
		return typeAttributes;
	}

	/**
	 * Accepts an attribute only when its Indexation property, trimmed and in any letter case, is
	 * TRUE; a null attribute or any exception counts as rejected.
	 */
	private static boolean isValidAttributeForUPSApps(Context context,
			IPLMDictionaryPublicAttributeItf attr) {
		try {
			if (null != attr) {
				String attrIsForUPSApps = attr.getPropertyValue(context, "Indexation");
				if (null != attrIsForUPSApps && "TRUE".equals(attrIsForUPSApps.trim().toUpperCase())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static String getMapKey(Map<String, String> attribute) {
		return attribute != null ? attribute.get("attributeSixw") : null;
	}

	/**
	 * Returns null on any exception, and the caller's filter drops that null. The occurrence count
	 * is bumped only after the dimension, unit and default value have been read, so an attribute
	 * that fails earlier is never counted.
	 */
	private static Map<String, String> retrieveAttributeMapping(Context context, IPLMDictionaryPublicAttributeItf attr, Map<String,Integer> sixwWithOccurrencesMap, String packageName, String extension) {
		Map<String, String> attribute = null;
		if(null != attr) {
			String type = null;
			String symb = null;
			String sixw = null;
			String isReadOnly = null;

			try {
				type = attr.getPrimitive(context);
				symb = attr.getFullName(context);
				String custoUserAccess = attr.getPropertyValue(context, "CustoUserAccess");
				// Only the exact value "ReadOnly" gives "true"; a missing or other value gives
				// "false".
				isReadOnly = custoUserAccess != null && custoUserAccess.equals("ReadOnly") ? "true":"false";

				sixw = attr.getPropertyValue(context, "SIXW");
				// A missing or blank SIXW property falls back to "ds6wg:" plus the full name, so
				// the key used by getMapKey is never null.
				if(null == sixw || "".equals(sixw.trim())) {
					sixw ="ds6wg:" + symb;
				}

				List<String> authorizedValues = attr.getAuthorizedValues(context);

				attribute = new HashMap<>();
				attribute.put("attributeName", attr.getName());
				attribute.put("attributeType", type);
				attribute.put("attributeFullName", symb);
				attribute.put("attributeFullNameWithPackage", "Ext(" + packageName + "/" + extension + ")." + attr.getName());
				attribute.put("isReadOnly", isReadOnly);
				attribute.put("attributeDimension",attr.getDimension(context));
				attribute.put("attributePreferredUnit", attr.getPreferredUnit(context));
				attribute.put("attributeDefaultValue", attr.getDefaultValue(context));
				if(sixwWithOccurrencesMap != null) {
					sixwWithOccurrencesMap.put(sixw,  sixwWithOccurrencesMap.get(sixw) != null ? sixwWithOccurrencesMap.get(sixw) + 1 : 1);
				}
				if(authorizedValues != null) {
					// The key is omitted when there are no authorized values; otherwise they are
					// joined with commas.
					attribute.put("attributeAuthorizedValues", String.join(",", authorizedValues));
				}
				attribute.put("attributeSixw", sixw);

			} catch (Exception e) {
				e.printStackTrace();
				attribute = null;
			}
		}
		return attribute;
	}

	/**
	 * Builds only name and type entries, unlike the dictionary path, and processes items only when
	 * the extension equals the ODT name, which is the only name its caller passes.
	 */
	private static Map<String, Map<String, String>> getExtensionAttributes(Context context, String extension) 
	{
		_log.entering(CLASS_NAME, "getExtensionAttributesList");
		Map<String, Map<String, String>> resultList = new HashMap<>();
		try {
			String cmd = "print interface $1 select attribute dump $2";
			// $1 is the interface name and $2 the dump separator, so the output is the attribute
			// names joined by "|".
			String xpLabVPMRefExtAttributes = MqlUtil.mqlCommand(context, cmd, new String[]{extension, "|"});
			if (null == xpLabVPMRefExtAttributes || "".equals(xpLabVPMRefExtAttributes)) {
				return  resultList;
			}
			String[] attributeList = splitString(xpLabVPMRefExtAttributes, "|");
			for(String attribute : attributeList) {
				if(extension.equals("XP_ODTVPMReference_Ext-CBL1__" + odtUUID)){
				Map<String, String> map = new HashMap<>();
				// The type is guessed from the name alone: any name containing "Date" is typed
				// Date and every other name String.
				if(attribute.contains("Date")){
					map.put("attributeName", attribute);
					map.put("attributeType", "Date");
				} else{
					map.put("attributeName", attribute);
					map.put("attributeType", "String");
				}
				// Every attribute is keyed with the ds6w: prefix except E_ODTXParamStrB, which
				// gets tmc6w:.
				if(!attribute.equals("E_ODTXParamStrB")){
					resultList.put("ds6w:" + attribute, map);	
				}else{
					resultList.put("tmc6w:" + attribute, map);
				}	
				}
			}
		}		
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Expects pieces to equal the token count plus one, as the two-argument overload computes, so
	 * each of the first pieces-1 cuts finds a token. For "a|b|c" and 3 it yields a, b, then the
	 * remainder c.
	 */
	private static String[] splitString(String inString, String token, int pieces) {
		if(inString == null || token == null) {
			return null;
		}
		if("".equals(inString) || "".equals(token)) {
			return null;
		}
		String in = inString;
		String[] out = new String[pieces];
		for(int i = 0; i < pieces - 1; i++) {
			int pos = in.indexOf(token);
			out[i] = in.substring(0, pos);
			in = in.substring(pos + token.length(), in.length());
		}
		out[pieces - 1] = in;
		return out;
	}

	public static String[] splitString(String inString, String token) {
		if(inString == null || token == null) {
			return new String[0];
		}
		if("".equals(inString) || "".equals(token)) {
			return new String[0];
		}
		int pos = 0;
		int pieces = 1;
		// Each hit moves pos one past the match start, and a miss makes pos 0, which ends the
		// loop. For "a|b|c" the hits at 1 and 3 give 3 pieces, and "a|" gives 2 pieces, the last
		// of them empty.
		while((pos = inString.indexOf(token, pos) + 1) > 0) {
			pieces++;
		}
		return splitString(inString, token, pieces);
	}

}
