/*
 * Common read-only view of an item that has an id, a name and an owning organization.
 */
package net.dorrilin.rowland.model;

import net.dorrilin.common.model.Organization;

public interface BasicInfo {
    int getId();
    String getName();
    Organization getOrganization();
}
