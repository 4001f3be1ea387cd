package com.lanvebex.enong.foundation;

import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.apps.framework.ui.UIUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import matrix.db.Context;


/**
 * Process-wide mapping from type keywords to icon paths, read once from
 * x3DSpaceResources.properties.
 */
public class IconThumbnail {

	private static final Logger _log = Logger
            .getLogger("com.lanvebex.enopad.services");

	/*
	 * Profiling helper property name.
	 */
	public static String PROFILING_ICONTHUMBNAIL_GETICON = "IconThumbnail:getIcon";
	public static String PROFILING_ICONTHUMBNAIL_GETSUBTYPE = "IconThumbnail:getSubtype";
	
	/**
	 * Read once at class load. Any value, even empty, turns it on.
	 */
	public static boolean ACTIVATE_3DPART_ICON=System.getenv("ACTIVATE_3DPART_ICON")!=null;


    public static final String RSC_SMALL_ICONS_LOCATION_PATH = "/snresources/images/icons/small/";
    public static final String RSC_LARGE_ICONS_LOCATION_PATH = "/snresources/images/icons/large/";

    private static String RSC_DEFAULT_ICONS_LOCATION_PATH = "/common/images/";

    private static final String RSC_ICON_PROPERTY_FILENAME = "x3DSpaceResources.properties";
    private static final String TYPE_VPMREFERENCE="VPMReference";
    private static final String TYPE_XCADNONPSBASEREPREFERENCE="XCADNonPSBaseRepReference";
    private static final String ATTR_V_USAGE = "V_usage";
    private static final String ATTR_V_ISEMBEDDEDCOMPONENT = "V_IsEmbeddedComponent";
    private static final String ATTR_V_ISEMBEDDEDCOMPONENT_FULL = "Ext(XCADEmbeddedComponent/XCADEmbeddedCmp)."+ATTR_V_ISEMBEDDEDCOMPONENT;
    private static final String ATTR_V_CADOBJECTTYPE = "V_CADObjectType";

	private final Map<String, String> smallTable = new HashMap<String, String>();
    private final Map<String, String> largeTable = new HashMap<String, String>();

    private String smallDefault;
    private String largeDefault;

	private static class IconThumbnailHolder {

		private static final IconThumbnail INSTANCE = new IconThumbnail();

	}

	public static IconThumbnail getInstance() {

		return IconThumbnailHolder.INSTANCE;
	}

    /**
     * initialize the property file in memory once.
     *      - loading the simple values
     */
    protected IconThumbnail() {
    	_log.entering(getClass().getName(), "");
        Properties configProps = new Properties();
        String key;
        String value;

        ClassLoader cl = this.getClass().getClassLoader();
        // On IOException or a missing file the tables stay empty and both defaults stay null.
        try (InputStream in = cl.getResourceAsStream(RSC_ICON_PROPERTY_FILENAME)) {

            if (in == null) {
                throw new FileNotFoundException(RSC_ICON_PROPERTY_FILENAME);
            }
            configProps.load(in);
        } catch (IOException ex) {
        	_log.severe("Error unable to read icons file: " + ex.getMessage());
            return;
        }

        for (Entry<Object, Object> entry : configProps.entrySet()) {
            key = (String) entry.getKey();
            value = (String) entry.getValue();
            //TODO: error msg if bad property key

            // check for the initial portion of the key to put the icon to the corresponding list
            if (key != null) {
                // The default keys are checked first because they share the table prefixes and
                // would otherwise land in the tables under "defaultType".
                if ("x3DSpaceResources.smallIcon.defaultType".equals(key)) {
                    smallDefault = RSC_SMALL_ICONS_LOCATION_PATH + value;
                } else if ("x3DSpaceResources.largeIcon.defaultType".equals(key)) {
                    largeDefault = RSC_LARGE_ICONS_LOCATION_PATH + value;
                } else if (key.startsWith("x3DSpaceResources.smallIcon.")) {
                    // Drops 33 characters: the 28-character prefix plus five more. For example,
                    // "x3DSpaceResources.smallIcon.abcdeFoo" is stored under "Foo", and keys
                    // shorter than 33 characters throw.
                    smallTable.put(key.substring(33), RSC_SMALL_ICONS_LOCATION_PATH + value);
                } else if (key.startsWith("x3DSpaceResources.largeIcon.")) {
                    largeTable.put(key.substring(33), RSC_LARGE_ICONS_LOCATION_PATH + value);
                }
            }
        }
 
        _log.exiting(getClass().getName(), "");
    }
    
    /**
     * Return the image defined for the keyword, looking at its type and its parent types.
     *
     * @param keyword
     * @return the image path, or the default image if none is defined
     */
    private static String getImage(Context context, String keyword, String type, Map<String, String> theTable, String defaultImage, String imageSize) {
        // A keyword ending in "__" plus 32 hex digits, e.g. "X__0123456789abcdef0123456789abcdef",
        // is first asked of the type icon property. A non-empty answer is returned under
        // /common/images/; otherwise the table lookup follows.
        if (keyword.contains("__")) {
        	boolean matchesRegex = Pattern.matches("[\\da-fA-F]{32}", keyword.substring(keyword.lastIndexOf("__")+2)); 
        	if(matchesRegex) {
            	String iconName = UINavigatorUtil.getTypeIconProperty(context, keyword,imageSize);
            	try {
                    if (UIUtil.isNotNullAndNotEmpty(iconName))
                        return RSC_DEFAULT_ICONS_LOCATION_PATH + iconName;
            	}catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
 
        // The search path is the keyword itself, then its parent hierarchies by integer level
        // 0..size-1; missing levels are skipped.
        List<String> listSearchPath = new ArrayList<>();
        
        listSearchPath.add(keyword);

        // Without a context only the keyword itself is looked up.
        if (context != null) {
			Map<?, ?> parents = ENONavUtils.getAllParents(context, Arrays.asList(keyword),
					ENONavUtils.ElementType.BUSINESSOBJECT);
			Map<Integer, List<String>> parentsByKeyword = (Map<Integer, List<String>>) parents.get(keyword);
			
			if (parentsByKeyword != null && !parentsByKeyword.isEmpty()) {
				for (int i = 0; i < parentsByKeyword.size(); i++) {
					List<String> listOfTypesHierarchies = parentsByKeyword.get(i);
					if (listOfTypesHierarchies != null) {
						listSearchPath.addAll(listOfTypesHierarchies);
					}
				}
			}
        }

        // For each path item, "item[lowercased type]" and then "item[type]" are tried before any
        // plain key. So a parent's type-specific icon beats the keyword's own plain icon.
        if(type!=null)
        	for (String keywordItem : listSearchPath) {
        		// Whitespace is removed before matching, so "My Type" matches the key "MyType".
        		keywordItem=keywordItem.replaceAll("\\s",  "");
        		String typeS=type.toLowerCase();
        		if (theTable.containsKey(keywordItem+"["+typeS+"]")) {
        			return theTable.get(keywordItem+"["+typeS+"]");
        		}
        		if (theTable.containsKey(keywordItem+"["+type+"]")) {
        			return theTable.get(keywordItem+"["+type+"]");
        		}
        	}
        
        for (String keywordItem : listSearchPath) {
        	keywordItem=keywordItem.replaceAll("\\s",  "");
        	if(theTable.containsKey(keywordItem)) {
            	return theTable.get(keywordItem);
        	}
        }

        // This is null when the properties file had no defaultType entry.
        return defaultImage;
    }

    /*
     * getIcon returns the icon image path for the provided keyword
     * Images may be stored under snresources/images/icons/small/
     * @param keyword: keyword for which the icon image is returned
     * @return: icon image path for the provided keyword
     */
    public String getIcon(String keyword)
    {
        return getImage(null,keyword, null, this.smallTable, this.smallDefault, "small");
    }

    /*
     * getIcon returns the icon image path for the provided keyword
     * Images may be stored under snresources/images/icons/small/
     * @param keyword: keyword for which the icon image is returned
     * @return: icon image path for the provided keyword
     */
    public String getIcon(Context context, String keyword, String type)
    {
        return getImage(context, keyword, type, this.smallTable, this.smallDefault, "small");
    }

    /*
     * getThumbnail returns the icon image path for the provided keyword
     * Images will be stored under snresources/images/icons/large/
     * @param keyword: keyword for which the icon image is returned
     * @return: icon image path for the provided keyword
     */
    public String getThumbnail(String keyword)
    {
        return getImage(null, keyword, null, this.largeTable, this.largeDefault, "large");
    }

    /*
     * getThumbnail returns the icon image path for the provided keyword
     * Images will be stored under snresources/images/icons/large/
     * @param keyword: keyword for which the icon image is returned
     * @return: icon image path for the provided keyword
     */
    public String getThumbnail(Context context, String keyword, String type)
    {
        return getImage(context, keyword, type, this.largeTable, this.largeDefault, "large");
    }
    
	/**
	 * The parent type is the type itself when it is VPMReference or XCADNonPSBaseRepReference;
	 * otherwise it is the first hierarchy level containing one of them, with VPMReference checked
	 * first. Returns "3DPart", "EmbeddedComponent", "EmbeddedComponent.3DPart", the
	 * V_CADObjectType string, or null. type must not be null.
	 */
	public String getSubtype(Context context, String type, Map<String, Object> attrMap) {
        String subtype = null;
        String parentType = null;
        if(type.equals(TYPE_VPMREFERENCE) ||type.equals(TYPE_XCADNONPSBASEREPREFERENCE) ) {
        	parentType = type;
        } else {
    		Map<?, ?> parents = ENONavUtils.getAllParents(context, Arrays.asList(type),
    				ENONavUtils.ElementType.BUSINESSOBJECT);
    		Map<Integer, List<String>> parentsBag = (Map<Integer, List<String>>) parents.get(type);
    		if (parentsBag != null && !parentsBag.isEmpty()) {
    			OUTER_LOOP:
    			for(int i=0; i<parentsBag.size();i++) {	
					List<String> listOfTypesHierarchies =  parentsBag.get(i);
					if(listOfTypesHierarchies!=null){
						if(listOfTypesHierarchies.contains(TYPE_VPMREFERENCE)) {
							parentType = TYPE_VPMREFERENCE;
	    	    			break OUTER_LOOP;
	    				}
						if(listOfTypesHierarchies.contains(TYPE_XCADNONPSBASEREPREFERENCE)) {
							parentType = TYPE_XCADNONPSBASEREPREFERENCE;
	    	    			break OUTER_LOOP;
	    				}
					}
    			}
    		}
        }
        
        if(parentType!=null) {
        	switch(parentType) {
        	case TYPE_VPMREFERENCE:
        		//VPMReference
        		if(attrMap.containsKey(ATTR_V_USAGE)) {
        			// Get the value of the usage
        			Object v_usage = attrMap.get(ATTR_V_USAGE);
        			if (v_usage != null && v_usage.equals("3DPart")) {
        				subtype = "3DPart";
        			}
        		}
        		if(attrMap.containsKey(ATTR_V_ISEMBEDDEDCOMPONENT) || attrMap.containsKey(ATTR_V_ISEMBEDDEDCOMPONENT_FULL)) {
        			// The extension-qualified name wins over the short name. A Boolean is used
        			// as-is and a String is parsed by Boolean.valueOf, so only "true" in any case
        			// counts.
        			Object obj_isEmbeddedCmp = (attrMap.containsKey(ATTR_V_ISEMBEDDEDCOMPONENT_FULL))?attrMap.get(ATTR_V_ISEMBEDDEDCOMPONENT_FULL):attrMap.get(ATTR_V_ISEMBEDDEDCOMPONENT);
        			Boolean isEmbeddedCmp=false;
        			if(obj_isEmbeddedCmp!=null && obj_isEmbeddedCmp instanceof Boolean) {
        				isEmbeddedCmp = (Boolean) obj_isEmbeddedCmp;
        			} else if(obj_isEmbeddedCmp!=null && obj_isEmbeddedCmp instanceof String) {
        				isEmbeddedCmp = Boolean.valueOf((String)obj_isEmbeddedCmp);
        			}
        			if(isEmbeddedCmp) {
	        			if(subtype!=null && subtype.equals("3DPart")) {
	        				subtype = "EmbeddedComponent.3DPart";
	        			} else {
	        				subtype = "EmbeddedComponent";
	        			}
        			}
        		}
        		
        	    break;
        	case TYPE_XCADNONPSBASEREPREFERENCE:
        		if(attrMap.containsKey(ATTR_V_CADOBJECTTYPE)) {
        			Object cadObjectType = attrMap.get(ATTR_V_CADOBJECTTYPE);
        			// Only String values are taken; other types leave the subtype null.
        			if(cadObjectType!=null && cadObjectType instanceof String) {
        				subtype = (String) cadObjectType;
        			}
        		} 
        		break;
        	default:
        		//Unknown parent
        		break;
            }
        }
        
		return subtype;
    }

}
