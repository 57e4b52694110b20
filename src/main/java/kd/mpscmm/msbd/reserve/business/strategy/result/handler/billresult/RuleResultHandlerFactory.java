/*
 * Loads a rule result plugin by class name through reflection and its no-argument constructor,
 * creating a new instance each call and throwing a business exception when loading fails or the
 * class is not a plugin.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 预留规则插件工厂：按类名创建规则插件，类不存在、不能实例化或不是规则插件时报错
 */
public class RuleResultHandlerFactory {

    private RuleResultHandlerFactory() {
    }

    public static IRuleResultHandlerPlugin getResultHandlerPlugin(String className) {
        // Null becomes an empty name and surrounding spaces are trimmed, so a null name fails as a
        // class that cannot be found.
        String name = className == null ? "" : className.trim();
        try {
            Object plugin = Class.forName(name).newInstance();
            if (plugin instanceof IRuleResultHandlerPlugin) {
                return (IRuleResultHandlerPlugin) plugin;
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | LinkageError e) {
            throw new KDBizException(ResManager.loadKDString("规则插件{0}加载失败：{1}", "RuleResultHandlerFactory_0",
                    "mpscmm-mscommon-reserve", name, e.toString()));
        }
        // Reached when the class loads and instantiates but is not a rule result plugin.
        throw new KDBizException(ResManager.loadKDString("规则插件{0}不是预留规则插件。", "RuleResultHandlerFactory_1",
                "mpscmm-mscommon-reserve", name));
    }
}
