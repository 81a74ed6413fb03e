package com.dordevo.framework.ada;

/**
 * Base type of the objects the framework stores; validators receive the entity being checked.
 */
public class Entity {
}
