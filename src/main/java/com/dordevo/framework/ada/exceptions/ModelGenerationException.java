/*
 * Reports a failed data-model build for one table. The message combines the table name, its script
 * and the given message, and the original exception is kept as the inner exception.
 */
package com.dordevo.framework.ada.exceptions;

public class ModelGenerationException extends AdaFrameworkException {
  public ModelGenerationException(String pTableName, String pTableScript, String pMessage, Exception pInnerException) {
    super(String.format("Error during data model generation. Table: %s, Script: %s, Message: %s", pTableName, pTableScript, pMessage));
    this.setInnerException(pInnerException);
  }

}
