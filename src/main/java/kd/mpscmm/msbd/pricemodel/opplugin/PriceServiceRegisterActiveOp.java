/*
 * After the operation's transaction ends, registers operation business rules for each enabled
 * price-service registration row. onPreparePropertys loads the four fields that
 * endOperationTransaction reads, and onAddValidators registers two validators for the operation.
 * endOperationTransaction then opens its own new transaction. Inside it, each qualifying row's
 * service is turned into a service sign and its comma-separated control points into an operation
 * list, which is saved against the business entity.
 */
package kd.mpscmm.msbd.pricemodel.opplugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.common.enums.PriceServiceEnum;

/**
 * description: 启用价格服务注册时，保存业务对象的操作业务规则
 */
public class PriceServiceRegisterActiveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are loaded into the data entities so that the getString, getDynamicObject and
        // getBoolean reads in endOperationTransaction find them.
        e.getFieldKeys().add("service");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("controlpoint");
        e.getFieldKeys().add("bizentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // 添加业务校验类
        args.addValidator(new PriceServiceRegisterStatusValidator());
        args.addValidator(new PriceServiceRegisterUniqueValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 获取值
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null) {
            // TX.requiresNew runs the rule saves in a transaction separate from the operation's
            // own, and try-with-resources closes it. On any exception, markRollback undoes the
            // saves already made for earlier rows before rethrowing, so no row's rules are kept.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (DynamicObject data : datas) {
                        String service = data.getString("service");
                        DynamicObject bizEntityObj = data.getDynamicObject("bizentity");
                        String controlPoint = data.getString("controlpoint");
                        boolean enable = data.getBoolean("enable");
                        // Rows missing a service, business entity or control point, or with enable
                        // false, are skipped without any message.
                        if (StringUtils.isNotEmpty(service) && bizEntityObj != null && StringUtils.isNotEmpty(controlPoint) && enable) {
                            String serviceSign = PriceServiceEnum.getServiceSign(service);
                            // The bizentity's id value, read as a string, is what gets passed as
                            // the entity number.
                            String entityNumber = bizEntityObj.getString("id");
                            // Example: "save,submit" gives [save, submit]. Nothing is trimmed, so
                            // "save, submit" passes " submit" with its leading space.
                            String[] ops = controlPoint.split(",");
                            OpBizRuleSetServiceHelper.saveOpBizRuleSet(entityNumber, serviceSign, Arrays.asList(ops));
                        }
                    }
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw ex;
                }
            }
        }
    }
}
