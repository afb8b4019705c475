/*
 * A static REST client for a Neutron networking service that authenticates with a password token
 * from a Keystone-style identity endpoint. getNeutronModel loads the service settings into static
 * fields once, and each of get, post, put and delete calls it first, returning null when the model
 * setting is empty. Each request method then makes sure a token exists, builds its URL from
 * neutron_url, obj and the params "id", and retries on 401 after clearing and refetching the
 * token. The token is one static string shared by all callers and threads. Failures are logged,
 * saved through SystemLogUtil and rethrown as SystemException; post and put pass parsed results to
 * checkNeutronResult.
 */
package com.cloud.resource.neutron.sdk;

import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmVnic;
import com.grid.gridinfo.IGridData;
import com.cloud.resource.util.JsonUtil;
import com.platform.util.SystemUtil;
import com.system.IGlobalParameter;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ezmorph.bean.MorphDynaBean;
import net.sf.json.JSONObject;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NEUTRON接口工具
 *
 */
public class NeutronSdk {
    
	private final static Logger logger = LoggerFactory.getLogger(NeutronSdk.class);
    /**
     * Stays null until getNeutronModel loads it; an empty string makes every request method return
     * null without contacting the service.
     */
    private static String model = null;
    
    private static String keystone_url = null;
    private static String neutron_url = null;
    private static String user = null;
    private static String password = null;
    
    /**
     * An empty string means no token is held. getToken fills it only when empty, and
     * cleanExpireToken resets it; one value is shared by all four request methods.
     */
    private static String tokenId = "";
    
    public static Map<String, Object> get(Map<String, Object> params,String obj,String desc) {
    	
        // The client is built before the try, so the finally block closes it even on the early
        // return for an empty model.
        CloseableHttpClient http = HttpClientBuilder.create().build();
        
        int status = 0; 
        
        try {
        	// This must run before the URL is built, because it is what fills neutron_url.
        	if("".equals(getNeutronModel())) {
                return null;
        	}
        	
    		//获取token
            getToken();

        	// A missing "id" is concatenated as the text "null" into the path.
        	HttpGet get = new HttpGet("http://"+neutron_url+"/"+obj+"/"+params.get("id"));  
        	
        	// This removes the key from the caller's own map, so the caller sees the change after
        	// the call.
        	params.remove("id");

        	get.setHeader("Content-Type", "application/json");     
        	
        	CloseableHttpResponse response =null;
        	
        	// retryCount rises before each attempt. A 401 on attempts 1 and 2 refreshes the token,
        	// and a 401 on attempt 3 throws, so there are at most three requests.
        	int retryCount = 0;
            //如果token过期,则重新获取token并重试
            do {
                // The header is set inside the loop so each retry sends the token just fetched.
                get.setHeader("X-Auth-Token",tokenId);
                
            	retryCount++;
            	response = http.execute(get);  
            	status = response.getStatusLine().getStatusCode();      	
            	
            	if(status == HttpStatus.SC_UNAUTHORIZED) {
            		logger.error("neutron令牌失效,重新获取令牌");
            		
            		if (retryCount>2) {
            			logger.error("连续两次获取令牌无效,导致操作失败");
            			throw new SystemException("操作失败,请稍后重试");
            		}
            		
            		//清空令牌,重新申请
            		cleanExpireToken();
                    getToken();
                    
                    //关闭响应流后再重试
                    response.getEntity().getContent().close();
            	}else if(status == HttpStatus.SC_NOT_FOUND){
            		
            		// A 404 is reported to the caller as data, not as an exception.
            		Map<String,Object> res = new HashMap<String,Object>();
    				res.put("status","404");
    				return res;
            	}else if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NOT_FOUND) {
                	// Any other status throws with the raw body. The catch below logs it and may
                	// rewrap it.
                	throw new SystemException(desc + "失败,错误码" + status + ":" + EntityUtils.toString(response.getEntity()));
                }
            }while(status == HttpStatus.SC_UNAUTHORIZED && retryCount<=2);
        	
            // This is reached only with status 200.
            String content = EntityUtils.toString(response.getEntity());     
			
			Map<String, Object> res = JsonUtil.toMap(content);

			res.put("status",String.valueOf(status));
			return res;
        		
        }catch(Exception e) {      
            logger.error(desc + "异常：请求状态码" + status ,e);
            
            // Uses the stack trace text when the exception has no message.
            String errorInfo = e.getMessage() != null? e.getMessage():SystemUtil.getStackTrace(e);
            
            //错误信息中去掉SystemException:修饰
            errorInfo = errorInfo.replaceFirst("com.system.SystemException:", "");
            
            // Unlike the other methods, this log entry does not include the parameters.
            SystemLogUtil.saveLog("system", "", "", "system",
            					  desc,
            					  "实际参数：",
            					  "1",
            					  "",
            					  errorInfo);
    		// A message longer than 10 characters is rethrown as the cleaned text alone. A null or
    		// short message is replaced by a generic text naming obj, with the original kept as
    		// cause.
    		if(e.getMessage() != null && e.getMessage().length() > 10) {
    			throw new SystemException(errorInfo);
    		}else {
    			throw new SystemException("查询Neutron对象'"+obj+"'异常", e);
    		}
        }finally {
            if(http != null){
                try {   
                	http.close();
                } catch (IOException e) {
                    logger.error("关闭http链接异常:",e);
                }
            }
        }
    }
    

    /**
     * Creates an object by POSTing to the collection path and expects 201. On any failure the
     * parameters are included in the saved log.
     */
    public static Map<String, Object> post(Map<String, Object> params,String obj,String desc) {
        
        CloseableHttpClient http = HttpClientBuilder.create().build();

        try {
        	
        	if("".equals(getNeutronModel())) {
                return null;
        	}
        	
        	//获取token
        	getToken();
            
        	// No id is appended here, and params keeps its "id" key if present.
        	HttpPost post = new HttpPost("http://"+neutron_url+"/"+obj);       
        	
        	//对象名去掉末尾的s,并将"-"替换为"_"
        	Map<String,Object> object = new HashMap<String,Object>();
        	// Wraps the params under the singular key, for example "ports" gives "port" and
        	// "security-group-rules" gives "security_group_rule". An empty obj makes substring
        	// throw, which ends in the catch below.
        	object.put(obj.substring(0,obj.length()-1).replaceAll("-", "_"), params);
        	String param = JsonUtil.fromObject(object); 
        	StringEntity entity = new StringEntity(param);
        	
        	post.setEntity(entity);
        	post.setHeader("Content-Type", "application/json");     

        	int status = 0;        	
        	CloseableHttpResponse response =null;
        	
        	int retryCount = 0;
            //如果token过期,则重新获取token并重试
            do {
                // Same retry scheme as get: at most three attempts, with a token refresh after
                // each of the first two 401s.
                post.setHeader("X-Auth-Token",tokenId);
                
            	retryCount++;
            	response = http.execute(post); 
            	
            	status = response.getStatusLine().getStatusCode();      	
            	
            	if(status == HttpStatus.SC_UNAUTHORIZED) {
            		logger.error("neutron令牌失效,重新获取令牌");
            		
            		if (retryCount>2) {
            			logger.error("连续两次获取令牌无效,导致操作失败");
            			throw new SystemException("操作失败,请稍后重试");
            		}
            		
            		//清空令牌,重新申请
            		cleanExpireToken();
                    getToken();
                    
                    //关闭响应流后再重试
                    response.getEntity().getContent().close();
            	}else if(status != HttpStatus.SC_CREATED && status != HttpStatus.SC_UNAUTHORIZED) {
            		// Error bodies are expected to carry NeutronError.message. A body without that
            		// key fails inside this branch and goes to the catch instead.
            		String error = EntityUtils.toString(response.getEntity()); 
            		
            		Map<String,Map<String,String>> message = JSONObject.fromObject(error);
                	throw new SystemException("操作失败,错误码" + status + ":" + message.get("NeutronError").get("message"));
            	}
            }while(status == HttpStatus.SC_UNAUTHORIZED && retryCount<=2);        	
        
            // This is reached only with status 201.
            String content = EntityUtils.toString(response.getEntity());     
			
			Map<String, Object> res = JsonUtil.toMap(content);
			// "create" is what lets checkNeutronResult flag hybrid-plug vnics for a new port.
			checkNeutronResult(res, params, obj, "create");
			return res;
     
        }catch(Exception e) {
            logger.error(desc + "异常：" ,e);

            String errorInfo = e.getMessage() != null? e.getMessage():SystemUtil.getStackTrace(e);
            
            //错误信息中去掉SystemException:修饰
            errorInfo = errorInfo.replaceFirst("com.system.SystemException:", "");
            
            SystemLogUtil.saveLog("system", "", "", "system",
            					  desc,
            					  "实际参数：" + params.toString(),
            					  "1",
            					  "",
            					  errorInfo);
    		if(e.getMessage() != null && e.getMessage().length() > 10) {
    			throw new SystemException(errorInfo);
    		}else {
    			throw new SystemException("创建Neutron对象'"+obj+"'异常", e);
    		}
        }finally {
            if(http != null){
                try {
                	http.close();
                } catch (IOException e) {
                    logger.error("关闭http链接异常:" , e);
                }
            }
        }
        
    }
    
    /**
     * Updates obj/{id} with a PUT and expects 200. "id" is removed from the caller's map before
     * the body is built.
     */
    public static Map<String, Object> put(Map<String, Object> params,String obj,String desc) {
    	
    	CloseableHttpClient http = HttpClientBuilder.create().build();
    	
    	try {
        	if("".equals(getNeutronModel())) {
                return null;
        	}
        	
    		//获取token
            getToken();

        	HttpPut put = new HttpPut("http://"+neutron_url+"/"+obj+"/"+params.get("id"));  
        	
        	params.remove("id");
        	
        	Map<String,Object> object = new HashMap<String,Object>();
        	// Unlike post, hyphens are kept, so "security-group-rules" gives the key
        	// "security-group-rule".
        	object.put(obj.substring(0,obj.length()-1), params);
        	String param = JsonUtil.fromObject(object); 
        	StringEntity entity = new StringEntity(param);
        	
        	put.setEntity(entity);
        	put.setHeader("Content-Type", "application/json");     
        	
        	int status = 0;        	
        	CloseableHttpResponse response =null;
        	
        	int retryCount = 0;
            //如果token过期,则重新获取token并重试
            do {
                put.setHeader("X-Auth-Token",tokenId);
                
            	retryCount++;
            	response = http.execute(put); 
            	
            	status = response.getStatusLine().getStatusCode();      	
            	
            	if(status == HttpStatus.SC_UNAUTHORIZED) {
            		logger.error("neutron令牌失效,重新获取令牌");
            		
            		if (retryCount>2) {
            			logger.error("连续两次获取令牌无效,导致操作失败");
            			// The text differs from the other methods, which changes how long the
            			// message is when the catch applies its 10-character rule.
            			throw new SystemException("本次操作失败,请稍后重试!!");
            		}
            		
            		//清空令牌,重新申请
            		cleanExpireToken();
                    getToken();
                    
                    //关闭响应流后再重试
                    response.getEntity().getContent().close();
            	}else if(status != HttpStatus.SC_OK && status != HttpStatus.SC_UNAUTHORIZED) {
            		String error = EntityUtils.toString(response.getEntity());  
            		
            		Map<String,Map<String,String>> message = JSONObject.fromObject(error);
                	throw new SystemException("操作失败,错误码" + status + ":" + message.get("NeutronError").get("message"));
            	}
            }while(status == HttpStatus.SC_UNAUTHORIZED && retryCount<=2);        	
        
            String content = EntityUtils.toString(response.getEntity());     
			
			Map<String, Object> res = JsonUtil.toMap(content);
			// The empty optType means only the port's vif type is checked; no vnic is updated on
			// update.
			checkNeutronResult(res, params, obj, "");
			return res; 
     
        }catch(Exception e) {
            logger.error(desc + "异常：" ,e);

            String errorInfo = e.getMessage() != null? e.getMessage():SystemUtil.getStackTrace(e);
            
            //错误信息中去掉SystemException:修饰
            errorInfo = errorInfo.replaceFirst("com.system.SystemException:", "");
            
            SystemLogUtil.saveLog("system", "", "", "system",
            					  desc,
            					  "实际参数：" + params.toString(),
            					  "1",
            					  "",
            					  errorInfo);
    		if(e.getMessage() != null && e.getMessage().length() > 10) {
    			throw new SystemException(errorInfo);
    		}else {
    			throw new SystemException("修改Neutron对象'"+obj+"'异常", e);
    		}
        }finally {
            if(http != null){
                try {
                	http.close();
                } catch (IOException e) {
                    logger.error("关闭http链接异常:" , e);
                }
            }
        }
    }

    /**
     * Deletes obj/{id} and expects 204. It returns null on success, on a 404 and when Neutron is
     * not configured, so callers cannot tell these cases apart from the return value.
     */
    public static Map<String, Object> delete(Map<String, Object> params,String obj,String desc) {
    	
    	CloseableHttpClient http = HttpClientBuilder.create().build();
    	
    	try {
        	if("".equals(getNeutronModel())) {
                return null;
        	}
        	
    		//获取token
            getToken();

        	HttpDelete delete = new HttpDelete("http://"+neutron_url+"/"+obj+"/"+params.get("id"));  
        	
        	params.remove("id");
        	
        	Map<String,Object> object = new HashMap<String,Object>();
        	object.put(obj.substring(0,obj.length()-1).replaceAll("-", "_"), params);
        	delete.setHeader("Content-Type", "application/json");     
        	
        	int status = 0;        	
        	CloseableHttpResponse response =null;
        	
        	int retryCount = 0;
            //如果token过期,则重新获取token并重试
            do {
                delete.setHeader("X-Auth-Token",tokenId);
                
            	retryCount++;
            	response = http.execute(delete); 
            	
            	status = response.getStatusLine().getStatusCode();      	
            	
            	if(status == HttpStatus.SC_UNAUTHORIZED) {
            		logger.error("neutron令牌失效,重新获取令牌");
            		
            		if (retryCount>2) {
            			logger.error("连续两次获取令牌无效,导致操作失败");
            			throw new SystemException("操作失败,请稍后重试");
            		}
            		
            		//清空令牌,重新申请
            		cleanExpireToken();
                    getToken();
                    
                    //关闭响应流后再重试
                    response.getEntity().getContent().close();
            	}else if(status == HttpStatus.SC_NOT_FOUND){
            		// A missing object is treated as already deleted: it is logged, and no
            		// exception is thrown.
            		logger.error("端口不存在");
            		return null;
            	}else if(status != HttpStatus.SC_NO_CONTENT && status != HttpStatus.SC_UNAUTHORIZED) {
            		String error = EntityUtils.toString(response.getEntity());     
            		
            		Map<String,Map<String,String>> message = JSONObject.fromObject(error);
                	throw new SystemException("操作失败,错误码" + status + ":" + message.get("NeutronError").get("message"));
            	}
            }while(status == HttpStatus.SC_UNAUTHORIZED && retryCount<=2);        	
        
			// This is reached only after status 204.
			return null;
     
        }catch(Exception e) {
            logger.error(desc + "异常：" ,e);

            String errorInfo = e.getMessage() != null? e.getMessage():SystemUtil.getStackTrace(e);
            
            //错误信息中去掉SystemException:修饰
            errorInfo = errorInfo.replaceFirst("com.system.SystemException:", "");
            
            SystemLogUtil.saveLog("system", "", "", "system",
            					  desc,
            					  "实际参数：" + params.toString(),
            					  "1",
            					  "",
            					  errorInfo);
    		if(e.getMessage() != null && e.getMessage().length() > 10) {
    			throw new SystemException(errorInfo);
    		}else {
    			throw new SystemException("删除Neutron对象'"+obj+"'异常", e);
    		}
        }finally {
            if(http != null){
                try {
                	http.close();
                } catch (IOException e) {
                    logger.error("关闭http链接异常:" , e);
                }
            }
        }
    }    
    
    /**
     * Fetches a token only when none is cached. Because it is synchronized, threads that find the
     * token empty at the same time fetch it once in turn, and later threads return at the first
     * check. It depends on getNeutronModel having loaded the user, password and keystone_url
     * fields.
     */
    private static synchronized void getToken() {
        
        if(!"".equals(tokenId)) {
        	return;
        }        
        
    	String param = "";
        
        CloseableHttpClient http = HttpClientBuilder.create().build();
        
        try {
            // The user name and password are pasted into the JSON text as they are, with the
            // domain fixed to "default".
            param = "{\"auth\":{\"identity\":{\"methods\":[\"password\"],\"password\":{\"user\":{\"name\":\"" + user + "\",\"domain\":{\"name\":\"default\"},\"password\":\"" + password + "\"}}}}}";         
            
        	HttpPost post = new HttpPost("http://"+keystone_url+"/auth/tokens");
        	StringEntity entity = new StringEntity(param);
        	
        	post.setEntity(entity);
        	post.setHeader("Content-Type", "application/json");
			 
            // Only status 201 counts as success here; a 401 gets its own message about wrong
            // credentials.
            CloseableHttpResponse response = http.execute(post);          

            int status = response.getStatusLine().getStatusCode(); 
           
            if(status == HttpStatus.SC_UNAUTHORIZED){
            	throw new SystemException("neutron用户名密码错误,请查看配置是否正确");
            } else if(status != HttpStatus.SC_CREATED){
            	throw new SystemException("获取令牌失败,错误码" + status);
            }
            
            // The token comes from the X-Subject-Token response header, not from the body. If the
            // header is absent, indexing [0] throws, and the catch below handles it.
            Header[] content = response.getHeaders("X-Subject-Token");
            
			tokenId = content[0].getValue();
			
        }catch(Exception e) {
            logger.error("获取neutron令牌异常：" ,e);            
    		
            String errorInfo = e.getMessage() != null? e.getMessage():SystemUtil.getStackTrace(e);
            
            //日志中不记录密码
            SystemLogUtil.saveLog("system", "", "", "system",
            					  "获取neutron令牌",
            					  "实际参数：user=" + user,
            					  "1",
            					  "",
            					  errorInfo);
            // Every failure, including the SystemExceptions thrown above, is wrapped under one
            // message with the original kept as cause.
            throw new SystemException("获取neutron令牌异常", e); 
        }finally {
            if(http != null){
                try {
                	http.close();
                } catch (IOException e) {
                    logger.error("关闭http链接异常:" , e);
                }
            }
        }
    }    
    
    /**
     * It is synchronized with getToken, so a reset cannot interleave with a token being stored.
     */
    private static synchronized void cleanExpireToken() {
    	tokenId = "";
    }
    
    //读取neutron配置,返回neutron模式
    public static String getNeutronModel() {

    	// Once all five fields are non-null, the cached model is returned and the parameter
    	// service is not asked again, so later setting changes are not reread by this method.
    	if(model != null && keystone_url != null && neutron_url != null && user != null && password != null) {
    		return model;
    	}
    	
		IGlobalParameter global = (IGlobalParameter)Activator.getReferenceService(IGlobalParameter.class.getName());
		// A missing "neutron.model" setting defaults to "", which turns off all four request
		// methods.
		model = global.getProperty("neutron.model", "");		
		keystone_url = global.getProperty("keystone.url", "");
		neutron_url = global.getProperty("neutron.url", "");
		user = global.getProperty("keystone.user", "");
		password = global.getProperty("keystone.password", "");
        
		return model;
	}
    
    /**
     * 检查端口返回结果,混合模式时设置虚拟机网卡的ovs混合属性
     */
    public static void checkNeutronResult(Map<String, Object> result, Map<String, Object> restParam, String type, String optType){
		// Only "ports" results are checked, and the result must hold a "port" object. A non-ovs
		// vif type throws outside the inner try, so it reaches the catch of post or put.
		if("ports".equals(type)) {
			MorphDynaBean port	= (MorphDynaBean)result.get("port");
			
			//如果不是ovs类型的port,返回错误
			if(port.get("binding:vif_type") != null && !"ovs".equals(port.get("binding:vif_type"))) {
				// A null vif type passes, and any value other than "ovs" fails.
				throw new SystemException( "为port[" + port.get("id") + "]绑定主机" + restParam.get("binding:host_id") + "失败");
			}
			
			//设置虚拟机网卡的ovs混合属性为true
			try{
				// Only creations are handled, because put passes an empty optType.
				if("create".equals(optType)){
					
					//如果采用混合模式则设置虚拟机数据库该设备为true
					MorphDynaBean vif = (MorphDynaBean)port.get("binding:vif_details");
					if(vif != null){
						// Compares in upper case so both true and "true" match. A missing key
						// throws, and the catch below only logs it.
						Object ovs_hybrid_plug = vif.get("ovs_hybrid_plug").toString().toUpperCase();
						if("TRUE".equals(ovs_hybrid_plug)){
							
							IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

							String vmId = (String)restParam.get("device_id");
							String mac = (String)restParam.get("mac_address");
							// Looks up the VM's vnic records by device_id and flags the first one
							// whose MAC equals mac_address; a null MAC throws into the catch
							// below.
							List<Map<String,String>> vnicList = grid.searchRes("vnic.vmid", vmId);
							for(Map<String,String> vnic:vnicList){
								if(mac.equals(vnic.get("vnic.macaddress"))){		
									grid.setAttribute(vnic.get("vnic.id"), "vnic.isovshybrid", "Boolean", "true");
									break;
								}
							}
							
							//设置到vnic资源
							VmVnic.setVnicOvsHybrid(vmId, mac, (String)restParam.get("binding:host_id"), "", (String)port.get("id"), optType);
							return;
						}
					}
				}
			}catch (Exception e){
				// Errors while marking hybrid mode are only logged, so the created port's result
				// is still returned to the caller.
				logger.error("安全组防火墙混合模式策略配置异常:" + e);
			}
		}
    }
}
