/*
 * Stand-in for PluginLicense of the commercial licensing library com.jp.protection, which no
 * registry serves. Only the licence library issues plugin licences; this stand-in issues none.
 */
package com.jp.protection.pub.plugin;

public interface PluginLicense {

	int getState();
}
