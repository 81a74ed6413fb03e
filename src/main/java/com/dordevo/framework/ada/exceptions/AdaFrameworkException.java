package com.dordevo.framework.ada.exceptions;

/**
 * Base of the framework's exceptions. The inner exception is kept as the cause.
 */
public class AdaFrameworkException extends Exception {
  public AdaFrameworkException(String pMessage) {
    super(pMessage);
  }

  public AdaFrameworkException(Exception pInnerException) {
    super(pInnerException);
  }

  public AdaFrameworkException(String pMessage, Exception pInnerException) {
    super(pMessage, pInnerException);
  }

  /**
   * Only for an exception built without one, since the cause can be set once.
   */
  public void setInnerException(Exception pInnerException) {
    initCause(pInnerException);
  }
}
