/*
 * Checks how the dependent verifier filters candidate bundles. A candidate stays when its imports
 * are met by the system package list or by another candidate, and its candidate dependencies are
 * recorded. A resource already installed under the same name lets some versions through.
 * Candidates are BundleDetails pointing at jars in a temporary folder.
 */
package com.callavo.chaos.provisioning.verify.dependent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callavo.chaos.provisioning.TestBundles;
import com.callavo.chaos.provisioning.model.BundleDetails;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;
import org.osgi.impl.bundle.obr.resource.BundleInfo;
import org.osgi.service.obr.Resource;
import org.osgi.service.packageadmin.ExportedPackage;

public class DependentVerifierTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Name and version go both to BundleDetails and to the jar headers, so the two agree. The URL
   * links the details to the written jar.
   */
  private BundleDetails candidate(String name, String version, String... headers) throws Exception {
    BundleDetails details = new BundleDetails(name, version);
    details.setUrl(TestBundles.bundle(folder.getRoot(), name, version, headers).toURI().toURL());
    return details;
  }

  @Test
  public void keepsTheBundlesWhoseImportsAreMetAndRecordsTheirDependencies() throws Exception {
    BundleDetails system = candidate("test.system", "1.0.0", "Import-Package: org.example.system");
    BundleDetails lib = candidate("test.lib", "1.0.0", "Export-Package: test.lib");
    BundleDetails app = candidate("test.app", "1.0.0", "Import-Package: test.lib");
    BundleDetails lost = candidate("test.lost", "1.0.0", "Import-Package: org.example.none");
    // getName answers org.example.system, and every other method returns version 1.0.0.
    ExportedPackage systemPackage = (ExportedPackage) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ExportedPackage.class},
        (proxy, method, args) -> "getName".equals(method.getName()) ? "org.example.system" : new Version(1, 0, 0));

    // test.lost imports a package nobody exports and is dropped, while the rest keep their order.
    // test.system is met by the exported package, and test.app by test.lib.
    assertEquals(Arrays.asList(system, lib, app), DependentVerifierFactory.getDependentVerifier().verifyDependents(
        Arrays.asList(system, lib, app, lost), Collections.singletonList(systemPackage),
        Collections.<Resource>emptySet()));
    // Only a dependency on another candidate is recorded: test.app gets test.lib, while
    // test.system, served by the exported package, gets none.
    assertEquals(Collections.singleton("test.lib"), app.getBundleDependencies());
    assertTrue(system.getBundleDependencies().isEmpty());
  }

  @Test
  public void letsABundleThroughWhenTheSameOrANewerVersionIsInstalled() throws Exception {
    File installedJar = TestBundles.bundle(folder.newFolder(), "test.lost", "2.0.0");
    // BundleInfo builds an OBR Resource from the jar, named test.lost at version 2.0.0.
    Resource installed = new BundleInfo(null, installedJar).build();
    BundleDetails same = candidate("test.lost", "2.0.0", "Import-Package: org.example.none");
    BundleDetails newer = candidate("test.lost", "3.0.0", "Import-Package: org.example.none");

    // Both candidates import an unexported package. 2.0.0, equal to the installed version, passes,
    // while 3.0.0, newer than the installed one, is dropped.
    assertEquals(Collections.singletonList(same), DependentVerifierFactory.getDependentVerifier().verifyDependents(
        Arrays.asList(same, newer), Collections.<ExportedPackage>emptyList(), Collections.singleton(installed)));
  }
}
