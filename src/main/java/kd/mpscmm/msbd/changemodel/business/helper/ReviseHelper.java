/*
 * Supplies the default custom parameter list for revision schemes, which is always a new, empty,
 * mutable list.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 更正方案公共方法
 */
public class ReviseHelper {

    /**
     * 更正方案的默认自定义参数。更正直接修改源单，没有变更单的分录映射可预置，
     * 所以默认列表为空，参数由用户在自定义参数界面添加。
     */
    public static List<Map<String, String>> getCustomParameterList() {
        return new ArrayList<>(16);
    }
}
