package com.lanvebex.enong.foundation;

import jakarta.json.JsonObject;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import matrix.db.Context;

/**
 * Wrapper calling ENOVIA to get the active Modeler from the POV of native ENOVIA.
 * Note : UPS relies on VPM 3DSpace modeler, DEC on PLM DB Modeler (for pure PLM Business Objects).
 *
 */
public class ENOPADActiveModelerInfoWrapper {

	private static final Logger _log = Logger
			.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME = ENOPADActiveModelerInfoWrapper.class.getName();
	private static final String ENOActiveModelerInfo_CLASS_NAME = "com.matrixone.MCADIntegration.server.api.impl.ENOActiveModelerInfo";
	private static final String activeModelerInfo_METHOD_NAME = "activeModelerInfo";
	private static final String activeAuthoringLayerInfo_METHOD_NAME = "activeAuthoringLayerInfo";

	private static final String UPSModelerName = "UPS";
	/**
	 * The empty string stands for the DEC modeler, and DBMapping then reads the base definition
	 * file.
	 */
	private static final String DECModelerName = "";

	private static Class<?> _ENOActiveModelerInfoClass = null;
	/**
	 * Once set, this value is returned for the rest of the process; nothing in this class clears
	 * it.
	 */
	private static String _active_modeler = null;
	private static Set<String> _active_connectors = null;

	/**
	 * Private Constructor for singleton pattern.
	 */
	private ENOPADActiveModelerInfoWrapper() {
		init();
	}
	
	/**
	 * Load the ENOVIA active modeler class, falling back to the UPS modeler if it is missing.
	 */
	private void init() {
		
		try {

			_ENOActiveModelerInfoClass = Class
					.forName(ENOActiveModelerInfo_CLASS_NAME);
		} catch (ClassNotFoundException e) {
			// Without the ENOVIA class, UPS is cached at construction and no lookup is ever made.
			_active_modeler  = UPSModelerName;
		}
	}

	/**
	 * Get the current active modeler using ENOVIA API Fetch the active modeler
	 * from the POV of native ENOVIA
	 * 
	 * @param context
	 *            The context
	 * @return the active modeler name: UPS (3DS modeler), empty string (PLM DB modeler)
	 * @throws Exception
	 */
	public synchronized String getActiveModeler(Context context) throws Exception {
		
		// The environment variable is checked before the cache on every call. It accepts "UPS" or
		// "DEC" in any case, and any other value throws.
		String modeler_to_activate = System.getenv("ENOPAD_MODELER_TO_ACTIVATE");
		// Environment variable defined, no need to fetch anything !
		if(null!=modeler_to_activate) {
			if (modeler_to_activate.equalsIgnoreCase(UPSModelerName)) {
				return UPSModelerName;
			} else if (modeler_to_activate.equalsIgnoreCase("DEC")) {
				return DECModelerName;
			} else {
				throw new Exception("Invalid modeler name to activate");
			}
		}

		// If we already got the modeler in memory, return it
		if (null != _active_modeler) {
			return _active_modeler;
		}
		
		if (null != _ENOActiveModelerInfoClass) {
			Class<?>[] paramTypes = {Context.class};
			Object[] paramValue = {context};
			// The class needs a public no-argument constructor and
			// activeAuthoringLayerInfo(Context); reflection throws otherwise.
			Method m = _ENOActiveModelerInfoClass
					.getMethod(activeAuthoringLayerInfo_METHOD_NAME, paramTypes);
			Object oENOActiveModelerInfo = _ENOActiveModelerInfoClass
					.getConstructor().newInstance();

			JsonObject response = (JsonObject) m.invoke(
					oENOActiveModelerInfo, paramValue);

			if (null != response) {
				_log.fine("Active modeler response : " + response.toString());
				if (response.containsKey("status")) {
					String status = response.getString("status");

					if (null != status) {
						if (status.equals("success")) {
							if (response.containsKey("result")) {

								String result = response.getString("result");
								if (null != result) {
									// "VPM" maps to UPS and "DEC" to the empty name. Any other
									// result, status or missing key leaves the cache null, so the
									// next call queries again. A "failure" status caches UPS.
									if (result.equals("VPM")) {
										_active_modeler = UPSModelerName;
									} else if (result.equals("DEC")) {
										_active_modeler = DECModelerName;
									}
								}
							}
						} else if (status.equals("failure")) {

							_active_modeler = UPSModelerName;
						}
					}
				}
			}
		}

		return _active_modeler;

	}

	@Deprecated
	public synchronized Set<String> getActiveConnectors() throws Exception {
		// Fetched once from the server class, which takes no context here.
		if (null == _active_connectors && null != _ENOActiveModelerInfoClass) {
			Method m = _ENOActiveModelerInfoClass.getMethod(activeModelerInfo_METHOD_NAME);
			JsonObject response = (JsonObject) m.invoke(_ENOActiveModelerInfoClass.getConstructor().newInstance());

			if (null != response && "success".equals(response.getString("status", null))) {
				_active_connectors = new HashSet<>(DBMapping.jsonArrayToList(response.getJsonArray("result")));
			}
		}
		return _active_connectors;
	}


	// Singleton implemented through an holder 
	private static class ModelerHolder {
		
		private static final ENOPADActiveModelerInfoWrapper INSTANCE = new ENOPADActiveModelerInfoWrapper();
	
	}
	
	public static ENOPADActiveModelerInfoWrapper getInstance() {
		
		return  ModelerHolder.INSTANCE;
	
	}
	
}
