/*
 * Declares alarm search and alarm modification, both driven by string-keyed parameter maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface IAlarm {

    Map<String, Object> searchAlarms(Map<String, Object> params);

    Map<String, String> modifyAlarm(Map<String, Object> params);

}
