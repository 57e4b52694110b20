/*
 * Validator for the enable operation that allows at most one enabled registration per service and
 * business object. For each record it queries the database for another enabled registration with
 * the same pair. It also records the pair in a batch set, so a second record in the same request
 * with that pair is rejected too.
 */
package kd.mpscmm.msbd.pricemodel.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 价格服务注册启用校验：同一业务对象的同一服务只允许一条可用注册（库中已启用的及本批次内的）
 */
public class PriceServiceRegisterUniqueValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Both fields are read in validate, so they must be loaded on the data entity.
        Set<String> fieldSet = super.preparePropertys();
        fieldSet.add("service");
        fieldSet.add("bizentity");
        return fieldSet;
    }

    @Override
    public void validate() {
        if (!"enable".equalsIgnoreCase(getOperateKey())) {
            return;
        }
        Set<String> batchKeys = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject register = dataEntity.getDataEntity();
            String service = register.getString("service");
            DynamicObject bizEntity = register.getDynamicObject("bizentity");
            // Records with no business object are skipped entirely. They are neither checked nor
            // added to the batch set.
            if (bizEntity == null) {
                continue;
            }
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and("service", "=", service);
            filter.and("bizentity", "=", bizEntity.getPkValue());
            // Excludes the record itself, so a stored row is never counted as its own duplicate.
            filter.and("id", "!=", register.getPkValue());
            DynamicObjectCollection enabled = QueryServiceHelper.query(this.getEntityKey(), "id", filter.toArray());
            // The key joins the service and the object id. For example, service quote with object
            // 100 gives "quote,100".
            String key = service + "," + bizEntity.getPkValue();
            // The check short-circuits. When the database already has a match, add is not called,
            // so this record's key is not put into the batch set.
            if (!enabled.isEmpty() || !batchKeys.add(key)) {
                String msg = String.format(ResManager.loadKDString("%s已注册可用的同一价格服务，不允许重复启用。",
                        "PriceServiceRegisterUniqueValidator_0", "mpscmm-msbd-pricemodel"), bizEntity.getString("name"));
                this.addMessage(dataEntity, msg, ErrorLevel.Error);
            }
        }
    }
}
