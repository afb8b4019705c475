/*
 * Declares resource info and statistics queries over raw Maps, plus a search taking string values.
 */
package com.cloud.resource;

import java.util.Map;

public interface IResPool {

    Map getResInfo(Map params);

    Map resStatistics(Map params);

    Map<String, Object> search(Map<String, String> params);

}
