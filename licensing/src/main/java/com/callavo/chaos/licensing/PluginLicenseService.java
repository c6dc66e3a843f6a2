package com.callavo.chaos.licensing;

import com.jp.protection.pub.License;
import com.jp.protection.pub.plugin.PluginLicense;

import java.awt.Component;
import java.util.List;
import java.util.Map;

/**
 * Defines the public API for a service which manages plugin licenses.
 */
public interface PluginLicenseService {

    /**
     * Checks the current license.
     * 
     * @return result of the license check
     */
    public boolean checkLicense();

    /**
     * Checks the current license.
     * 
     * @param remoteCheck
     *            whether a remote check is requested
     * @return result of the license check
     */
    public boolean checkLicense(boolean remoteCheck);

    /**
     * Returns the current license.
     * 
     * @param remoteCheck
     *            whether a remote check is requested
     * @return {@link License} object for the current license
     */
    public License getLicense(boolean remoteCheck);

    /**
     * Deactivate the product.
     * 
     * @return result code after trying to deactivate the license
     */
    public abstract int deactivateLicense(final Component parent);

    /**
     * Returns all the Plugin Licenses which are installed for this application
     * 
     * @return Map (String pluginLicenseId, PluginLicense license)
     */
    public Map<String, PluginLicense> getPluginLicenseMap();

    /**
     * Returns all the Plugin Licenses which are installed for this application
     * 
     * @return List (PluginLicense)
     */
    public List<PluginLicense> getPluginLicenseList();

    /**
     * Returns the plugin license with the given id.
     * 
     * @param pluginId
     *            id of the plugin license
     * @return PluginLicense
     */
    public PluginLicense getPluginLicense(String pluginId);

    /**
     * Called to get an update of the plugins licenses when they may have changed
     * 
     * @return true if the plugin licenses have been updated and false otherwise
     */
    public boolean updatePluginLicense();

}
