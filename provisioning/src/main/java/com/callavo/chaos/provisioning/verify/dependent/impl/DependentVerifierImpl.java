package com.callavo.chaos.provisioning.verify.dependent.impl;

import com.callavo.chaos.provisioning.ProvisionException;
import com.callavo.chaos.provisioning.model.BundleDetails;
import com.callavo.chaos.provisioning.verify.dependent.DependentVerifier;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.utils.filter.FilterImpl;
import org.apache.log4j.Logger;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.impl.bundle.obr.resource.BundleInfo;
import org.osgi.impl.bundle.obr.resource.CapabilityImpl;
import org.osgi.impl.bundle.obr.resource.VersionRange;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resource;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * The caches are plain HashMaps with no locking, so one instance should not be shared across
 * threads.
 */
public class DependentVerifierImpl implements DependentVerifier {

    /**
     * LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(DependentVerifierImpl.class);

    /**
     * Cache of bundle details and capabilities
     */
    private final transient Map<BundleDetails, List<Capability>> mapBundleCapabilities;

    /**
     * Cache of bundle details and associated resource
     */
    private final transient Map<BundleDetails, Resource> mapBundleResource;

    /**
     * Cache of filters.
     */
    private final transient Map<String, FilterImpl> mapFilters;

    public DependentVerifierImpl() {
        super();
        this.mapBundleCapabilities = new HashMap<>();
        this.mapBundleResource = new HashMap<>();
        this.mapFilters = new HashMap<>();
    }

    /**
     * Resolve dependencies of the list of specified resources considering the system environment
     * state and the list of installed bundles.
     *
     * @param potentialBundles        the potential bundles
     * @param systemPackages          the system packages
     * @param bundlesAlreadyInstalled the bundles already installed
     * @return list of verified resources as bundle details
     */
    public final List<BundleDetails> verifyDependents(final List<BundleDetails> potentialBundles,
                                                      final List<ExportedPackage> systemPackages,
                                                      final Set<Resource> bundlesAlreadyInstalled) {
        List<BundleDetails> verifiedBundles = new ArrayList<>();
        List<Capability> systemCapabilities = getSystemPackagesCapabilities(systemPackages);
        for (BundleDetails bundle : potentialBundles) {
            try {
                // A bundle whose URL cannot be parsed into a resource is left out of the result.
                bundle.setRequirements(getRequirements(bundle));
            } catch (ProvisionException e) {
                LOGGER.error("unable to get resource for bundle " + bundle.getSymbolicName() + " -- skipping", e);
                continue;
            }
            // Sources are tried in order: execution environment, system packages, installed
            // bundles, then the other candidates; each step runs only while requirements remain.
            if (!bundle.areAllDependenciesResolved()) {
                resolveEnvironmentDependencies(bundle);
            }
            if (!bundle.areAllDependenciesResolved()) {
                resolveDependencies(bundle, systemCapabilities);
            }
            if (!bundle.areAllDependenciesResolved()) {
                resolveUsingInstalledBundles(bundlesAlreadyInstalled, bundle);
            }
            if (!bundle.areAllDependenciesResolved()) {
                // The candidate list includes the bundle itself, so it can satisfy its own
                // requirements.
                resolveUsingAvailableBundles(potentialBundles, bundle);
            }

            if (bundle.areAllDependenciesResolved()) {
                verifiedBundles.add(bundle);
            } else {
                LOGGER.warn("Bundle " + bundle.getSymbolicName() + " had unresolved dependencies "
                        + bundle.getRequirements());
            }
        }
        return verifiedBundles;
    }

    private List<Capability> getSystemPackagesCapabilities(final List<ExportedPackage> systemPackages) {
        List<Capability> capabilities = new ArrayList<>();
        // Each exported package becomes a "package" capability whose version property is a
        // VersionRange built from the exported version.
        for (ExportedPackage exportedPackage : systemPackages) {
            CapabilityImpl capability = new CapabilityImpl("package");
            capability.addProperty("package", exportedPackage.getName());
            capability.addProperty("version", new VersionRange(exportedPackage.getVersion().toString()));
            capabilities.add(capability);
        }
        // Adds a capability for the framework bundle under the name "system.bundle" with a fixed
        // version.
        CapabilityImpl capability = new CapabilityImpl("bundle");
        capability.addProperty("symbolicname", "system.bundle");
        capability.addProperty("version", new VersionRange("3.5.1"));
        capabilities.add(capability);
        return capabilities;
    }

    private void resolveEnvironmentDependencies(final BundleDetails bundle) {
        /* ee is the execution environment requirement */
        List<Requirement> reqsToRemove = new ArrayList<>();
        for (Requirement r : bundle.getRequirements()) {
            // Execution-environment requirements are always treated as met and are dropped without
            // being checked.
            if (r.getName().equals("ee")) {
                reqsToRemove.add(r);
            }
        }
        // Removal happens in a second loop because changing the list while iterating it would
        // throw ConcurrentModificationException.
        for (Requirement r : reqsToRemove) {
            bundle.removeRequirement(r);
        }
    }

    /**
     * Resolve BundleDetails against the installed bundles.
     *
     * @param bundlesAlreadyInstalled the bundles already installed
     * @param bundle                  the bundle
     */
    private void resolveUsingInstalledBundles(final Set<Resource> bundlesAlreadyInstalled,
                                              final BundleDetails bundle) {
        for (Resource installedResource : bundlesAlreadyInstalled) {
            BundleDetails installedBundle = new BundleDetails(installedResource);
            if (!bundle.areAllDependenciesResolved()
                    && !bundle.isResolvedAgainstBundle(installedBundle)) {
                if (installedResource.getSymbolicName().equals(bundle.getSymbolicName())) {
                    LOGGER.debug("Bundle " + bundle.getSymbolicName() + " is already deployed");
                    // An installed copy with the same name and an equal or newer version satisfies
                    // everything; an older one satisfies nothing.
                    if (installedResource.getVersion().compareTo(bundle.getVersion()) < 0) {
                        LOGGER.debug("Bundle already deployed is old version");
                    } else {
                        // Clearing all potential requirements makes all of them satisfied
                        bundle.getRequirements().clear();
                    }
                } else {
                    resolveDependencies(bundle, installedResource);
                    // Recorded so later passes skip this installed resource.
                    bundle.setResolvedAgainstBundle(installedBundle);
                }
            }
        }
    }

    /**
     * Resolve BundleDetails against the available bundles.
     *
     * @param potentialBundles        the available bundle
     * @param bundle                  the bundle
     */
    private void resolveUsingAvailableBundles(final List<BundleDetails> potentialBundles, final BundleDetails bundle) {
        for (BundleDetails availableBundle : potentialBundles) {
            // skip bundles already resolved against
            if (!bundle.areAllDependenciesResolved() && !bundle.isResolvedAgainstBundle(availableBundle)) {
                try {
                    resolveDependencies(bundle, availableBundle);
                    // Not reached on failure, so a candidate whose capabilities can't be read is
                    // tried again on a later call.
                    bundle.setResolvedAgainstBundle(availableBundle);
                } catch (ProvisionException e) {
                    LOGGER.warn("could not get capabilities from bundle " + availableBundle.getSymbolicName());
                }
            }
        }
    }

    /**
     * Resolve dependencies
     *
     * @param bundle                  the bundle details
     * @param resource                the resource for resolving
     */
    private void resolveDependencies(final BundleDetails bundle, final Resource resource) {
        List<Capability> capabilities = getCapabilities(resource);
        resolveDependencies(bundle, capabilities);
    }

    /**
     * Resolve dependencies.
     *
     * @param bundle       the bundle
     * @param capabilities the capabilities
     */
    private void resolveDependencies(final BundleDetails bundle, final List<Capability> capabilities) {
        List<Requirement> matchedRequirements = getMatchedRequirements(bundle, capabilities);
        for (Requirement req : matchedRequirements) {
            bundle.removeRequirement(req);
        }
    }

    /**
     * Resolve dependencies.
     *
     * @param bundle                  the bundle
     * @param bundleForResolving      the bundle for resolving
     * @throws ProvisionException     if the capabilities of the bundle for resolving cannot be read
     */
    private void resolveDependencies(final BundleDetails bundle,
                                     final BundleDetails bundleForResolving) throws ProvisionException {
        List<Requirement> reqsToRemove = new ArrayList<>();
        List<Capability> capabilities = getCapabilities(bundleForResolving);
        for (Requirement requirement : bundle.getRequirements()) {
            FilterImpl filter = getFilter(bundle, requirement);
            // Requirements whose filter can't be parsed are never matched and so stay unresolved.
            if (filter == null) {
                continue;
            }
            for (Capability cap : capabilities) {
                Map<String, Object> props = cap.getProperties();
                // Matching is case-sensitive; one requirement may match several capabilities and
                // be added more than once, and the extra removals are harmless.
                if (filter.matchCase(props)) {
                    reqsToRemove.add(requirement);
                    // Only the name is recorded, so dependencies ignore version.
                    bundle.addBundleDependency(bundleForResolving.getSymbolicName());
                }
            }
        }
        for (Requirement requirement : reqsToRemove) {
            bundle.removeRequirement(requirement);
        }
    }

    /**
     * Gets the requirements satisfied by the capabilities; optional requirements always count as matched.
     *
     * @param bundle       the bundle
     * @param capabilities the capabilities
     * @return list of matched requirements
     */
    private List<Requirement> getMatchedRequirements(final BundleDetails bundle,
                                                     final List<Capability> capabilities) {
        List<Requirement> matchedRequirements = new ArrayList<>();
        for (Requirement requirement : bundle.getRequirements()) {
            FilterImpl filter = getFilter(bundle, requirement);
            if (filter == null) {
                continue;
            }
            for (Capability cap : capabilities) {
                // An optional requirement counts as matched whenever the capability list is
                // non-empty, whatever its filter says.
                if (!requirement.isOptional()) {
                    if (filter.matchCase(cap.getProperties())) {
                        matchedRequirements.add(requirement);
                    }
                } else {
                    matchedRequirements.add(requirement);
                }
            }
        }
        return matchedRequirements;
    }

    /**
     * Gets the filter for a requirement.
     *
     * @param bundle the bundle
     * @param requirement the requirement
     * @return filter if it can be matched
     */
    private FilterImpl getFilter(final BundleDetails bundle, final Requirement requirement) {
        String filter = requirement.getFilter();
        FilterImpl filterImpl;
        // Both good and bad filters are cached by their text; a bad one has no entry and is parsed
        // again and warned about on each use.
        if (mapFilters.containsKey(filter)) {
            filterImpl = mapFilters.get(filter);
        } else {
            filterImpl = null;
            try {
                filterImpl = FilterImpl.newInstance(filter);
                mapFilters.put(filter, filterImpl);
            } catch (InvalidSyntaxException e) {
                LOGGER.warn("Invalid requirement for bundle " + bundle.getSymbolicName() + " version " + bundle.getVersion());
            }
        }
        return filterImpl;
    }

    /***
     * Gets the capabilities.
     *
     * @param bundle
     *            the bundle details
     * @return the capabilities
     * @throws ProvisionException if the bundle cannot be converted to a resource
     */
    private List<Capability> getCapabilities(final BundleDetails bundle) throws ProvisionException {
        List<Capability> capabilities;
        // Keyed by name and version, so two bundles equal that way but with different URLs share
        // one cached capability list.
        if (mapBundleCapabilities.containsKey(bundle)) {
            capabilities = mapBundleCapabilities.get(bundle);
        } else {
            capabilities = new ArrayList<>();
            Resource resource = getResource(bundle);
            for (Capability cap : resource.getCapabilities()) {
                capabilities.add(cap);
            }
            mapBundleCapabilities.put(bundle, capabilities);
        }
        return capabilities;
    }


    /***
     * Gets the capabilities.
     *
     * @param resource the resource.
     * @return the capabilities
     */
    private List<Capability> getCapabilities(final Resource resource) {
        // Not cached, unlike the BundleDetails form, because the resource already holds its
        // capabilities.
        List<Capability> capabilities = new ArrayList<>();
        for (Capability cap : resource.getCapabilities()) {
            capabilities.add(cap);
        }
        return capabilities;
    }


    /**
     * Gets the requirements.
     *
     * @param bundle          the bundle details
     * @return the requirements
     * @throws ProvisionException if the bundle cannot be converted to a resource
     */
    private Requirement[] getRequirements(final BundleDetails bundle) throws ProvisionException {
        Resource resource = getResource(bundle);
        return resource.getRequirements();
    }

    /**
     * Gets the resource.
     *
     * @param bundle          the bundle
     * @return the resource
     * @throws ProvisionException if the bundle cannot be converted to a resource
     */
    private Resource getResource(final BundleDetails bundle) throws ProvisionException {
        Resource resource;
        if (mapBundleResource.containsKey(bundle)) {
            resource = mapBundleResource.get(bundle);
        } else {
            try {
                // Needs a file-type URL; a missing URL throws NullPointerException and non-file
                // URLs fail, and both become ProvisionException.
                BundleInfo bundleInfo = new BundleInfo(null, new File(bundle.getUrl().toURI().getPath()));
                LOGGER.debug("Got resource for " + bundle.getUrl().getPath());
                resource = bundleInfo.build();
                mapBundleResource.put(bundle, resource);
            } catch (Exception e) {
                throw new ProvisionException("Could not convert to a resource", e);
            }
        }
        return resource;
    }
}
