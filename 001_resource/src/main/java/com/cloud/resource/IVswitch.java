/*
 * Declares vswitch search, add, modify and delete over raw Maps, plus statistics looked up by an
 * id string.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVswitch {

    Map searchVswitchs(Map params);

    Map<String, Object> addVswitch(Map params);

    Map<String, String> modifyVswitch(Map params);

    Map<String, String> deleteVswitch(Map params);

    Map statisticsRes(String id);

}
