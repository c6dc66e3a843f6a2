package com.callavo.chaos.provisioning.verify.signature;

import com.callavo.chaos.provisioning.verify.signature.exception.JarVerificationException;

import java.net.URL;

/**
 * This interface is used to describe the methods for a class that 
 * verifies a jar's signatures.
 * 
 *
 */
public interface IJarVerifier {

    /**
     * Verify the signature of a jar.
     * 
     * @param jar the location of a jar to check
     * @throws JarVerificationException if the signatures cannot be verified
     */
    void verifyJar(URL jar) throws JarVerificationException;
}
