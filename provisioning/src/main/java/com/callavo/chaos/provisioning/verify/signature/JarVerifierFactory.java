package com.callavo.chaos.provisioning.verify.signature;

import com.callavo.chaos.provisioning.verify.signature.impl.CertificateJarVerifier;

/**
 * Use this factory to get the jar verifier for this system.
 * 
 */
public final class JarVerifierFactory {

    private JarVerifierFactory() {
        // Not instantiable
    }

    /**
     * Return a jar verifier.
     * 
     * @return a verifier for this system
     */
    public static IJarVerifier getJarVerifier() {
        // A new verifier is built on each call; callers hold no shared state, and every
        // verification rereads the properties and certificate.
        return new CertificateJarVerifier();
    }

}
