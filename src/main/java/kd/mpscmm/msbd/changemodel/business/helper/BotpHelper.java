/*
 * Queries BOTP conversion metadata and link tracking. One method scans every convert path to list
 * the source entities that can feed a given target entity. Another maps each bill id to the entity
 * of its first direct source row. A third loads link-up trees for the given bill and entry ids. It
 * then walks each tree recursively through findSourceNodes to keep the entry ids whose upstream
 * chain reaches the source entity's table in a different bill.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertPath;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * BOTP 相关处理封装
 */
public class BotpHelper {

    /**
     * 查找 目标单据（入口）所有可能的来源单据实体code
     * @param targetEntity 目标单据（入口）
     * @return 这里只返回BOTP 可能的来源单据实体code,不保证对应的单据是否一定存在
     */
    public static Set<String> getAllBotpSrcEntitysByTargetEntity(String targetEntity) {

        // The target comparison is case-insensitive, and the set removes duplicate sources reached
        // by several paths; the result is an empty set when nothing matches.
        Set<String> sourceEntityNumbers = new HashSet<>(4);
        List<ConvertPath> convertPaths = ConvertMetaServiceHelper.loadAllConvertPaths();
        for (ConvertPath path : convertPaths) {
            // 如果目标单据等于参数指定,则把源单据添加进返回集合
            if (StringUtils.equalsIgnoreCase(targetEntity, path.getTargetEntityNumber())) {
                sourceEntityNumbers.add(path.getSourceEntityNumber());
            }
        }
        return sourceEntityNumbers;
    }

    /**
     * 查找curBillIds在当前实体 curEntityNumber 上的直接源单实体编码
     * @param curEntityNumber 当前实体code
     * @param curBillIds 当前单据ID
     * @return key: 当前单据ID; value:直接源单实体编码
     */
    public static Map<Long, String> findDirtSourceBillEntity(String curEntityNumber, Set<Long> curBillIds) {

        Map<Long, String> resMap = new HashMap<>(4);
        // curBillIds must not be null; bills with no source rows, or with an empty row list, are
        // left out of the result.
        Map<Long, List<BFRow>> dirtSourceBills = BFTrackerServiceHelper.findDirtSourceBills(curEntityNumber, curBillIds.toArray(new Long[0]));
        if (dirtSourceBills != null) {
            for (Map.Entry<Long, List<BFRow>> longListEntry : dirtSourceBills.entrySet()) {
                Long id = longListEntry.getKey();
                List<BFRow> value = longListEntry.getValue();
                if (value != null && !value.isEmpty()) {
                    // Only the first source row decides the entity, so a bill linked to several
                    // source entities reports just one of them.
                    BFRow bfRow = value.get(0);
                    resMap.put(id, EntityMetadataCache.loadTableDefine(bfRow.getSId().getTableId()).getEntityNumber());
                }
            }
        }
        return resMap;
    }

    /**
     * 上溯查找：下游单据，向上找同tableid的，且单据ID不等于的，递归查找
     * @param  curIds 当前单据头ID组
     * @param  curEntryIds 当前单据分录ID组
     * @param  curEntity 当前实体
     * @param  curEntry 当前单据体实体标识
     * @param  srcEntity 可能是来源的单据实体标识
     * @return 当前单据分录中，与来源单据实体有上下游关系的分录ID集合
     */
    public static Set<Long> findSrcBillid2TargetBillidSet(Long[] curIds, Long[] curEntryIds, String curEntity, String curEntry, String srcEntity) {
        // The table id is looked up with srcEntity as both arguments, and it is the id that
        // findSourceNodes compares each node's main table against.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcEntity, srcEntity);
        Long upTableId = tableDefine.getTableId();
        Set<Long> resultSet = new HashSet<>(16);
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curEntry, curIds, curEntryIds, null);
        if (bfRowLinkUpNodes != null && bfRowLinkUpNodes.size() > 0) {
            for (BFRowLinkUpNode bfRowLinkUpNode : bfRowLinkUpNodes) {
                Long curId = bfRowLinkUpNode.getRowId().getBillId();
                Long curEntryId = bfRowLinkUpNode.getRowId().getEntryId();
                // The current bill id is passed so that a node of the same table belonging to the
                // current bill itself does not count as a source.
                List<BFRowLinkUpNode> sourceNodes = findSourceNodes(bfRowLinkUpNode, upTableId, curId);
                if (sourceNodes != null && sourceNodes.size() > 0) {
                    resultSet.add(curEntryId);
                }
            }
        }
        return resultSet;
    }

    /**
     * Depth-first search that stops descending at the first matching node on each branch; a branch
     * with no match, including a leaf with no source nodes, contributes an empty list.
     */
    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long sMainTableId, Long id) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);

        // A node matches only when it has the same main table id and a different bill id;
        // compareTo is used on the Long values.
        if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && node.getRowId().getBillId().compareTo(id) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
            }
        }

        return nodes;
    }
}
