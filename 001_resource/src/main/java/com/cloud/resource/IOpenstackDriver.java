/*
 * Declares driver search, save, delete, install and uninstall; search takes string values and
 * delete returns a string-only map.
 */
package com.cloud.resource;

import java.util.Map;

public interface IOpenstackDriver {

    Map<String, Object> searchDrive(Map<String, String> params);

    Map<String, Object> saveDrive(Map<String, Object> param);

    Map<String, String> deleteDrive(Map<String, Object> params);

    /**
     * Install and uninstall are separate calls from save and delete, each with its own parameter
     * map.
     */
    Map<String, Object> installDrive(Map<String, Object> params);

    Map<String, Object> uninstallDrive(Map<String, Object> params);
}
