/*
 * Declares cluster create, modify and delete, adding hosts, listing linked stores and port groups,
 * and per-cluster statistics, all exchanged as maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface ICluster {

    Map<String, Object> searchClusters(Map<String, String> params);

    Map<String, Object> createCluster(Map<String, Object> paramsMap);

    Map<String, String> modifyCluster(Map<String, Object> params);

    Map<String, String> deleteCluster(Map<String, Object> params);

    Map<String, String> addHosts(Map<String, Object> params);

    Map<String, Object> searchLinkStores(Map<String, String> params);

    Map<String, Object> searchLinkPortgroups(Map<String, String> params);

    /**
     * Statistics come back nested: each outer key maps to its own string-to-string map, unlike the
     * flat results of the other methods here.
     */
    Map<String, Map<String, String>> statisticsClusterInfo(Map<String, String> params);

}
