package com.callavo.chaos.provisioning;

/**
 * If there is a problem provisioning a bundle then this should be thrown
 */
public class ProvisionException extends Exception {

  /**
   * Serialized form has no fields of its own beyond Exception, so the version stays fixed at 1.
   */
  private static final long serialVersionUID = 1L;

  public ProvisionException(Throwable e) {
    super(e);
  }

  public ProvisionException(String message, Throwable e) {
    super(message, e);
  }

  public ProvisionException(String message) {
    super(message);
  }

}
