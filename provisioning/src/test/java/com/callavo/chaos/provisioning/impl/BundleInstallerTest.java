/*
 * Provisions once, before all tests, into an embedded framework, then checks the result from
 * several sides: start levels, which bundles become active, install order of a dependency,
 * fragment resolution, skipping of present or unsigned bundles, and the splash count. Bundles are
 * written into temporary install and provision folders, with install.xml as the configuration.
 * ProvisionerImpl picks the valid bundles and BundleInstaller installs them, reporting to a splash
 * callback. The tests only read the shared framework, which the class teardown stops.
 */
package com.callavo.chaos.provisioning.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callavo.chaos.provisioning.TestBundles;
import com.callavo.chaos.provisioning.controller.RequestedBundles;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.service.obr.Resource;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Provisions the bundles of install.xml once into a framework already at start level 4.
 */
public class BundleInstallerTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static Framework framework;

  /**
   * Sum of every count the installer passes to the splash lambda; static because the static setup
   * writes it.
   */
  private static int splashCount;

  @BeforeClass
  public static void provision() throws Exception {
    File install = folder.newFolder("install");
    File provision = folder.newFolder("provision");
    TestBundles.locations(install, provision);
    // test.app imports the package that test.lib exports from the other folder, linking bundles
    // across the two scanned folders.
    TestBundles.bundle(install, "test.app", "1.0.0", "Import-Package: test.lib");
    TestBundles.bundle(provision, "test.lib", "1.0.0", "Export-Package: test.lib");
    TestBundles.bundle(install, "test.idle", "1.0.0");
    // A fragment of test.idle, expected to end up resolved but not started.
    TestBundles.bundle(install, "test.fragment", "1.0.0", "Fragment-Host: test.idle");
    TestBundles.bundle(install, "test.present", "1.0.0");
    TestBundles.bundle(provision, "test.unsigned", "1.0.0");
    // test.extra is in a scanned folder but not listed
    TestBundles.bundle(provision, "test.orphan", "1.0.0", "Import-Package: test.extra");
    TestBundles.bundle(provision, "test.extra", "1.0.0", "Export-Package: test.extra");
    framework = TestBundles.framework(folder.newFolder("framework"));
    BundleContext context = framework.getBundleContext();
    // Version 0.9.0 of test.present is installed before provisioning, so the 1.0.0 jar in the
    // install folder meets a bundle of that name already present.
    context.installBundle("test:present",
        new FileInputStream(TestBundles.bundle(folder.newFolder(), "test.present", "0.9.0")));
    RequestedBundles.getInstance().setXMLLocation("/config/install.xml");

    // The exported and installed lists are empty, so only the scanned folders supply bundles. The
    // lambda implements SplashService's single method.
    new BundleInstaller(context.getService(context.getServiceReference(PackageAdmin.class))).installAndStartBundles(
        new ProvisionerImpl(Collections.<ExportedPackage>emptyList(), Collections.<Resource>emptySet())
            .getValidBundles(),
        context, (groupIndex, count) -> splashCount += count, 0);
  }

  @AfterClass
  public static void stopFramework() throws Exception {
    framework.stop();
    // waitForStop bounds the wait for shutdown at 10000 ms.
    framework.waitForStop(10000);
  }

  private static Bundle installed(String name) {
    return TestBundles.installed(framework, name);
  }

  @Test
  public void installsWithTheStartLevelAndStartsOnlyBundlesToActivate() {
    // test.app gets start level 3 and test.lib level 4. test.lib is active, while test.idle, also
    // installed, is left unstarted.
    assertEquals(3, installed("test.app").adapt(BundleStartLevel.class).getStartLevel());
    assertEquals(Bundle.ACTIVE, installed("test.lib").getState());
    assertEquals(4, installed("test.lib").adapt(BundleStartLevel.class).getStartLevel());
    assertNotEquals(Bundle.ACTIVE, installed("test.idle").getState());
  }

  @Test
  public void installsADependencyBeforeTheBundleThatNeedsIt() {
    // Bundle ids are given in ascending install order, so the lower id of test.lib shows it was
    // installed before test.app.
    assertTrue(installed("test.lib").getBundleId() < installed("test.app").getBundleId());
    assertEquals(Bundle.ACTIVE, installed("test.app").getState());
  }

  @Test
  public void resolvesAFragmentWithoutStartingIt() {
    assertEquals(Bundle.RESOLVED, installed("test.fragment").getState());
  }

  @Test
  public void skipsInstalledBundlesAndUnsignedBundlesThatMustBeSigned() {
    // 0.9.0 remaining shows the listed 1.0.0 jar was not installed over the present bundle.
    assertEquals(new Version(0, 9, 0), installed("test.present").getVersion());
    // test.unsigned was never signed, and it is absent from the framework.
    assertNull(installed("test.unsigned"));
  }

  @Test
  public void installsABundleWhoseDependencyIsNotListedWithoutIt() {
    // test.orphan imports test.extra, which lies in the provision folder but is not listed.
    // test.orphan is installed, and test.extra is not pulled in.
    assertNotNull(installed("test.orphan"));
    assertNull(installed("test.extra"));
  }

  @Test
  public void countsEachBundleOnTheSplash() {
    // Seven matches the eight bundles written in the setup less test.extra, the one not listed.
    assertEquals(7, splashCount);
  }
}
