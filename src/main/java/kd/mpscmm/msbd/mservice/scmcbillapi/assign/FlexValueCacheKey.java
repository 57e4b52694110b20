/*
 * Value key identifying one flex-field lookup by five parts: the base data primary key, the base
 * data field name, the flex field name, and the ordered flex item names and their values. create
 * builds the two item lists from a flex value map sent by the API. It matches each flex item by
 * caption or, when the map's flextype is "number", also by the flex property's number. equals and
 * hashCode use exactly these five fields and leave the flex type out, so keys built for the same
 * data from the same flex type compare equal and hash alike.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.assign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FlexValueCacheKey {
    // bd pk val
    private Object bdPk;
    // bd fk
    private String bdFldKey;
    // flex key
    private String flexFldKey;
    // flex type
    private FlexEntityType flexType;
    // 需要赋值的flex key
    private List<String> flexItems = new ArrayList<>();
    // flex value
    private List<Object> flexItemValues = new ArrayList<>();

    public String getBdFldKey() {
        return bdFldKey;
    }

    public String getFlexFldKey() {
        return flexFldKey;
    }

    /**
     * Returns the live list rather than a copy, and create appends to it through this getter.
     */
    public List<String> getFlexItems() {
        return flexItems;
    }

    public FlexEntityType getflexType() {
        return flexType;
    }

    public List<Object> getFlexItemValues() {
        return flexItemValues;
    }

    /**
     * Both item lists start empty; create fills them and sets the primary key and the flex type.
     */
    public FlexValueCacheKey(String bdFldKey, String flexFldKey) {
        this.bdFldKey = bdFldKey;
        this.flexFldKey = flexFldKey;
    }

    /**
     * Items are visited in the order of flexType.getProperties(). For each kept item one name and
     * one value are appended together, so the two lists stay aligned by index.
     */
    public static FlexValueCacheKey create(
            BasedataProp batadataProp,
            FlexProp flexProp,
            FlexEntityType flexType,
            Map<String, Object> flexValue,
            Object basePk) {
        FlexValueCacheKey cacheKey = new FlexValueCacheKey(
                batadataProp.getName(), flexProp.getName())
                .setBasePk(basePk);
        cacheKey.flexType = flexType;


        // Number mode is on only when the map has a "flextype" entry equal to "number"; items may
        // then also be keyed by the flex property's number.
        boolean isNumberType = flexValue.containsKey("flextype") && flexValue.get("flextype").equals("number");
        for (IDataEntityProperty flexItemProp : flexType.getProperties()) {
            // 取子字段
            if (flexItemProp.getName().split("__").length == 1) {
                continue;
            }
            // 若 flex的名称和参数中的不一致时，略过
            // 若为编码数据源类型 可能使用编码取值 此处也考虑
            String flexItemCaption = flexItemProp.getDisplayName() == null ? flexItemProp.getName() : flexItemProp.getDisplayName().toString();
            String flexItemNumber = null;
            if(isNumberType){
                // The part after "__" is matched against each FlexProperty's flex field. If
                // nothing matches, the number stays null and only the caption can match.
                Optional<FlexProperty> optional = flexType.getFlexProperties().stream().filter(x -> x.getFlexField().equals(flexItemProp.getName().split("__")[1])).findFirst();
                if(optional.isPresent()){
                    flexItemNumber = optional.get().getNumber();
                }
            }
            // 判断 flexValue API传递的参数 判断取值 Key 是编码还是名字
            if (!flexValue.containsKey(flexItemCaption) && ( !isNumberType || !flexValue.containsKey(flexItemNumber))) {
                continue;
            }

            // 文本类型
            if (flexItemProp instanceof TextProp) {
                cacheKey.getFlexItems().add(flexItemProp.getName());
                // Text items read the value by caption. In number mode, a text item found only by
                // its number reads the value by number.
                cacheKey.getFlexItemValues().add(flexValue.containsKey(flexItemCaption) ? flexValue.get(flexItemCaption) : flexValue.get(flexItemNumber));
                // 基础资料类型
            } else if (flexItemProp instanceof BasedataProp) {
                BasedataProp flexItemBaseProp = (BasedataProp) flexItemProp;
                BasedataEntityType flexItemRefBDType = (BasedataEntityType) flexItemBaseProp.getComplexType();
                // 默认是基础资料PK
                String searchKey = null;
                Object searchValue = null;
                Object itemValue;
                // In number mode base data items are read by number first, falling back to the
                // caption.
                if (isNumberType && flexValue.containsKey(flexItemNumber)) {
                    itemValue = flexValue.get(flexItemNumber);
                }else{
                    itemValue = flexValue.get(flexItemCaption);
                }

                // 除PK外的其他搜索字段
                if (itemValue instanceof Map) {
                    // 灵活字段值是一个基础资料数据
                    Map<String, String> flexItem = (Map<String, String>) itemValue;
                    // A non-Map value or an empty map leaves searchKey null, so the item is not
                    // added to either list.
                    if (!flexItem.isEmpty()) {
                        // 基础资料可能存在多个搜索字段
                        // 内码位置 数据Key没有主数据建模配置的同步属性
                        if (flexItem.containsKey("id")) {
                            // "id" wins over any other key. Next, an "importprop" entry names the
                            // key that holds the value. Otherwise the first map entry is used, and
                            // which entry that is depends on the map's iteration order.
                            searchKey = "id";
                            searchValue = flexItem.get("id");
                        } else if (flexItem.containsKey("importprop")) {
                            searchKey = flexItem.get("importprop");
                            searchValue = flexItem.get(searchKey);
                        } else {
                            Map.Entry<String, String> entry = flexItem.entrySet().iterator().next();
                            searchKey = entry.getKey();
                            searchValue = entry.getValue();
                        }
                    }
                }
                // 若搜索字段不为空
                if (StringUtils.isNotBlank(searchKey)) {
                    // 若为name/number 若用户不是按照这规则来的怎么办
                    if ("name".equals(searchKey)) {
                        // The generic keys name and number are mapped to the referenced type's own
                        // name and number properties.
                        searchKey = flexItemRefBDType.getNameProperty();
                    } else if ("number".equals(searchKey)) {
                        searchKey = flexItemRefBDType.getNumberProperty();
                    }
                    cacheKey.getFlexItems().add(flexItemProp.getName());
                    // A null search value throws KDException, with the search key in the message.
                    if (searchValue == null) {
                        String msg = String.format(ResManager.loadKDString("%s的搜索字段值为空", "FlexValueCacheKey_0", "bos-form-metadata"), searchKey);
                        throw new KDException(BosErrorCode.nullError, new Object[]{msg});
                    }

                    // Key and value are stored as one string, so equality also covers the field
                    // searched. Example: if the referenced type's number property is "number",
                    // then {"number":"A01"} becomes "number:=A01".
                    cacheKey.getFlexItemValues().add(searchKey + ":=" + searchValue);
                }
            }
        }
        return cacheKey;
    }

    private FlexValueCacheKey setBasePk(Object basePk) {
        this.bdPk = basePk;
        return this;
    }

    /**
     * Shows the primary key, both field names and the comma-joined item lists; the flex type is
     * not shown.
     */
    @Override
    public String toString() {
        return String.format("{bdPk=%s, bdfieldKey=%s, flexfieldkey=%s, flexitems=[%s], itemvalues=[%s]}",
                this.bdPk, this.bdFldKey, this.flexFldKey,
                StringUtils.join(flexItems.toArray(), ","),
                StringUtils.join(flexItemValues.toArray(), ","));
    }

    /**
     * Folds the same five fields that equals compares with multiplier 31, counting null as 0.
     * List.hashCode works element by element, which matches the pairwise comparison in equals.
     */
    @Override
    public int hashCode() {
        int hashcode = 1;
        hashcode = 31 * hashcode + (bdPk == null ? 0 : bdPk.hashCode());
        hashcode = 31 * hashcode + (bdFldKey == null ? 0 : bdFldKey.hashCode());
        hashcode = 31 * hashcode + (flexFldKey == null ? 0 : flexFldKey.hashCode());
        hashcode = 31 * hashcode + (flexItems == null ? 0 : flexItems.hashCode());
        hashcode = 31 * hashcode + (flexItemValues == null ? 0 : flexItemValues.hashCode());
        return hashcode;
    }

    /**
     * Compares the primary key and both field names, then the item names and item values pairwise
     * in order. The same items in another order are unequal, and null or any other type gives
     * false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FlexValueCacheKey)) {
            return false;
        }
        FlexValueCacheKey other = (FlexValueCacheKey) obj;
        if (!equalsValue(this.bdPk, other.getBdPk())) return false;
        if (!equalsValue(this.bdFldKey, other.getBdFldKey())) return false;
        if (!equalsValue(this.flexFldKey, other.getFlexFldKey())) return false;
        if (flexItems.size() != other.getFlexItems().size()) return false;
        for (int i = 0; i < this.flexItems.size(); i++) {
            if (!equalsValue(this.flexItems.get(i), other.getFlexItems().get(i))) {
                return false;
            }
        }
        if (this.flexItemValues.size() != other.getFlexItemValues().size()) return false;
        for (int i = 0; i < this.flexItemValues.size(); i++) {
            if (!equalsValue(this.flexItemValues.get(i), other.getFlexItemValues().get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null-safe equality in which two nulls count as equal.
     */
    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        }
        return v1.equals(v2);
    }

    public Object getBdPk() {
        return bdPk;
    }
}
