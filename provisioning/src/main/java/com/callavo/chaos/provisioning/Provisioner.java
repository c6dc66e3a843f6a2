package com.callavo.chaos.provisioning;

import com.callavo.chaos.provisioning.model.BundleDetails;

import java.util.List;

/**
 * This should be used to get the list of valid bundles
 */
public interface Provisioner {

  /**
   * Returns a list of valid bundles found on the specified path
   *
   * @return List of valid bundles
   */
  List<BundleDetails> getValidBundles();
}
