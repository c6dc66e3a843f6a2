package com.callavo.chaos.provisioning.verify.signature.exception;

/**
 * This exception is used when a jar cannot be verifier.
 * 
 *
 */
public class JarVerificationException extends Exception {

    private static final long serialVersionUID = 6369672844369057587L;

    /**
     * This is the constructor for this exception which takes a descriptive string message.
     * 
     * @param message is a string describing this exception
     */
    public JarVerificationException(String message) {
        super(message);
    }

    /**
     * This is the constructor for this exception which takes a message string and
     * an original cause exception. 
     * 
     * @param message is a string describing this exception
     * @param exception is an original cause exception or null if none
     */
    public JarVerificationException(String message,
            Throwable exception) {
        // Keeps the cause so the underlying SecurityException or I/O failure stays in the stack
        // trace; the message alone often repeats only its text.
        super(message, exception);
    }

}
