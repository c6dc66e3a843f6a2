/*
 * Drives ProvisionerImpl against bundles written into temporary install and provision folders,
 * with provision.xml as configuration and empty exported and installed lists. It checks that only
 * bundle jars are chosen, each at its highest version and with its dependency recorded. It also
 * checks that the constructor refuses null for either list.
 */
package com.callavo.chaos.provisioning.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.callavo.chaos.provisioning.TestBundles;
import com.callavo.chaos.provisioning.controller.RequestedBundles;
import com.callavo.chaos.provisioning.model.BundleDetails;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;
import org.osgi.service.obr.Resource;
import org.osgi.service.packageadmin.ExportedPackage;

public class ProvisionerImplTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void givesTheListedBundlesAtTheirHighestVersionWithTheirDependencies() throws Exception {
    File install = folder.newFolder("install");
    File provision = folder.newFolder("provision");
    TestBundles.locations(install, provision);
    // Three versions of test.lib lie across both folders. 3.0.0 must win although 2.0.0 sits in
    // the install folder and 1.0.0 is written last, so the choice follows the version alone.
    TestBundles.bundle(install, "test.lib", "2.0.0", "Export-Package: test.lib");
    File highest = TestBundles.bundle(provision, "test.lib", "3.0.0", "Export-Package: test.lib");
    TestBundles.bundle(provision, "test.lib", "1.0.0", "Export-Package: test.lib");
    TestBundles.bundle(install, "test.app", "1.0.0", "Import-Package: test.lib");
    // listed, but not in a file named .jar; and a jar that is no bundle
    TestBundles.jar(provision, "test.text.txt", "Bundle-SymbolicName: test.text");
    TestBundles.jar(install, "plain.jar");
    RequestedBundles.getInstance().setXMLLocation("/config/provision.xml");

    List<BundleDetails> valid = new ProvisionerImpl(Collections.<ExportedPackage>emptyList(),
        Collections.<Resource>emptySet()).getValidBundles();

    // Only test.app and test.lib remain, in that order. The .txt file and plain.jar, which has no
    // bundle headers, are left out.
    assertEquals(2, valid.size());
    BundleDetails app = valid.get(0);
    assertEquals("test.app", app.getSymbolicName());
    // test.lib is recorded because test.app imports the package test.lib exports.
    assertEquals(Collections.singleton("test.lib"), app.getBundleDependencies());
    BundleDetails lib = valid.get(1);
    assertEquals(new Version(3, 0, 0), lib.getVersion());
    // The URL is that of the 3.0.0 jar, so the chosen details point at the winning file.
    assertEquals(highest.toURI().toURL(), lib.getUrl());
  }

  @Test
  public void refusesNullLists() {
    // Each null argument must raise IllegalArgumentException at construction. The two tries are
    // separate so one case cannot hide the other.
    try {
      new ProvisionerImpl(null, Collections.<Resource>emptySet());
      fail("null exported packages accepted");
    } catch (IllegalArgumentException expected) {
      // refused
    }
    try {
      new ProvisionerImpl(Collections.<ExportedPackage>emptyList(), null);
      fail("null installed resources accepted");
    } catch (IllegalArgumentException expected) {
      // refused
    }
  }
}
