/*
 * Declares storage search, init, add, modify and delete over raw Maps, plus link lookups and
 * statistics over string maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface IStorage {

    Map<String, Object> searchStorages(Map params);

    /**
     * Init returns a string-only map, as do modify and delete; search and add return object
     * values.
     */
    Map<String, String> initStorage(Map params);

    Map<String, Object> addStorage(Map params);

    Map<String, String> modifyStorage(Map params);

    Map<String, String> deleteStorage(Map params);

    /**
     * Every lookup and statistics method from here down takes string-valued parameters and returns
     * object values.
     */
    Map<String, Object> searchLinkHostByStorageId(Map<String, String> params);

    Map<String, Object> storageResStatistics(Map<String, String> params);

    Map<String, Object> storeStatistcs(Map<String, String> params);

    Map<String, Object> searchLinkHostOrVm(Map<String, String> params);

    Map<String, Object> searchUnLinkHost(Map<String, String> params);
}
