package com.matrixone.fcs.mcs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

/**
 * Stand-in for the PLM server's file URL service: one download URL per proxy, built from the base
 * URL and the proxy's object id, format and file name.
 */
public class FileURL {

	public static String[] getFileURLs(Context context, String baseURL, List<BusinessObjectProxy> proxies,
	        FileURLDefaultPolicy policy) {
		String[] urls = new String[proxies.size()];
		for (int i = 0; i < urls.length; i++) {
			BusinessObjectProxy proxy = proxies.get(i);
			urls[i] = baseURL + "fcs/files/" + proxy.getOID() + "/" + proxy.getFormat() + "/"
			        + URLEncoder.encode(proxy.getFileName(), StandardCharsets.UTF_8);
		}
		return urls;
	}
}
