/*
 * Stores, per host, the memory map an event carries in its context under "outMemMap", in a static
 * table shared by every instance, so a later event from the same host replaces the earlier map.
 */
package com.cloud.resource.listener;

import com.event.BaseEventListener;
import com.event.BaseEventObject;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemOutEventListener implements BaseEventListener {
    private static final Logger logger = LoggerFactory.getLogger(MemOutEventListener.class);


    public static Hashtable<String, Hashtable> outHostMemMap = new Hashtable<String, Hashtable>();
    @Override
    public Map<String, Object> doWork(BaseEventObject event) {
        Map<String, Object> map = event.getContext();
        try {
            String hostname = event.getSourceID();
            Map conMap = event.getContext();
            Hashtable<String,Long>  outMemMap = (Hashtable<String,Long>)conMap.get("outMemMap");
           // A null source ID or a missing map makes Hashtable.put throw NullPointerException,
           // which the catch below logs, leaving the table unchanged.
           outHostMemMap.put(hostname,outMemMap);
        }catch (Exception ex){
            logger.error("虚拟机内存泄漏监听处理异常:",ex);
        }
        return null;
    }
}
