package com.callavo.chaos.provisioning.verify.dependent;

import com.callavo.chaos.provisioning.model.BundleDetails;

import java.util.List;
import java.util.Set;

import org.osgi.service.obr.Resource;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * Filters candidate bundles down to the ones whose every requirement can be met.
 */
public interface DependentVerifier {

    /**
     * Resolve dependencies.
     *
     * @param potentialBundles the potential bundles
     * @param systemPackages the system packages
     * @param bundlesAlreadyInstalled the bundles already installed
     * @return the bundles whose dependencies could all be resolved
     */
    List<BundleDetails> verifyDependents(List<BundleDetails> potentialBundles, List<ExportedPackage> systemPackages, Set<Resource> bundlesAlreadyInstalled);

}
