// Stand-in for the host platform: the status field of a bill.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class BillStatusProp extends ComboProp {
    public List<StatusItemPro> getStatusItems() {
        List<StatusItemPro> items = new ArrayList<>();
        for (ValueMapItem item : getComboItems()) {
            items.add(new StatusItemPro(item.getValue(), item.getName()));
        }
        return items;
    }

    public static class StatusItemPro {
        private final String value;
        private final LocaleString name;

        public StatusItemPro(String value, LocaleString name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public LocaleString getName() {
            return name;
        }

        public String getStatusKey() {
            return value;
        }

        public LocaleString getStatusName() {
            return name;
        }
    }

}
