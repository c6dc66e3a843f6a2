/*
 * Checks the jar signature verifier. A bundle signed under the chaos alias is accepted. An
 * unsigned jar, one signed under the other alias and a signed jar with its data entry changed each
 * make verifyJar throw JarVerificationException.
 */
package com.callavo.chaos.provisioning.verify.signature;

import static org.junit.Assert.fail;

import com.callavo.chaos.provisioning.TestBundles;
import com.callavo.chaos.provisioning.verify.signature.exception.JarVerificationException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarVerifierTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void acceptsAJarSignedWithTheProjectKey() throws Exception {
    File signed = TestBundles.bundle(folder.getRoot(), "test.signed", "1.0.0");
    TestBundles.sign(signed, "chaos");

    // No assertion: the test passes when verifyJar returns without throwing.
    JarVerifierFactory.getJarVerifier().verifyJar(signed.toURI().toURL());
  }

  @Test
  public void refusesUnsignedForeignAndAlteredJars() throws Exception {
    File unsigned = TestBundles.bundle(folder.getRoot(), "test.unsigned", "1.0.0");
    File foreign = TestBundles.bundle(folder.getRoot(), "test.foreign", "1.0.0");
    TestBundles.sign(foreign, "other");
    File signed = TestBundles.bundle(folder.getRoot(), "test.altered", "1.0.0");
    TestBundles.sign(signed, "chaos");
    // the signed jar with its data entry changed
    File altered = folder.newFile("altered.jar");
    // Every entry is copied, manifest and signature files included, so only data.txt differs from
    // what was signed and its digest no longer matches.
    try (ZipFile in = new ZipFile(signed); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(altered))) {
      for (ZipEntry entry : Collections.list(in.entries())) {
        // Each entry is rebuilt from its name alone, so sizes and checksums from the signed jar do
        // not carry over to the altered content.
        out.putNextEntry(new ZipEntry(entry.getName()));
        out.write("data.txt".equals(entry.getName()) ? "altered".getBytes(StandardCharsets.UTF_8)
            : in.getInputStream(entry).readAllBytes());
      }
    }

    for (File jar : new File[] {unsigned, foreign, altered}) {
      // Each jar is tried on its own, so the failure names the one wrongly accepted.
      try {
        JarVerifierFactory.getJarVerifier().verifyJar(jar.toURI().toURL());
        fail("accepted " + jar.getName());
      } catch (JarVerificationException expected) {
        // refused
      }
    }
  }
}
