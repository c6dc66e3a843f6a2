/*
 * Maps the licenses reported by a statically held PluginLicenseService onto an edition value, and
 * exposes the licensee and serial number of the current license. setPluginLicenseService must be
 * called first; until then getLicenseType returns no_edition and getSerialNumber returns null.
 * Editions are checked in a fixed priority: a non-blank licensee, then home-and-student, then
 * ultimate, then the trial plugin license.
 */
package com.callavo.chaos.licensing;

import com.jp.protection.pub.License;
import com.jp.protection.pub.plugin.PluginLicense;

public class LicenseDetails {
	private static final String TRIAL_LICENSE_KEY = "com.callavo.license.gaia.imm5trial";
	private static final String HOMESTUDENT_LICENSE_KEY = "com.callavo.license.gaia.edition.homeandstudent";
	private static final String ULTIMATE_LICENSE_KEY = "com.callavo.license.gaia.edition.ultimate";
	/**
	 * Shared by every static method here; it stays null until setPluginLicenseService is called.
	 */
	private static PluginLicenseService pluginLicenseService = null;

	public enum LicenseType {
		
		trial, basic, homestudent, ultimate, fullNetwork, no_edition;
	
	}
	public static LicenseType getLicenseType() {
		
		if (pluginLicenseService != null) {
			String licensedTo = getLicensedTo();
			// A licensee made only of spaces counts as absent, so "  " falls through to the plugin
			// license checks.
			if ((licensedTo != null) && (!("".equals(licensedTo.trim())))) {
				return LicenseType.fullNetwork;
				
			}
			else if (pluginLicenseService.getPluginLicense(HOMESTUDENT_LICENSE_KEY) != null) {
				
				return LicenseType.homestudent;
			}
			else if (pluginLicenseService.getPluginLicense(ULTIMATE_LICENSE_KEY) != null) {
				
				return LicenseType.ultimate;
			}
			else {
				// Reached only when neither edition plugin license is installed.
				PluginLicense pluginLicense = pluginLicenseService.getPluginLicense(TRIAL_LICENSE_KEY);
				if (pluginLicense != null) {
					// a trial plugin license in state 2 counts as the basic edition
					if (2 == pluginLicense.getState()) {
						return LicenseType.basic;
					}
					else {
						return LicenseType.trial;
					}

					
				}
				else {
					return LicenseType.no_edition;
				}
			}
			
		}
		else {
			return LicenseType.no_edition;
		}
		
		
	}
	
	public static void setPluginLicenseService(PluginLicenseService pluginServiceIn) {
		// Replaces any earlier service, so later calls consult the new one.
		pluginLicenseService = pluginServiceIn;
	}
	
	public static String getLicensedTo() {
		License license = pluginLicenseService.getLicense(false);
		// The null default makes this return null when the license has no licensedTo property.
		String licensedTo = license.getProperty("licensedTo",null);
		return licensedTo;
	}
	public static String getSerialNumber() {
		if (pluginLicenseService != null) {
			License license = pluginLicenseService.getLicense(false);
			if (license != null) {
				return license.getSerialNumber();
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}
}
