/*
 * Declares monitoring queries for compute, disk and network data in history and current forms,
 * plus load order, net port and disk surplus size, every one using raw Map types.
 */
package com.cloud.resource;

import java.util.Map;

public interface IMonitor {

	Map searchComputeHistoryData(Map params);

	Map searchDiskHistoryData(Map params);

	Map searchNetHistoryData(Map params);

	/**
	 * A singular and a plural current-compute query share the same raw signature, so callers must
	 * choose between them by name.
	 */
	Map searchComputeCurrentData(Map params);

	Map searchComputeCurrentDatas(Map params);

	Map searchDiskCurrentData(Map params);

	Map searchEveryDiskCurrentData(Map params);

	Map searchNetCurrentData(Map params);

	Map searchNetcardCurrentData(Map params);

	Map searchLoadOrderData(Map params);

	Map searchNetPortData(Map params);

	Map searchDiskSurplussize(Map params);
}
