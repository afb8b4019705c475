/*
 * A JAXB XmlAdapter that turns any object into XStream XML text and back. It builds a new XStream
 * with a DOM driver on each call, so no converter state is shared between calls.
 */
package com.cloud.resource.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * 对象XML转换
 * 
 */
public class ObjectConverter extends XmlAdapter<String, Object>
{
    /**
     * object 转 字符串
     */
    @Override
    public String marshal(Object o)
    {
        XStream xs = new XStream(new DomDriver());
        
        String str = null;
        try
        {
            str = xs.toXML(o);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        
        return str;
    }

    /**
     * 字符串转object
     */
    @Override
    public Object unmarshal(String str)
    {
        XStream xs = new XStream(new DomDriver());
        // Deserialization starts from XStream's default type permissions and additionally allows
        // every type under the com.cloud packages; other types are rejected during fromXML.
        XStream.setupDefaultSecurity(xs);
        xs.allowTypesByWildcard(new String[] {"com.cloud.**"});
        Object obj = null;
        try
        {
            // Any failure, including a rejected type or malformed XML, leaves obj null. So
            // unmarshal returns null, whereas marshal wraps its errors in a RuntimeException.
            obj = xs.fromXML(str);
        }
        catch (Exception e)
        {
        }
        
        return obj;
    }
    
}
