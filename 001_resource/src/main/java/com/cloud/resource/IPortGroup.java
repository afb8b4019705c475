/*
 * Declares port group search, add, modify and delete, plus a lookup of VMs by port group, all
 * taking raw Maps; modify and delete return string-only maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface IPortGroup {

    Map searchPortGroups(Map params);

    Map<String, Object> addPortGroup(Map params);

    Map<String, String> modifyPortGroup(Map params);

    Map<String, String> deletePortGroup(Map params);

    Map<String, Object> searchVmsByPortgroup(Map params);

}
