/*
 * Declares system parameter search and modify, config file delivery and log download over raw
 * Maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface ISystem {
    /**
     * Takes no parameters, unlike every other operation here.
     */
    Map searchParams();

    Map modifyParams(Map params);

    Map configFileDelivery(Map params);

    Map downloadLog(Map params);

    /**
     * 宿主机安全策略
     */
    Map<String, Object> searchHostFirewallState(Map<String, Object> params);
}
