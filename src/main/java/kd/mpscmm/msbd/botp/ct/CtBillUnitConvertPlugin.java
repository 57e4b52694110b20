/*
 * Converts the unit, quantity and prices of bill entry rows to a chosen unit while the bills are
 * being saved, driven by each header's unitsrctype value. beforeSave resolves the target bill's
 * field names into the shared CommonContext property mapping and checks that they exist. It then
 * gathers rows into three parallel lists. For some rows the new unit comes from the linked core
 * bill entry, queried in bulk. For others it comes from a unit field on the material info record.
 * convertQtyAndPriceInfo then rescales each row and passes both conversion fractions to the
 * overridable afterUnitConvert hook.
 */
package kd.mpscmm.msbd.botp.ct;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class CtBillUnitConvertPlugin implements ICtSavePlugIn {

    /**
     * Scale used when dividing or rounding prices, tax prices and per-unit discounts. Results are
     * rounded HALF_UP to ten decimal places, so 10 / 3 becomes 3.3333333333.
     */
    private static final int CUR_PRICEPRECISION = 10;

    /**
     * Regex for a literal dot, because String.split takes a pattern. getBaseUnitValue uses it to
     * break a path such as material.baseunit into two parts.
     */
    private static final String SPLIT_DONT = "\\.";

    private static final Log log = LogFactory.getLog(CtBillUnitConvertPlugin.class);

    /**
     * Keys are base entity ids that a material field can point to. Values are the unit field read
     * from that record for BIZUNIT rows. For example, a material field based on
     * bd_materialpurchaseinfo gives that record's purchaseunit as the new unit. beforeSave
     * switches BIZUNIT rows only when the material field's base entity is one of these keys.
     */
    public static Map<String,String> materialInfoMap = new HashMap<>();
    static{
        materialInfoMap.put("bd_materialinventoryinfo","inventoryunit");
        materialInfoMap.put("bd_materialmftinfo","mftunit");
        materialInfoMap.put("bd_materialpurchaseinfo","purchaseunit");
        materialInfoMap.put("bd_materialsalinfo","salesunit");
    }
    /**
     * Pairs a target-row mapping key with the core-bill mapping key whose field supplies its
     * value. Both sides are keys into the property mapping and are resolved to real field names at
     * use. Filled in the static block below and read only when isPriceInfoFromMainBill is true.
     */
    public static Map<String, String> mainBillToEntryFieldMapping = new HashMap<>();

    /**
     * Passed as the last argument of every MaterialHelper.getMUConvFraction call in this class, so
     * a subclass can change that flag by overriding this method.
     */
    protected boolean isMuConvFromCache(){
        return true;
    }

    /**
     * Empty hook run at the end of convertQtyAndPriceInfo for every non-null row, whether or not a
     * conversion happened. muBaseConv is the quantity fraction when the row has a base unit.
     * muConv is the price fraction from the row's stored unit. Either may be null. Subclasses
     * override it to adjust other fields of the row after conversion.
     */
    protected void afterUnitConvert(DynamicObject afterConvertEntryInfo, int[] muBaseConv, int[] muConv,
                                    DynamicObject beforeUnit, DynamicObject convertUnit, DynamicObject mainBillEntryInfo){

    }

    //定义常量
    static class UnitConvertPluginConstant {
        /**
         * Keys of the property mapping for the target bill, not field names. getCommonContext maps
         * each key to the field actually present on the bill type.
         */
        public static String MATERIALKEY = "MATERIAL";
        public static String QTYKEY = "QTY";
        public static String UNITKEY = "UNIT";
        public static String BASEQTYKEY = "BASEQTY";
        public static String BASEUNITKEY = "BASEUNIT";
        public static String MAINBILLENTITYKEY = "MAINBILLENTITY";
        public static String MAINBILLIDKEY = "MAINBILLID";
        public static String MAINBILLENTRYIDKEY = "MAINBILLENTRYID";
        public static String PRICEKEY = "PRICE";
        public static String TAXPRICEKEY = "TAXPRICE";
        public static String CURRENCYKEY = "CURRENCY";
        public static String ISTAXKEY = "ISTAX";
        public static String TAXRATEIDKEY = "TAXRATEID";
        public static String TAXRATEKEY = "TAXRATE";
        public static String DISCOUNTTYPEKEY = "DISCOUNTTYPE";
        public static String DISCOUNTRATEKEY = "DISCOUNTRATE";
    }

    static {
        // Fields copied from the core bill entry when price info comes from it: price, tax price,
        // discount type, discount rate, tax rate id and tax rate.
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.PRICEKEY, UnitConvertPluginMainBillConstant.MAINBILL_PRICEKEY);
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.TAXPRICEKEY, UnitConvertPluginMainBillConstant.MAINBILL_TAXPRICEKEY);
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.DISCOUNTTYPEKEY, UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTTYPEKEY);
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.DISCOUNTRATEKEY, UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTRATEKEY);
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.TAXRATEIDKEY, UnitConvertPluginMainBillConstant.MAINBILL_TAXRATEID);
        mainBillToEntryFieldMapping.put(UnitConvertPluginConstant.TAXRATEKEY, UnitConvertPluginMainBillConstant.MAINBILL_TAXRATE);

    }

    /**
     * Header-level counterpart of mainBillToEntryFieldMapping. The mapped core-bill value is
     * written to the parent of the entry row rather than to the row itself.
     */
    public static Map<String, String> mainBillToBillFieldMapping = new HashMap<>();

    static {
        mainBillToBillFieldMapping.put(UnitConvertPluginConstant.ISTAXKEY, UnitConvertPluginMainBillConstant.MAINBILL_ISTAXKEY);
    }

    /**
     * Keys of the property mapping for the core bill. They are stored in the same map as the
     * target keys, and the MAINBILL_ prefix keeps the two sets apart. getMainBillContext resolves
     * each key to a field of the core bill entity.
     */
    static class UnitConvertPluginMainBillConstant {

        public static String MAINBILL_UNITKEY = "MAINBILL_UNITKEY";

        public static String MAINBILL_PRICEKEY = "MAINBILL_PRICEKEY";
        public static String MAINBILL_TAXPRICEKEY = "MAINBILL_TAXPRICEKEY";
        public static String MAINBILL_ISTAXKEY = "MAINBILL_ISTAXKEY";
        public static String MAINBILL_TAXRATEID = "MAINBILL_TAXRATEID";
        public static String MAINBILL_TAXRATE = "MAINBILL_TAXRATE";
        public static String MAINBILL_DISCOUNTTYPEKEY = "MAINBILL_DISCOUNTTYPEKEY";
        public static String MAINBILL_DISCOUNTRATEKEY = "MAINBILL_DISCOUNTRATEKEY";
    }

    /**
     * Fills each target-bill key of the shared mapping that is still missing by probing
     * tgtMainType, then returns the context. A key is filled only when absent, so the first call
     * after clearMappingInfo fixes the field names for the rest of the save. Later calls,
     * including one per converted row, only read the map. Resolvers that find nothing store either
     * a default name or an empty string, and beforeSave treats an empty string as not configured.
     */
    protected CommonContext getCommonContext(BillEntityType tgtMainType){
        CommonContext commonContext = CommonContext.get();
        Map<String, String> ProperytMapping = commonContext.getProperytMapping();
        if (ProperytMapping.get(UnitConvertPluginConstant.MATERIALKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.MATERIALKEY, getMaterial(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.QTYKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.QTYKEY, getQty(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.UNITKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.UNITKEY, getUnit(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.BASEQTYKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.BASEQTYKEY, getBaseQty(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.BASEUNITKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.BASEUNITKEY, getBaseUnit(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.PRICEKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.PRICEKEY, getPrice(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.TAXPRICEKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.TAXPRICEKEY, getTaxPrice(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.CURRENCYKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.CURRENCYKEY, getCurrency(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.ISTAXKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.ISTAXKEY, getIsTax(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.TAXRATEIDKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.TAXRATEIDKEY, getTaxRateID(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.TAXRATEKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.TAXRATEKEY, getTaxRate(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.DISCOUNTTYPEKEY, getDiscountType(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.DISCOUNTRATEKEY, getDiscountRate(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.MAINBILLENTITYKEY, getMainBillEntity(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.MAINBILLIDKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.MAINBILLIDKEY, getMainBillID(tgtMainType));
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY)== null) {
            ProperytMapping.put(UnitConvertPluginConstant.MAINBILLENTRYIDKEY, getMainBillEntryID(tgtMainType));
        }
        return commonContext;
    }

    /**
     * Lazily fills the MAINBILL_ keys for mainBillEntity in the same shared map. These keys are
     * set only when absent, and the map is cleared only at the start of beforeSave. As a result,
     * the names resolved for the first core bill entity stay in use for any other core bill entity
     * met in the same save. Resolving the unit key throws KDBizException when the entity has no
     * unit field.
     */
    protected CommonContext getMainBillContext(String mainBillEntity){
        CommonContext commonContext = CommonContext.get();
        Map<String, String> ProperytMapping = commonContext.getProperytMapping();
        if (ProperytMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY)== null) {
            ProperytMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY, getMainBillUnitField(mainBillEntity));
        }
        if (ProperytMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_PRICEKEY)== null) {
            ProperytMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_PRICEKEY, getMainBillPriceField(mainBillEntity));
        }
        if (ProperytMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_TAXPRICEKEY)== null) {
            ProperytMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_TAXPRICEKEY, getMainBillTaxPriceField(mainBillEntity));
        }
        if (ProperytMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTTYPEKEY)== null) {
            ProperytMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTTYPEKEY, getMainBillDiscountTypeField(mainBillEntity));
        }
        if (ProperytMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTRATEKEY)== null) {
            ProperytMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTRATEKEY, getMainBillDiscountRateField(mainBillEntity));
        }
        if (ProperytMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_TAXRATEID)== null) {
            ProperytMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_TAXRATEID, getMainBillTaxRateIDField(mainBillEntity));
        }
        if (ProperytMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_TAXRATE)== null) {
            ProperytMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_TAXRATE, getMainBillTaxRateField(mainBillEntity));
        }
        if (ProperytMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_ISTAXKEY)== null) {
            ProperytMapping.put(UnitConvertPluginMainBillConstant.MAINBILL_ISTAXKEY, getMainBillIsTaxField(mainBillEntity));
        }
        return commonContext;
    }

    /**
     * Header field whose value selects the unit source: MAINBILLUNIT, BIZUNIT, or empty/NULL for
     * no conversion. beforeSave throws if the target type lacks it.
     */
    private String getUnitSource() {
        return "unitsrctype";
    }

    /**
     * Returns the first of material, e_material, materialid and materialmasterid that the bill
     * type has, and falls back to material. The resolvers below follow the same first-match order.
     * A fallback name may not exist on the type, and beforeSave checks for that.
     */
    private String getMaterial(BillEntityType tgtMainType) {
        if (tgtMainType.getAllFields().containsKey("material")) {
            return "material";
        }
        if (tgtMainType.getAllFields().containsKey("e_material")) {
            return "e_material";
        }
        if (tgtMainType.getAllFields().containsKey("materialid")) {
            return "materialid";
        }
        if (tgtMainType.getAllFields().containsKey("materialmasterid")) {
            return "materialmasterid";
        }
        return "material";
    }

    /**
     * Returns an empty string when no currency field exists. beforeSave then rejects any
     * configuration that has a price or tax price field.
     */
    private String getCurrency(BillEntityType tgtMainType) {
        if (tgtMainType.getAllFields().containsKey("settlecurrency")) {
            return "settlecurrency";
        }
        if (tgtMainType.getAllFields().containsKey("currency")) {
            return "currency";
        }
        if (tgtMainType.getAllFields().containsKey("settlecurrencyid")) {
            return "settlecurrencyid";
        }
        if (tgtMainType.getAllFields().containsKey("curr")) {
            return "curr";
        }
        if (tgtMainType.getAllFields().containsKey("settlescurrency")) {
            return "settlescurrency";
        }
        return "";
    }

    /**
     * The field found here is read on the header, the entry row's parent, not on the entry row.
     */
    private String getIsTax(BillEntityType tgtMainType) {
        if (tgtMainType.getAllFields().containsKey("istax")) {
            return "istax";
        }
        if (tgtMainType.getAllFields().containsKey("isincludetax")) {
            return "isincludetax";
        }
        return "";
    }

    /**
     * This resolver and the next two locate the core-bill link fields on the target rows: entity
     * name, header id and entry id. Their presence is checked only when some bill uses
     * MAINBILLUNIT.
     */
    private String getMainBillEntity(BillEntityType tgtMainType) {
        if (tgtMainType.getAllFields().containsKey("mainbillentity")) {
            return "mainbillentity";
        }
        if (tgtMainType.getAllFields().containsKey("e_corebilltype")) {
            return "e_corebilltype";
        }
        if (tgtMainType.getAllFields().containsKey("corebilltype")) {
            return "corebilltype";
        }
        return "mainbillentity";
    }

    /**
     * The value of this field groups core-bill header ids for the bulk query in beforeSave.
     */
    private String getMainBillID(BillEntityType tgtMainType) {
        if (tgtMainType.getAllFields().containsKey("mainbillid")) {
            return "mainbillid";
        }
        if (tgtMainType.getAllFields().containsKey("corebillid")) {
            return "corebillid";
        }
        if (tgtMainType.getAllFields().containsKey("e_corebillid")) {
            return "e_corebillid";
        }
        return "mainbillid";
    }

    /**
     * The value of this field is part of the key used to find the row's new unit in the loaded
     * core-bill data.
     */
    private String getMainBillEntryID(BillEntityType tgtMainType) {
        if (tgtMainType.getAllFields().containsKey("mainbillentryid")) {
            return "mainbillentryid";
        }
        if (tgtMainType.getAllFields().containsKey("corebillentryid")) {
            return "corebillentryid";
        }
        if (tgtMainType.getAllFields().containsKey("e_corebillentryid")) {
            return "e_corebillentryid";
        }
        return "mainbillentryid";
    }

    /**
     * 数量
     * @param tgtMainType 当前单据主实体类型
     * @return 数量字段标识
     */
    private String getQty(BillEntityType tgtMainType) {
        // Probe order decides between several candidates, so qty wins over e_quantity and so on.
        // The fallback qty is verified in beforeSave, which throws if it is absent.
        if (tgtMainType.getAllFields().containsKey("qty")) {
            return "qty";
        }
        if (tgtMainType.getAllFields().containsKey("e_quantity")) {
            return "e_quantity";
        }
        if (tgtMainType.getAllFields().containsKey("reqqty")) {
            return "reqqty";
        }
        if (tgtMainType.getAllFields().containsKey("quantity")) {
            return "quantity";
        }
        return "qty";
    }

    /**
     * 基本计量单位数量
     * @param tgtMainType 当前单据主实体类型
     * @return 基本计量单位数量字段标识
     */
    private String getBaseQty(BillEntityType tgtMainType) {
        // An empty result disables the base-quantity path in convertQtyAndPriceInfo, which then
        // converts from the row's current unit and quantity.
        if (tgtMainType.getAllFields().containsKey("baseqty")) {
            return "baseqty";
        }
        if (tgtMainType.getAllFields().containsKey("e_baseunitqty")) {
            return "e_baseunitqty";
        }
        if (tgtMainType.getAllFields().containsKey("reqbaseqty")) {
            return "reqbaseqty";
        }
        if (tgtMainType.getAllFields().containsKey("basicqty")) {
            return "basicqty";
        }
        return "";
    }

    /**
     * 价格
     * @param tgtMainType 当前单据主实体类型
     * @return 价格字段标识
     */
    private String getPrice(BillEntityType tgtMainType) {
        // Empty means no price field, so neither price validation nor price rescaling takes place.
        if (tgtMainType.getAllFields().containsKey("price")) {
            return "price";
        }
        if (tgtMainType.getAllFields().containsKey("e_unitprice")) {
            return "e_unitprice";
        }
        return "";
    }

    /**
     * Tax rate id is only ever copied from a core bill row and is never rescaled.
     */
    private String getTaxRateID(BillEntityType tgtMainType) {
        if (tgtMainType.getAllFields().containsKey("taxrateid")) {
            return "taxrateid";
        }
        return "";
    }

    /**
     * Empty disables the tax-flag recomputation in convertQtyAndPriceInfo, which needs the price,
     * tax price, tax rate and tax flag fields all set.
     */
    private String getTaxRate(BillEntityType tgtMainType) {
        if (tgtMainType.getAllFields().containsKey("taxrate")) {
            return "taxrate";
        }
        return "";
    }

    /**
     * 含税单价
     * @param tgtMainType 当前单据主实体类型
     * @return 含税单价字段标识
     */
    private String getTaxPrice(BillEntityType tgtMainType) {
        // priceandtax is tried first, so a type that has both priceandtax and taxprice uses
        // priceandtax.
        if (tgtMainType.getAllFields().containsKey("priceandtax")) {
            return "priceandtax";
        }
        if (tgtMainType.getAllFields().containsKey("taxprice")) {
            return "taxprice";
        }
        if (tgtMainType.getAllFields().containsKey("e_taxunitprice")) {
            return "e_taxunitprice";
        }
        if (tgtMainType.getAllFields().containsKey("pricetax")) {
            return "pricetax";
        }
        return "";
    }

    /**
     * The discount type decides whether the discount rate is rescaled, and only the values B and
     * PERUNIT cause rescaling.
     */
    private String getDiscountType(BillEntityType tgtMainType) {
        if (tgtMainType.getAllFields().containsKey("discounttype")) {
            return "discounttype";
        }
        if (tgtMainType.getAllFields().containsKey("e_discountmode")) {
            return "e_discountmode";
        }
        if (tgtMainType.getAllFields().containsKey("discountmode")) {
            return "discountmode";
        }
        return "";
    }

    /**
     * Without a discount rate field, nothing is rescaled for discounts, even when the type is B or
     * PERUNIT.
     */
    private String getDiscountRate(BillEntityType tgtMainType) {
        if (tgtMainType.getAllFields().containsKey("discountrate")) {
            return "discountrate";
        }
        if (tgtMainType.getAllFields().containsKey("e_discountrate")) {
            return "e_discountrate";
        }
        return "";
    }

    /**
     * 计量单位
     * @param tgtMainType 当前单据主实体类型
     * @return 计量单位字段标识
     */
    private String getUnit(BillEntityType tgtMainType) {
        // Falls back to unit even when that field is absent, in which case beforeSave throws a
        // KDBizException naming the missing field.
        if (tgtMainType.getAllFields().containsKey("unit")) {
            return "unit";
        }
        if (tgtMainType.getAllFields().containsKey("e_measureunit")) {
            return "e_measureunit";
        }
        if (tgtMainType.getAllFields().containsKey("measureunit")) {
            return "measureunit";
        }
        return "unit";
    }

    /**
     * 获取当前单据的物料的基本单位字段标识
     *
     * @param fromMainBillType of current bill
     * @return 返回当前单据体物料的基本单位字段标识(相对于单据头而言)
     */
    private String getBaseUnit(BillEntityType fromMainBillType) {
        // A base unit field on the bill itself is preferred over reading it through the material.
        if (fromMainBillType.getAllFields().containsKey("baseunit")) {
            return "baseunit";
        }
        if (fromMainBillType.getAllFields().containsKey("e_baseunit")) {
            return "e_baseunit";
        }
        if (fromMainBillType.getAllFields().containsKey("basicunit")) {
            return "basicunit";
        }
        //单据体基础物料基本单位的标识
        BasedataProp materialProp =(BasedataProp)fromMainBillType.getAllFields().get(this.getMaterial(fromMainBillType));
        if (materialProp == null){
            return "";
        }
        String materialInfoEntity = materialProp.getBaseEntityId();
        // A dotted path such as material.baseunit lets getBaseUnitValue read the base unit from
        // the referenced material record. Any other material base entity yields an empty string,
        // meaning no base unit.
        if("bd_material".equals(materialInfoEntity)){
            return new StringBuilder(getMaterial(fromMainBillType)).append(".baseunit").toString();
        }
        return "";
    }

    /**
     * 获取单据体标识(物料字段所在实体的标识)
     * @param fromMainBillType 当前单据主实体类型
     * @return 单据体字段标识
     */
    private String getBillEntry(BillEntityType fromMainBillType) {
        // The entry collection key is the name of the entity that owns the material property, and
        // beforeSave passes it to getDynamicObjectCollection. Returns null when the material field
        // is absent, which beforeSave has already ruled out.
        String materialField = (String) getCommonContext(fromMainBillType).getProperytMapping().get(UnitConvertPluginConstant.MATERIALKEY);
        if (fromMainBillType.getAllFields().containsKey(materialField)) {
            return ((IDataEntityProperty)fromMainBillType.getAllFields().get(materialField)).getParent().getName();
        } else {
            return null;
        }
    }

    /**
     * 获取核心单据头字段的单位标识
     * @param mainBillEntity 核心单据实体标识
     * @return 单据头字段单位标识
     *
     */
    private String getMainBillUnitField(String mainBillEntity) {
        // Unlike the other core-bill resolvers, a missing unit field is an error. The
        // KDBizException names the core bill entity and the unit key.
        MainEntityType mainBillType = (MainEntityType)EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("unit")) {
            return "unit";
        } else {
            String mainBillUnitExistsMsg=String.format(ResManager.loadKDString("核心单据%1$s：标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_0", "mpscmm-msbd-common", new Object[0]), mainBillType.getName(), "unit");
            throw new KDBizException(mainBillUnitExistsMsg);
        }
    }

    /**
     * 获取核心单据头字段的单价标识
     * @param mainBillEntity 核心单据实体标识
     * @return 单据头字段单价标识
     *
     */
    private String getMainBillPriceField(String mainBillEntity){
        // This and the following core-bill resolvers return an empty string when the field is
        // missing. An empty value makes convertQtyAndPriceInfo skip that field when copying.
        MainEntityType mainBillType = (MainEntityType)EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("price")) {
            return "price";
        }else {
            return "";
        }
    }

    /**
     * 获取核心单据头字段的含税单价标识
     * @param mainBillEntity 核心单据实体标识
     * @return 单据头字段含税单价标识
     *
     */
    private String getMainBillTaxPriceField(String mainBillEntity){
        MainEntityType mainBillType = (MainEntityType)EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("priceandtax")) {
            return "priceandtax";
        }else {
            return "";
        }
    }

    /**
     * 获取核心单据头字段的折扣方式标识
     * @param mainBillEntity 核心单据实体标识
     * @return 单据头字段折扣方式标识
     *
     */
    private String getMainBillDiscountTypeField(String mainBillEntity){
        MainEntityType mainBillType = (MainEntityType)EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("discounttype")) {
            return "discounttype";
        }else {
            return "";
        }
    }

    /**
     * 获取核心单据头字段的折扣率标识
     * @param mainBillEntity 核心单据实体标识
     * @return 单据头字段折扣率标识
     *
     */
    private String getMainBillDiscountRateField(String mainBillEntity){
        MainEntityType mainBillType = (MainEntityType)EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("discountrate")) {
            return "discountrate";
        }else {
            return "";
        }
    }

    /**
     * 获取核心单据头字段的税率ID标识
     * @param mainBillEntity 核心单据实体标识
     * @return 单据头字段税率ID标识
     *
     */
    private String getMainBillTaxRateIDField(String mainBillEntity){
        MainEntityType mainBillType = (MainEntityType)EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("taxrateid")) {
            return "taxrateid";
        }else {
            return "";
        }
    }

    /**
     * 获取核心单据头字段的税率标识
     * @param mainBillEntity 核心单据实体标识
     * @return 单据头字段税率标识
     *
     */
    private String getMainBillTaxRateField(String mainBillEntity){
        MainEntityType mainBillType = (MainEntityType)EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("taxrate")) {
            return "taxrate";
        }else {
            return "";
        }
    }

    /**
     * 获取核心单据头字段的含税标识
     * @param mainBillEntity 核心单据实体标识
     * @return 单据头字段的含税标识
     *
     */
    private String getMainBillIsTaxField(String mainBillEntity){
        MainEntityType mainBillType = (MainEntityType)EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("istax")) {
            return "istax";
        }else {
            return "";
        }
    }

    /**
     * 获取核心单据体标识(单位字段所在实体的标识)
     * @param mainBillEntity 核心单据实体标识
     * @return 核心单据体字段标识
     * 如果核心单据体存在则返回单据体标识,如果不存在则返回null
     */
    private String getMainBillEntry(String mainBillEntity) {
        // Same pattern as getBillEntry, but for the core bill: the owner of its unit field is the
        // entry whose rows are queried. Every call goes through getMainBillContext and fetches the
        // entity type from EntityMetadataCache.
        String mainUnitlField = (String) getMainBillContext(mainBillEntity).getProperytMapping().get(UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY);
        MainEntityType mainBillType = (MainEntityType)EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey(mainUnitlField)) {
            return ((IDataEntityProperty)mainBillType.getAllFields().get(mainUnitlField)).getParent().getName();
        } else {
            return null;
        }
    }

    /**
     * Runs before save with the bills being saved. The steps run in order: split bills by
     * unitsrctype, reset and resolve the field mapping, validate fields, bulk-load core bill
     * units, collect each row with its new unit and core bill row, then convert each row. Returns
     * early with no change when there are no bills or none asks for conversion. Any missing
     * configured field aborts the save with a KDBizException before any row is changed.
     */
    public void beforeSave(BeforeSaveEventArgs e) {
        ICtSavePlugIn.super.beforeSave(e);
        log.info(getLogMsg("切换单位开始"));
        // These three lists run in parallel. Index i of each describes the same row, so every add
        // to one is matched by an add to the other two.
        List<DynamicObject> convertEntryInfos = new ArrayList<>();//待切换单位的分录
        List<DynamicObject> convertUnitInfos = new ArrayList<>();//切换后的单位
        List<DynamicObject> mainBillInfos = new ArrayList<>();//核心单据信息
        List<DynamicObject> fromMainBillRecs = new ArrayList<>();//来源为核心单据的记录
        List<DynamicObject> fromCurAppRecs = new ArrayList<>();//来源取当前应用
        List<DynamicObject> bills = e.getDynamicObjects();
        if (bills == null || bills.size() == 0) {//无业务数据
            return;
        }
        // The first bill's type name, and below its type, are used for all bills, so the bills in
        // one call are handled as a single type.
        String tgtTypeName = bills.get(0).getDynamicObjectType().getName();
        // 以"单位来源类型"字段配置数据来进行单位切换
        for (DynamicObject bill : bills) {
            String unitSource = bill.getString(getUnitSource());
            // An empty value or the literal NULL means no conversion for this bill. Values other
            // than MAINBILLUNIT and BIZUNIT are also ignored.
            if(StringUtils.isEmpty(unitSource) || "NULL".equals(unitSource)){
                continue;
            }
            if("MAINBILLUNIT".equals(unitSource)){//来源为核心单据
                fromMainBillRecs.add(bill);
                continue;
            }
            if("BIZUNIT".equals(unitSource)){//切换到业务单位
                fromCurAppRecs.add(bill);
            }
        }
        if (fromMainBillRecs.size() == 0 && fromCurAppRecs.size() == 0) {
            return;
        }

        // Clearing must come before getCommonContext. Otherwise names resolved for an earlier save
        // or bill type would still be in the map and would be used for this one.
        BillEntityType tgtMainType = (BillEntityType)bills.get(0).getDynamicObjectType();
        //清理上一次的配置信息
        this.clearMappingInfo();
        //属性校验
        Map<String, String> properytMapping = this.getCommonContext(tgtMainType).getProperytMapping();

        String materialField = (String)properytMapping.get(UnitConvertPluginConstant.MATERIALKEY);
        // Checks run in a fixed order and stop at the first missing field. Unit source, material,
        // unit and quantity are required whenever any bill asks for conversion.
        if(!tgtMainType.getAllFields().containsKey(this.getUnitSource())) {
            String unitSourceExistsMsg=String.format(ResManager.loadKDString("%1$s：“计量单位来源”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_1", "mpscmm-msbd-common", new Object[0]), tgtTypeName, this.getUnitSource());
            throw new KDBizException(unitSourceExistsMsg);
        }
        if(!tgtMainType.getAllFields().containsKey(materialField)) {
            String materialExistsMsg=String.format(ResManager.loadKDString("%1$s：“物料”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_2", "mpscmm-msbd-common", new Object[0]), tgtTypeName, materialField);
            throw new KDBizException(materialExistsMsg);
        }
        if(!tgtMainType.getAllFields().containsKey((String)properytMapping.get(UnitConvertPluginConstant.UNITKEY))) {
            String unitExistsMsg=String.format(ResManager.loadKDString("%1$s：“计量单位”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_3", "mpscmm-msbd-common", new Object[0]), tgtTypeName, (String)properytMapping.get(UnitConvertPluginConstant.UNITKEY));
            throw new KDBizException(unitExistsMsg);
        }
        if(!tgtMainType.getAllFields().containsKey((String)properytMapping.get(UnitConvertPluginConstant.QTYKEY)))
        {
            String qtyExistsMsg=String.format(ResManager.loadKDString("%1$s：“数量”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_4", "mpscmm-msbd-common", new Object[0]), tgtTypeName, (String)properytMapping.get(UnitConvertPluginConstant.QTYKEY));
            throw new KDBizException(qtyExistsMsg);
        }
        //price,taxprice,special handle
        if(StringUtils.isNotEmpty((String)properytMapping.get(UnitConvertPluginConstant.PRICEKEY))){
            // Price and tax price are optional. Once one of them is mapped, it must exist on the
            // type and a currency field must have been found.
            if(!tgtMainType.getAllFields().containsKey((String)properytMapping.get(UnitConvertPluginConstant.PRICEKEY))) {
                String priceExistsMsg=String.format(ResManager.loadKDString("%1$s：“单价”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_5", "mpscmm-msbd-common", new Object[0]), tgtTypeName, (String)properytMapping.get(UnitConvertPluginConstant.PRICEKEY));
                throw new KDBizException(priceExistsMsg);
            }
            if(StringUtils.isEmpty((String)properytMapping.get(UnitConvertPluginConstant.CURRENCYKEY))) {
                String taxPriceExistsMsg = String.format(ResManager.loadKDString("%1$s：“币别”标识未被设置。", "BillUnitConvertPlugin_6", "mpscmm-msbd-common", new Object[0]), tgtTypeName);
                throw new KDBizException(taxPriceExistsMsg);
            }
        }
        if(StringUtils.isNotEmpty((String)properytMapping.get(UnitConvertPluginConstant.TAXPRICEKEY))){
            if(!tgtMainType.getAllFields().containsKey((String)properytMapping.get(UnitConvertPluginConstant.TAXPRICEKEY))) {
                String taxPriceExistsMsg=String.format(ResManager.loadKDString("%1$s：“含税单价”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_7", "mpscmm-msbd-common", new Object[0]), tgtTypeName, (String)properytMapping.get(UnitConvertPluginConstant.TAXPRICEKEY));
                throw new KDBizException(taxPriceExistsMsg);
            }
            if(StringUtils.isEmpty((String)properytMapping.get(UnitConvertPluginConstant.CURRENCYKEY))) {
                String taxPriceExistsMsg = String.format(ResManager.loadKDString("%1$s：“币别”标识未被设置。", "BillUnitConvertPlugin_6", "mpscmm-msbd-common", new Object[0]), tgtTypeName);
                throw new KDBizException(taxPriceExistsMsg);
            }
        }
        //Currency check
        if(StringUtils.isNotEmpty((String)properytMapping.get(UnitConvertPluginConstant.CURRENCYKEY)) &&
                !tgtMainType.getAllFields().containsKey((String)properytMapping.get(UnitConvertPluginConstant.CURRENCYKEY))){
            String currencyExistsMsg = String.format(ResManager.loadKDString("%1$s：“币别”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_8", "mpscmm-msbd-common", new Object[0]), tgtTypeName, (String)properytMapping.get(UnitConvertPluginConstant.CURRENCYKEY));
            throw new KDBizException(currencyExistsMsg);
        }
        if(StringUtils.isNotEmpty((String)properytMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY)) && //存在折扣方式配置项
                !tgtMainType.getAllFields().containsKey((String)properytMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY))){
            String discountTypeExistsMsg = String.format(ResManager.loadKDString("%1$s：“折扣方式”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_9", "mpscmm-msbd-common", new Object[0]), tgtTypeName, (String)properytMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY));
            throw new KDBizException(discountTypeExistsMsg);
        }
        if(StringUtils.isNotEmpty((String)properytMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY)) &&//存在折扣率配置项
                !tgtMainType.getAllFields().containsKey((String)properytMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY))){
            String discountRateExistsMsg = String.format(ResManager.loadKDString("%1$s：“单位折扣”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_10", "mpscmm-msbd-common", new Object[0]), tgtTypeName, (String)properytMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY));
            throw new KDBizException(discountRateExistsMsg);
        }
        log.info(getLogMsg("来源为核心单据记录条数为")+fromMainBillRecs.size());
        log.info(getLogMsg("来源为核心单据记录获取单位开始"));
        // The core-bill link fields are needed only when at least one bill uses MAINBILLUNIT.
        if(fromMainBillRecs.size()>0){
            if(!tgtMainType.getAllFields().containsKey((String)properytMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY))) {
                String mainbillEntityExistsMsg = String.format(ResManager.loadKDString("%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_11", "mpscmm-msbd-common", new Object[0]), tgtTypeName, (String)properytMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY));
                throw new KDBizException(mainbillEntityExistsMsg);
            }
            if(!tgtMainType.getAllFields().containsKey((String)properytMapping.get(UnitConvertPluginConstant.MAINBILLIDKEY))) {
                String mainbillIDExistsMsg = String.format(ResManager.loadKDString("%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_11", "mpscmm-msbd-common", new Object[0]), tgtTypeName, (String)properytMapping.get(UnitConvertPluginConstant.MAINBILLIDKEY));
                throw new KDBizException(mainbillIDExistsMsg);
            }
            if(!tgtMainType.getAllFields().containsKey((String)properytMapping.get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY))) {
                String mainbillEntryIDExistsMsg = String.format(ResManager.loadKDString("%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_11", "mpscmm-msbd-common", new Object[0]), tgtTypeName, (String)properytMapping.get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY));
                throw new KDBizException(mainbillEntryIDExistsMsg);
            }
        }
        // Groups core-bill header ids by core-bill entity name so that each entity is queried
        // once. An entity whose rows all carry a null or zero id still gets an empty set, which
        // the query loop skips.
        Map<String, Set<Object>> mainEntityToIds = new HashMap<>();
        if(fromMainBillRecs.size()>0){
            BillEntityType fromMainBillType = (BillEntityType)fromMainBillRecs.get(0).getDynamicObjectType();
            for(DynamicObject bill: fromMainBillRecs){
                DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(this.getBillEntry(fromMainBillType));
                if (entryColl != null){
                    for (DynamicObject entryInfo: entryColl) {
                        //核心单据字段
                        Object mainbillID = entryInfo.get(properytMapping.get(UnitConvertPluginConstant.MAINBILLIDKEY));
                        String mainBillEntity = entryInfo.getString(properytMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY));
                        if(StringUtils.isNotEmpty(mainBillEntity)){
                            Set<Object> mainBillIds = mainEntityToIds.computeIfAbsent(mainBillEntity, s -> new HashSet<>());
                            // The zero test uses Long.equals, so it matches a Long zero only.
                            if(mainbillID != null && !Long.valueOf(0).equals(mainbillID)){
                                mainBillIds.add(mainbillID);
                            }
                        }
                    }
                }
            }
        }
        //mainBillBillEntity+mainbillEntryID->mainBillUnit
        Map<String, DynamicObject> mainBillUnitMap = new HashMap<String,DynamicObject>();
        //保存核心单据的其他字段
        Map<String, DynamicObject> mainBillInfoMap = new HashMap<String,DynamicObject>();
        // For each core-bill entity, this builds the column list, queries the matching bills, then
        // loads the units they reference. Results go into two maps keyed by entity name plus entry
        // id, which are read later when rows are assigned.
        mainEntityToIds.forEach((mainBillEntity,mainBillSet)->{
            if(mainBillSet.size()>0 && StringUtils.isNotEmpty(mainBillEntity)){
                Set<String> selector = new HashSet<>(16);
                Map<String, String> mainbillPropertyMapping = this.getMainBillContext(mainBillEntity).getProperytMapping();
                // Columns are entry-qualified, such as entry.id and entry.unit, where entry is the
                // core bill's unit-owning entry. Each result row is therefore read by its entry id
                // and unit. The same strings are used later to read values back from the rows.
                String mainbillentryIDSelect = this.getMainBillSelectField(mainBillEntity, "id");
                selector.add(mainbillentryIDSelect);
                String mainbillentryUnitSelect = this.getMainBillSelectField(mainBillEntity,(String)mainbillPropertyMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY));
                selector.add(mainbillentryUnitSelect);
                // The header id is selected too. The filter matches the core-bill header ids
                // collected earlier.
                selector.add("id");
                // isPriceInfoFromMainBill returns false in this class, so here only the id and
                // unit columns are queried.
                if (this.isPriceInfoFromMainBill()){
                    Set<Map.Entry<String,String>> entryFields = CtBillUnitConvertPlugin.mainBillToEntryFieldMapping.entrySet();
                    Iterator<Map.Entry<String,String>> entryFieldsIt = entryFields.iterator();
                    while (entryFieldsIt.hasNext()){
                        selector.add(this.getMainBillSelectField(mainBillEntity,mainbillPropertyMapping.get(entryFieldsIt.next().getValue())));
                    }
                    Set<Map.Entry<String,String>> billFields = CtBillUnitConvertPlugin.mainBillToBillFieldMapping.entrySet();
                    Iterator<Map.Entry<String,String>> billFieldsIt = billFields.iterator();
                    while (billFieldsIt.hasNext()){
                        // Header fields such as the tax flag are selected without the entry
                        // prefix.
                        selector.add(mainbillPropertyMapping.get(billFieldsIt.next().getValue()));
                    }
                }
                String selecties = String.join(",", selector);

                DynamicObjectCollection mainBillColl = QueryServiceHelper.query(mainBillEntity, selecties,
                        new QFilter[]{new QFilter("id", "in", mainBillSet)});
                Set<Long> mainUnitIDS = new HashSet<>(16);
                for(DynamicObject mainBill:mainBillColl){
                    // Collects distinct unit ids so the units load in one loadFromCache call with
                    // only id and precision. BillQuantityHelper later uses these for rounding.
                    mainUnitIDS.add(mainBill.getLong(mainbillentryUnitSelect));
                }
                Map<Object, DynamicObject> unitsCache = BusinessDataServiceHelper.loadFromCache("bd_measureunits","id,precision", new QFilter[]{new QFilter("id","in",mainUnitIDS)});
                for(DynamicObject mainBill:mainBillColl){
                    Object mainEntryID = mainBill.get(mainbillentryIDSelect);
                    // The key is the entity name concatenated with the entry id and no separator:
                    // entity billA and entry 123 give billA123. A unit id not found in the cache
                    // stores null, and such rows are skipped when rows are assigned.
                    mainBillUnitMap.put(generateMainUnitKey(mainBillEntity,mainEntryID),
                            (DynamicObject) unitsCache.get(mainBill.getLong(mainbillentryUnitSelect)));
                    mainBillInfoMap.put(generateMainUnitKey(mainBillEntity,mainEntryID),
                            mainBill);
                }
            }
        });
        log.info(getLogMsg("来源为核心单据记录获取单位结束"));
        log.info(getLogMsg("来源为核心单据记录设置单位开始"));
        if(fromMainBillRecs.size()>0){
            BillEntityType fromMainBillType = (BillEntityType)fromMainBillRecs.get(0).getDynamicObjectType();
            for(DynamicObject bill: fromMainBillRecs){
                DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(this.getBillEntry(fromMainBillType));
                if (entryColl != null){
                    for (DynamicObject entryInfo: entryColl) {
                        Object mainbillEntryID = entryInfo.get(properytMapping.get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY));//核心单据字段
                        String mainBillEntity = entryInfo.getString(properytMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY));
                        // Rows with no entity name, or with a null or zero entry id, keep their
                        // unit. The lookup uses the same key format that filled the maps.
                        if(StringUtils.isNotEmpty(mainBillEntity) && mainbillEntryID != null && !Long.valueOf(0).equals(mainbillEntryID)){
                            DynamicObject convertUnit = mainBillUnitMap.get(generateMainUnitKey(mainBillEntity, mainbillEntryID));
                            if(convertUnit != null){
                                convertEntryInfos.add(entryInfo);
                                convertUnitInfos.add(convertUnit);
                                mainBillInfos.add(mainBillInfoMap.get(generateMainUnitKey(mainBillEntity, mainbillEntryID)));
                            }
                        }
                    }
                }
            }
        }
        log.info(getLogMsg("来源为核心单据记录设置单位结束"));
        log.info(getLogMsg("来源为当前应用单据记录为")+fromCurAppRecs.size());
        log.info(getLogMsg("来源为当前应用设置单位开始"));
        //materialhandling
        BasedataProp materialProp =(BasedataProp)tgtMainType.getAllFields().get(materialField);
        // A null property returns before the conversion loops, so rows gathered from core bills
        // are not converted either.
        if (materialProp == null){
            return;
        }
        String materialInfoEntity = materialProp.getBaseEntityId();
        // BIZUNIT rows are handled only when the material field points at one of the
        // materialInfoMap entities. The new unit is that record's unit field, for example
        // salesunit for bd_materialsalinfo.
        if(materialInfoMap.get(materialInfoEntity) != null && fromCurAppRecs.size() > 0){//materil has unit
            BillEntityType fromCurAppType = (BillEntityType)fromCurAppRecs.get(0).getDynamicObjectType();
            for(DynamicObject bill:fromCurAppRecs){
                DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(this.getBillEntry(fromCurAppType));
                if (entryColl != null){
                    for (DynamicObject entryInfo: entryColl) {
                        DynamicObject materialInfo = entryInfo.getDynamicObject(materialField);
                        if(materialInfo == null){
                            continue;
                        }
                        DynamicObject convertUnit = materialInfo.getDynamicObject(materialInfoMap.get(materialInfoEntity));
                        if(convertUnit != null){
                            convertEntryInfos.add(entryInfo);
                            convertUnitInfos.add(convertUnit);
                            // There is no core bill row here. The null keeps the parallel lists
                            // aligned and makes convertQtyAndPriceInfo rescale prices instead of
                            // copying them.
                            mainBillInfos.add(null);
                        }
                    }
                }

            }
        }
        log.info(getLogMsg("来源为当前应用设置单位结束"));
        //convert
        if("bd_material".equals(materialInfoEntity)){
            // When the material field references bd_material, the referenced record itself is the
            // material master passed to the unit conversion.
            for (int i=0;i<convertEntryInfos.size();i++) {
                DynamicObject entryInfo = convertEntryInfos.get(i);//每条单据不相同
                DynamicObject materialMaster = entryInfo.getDynamicObject(materialField);//每条记录可能不同,内码
                if (materialMaster == null) {
                    continue;
                }
                this.convertQtyAndPriceInfo(entryInfo,materialMaster,convertUnitInfos.get(i),mainBillInfos.get(i),tgtMainType);
            }
        }else{
            for (int i=0;i<convertEntryInfos.size();i++) {
                DynamicObject entryInfo = convertEntryInfos.get(i);//每条单据不相同
                DynamicObject material = entryInfo.getDynamicObject(materialField);//material,dynamicobject
                if (material == null) {
                    continue;
                }
                // Other material info records carry their master in masterid, and that master's id
                // is what getMUConvFraction receives.
                DynamicObject materialMaster = material.getDynamicObject("masterid");//每条记录可能不同
                this.convertQtyAndPriceInfo(entryInfo,materialMaster,convertUnitInfos.get(i),mainBillInfos.get(i),tgtMainType);
            }
        }
    }

    /**
     * 换算数量和价格信息
     * @param entryInfo
     * @param materialMaster
     * @param convertUnit
     * @param mainBillEntryInfo 核心单据体信息
     */
    private void convertQtyAndPriceInfo(DynamicObject entryInfo, DynamicObject materialMaster,
                                        DynamicObject convertUnit,
                                        DynamicObject mainBillEntryInfo,
                                        BillEntityType tgtMainType) {
        // Converts one row to convertUnit. The quantity is rescaled by the unit ratio. Price, tax
        // price and per-unit discount are rescaled by the inverse ratio, and then the
        // price or tax price is recomputed from the header's tax flag.
        if (entryInfo == null){
            // A null row is ignored, and afterUnitConvert is not called for it.
            return;
        }
        // The mapping was filled in beforeSave, so this only reads it. Every field name below
        // comes from it.
        Map<String, String> propertyMapping = this.getCommonContext(tgtMainType).getProperytMapping();
        //获取单据上当前存储的单位和数量
        DynamicObject beforeUnit = entryInfo.getDynamicObject(propertyMapping.get(UnitConvertPluginConstant.UNITKEY));
        BigDecimal beforeQty = entryInfo.getBigDecimal(propertyMapping.get(UnitConvertPluginConstant.QTYKEY));

        // May read through a dotted path such as material.baseunit when the bill has no base unit
        // field of its own.
        DynamicObject baseUnit =this.getBaseUnitValue(entryInfo,propertyMapping.get(UnitConvertPluginConstant.BASEUNITKEY));
        int[] muBaseConv = null;
        //fromBaseQtyCovert：切换到业务计量单位的时候，基本单位的值不为空，就用基本单位的数量转换
        DynamicObject actualBeforeUnit = null;
        BigDecimal actualBeforeQty = BigDecimal.ZERO;
        boolean fromBaseQtyCovert = false;
        //该物料的基本计量单位不为空并且数量不为0
        if(baseUnit!=null && StringUtils.isNotEmpty(propertyMapping.get(UnitConvertPluginConstant.BASEQTYKEY))){
            BigDecimal baseQty = entryInfo.getBigDecimal(propertyMapping.get(UnitConvertPluginConstant.BASEQTYKEY));
            // Converting from the base quantity is chosen only when that quantity is non-zero and
            // the row has no unit or a unit different from the target. Example: unit box, base
            // unit piece, base qty 24, target dozen. Here the 24 pieces are converted, not the box
            // count.
            if(BigDecimal.ZERO.compareTo(baseQty) != 0) {
                if(beforeUnit == null){
                    fromBaseQtyCovert = true;
                }else if(!beforeUnit.getPkValue().equals(convertUnit.getPkValue())) {
                    fromBaseQtyCovert = true;
                }
            }
        }
        //base mu prior
        if(fromBaseQtyCovert) {
            BigDecimal baseQty = entryInfo.getBigDecimal(propertyMapping.get(UnitConvertPluginConstant.BASEQTYKEY));
            actualBeforeUnit = baseUnit;
            actualBeforeQty = baseQty;
        }else if(beforeUnit!=null){
            // Otherwise the row's own unit and quantity are the source. With neither available,
            // quantity and unit are left unchanged.
            actualBeforeUnit = beforeUnit;
            actualBeforeQty = beforeQty;
        }
        if(actualBeforeUnit != null) {
            // The fraction is read as {numerator, denominator}, and the new quantity is source
            // quantity × numerator ÷ denominator. If it returns {1, 12}, a quantity of 24 becomes
            // 2.
            int[] muQtyConv = MaterialHelper.getMUConvFraction(
                    (Long) materialMaster.getPkValue(),
                    (Long) actualBeforeUnit.getPkValue(),
                    (Long) convertUnit.getPkValue(), this.isMuConvFromCache());
            if(baseUnit != null){
                // muBaseConv is this quantity fraction whenever a base unit exists, even when the
                // conversion started from the row's own unit.
                muBaseConv = muQtyConv;
            }
            if (muQtyConv != null) {
                int numberator = muQtyConv[0];
                int denominator = muQtyConv[1];
                // A null fraction or a zero denominator leaves both unit and quantity untouched.
                if (denominator != 0) {
                    entryInfo.set(propertyMapping.get(UnitConvertPluginConstant.UNITKEY), convertUnit);//更新单位
                    //数量精度处理,save时已经校验了相应字段
                    BigDecimal qty = actualBeforeQty.multiply(new BigDecimal(numberator)).divide(new BigDecimal(denominator),
                            BillQuantityHelper.getPrecision(convertUnit), BillQuantityHelper.getPrecisionType(convertUnit));
                    // The quantity is rounded with the target unit's precision and precision type,
                    // so the stored value fits that unit.
                    entryInfo.set(propertyMapping.get(UnitConvertPluginConstant.QTYKEY),qty);
                }
            }
        }
        //价格信息的切换
        int[] muConv = null;
        // Prices convert from the unit stored on the row, never from the base unit. With no stored
        // unit, prices stay as they are and muConv stays null.
        if (beforeUnit != null){
            muConv = MaterialHelper.getMUConvFraction(
                    (Long) materialMaster.getPkValue(),
                    (Long) beforeUnit.getPkValue(),
                    (Long) convertUnit.getPkValue(), this.isMuConvFromCache());

            if(muConv != null){
                int numberator = muConv[0];
                int denominator = muConv[1];

                // The core-bill copy runs only when the row has a core bill row and
                // isPriceInfoFromMainBill is true. BIZUNIT rows always take the rescaling branch.
                if(mainBillEntryInfo != null && this.isPriceInfoFromMainBill()){
                    //核心单据信息优先
                    //自动带出价格信息
                    CtBillUnitConvertPlugin.mainBillToEntryFieldMapping.forEach((k,v) -> {
                        String pField = (String)propertyMapping.get(k);
                        String vField = (String)propertyMapping.get(v);
                        if (StringUtils.isNotEmpty(pField) && StringUtils.isNotEmpty(vField)){
                            if(UnitConvertPluginConstant.DISCOUNTTYPEKEY.equals(k)){
                                //折扣方式的枚举类型不一样
                                Object discounttype = mainBillEntryInfo.get(this.getMainBillSelectField(entryInfo.getString(propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY)), vField));
                                String tgtMainName = tgtMainType.getName();
                                // Maps the core bill's A/B/C discount codes to the target's own
                                // codes for some bill types.
                                discounttype = trasnferDiscountTypeValue(discounttype, tgtMainName);
                                entryInfo.set(pField,discounttype);
                            }else{
                                entryInfo.set(pField, mainBillEntryInfo.get(this.getMainBillSelectField(entryInfo.getString(propertyMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY)), vField)));
                            }
                        }
                    });
                    CtBillUnitConvertPlugin.mainBillToBillFieldMapping.forEach((k,v) -> {
                        String pField = (String)propertyMapping.get(k);
                        String vField = (String)propertyMapping.get(v);
                        if (StringUtils.isNotEmpty(pField) && StringUtils.isNotEmpty(vField)){
                            ((DynamicObject)entryInfo.getParent()).set(pField, mainBillEntryInfo.get(vField));
                        }
                    });
                }else{
                    //Price
                    String priceField = (String)propertyMapping.get(UnitConvertPluginConstant.PRICEKEY);
                    String taxPriceField = (String)propertyMapping.get(UnitConvertPluginConstant.TAXPRICEKEY);
                    //折扣方式和折扣率字段一般在一起
                    String discountTypeField = (String)propertyMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY);//A百分比，B按单位，C定额
                    String discountRateField = (String)propertyMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY);//和折扣方式是混合使用的
                    if(StringUtils.isNotEmpty(priceField)){
                        // Prices scale by the inverse fraction. With {1, 12}, a price of 5 per old
                        // unit becomes 5 × 12 ÷ 1 = 60 per new unit, so 24 × 5 and 2 × 60 both
                        // give 120.
                        BigDecimal beforePrice = entryInfo.getBigDecimal(priceField) == null ? BigDecimal.ZERO:entryInfo.getBigDecimal(priceField);
                        //请注意这里会丢失精度
                        //价格处理,默认保留10位
                        BigDecimal afterPrice = beforePrice.multiply(new BigDecimal(denominator)).divide(new BigDecimal(numberator), CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                        entryInfo.set(priceField, afterPrice);
                    }

                    //Tax and Price :Switch auto
                    if(StringUtils.isNotEmpty(taxPriceField)){
                        BigDecimal beforeTaxPrice = entryInfo.getBigDecimal(taxPriceField) == null ? BigDecimal.ZERO:entryInfo.getBigDecimal(taxPriceField);
                        // Tax price uses the same inverse scaling as price, with the same
                        // ten-place rounding.
                        BigDecimal afterTaxPrice = beforeTaxPrice.multiply(new BigDecimal(denominator)).divide(new BigDecimal(numberator), CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                        entryInfo.set(taxPriceField, afterTaxPrice);
                    }

                    //Discount:Switch auto
                    if(StringUtils.isNotEmpty(discountTypeField)){
                        String discountType = entryInfo.getString(discountTypeField);
                        // Only per-unit discounts depend on the unit and are rescaled. A
                        // percentage or total discount keeps its value.
                        if(("B".equals(discountType) || "PERUNIT".equals(discountType)) && StringUtils.isNotEmpty(discountRateField)){
                            BigDecimal beforeDiscountRate = entryInfo.getBigDecimal(discountRateField) == null ? BigDecimal.ZERO:entryInfo.getBigDecimal(discountRateField);
                            BigDecimal afterDiscountRate = beforeDiscountRate.multiply(new BigDecimal(denominator)).divide(new BigDecimal(numberator), CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                            entryInfo.set(discountRateField, afterDiscountRate);
                        }
                    }

                    //按单据头是否含税重算单价或含税单价
                    String isTaxField = (String)propertyMapping.get(UnitConvertPluginConstant.ISTAXKEY);
                    String taxRateField = (String)propertyMapping.get(UnitConvertPluginConstant.TAXRATEKEY);
                    if(StringUtils.isNotEmpty(priceField) && StringUtils.isNotEmpty(taxPriceField) &&
                            StringUtils.isNotEmpty(taxRateField) && StringUtils.isNotEmpty(isTaxField)){
                        //判读是否含税
                        boolean isTax = ((DynamicObject)entryInfo.getParent()).getBoolean(isTaxField);
                        // After rescaling, one price is recomputed from the other so they agree at
                        // the tax rate. When the header flag is true, price = tax price ÷ (1 +
                        // div100(rate)). Otherwise, tax price = price × (1 + div100(rate)). A
                        // missing tax rate is treated as zero.
                        BigDecimal afterPrice = entryInfo.getBigDecimal(priceField);
                        BigDecimal afterTaxPrice = entryInfo.getBigDecimal(taxPriceField);
                        BigDecimal taxRate = entryInfo.getBigDecimal(taxRateField) == null ? BigDecimal.ZERO:entryInfo.getBigDecimal(taxRateField);
                        if(isTax){
                            afterPrice = afterTaxPrice.divide(BigDecimalUtil.ONE.add(BigDecimalUtil.div100(taxRate)), CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                            entryInfo.set(priceField, afterPrice);
                        }else{
                            afterTaxPrice=afterPrice.multiply(BigDecimalUtil.ONE.add(BigDecimalUtil.div100(taxRate))).setScale(CUR_PRICEPRECISION,RoundingMode.HALF_UP);
                            entryInfo.set(taxPriceField, afterTaxPrice);
                        }
                    }
                }
            }
        }
        //主要是对税额和金额二次处理进行二次切换
        this.afterUnitConvert(entryInfo, muBaseConv, muConv, beforeUnit, convertUnit, mainBillEntryInfo);
    }

    /**
     * 折扣方式转换,和折扣率构成表达式
     *
     * @param discounttype 折扣方式
     * @param tgtMainName 目标单据名称
     * @return 对应的转换结果
     */
    private Object trasnferDiscountTypeValue(Object discounttype,String tgtMainName) {
        //各种单据的折扣方式字段不一样
        if("ap_finapbill".equals(tgtMainName) ||
                "ar_finarbill".equals(tgtMainName) ||
                "ar_busbill".equals(tgtMainName) ||
                "ap_busbill".equals(tgtMainName) ||
                "ar_revcfmbill".equals(tgtMainName)){
            //KDBizSuite there are percent/perunit/total,so need attention.
            if("A".equals(discounttype)){//百分比
                // Only for the five listed bill types are the letter codes replaced by names.
                // Other codes, and every value for other bill types, are returned unchanged.
                discounttype = "PERCENT";
            }else if("B".equals(discounttype)){
                discounttype = "PERUNIT";
            }else if("C".equals(discounttype)){
                discounttype = "TOTAL";
            }
        }
        return discounttype;
    }

    /**
     * Returns false here. It gates both the extra price columns in the core-bill query and the
     * copy branch in convertQtyAndPriceInfo.
     */
    private boolean isPriceInfoFromMainBill(){
        return false;
    }

    /**
     * Prefixes every log message with convertUnit= so the log lines of one conversion can be found
     * together.
     */
    private String getLogMsg(String msg) {
        return new StringBuilder("convertUnit=").append(msg).toString();
    }

    /**
     * The parts are joined with no separator; see the key example in beforeSave.
     */
    private String generateMainUnitKey(String k,Object billentryID){
        return new StringBuilder(k).append(billentryID).toString();
    }

    /**
     * Builds entry.field for query columns and for reading query rows back, and calls
     * getMainBillEntry each time it is used.
     */
    private String getMainBillSelectField(String mainBillEntity,String field){
        return new StringBuilder(this.getMainBillEntry(mainBillEntity)).append(".").append(field).toString();
    }

    /**
     * A plain name reads the entry's field directly. A two-part path such as material.baseunit
     * reads the material first and then its baseunit. Empty names and paths with more than two
     * parts return null, which turns off the base-quantity path.
     */
    private DynamicObject getBaseUnitValue(DynamicObject entryInfo, String baseUnitField) {
        if (StringUtils.isNotEmpty(baseUnitField)){
            String[] fields = baseUnitField.split(SPLIT_DONT);
            if (fields.length == 1){
                return entryInfo.getDynamicObject(baseUnitField);
            }
            if (fields.length == 2){
                return entryInfo.getDynamicObject(fields[0]).getDynamicObject(fields[1]);
            }
        }
        return null;
    }

    /**
     * Empties the shared mapping, removing both target and MAINBILL_ keys. beforeSave calls it
     * before resolving, so names from an earlier save or bill type are not reused.
     */
    private void clearMappingInfo(){
        CommonContext commonContext = CommonContext.get();
        commonContext.getProperytMapping().clear();
    }

}
