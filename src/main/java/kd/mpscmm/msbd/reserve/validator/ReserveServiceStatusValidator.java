/*
 * Blocks enabling a second available reserve-replace service for the same bill entity. On the
 * enable operation, the validator collects the bill objects of the batch's disabled ReserveReplace
 * services. It asks the database which of them already have an enabled ReserveReplace service, and
 * flags each batch row whose entity is already taken, either by the database or by an earlier row
 * of the same batch. When the database has no match, the batch is only checked against itself.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预留服务：反向替换，启用校验，同个实体下，不允许配置2个以上的可用服务 <br>
 */
public class ReserveServiceStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds the group and bill-object numbers to the loaded properties, because the checks
        // match services on both.
        Set<String> fieldSet = super.preparePropertys();
        fieldSet.add("group.number");
        fieldSet.add("billobject.number");
        return fieldSet;
    }

    @Override
    public void validate() {
        checkReserveReplace();
    }
    /**
     * 校验预留重复配置反向替换
     */
    private void checkReserveReplace() {
        // 校验启用的配置
        String operateKey = getOperateKey();
        // Any other operation key, such as disable or save, leaves the batch without messages. The
        // comparison ignores case.
        if (!"enable".equalsIgnoreCase(operateKey)){
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        // Only rows in the ReserveReplace group that are still disabled count as being enabled. If
        // there are none, nothing can clash and validation ends.
        Set<String> billObjectSet = getEnableReserveReplaceBillEntity();
        if (billObjectSet.isEmpty()) {
            return;
        }
        // These are the entity numbers of services already enabled in the database for the same
        // bill objects. An empty result means only duplicates inside the batch remain possible.
        Set<String> entitySet = getDbEnableReserveReplaceService(billObjectSet);
        if (entitySet.isEmpty()) {
            // 再校验本批数据
            checkBatchDataCanEnable();
            return;
        }
        // Holds the entity numbers claimed by earlier rows of this batch, so the first row for an
        // entity passes and each later one gets a message. Example: rows A and B both enable
        // entity X, and X is not in the database, so A is recorded and B is flagged.
        Set<Object> needEnableServiceSet = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizData = dataEntity.getDataEntity();
            DynamicObject group = bizData.getDynamicObject("group");
            String groupNumber = group.getString("number");
            boolean enable = bizData.getBoolean("enable");
            // Already-enabled rows and other groups are skipped, which matches the rows collected
            // for the database query.
            if ("ReserveReplace".equalsIgnoreCase(groupNumber) && !enable) {
                // 服务分组是反向代替
                DynamicObject billObject = bizData.getDynamicObject("billobject");
                String entityNumber = billObject.getString("number");
                String entityName = billObject.getString("name");
                // A database match rejects the row even when it is the first of its entity in the
                // batch, and the entity is not added to the batch set.
                if (entitySet.contains(entityNumber)) {
                    // 库中已经存在对应实体的数据
                    this.addMessage(dataEntity, ResManager.loadKDString("{0}已配置可用的预留转移服务，不允许重复配置。",
                        "MSCOMMON-W-067302", "mpscmm-mscommon-reserve", entityName));
                } else {
                    if (needEnableServiceSet.contains(entityNumber)) {
                        // 有重复启用的
                        this.addMessage(dataEntity, ResManager.loadKDString("{0}已配置可用的预留转移服务，不允许重复配置。",
                            "MSCOMMON-W-067302", "mpscmm-mscommon-reserve", entityName));
                    } else {
                        needEnableServiceSet.add(entityNumber);
                    }
                }
            }
        }
    }

    /**
     * Queries this validator's own entity for enabled services of the ReserveReplace group whose
     * bill object is among the given ids. It returns their bill entity numbers, with duplicates
     * collapsed by the set.
     */
    private Set<String> getDbEnableReserveReplaceService(Set<String> billObjectSet) {
        QFilter allCfgFilter = new QFilter("enable", "=", "1");
        allCfgFilter = allCfgFilter.and("group.number", "=", "ReserveReplace");
        allCfgFilter = allCfgFilter.and("billobject", "in", billObjectSet);
        String entityKey = this.getEntityKey();
        DynamicObjectCollection query = QueryServiceHelper.query(entityKey, "billobject.number as entitynumber,enable", allCfgFilter.toArray());
        if (query.isEmpty()) {
            return Collections.emptySet();
        }
        return query.stream().map(p -> p.getString("entitynumber")).collect(Collectors.toSet());
    }

    /**
     * Collects bill object ids rather than numbers, because the database filter matches on the
     * bill object reference. The set is empty when no row is a disabled ReserveReplace service.
     */
    private Set<String> getEnableReserveReplaceBillEntity() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<String> billObjectSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizData = dataEntity.getDataEntity();
            DynamicObject group = bizData.getDynamicObject("group");
            String groupNumber = group.getString("number");
            DynamicObject billObject = bizData.getDynamicObject("billobject");
            boolean enable = bizData.getBoolean("enable");
            if ("ReserveReplace".equalsIgnoreCase(groupNumber) && !enable) {
                billObjectSet.add(billObject.getString("id"));
            }
        }
        return billObjectSet;

    }
    /**
     * 校验本批数据中的重复服务
     */
    private void checkBatchDataCanEnable() {
        // A single row cannot clash with itself, so the check only runs for batches of two or more
        // rows.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 1) {
            return;
        }
        Set<Object> needEnableServiceSet = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizData = dataEntity.getDataEntity();
            DynamicObject group = bizData.getDynamicObject("group");
            String groupNumber = group.getString("number");
            if ("ReserveReplace".equalsIgnoreCase(groupNumber)) {
                DynamicObject billObject = bizData.getDynamicObject("billobject");
                String entityNumber = billObject.getString("number");
                String entityName = billObject.getString("name");
                boolean enable = bizData.getBoolean("enable");
                // Enabled rows also add their entity number here, so an enabled row earlier in the
                // batch makes a later disabled row of the same entity fail. Only disabled rows get
                // a message. Example: X enabled then X disabled flags the second row, while X
                // disabled then X enabled flags neither.
                if (needEnableServiceSet.contains(entityNumber) && !enable) {
                    this.addMessage(dataEntity, ResManager.loadKDString("{0}已配置可用的预留转移服务，不允许重复配置。",
                        "MSCOMMON-W-067302", "mpscmm-mscommon-reserve", entityName));
                } else {
                    needEnableServiceSet.add(entityNumber);
                }
            }
        }

    }
}
