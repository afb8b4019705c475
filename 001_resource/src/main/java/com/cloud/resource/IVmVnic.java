/*
 * Declares vnic search, add, modify, delete, policy setting and retrieval over raw Maps, plus an
 * info lookup by VM id.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVmVnic {

    Map<String, Object> searchVnics(Map params);

    Map<String, Object> addVnic(Map params);

    Map<String, String> modifyVnic(Map params);

    Map<String, String> deleteVnic(Map params);

    Map<String, String> setpolicyVnic(Map params);

    Map<String, Object> getVnics(Map params);

    Map<String, Object> getVnicsNoCurrentSecuritygroup(Map params);

    /**
     * Takes the VM id string directly instead of a parameter map.
     */
    Map<String, Object> searchVnicInfo(String vmId);
}
