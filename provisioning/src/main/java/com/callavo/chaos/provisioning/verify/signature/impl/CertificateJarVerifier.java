package com.callavo.chaos.provisioning.verify.signature.impl;

import com.callavo.chaos.provisioning.utils.JarFileHelper;
import com.callavo.chaos.provisioning.verify.signature.IJarVerifier;
import com.callavo.chaos.provisioning.verify.signature.exception.JarVerificationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * This verifies a jar file using a certificate.
 * 
 */
public class CertificateJarVerifier implements IJarVerifier {

    private static final String CONFIG_PATH_CERT_PROP = "configuration/certificate.properties";
    private static final String PROP_CERT_LOCATION = "certificate.location";
    private static final String MSG_CERTIFICATE = "Certificate at ";
    private static final String MSG_INVALID = " is invalid";

    private static final Logger LOGGER = Logger.getLogger(CertificateJarVerifier.class);

    /**
     * {@inheritDoc}
     */
    public final void verifyJar(URL jar) throws JarVerificationException {
        try {
            String certPath = getCertificatePath();
            Certificate cert = getCertificate(certPath);
            // Entries must be read fully before their certificates are asked for, since
            // JarEntry.getCertificates only reports signers after the entry's bytes have been read
            // to the end.
            List<JarEntry> jarContents = getSignedJarContents(JarFileHelper.getJarFile(jar));
            verifyEntriesSignedWithCert(jarContents.listIterator(), cert);
        } catch (SecurityException e) {
            // Every check below signals failure with an unchecked SecurityException; this is the
            // single place it becomes the checked exception callers handle.
            throw new JarVerificationException(e.getMessage(), e);
        }
    }

    /**
     * Look up from the properties file where the certificate file is.
     * 
     * @return a path to a certificate file
     */
    protected final String getCertificatePath() {
        Properties certificateProps = getProperties(CONFIG_PATH_CERT_PROP);
        // Returns null when the key is absent, which then trips the assertion in getCertificate
        // only when assertions are enabled.
        return certificateProps.getProperty(PROP_CERT_LOCATION);
    }

    /**
     * Read the certificate properties information from the given path.
     * 
     * @param propertiesPath path to certificate properties
     * @return properties from the path
     */
    private Properties getProperties(String propertiesPath) {
        InputStream in = null;
        Properties props = new Properties();
        try {
            in = getClass().getResourceAsStream(propertiesPath);
            // A missing resource gives a null stream here, so load fails and is reported as
            // unreadable properties rather than a missing file.
            props.load(in);
        } catch (InvalidPropertiesFormatException e) {
            throw new SecurityException("The system properties are not in a valid format", e);
        } catch (IOException e) {
            throw new SecurityException("The system properties could not be read", e);
        } finally {
            // Runs on success and failure alike, so the stream is closed even when load throws.
            closeInputStream(in);
        }
        return props;
    }

    /**
     * Look up the certificate from the given path and check that the public key is valid.
     * 
     * @param location the path to the certificate
     * @return the certificate from the path
     * @throws SecurityException if the certificate is not valid or cannot be verified
     */
    protected final Certificate getCertificate(String location) {
        assert location != null : "Certificate location is null";
        Certificate cert = getX509Certificate(location);
        checkPublicKeyIsValid(location, cert);
        return cert;
    }

    private Certificate getX509Certificate(String location) {
        CertificateFactory certFact = null;
        Certificate result = null;
        InputStream certificateStream = null;
        try {
            certFact = CertificateFactory.getInstance("X.509");
            certificateStream = getClass().getResourceAsStream(location);
            // A missing certificate resource makes the stream null; the factory then throws, which
            // surfaces as "not valid" rather than the "not found" check below.
            result = certFact.generateCertificate(certificateStream);
        } catch (CertificateException e) {
            throw new SecurityException(MSG_CERTIFICATE + location + " is not valid", e);

        } finally {
            closeInputStream(certificateStream);
        }
        if (result == null) {
            throw new SecurityException(MSG_CERTIFICATE + location + " not found");
        }
        return result;
    }

    private void checkPublicKeyIsValid(String location, Certificate cert) {
        PublicKey key = cert.getPublicKey();
        try {
            // Verifying the certificate with its own key only succeeds for a self-signed
            // certificate, so any other trusted certificate is rejected here.
            cert.verify(key);
        } catch (Exception e) {
            throw new SecurityException(MSG_CERTIFICATE + location + MSG_INVALID, e);
        }
    }

    /**
     * Check that the jar file is signed and return all of its non-directory entries,
     * reading each one fully.
     * 
     * @param jar is a jar file for which to look up the entries
     * @return a list of jar entries
     * @throws SecurityException if the signatures cannot be verified
     */
    protected final List<JarEntry> getSignedJarContents(JarFile jar) {
        assert jar != null : "Jar file is null";
        checkJarIsSigned(jar);
        return getJarEntries(jar);
    }

    private void checkJarIsSigned(JarFile jar) {
        Manifest manifest = null;
        try {
            manifest = jar.getManifest();
        } catch (IOException e) {
            throw new SecurityException("The jar is not signed", e);
        }
        // A jar with no manifest cannot carry signatures, so it is rejected before any entry is
        // read.
        if (manifest == null) {
            throw new SecurityException("The jar is not signed");
        }
    }

    private List<JarEntry> getJarEntries(JarFile jar) {
        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> entries = jar.entries();
        List<JarEntry> jarEntries = new ArrayList<JarEntry>();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                // One buffer is shared across all entries because the bytes are discarded; only
                // the full read matters.
                readJarEntry(jar, buffer, entry);
                jarEntries.add(entry);
            }
        }
        return jarEntries;
    }

    private void readJarEntry(JarFile jar, byte[] buffer, JarEntry entry) {
        InputStream is = null;
        try {
            is = jar.getInputStream(entry);
            int count = 0;
            // Reads until end of stream; the jar's verifying stream checks the digest at the end
            // and throws SecurityException on a mismatch, which passes straight up.
            while (count != -1) {
                count = is.read(buffer, 0, buffer.length);
            }
        } catch (IOException e) {
            throw new SecurityException("Not all of the contents could be verified", e);
        } finally {
            closeInputStream(is);
        }
    }

    /**
     * Verify that the jar entries are signed with the given certificate.
     * 
     * @param iterator is a iterator over the entries of a jar file to check
     * @param trustedCert is the certificate for the trusted signer
     * @throws SecurityException if the signatures cannot be verified
     */
    private void verifyEntriesSignedWithCert(ListIterator<JarEntry> iterator,
            Certificate trustedCert) {
        while (iterator.hasNext()) {
            JarEntry entry = iterator.next();
            Certificate[] certChainArray = entry.getCertificates();
            // Unsigned entries are allowed only for the signature files themselves, which are
            // never signed.
            if (certChainArray == null || certChainArray.length == 0) {
                if (!isSignatureRelated(entry.getName())) {
                    throw new SecurityException("Unsigned files");
                }
                continue;
            }
            checkCertChainArrayForValidCert(certChainArray, trustedCert);
        }
    }

    private boolean isSignatureRelated(String name) {
        // Fixed locale so upper-casing does not vary with the default locale, for example the
        // Turkish dotted i.
        String upper = name.toUpperCase(Locale.ENGLISH);
        if (!upper.startsWith("META-INF/")) {
            return false;
        }
        String file = upper.substring("META-INF/".length());
        // Only files directly under META-INF count; "META-INF/x/A.SF" is treated as ordinary
        // content.
        if (file.indexOf('/') != -1) {
            return false;
        }
        return file.equals("MANIFEST.MF") || file.endsWith(".SF") || file.endsWith(".DSA")
                || file.endsWith(".RSA") || file.endsWith(".EC") || file.startsWith("SIG-");
    }

    /**
     * Iterate through the array of separate signing certificates, since there may be multiple signers.
     * 
     * @param certChainArray An array of certificates
     * @param trustedCert The certificate of the trusted signer
     */
    protected final void checkCertChainArrayForValidCert(Certificate[] certChainArray,
            Certificate trustedCert) {
        boolean isSignedByTrustedCert = false;
        int start = 0;
        List<X509Certificate> singleChain = getACertificateChain(certChainArray, start);
        while (singleChain != null && !isSignedByTrustedCert) {
            X509Certificate first = singleChain.get(0);
            // Only the first certificate of each chain, the signer's own, is compared, so a jar
            // signed by a different key issued under the trusted certificate is refused.
            if (first.equals(trustedCert)) {
                isSignedByTrustedCert = true;
            } else {
                // Go over to the next single chain and check that
                start += singleChain.size();
                singleChain = getACertificateChain(certChainArray, start);
            }
        }
        if (!isSignedByTrustedCert) {
            throw new SecurityException("The file is not signed with a vaild certificate.");
        }
    }

    /**
     * Returns a certificate chain from the array of all certificates.
     * 
     * @param certChain An array of certificates
     * @param startIndex Where the search should start
     * @return The first occurring certificate chain in the list
     */
    protected final List<X509Certificate> getACertificateChain(Certificate[] certChain,
            int startIndex) {
        // An index past the end means every chain has been examined, signalled by null.
        if (startIndex > certChain.length - 1) {
            return null;
        }
        int endIndex = 0;
        // A chain continues while each certificate's issuer equals the next one's subject; the
        // first mismatch closes it, so endIndex is its last certificate.
        for (endIndex = startIndex; endIndex < certChain.length - 1; endIndex++) {
            X509Certificate cert = (X509Certificate) certChain[endIndex + 1];
            Principal subjectDN = cert.getSubjectDN();

            cert = (X509Certificate) certChain[endIndex];
            Principal issuerDN = cert.getIssuerDN();

            if (!subjectDN.equals(issuerDN)) {
                break;
            }
        }

        // For start 2 breaking at endIndex 4 this gives 3 certificates, indices 2 to 4.
        int length = endIndex - startIndex + 1;
        List<X509Certificate> chainList = new ArrayList<X509Certificate>(length);
        for (int j = 0; j < length; j++) {
            chainList.add((X509Certificate) certChain[startIndex + j]);
        }
        return chainList;
    }

    private void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                // A close failure is only logged so it cannot hide the outcome of the verification
                // itself.
                LOGGER.warn("Could not close input stream", e);
            }
        }
    }

}
