package kd.mpscmm.msbd.changemodel.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description： 接口实现类
 */
@SdkDeprecated
public class XBillChangeService implements IXBillChangeService {

    /**
     * Registers one entry under its entry key, as the comparator and the write-back look entries up
     * by their entry type name.
     */
    @Override
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        Map<String, Map<String, String>> result = new HashMap<>();
        Map<String, String> value = new HashMap<>();
        value.put(ENTRY_ENTITY, "billentry");
        value.put(ENTRY_BTN_TOOLBAR, "tbmainentry");
        value.put(ENTRY_BTN_ADD, "addrow");
        value.put(ENTRY_BTN_DELETE, "deleterow");
        value.put(ENTRY_BTN_MODIFY, "modifyrow");
        value.put(ENTRY_CHANGETYPE, "billentrychangetype");
        value.put(ENTRY_SRCID, "billentrysrcid");
        result.put(value.get(ENTRY_ENTITY),value);
        return result;
    }
}
