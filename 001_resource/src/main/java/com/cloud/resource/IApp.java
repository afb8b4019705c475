/*
 * Declares application search, create, modify, delete, statistics and topology, each taking a
 * parameter map and returning a result map.
 */
package com.cloud.resource;

import java.util.Map;

public interface IApp {

    /**
     * Only search takes string-valued parameters; the other operations accept object values.
     */
    Map<String, Object> searchApps(Map<String, String> params);

    Map<String, Object> createApp(Map<String, Object> paramsMap);

    Map<String, String> modifyApp(Map<String, Object> params);

    Map<String, String> deleteApp(Map<String, Object> paramsMap);

    Map<String, String> statisticsData(Map<String, Object> paramsMap);

    Map<String, String> topologyData(Map<String, Object> paramsMap);

}
