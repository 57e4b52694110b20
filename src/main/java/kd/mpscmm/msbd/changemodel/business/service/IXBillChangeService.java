package kd.mpscmm.msbd.changemodel.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 *  @Desc:  业务变更单插件实现该接口
 */
@SdkDeprecated
public interface IXBillChangeService {

    //分录标识
    String ENTRY_ENTITY = "entity";
    //分录行标识
    String ENTRY_SRCID = "srcid";
    //变更类型
    String ENTRY_CHANGETYPE = "changetype";
    //分录工具栏按钮
    String ENTRY_BTN_TOOLBAR = "entry_toolbar";
    //新增按钮
    String ENTRY_BTN_ADD = "btn_add";
    //删除按钮
    String ENTRY_BTN_DELETE = "btn_delete";
    //修改按钮
    String ENTRY_BTN_MODIFY = "btn_modify";

    /**
     * 获取单据分录和操作信息<br/>
     *
     * @return map，格式如下：<br/>
     * key：单据分录apkey 或 sub分录的父分录apkey + 下级分录的标记字段名<br/>
     * value：map<br/>
     *     key string 关键类型，对应获取出结果，建议以常量形式返回<br/>
     *     value string 具体值<br/>
     * <p>
     * 示例:返回结构为 Map< "entry", Map< KEY, VALUE>>1个分录的结构
     * key = IXBillChangeService. ENTRY_CHANGETYPE于ENTRY_SRCID分别为 业务变更类型 和 分录originid <br/>
     * "entry" , Map< IXBillChangeService. ENTRY_CHANGETYPE , "changetype_entry">, < IXBillChangeService. ENTRY_SRCID, "srcid_entry"> <br/><br/>
     * <p>
     * sub分录示例:<br/>
     * 1、sub的2级标识为subentry，父标识为entry，则key为subentryentity<br/>
     * 2、sub的3级标识为triplesubentry，父标识为subentry，id为id，则key为subentryid<br/>
     * <br/>
     * 4、entry分录的key为 entry ,同时要将本单头变更类型 和 本分录的originid 配置到分录下
     * subentryid<br/>
     * changetype_entry（entry的变更类型）	defaultchangetype<br/>
     * srcid_entry（entry的originid）	srcid<br/>
     * subentry<br/>
     * changetype_subentry（subentry的变更类型）	defaultchangetype<br/>
     * srcid_subentry（subentry的originid）	srcid<br/>
     * triplesubentry<br/>
     * changetype_triplesubentry（triplesubentry的变更类型）	defaultchangetype<br/>
     * srcid_triplesubentry（triplesubentry的originid）	srcid<br/>
     */
    Map<String, Map<String, String>> getXBillEntryAndOp();

    /**
     * 源单变更校验前调用<br/>
     *
     * @param srcBill                   源单
     */
    default void beforeSrcBillChange(DynamicObject srcBill) {

    }

    /**
     * 源单变更校验后调用
     */
    default void afterSrcBillChange(DynamicObject srcBill) {

    }

    /**
     * 源单变更后, 由源单变成业务变更单后,调用
     *
     * @param xBill 业务变更单
     */
    default void afterSrcBillChange4X(DynamicObject xBill) {
    }

    /**
     * 业务变更单验证前调用
     */
    default void beforeXBillBizValid(DynamicObject xBill) {

    }

    /**
     * 业务变更单验证后调用
     */
    default void afterXBillBizValid(DynamicObject xBill) {

    }

    /**
     * 业务变更单提交前调用
     */
    default void beforeXBillSubmit(DynamicObject xBill) {

    }

    /**
     * 业务变更单提交后调用
     */
    default void afterXBillSubmit(DynamicObject xBill) {

    }

    /**
     * 业务变更单保存前调用
     */
    default void beforeXBillSave(DynamicObject xBill) {

    }

    /**
     * 业务变更单保存后调用
     */
    default void afterXBillSave(DynamicObject xBill) {

    }
}
