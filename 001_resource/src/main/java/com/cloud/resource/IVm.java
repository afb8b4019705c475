/*
 * Declares the VM contract: lifecycle, host and storage migration, cloning, import and export,
 * configuration changes, file backup and restore, rescue and bulk start, plus the shared status
 * and lock codes. Both code sets are strings compared with equals. Most methods return Map<String,
 * Object>; migrateToStorage, moveToStorage and personableCheck return string maps instead.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVm {
    /**
     * VM.STATUS
     * 0:关机,1:运行,2:暂停,3:安装中,4:克隆中-1:运行异常）
     */
    String STATUS_STOP = "0";
    String STATUS_RUN = "1";
    String STATUS_PAUSED = "2";
    String STATUS_INSTALL = "3";
    String STATUS_CLONE = "4";
    /**
     * Values from here on extend the set listed in the comment above: "5", "6", "-2", "-3" and
     * "-10".
     */
    String STATUS_EXPORT = "5";
    String STATUS_IMPORT = "6";
    String STATUS_ERROR = "-1";
    String STATUS_FAIL = "-2";
    String STATUS_NOSURE = "-3";
    /**
     * The lowest status value; like the other negative codes, it is still compared as a string.
     */
    String STATUS_WAITSTART = "-10";

    /**
     * VM.LOCK
     * 0 未锁定，1 迁移，2 迁移存储
     */
    String LOCK_NOLOCK = "0";
    String LOCK_MIGRAGE_TOHOST = "1";

    String LOCK_MIGRAGE_TOSTORE = "2";
    /**
     * Lock values continue past the three listed above, up to "18", with "99" set apart at the
     * end.
     */
    String LOCK_BACKUP_CREATE = "3";
    String LOCK_BACKUP_RESTORE = "4";
    String LOCK_SNAPSHOT_CREATE = "5";
    String LOCK_SNAPSHOT_RESTORE = "6";
    String LOCK_STARTING = "7";
    String LOCK_STOPING = "8";
    String LOCK_EXPORT = "9";
    String LOCK_IMPORT = "10";
    String LOCK_CLONED = "11";
    String LOCK_INSTALL = "12";
    String LOCK_CLONE = "13";
    String LOCK_MOVE_TOSTORE = "14";
    String LOCK_MEM_STOPED = "15";
    String LOCK_DELETE = "16";
    String LOCK_SNAPSHOT_DELETE = "18";
    /**
     * Sits well apart from the sequential codes, so any numeric range check over lock codes would
     * need to allow for it.
     */
    String LOCK_NOSURE = "99";

    /**
     * The earlier operations take raw Maps; from delete onward the parameter type becomes
     * Map<String, Object>.
     */
    Map<String, Object> search(Map params);

    Map<String, Object> getConnectionData(Map params);

    Map<String, Object> getDomainXml(Map params);

    Map<String, Object> start(Map params);

    Map<String, Object> restart(Map params);

    Map<String, Object> install(Map params);

    Map<String, Object> clone(Map params);

    Map<String, Object> clonevmFromVdisk(Map params);

    Map<String, Object> delete(Map<String, Object> params);

    Map<String, Object> sleep(Map<String, Object> params);

    Map<String, Object> resume(Map<String, Object> params);

    Map<String, Object> destroy(Map<String, Object> params);

    Map<String, Object> shutdown(Map<String, Object> params);

    /**
     * Host migration takes object-valued maps, while the two storage migrations below use string
     * maps in both directions.
     */
    Map<String, Object> migrateToHost(Map<String, Object> params);

    Map<String, String> migrateToStorage(Map<String, String> params);

    Map<String, String> moveToStorage(Map<String, String> params);

    Map<String, Object> modifyVmInfo(Map<String, Object> params);

    Map<String, Object> modifyVncPwd(Map<String, Object> params);

    Map<String, Object> exportVm(Map<String, Object> params);

    Map<String, Object> importVm(Map<String, Object> params);

    /**
     * Returns a string map rather than object values.
     */
    Map<String, String> personableCheck(Map<String, Object> params);

    Map<String, Object> setWeight(Map<String, Object> params);

    /**
     * 虚拟机备份
     */
    Map<String, Object> vmFileBackup(Map<String, Object> paramsMap);

    /**
     * 用户自定义表中添加数据
     */
    Map<String, Object> updateCustomTable(Map<String, Object> paramsMap);

    /**
     * 查询用户自定义表中数据
     */
    Map<String, Object> searchCustomTable(Map<String, Object> paramsMap);

    /**
     * 虚拟机文件还原
     */
    Map<String, Object> vmFileRestore(Map<String, Object> paramsMap);

    /**
     * 异构系统虚机导入
     */
    Map<String, Object> importHeterogenous(Map<String, Object> paramsMap);

    /**
     * 虚拟机救援
     */
    Map<String, Object> rescueVm(Map<String, Object> paramsMap);

    /**
     * 查询虚机镜像实际占用大小
     */
    Map<String, Object> actualsize(Map<String, Object> paramsMap);

    /**
     * 开启虚拟机usb3.0
     */
    Map<String, Object> enableUsb3(Map<String, Object> paramsMap);
    /**
     * 异常中断迁移存储，回滚
     */
    Map<String, Object> migrateStorageRollback(Map<String, Object> paramsMap);

    /**
     * 获取虚机中allow_auto_converge配置
     */
    Map<String, Object> getmigrateconf(Map<String, Object> paramsMap);

    /**
     * 设置虚机中allow_auto_converge配置
     */
    Map<String, Object> setmigrateconf(Map<String, Object> paramsMap);
    /**
     * 虚拟机登录密码重置
     */
    Map<String, Object> pwdModify(Map<String, Object> paramsMap);
    /**
     * 批量开启虚机
     */
    Map<String, Object> startAllVm(Map<String, Object> paramsMap);
}
