// Stand-in for the host platform: design-time form metadata from metadata/<formId>.json; a form's entity id is
// the form id. Its items: a FieldAp per field (header and entries; "fireUpdEvt", "hidden" from the field) and
// one per entry of "controls" ({"key": {"type": "attachmentpanel" | other, "hidden": …}}).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import standin.Store;

public class FormMetadata extends AbstractMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String formId) {
        this.id = formId;
        this.key = formId;
        JSONObject m = Store.metadata(formId);
        if (m != null) {
            addFields(m);
            JSONObject controls = m.getJSONObject("controls");
            if (controls != null) {
                for (String k : controls.keySet()) {
                    JSONObject c = controls.getJSONObject(k);
                    ControlAp<?> ap = "attachmentpanel".equals(c.getString("type")) ? new AttachmentPanelAp()
                        : new ControlAp<Object>();
                    ap.setKey(k);
                    ap.setHidden(c.getBooleanValue("hidden"));
                    items.add(ap);
                }
            }
        }
    }

    private void addFields(JSONObject entity) {
        JSONObject fields = entity.getJSONObject("fields");
        if (fields != null) {
            for (String k : fields.keySet()) {
                Object spec = fields.get(k);
                FieldAp ap = new FieldAp();
                ap.setKey(k);
                if (spec instanceof JSONObject) {
                    ap.setFireUpdEvt(((JSONObject) spec).getBooleanValue("fireUpdEvt"));
                    ap.setHidden(((JSONObject) spec).getBooleanValue("hidden"));
                }
                items.add(ap);
            }
        }
        JSONObject entries = entity.getJSONObject("entries");
        if (entries != null) {
            for (String k : entries.keySet()) {
                addFields(entries.getJSONObject(k));
            }
        }
    }

    public String getEntityId() {
        return id;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
