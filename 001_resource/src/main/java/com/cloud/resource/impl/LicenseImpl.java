/*
 * Validates and stores an RSA-encrypted license, and reads it back. install decrypts the submitted
 * ciphertext and checks the CPU count, the customer name and the host code list against this
 * machine, logging a failed check as status "1". After the checks pass it logs status "0" and
 * hands the untouched ciphertext to the ISysCode service for storage. getLicense fetches that
 * stored ciphertext and decrypts it with the same private key.
 */
package com.cloud.resource.impl;

import com.cloud.resource.ILicense;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.LicenseInstall;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.JsonUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.ISysCode;
import com.platform.util.RSAUtil;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseImpl implements ILicense {
	private static final Logger logger = LoggerFactory.getLogger(LicenseImpl.class);

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> install(Map<String, Object> params) {
		String license = null;
		try {
			// A missing or empty "license.keystring" is rejected before any decryption, and the
			// outer catch logs it.
			if (null == params.get("license.keystring") || "".equals(params.get("license.keystring"))) {
				throw new SystemException("license密文,不能为空");

			}
			PrivateKey privateKey = RSAUtil.getPrivateKey(RSAUtil.PRIVATEKEY);
			// The decryption cause is only logged; callers get the generic invalid-license
			// message.
			try {
				license = RSAUtil.decrypt(privateKey, params.get("license.keystring").toString());
			} catch (Exception e) {
				logger.error("解密失败");
				throw new SystemException("license不合法");
			}
			Map<String, Object> licenseMap = JsonUtil.toMap(license);
			ResParamUtil.checkIntegerParam("license许可证", licenseMap.get("cpunum"));

			// The value must first pass the integer check and then be at least 1, so "0" or "-2"
			// is rejected.
			if (Integer.valueOf(licenseMap.get("cpunum").toString()) < 1) {
				logger.error("cpu数不为正整数：" + licenseMap.get("cpunum"));
				throw new SystemException("license不合法");
			}

			if (null == licenseMap.get("customer") || "".equals(licenseMap.get("customer"))) {
				logger.error("客户名称为空" + licenseMap.get("customer"));
				throw new SystemException("license不合法");
			} else if (licenseMap.get("customer").toString().length() > 40) {
				logger.error("客户名称长度超过40" + licenseMap.get("customer"));
				throw new SystemException("license不合法");
			}

			List<String> mcodes = (List<String>) licenseMap.get("host_uniquecode_list");
			// 获取当前机器码
			boolean isexist = false;
			String currentCode = null;
			try {
				currentCode = LicenseInstall.getMachineCode();
			} catch (Exception e1) {
				logger.error("获取机器码失败");
			}
			// A single code longer than 50 characters after trimming rejects the license, even if
			// another code matches.
			for (String code : mcodes) {
				if (code.trim().length() > 50) {
					logger.error("机器码超长");
					throw new SystemException("license不合法");
				}
				// The match is substring containment: code "AB12" matches a current code
				// "XXAB12YY".
				if (currentCode.indexOf(code.trim()) >= 0) {
					isexist = true;
				}
			}
			if (!isexist) {
				logger.error("主机码清单中不包含当前机器码" + currentCode);
				throw new SystemException("license不合法");
			}
		} catch (Exception e) {
			logger.error("license安装业务校验异常：", e);
			String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);
			// The logged parameter is the decrypted text only if decryption got that far.
			license = (license != null ? "解密后的license:" + license : "license不合法");
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "license安装",
					"实际参数：" + license, "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		// The success log is written before storing, so its id can tie a storage failure to this
		// entry.
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "license安装",
				"解密后的license:" + license, "0", "", "");
		try {
			ISysCode iSysCode = (ISysCode) Activator.getReferenceService(ISysCode.class.getName());
			// The original ciphertext is stored, not the decrypted JSON, so getLicense must
			// decrypt it again.
			boolean bln = iSysCode.installLicense(params.get("license.keystring").toString());
			if (!bln) {
				throw new SystemException("license安装失败");
			}
		} catch (Exception e) {
			logger.error("license安装DB层异常：", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		LicenseInstall.setLicenseInstalled(true);
		return null;
	}

	@Override
	public synchronized Map<String, Object> getLicense(Map<String, Object> params) {
		Map<String, Object> dataMap = new HashMap<String, Object>();

		try {
			ISysCode iSysCode = (ISysCode) Activator.getReferenceService(ISysCode.class.getName());
			PrivateKey privateKey = RSAUtil.getPrivateKey(RSAUtil.PRIVATEKEY);
			String license = iSysCode.getLicense();
			Map<String, Object> resultMap = null;
			// With no stored license, "result" maps to null.
			if (null != license && !"".equals(license)) {
				resultMap = JsonUtil.toMap(RSAUtil.decrypt(privateKey, license));
				// The host code list is stripped so that machine codes are never returned to
				// callers.
				resultMap.remove("host_uniquecode_list");
			}
			dataMap.put("result", resultMap);
			return dataMap;
		} catch (Exception e) {
			logger.error("license查询异常：", e);
			String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);
			// The whole params map is logged as text.
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "license查询",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
}
