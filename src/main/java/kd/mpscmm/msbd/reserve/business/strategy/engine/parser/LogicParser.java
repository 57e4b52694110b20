/*
 * Joins two QFilters with and for A or and, and with or for B or or. Any other logic value raises
 * a KDBizException that names it.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class LogicParser {

    public static QFilter mergeWithQFilter(QFilter filter1, QFilter filter2, String logic) {
        switch (logic) {
            case "A":
            case "and":
                return filter1.and(filter2);
            case "B":
            case "or":
                return filter1.or(filter2);
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不支持逻辑：%1$s。", "LogicParser_0", "mpscmm-mscommon-reserve"), logic));
        }
    }
}
