/*
 * Declares netbr search, add, modify, delete and distribution over raw Maps; the three mutating
 * calls return string-only maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface INetbr {

    Map searchNetbrs(Map params);

    Map<String, String> addNetbr(Map params);

    Map<String, String> modifyNetbr(Map params);

    Map<String, String> deleteNetbr(Map params);

    Map<String, Object> netbrDistribution(Map params);
}
