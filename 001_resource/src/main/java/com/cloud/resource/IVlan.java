/*
 * Declares vlan search, add, modify, delete and batch delete over raw Maps; all but search return
 * string-only maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVlan {

    Map searchVlans(Map params);

    Map<String, String> addVlan(Map params);

    Map<String, String> modifyVlan(Map params);

    Map<String, String> deleteVlan(Map params);

    Map<String, String> batchDeleteVlan(Map params);
}
