/*
 * Validates system parameter values against per-label rules read from ISysCode.sysparaEnum, and
 * finds a parameter map by id in a list; main prints the numbers from -2 to 999 that fail one
 * regex and how many pass.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.ISysCode;
import com.system.SystemException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Sysparam {

	/**
	 * 参数配置格式：提示@@参数合法的正则表达式@@取值范围说明@@其它
	 **/
	public static void checkSysparamValue(String label, String sysparamValue) {
		String value = ISysCode.sysparaEnum.getValue(label);
		if (value != null && !value.isEmpty()) {// 统一参数检查
			// The configured string must split into at least four @@ parts, or the indexing below
			// throws.
			String[] arr = value.split("@@");
			String desc = arr[0];
			String regex = arr[1];
			String between = arr[2];
			String extra = arr[3];

			if (!ResParamUtil.isMatch(regex, sysparamValue)) {// 如果值不为数字类型，可以正则直接检测到
				throw new SystemException(desc + "'参数值不在" + between + "'的整数范围内");
			}
			// maximum_login_interval also rejects any value longer than three characters, even
			// after passing the regex.
			if (("maximum_login_interval").equals(label) && sysparamValue.length() > 3) {
				throw new SystemException("最大未登录间隔时间不能超过3");
			}
		}else{
			// A label with no configured rule is rejected, except safe_switch, which passes
			// unchecked.
			if ("safe_switch".equals(label)) {
				// 安全开关参数不做检查
			} else {
				throw new SystemException(label + "不存在");
			}
		}

	}

	/**
	 * 从给定的Sysparam列表中获取一个id对应的参数
	 */
	public static Map<String, String> getSysparamFromList(String id, List<Map> sysparams) {
		for (Map sysparam : sysparams) {
			// Returns the first map whose ID equals id, or null; each map scanned before a match
			// must have an ID.
			if (sysparam.get("ID").equals(id)) {
				return sysparam;
			}
		}
		return null;
	}

	public static void main(String[] args) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = -2; i < 1000; i++) {
			if (ResParamUtil.isMatch("(([1-9])|^[0-9][0-9]$)|(^1|[1-5]\\d\\d|600)", i + "")) {// 最大未登录间隔时间
				list.add(i);
			} else {
				System.out.println(i);
			}
		}
		System.out.println("list:" + list.size());
	}
}
