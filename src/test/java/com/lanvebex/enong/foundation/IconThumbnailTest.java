/*
 * Tests IconThumbnail's icon and thumbnail paths and its subtype choice. Without a context, only
 * built-in type names resolve, and Bolt and the custom type get the default icon. With the
 * hierarchy context, an icon is sought by subtype and type, then through the ancestors level by
 * level. A type with its own icon file in the host data gets it under /common/images/.
 */
package com.lanvebex.enong.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

class IconThumbnailTest {

	private static final String SMALL = "/snresources/images/icons/small/";
	private static final String CUSTOM = "MyType__0123456789abcdef0123456789ABCDEF";

	private final IconThumbnail icons = IconThumbnail.getInstance();

	/**
	 * Bolt sits two levels under VPMReference, through Fastener; Drawing Rep has
	 * XCADNonPSBaseRepReference as its parent; only the custom type has its own icon file.
	 */
	private static Context hierarchy() {
		Context context = new Context();
		context.parentTypes.put("Bolt", "Fastener");
		context.parentTypes.put("Fastener", "VPMReference");
		context.parentTypes.put("Drawing Rep", "XCADNonPSBaseRepReference");
		context.typeIcons.put(CUSTOM, "myType.png");
		return context;
	}

	@Test
	void iconsWithoutContext() {
		assertEquals(SMALL + "iconSmallPart.png", icons.getIcon("Part"));
		assertEquals("/snresources/images/icons/large/iconLargePart.png", icons.getThumbnail("Part"));
		assertEquals(SMALL + "iconSmallDefault.png", icons.getIcon("Bolt"));
		assertEquals(SMALL + "iconSmallDefault.png", icons.getIcon(CUSTOM));
	}

	@Test
	void iconsByTypeThenParentsByLevel() {
		Context context = hierarchy();
		// The 3DPart subtype has its own icon, found even though Bolt itself has none.
		assertEquals(SMALL + "iconSmall3DPart.png", icons.getIcon(context, "Bolt", "3DPart"));
		// An unknown or null subtype falls back through Fastener to VPMReference's icon.
		assertEquals(SMALL + "iconSmallVPMReference.png", icons.getIcon(context, "Bolt", "Other"));
		assertEquals(SMALL + "iconSmallVPMReference.png", icons.getIcon(context, "Bolt", null));
		// Thumbnails use the large folder and the iconLarge prefix.
		assertEquals("/snresources/images/icons/large/iconLargeVPMReference.png", icons.getThumbnail(context, "Bolt", null));
		assertEquals("/common/images/myType.png", icons.getIcon(context, CUSTOM, null));
	}

	@Test
	void subtypes() {
		Context context = hierarchy();
		assertEquals("3DPart", icons.getSubtype(context, "VPMReference", Map.of("V_usage", "3DPart")));
		assertEquals("EmbeddedComponent.3DPart",
		        icons.getSubtype(context, "Bolt", Map.of("V_usage", "3DPart", "V_IsEmbeddedComponent", "TRUE")));
		assertEquals("EmbeddedComponent", icons.getSubtype(context, "Bolt",
		        Map.of("V_IsEmbeddedComponent", "false", "Ext(XCADEmbeddedComponent/XCADEmbeddedCmp).V_IsEmbeddedComponent", true)));
		// A usage other than 3DPart gives no subtype.
		assertNull(icons.getSubtype(context, "Bolt", Map.of("V_usage", "Other")));
		// Under XCADNonPSBaseRepReference, the subtype is read from V_CADObjectType instead of
		// V_usage.
		assertEquals("Drawing", icons.getSubtype(context, "Drawing Rep", Map.of("V_CADObjectType", "Drawing")));
		// Part is not under VPMReference in this hierarchy, so its 3DPart usage gives no subtype.
		assertNull(icons.getSubtype(context, "Part", Map.of("V_usage", "3DPart")));
	}
}
