/*
 * Stand-in for the platform's flow-rule service com.grid.gridinfo.IAclRuleData (table acl_rule).
 */
package com.grid.gridinfo;

import java.util.List;
import java.util.Map;

public interface IAclRuleData {

	void deleteAclRule(Map<String, Object> params);

	Map<String, Object> getAclRule(String aclRuleId);

	Map pageSearch(Map<String, Object> params, int start, int pageSize);

	void saveAclRule(Map<String, Object> params);

	List<Map> search(Map<String, Object> params);
}
