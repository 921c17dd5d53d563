/*
 * Plain stand-in of the host platform: organization functions. Organizations here have every
 * function, so an organization has the asked function when it exists in the organization
 * entity's store (or when no organization entity is shipped).
 */
package kd.bos.org.service;

import kd.bos.orm.EntityStore;

public class OrgService {

    public Boolean checkOrgFunction(Long orgId, String orgFunctionId) {
        EntityStore orgs = EntityStore.find("bos_org");
        return orgs == null || orgs.exists(orgId);
    }
}
