/*
 * Validates request parameters that arrive as strings. On failure it throws SystemException with a
 * message built from the parameter name: the value is blank, too long, outside an allowed set, not
 * numeric, out of range or wrongly formatted. Most checks cast a non-null value to String, so a
 * value of another type fails with ClassCastException before any rule applies. The name and ID
 * checks also look up the IGridData service through Activator and query it to reject values that
 * already exist. checkResId returns the stored name of an existing resource, and isMatch, which
 * requires the whole string to match, backs every pattern check.
 */
package com.cloud.resource.util;

import com.cloud.resource.active.Activator;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 输入参数校验公共方法
 * 
 */
public class ResParamUtil
{

    public static void checkNotNullParam(String obj, Object objValue)
    {
        // Null or whitespace-only values are rejected; the length limit counts the untrimmed
        // string, so 201 characters including spaces fails.
        if (null == objValue || ((String) objValue).trim().equals("")) {
            throw new SystemException(obj + ",不能为空");
        }
        else if (objValue.toString().length() > 200) {
            throw new SystemException(obj + ",长度不超过200个字符");
        }
    }
    
    public static void checkLenthParam(String obj, Object objValue)
    {
        // Blank or null values are accepted without error, which makes the parameter optional;
        // only a present value longer than 200 characters is rejected.
        if (null == objValue || ((String) objValue).trim().equals("")) {
            
        }
        else if (objValue.toString().length() > 200) {
            throw new SystemException(obj + ",长度不超过200个字符");
        }
    }

    public static void checkEnumParam(String obj, Object objValue, String enums)
    {
        if (null == objValue || ((String) objValue).trim().equals("")) {
            throw new SystemException(obj + ",不能为空");
        }
        
        // A null enums list skips the membership test, so only the non-blank rule applies.
        if (enums == null)
        {
            return;
        }
        
        // enums is a comma-separated list matched exactly, with no trimming or case folding. With
        // "on,off", "on" passes but "ON" or "on " fails, and "on, off" would require " off" with
        // its leading space.
        String[] temp = enums.split(",");
        boolean contains = false;
        for (String s : temp) {
            if (objValue.equals(s)) {
                contains = true;
                break;
            }
        }

        if (!contains)
        {
            throw new SystemException(obj + ",不符合规范，只能为：'" + enums + "'之一");
        }
    }

    public static void checkBooleanParam(String obj, Object objValue) {
        if (null == objValue || ((String) objValue).trim().equals(""))
        {
        	throw new SystemException(obj + ",不能为空");
        }

        // Only the lowercase strings true and false pass; "True" or " true" is rejected.
        if ("true".equals(objValue)
                || "false".equals(objValue)) {
            ;
        }
        else
        {
            throw new SystemException(obj + ",不符合规范，只能为：'" + "true"
                    + "'或'" + "false" + "'");
        }
    }
    
    /**
     * 对参数范围int值进行校验
     * 
     * @param obj
     *            被检验对象
     * @param objValue
     *            被检验值
     * @param minValue
     *            最小值
     * @param maxValue
     *            最大值
     */
    public static void checkIntegerParam(String obj, Object objValue,
            int minValue, int maxValue) {
        if (null == objValue || ((String) objValue).trim().equals("")) {
            throw new SystemException(obj + ",不能为空");
        }

        // The pattern admits an optional sign followed by digits, so "12" and "-3" pass while
        // "1.5" or "1 2" fail before parsing.
        if (!isMatch("^[+-]?[0-9]+$", objValue.toString())) {
            throw new SystemException(obj + ",只能为 整数");
        }

        // The range failures below are thrown inside this try and land in its catch, so the
        // handler must tell them apart from parse errors.
        try {
            if (minValue > Integer.parseInt(objValue.toString())) {
                throw new SystemException(obj + ",不能小于" + minValue);
            }

            if (maxValue < Integer.parseInt(objValue.toString())) {
                throw new SystemException(obj + ",不能大于" + maxValue);
            }
        }
        catch (Exception e) {
            String expMessage;
            // Messages containing ",不能" come from the range checks and are rethrown unchanged.
            // Anything else becomes the generic invalid-input message, for example the
            // NumberFormatException for "3000000000", which passes the pattern but exceeds the int
            // range.
            if (e.getMessage().indexOf(",不能") >= 0)
                expMessage = e.getMessage();
            else
                expMessage = obj + "输入不合法";
            throw new SystemException(expMessage);
        }

    }

    /**
     * 对参数范围int值进行校验（允许为0）
     * 
     * @param obj
     *            被检验对象
     * @param objValue
     *            被检验值
     * @param minValue
     *            最小值
     * @param maxValue
     *            最大值
     */
    public static void checkPositiveIntegerParam(String obj, Object objValue,
            int minValue, int maxValue) {
        if (null == objValue || ((String) objValue).trim().equals("")) {
            throw new SystemException(obj + ",不能为空");
        }

        // With matches(), the alternation accepts either exactly "0" or digits starting with 1 to
        // 9. So "05", "+5" and "-5" are rejected, and a minValue below zero never rejects
        // anything.
        if (!isMatch("^([0])|([1-9][0-9]*)+$", objValue.toString())) {
            throw new SystemException(obj + ",只能为 整数");
        }

        try {
            if (minValue > Integer.parseInt(objValue.toString())) {
                throw new SystemException(obj + ",不能小于" + minValue);
            }

            if (maxValue < Integer.parseInt(objValue.toString())) {
                throw new SystemException(obj + ",不能大于" + maxValue);
            }
        }
        catch (Exception e) {
            String expMessage;
            // Same split as in checkIntegerParam: range messages pass through, while overflow and
            // other errors become the invalid-input message.
            if (e.getMessage().indexOf(",不能") >= 0)
                expMessage = e.getMessage();
            else
                expMessage = obj + "输入不合法";
            throw new SystemException(expMessage);
        }

    }

    /**
     * 对参数值int值进行校验（不校验范围）
     * 
     * @param obj
     *            被检验对象
     * @param objValue
     *            被检验值
     */
    public static void checkIntegerParam(String obj, Object objValue) {
        if (null == objValue || ((String) objValue).trim().equals("")) {
            throw new SystemException(obj + ",不能为空");
        }

        if (!isMatch("^[+-]?[0-9]+$", objValue.toString())) {
            throw new SystemException(obj + ",只能为 整数");
        }

        try {
            // The pattern does not bound the number of digits, so parsing is what rejects values
            // outside the int range, such as "99999999999".
            Integer.parseInt((String) objValue);
        }
        catch (Exception e) {
            throw new SystemException(obj + "输入不合法");
        }
    }

    public static void checkRealParam(String obj, Object objValue,
            float minValue, float maxValue) {
        if (null == objValue || ((String) objValue).trim().equals("")) {
            throw new SystemException(obj + ",不能为空");
        }

        // A value must be a signed integer or a decimal with digits on both sides of the point:
        // "2" and "-0.5" pass, while ".5", "5." and "1e3" do not.
        if (!isMatch("^[+-]?[0-9]+$", objValue.toString())
                && !isMatch("^[+-]?[0-9]+\\.[0-9]+$", objValue.toString())) {
            throw new SystemException(obj + ",只能为数值");
        }

        // Any string the two patterns admit parses as a float without exception, so only the range
        // checks can throw here.
        if (minValue > Float.parseFloat(objValue.toString())) {
            throw new SystemException(obj + ",不能小于" + minValue);
        }

        if (maxValue < Float.parseFloat(objValue.toString())) {
            throw new SystemException(obj + ",不能大于" + maxValue);
        }

    }

    /**
     * 命名规范公用校验方法（允许中文），并校验名称是否已存在
     * 
     * @param obj
     *            被检验对象
     * @param objValue
     *            被检验参数值
     */
    public static void checkNameLimitParam(String obj, Object objValue, String resType) {
        if (null == objValue || ((String) objValue).trim().equals("")) {
            throw new SystemException(obj + ",不能为空");
        }

        if (!isMatch("[A-Za-z0-9\\u4e00-\\u9fa5_-]+", objValue.toString())) {
            throw new SystemException(obj + ",只能为中文、 字母、数字、下划线、中横杠的组合");
        }

        // Length is checked after the pattern, so a valid-looking 150-character name reports the
        // length error, not the character error.
        if (objValue.toString().length() > 100) {
            throw new SystemException(obj + ",长度不超过100个字符");
        }

        // 验证该名称是否已存在
        IGridData gd = (IGridData)Activator.getReferenceService(IGridData.class.getName());
        // Uniqueness is checked only when resType is given, by searching the attribute resType
        // plus ".name", for example "vm.name" for resType vm; any hit means the name is taken.
        if(resType != null){
        	List<?> list = gd.searchAttribute(resType + ".name", objValue.toString());
            if (list != null && list.size() > 0) {
                throw new SystemException(obj + ":'" + objValue + "'已存在");
            }
        }
    }

    /**
     * 命名规范公用校验方法，true标识允许中文， false 标识不允许中文
     * 
     * @param obj
     *            被检验对象
     * @param objValue
     *            被检验参数值
     * @param isChineseAllow
     *            允许中文
     */
    public static void checkNameLimitParam(String obj, Object objValue, String resType,
            Boolean isChineseAllow) {
        if (null == objValue || ((String) objValue).trim().equals("")) {
            throw new SystemException(obj + ",不能为空");
        }

        // isChineseAllow is unboxed, so it must not be null. false restricts names to ASCII
        // letters, digits, underscore and hyphen, and true adds the CJK range.
        if (!isChineseAllow && !isMatch("[A-Za-z0-9_-]+", objValue.toString())) {
            throw new SystemException(obj + ",只能为 字母、数字、下划线、中横杠的组合");
        }

        if (isChineseAllow && !isMatch("[A-Za-z0-9\\u4e00-\\u9fa5_-]+", objValue.toString())) {
            throw new SystemException(obj + ",只能为中文、 字母、数字、下划线、中横杠的组合");
        }

        if (objValue.toString().length() > 100) {
            throw new SystemException(obj + ",长度不超过100个字符");
        }
        
        // The service is fetched even when resType is null, although it is queried only when
        // resType is set.
        IGridData gd = (IGridData)Activator.getReferenceService(IGridData.class.getName());
        // 验证该名称是否已存在
        if(resType != null){
        	List<?> list = gd.searchAttribute(resType + ".name", objValue.toString());
            if (list != null && list.size() > 0) {
                throw new SystemException(obj + ":'" + objValue + "'已存在");
            }
        }
    }

    /**
     * 添加对象时对AddID校验。
     * 
     * @param ObjName
     *            被检验参数名称
     * @param objValue
     *            被检验参数值
     */
    public static void checkAddIdParam(String ObjName, Object objValue) {
        // The cast comes before the null test, so objValue must be a String or null.
        String objId = (String) objValue;
        if (null == objId || objId.trim().equals("")) {
            throw new SystemException(ObjName + ",不能为空");
        }

        if (!isMatch("[A-Za-z0-9_-]+", objValue.toString())) {
            throw new SystemException(ObjName + ",只能为 字母、数字、下划线、中横杠的组合");
        }

        // IDs are limited to 50 characters of ASCII letters, digits, underscore and hyphen;
        // Chinese characters are not accepted here.
        if (objId.length() > 50) {
            throw new SystemException(ObjName + ",长度不超过50个字符");
        }
        
        IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
        // 验证该ID是否已存在
        Map<String, String> vmMap = grid.getResInfo(objId);
        // An ID counts as existing when getResInfo returns a non-empty map for it; a null or empty
        // map means the ID is free.
        if(vmMap != null && !vmMap.isEmpty())throw new SystemException(ObjName + ",已存在");
    }

    /**
     * 校验ID是否存在。并返回名称。
     * 
     * @param type
     *            请求中的type
     * @param resId
     *            请求中的 resId
     * @return 返回资源名称
     */
    public static String checkResId(String type, Object resId) {
        if (null == resId || ((String) resId).trim().equals("")) {
            throw new SystemException(type + "不能为空");
        }
        
        IGridData gd = (IGridData)Activator.getReferenceService(IGridData.class.getName());
        // 查询资源信息
        Map<String, String> map = gd.getResInfo(resId.toString());

        // A found resource has attribute keys of the form type.attribute; the loop takes whichever
        // key the map's iterator returns first and stops.
        if (map != null && !map.isEmpty()) {
        	// 资源类型取第一个属性键中"."之前的部分
        	String resType = "";
        	Iterator<String> iterator = map.keySet().iterator();
        	while(iterator.hasNext()){
        		resType = iterator.next();
        		break;
        	}
        	// Example: a first key "vm.cpu" gives resType "vm", and the method returns the value
        	// under "vm.name", or null if that key is absent. A first key without a dot makes
        	// indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        	resType = resType.substring(0, resType.indexOf("."));
            return map.get(resType + ".name");
        }

        // A null or empty map means there is no such resource, and it is reported as not existing.
        throw new SystemException(type + ":" + resId + ",不存在");
    }

    /**
     * 校验日期。并返回Date对象。
     * 
     * @param type
     *            请求中的type
     * @param dateparam
     *            请求中的date参数
     * @return 返回Date
     */
    public static Date checkDate(String type, Object dateparam) {
        if (null == dateparam || ((String) dateparam).trim().equals("")) {
            throw new SystemException(type + "不能为空");
        }

        Date date;
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. The
        // formatter is lenient by default, so out-of-range fields roll over, and parse ignores any
        // text after a valid prefix.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = df.parse(dateparam.toString());
        }
        catch (ParseException e) {
            throw new SystemException(type + "'" + dateparam + "'格式不正确");
        }
        return date;
    }

    public static boolean isMatch(String regex, String orginal) {
        // The pattern is compiled on every call, and matches() requires the whole string to match,
        // so callers' patterns need no ^ or $ anchors.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(orginal);
        return matcher.matches();
    }

    public static boolean isNullOrEmpty(String sValue) {
        // Whitespace-only strings also count as empty.
        if (sValue == null || "".equals(sValue.trim())) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public static boolean isNullOrZero(List list) {
        // True for null or a list with no elements.
        if (list == null || list.size() < 1) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public static void checkShareDiskNameLimitParam(String obj, Object objValue, String resType)
    {
        if (null == objValue || ((String) objValue).trim().equals(""))
        {
            throw new SystemException(obj + ",不能为空");
        }
        
        // Same character and 100-character rules as checkNameLimitParam.
        if (!isMatch("[A-Za-z0-9\\u4e00-\\u9fa5_-]+", objValue.toString()))
        {
            throw new SystemException(obj + ",只能为中文、 字母、数字、下划线、中横杠的组合");
        }
        
        if (objValue.toString().length() > 100)
        {
            throw new SystemException(obj + ",长度不超过100个字符");
        }

        // 验证该名称是否已存在
        IGridData gd = (IGridData)Activator.getReferenceService(IGridData.class.getName());
        if (resType != null)
        {
        	// The name and a dev.type of sharedisk are passed to searchResByType together as one
        	// query. Any entry it returns means the shared disk name is taken.
        	Map<String,String> searchMap = new HashMap<String, String>();
        	searchMap.put(resType + ".name", objValue.toString());
        	searchMap.put(resType + ".dev.type", "sharedisk");
        	
        	List<Map<String,String>> res = gd.searchResByType(searchMap, resType);
            if (res != null && res.size() > 0)
            {
                throw new SystemException(obj + ":'" + objValue + "'已存在");
            }
        }
        
    }
    
}
