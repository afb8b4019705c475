/*
 * Manages image resources in the grid data service through search, add, modify and delete. Add and
 * modify require the named file to exist inside the location of the "mirrors_storage" resource,
 * then write attributes inside a database transaction. Delete only removes images whose os family
 * is "otheros". Each mutating method saves an operation log entry first and passes its id to
 * DataUtil.handleExceptionAndSysLog on failure. isInsideDir compares canonical paths so that a
 * file name cannot point outside the storage directory.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IImage;
import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageImpl implements IImage {
	private static final Logger logger = LoggerFactory.getLogger(ImageImpl.class);

	
	@Override
	public Map<String, Object> searchImages(Map<String, String> params) {
		String handlers = params.get("handlers");
		String handlersIp = params.get("handlers_ip");
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<String, Object>();
		try{
			// Either paging key selects the paged search with params unchanged; otherwise handlers
			// and handlers_ip are removed before the like-search.
			if(params.containsKey("page.startnum") || params.containsKey("page.everypagenum")){
				resMap = grid.searchResForPage(params, "image");
			}else{
				params.remove("handlers_ip");
				params.remove("handlers");
				List<Map<String, String>>  list = grid.searchResBylike(params,"image");
				resMap.put("result", list);
			}
		}catch(Exception e){
			logger.error("查询镜像业务层异常："+e.getMessage(),e);
			String errorInfo = e.getMessage()!=null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(handlers, "", "", handlersIp, 
					"查询镜像", "实际参数："+params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage()); 
		}
		return resMap;
	}


	@Override
	public Map<String, Object> addImage(Map<String,Object> params) {
		// The image name is used as both the resource id and its name, and is returned as
		// image.id.
		String id = (String) (params.get("image.name")==null ? "" : params.get("image.name"));
		String logId = SystemLogUtil.saveLog(params.get("handlers"), id, id,
				params.get("handlers_ip"), "添加镜像", "实际参数："+params.toString(), "0", "", "");
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		
		try {
			// These checks run before the transaction starts, so a failure here never opens one.
			ResParamUtil.checkNameLimitParam("镜像名称", id, "image", false);
			ResParamUtil.checkEnumParam("镜像位数", params.get("image.bit"), "32,64");
			ResParamUtil.checkNotNullParam("镜像版本", params.get("image.version"));
			ResParamUtil.checkLenthParam("镜像描述", params.get("image.desc"));

			Map<String, String> mirrorStoreInfo = grid.getResInfo("mirrors_storage");
			String filename = (String) params.get("image.filename");
			String location = mirrorStoreInfo.get("storage.location");
			DataUtil.checkMirrorStorage();
			ResParamUtil.checkNotNullParam("镜像存储路径", location);
			
			// For example, location "/data/img" with filename "../etc/x" resolves outside the
			// storage directory and is rejected before the existence check.
			File file = new File(location + "/" + filename);
			if(!isInsideDir(location + "/", file)){
				throw new SystemException("镜像文件名不合法");
			}
			if(!file.exists()){
				throw new SystemException("该文件须在镜像存储上存在");
			}
		}catch (Exception e) {
			logger.error("添加镜像业务校验异常："+e.getMessage(), e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		
		// All attribute writes share one transaction, so a failure partway through rolls back the
		// partly created image.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			
			trans.start();
			
			grid.addRes(id, id, "image", (String)params.get("image.desc"));
			// toString is called on filename, bit, version and type, so each must be present; a
			// missing one throws here and triggers the rollback.
			grid.setAttribute(id, "image.filename", "String", params.get("image.filename").toString());			
			grid.setAttribute(id, "image.bit", "Integer", params.get("image.bit").toString());
			grid.setAttribute(id, "image.version", "String", params.get("image.version").toString());
			grid.setAttribute(id, "image.type", "String", params.get("image.type").toString());
			String fileName = (String)params.get("image.filename");
			// The image is enabled only when a non-empty filename was given.
			if(fileName != null && !"".equals(fileName)){
				grid.setAttribute(id, "image.enable", "Boolean", "true");
			}else{
				grid.setAttribute(id, "image.enable", "Boolean", "false");
			}
			String osFamily = (String)params.get("image.os.family");
			if (osFamily!=null && !"".equals(osFamily)) {
				grid.setAttribute(id, "image.os.family", "String", osFamily);
			}

			trans.commit();
		}catch(Exception e){
			trans.rollback();
			logger.error("添加镜像业务DB操作异常："+e.getMessage(), e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		} 
		Map<String,Object> resultMap = new HashMap<String, Object>();
		Map<String, Object> dataMap = new HashMap<String,Object>();
		dataMap.put("image.id", id);
		resultMap.put("result", dataMap);
		return resultMap;
	}


	@Override
	public Map<String, String> modifyImage(Map<String, Object> params) {
		String id = (String) (params.get("image.id")==null ? "" : params.get("image.id"));
		String logId = SystemLogUtil.saveLog(params.get("handlers"), id, id,
				params.get("handlers_ip"), "修改镜像信息", "实际参数："+params.toString(), "0", "", "");
		
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			ResParamUtil.checkResId("镜像编号", params.get("image.id"));
			
			IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
			Map<String, String> dbMirrorInfo = grid.getResInfo(id);
			
			// An "os" image may only change its filename: a bit, version or desc key is rejected
			// even when its value is null.
			if(("os").equals(dbMirrorInfo.get("image.type")) && (params.containsKey("image.bit") 
					|| params.containsKey("image.version") || params.containsKey("image.desc"))){
				throw new SystemException("操作系统镜像,只允许修改镜像文件名");
			}
			
			Map<String, String> mirorsStore = grid.getResInfo("mirrors_storage");
			// The file check is skipped when no mirror storage resource exists or no filename is given.
			if(mirorsStore !=null && ! mirorsStore.isEmpty() && params.get("image.filename") != null){
				File file = new File(mirorsStore.get("storage.location") + File.separator + params.get("image.filename"));
				if(!isInsideDir(mirorsStore.get("storage.location") + File.separator, file)){
					throw new SystemException("镜像文件名不合法");
				}
				if(!file.exists()){
					throw new SystemException("该文件须在镜像存储上存在");
				}
			}
			
			// A present but null or empty filename clears the stored name and disables the image.
			if(params.containsKey("image.filename")){
				grid.setAttribute(id, "image.filename", "String", params.get("image.filename") == null ? "" : params.get("image.filename").toString());
				if(params.get("image.filename") != null && !("").equals(params.get("image.filename"))){
					grid.setAttribute(id, "image.enable", "Boolean", "true");
				}else{
					grid.setAttribute(id, "image.enable", "Boolean", "false");
				}
			}
			
			// Bit, version and desc are only written for "app" images; for other types that are
			// not "os", these keys are ignored.
			if(("app").equals(dbMirrorInfo.get("image.type"))){
				if ( params.containsKey("image.bit")) {
					ResParamUtil.checkEnumParam("位数", params.get("image.bit"), "64,32");
					grid.setAttribute(id, "image.bit", "Integer", params.get("image.bit").toString());
				}
				if ( params.containsKey("image.version")) {
					ResParamUtil.checkNotNullParam("版本", params.get("image.version"));
					grid.setAttribute(id, "image.version", "String", params.get("image.version").toString());
				}
				if(params.containsKey("image.desc")){
					ResParamUtil.checkLenthParam("描述", params.get("image.desc"));
					grid.setAttribute(id, "image.desc", "String", params.get("image.desc").toString());
				}
			}

			trans.commit();
		}catch (Exception e) {
			trans.rollback();
			logger.error("修改镜像信息业务层异常："+e.getMessage(), e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		// Returns null on success; errors only reach the caller through the exception handling.
		return null;
	}
	
	
	@Override
	public Map<String, String> deleteImage(Map<String, Object> params) {
		String id = (String)(params.get("image.id")==null ? "" : params.get("image.id"));
		String logId = SystemLogUtil.saveLog(params.get("handlers"), id, id,
				params.get("handlers_ip"), "删除镜像", "实际参数："+params.toString(), "0", "", "");
		
		try{
			ResParamUtil.checkResId("镜像编号", params.get("image.id"));
			IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
			Map<String, String> dbMirrorInfo = grid.getResInfo(params.get("image.id").toString());
			// Only images with os family "otheros" may be deleted; an image with no family
			// attribute is rejected as well.
			if (!"otheros".equals(dbMirrorInfo.get("image.os.family"))) {
				throw new SystemException("只允许删除自定义镜像!");
			}
			grid.deleteResInfo(id);
		}catch (Exception e) {
			logger.error("删除镜像信息业务层异常："+e.getMessage(),e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		return null;
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. The directory itself
	 * counts as inside. The separator is added to the prefix so that "/data/img2/x" does not match
	 * base "/data/img".
	 */
	private static boolean isInsideDir(String dir, File file) throws IOException {
		String basePath = new File(dir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}
}
