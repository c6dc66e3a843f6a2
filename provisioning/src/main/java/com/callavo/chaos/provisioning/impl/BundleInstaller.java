package com.callavo.chaos.provisioning.impl;

import com.callavo.chaos.provisioning.controller.RequestedBundles;
import com.callavo.chaos.provisioning.model.BundleDetails;
import com.callavo.chaos.provisioning.verify.signature.JarVerifierFactory;
import com.callavo.chaos.provisioning.verify.signature.exception.JarVerificationException;
import com.callavo.chaos.splash.SplashService;

import java.util.List;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.startlevel.StartLevel;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Utility class to install and start the bundles. It assumes that the {@code List} of {@link BundleDetails} passed to
 * it by the caller should always be installed and started.
 *
 */
public class BundleInstaller {

  private static final Logger LOGGER = Logger.getLogger(BundleInstaller.class);

  private static final String FRAGMENT_HOST = "Fragment-Host";

  private final transient PackageAdmin packageAdmin;

  private transient StartLevel startLevel;

  /**
   * Constructor requires a packageAdmin service.
   *
   * @param packageAdmin
   */
  public BundleInstaller(PackageAdmin packageAdmin) {
    this.packageAdmin = packageAdmin;
  }

  /**
   * Install and start the Bundles specified by the {@code requestedbundles} list.
   *
   * @param requestedbundles
   *          - the valid bundles
   * @param bundleContext
   *          - the bundle context
   * @throws BundleException
   *           - if anything goes wrong
   */
  public final void installAndStartBundles(List<BundleDetails> requestedbundles, BundleContext bundleContext)
      throws BundleException {
    // No splash service and group index 0, so progress reporting is skipped.
    installAndStartBundles(requestedbundles, bundleContext, null, 0);
  }

  /**
   * Install and start the Bundles specified by the {@code requestedbundles} list.
   *
   * @param requestedbundles
   *          - the valid bundles
   * @param bundleContext
   *          - the bundle context
   * @param splashService
   *          - Messages are sent to this object
   * @param bundleGroupIndex
   *          - the group index inside the splashService to update
   * @throws BundleException
   *           - if anything goes wrong
   */
  public final void installAndStartBundles(List<BundleDetails> requestedbundles, BundleContext bundleContext,
      SplashService splashService, int bundleGroupIndex) throws BundleException {

    for (BundleDetails bundleDetails : requestedbundles) {

      LOGGER.debug("Installing bundle " + bundleDetails.getSymbolicName() + " from: " + bundleDetails.getUrl());

      // Bundles already present by symbolic name are skipped, but still count toward splash
      // progress.
      if (!this.isInstalled(bundleDetails.getSymbolicName(), bundleContext)) {

        if (isJarSignedCorrectly(bundleDetails)) {
          startBundles(bundleDetails, bundleContext);
        }
      }

      /* Increase the installed count */
      if (splashService != null) {
        splashService.incrementLoadedModuleCount(bundleGroupIndex, 1);
      }

      /*
       * Before continuing, check if the framework is being shut down and stop provisioning if so.
       */
      if (isFrameworkShuttingDown(bundleContext)) {
        LOGGER.warn("Detected framework shutdown, aborting provisioning sequence.");
        return;
      }

    }
  }

  /**
   * confirms whether or not the jar is signed correctly
   * 
   * @param bundleDetails
   * @return A boolean value indicating whether the jar is signed
   */
  private boolean isJarSignedCorrectly(BundleDetails bundleDetails) {

    // Bundles that do not ask for certificate validation always pass.
    if (bundleDetails.isPerformCertificateValidation()) {
      try {
        JarVerifierFactory.getJarVerifier().verifyJar(bundleDetails.getUrl());
        LOGGER.debug("bundle passed certificate verification: " + bundleDetails.getSymbolicName() + " url: "
            + bundleDetails.getUrl());

        return true;
      } catch (JarVerificationException e) {
        LOGGER.error("bundle failed certificate verification: " + bundleDetails.getSymbolicName() + " url: "
            + bundleDetails.getUrl());

      }

      return false;
    }

    return true;
  }

  /**
   * Check if the framework is currently shutting down.
   *
   * @param bundleContext
   * @return true if the framework is being shut down.
   */
  private boolean isFrameworkShuttingDown(BundleContext bundleContext) {
    // Compares against the OSGi STOPPING state value of the system bundle.
    return Bundle.STOPPING == bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID).getState();
  }

  /**
   * Start a specific bundle which is not installed.
   *
   * @param bundleDetails
   *          - bundle which is to be installed and started
   * @param bundleContext
   *          - the context of the bundle in execution
   * @throws BundleException
   */
  private void startBundles(BundleDetails bundleDetails, BundleContext bundleContext) throws BundleException {

    try {
      // Dependencies are installed first so this bundle can resolve against them.
      if (bundleDetails.getBundleDependencies().size() > 0) {
        startDependentBundle(bundleDetails, bundleContext);
      }

      /* Skip installation if the framework is shutting down */
      if (!isFrameworkShuttingDown(bundleContext)) {
        Bundle bundle = bundleContext.installBundle(bundleDetails.getUrl().toExternalForm());

        // If no StartLevel service is available, the bundle keeps the framework default level.
        StartLevel startLevel = getStartLevel(bundleContext);

        if (null != startLevel) {
          startLevel.setBundleStartLevel(bundle, bundleDetails.getStartLevel());
        }

        // Fragments are never started; they are resolved into their host instead.
        if (isBundleStartRequired(bundleDetails, bundle)) {
          bundle.start();
        }

        if (isBundleRefreshRequired(bundle) && packageAdmin != null) {
          packageAdmin.resolveBundles(new Bundle[] { bundle });
        }

      }

    } catch (BundleException bundleException) {
      // Install or start failures are logged only, so the remaining bundles still get provisioned.
      LOGGER.error("Exception occured while starting the bundle " + bundleDetails.getSymbolicName(), bundleException);

    }
  }

  /**
   * Get the framework start level service
   *
   * @param bundleContext
   *          a bundleContext
   * @return a startLevel
   */
  private StartLevel getStartLevel(BundleContext bundleContext) {

    // Looked up once and cached; the tracker is closed straight after, so the cached reference
    // does not follow later service changes.
    if (null == startLevel) {
      ServiceTracker serviceTracker = new ServiceTracker(bundleContext, StartLevel.class.getName(), null);

      serviceTracker.open();
      startLevel = (StartLevel) serviceTracker.getService();
      serviceTracker.close();
    }
    return startLevel;
  }

  /**
   * Check if a bundle is a fragment and a refresh is required
   *
   * @param bundle
   * @return true if a refresh is required
   */
  private boolean isBundleRefreshRequired(Bundle bundle) {
    return isFragment(bundle);
  }

  /**
   * Check if a bundle must be started.
   *
   * @param bundleDetails
   * @param bundle
   * @return true if the bundle must be started
   */
  private boolean isBundleStartRequired(BundleDetails bundleDetails, Bundle bundle) {
    // Only freshly INSTALLED, non-fragment bundles with auto start set are started, so a bundle
    // already starting or active is left alone.
    return bundle != null && bundleDetails.isAutoStart() && isBundleInstalled(bundle) && !isBundleStarted(bundle)
        && !isFragment(bundle);
  }

  /**
   * Returns true if the bundle is installed
   *
   * @param bundle
   * @return true if the bundle is installed
   */
  private boolean isBundleInstalled(Bundle bundle) {
    return bundle.getState() == Bundle.INSTALLED;
  }

  /**
   * Returns true if the bundle is started.
   *
   * @param bundle
   * @return true if the bundle is started
   */
  private boolean isBundleStarted(Bundle bundle) {
    final int state = bundle.getState();
    return state == Bundle.STARTING || state == Bundle.ACTIVE;
  }

  /**
   * Returns true if this bundle is a fragment or not. The method to determine this is
   * whether the {@code MANIFEST} of the bundle contains the
   * {@code Fragment-Host} element.
   *
   * @param bundle
   *          - the bundle that needs to be checked
   * @return true if this {@code bundle} is a fragment
   */
  private boolean isFragment(Bundle bundle) {

    return bundle.getHeaders().get(FRAGMENT_HOST) != null;

  }

  /**
   * Start a bundle which is dependent
   *
   * @param bundleDetails
   *          - bundle which is to be installed an started which are dependent
   * @param bundleContext
   * @throws BundleException
   */
  private void startDependentBundle(BundleDetails bundleDetails, BundleContext bundleContext) throws BundleException {

    for (String symbolicName : bundleDetails.getBundleDependencies()) {

      if (!isFrameworkShuttingDown(bundleContext)) {

        // Null if the dependency is not among the requested bundles or the config fails to load;
        // such a dependency is not installed first.
        final BundleDetails requestedBundle = RequestedBundles.getInstance().getBundleForSymbolicName(symbolicName);

        // A bundle listing itself as a dependency is skipped to avoid endless recursion; recursion
        // through a longer cycle is not guarded here.
        if (!symbolicName.equals(bundleDetails.getSymbolicName()) && !this.isInstalled(symbolicName, bundleContext)
            && requestedBundle != null && isJarSignedCorrectly(requestedBundle)) {

          LOGGER.debug("Starting bundle " + symbolicName + " as bundle " + bundleDetails.getSymbolicName()
              + " is dependent on it");

          startBundles(requestedBundle, bundleContext);
        }
      }
    }

  }

  /**
   * Returns true if the bundle specified by {@code symbolicName} is already installed.
   *
   * @param symbolicName
   *          - the symbolic name of the bundle that is being checked
   * @return true if the bundle is already installed
   */
  private boolean isInstalled(String symbolicName, BundleContext bundleContext) {

    Bundle[] installedBundles = bundleContext.getBundles();

    for (Bundle bundle : installedBundles) {
      // Compared as receiver of equals, so a bundle without a symbolic name would throw here.
      if (bundle.getSymbolicName().equals(symbolicName)) {
        return true;
      }
    }

    return false;
  }

}
