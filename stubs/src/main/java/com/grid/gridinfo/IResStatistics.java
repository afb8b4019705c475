/*
 * Stand-in for the platform's statistics service com.grid.gridinfo.IResStatistics.
 */
package com.grid.gridinfo;

import java.util.Map;

public interface IResStatistics {

	Map statisticsVSwitchRes(String vswitchId);
}
