/*
 * Declares share disk search, create, modify, delete, mount and unmount, plus a VM lookup
 * returning lists keyed by name.
 */
package com.cloud.resource;

import java.util.List;
import java.util.Map;

public interface IShareDisk {

    Map<String, Object> search(Map<String, String> params);

    Map<String, Object> create(Map params);

    Map<String, String> modify(Map<String, String> params);

    /**
     * Delete takes a raw Map while modify, mount and unmount take string maps; all four return
     * string-only maps.
     */
    Map<String, String> delete(Map params);

    Map<String, String> mountShareDisk(Map<String, String> params);

    Map<String, String> umountShareDisk(Map<String, String> params);
    
    /**
     * Each key maps to a list of string-to-string maps, so a single key can hold several entries.
     */
    Map<String, List<Map<String, String>>> searchResVm(Map<String, String> params);
}
