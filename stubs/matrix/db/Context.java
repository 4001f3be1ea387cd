package matrix.db;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the PLM server's session. The server can't be had here, so the context holds in
 * memory what the server would answer; the caller fills it before use.
 */
public class Context {

	/** User name to the user's full name. */
	public final Map<String, String> fullNames = new HashMap<>();
	/** Type to its parent type. */
	public final Map<String, String> parentTypes = new HashMap<>();
	/** Type to its icon file. */
	public final Map<String, String> typeIcons = new HashMap<>();
	/** The dictionary's interfaces (extensions) by name. */
	public final Map<String, IPLMDictionaryPublicInterfaceItf> interfaces = new HashMap<>();
	/** The dictionary's types by name. */
	public final Map<String, IPLMDictionaryPublicClassItf> types = new HashMap<>();
	/** The active authoring layer, "VPM" or "DEC"; null when the server has none. */
	public String authoringLayer = null;
}
