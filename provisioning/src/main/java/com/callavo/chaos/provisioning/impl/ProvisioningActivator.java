package com.callavo.chaos.provisioning.impl;

import com.callavo.chaos.provisioning.Provisioner;

import java.util.Arrays;
import java.util.HashSet;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.service.obr.Resource;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts provisioning when this bundle starts: the valid bundles of the bundle configuration are
 * installed and started.
 */
public class ProvisioningActivator implements BundleActivator {

  /**
   * Provisions against the packages that the system bundle exports; no other bundle is installed yet.
   *
   * @param context
   *          - the context of this bundle
   * @throws BundleException
   *           - if anything goes wrong
   */
  @Override
  public final void start(BundleContext context) throws BundleException {
    // The tracker serves a single lookup. getService returns the PackageAdmin registered at this
    // moment, or null if none is registered, and the tracker is closed before that reference is
    // used.
    ServiceTracker serviceTracker = new ServiceTracker(context, PackageAdmin.class.getName(), null);
    serviceTracker.open();
    PackageAdmin packageAdmin = (PackageAdmin) serviceTracker.getService();
    serviceTracker.close();

    // The empty set matches the start-time state, in which no other bundle is installed yet.
    Provisioner provisioner = new ProvisionerImpl(
        Arrays.asList(packageAdmin.getExportedPackages(context.getBundle(Constants.SYSTEM_BUNDLE_ID))),
        new HashSet<Resource>());
    new BundleInstaller(packageAdmin).installAndStartBundles(provisioner.getValidBundles(), context);
  }

  @Override
  public final void stop(BundleContext context) {
    // The provisioned bundles stay installed.
  }
}
