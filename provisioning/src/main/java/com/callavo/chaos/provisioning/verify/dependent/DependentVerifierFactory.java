/*
 * Hands out dependent verifiers; each call builds a new DependentVerifierImpl, so its caches are
 * not shared between calls.
 */
package com.callavo.chaos.provisioning.verify.dependent;

import com.callavo.chaos.provisioning.verify.dependent.impl.DependentVerifierImpl;

public final class DependentVerifierFactory {

    private DependentVerifierFactory() {
        // Disable default constructor.
    }

    public static DependentVerifier getDependentVerifier() {
        return new DependentVerifierImpl();
    }

}
