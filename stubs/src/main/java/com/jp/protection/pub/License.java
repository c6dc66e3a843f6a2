/*
 * Stand-in for License of the commercial licensing library com.jp.protection, which no registry
 * serves. It holds the called members only and can hold no licence: a new License has no
 * properties, no holder and no serial number, and nothing can give it any.
 */
package com.jp.protection.pub;

import java.util.Properties;

public class License {

	private final Properties properties = new Properties();

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public String getSerialNumber() {
		return properties.getProperty("serialNumber");
	}
}
