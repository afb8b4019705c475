/*
 * Stand-in for the platform's monitor data service com.grid.gridinfo.IMonitorData (mem_db current
 * samples and the m_minute/hour/day history tables).
 */
package com.grid.gridinfo;

import java.util.List;
import java.util.Map;

public interface IMonitorData {

	Map<String, String> searchComputeCurrentData(String objId, String objType);

	List<Map> searchComputeCurrentDatas(List<String> objIdList, String objType);

	List<Map> searchComputeHistoryData(String lineType, String objId, Object from, Object to);

	Map<String, String> searchDiskCurrentData(String objId, String objType);

	List<Map> searchDiskHistoryData(String lineType, String objId, String diskName);

	List<Map> searchEveryDiskCurrentData(String objId, String objType);

	Map<String, String> searchGroupComputeCurrentData(String objId, String objType);

	Map<String, String> searchGroupDiskCurrentData(String objId, String objType);

	Map<String, String> searchGroupNetCurrentData(String objId, String objType);

	List<Map> searchHostRootDisk();

	List<Map> searchMachineCurrent(Map<String, Object> params);

	Map<String, String> searchNetCurrentData(String objId, String objType);

	List<Map> searchNetHistoryData(String lineType, String objId, String netdevName);

	Map searchNetPortData(String portGroupId, String macaddress, int begin, int size);

	List<Map> searchNetcardCurrentData(String objId, String objType);
}
