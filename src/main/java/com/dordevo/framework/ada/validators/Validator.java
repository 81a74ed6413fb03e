/*
 * Base for field validators: Validate receives the entity, the reflected field, its annotation and
 * the value, and returns a Boolean.
 */
package com.dordevo.framework.ada.validators;

import com.dordevo.framework.ada.Entity;

import java.lang.reflect.Field;

public abstract class Validator {
  public Boolean Validate(Entity pEntity, Field pField, Object pAnnotation, Object pValue) {
    return null;
  }
}
