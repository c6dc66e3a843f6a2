/*
 * Reads bundle configurations from classpath resources through RequestedBundles. The tests cover
 * the settings of each listed bundle, lookup by symbolic name, switching to another file, and
 * refusing missing or invalid files. Every test sets the XML location before reading, so none
 * relies on a location left by another test.
 */
package com.callavo.chaos.provisioning.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callavo.chaos.provisioning.ProvisionException;
import com.callavo.chaos.provisioning.model.BundleDetails;

import java.util.List;

import org.junit.Test;

public class RequestedBundlesTest {

  private final RequestedBundles requestedBundles = RequestedBundles.getInstance();

  @Test
  public void readsBundlesWithTheirSettingsAndDefaults() throws ProvisionException {
    requestedBundles.setXMLLocation("/config/core.xml");
    List<BundleDetails> bundles = requestedBundles.getRequestedBundles();

    // core.xml lists three bundles. The first sets autostart, certificate validation and start
    // level 2. test.b shows false for both flags and start level 4.
    assertEquals(3, bundles.size());
    BundleDetails first = bundles.get(0);
    assertEquals("test.a", first.getSymbolicName());
    assertTrue(first.isAutoStart());
    assertTrue(first.isPerformCertificateValidation());
    assertEquals(2, first.getStartLevel());
    BundleDetails second = bundles.get(1);
    assertEquals("test.b", second.getSymbolicName());
    assertFalse(second.isAutoStart());
    assertFalse(second.isPerformCertificateValidation());
    assertEquals(4, second.getStartLevel());
  }

  @Test
  public void findsTheLastBundleOfANameAndNullForAnUnknownName() {
    requestedBundles.setXMLLocation("/config/core.xml");

    // The first entry of core.xml has test.a with autostart true, yet the lookup gives false, so
    // it answers with a later entry of the same name.
    assertFalse(requestedBundles.getBundleForSymbolicName("test.a").isAutoStart());
    // An unknown name yields null rather than an exception.
    assertNull(requestedBundles.getBundleForSymbolicName("test.unknown"));
  }

  @Test
  public void readsTheNewFileAfterTheLocationChanges() throws ProvisionException {
    requestedBundles.setXMLLocation("/config/core.xml");
    assertEquals("test.a", requestedBundles.getRequestedBundles().get(0).getSymbolicName());

    // After the location changes, the next read reflects provision.xml, not the list read from
    // core.xml.
    requestedBundles.setXMLLocation("/config/provision.xml");
    assertEquals("test.app", requestedBundles.getRequestedBundles().get(0).getSymbolicName());
  }

  @Test
  public void refusesMissingOrInvalidConfigurations() {
    String[] locations = {"/config/none.xml", "/config/malformed.xml", "/config/no-name.xml",
        "/config/no-activation.xml", "/config/bad-start-level.xml"};
    // Each location must make getRequestedBundles throw ProvisionException. The catch sits inside
    // the loop, so an accepted file fails the test with its own name.
    for (String location : locations) {
      requestedBundles.setXMLLocation(location);
      try {
        requestedBundles.getRequestedBundles();
        fail("no ProvisionException for " + location);
      } catch (ProvisionException expected) {
        // refused
      }
    }
  }
}
