/*
 * Declares a single BIOS modification that takes a raw Map and returns a string-only map.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVmBios {

	Map<String, String> modifyVmBios(Map params);
}
