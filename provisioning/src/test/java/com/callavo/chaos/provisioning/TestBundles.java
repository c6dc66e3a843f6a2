package com.callavo.chaos.provisioning;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Builds the tests' bundle jars from a few manifest headers, signs them and starts an embedded framework.
 */
public final class TestBundles {

  private TestBundles() {
  }

  /**
   * Writes a jar with the given manifest headers ("Name: value") and one data entry.
   */
  public static File jar(File dir, String fileName, String... headers) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    for (String header : headers) {
      // Splits on the first ": " only, so a value may itself contain it. A header without it
      // throws at pair[1].
      String[] pair = header.split(": ", 2);
      manifest.getMainAttributes().putValue(pair[0], pair[1]);
    }
    File jar = new File(dir, fileName);
    // Passing the manifest to the stream writes it as the jar's manifest entry, ahead of data.txt.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
      out.putNextEntry(new JarEntry("data.txt"));
      out.write(fileName.getBytes(StandardCharsets.UTF_8));
    }
    return jar;
  }

  /**
   * Writes a bundle jar with the given symbolic name, version and further headers.
   */
  public static File bundle(File dir, String name, String version, String... headers) throws IOException {
    // Slots 0 to 2 take the bundle headers and the caller's follow from index 3. Two extra headers
    // give an array of 5.
    String[] all = new String[headers.length + 3];
    all[0] = "Bundle-ManifestVersion: 2";
    all[1] = "Bundle-SymbolicName: " + name;
    all[2] = "Bundle-Version: " + version;
    System.arraycopy(headers, 0, all, 3, headers.length);
    // For example, test.lib at 3.0.0 is written as test.lib-3.0.0.jar.
    return jar(dir, name + "-" + version + ".jar", all);
  }

  /**
   * Signs a jar with the key of the given alias in the keystore of that name (test resources).
   */
  public static void sign(File jar, String alias) throws Exception {
    // The alias also names the keystore file, looked up on the test classpath as /alias.p12.
    File keystore = new File(TestBundles.class.getResource("/" + alias + ".p12").toURI());
    // Uses the jarsigner of the running Java, which signs the jar in place.
    Process signer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jarsigner").getPath(),
        "-keystore", keystore.getPath(), "-storepass", "chaospass", jar.getPath(), alias).inheritIO().start();
    // A non-zero exit code fails the test. inheritIO sends the signer's output to the test
    // console.
    assertEquals(0, signer.waitFor());
  }

  /**
   * Points the installation and provisioning locations at the given folders.
   */
  public static void locations(File install, File provision) {
    // System properties are global to the JVM, so these locations stay set for later tests until
    // replaced.
    System.setProperty("com.callavo.chaos.install.location", install.getPath());
    System.setProperty("com.callavo.chaos.provision.location", provision.getPath());
  }

  /**
   * Starts a clean framework that is at start level 4 once started.
   */
  public static Framework framework(File storage) throws BundleException {
    Map<String, String> config = new HashMap<String, String>();
    config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
    // Clean storage on first init, so bundles from an earlier run do not survive.
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    config.put(Constants.FRAMEWORK_BEGINNING_STARTLEVEL, "4");
    Framework framework = new FrameworkFactory().newFramework(config);
    framework.start();
    return framework;
  }

  /**
   * Returns the last installed bundle of that symbolic name, or null.
   */
  public static Bundle installed(Framework framework, String name) {
    Bundle found = null;
    // The loop never stops early, so with several bundles of one name the last one returned by
    // getBundles wins.
    for (Bundle bundle : framework.getBundleContext().getBundles()) {
      if (name.equals(bundle.getSymbolicName())) {
        found = bundle;
      }
    }
    return found;
  }
}
