/*
 * Declares a single memory modification that takes a raw Map and returns a string-only map.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVmMem {

    Map<String, String> modifyVmMem(Map params);
}
