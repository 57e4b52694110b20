package kd.sdk.mpscmm.msbd.expoint.workbench;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工作台任务扩展点（按业务领域）：生成任务时提供业务员和业务组
 */
public interface IWorkBenchPlugin {

    /**
     * 生成任务前需要额外加载的单据字段
     */
    default Set<String> preparePropertys(String billType, String domainNumber) {
        // The default asks for no extra fields.
        return null;
    }

    /**
     * 任务的业务员和业务组
     *
     * @param bill 单据
     * @param entry 按分录生成任务时的分录行，否则为null
     * @param genTaskByEntry 是否按分录生成任务
     */
    default BizOperatorAndGroup getBizOperatorAndGroup(DynamicObject bill, DynamicObject entry, boolean genTaskByEntry) {
        // The default supplies neither an operator nor a group, whatever the bill, entry or flag.
        return null;
    }
}
