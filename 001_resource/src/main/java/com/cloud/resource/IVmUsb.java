/*
 * Declares USB list retrieval and the mapping or unmapping of a USB device to a VM, all with
 * object-valued maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVmUsb {
	/**
	 *获取usb列表
	 */

	Map<String, Object> getUsbList(Map<String, Object> paramsMap);

	/**
	 * Map and unmap share one signature and form a pair.
	 */
	Map<String, Object> mapUsbToVm(Map<String, Object> paramsMap);

	Map<String, Object> unmapUsbToVm(Map<String, Object> paramsMap);

}
