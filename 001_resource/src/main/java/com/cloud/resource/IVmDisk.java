/*
 * Declares vdisk search, add, extend, edit, delete, create, mount and unmount, with image-based
 * variants, over raw Maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVmDisk {

    Map<String, Object> searchVdisks(Map params);

    /**
     * Add returns a string map while its image variant returns object values; create and
     * createVdiskByImg both return object values.
     */
    Map<String, String> addVdisk(Map params);

    Map<String, Object> addVdiskByImg(Map params);

    Map<String, String> extendVdisk(Map params);

    Map<String, String> editVdiskInfo(Map params);

    Map<String, String> deleteVdisk(Map params);

    Map<String, Object> createVdisk(Map params);

    Map<String, Object> createVdiskByImg(Map params);

    Map<String, String> mountVdisk(Map params);

    Map<String, String> umountVdisk(Map params);

    /**
     * The only method here taking a typed string map; searchVmsVdisks still takes a raw Map.
     */
    Map<String, Object> searchVdisk(Map<String, String> params);

    Map<String, Object> searchVmsVdisks(Map vmMap);
}
