/*
 * Provides text-file helpers: maintaining noVNC token lines, whole-file or appending UTF-8 writes,
 * and reading a file into one string. The two token methods rewrite the whole file from an
 * in-memory copy. Because both are static synchronized, they share the FileUtil class lock and
 * never run at the same time within one JVM. The token line format is "vmId: hostIp:vncPort",
 * separated by "\r\n". The plain write and read helpers are not synchronized.
 */
package com.cloud.resource.util;

import com.system.SystemException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件工具类,用于文件的读写操作
 *
 */

public class FileUtil {
	
	private static Logger logger  = LoggerFactory.getLogger(FileUtil.class);
	
	/**
	 * This fixed path is used only by deleteTokenByVmId. writeToTokenFile takes its path from the
	 * caller.
	 */
	private static String configpath="/var/opt/apache-tomcat-8.0.28/noVNC-1.0.0/utils/websockify-0.8.0/token/token.conf";
	
	/**
	 * 向noVNC服务的虚拟机进行token配置
	 * 
	 * @param filepath    token配置文件路径
	 * @param vmId        虚拟机id
	 * @param hostIp      虚拟机所在宿主机IP
	 * @param vncPort     虚拟机vnc端口
	 */
	@SuppressWarnings("resource")
	public synchronized static void writeToTokenFile(String filepath,String vmId,String hostIp,String vncPort) throws Exception{
		// The whole file is read into memory and then rewritten, with one "vmId: hostIp:vncPort"
		// line per VM. Like deleteTokenByVmId, this method is synchronized on the class.
		FileReader reader = null;
		BufferedReader br = null;
		FileWriter writer = null;
		BufferedWriter bw = null;
		try {
			
			File tokenfile = new File(filepath);//定义一个file对象，用来初始化FileReader
			// A missing token file is created empty first, so the read below succeeds and the new
			// entry is simply appended.
			if(!tokenfile.exists()){
				tokenfile.createNewFile();//创建新文件
			}
			StringBuffer  sb = new StringBuffer(); //定义一个字符串缓存，将字符串存放缓存中 
			// Reading and writing here use FileReader and FileWriter with the platform default
			// charset, unlike the UTF-8 helpers below.
			reader = new FileReader(tokenfile);//定义一个fileReader对象，用来初始化BufferedReader
            br = new BufferedReader(reader);//new一个BufferedReader对象，将文件内容读取到缓存
            String strLine = null;//当前读取的行
            boolean iscontain = false;
            while ((strLine = br.readLine()) != null) { 
            	// Only a line whose id equals vmId matches. Every
            	// matching line is replaced.
            	if(strLine.startsWith(vmId+":")){
            		strLine = vmId+": "+hostIp+":"+vncPort; //替换已有的配置行
            		iscontain = true;
            	}
            	sb.append(strLine+"\r\n");//循环读取文件，将文件按行读入到字符串缓存中同时要按行添加换行符，否则容易粘行 
            }
            // Without an existing line for vmId, the entry is added at the end. Earlier lines keep
            // their order.
            if(!iscontain){
            	sb.append(vmId+": "+hostIp+":"+vncPort+"\r\n");
            }
            // FileWriter without an append flag truncates the file, which is then replaced by the
            // whole rebuilt buffer.
            writer = new FileWriter(filepath);//定义一个fileWriter对象，用来初始化BufferedWriter
            bw = new BufferedWriter(writer);  //new一个BufferedWriter，将文件内容写入
            bw.write(sb.toString());//将String字符串写入文件
            bw.flush();//刷新缓存冲区
		} catch (Exception e) {
			logger.error("写入虚拟机noVNC服务配置文件异常:",e);
			// Callers get only this message; the underlying cause appears only in the log.
			throw new Exception("写入虚拟机noVNC服务配置文件异常");
		}finally{
			// A failure while closing is logged, not thrown, so the method can still complete
			// normally after a successful write.
			try {
				if(br!=null){
					br.close();
				}
				if(reader!=null){
					reader.close();
				}
				if(bw!=null){
					bw.close();
				}
				if(writer!=null){
					writer.close();
				}
			} catch (Exception e) {
				logger.error("关闭文件IO异常",e);
			}
		}
	}
	
	/**
	 * 删除虚拟机noVNC的token配置信息
	 * 
	 * @param vmId        虚拟机id
	 */
	@SuppressWarnings("resource")
	public synchronized static void deleteTokenByVmId(String vmId) {
		FileReader reader = null;
		BufferedReader br = null;
		FileWriter writer = null;
		BufferedWriter bw = null;
		try {
			// Unlike writeToTokenFile, a missing file is not created. FileReader then throws, and
			// the catch only logs it.
			File tokenfile = new File(configpath);
			StringBuffer  sb = new StringBuffer();  
			reader = new FileReader(tokenfile);		//定义一个fileReader对象，用来初始化BufferedReader
            br = new BufferedReader(reader);		//new一个BufferedReader对象，将文件内容读取到缓存
            String strLine = null;					//当前读取的行
            while ((strLine = br.readLine()) != null) {
            	// Every line whose id equals vmId is dropped.
            	if(strLine.startsWith(vmId+":")){
            		continue;
            	}else{
            		sb.append(strLine+"\r\n");//循环读取文件，将文件按行读入到字符串缓存中同时要按行添加换行符，否则容易粘行 
            	}
            }
           
            // The file is rewritten even when no line matched, with each line's original ending
            // normalized to "\r\n".
            writer = new FileWriter(configpath);	//定义一个fileWriter对象，用来初始化BufferedWriter
            bw = new BufferedWriter(writer);		//new一个BufferedWriter，将文件内容写入
            bw.write(sb.toString());				//将String字符串写入文件
            bw.flush();								//刷新缓存冲区
		} catch (Exception e) {
			// Errors are swallowed, so callers cannot tell whether the token was removed.
			logger.error("删除虚拟机"+vmId+"noVNC Token异常:",e);
		}finally{
			try {
				if(br!=null){
					br.close();
				}
				if(reader!=null){
					reader.close();
				}
				if(bw!=null){
					bw.close();
				}
				if(writer!=null){
					writer.close();
				}
			} catch (Exception e) {
				logger.error("关闭文件IO异常",e);
			}
		}
	}
	
	/**
	 * 往文件path里面写入String字符串,文件不存在则创建,多次写入进行覆盖
	 * 
	 * @param str        字符串
	 * @param filePath   文件路径
	 */
	public static void writeStrToFile(String str, String filePath) {
		FileOutputStream fos = null;
		OutputStreamWriter ow = null;
		BufferedWriter bw = null;
		
		try {
			// FileOutputStream without an append flag creates or truncates the file. The string is
			// written as UTF-8 with no trailing newline added.
			fos = new FileOutputStream(filePath);
			ow = new OutputStreamWriter(fos, "UTF-8");
			bw = new BufferedWriter(ow);
			bw.write(str);
			bw.flush();
		} catch (Exception ex) {
			logger.error("写文件"+filePath+"异常:",ex);
			// An I/O failure is logged and then rethrown as SystemException, which names only the
			// path.
			throw new SystemException("写文件"+filePath+"失败！");
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception e) {
					logger.error("BufferedWriter关闭异常:",e);
				}
			}
			if (ow != null) {
				try {
					ow.close();
				} catch (Exception e) {
					logger.error("OutputStreamWriter关闭异常:",e);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					logger.error("FileOutputStream关闭异常:",e);
				}
			}
		}
	}
	
	/**
	 * 往文件path里面用append方式写入String字符串,文件不存在则创建
	 * 
	 * @param str       字符串
	 * @param filePath  文件路径
	 * @param isAppend  文件内容追加
	 */
	public static void writeStrToFile(String str, String filePath,boolean isAppend) {
		FileOutputStream fos = null;
		OutputStreamWriter ow = null;
		BufferedWriter bw = null;
		
		try {
			// With isAppend false this behaves like the two-argument overload, except that "\r\n"
			// is still added after str.
			fos = new FileOutputStream(filePath,isAppend);
			ow = new OutputStreamWriter(fos, "UTF-8");
			bw = new BufferedWriter(ow);
			bw.write(str);
			// Each call ends its string with "\r\n", so repeated appends produce one line per
			// call.
			bw.write("\r\n");
			bw.flush();
		} catch (Exception ex) {
			logger.error("写文件"+filePath+"异常:",ex);
			throw new SystemException("写文件"+filePath+"失败！");
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception e) {
					logger.error("BufferedWriter关闭异常:",e);
				}
			}
			if (ow != null) {
				try {
					ow.close();
				} catch (Exception e) {
					logger.error("OutputStreamWriter关闭异常:",e);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					logger.error("FileOutputStream关闭异常:",e);
				}
			}
		}
	}
	
	/**
	 * 读取指定文件的文本内容
	 * 
	 * @param filePath     文件路径
	 * @return 返回字符串
	 */
	public static String readFileToStr(String filePath) {
		// Any read failure, including a missing file, is logged and returns whatever was read so
		// far, possibly "".
		String str = "";
		
		FileInputStream fi = null;
		InputStreamReader ir = null;
		BufferedReader br = null;

		try {
			fi = new FileInputStream(filePath);
			ir = new InputStreamReader(fi, "UTF-8");
			br = new BufferedReader(ir);
			String strLine = null;
			while ((strLine = br.readLine()) != null) {
				// Line breaks are dropped, so a file holding "ab\ncd" yields "abcd".
				str += strLine;
			}
		} catch (Exception ex) {
			logger.error("读取文件"+filePath+"内容异常:",ex);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					logger.error("BufferedReader关闭异常:",e);
				}
			}
			if (ir != null) {
				try {
					ir.close();
				} catch (Exception e) {
					logger.error("InputStreamReader关闭异常:",e);
				}
			}
			if (fi != null) {
				try {
					fi.close();
				} catch (Exception e) {
					logger.error("FileInputStream关闭异常:",e);
				}
			}
		}
		
		return str;
	}
}
