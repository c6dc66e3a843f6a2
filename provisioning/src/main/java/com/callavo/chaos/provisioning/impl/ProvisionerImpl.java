package com.callavo.chaos.provisioning.impl;

import com.callavo.chaos.provisioning.ProvisionException;
import com.callavo.chaos.provisioning.Provisioner;
import com.callavo.chaos.provisioning.controller.RequestedBundles;
import com.callavo.chaos.provisioning.model.BundleDetails;
import com.callavo.chaos.provisioning.utils.JarFileHelper;
import com.callavo.chaos.provisioning.utils.Locations;
import com.callavo.chaos.provisioning.verify.dependent.DependentVerifierFactory;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.osgi.service.obr.Resource;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * Implementation of the Provisioner interface.
 */
public class ProvisionerImpl implements Provisioner {

  private static final Logger LOGGER = Logger.getLogger(ProvisionerImpl.class);

  private static final String BUNDLE_SYMBOLICNAME = "Bundle-SymbolicName";

  private static final String BUNDLE_VERSION = "Bundle-Version";

  private static final String AT = " at: ";

  private final transient List<ExportedPackage> installedExportPackages;

  private final transient Set<Resource> installedResources;

  private transient boolean deletePhysicalJar = true;

  /**
   * Constructor for the ProvisionerImpl.
   * 
   * @param installedExportPackages
   *          - the list of exported packages from the initial install
   * @param installedResources
   *          - the list of resources the initial install
   */
  public ProvisionerImpl(List<ExportedPackage> installedExportPackages,
      Set<Resource> installedResources) {

    // Validated before assignment, so the final fields are never null.
    validateProvisionerImpl(installedExportPackages, installedResources);

    this.installedExportPackages = installedExportPackages;
    this.installedResources = installedResources;
  }

  /**
   * ensures that the requirements for creating a ProvisionerImpl are met.
   * 
   * @param installedExportPackages
   * @param installedResources
   */
  private void validateProvisionerImpl(List<ExportedPackage> installedExportPackages,
      Set<Resource> installedResources) {

    if (null == installedExportPackages) {
      throw new IllegalArgumentException("List of exported packages cannot be null");
    }

    if (null == installedResources) {
      throw new IllegalArgumentException("List of installed bundles cannot be null");
    }

  }

  /**
   * Returns a list of valid bundles details from the available jar files.
   *
   * @return a list of BundleDetails
   * @see Provisioner#getValidBundles()
   */
  @Override
  public final List<BundleDetails> getValidBundles() {

    List<BundleDetails> bundlesFromConfig = new ArrayList<BundleDetails>();

    try {
      // On failure the empty list stays, so no bundles are returned, though jars are still scanned
      // and may be deleted.
      bundlesFromConfig = RequestedBundles.getInstance().getRequestedBundles();
    } catch (ProvisionException e) {
      LOGGER.error("Error getting the symbolic names", e);
    }

    List<BundleDetails> bundlesWithJar = getAvailableBundles();

    List<BundleDetails> toRemove = new ArrayList<BundleDetails>();
    // Mismatches are collected and removed after the loop to avoid changing the list while
    // iterating it.
    for (BundleDetails configuredBundle : bundlesFromConfig) {
      BundleDetails jarDetails = getMatchingBundleJar(configuredBundle, bundlesWithJar);
      if (jarDetails != null && jarDetails.getUrl() != null) {
        /* The configuredBundle doesn't know about the actual version and the URL */
        configuredBundle.setSymbolicName(jarDetails.getSymbolicName());
        configuredBundle.setVersion(jarDetails.getVersion());
        configuredBundle.setUrl(jarDetails.getUrl());
        configuredBundle.addBundleDependency(new ArrayList<String>(jarDetails.getBundleDependencies()));
      } else if (jarDetails != null && jarDetails.getUrl() == null) {
        LOGGER.error("No valid URL for bundle: " + configuredBundle.getSymbolicName());
        toRemove.add(configuredBundle);
      } else {
        LOGGER.error("No valid physical file for bundle: " + configuredBundle.getSymbolicName());
        toRemove.add(configuredBundle);
      }
    }
    // Entries are removed from the cached list returned by RequestedBundles, so later callers see
    // the trimmed list too.
    bundlesFromConfig.removeAll(toRemove);
    return bundlesFromConfig;
  }

  /**
   * Retrieves the details of the most recent version of a bundle which has a matching symbolic name.
   * 
   * @param details
   *          - the symbolicName is used as an identifier.
   * @param bundlesWithJar
   *          - the list of the bundles with physical existence.
   * 
   * @return The details of the bundle with valid url.
   */
  private BundleDetails getMatchingBundleJar(BundleDetails details, List<BundleDetails> bundlesWithJar) {

    BundleDetails matchingBundle = null;

    for (BundleDetails bundleWithJar : bundlesWithJar) {

      // Manifest names may carry directives such as "a.b;singleton:=true"; only the part before
      // the first semicolon is compared.
      String[] symbolicNames = bundleWithJar.getSymbolicName().split(";");

      if (symbolicNames != null && symbolicNames[0].equals(details.getSymbolicName())) {

        /* The first match is taken, later matches replace it only with a higher version */
        if (matchingBundle == null || isBundleVersionHigher(matchingBundle, bundleWithJar)) {
          matchingBundle = bundleWithJar;
        }
      }
    }

    return matchingBundle;
  }

  /**
   * A method to check if the candidate bundle has a higher version to the matched bundle.
   * 
   * @param matchedBundle
   *          - The currently matched bundle.
   * @param candidateBundle
   * @return True if the candidate is higher.
   */
  private boolean isBundleVersionHigher(BundleDetails matchedBundle, BundleDetails candidateBundle) {
    // Versions compare as they are stored by BundleDetails; the candidate wins only when strictly
    // greater, so equal versions keep the first found.
    return matchedBundle.getVersion().compareTo(candidateBundle.getVersion()) < 0;
  }

  /**
   * get the available bundles from all the installation and provisioning locations.
   * 
   * @return a list of bundle details
   */
  private List<BundleDetails> getAvailableBundles() {

    List<BundleDetails> bundles = new ArrayList<BundleDetails>();
    Locations locations = Locations.getInstance();

    try {
      // Installation location is scanned before provisioning, so with equal versions the
      // installation copy is kept.
      LOGGER.debug("Loading bundles from install location" + locations.getInstallationLocation());
      bundles.addAll(getBundlesFromLocation(locations.getInstallationLocation()));
    } catch (IOException e) {
      LOGGER.error("Could not read from the installation location", e);
    }
    try {
      LOGGER.debug("Loading bundles from provisioning location" + locations.getProvisioningLocation());
      bundles.addAll(getBundlesFromLocation(locations.getProvisioningLocation()));
    } catch (IOException e) {
      LOGGER.error("Could not read from the provisioning location", e);
    }

    return verifyBundleAndDependents(bundles);
  }

  /**
   * Gets a list of bundles from the storage location.
   * 
   * @param location
   *          - The directory to check for possible valid bundle jars.
   * @return The details of those bundles, if possible.
   * @throws IOException
   */
  private List<BundleDetails> getBundlesFromLocation(String location) throws IOException {

    File runtimeDir = new File(location);
    File[] filesInDir = runtimeDir.listFiles();
    // listFiles returns null when the path is missing, not a directory, or unreadable.
    if (filesInDir == null) {
      throw new IOException("Could not list files in: " + location);
    }
    List<BundleDetails> bundleDetailsList = new ArrayList<BundleDetails>();
    for (File file : filesInDir) {
      // The extension test ignores case, so "A.JAR" is accepted too.
      if (file.isFile() && file.canRead() && file.getName().toLowerCase().endsWith(".jar")) {
        URL jarURL = file.toURI().toURL();
        BundleDetails bundleDetails;
        JarFile jarFile = JarFileHelper.getJarFile(jarURL);
        if ((jarFile != null) && (jarFile.getManifest() != null)) {
          bundleDetails = getBundleDetailsFromJarFile(jarFile);
          if (bundleDetails != null) {
            bundleDetails.setUrl(jarURL);
            LOGGER.debug("Adding Bundle: " + bundleDetails.getSymbolicName() + " url: " + bundleDetails.getUrl());
            bundleDetailsList.add(bundleDetails);
          } else {
            LOGGER.warn("Could not get details for bundle at: " + file.getPath());
          }
        } else {
          LOGGER.warn("Could not open jar file: " + file.getPath());
        }
        if (jarFile != null) {
          jarFile.close();
        }
      } else {
        LOGGER.debug("Found unreadable file: " + file.getPath());
      }
    }

    return bundleDetailsList;
  }

  /**
   * Get the symbolic name and version of an OSGi bundle from the manifest of its jar.
   * 
   * @param jarFile
   *          The jar file
   * 
   * @return The details of the OSGI bundle, or null if it has no symbolic name
   * @throws IOException
   *           Thrown if there is a problem reading the jar file.
   */
  private BundleDetails getBundleDetailsFromJarFile(JarFile jarFile) throws IOException {

    Manifest jarManifest = jarFile.getManifest();

    if (jarManifest != null) {

      String symbolicName = jarManifest.getMainAttributes().getValue(BUNDLE_SYMBOLICNAME);
      // Jars without a Bundle-SymbolicName are not OSGi bundles and are skipped.
      if (symbolicName != null && !"".equals(symbolicName)) {
        // Version may be null when the manifest has no Bundle-Version.
        String version = jarManifest.getMainAttributes().getValue(BUNDLE_VERSION);
        return new BundleDetails(symbolicName, version);
      }
    }

    return null;
  }

  /**
   * Checks the package dependencies of all the valid bundles.
   * 
   * @param bundles
   *          - the chosen versions of the valid bundles
   * @return - the bundles that passed the dependent check
   */
  private List<BundleDetails> verifyBundleAndDependents(List<BundleDetails> bundles) {
    List<BundleDetails> bundleList = new ArrayList<BundleDetails>();
    final List<BundleDetails> verifiedDependents = DependentVerifierFactory.getDependentVerifier()
        .verifyDependents(bundles,
            installedExportPackages,
            installedResources);

    for (BundleDetails bundle : verifiedDependents) {
      if (isBundleAndDependenciesValid(bundle)) {
        LOGGER.debug("Bundle " + bundle.getSymbolicName()
            + " has passed validation");
        bundleList.add(bundle);
      } else {
        LOGGER.info("Bundle " + bundle.getSymbolicName() + " has failed validation and will be removed");
        // Bundles that fail validation are deleted from disk unless setPhysicalDelete(false) was
        // called.
        removeJar(bundle);
      }
    }

    return bundleList;
  }

  /**
   * Currently accepts every bundle, so nothing is removed at this stage.
   */
  protected final boolean isBundleAndDependenciesValid(BundleDetails bundleDetails) {
    return true;
  }

  /**
   * Removes the jar from the filesystem if requested.
   * 
   * @param bundleDetails
   */
  private void removeJar(BundleDetails bundleDetails) {
    try {
      File bundle = new File(bundleDetails.getUrl().toURI());
      LOGGER.info("Removing bundle: " + bundleDetails.getSymbolicName() + AT + bundle.getPath());

      if (deletePhysicalJar && bundle.exists()) {
        if (!bundle.delete()) {
          LOGGER.error("Failed to remove the Jar file: " + bundle.getPath());
        }
      }

    } catch (URISyntaxException e) {
      LOGGER.error(e);
    }
  }

  /**
   * Pass false to log removals without deleting the jar files.
   */
  public final void setPhysicalDelete(boolean doDelete) {
    this.deletePhysicalJar = doDelete;
  }

}
