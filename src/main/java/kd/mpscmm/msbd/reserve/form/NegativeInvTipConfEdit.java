/*
 * Form plugin whose one static method finds the bills whose balance update rules write to a given
 * balance table.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 负库存提示配置编辑插件
 */
public class NegativeInvTipConfEdit extends AbstractBillPlugIn {

    /**
     * 余额表的单据范围：更新该余额表的余额更新规则所属的单据实体（编码、名称），每个单据一行
     */
    public static List<DynamicObject> getBillScopeList(DynamicObject balTb) {
        // Matches rules by the balance table's number field.
        QFilter ruleFilter = new QFilter("balancetablenumber", "=", balTb.getString("number"));
        // A set drops duplicates, so a bill with several rules appears once.
        Set<String> billNumbers = new HashSet<>(16);
        for (DynamicObject rule : QueryServiceHelper.query("bal_balanceupdaterule", "entitynumber", ruleFilter.toArray())) {
            String billNumber = rule.getString("entitynumber");
            if (StringUtils.isNotEmpty(billNumber)) {
                billNumbers.add(billNumber);
            }
        }
        // With no rules the method returns an empty list without querying entities.
        if (billNumbers.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter billFilter = new QFilter("number", "in", billNumbers);
        // Loads each bill entity's number and name from cache; list order follows the returned
        // map, not the rule query.
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bos_entityobject", "number,name", billFilter.toArray()).values());
    }
}
