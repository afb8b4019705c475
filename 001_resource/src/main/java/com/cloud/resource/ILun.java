/*
 * Declares LUN listing, pv create, destroy, extend and reduce, and vg create and destroy, all
 * exchanging object-valued maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface ILun {

	Map<String,Object> getLunList(Map<String, Object> params);
	
	/**
	 * The pv operations come as create, destroy, extend and reduce; the vg operations come only as
	 * create and destroy.
	 */
	Map<String,Object> pvcreate(Map<String, Object> params);
	
	Map<String,Object> pvdestroy(Map<String, Object> params);
	
	Map<String,Object> pvextend(Map<String, Object> params);
	
	Map<String,Object> pvreduce(Map<String, Object> params);
	
	Map<String,Object> vgcreate(Map<String, Object> params);
	
	Map<String,Object> vgdestroy(Map<String, Object> params);
}
