/*
 * Declares the host contract: start, stop, restart, delete and upgrade, cluster setting and
 * unsetting, mending, NIC and disk queries, storage links, firewall and ACL rules, deployment and
 * OSD host handling. It also holds the status, authentication, mending and deploy-state codes
 * shared by implementers and callers. Every code is a String, so comparisons must use equals
 * rather than numeric checks. Only settingCluster declares the checked SystemException.
 */
package com.cloud.resource;

import com.system.SystemException;

import java.util.Map;

public interface IHost {
    /**
     * Host status values kept as strings; two of the five are negative, but they still compare as
     * text, not as numbers.
     */
    String STATUS_RUN = "1";
    String STATUS_STOP = "0";
    String STATUS_EXCEPTION = "-1";
    String STATUS_HACHECK = "-2";
    String STATUS_OFFLINE = "2";

    /**
     * Authentication flags use "1" and "0", while the mending flags just below use "true" and
     * "false", so the two pairs are not interchangeable.
     */
    String AUTHENTICATION_TRUE = "1";
    String AUTHENTICATION_FALSE = "0";
    String ISMENDING_TRUE = "true";
    String ISMENDING_FALSE = "false";
    /**
     * Four deployment state strings, "0" through "3"; the last constant is spelled FAILD, and
     * callers must use that name exactly.
     */
    String DEPLOY_STATE_NO = "0";
    String DEPLOY_STATE_DEPLOYING = "1";
    String DEPLOY_STATE_DEPLOYED = "2";
    String DEPLOY_STATE_FAILD = "3";

    Map<String, Object> start(Map<String, Object> paramsMap);

    Map<String, Object> stop(Map<String, Object> paramsMap);

    Map<String, Object> collectInfoAndupdate(Map<String, Object> param);

    Map<String, Object> restart(Map<String, Object> paramsMap);

    Map<String, Object> delete(Map<String, Object> paramsMap);

    Map<String, Object> upgrade(Map<String, Object> paramsMap);

    /**
     * The only method here that declares the checked SystemException, so every caller must catch
     * or rethrow it.
     */
    Map<String, Object> settingCluster(Map<String, Object> paramsMap) throws SystemException;

    Map<String, Object> unsettingCluster(Map<String, Object> paramsMap);

    Map<String, Object> mending(Map<String, Object> paramsMap);

    Map<String, Object> unMending(Map<String, Object> paramsMap);

    Map<String, Object> queryNICs(Map<String, Object> paramsMap);

    Map<String, Object> queryDisks(Map<String, Object> paramsMap);

    /**
     * queryHosts, modifyHost and queryDeployHosts take string-valued maps; most other operations
     * accept object values.
     */
    Map<String, Object> queryHosts(Map<String, String> params);

    Map<String, Object> modifyHost(Map<String, String> params);

    Map<String, Object> linkStorage(Map<String, Object> params);

    Map<String, Object> unlinkStorage(Map<String, Object> params);

    Map<String, Object> checkNewStores(Map<String, Object> params);

    /**
     * Takes the host id directly instead of a parameter map.
     */
    Map<String, Object> searchLinkStoreByhostId(String hostId);

    Map<String, Object> getEnvCheckItems(Map<String, Object> params);

    Map<String, Object> evncheck(Map<String, Object> params);

    /**
     * Firewall save, delete and list form one set; the ACL rule methods further down form a
     * separate set.
     */
    Map<String, Object> savefirewall(Map<String, Object> params);

    Map<String, Object> deletefirewall(Map<String, Object> params);

    Map<String, Object> getFirewalllist(Map<String, Object> params);

    Map<String, Object> migrateOutAllVm(Map<String, Object> params);

    /**
     * Takes no parameters at all, unlike every other method in this interface.
     */
    Map<String, Object> searchHostStorageState();

    Map<String, Object> searchNetcard(Map<String, Object> params);

    Map<String, Object> addDeployHost(Map<String, Object> params);

    Map<String, Object> configNetworkBind(Map<String, Object> params);

    Map<String, Object> deployJob(Map<String, Object> params);

    Map<String, Object> queryDeployHosts(Map<String, String> params);

    Map<String, Object> devcheck(Map<String, Object> params);

    Map<String, Object> querySystemInfo(Map<String, Object> paramsMap);

    Map<String, Object> searchFullCephHost(Map<String, Object> params);

    Map<String, Object> searchDiskByCephHostId(Map<String, Object> params);

    Map<String, Object> addOsdHost(Map<String, Object> params);

    Map<String, Object> deleteOsdHost(Map<String, Object> params);

    Map<String, Object> configCephDisk(Map<String, Object> params);

    /**
     * 宿主机安全策略
     */
    Map<String, Object> queryHostFirewallAclRules(Map<String, Object> paramsMap);

    /**
     * Adds one ACL rule; it pairs with deleteHostAclRule and with the rule query declared just
     * above it.
     */
    Map<String, Object> hostAddFirewallAclRule(Map<String, Object> paramsMap);

    Map<String, Object> deleteHostAclRule(Map<String, Object> paramsMap);

    /**
     * Opening and closing share one signature and both take object-valued maps.
     */
    Map<String, Object> openHostFirewall(Map<String, Object> paramsMap);

    Map<String, Object> closeHostFirewall(Map<String, Object> paramsMap);

}
