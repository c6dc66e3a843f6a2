/*
 * Calls ProvisioningActivator.start directly on the context of a fresh embedded framework and
 * checks that both bundles of provision.xml end up active. test.app, in the provision folder,
 * imports the package that test.lib exports from the install folder, so it can start only with
 * test.lib installed. The finally block stops the framework even when an assertion fails.
 */
package com.callavo.chaos.provisioning.impl;

import static org.junit.Assert.assertEquals;

import com.callavo.chaos.provisioning.TestBundles;
import com.callavo.chaos.provisioning.controller.RequestedBundles;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

public class ProvisioningActivatorTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void startInstallsAndStartsTheConfiguredBundles() throws Exception {
    File install = folder.newFolder("install");
    File provision = folder.newFolder("provision");
    TestBundles.locations(install, provision);
    TestBundles.bundle(provision, "test.app", "1.0.0", "Import-Package: test.lib");
    TestBundles.bundle(install, "test.lib", "1.0.0", "Export-Package: test.lib");
    RequestedBundles.getInstance().setXMLLocation("/config/provision.xml");
    Framework framework = TestBundles.framework(folder.newFolder("framework"));
    try {
      // start is called by hand on the framework's context, not through an installed bundle of its
      // own.
      new ProvisioningActivator().start(framework.getBundleContext());

      assertEquals(Bundle.ACTIVE, TestBundles.installed(framework, "test.app").getState());
      assertEquals(Bundle.ACTIVE, TestBundles.installed(framework, "test.lib").getState());
    } finally {
      framework.stop();
      framework.waitForStop(10000);
    }
  }
}
