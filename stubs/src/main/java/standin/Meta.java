// Stand-in for the host platform: builds entity types from metadata/<entityId>.json (format in stubs/README.md).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;

/**
 * Turns one JSON metadata object into a bill, basedata or plain main entity type and sets its
 * name, table, app, route and main organisation from the header keys. Field specs, given as a type
 * string or an object, become properties by type; daterange specs are skipped and an unknown type
 * throws. Entries nest recursively as entry, sub-entry or link-entry types, each attached to its
 * parent through an EntryProp.
 */
public final class Meta {
    private Meta() {
    }

    public static MainEntityType build(String id, JSONObject m) {
        String kind = m.getString("kind");
        MainEntityType t = "bill".equals(kind) ? new BillEntityType(id)
            : "basedata".equals(kind) ? new BasedataEntityType(id) : new MainEntityType(id);
        if ("string".equals(m.getString("pkType"))) {
            t.addProperty(new PkProp("id", false));
        }
        t.setDisplayName(new LocaleString(m.getString("name") != null ? m.getString("name") : id));
        t.setAlias(m.getString("table"));
        t.setAppId(m.getString("app"));
        t.setDBRouteKey(m.getString("dbRoute"));
        t.setMainOrg(m.getString("mainOrg"));
        if (t instanceof BillEntityType) {
            if (m.getString("billNo") != null) {
                ((BillEntityType) t).setBillNo(m.getString("billNo"));
            }
            if (m.getString("billStatus") != null) {
                ((BillEntityType) t).setBillStatus(m.getString("billStatus"));
            }
        }
        addFields(t, m.getJSONObject("fields"));
        addEntries(t, m.getJSONObject("entries"));
        return t;
    }

    private static void addFields(EntityType t, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject f = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            if (spec instanceof String) {
                f.put("type", spec);
            }
            if ("daterange".equals(f.getString("type"))) {
                continue;
            }
            DynamicProperty p = property(key, f);
            p.setName(key);
            p.setDisplayName(new LocaleString(f.getString("name") != null ? f.getString("name") : key));
            p.setAlias(f.getString("column"));
            p.setTableGroup(f.getString("tableGroup"));
            if (f.getBooleanValue("mustInput")) {
                if (p instanceof FieldProp) {
                    ((FieldProp) p).setMustInput(true);
                } else if (p instanceof BasedataProp) {
                    ((BasedataProp) p).setMustInput(true);
                } else if (p instanceof MulBasedataProp) {
                    ((MulBasedataProp) p).setMustInput(true);
                }
            }
            if (p instanceof DecimalProp) {
                ((DecimalProp) p).setControlPropName(f.getString("controlProp"));
                ((DecimalProp) p).setMin(f.getBigDecimal("min"));
                ((DecimalProp) p).setMax(f.getBigDecimal("max"));
                if (f.containsKey("scale")) {
                    ((DecimalProp) p).setScale(f.getIntValue("scale"));
                }
            } else if (p instanceof AssistantProp) {
                ((AssistantProp) p).setAsstTypeId(f.getString("asstTypeId"));
            } else if (p instanceof ItemClassProp) {
                ((ItemClassProp) p).setTypePropName(f.getString("typeProp"));
            }
            if (f.containsKey("default")) {
                p.setDefaultValue(p.convertValue(f.get("default")));
            }
            t.addProperty(p);
        }
    }

    private static void addEntries(EntityType parent, JSONObject entries) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            boolean sub = parent instanceof EntryType;
            boolean link = e.getBooleanValue("link");
            EntryType et = link ? new kd.bos.entity.LinkEntryType(key) : sub ? new SubEntryType(key) : new EntryType(key);
            et.setParent(parent);
            et.setDisplayName(new LocaleString(e.getString("name") != null ? e.getString("name") : key));
            et.setAlias(e.getString("table"));
            addFields(et, e.getJSONObject("fields"));
            addEntries(et, e.getJSONObject("entries"));
            EntryProp ep = link ? new kd.bos.entity.property.LinkEntryProp() : sub ? new SubEntryProp() : new EntryProp();
            ep.setName(key);
            ep.setDisplayName(et.getDisplayName());
            ep.setItemType(et);
            parent.addProperty(ep);
        }
    }

    private static DynamicProperty property(String key, JSONObject f) {
        String type = f.getString("type") == null ? "text" : f.getString("type").toLowerCase();
        String ref = f.getString("ref");
        switch (type) {
            case "text":
            case "varchar":
                return new TextProp();
            case "largetext":
                return new LargeTextProp();
            case "mltext":
                return new MuliLangTextProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "bigint":
                return new BigIntProp();
            case "decimal":
                return new DecimalProp();
            case "amount":
                return new AmountProp();
            case "qty":
                return new QtyProp();
            case "price":
                return new PriceProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
            case "createtime":
            case "modifytime":
                DateTimeProp dt = new DateTimeProp();
                dt.setStandinFill(type.equals("createtime") ? "create" : type.equals("modifytime") ? "modify" : null);
                return dt;
            case "time":
                return new TimeProp();
            case "combo":
            case "mulcombo":
            case "billstatus":
            case "itemclasstype":
                ComboProp c = type.equals("combo") ? new ComboProp() : type.equals("mulcombo") ? new MulComboProp()
                    : type.equals("billstatus") ? new BillStatusProp() : new ItemClassTypeProp();
                c.setComboItems(items(f.getJSONObject("items")));
                return c;
            case "mulbasedata":
                return new MulBasedataProp(key, ref);
            case "attachment":
                AttachmentProp a = new AttachmentProp();
                a.setBaseEntityId(ref != null ? ref : "bd_attachment");
                MulBasedataProp shape = new MulBasedataProp(key, a.getBaseEntityId());
                a.setItemType(shape.getDynamicCollectionItemPropertyType());
                return a;
            default:
                BasedataProp b = refProp(type);
                if (b == null) {
                    throw new IllegalArgumentException("stand-in metadata: unknown field type " + type + " of " + key);
                }
                b.setBaseEntityId(ref != null ? ref : defaultRef(type));
                if (b instanceof FlexProp) {
                    ((FlexProp) b).setBasePropertyKey(f.getString("baseProperty"));
                }
                return b;
        }
    }

    private static BasedataProp refProp(String type) {
        switch (type) {
            case "basedata":
            case "ref":
            case "org":
                return new BasedataProp();
            case "user":
            case "creator":
            case "modifier":
                return new UserProp();
            case "material":
                return new MaterielProp();
            case "unit":
                return new UnitProp();
            case "currency":
                return new CurrencyProp();
            case "assistant":
                return new AssistantProp();
            case "itemclass":
                return new ItemClassProp();
            case "refbill":
                return new RefBillProp();
            case "flex":
                return new FlexProp();
            default:
                return null;
        }
    }

    private static String defaultRef(String type) {
        switch (type) {
            case "user":
            case "creator":
            case "modifier":
                return "bos_user";
            case "org":
                return "bos_org";
            case "material":
                return "bd_material";
            case "unit":
                return "bd_measureunits";
            case "currency":
                return "bd_currency";
            default:
                return null;
        }
    }

    private static List<ValueMapItem> items(JSONObject items) {
        List<ValueMapItem> list = new ArrayList<>();
        if (items != null) {
            for (Map.Entry<String, Object> e : items.entrySet()) {
                // an item is its display name, or {"name": …, "hidden": true} for one the designer hid
                JSONObject o = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : null;
                ValueMapItem item = new ValueMapItem(null, e.getKey(),
                    new LocaleString(o != null ? o.getString("name") : String.valueOf(e.getValue())));
                item.setItemVisible(o == null || !o.getBooleanValue("hidden"));
                list.add(item);
            }
        }
        return list;
    }
}
