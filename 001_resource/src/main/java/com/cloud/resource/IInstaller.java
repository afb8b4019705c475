/*
 * Declares installer search, add and delete; search takes string-valued parameters, and delete
 * returns a string-only map.
 */
package com.cloud.resource;

import java.util.Map;

public interface IInstaller {

    Map<String, Object> searchInstaller(Map<String, String> params);

    Map<String, Object> addInstaller(Map<String, Object> params);

    Map<String, String> deleteInstaller(Map<String, Object> params);

}
