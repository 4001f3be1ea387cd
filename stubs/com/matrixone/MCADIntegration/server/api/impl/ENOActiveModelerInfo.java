package com.matrixone.MCADIntegration.server.api.impl;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

import matrix.db.Context;

/**
 * Stand-in for the PLM server's active modeler service, loaded by name. It answers from host data:
 * the context's authoring layer, and the active connectors a caller sets here.
 */
public class ENOActiveModelerInfo {

	/** The connectors the server reports as active. */
	public static final Set<String> activeConnectors = new LinkedHashSet<>();

	public JsonObject activeAuthoringLayerInfo(Context context) {
		if (context.authoringLayer == null) {
			return Json.createObjectBuilder().add("status", "failure").build();
		}
		return Json.createObjectBuilder().add("status", "success").add("result", context.authoringLayer).build();
	}

	public JsonObject activeModelerInfo() {
		return Json.createObjectBuilder().add("status", "success")
		        .add("result", Json.createArrayBuilder(activeConnectors)).build();
	}
}
