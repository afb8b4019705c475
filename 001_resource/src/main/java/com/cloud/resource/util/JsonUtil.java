/*
 * Converts between Java values and JSON text using json-lib's JSONObject and JSONArray. The from*
 * methods serialize a bean, map or list, and give an empty string instead of JSON for null or
 * empty input. The string overloads of toMap and toList parse first, log an error and return null
 * when input is blank or parses to nothing, then delegate to the JSONObject or JSONArray
 * overloads. Callers must therefore treat both an empty string and null as "no data".
 */
package com.cloud.resource.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类提供对JSON字符串格式进行处理操作
 * 
 */
public class JsonUtil {
    /**
     * 记录日志
     */
    private static final Logger logger = LoggerFactory.getLogger(JsonUtil.class);

    /**
     * 将对象转化为JSON字符串格式
     * 
     * @param obj
     *            要转化的对象
     * @return JSON字符串
     */
    public static String fromObject(Object obj) {
        // Null yields an empty string rather than the text "null", so callers test for length zero
        // rather than parsing the result.
        if (obj == null) {
            return "";
        }

        return JSONObject.fromObject(obj).toString();
    }

    /**
     * 将Map转化为JSON字符串格式
     * 
     * @param map
     *            要转化的Map
     * @return JSON字符串
     */
    public static String fromMap(Map<String, Object> map) {
        // An empty map also returns an empty string rather than "{}", so the result for an empty
        // map looks the same as for null.
        if (map == null || map.isEmpty()) {
            return "";
        }

        return JSONObject.fromObject(map).toString();
    }
    
    /**
     * 将List转化为JSON字符串格式
     * 
     * @param list
     *            要转化的List
     * @return JSON字符串
     */
    public static String fromList(List<Object> list) {
        // As with maps, an empty list gives an empty string rather than "[]".
        if (list == null || list.isEmpty()) {
            return "";
        }

        return JSONArray.fromObject(list).toString();
    }

    public static Object toBean(JSONObject jsonObject, Class className) {
        if (jsonObject == null || jsonObject.isEmpty()) {
            return null;
        }

        // json-lib builds an instance of the given class from the object's keys; null or empty
        // input has already returned null before any conversion.
        return JSONObject.toBean(jsonObject, className);
    }

    /**
     * 将JSONObject转MAP
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.isEmpty()) {
            return null;
        }

        // Passing Map.class makes json-lib produce a map keyed by the JSON property names, which
        // is what the cast expects.
        return (Map<String, Object>) toBean(jsonObject, Map.class);
    }

    /**
     * 将Json字符串转MAP
     */
    public static Map<String, Object> toMap(String jsonString) {
        if (jsonString == null || "".equals(jsonString.trim())) {
            logger.error("ToMap异常, 参数为空");
            return null;
        }

        // Parsing happens outside the try block, so malformed JSON text throws from json-lib
        // instead of being logged and turned into null.
        JSONObject jsonObject = JSONObject.fromObject(jsonString);
        // json-lib returns a null object rather than Java null for input such as the literal text
        // null, and isNullObject detects that case.
        if (jsonObject == null || jsonObject.isNullObject()) {
            logger.error("ToMap异常, 参数转换为JSONObject后为空, JSON:" + jsonString);
            return null;
        }

        Map<String, Object> retMap = null;
        try {
            retMap = toMap(jsonObject);
        }
        catch (Exception e) {
            logger.error("ToMap异常", e);
        }

        return retMap;
    }

    /**
     * 将JSONArray转List
     * 
     * @param jsonArray
     *            要转化的JSONArray
     * @return List
     */
    public static List<Object> toList(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.isEmpty()) {
            logger.error("toList异常, 参数为空");
            return null;
        }

        // Each array element is converted with Map.class as the target, so an array of objects
        // becomes a list of maps.
        return (List) JSONArray.toCollection(jsonArray, Map.class);
    }

    /**
     * 将Json字符串转List
     */
    public static List<Object> toList(String jsonString) {
        if (jsonString == null || "".equals(jsonString.trim())) {
            logger.error("toList异常, 参数为空");
            return null;
        }

        JSONArray jsonArray = JSONArray.fromObject(jsonString);
        // Unlike toMap, an empty array such as "[]" is logged as an error and yields null, not an
        // empty list.
        if (jsonArray == null || jsonArray.isEmpty()) {
            logger.error("toList异常, 参数转换为JSONObject后为空, JSON:" + jsonString);
            return null;
        }

        List<Object> retList = null;
        try {
            retList = toList(jsonArray);
        }
        catch (Exception e) {
            logger.error("toList异常", e);
        }

        return retList;
    }

    /**
     * Demonstrates toMap on a hand-built object: the nested list of strings comes back under its
     * key and is printed element by element.
     */
    public static void main(String[] args) {
        List<String> hosts = new ArrayList<String>();
        hosts.add("DC-4A-3E-6D-D9-82");

        JSONObject obj = new JSONObject();
        obj.put("cpunum", "4");
        obj.put("customer", "示例客户公司");
        obj.put("createtime", "2016-12-20");
        obj.put("host_uniquecode_list", hosts);
        // Putting cpunum again replaces the earlier entry with the same value, so the object still
        // holds four keys.
        obj.put("cpunum", "4");

        Map<String, Object> ret = toMap(obj);
        List<String> hosts2 = (List<String>) ret.get("host_uniquecode_list");
        for (String s : hosts2) {
            System.out.println(s);
        }
    }
}
