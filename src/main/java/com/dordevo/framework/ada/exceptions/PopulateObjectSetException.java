/*
 * Signals a failure while filling an object set, passing a message, the underlying exception, or
 * both on to AdaFrameworkException.
 */
package com.dordevo.framework.ada.exceptions;

public class PopulateObjectSetException extends AdaFrameworkException {
  public PopulateObjectSetException(String pMessage) {
    super(pMessage);
  }

  public PopulateObjectSetException(Exception pInnerException) {
    super(pInnerException);
  }
  
  public PopulateObjectSetException(String pMessage, Exception pInnerException) {
    super(pMessage, pInnerException);
  }
}
