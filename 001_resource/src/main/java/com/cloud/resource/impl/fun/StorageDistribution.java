/*
 * Turns text listings of storage contents into per-store usage summaries for three listing
 * layouts: file stores with whitespace columns, block stores with pipe-separated fields, and
 * network stores whose sizes carry unit suffixes. Each method walks a list of store ids alongside
 * a parallel list of listing texts and sorts each line into virtual disk, shared disk, snapshot or
 * backup by substrings it contains. It converts the line's size to GiB and joins the item with
 * caller-supplied record lists to attach VM ids, names and a template flag. Item maps and per-kind
 * totals form one summary map per store, appended to resList, which calls on one instance keep
 * adding to.
 */
package com.cloud.resource.impl.fun;

import com.grid.gridinfo.IGridData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An instance is used by calling one or more of the get*Info methods and then reading resList; the
 * methods return nothing themselves.
 */
public class StorageDistribution {
    /**
     * Static, so every instance shares this one reference. The block and network methods replace
     * it with a new map at the start of each store and add that map to resList at the end, so
     * after such a call it refers to the last store's summary. The file method assigns it too but
     * builds its summary in a local map.
     */
    static IdentityHashMap map = null;
    /**
     * The only output: one summary map per store, in input order, accumulated over every call on
     * this instance. The shown code only appends to it.
     */
    public List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();

    /**
     * filestoreidList and fileinfoList are parallel, so entry i of each describes the same store
     * and fileinfoList must be at least as long. Share lines are never matched by any branch here,
     * so file-store summaries always report an empty share list and a share total of 0.
     */
    public void getFileStoreInfo(List filestoreidList, List fileinfoList, IGridData grid, List<Map> vmdisk, List<Map> sharedisk, List<Map> snapshot, List<Map> backup, List templateList) {
        for (int i = 0; i < filestoreidList.size(); i++) {
            // Totals in GiB, each the sum of per-item sizes after every item has already been
            // rounded to two decimals.
            float vdiskTotalSize = 0;
            float backupTotalSize = 0;
            float snapTotalSize = 0;

            float shareTotalDiskSize = 0;
            List<IdentityHashMap<String, Object>> vdiskList = new ArrayList<IdentityHashMap<String, Object>>();
            List<IdentityHashMap<String, Object>> shareDiskList = new ArrayList<IdentityHashMap<String, Object>>();
            List<IdentityHashMap<String, Object>> backUpList = new ArrayList<IdentityHashMap<String, Object>>();
            List<IdentityHashMap<String, Object>> snapShotList = new ArrayList<IdentityHashMap<String, Object>>();
            this.map = new IdentityHashMap<String, Object>();

            String fileStoreid = (String) filestoreidList.get(i);
            String fileInfo = (String) fileinfoList.get(i);

            // A listing containing the runCommandError marker is skipped as a whole: no items and
            // no summary map are produced for that store.
            if (fileInfo.indexOf("runCommandError") < 0) {
                String[] fileInfos = fileInfo.split("\n");
                for (int m = 0; m < fileInfos.length; m++) {

                    IdentityHashMap<String, Object> snapShotMap = new IdentityHashMap<String, Object>();

                    IdentityHashMap<String, Object> backUpMap = new IdentityHashMap<String, Object>();

                    IdentityHashMap<String, Object> vdiskMap = new IdentityHashMap<String, Object>();

                    // Key objects are created afresh for each line with new String.
                    // IdentityHashMap compares keys by reference, so a second put with the same
                    // object overwrites, while an equal but distinct string would add a separate
                    // entry. A get with the plain literal does not find these entries; readers
                    // must iterate the entries.
                    String snapshotsize = new String("snapshot.size");
                    String snapshotname = new String("snapshot.vmname");
                    String snapshotvmid = new String("snapshot.vmid");

                    String backupsize = new String("backup.size");
                    String backupvmid = new String("backup.vmid");
                    String backupvmname = new String("backup.vmname");

                    String vdiskid = new String("vdisk.id");
                    String vdisksize = new String("vdisk.size");
                    String vdiskvmid = new String("vdisk.vmid");
                    String vdiskvmname = new String("vdisk.vmname");
                    String vdiskVmTemplate = new String("vdisk.template");

                    String snapVdiskId = new String("snapshot.vdisk.id");
                    String backupVdiskId = new String("backup.vdisk.id");

                    String storageIds = new String("storageId");


                    String strInfo = fileInfos[m].trim();
                    // Snapshot line. It is tested before the backup branch, so a line containing
                    // both .snap- and .bak counts only as a snapshot. The vdisk test further down
                    // excludes any .snap, so a line with .snap but not .snap- is counted nowhere.
                    if (strInfo.indexOf(".snap-") != -1) {

                        // The last space-separated token is the snapshot file name. It needs at
                        // least 36 characters because its first 36 are the VM id. A shorter name
                        // skips the line, and the continue also skips the vdisk test below.
                        String snapinfo = strInfo.substring(strInfo.lastIndexOf(" ") + 1);

                        if (snapinfo.length() < 36) {
                            continue;
                        }
                        // At most 40 characters identify the snapshot's disk: a 50-character name
                        // keeps its first 40, a 38-character name keeps all 38.
                        String snapvdiskId = snapinfo.substring(0, Math.min(40, snapinfo.length()));
                        String fileVmId = snapvdiskId.substring(0, 36);

                        String reg = "\\s+";
                        // Runs of whitespace collapse to single spaces so index 4 is always the
                        // fifth column whatever the padding. That column must hold a number of
                        // bytes, or parseFloat throws.
                        String regStr = strInfo.replaceAll(reg, " ");
                        String[] resultsnapInfo = regStr.trim().split(" ");
                        String snapSize = resultsnapInfo[4];
                        // Bytes to GiB, then rounded half-up to two decimals: 1234567890 bytes is
                        // about 1.1498 GiB and is stored as 1.15.
                        float snapResultSize = Float.parseFloat(snapSize) / 1024 / 1024 / 1024;
                        BigDecimal df = new BigDecimal(snapResultSize);
                        snapResultSize = df.setScale(2, df.ROUND_HALF_UP).floatValue();
                        snapTotalSize = snapTotalSize + snapResultSize;
                        snapShotMap.put(snapshotsize, snapResultSize);

                        snapShotMap.put(snapVdiskId, snapvdiskId);

                        String vmId = null;
                        String snapShotVmName = null;
                        // Linear scan with no break, so when several records carry the same
                        // SNAPSHOTVMID the last one supplies the name. With no match both values
                        // stay null and the vmid and vmname keys are left out of the map.
                        Iterator iterator = snapshot.iterator();
                        while (iterator.hasNext()) {
                            Map<String, Object> map = (Map<String, Object>) iterator.next();
                            String snapshotVmId = (String) map.get("SNAPSHOTVMID");
                            if (fileVmId.equals(snapshotVmId)) {
                                vmId = snapshotVmId;
                                snapShotVmName = (String) map.get("ATTRVALUE");
                            }

                        }

                        if (!"".equals(vmId) && vmId != null) {
                            snapShotMap.put(snapshotvmid, vmId);
                        }
                        if (!"".equals(snapShotVmName) && snapShotVmName != null) {
                            snapShotMap.put(snapshotname, snapShotVmName);
                        }

                        snapShotMap.put(storageIds, fileStoreid);
                        snapShotList.add(snapShotMap);

                    } else if (strInfo.indexOf(".bak") != -1) {
                        // Backup line. The last token is the backup file name: its first 36
                        // characters are the VM id, and the whole token is compared with the
                        // records' disk names. Names shorter than 36 characters skip the line.
                        String vmbackId = strInfo.substring(strInfo.lastIndexOf(" ") + 1);

                        if (vmbackId.length() < 36) {
                            continue;
                        }

                        String backVmId = null;
                        String backSize = null;
                        String vmId = null;
                        String backupVmName = null;
                        String blockBackvdiskName = null;
                        String backupDiskName = null;
                        float vmbackUpSize = 0;

                        backVmId = vmbackId.substring(0, 36);
                        blockBackvdiskName = vmbackId;
                        String reg = "\\s+";
                        String regStr = strInfo.replaceAll(reg, " ");

                        String[] resultdiskInfo = regStr.trim().split(" ");
                        backSize = resultdiskInfo[4];
                        // Same conversion as for snapshots: 5368709120 bytes gives 5.00 GiB after
                        // rounding.
                        vmbackUpSize = Float.parseFloat(backSize) / 1024 / 1024 / 1024;
                        BigDecimal df = new BigDecimal(vmbackUpSize);
                        vmbackUpSize = df.setScale(2, df.ROUND_HALF_UP).floatValue();
                        backupTotalSize = backupTotalSize + vmbackUpSize;

                        // Each backup record must carry a backupDisk list. The VM match and the
                        // disk-name match are checked separately on every record, so the name and
                        // the disk may come from different records, and for each the last match
                        // wins.
                        Iterator iterator = backup.iterator();
                        while (iterator.hasNext()) {
                            Map<String, Object> map = (Map<String, Object>) iterator.next();
                            String backupVmId = (String) map.get("BACKUPVMID");
                            if (backVmId.equals(backupVmId)) {
                                vmId = backupVmId;
                                backupVmName = (String) map.get("ATTRVALUE");
                            }
                            List<String> disksuffixlist = (List<String>) map.get("backupDisk");
                            for (String disksuffix : disksuffixlist) {
                                if (blockBackvdiskName.equals(disksuffix)) {
                                    backupDiskName = disksuffix;
                                }
                            }
                        }

                        // When no record lists this file, the disk id is stored as a fixed text
                        // label followed by the file name, so the backup still appears with its
                        // size.
                        if (!"".equals(backupDiskName) && backupDiskName != null) {
                            backUpMap.put(backupVdiskId, backupDiskName);
                        } else {
                            backUpMap.put(backupVdiskId, "仅底层存在备份磁盘:" + blockBackvdiskName);
                        }


                        backUpMap.put(backupsize, vmbackUpSize);
                        backUpMap.put(storageIds, fileStoreid);

                        if (!"".equals(vmId) && vmId != null) {
                            backUpMap.put(backupvmid, vmId);
                        }
                        if (!"".equals(backupVmName) && backupVmName != null) {
                            backUpMap.put(backupvmname, backupVmName);
                        }
                        backUpList.add(backUpMap);
                    }

                    // Not chained to the branches above, so every line is tested again here. Only
                    // lines with none of .bak, .snap or share_ become virtual disks.
                    String fileString = fileInfos[m].trim();
                    if ((fileString.indexOf(".bak") == (-1))
                            && (fileString.indexOf(".snap") == (-1))
                            && (fileString.indexOf("share_") == (-1))) {
                        // The last token is the disk id and must have at least 36 characters.
                        // Shorter tokens, such as those on header or summary lines, are ignored
                        // without error.
                        String vdiskId = fileString.substring(fileString.lastIndexOf(" ") + 1);
                        if (vdiskId.length() >= 36) {

                            String reg = "\\s+";
                            String regStr = fileString.replaceAll(reg, " ");
                            String[] resultdiskInfo = regStr.trim().split(" ");
                            String diskSize = resultdiskInfo[4];

                            // Long.parseLong, unlike the snapshot and backup branches, needs a
                            // whole byte count, so a fractional size throws. Example: 21474836480
                            // bytes gives 20.00 GiB.
                            float vdiskSize = Long.parseLong(diskSize) / 1024f / 1024 / 1024;
                            BigDecimal df = new BigDecimal(vdiskSize);
                            vdiskSize = df.setScale(2, df.ROUND_HALF_UP).floatValue();

                            String vmId = null;
                            String vdiskVmName = null;
                            // Finds the VM that owns the disk by DISKID; the last matching record
                            // wins. When that VM id is in templateList the disk gets template set
                            // to yes. The flag uses one key object, so repeated matches only
                            // overwrite it.
                            Iterator iterator = vmdisk.iterator();
                            while (iterator.hasNext()) {
                                Map<String, Object> map = (Map<String, Object>) iterator.next();
                                String diskId = (String) map.get("DISKID");
                                if (vdiskId.equals(diskId)) {
                                    vmId = (String) map.get("VMID");
                                    vdiskVmName = (String) map.get("ATTRVALUE");
                                    boolean falg = templateList.contains(vmId);
                                    if(falg){
                                        vdiskMap.put(vdiskVmTemplate,"yes");
                                    }
                                }
                            }

                            // Added to the total before the map is filled, using the rounded size.
                            vdiskTotalSize = vdiskTotalSize + vdiskSize;

                            vdiskMap.put(vdiskid, vdiskId);
                            vdiskMap.put(storageIds, fileStoreid);
                            vdiskMap.put(vdisksize, vdiskSize);

                            if (!"".equals(vmId) && vmId != null) {
                                vdiskMap.put(vdiskvmid, vmId);
                            }
                            if (!"".equals(vdiskVmName) && vdiskVmName != null) {
                                vdiskMap.put(vdiskvmname, vdiskVmName);
                            }
                            vdiskList.add(vdiskMap);
                        }

                    }

                }
                // Local map with literal keys. Literals are interned, so unlike the item maps this
                // summary can be read with get and the same literals. It is only built for stores
                // whose listing had no error marker.
                IdentityHashMap map = new IdentityHashMap();
                map.put("storage.id", fileStoreid);
                map.put("storage.sharedisk.totalsize", shareTotalDiskSize);
                map.put("storage.snapshot.totalsize", snapTotalSize);
                map.put("storage.backup.totalsize", backupTotalSize);
                map.put("storage.vdisk.totalsize", vdiskTotalSize);
                map.put("storage.vdisks", vdiskList);
                map.put("storage.sharedisks", shareDiskList);
                map.put("storage.snapshots", snapShotList);
                map.put("storage.backups", backUpList);
                resList.add(map);

            }
        }
    }

    /**
     * Parses block-store listings, parallel to the store ids. Each listing's first line is skipped
     * and every later line is pipe-separated: field 0 is the item id, field 2 a size ending in g,
     * read directly as GiB. There is no error-marker check, so every store yields a summary map.
     */
    public void getBlockStoreInfo(List blkstoreidList, List blockinfoList, IGridData grid, List<Map> vmdisk, List<Map> sharedisk, List<Map> snapshot, List<Map> backup, List templateList) {
        for (int i = 0; i < blkstoreidList.size(); i++) {
            float vdiskTotalSize = 0;
            float backupTotalSize = 0;
            float snapTotalSize = 0;
            float shareTotalDiskSize = 0;

            List<IdentityHashMap<String, Object>> vdiskList = new ArrayList<IdentityHashMap<String, Object>>();
            List<IdentityHashMap<String, Object>> shareDiskList = new ArrayList<IdentityHashMap<String, Object>>();
            List<IdentityHashMap<String, Object>> backUpList = new ArrayList<IdentityHashMap<String, Object>>();
            List<IdentityHashMap<String, Object>> snapShotList = new ArrayList<IdentityHashMap<String, Object>>();

            // Replaces the shared static map before this store is parsed. Without the new map, the
            // summary puts at the end of the loop would overwrite the previous store's entries,
            // which is already in resList.
            this.map = new IdentityHashMap<String, Object>();
            String blkStoreId = (String) blkstoreidList.get(i);
            String blockinfo = (String) blockinfoList.get(i);
            String[] blockInfos = blockinfo.split("\n");

            // Starts at 1, so the first line is never parsed. An empty listing splits into one
            // empty line and yields no items, only zero totals.
            for (int m = 1; m < blockInfos.length; m++) {

                IdentityHashMap<String, Object> shareDiskMap = new IdentityHashMap<String, Object>();

                IdentityHashMap<String, Object> snapShotMap = new IdentityHashMap<String, Object>();

                IdentityHashMap<String, Object> backUpMap = new IdentityHashMap<String, Object>();

                IdentityHashMap<String, Object> vdiskMap = new IdentityHashMap<String, Object>();

                String sharediskid = new String("sharedisk.id");
                String sharedisksize = new String("sharedisk.size");
                String sharediskname = new String("sharedisk.name");

                String snapshotsize = new String("snapshot.size");
                String snapshotname = new String("snapshot.vmname");
                String snapshotvmid = new String("snapshot.vmid");

                String backupsize = new String("backup.size");
                String backupvmid = new String("backup.vmid");
                String backupvmname = new String("backup.vmname");

                String vdiskid = new String("vdisk.id");
                String vdisksize = new String("vdisk.size");
                String vdiskvmid = new String("vdisk.vmid");
                String vdiskvmname = new String("vdisk.vmname");
                String vdiskVmTemplate = new String("vdisk.template");

                String snapVdiskId = new String("snapshot.vdisk.id");
                String backupVdiskId = new String("backup.vdisk.id");

                String storageIds = new String("storageId");

                // Split on the raw line, so field 0 keeps any leading spaces. A line with fewer
                // than three fields throws when field 2 is read.
                String[] blockMessage = blockInfos[m].split("\\|");

                // Shared disk. This test and the snapshot test below are separate ifs, so a share
                // line is also checked for .snap; only the vdisk branch excludes share_.
                if (blockInfos[m].trim().indexOf("share_") != -1) {
                    String sharediskId = blockMessage[0];
                    // The text before the first g is the number: 10.00g gives 10.0. A size with no
                    // g makes indexOf return -1 and substring throws.
                    float shareDiskSize = Float.parseFloat(blockMessage[2].substring(0, blockMessage[2].indexOf("g")));

                    shareTotalDiskSize = shareTotalDiskSize + shareDiskSize;

                    shareDiskMap.put(sharediskid, sharediskId);
                    String shareDiskName = null;
                    // The last record whose SHAREDISKID equals the id supplies the name. With no
                    // match the name key is left out.
                    Iterator iterator = sharedisk.iterator();
                    while (iterator.hasNext()) {
                        Map<String, Object> map = (Map<String, Object>) iterator.next();
                        String dbSharediskId = (String) map.get("SHAREDISKID");
                        if (sharediskId.equals(dbSharediskId)) {
                            shareDiskName = (String) map.get("ATTRVALUE");
                        }
                    }
                    if (!"".equals(shareDiskName) && shareDiskName != null) {
                        shareDiskMap.put(sharediskname, shareDiskName);
                    }

                    shareDiskMap.put(sharedisksize, shareDiskSize);


                    shareDiskMap.put(storageIds, blkStoreId);

                    shareDiskList.add(shareDiskMap);
                }

                // Snapshot. The trimmed line must be at least 40 characters long: the first 36 are
                // the VM id and the first 40 the snapshot's disk id.
                if (blockInfos[m].trim().indexOf(".snap") != -1) {
                    String lvsVmId = blockInfos[m].trim().substring(0, 36);
                    String snapvdiskId = blockInfos[m].trim().substring(0, 40);

                    float snapSize = Float.parseFloat(blockMessage[2].substring(0, blockMessage[2].indexOf("g")));

                    snapTotalSize += snapSize;

                    snapShotMap.put(snapshotsize, snapSize);

                    snapShotMap.put(snapVdiskId, snapvdiskId);

                    String vmId = null;
                    String snapShotVmName = null;
                    Iterator iterator = snapshot.iterator();
                    while (iterator.hasNext()) {
                        Map<String, Object> map = (Map<String, Object>) iterator.next();
                        String snapshotVmId = (String) map.get("SNAPSHOTVMID");
                        if (lvsVmId.equals(snapshotVmId)) {
                            vmId = snapshotVmId;
                            snapShotVmName = (String) map.get("ATTRVALUE");
                        }
                    }

                    if (!"".equals(vmId) && vmId != null) {
                        snapShotMap.put(snapshotvmid, vmId);
                    }
                    if (!"".equals(snapShotVmName) && snapShotVmName != null) {
                        snapShotMap.put(snapshotname, snapShotVmName);
                    }

                    snapShotMap.put(storageIds, blkStoreId);

                    snapShotList.add(snapShotMap);
                } else {
                    // Backup. Reached only for lines without .snap, so a line holding both counts
                    // as a snapshot. The first 53 characters of the trimmed line are compared with
                    // the records' disk names, so the line must be at least that long.
                    if (blockInfos[m].trim().indexOf(".bak") != -1) {
                        float backupSize = Float.parseFloat(blockMessage[2].substring(0, blockMessage[2].indexOf("g")));
                        backupTotalSize += backupSize;

                        String lvsVmId = blockInfos[m].trim().substring(0, 36);
                        String blockBackvdiskName = blockInfos[m].trim().substring(0, 53);

                        String vmId = null;
                        String backupVmName = null;
                        String backupDiskName = null;

                        // Same matching as for file stores: VM by BACKUPVMID and disk by exact
                        // name in the backupDisk list, with the last match winning for each.
                        Iterator iterator = backup.iterator();
                        while (iterator.hasNext()) {
                            Map<String, Object> map = (Map<String, Object>) iterator.next();
                            String backupVmId = (String) map.get("BACKUPVMID");
                            if (lvsVmId.equals(backupVmId)) {
                                vmId = backupVmId;
                                backupVmName = (String) map.get("ATTRVALUE");
                            }
                            List<String> disksuffixlist = (List<String>) map.get("backupDisk");
                            for (String disksuffix : disksuffixlist) {
                                if (blockBackvdiskName.equals(disksuffix)) {
                                    backupDiskName = disksuffix;
                                }
                            }
                        }

                        if (!"".equals(backupDiskName) && backupDiskName != null) {
                            backUpMap.put(backupVdiskId, backupDiskName);
                        } else {
                            backUpMap.put(backupVdiskId, "仅底层存在备份磁盘:" + blockBackvdiskName);
                        }


                        backUpMap.put(backupsize, backupSize);

                        backUpMap.put(storageIds, blkStoreId);

                        if (!"".equals(vmId) && vmId != null) {
                            backUpMap.put(backupvmid, vmId);
                        }
                        if (!"".equals(backupVmName) && backupVmName != null) {
                            backUpMap.put(backupvmname, backupVmName);
                        }
                        backUpList.add(backUpMap);

                    } else if ((blockInfos[m].trim().indexOf(".bak") == (-1))
                            && (blockInfos[m].trim().indexOf(".snap") == (-1))
                            && (blockInfos[m].trim().indexOf("share_") == (-1))) {


                        // The vdisk id is field 0 of the pipe split. Ids shorter than 36
                        // characters are skipped.
                        String vdiskId = blockMessage[0];
                        if (vdiskId.length() >= 36) {
                            // Block sizes are taken as given in GiB, without the two-decimal
                            // rounding applied to file stores.
                            float vdiskSize = Float.parseFloat(blockMessage[2].substring(0, blockMessage[2].indexOf("g")));

                            String vmId = null;
                            String vdiskVmName = null;
                            Iterator iterator = vmdisk.iterator();
                            while (iterator.hasNext()) {
                                Map<String, Object> map = (Map<String, Object>) iterator.next();
                                String diskId = (String) map.get("DISKID");
                                if (vdiskId.equals(diskId)) {
                                    vmId = (String) map.get("VMID");
                                    vdiskVmName = (String) map.get("ATTRVALUE");
                                    boolean falg = templateList.contains(vmId);
                                    if(falg){
                                        vdiskMap.put(vdiskVmTemplate,"yes");
                                    }

                                }
                            }

                            vdiskTotalSize = vdiskTotalSize + vdiskSize;

                            vdiskMap.put(vdiskid, vdiskId);
                            vdiskMap.put(storageIds, blkStoreId);
                            vdiskMap.put(vdisksize, vdiskSize);

                            if (!"".equals(vmId) && vmId != null) {
                                vdiskMap.put(vdiskvmid, vmId);
                            }
                            if (!"".equals(vdiskVmName) && vdiskVmName != null) {
                                vdiskMap.put(vdiskvmname, vdiskVmName);
                            }

                            vdiskList.add(vdiskMap);
                        }
                    }
                }

            }

            // Fills the map assigned at the top of this iteration and adds that same object to
            // resList.
            this.map.put("storage.id", blkStoreId);
            this.map.put("storage.sharedisk.totalsize", shareTotalDiskSize);
            this.map.put("storage.snapshot.totalsize", snapTotalSize);
            this.map.put("storage.backup.totalsize", backupTotalSize);
            this.map.put("storage.vdisk.totalsize", vdiskTotalSize);
            this.map.put("storage.vdisks", vdiskList);
            this.map.put("storage.sharedisks", shareDiskList);
            this.map.put("storage.snapshots", snapShotList);
            this.map.put("storage.backups", backUpList);
            resList.add(this.map);
        }

    }

    /**
     * Parses network-store listings, parallel to the store ids. Lines containing share_ are shared
     * disks, lines with @ snapshots, lines with .bak backups, and lines with none of these virtual
     * disks. Sizes carry unit suffixes and are converted to GiB. Unlike the other two methods, it
     * also queries grid for snapshot and backup ids.
     */
    public void getNetworkStoreInfo(List networkstoreidList, List networkinfoList, IGridData grid, List<Map> vmdisk, List<Map> sharedisk, List<Map> snapshot, List<Map> backup, List templateList) {
        for (int i = 0; i < networkstoreidList.size(); i++) {
            float vdiskTotalSize = 0;
            float backupTotalSize = 0;
            float snapTotalSize = 0;
            float shareTotalDiskSize = 0;


            List<IdentityHashMap<String, Object>> vdiskList = new ArrayList<IdentityHashMap<String, Object>>();
            List<IdentityHashMap<String, Object>> shareDiskList = new ArrayList<IdentityHashMap<String, Object>>();
            List<IdentityHashMap<String, Object>> backUpList = new ArrayList<IdentityHashMap<String, Object>>();
            List<IdentityHashMap<String, Object>> snapShotList = new ArrayList<IdentityHashMap<String, Object>>();

            this.map = new IdentityHashMap<String, Object>();
            String networkStoreId = (String) networkstoreidList.get(i);

            String networkinfo = (String) networkinfoList.get(i);
            String[] networkinfos = networkinfo.split("\n");
            // The last line containing NAME, including a data line that happens to contain it,
            // marks the header. If the header is on the third line (index 2), parsing starts at
            // index 3. With no such line every line is parsed.
            int index = 0;
            for (int m = 0; m < networkinfos.length; m++) {
                if (networkinfos[m].indexOf("NAME") != -1) {
                    index = m + 1;
                }
            }


            for (; index < networkinfos.length; index++) {

                IdentityHashMap<String, Object> shareDiskMap = new IdentityHashMap<String, Object>();

                IdentityHashMap<String, Object> snapShotMap = new IdentityHashMap<String, Object>();

                IdentityHashMap<String, Object> backUpMap = new IdentityHashMap<String, Object>();

                IdentityHashMap<String, Object> vdiskMap = new IdentityHashMap<String, Object>();

                String sharediskname = new String("sharedisk.name");
                String sharediskid = new String("sharedisk.id");
                String sharedisksize = new String("sharedisk.size");

                String snapshotid = new String("snapshot.id");
                String snapshotsize = new String("snapshot.size");
                String snapshotvmid = new String("snapshot.vmid");
                String snapshotname = new String("snapshot.vmname");

                String backupid = new String("backup.id");
                String backupsize = new String("backup.size");
                String backupvmid = new String("backup.vmid");
                String backupvmname = new String("backup.vmname");

                String vdiskid = new String("vdisk.id");
                String vdisksize = new String("vdisk.size");
                String vdiskvmid = new String("vdisk.vmid");
                String vdiskVmTemplate = new String("vdisk.template");
                String vdiskvmname = new String("vdisk.vmname");

                String snapVdiskId = new String("snapshot.vdisk.id");
                String backupVdiskId = new String("backup.vdisk.id");

                String storageIds = new String("storageId");

                // The first 42 characters of the trimmed line are the shared disk id, so the line
                // must be at least that long.
                if (networkinfos[index].trim().indexOf("share_") != -1) {
                    String sharediskId = networkinfos[index].trim().substring(0, 42);
                    String shareDiskSize = "";
                    // Split on single spaces of the untrimmed line, so padding yields empty
                    // tokens. Those contain no unit letter and the scan passes over them.
                    String info[] = networkinfos[index].split(" ");
                    // Scans tokens from the right for the size. A token starting with G, M or K is
                    // a unit split from its number, so the previous token is joined to it. A token
                    // with G, M or K after its first character already holds the number. For example,
                    // "... 10 GiB" gives "10GiB" and "... 512MiB" gives "512MiB".
                    for (int z = info.length - 1; z >= 0; z--) {
                        String judge = info[z];
                        if (judge.indexOf("G") == 0 || judge.indexOf("M") == 0 || judge.indexOf("K") == 0) {
                            shareDiskSize = info[z - 1] + judge;
                            break;
                        } else if (judge.indexOf("G") > 0 || judge.indexOf("M") > 0 || judge.indexOf("K") > 0) {
                            shareDiskSize = judge;
                            break;
                        }
                    }
                    float size = 0;
                    // After "iB" is dropped, the suffix sets the scale to GiB: "10G" gives 10.0,
                    // "512M" gives 0.5, and "2048K" gives 2048/1024/1024 = 0.001953125. A value
                    // with no recognized suffix leaves the size at 0, and the entry is still
                    // recorded.
                    shareDiskSize = shareDiskSize.replace("iB", "").trim();
                    // M is tested before K and G. A continue here moves to the next line, so the
                    // snapshot, backup and vdisk tests for this line are skipped as well.
                    if (shareDiskSize.indexOf("M") != -1) {
                        String resultvdiskSize = shareDiskSize.replace("M", "");
                        if (resultvdiskSize.isEmpty()) {
                            continue;
                        } else {
                            size = Float.parseFloat(resultvdiskSize) / 1024;
                        }
                    } else if (shareDiskSize.indexOf("K") != -1) {
                        String resultvdiskSize = shareDiskSize.replace("K", "");
                        if (resultvdiskSize.isEmpty()) {
                            continue;
                        } else {
                            size = Float.parseFloat(resultvdiskSize) / 1024 / 1024;
                        }
                    } else if (shareDiskSize.indexOf("G") != -1) {
                        String resultvdiskSize = shareDiskSize.replace("G", "");
                        if (resultvdiskSize.isEmpty()) {
                            continue;
                        } else {
                            size = Float.parseFloat(resultvdiskSize);
                        }
                    }
                    float shareDisk = size;
                    shareTotalDiskSize += shareDisk;


                    shareDiskMap.put(sharediskid, sharediskId);
                    String shareDiskName = null;
                    // The last record with a matching SHAREDISKID supplies the name; with no match
                    // the name key is left out.
                    Iterator iterator = sharedisk.iterator();
                    while (iterator.hasNext()) {
                        Map<String, Object> map = (Map<String, Object>) iterator.next();
                        String dbSharediskId = (String) map.get("SHAREDISKID");
                        if (sharediskId.equals(dbSharediskId)) {
                            shareDiskName = (String) map.get("ATTRVALUE");
                        }
                    }
                    if (!"".equals(shareDiskName) && shareDiskName != null) {
                        shareDiskMap.put(sharediskname, shareDiskName);
                    }

                    shareDiskMap.put(sharedisksize, shareDisk);


                    shareDiskMap.put(storageIds, networkStoreId);

                    shareDiskList.add(shareDiskMap);

                }


                // Snapshot lines are recognized by @, tested independently of the share test. The
                // trimmed line's first 36 characters are the VM id and its first 40 the snapshot's
                // disk id.
                if (networkinfos[index].trim().indexOf("@") != -1) {
                    String rbdVmId = networkinfos[index].trim().substring(0, 36);
                    String snapvdiskId = networkinfos[index].trim().substring(0, 40);


                    String snapSize = "";
                    String info[] = networkinfos[index].split(" ");
                    // Same right-to-left size scan and unit conversion as for shared disks: 300MiB
                    // becomes 300M and then 300/1024, about 0.293 GiB.
                    for (int z = info.length - 1; z >= 0; z--) {
                        String judge = info[z];
                        if (judge.indexOf("G") == 0 || judge.indexOf("M") == 0 || judge.indexOf("K") == 0) {
                            snapSize = info[z - 1] + judge;
                            break;
                        } else if (judge.indexOf("G") > 0 || judge.indexOf("M") > 0 || judge.indexOf("K") > 0) {
                            snapSize = judge;
                            break;
                        }
                    }
                    float size = 0;
                    snapSize = snapSize.replace("iB", "").trim();
                    if (snapSize.indexOf("M") != -1) {
                        String resultvdiskSize = snapSize.replace("M", "");
                        if (resultvdiskSize.isEmpty()) {
                            continue;
                        } else {
                            size = Float.parseFloat(resultvdiskSize) / 1024;
                        }
                    } else if (snapSize.indexOf("K") != -1) {
                        String resultvdiskSize = snapSize.replace("K", "");
                        if (resultvdiskSize.isEmpty()) {
                            continue;
                        } else {
                            size = Float.parseFloat(resultvdiskSize) / 1024 / 1024;
                        }
                    } else if (snapSize.indexOf("G") != -1) {
                        String resultvdiskSize = snapSize.replace("G", "");
                        if (resultvdiskSize.isEmpty()) {
                            continue;
                        } else {
                            size = Float.parseFloat(resultvdiskSize);
                        }
                    }
                    float snapresultSize = size;

                    snapTotalSize = snapTotalSize + snapresultSize;

                    // Asks grid for records whose snapshot.vmid equals the parsed VM id. Every
                    // returned id is put under the same key object, so only the last one stays,
                    // and an empty result leaves snapshot.id absent.
                    List<Map<String, String>> snaplist = grid.searchRes("snapshot.vmid", rbdVmId);
                    for (Map<String, String> snapInfo : snaplist) {
                        String snapId = snapInfo.get("snapshot.id");
                        snapShotMap.put(snapshotid, snapId);
                    }
                    snapShotMap.put(snapshotsize, snapresultSize);
                    snapShotMap.put(snapVdiskId, snapvdiskId);
                    String vmId = null;
                    String snapShotVmName = null;
                    Iterator iterator = snapshot.iterator();
                    while (iterator.hasNext()) {
                        Map<String, Object> map = (Map<String, Object>) iterator.next();
                        String snapshotVmId = (String) map.get("SNAPSHOTVMID");
                        if (rbdVmId.equals(snapshotVmId)) {
                            vmId = snapshotVmId;
                            snapShotVmName = (String) map.get("ATTRVALUE");
                        }
                    }

                    if (!"".equals(vmId) && vmId != null) {
                        snapShotMap.put(snapshotvmid, vmId);
                    }
                    if (!"".equals(snapShotVmName) && snapShotVmName != null) {
                        snapShotMap.put(snapshotname, snapShotVmName);
                    }

                    snapShotMap.put(storageIds, networkStoreId);
                    snapShotList.add(snapShotMap);


                }


                // Backup line. The VM id is the first 36 characters of the trimmed line and the
                // disk name, read below, the first 53.
                if (networkinfos[index].trim().indexOf(".bak") != -1) {
                    String rbdVmId = networkinfos[index].trim().substring(0, 36);
                    String backSize = "";
                    String info[] = networkinfos[index].split(" ");
                    for (int z = info.length - 1; z >= 0; z--) {
                        String judge = info[z];
                        if (judge.indexOf("G") == 0 || judge.indexOf("M") == 0 || judge.indexOf("K") == 0) {
                            backSize = info[z - 1] + judge;
                            break;
                        } else if (judge.indexOf("G") > 0 || judge.indexOf("M") > 0 || judge.indexOf("K") > 0) {
                            backSize = judge;
                            break;
                        }
                    }

                    String networkBackvdiskName = networkinfos[index].trim().substring(0, 53);
                    String vmId = null;
                    String backupVmName = null;
                    String backupDiskName = null;


                    // VM and disk are matched separately in each record, as in the other methods,
                    // with the last match winning for each.
                    Iterator iterator = backup.iterator();
                    while (iterator.hasNext()) {
                        Map<String, Object> map = (Map<String, Object>) iterator.next();
                        String backupVmId = (String) map.get("BACKUPVMID");
                        if (rbdVmId.equals(backupVmId)) {
                            vmId = backupVmId;
                            backupVmName = (String) map.get("ATTRVALUE");
                        }
                        List<String> disksuffixlist = (List<String>) map.get("backupDisk");
                        for (String disksuffix : disksuffixlist) {
                            if (networkBackvdiskName.equals(disksuffix)) {
                                backupDiskName = disksuffix;
                            }
                        }

                    }


                    // The size is converted after the record lookup, so a continue here drops the
                    // entry and leaves its size out of the totals.
                    float size = 0;
                    backSize = backSize.replace("iB", "").trim();
                    if (backSize.indexOf("M") != -1) {
                        String resultvdiskSize = backSize.replace("M", "");
                        if (resultvdiskSize.isEmpty()) {
                            continue;
                        } else {
                            size = Float.parseFloat(resultvdiskSize) / 1024;
                        }
                    } else if (backSize.indexOf("K") != -1) {
                        String resultvdiskSize = backSize.replace("K", "");
                        if (resultvdiskSize.isEmpty()) {
                            continue;
                        } else {
                            size = Float.parseFloat(resultvdiskSize) / 1024 / 1024;
                        }
                    } else if (backSize.indexOf("G") != -1) {
                        String resultvdiskSize = backSize.replace("G", "");
                        if (resultvdiskSize.isEmpty()) {
                            continue;
                        } else {
                            size = Float.parseFloat(resultvdiskSize);
                        }
                    }
                    float backupSize = size;

                    backupTotalSize += backupSize;


                    // Queried with the VM id found in the backup records, not the one parsed from
                    // the line, so vmId is null here when no record matched. As with snapshots,
                    // only the last returned backup.id is kept.
                    List<Map<String, String>> vmbackUpList = grid.searchRes("backup.vmid", vmId);
                    for (Map<String, String> backUpInfo : vmbackUpList) {
                        String vmbackId = backUpInfo.get("backup.id");
                        backUpMap.put(backupid, vmbackId);

                    }

                    if (!"".equals(vmId) && vmId != null) {
                        backUpMap.put(backupvmid, vmId);
                    }
                    if (!"".equals(backupVmName) && backupVmName != null) {
                        backUpMap.put(backupvmname, backupVmName);
                    }
                    if (!"".equals(backupDiskName) && backupDiskName != null) {
                        backUpMap.put(backupVdiskId, backupDiskName);
                    } else {
                        backUpMap.put(backupVdiskId, "仅底层存在备份磁盘:" + networkBackvdiskName);
                    }


                    backUpMap.put(storageIds, networkStoreId);
                    backUpMap.put(backupsize, backupSize);
                    backUpList.add(backUpMap);
                }

                // Virtual disk when the line has none of .bak, @ or share_. The id is the first
                // token of the trimmed line and must be at least 36 characters.
                if ((networkinfos[index].trim().indexOf(".bak") == (-1))
                        && (networkinfos[index].trim().indexOf("@") == (-1))
                        && (networkinfos[index].trim().indexOf("share_") == (-1))) {

                    String networkdiskinfo[] = networkinfos[index].trim().split(" ");
                    String vdiskId = networkdiskinfo[0].trim();
                    if (vdiskId.length() >= 36) {

                        String vdiskSize = "";
                        // Same size scan as above. If no token carries a unit letter the size
                        // stays empty, the conversion leaves it at 0, and the disk is still
                        // recorded.
                        for (int z = networkdiskinfo.length - 1; z >= 0; z--) {
                            String judge = networkdiskinfo[z];
                            if (judge.indexOf("G") == 0 || judge.indexOf("M") == 0 || judge.indexOf("K") == 0) {
                                vdiskSize = networkdiskinfo[z - 1] + judge;
                                break;
                            } else if (judge.indexOf("G") > 0 || judge.indexOf("M") > 0 || judge.indexOf("K") > 0) {
                                vdiskSize = judge;
                                break;
                            }
                        }

                        String vmId = null;
                        String vdiskVmName = null;
                        // Sets the template flag when the owning VM is in templateList. This runs
                        // before the size check, so a continue below discards the flag along with
                        // the whole map.
                        Iterator iterator = vmdisk.iterator();
                        while (iterator.hasNext()) {
                            Map<String, Object> map = (Map<String, Object>) iterator.next();
                            String diskId = (String) map.get("DISKID");
                            if (vdiskId.equals(diskId)) {
                                vmId = (String) map.get("VMID");
                                vdiskVmName = (String) map.get("ATTRVALUE");
                                boolean falg = templateList.contains(vmId);
                                if(falg){
                                    vdiskMap.put(vdiskVmTemplate,"yes");
                                }

                            }
                        }


                        float size = 0;
                        vdiskSize = vdiskSize.replace("iB", "").trim();
                        if (vdiskSize.indexOf("M") != -1) {
                            String resultvdiskSize = vdiskSize.replace("M", "");
                            if (resultvdiskSize.isEmpty()) {
                                continue;
                            } else {
                                size = Float.parseFloat(resultvdiskSize) / 1024;
                            }
                        } else if (vdiskSize.indexOf("K") != -1) {
                            String resultvdiskSize = vdiskSize.replace("K", "");
                            if (resultvdiskSize.isEmpty()) {
                                continue;
                            } else {
                                size = Float.parseFloat(resultvdiskSize) / 1024 / 1024;
                            }
                        } else if (vdiskSize.indexOf("G") != -1) {
                            String resultvdiskSize = vdiskSize.replace("G", "");
                            if (resultvdiskSize.isEmpty()) {
                                continue;
                            } else {
                                size = Float.parseFloat(resultvdiskSize);
                            }
                        }
                        // Network sizes are not rounded, unlike file-store sizes, so the totals
                        // keep full float precision.
                        float diskSize = size;
                        vdiskTotalSize = vdiskTotalSize + diskSize;

                        vdiskMap.put(vdiskid, vdiskId);
                        vdiskMap.put(storageIds, networkStoreId);
                        vdiskMap.put(vdisksize, diskSize);

                        if (!"".equals(vmId) && vmId != null) {
                            vdiskMap.put(vdiskvmid, vmId);
                        }
                        if (!"".equals(vdiskVmName) && vdiskVmName != null) {
                            vdiskMap.put(vdiskvmname, vdiskVmName);
                        }
                        vdiskList.add(vdiskMap);

                    }
                }
            }
            // One summary per network store even when every line was skipped; the totals are then
            // 0 and the lists empty.
            this.map.put("storage.id", networkStoreId);
            this.map.put("storage.sharedisk.totalsize", shareTotalDiskSize);
            this.map.put("storage.snapshot.totalsize", snapTotalSize);
            this.map.put("storage.backup.totalsize", backupTotalSize);
            this.map.put("storage.vdisk.totalsize", vdiskTotalSize);
            this.map.put("storage.vdisks", vdiskList);
            this.map.put("storage.sharedisks", shareDiskList);
            this.map.put("storage.snapshots", snapShotList);
            this.map.put("storage.backups", backUpList);
            resList.add(this.map);

        }

    }


}
