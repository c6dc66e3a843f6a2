/*
 * Holds the provisioning and installation directories in one lazily created shared instance. Each
 * getter reads its system property on every call. When no path is cached yet, or the property now
 * names a different path, the getter requires the property to be set, creates the directory with
 * its parents if absent, and caches the path. Once a path is cached, a cleared property keeps the
 * old path, while a changed property switches to the new one.
 */
package com.callavo.chaos.provisioning.utils;

import java.io.File;

import org.apache.log4j.Logger;

@SuppressWarnings({ "checkstyle:finalclass" })
public final class Locations
{
    /**
     * LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(Locations.class);

    /**
     * PROP_PROVISION_LOCATION.
     */
    private static final String PROP_PROVISION_LOCATION = "com.callavo.chaos.provision.location";

    /**
     * PROP_INSTALL_LOCATION.
     */
    private static final String PROP_INSTALL_LOCATION = "com.callavo.chaos.install.location";

    /**
     * The singleton instance.
     */
    private static Locations instance;

    /**
     * provisioningLocation.
     */
    private transient String provisioningLocation = null;

    /**
     * installationLocation.
     */
    private transient String installationLocation = null;

    /**
     * Disable the default constructor. Only a factory is provided.
     */
    private Locations()
    {
    }

    /**
     * getInstance.
     *
     * @return the singleton instance.
     */
    public static Locations getInstance()
    {
        // The logger serves as the lock object, so two first callers cannot create two instances.
        synchronized (LOGGER)
        {
            if (instance == null)
            {
                instance = new Locations();
            }
        }
        return instance;
    }

    /**
     * getProvisioningLocation.
     *
     * @return the location.
     */
    public String getProvisioningLocation()
    {
        String propertyProvisioningLocation = System.getProperty(PROP_PROVISION_LOCATION);
        // Example: with /a cached and the property set to /b, this branch is taken and the
        // location moves to /b; with /a cached and the property unset, it is skipped and /a is
        // returned.
        if (provisioningLocation == null
                || (propertyProvisioningLocation != null && !provisioningLocation.equals(propertyProvisioningLocation)))
        {
            // On the first call the property must be set.
            if (propertyProvisioningLocation == null)
            {
                throw new IllegalStateException(
                        "The provisioning location " + PROP_PROVISION_LOCATION + " is not set");
            }
            File locationDir = new File(propertyProvisioningLocation);
            if (!locationDir.exists())
            {
                // mkdirs creates missing parent directories too; false means the directory could
                // not be created, unless another caller has just created it.
                if (!locationDir.mkdirs() && !locationDir.isDirectory())
                {
                    throw new IllegalStateException(
                            "Could not create the provisioning location " + propertyProvisioningLocation);
                }
            }
            LOGGER.debug("Setting provisioning location to " + propertyProvisioningLocation);
            // The path is cached only after the directory exists, so a failed creation leaves the
            // earlier value in place.
            provisioningLocation = propertyProvisioningLocation;
        }
        return provisioningLocation;
    }

    /**
     * getInstallationLocation.
     *
     * @return the location.
     */
    public String getInstallationLocation()
    {
        String propertyInstallLocation = System.getProperty(PROP_INSTALL_LOCATION);
        // The same rule as the provisioning location applies: refresh when nothing is cached or
        // the property names another path.
        if (installationLocation == null
                || (propertyInstallLocation != null && !installationLocation.equals(propertyInstallLocation)))
        {
            if (propertyInstallLocation == null)
            {
                // With nothing cached and no property set, there is no path to return.
                throw new IllegalStateException(
                        "The installation location " + PROP_INSTALL_LOCATION + " is not set");
            }
            File locationDir = new File(propertyInstallLocation);
            if (!locationDir.exists())
            {
                // This fails only when the directory is still missing after mkdirs returns false.
                if (!locationDir.mkdirs() && !locationDir.isDirectory())
                {
                    throw new IllegalStateException(
                            "Could not create the installation location " + propertyInstallLocation);
                }
            }
            LOGGER.debug("Setting installation location to " + propertyInstallLocation);
            installationLocation = propertyInstallLocation;
        }
        return installationLocation;
    }

}
