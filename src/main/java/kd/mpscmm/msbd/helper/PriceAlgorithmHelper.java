/*
 * Runs the amount-calculation algorithm over tiled bill entries and writes each changed field
 * value back into the entry it belongs to. The model config is looked up from the bill and entry
 * numbers of the first element only, so every element of a list is treated as the same bill and
 * entry type. When no config matches, the list comes back untouched. The quantity variant first
 * converts the given quantity into the model's quantity field when the two names differ, then
 * hands over to batchCalcAlgorithm. batchCalcAlgorithm gathers the entries by id, calls
 * AlgorithmHelper.batchEntryCalculate and applies the returned changes, while the single-object
 * methods wrap the batch methods in a one-element list.
 */
package kd.mpscmm.msbd.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.algorithm.business.cache.BillMappingCache;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;
import kd.mpscmm.msbd.utils.UnitConvertUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PriceAlgorithmHelper
{
   private static final Log log = LogFactory.getLog(PriceAlgorithmHelper.class);
   
   /**
    * Returns null for a null input; otherwise it returns the first element of the batch result,
    * which is the same tile object that was passed in, now carrying the calculated values.
    */
   public static TileDynamicObject calcAlgorithmWithQty(TileDynamicObject targetObject, String targetMasterQtyPropName)
   {
      if (null == targetObject) {
         return null;
      }
      List<TileDynamicObject> tileDynamicObjects = batchCalcAlgorithmWithQty(Collections.singletonList(targetObject), targetMasterQtyPropName);
      if (tileDynamicObjects.isEmpty()) {
         return null;
      }
      return tileDynamicObjects.get(0);
   }
   
   /**
    * The quantity named by targetMasterQtyPropName drives the calculation, and the result list is
    * the input list itself, with its entries changed in place.
    */
   public static List<TileDynamicObject> batchCalcAlgorithmWithQty(List<TileDynamicObject> tileObjList, String targetMasterQtyPropName)
   {
      if (null == tileObjList || tileObjList.isEmpty()) {
         return Collections.emptyList();
      }
      // 通过数量处理统一后的模型配置信息
      TileDynamicObject firstObj = tileObjList.get(0);
      String entityNumber = firstObj.getBillNumber();
      String entryNumber = firstObj.getEntryNumber();
      CalBillModelConfig config = BillMappingCache.getInstance().getModelConfig(entityNumber, entryNumber);
      if (null == config) {
         log.info("金额算法模型没有匹配到相关映射模型[{}][{}]", entityNumber, entryNumber);
         return tileObjList;
      }
      // 单据模型数量属性
      IDataEntityProperty targetMasterQtyProperty = firstObj.findProperty(targetMasterQtyPropName);
      String qtyPropName = config.getModelFieldBySrcField("qty");
      if (!StringUtils.equals(targetMasterQtyProperty.getName(), qtyPropName)) {
         // 数量名称不一致，需要进行主数量的换算再金额处理
         for (TileDynamicObject tileDynamicObject : tileObjList) {
            // 物料
            String materialName = config.getModelFieldBySrcField("material");
            // 单据模型单位
            String srcUnitName = UnitConvertUtils.findUnitName(tileDynamicObject, targetMasterQtyPropName);
            // The field must hold a BigDecimal, otherwise the cast fails with ClassCastException.
            BigDecimal qty = (BigDecimal) tileDynamicObject.getPropValue(targetMasterQtyPropName);
            // 物料基本单位
            String desUnitName = config.getModelFieldBySrcField("unit");
            // The target unit is the unit object stored on the entry itself, in the field the
            // model maps to "unit".
            DynamicObject desUnit = (DynamicObject) tileDynamicObject.getPropValue(desUnitName);
            BigDecimal targetQty = UnitConvertUtils.convertUnit(tileDynamicObject, materialName, srcUnitName, qty, desUnit);
            tileDynamicObject.setPropValue(qtyPropName, targetQty);
         }
      }
      // The calculation is keyed on the model's quantity field, so the freshly converted quantity
      // is what triggers the amount recalculation.
      return batchCalcAlgorithm(tileObjList, qtyPropName);
   }
   
   /**
    * 入参：
    *    targetObject：要金额算法的单据
    *    amountName：金额属性
    * @return 计算后的单据
    */
   public static TileDynamicObject calcAlgorithm(TileDynamicObject targetObject, String amountName) {
      if (null == targetObject) {
         return null;
      }
      List<TileDynamicObject> tileDynamicObjects = batchCalcAlgorithm(Collections.singletonList(targetObject), amountName);
      // A one-element batch never comes back empty, because batchCalcAlgorithm returns its input
      // list, so get(0) is the object that was passed in.
      return tileDynamicObjects.get(0);
   }
   
   /**
    * 以变化的金额字段为依据，对分录进行批量金额计算，并将计算得到的改变值回写到分录数据包
    * @param tileDyList 要金额算法的单据列表
    * @param amountName 变化的金额属性
    * @return 处理后的单据列表
    */
   private static List<TileDynamicObject> batchCalcAlgorithm(List<TileDynamicObject> tileDyList, String amountName) {
      if (null == tileDyList || tileDyList.isEmpty()) {
         return Collections.emptyList();
      }
      // 目标单据模型配置信息
      TileDynamicObject firstObj = tileDyList.get(0);
      String entityNumber = firstObj.getBillNumber();
      String entryNumber = firstObj.getEntryNumber();
      CalBillModelConfig config = BillMappingCache.getInstance().getModelConfig(entityNumber, entryNumber);
      if (null == config) {
         log.info("金额算法模型没有匹配到相关映射模型[{}][{}]", entityNumber, entryNumber);
         return tileDyList;
      }
      
      // The property's own name is used as the key for the calculator instead of the raw argument.
      IDataEntityProperty targetMasterQtyProperty = firstObj.findProperty(amountName);
      String amountNameKey = targetMasterQtyProperty.getName();

      // Entries are keyed by their "id". If two tile objects share an id, the later one replaces
      // the earlier, and only that one receives the changes.
      Map<Long, DynamicObject> entryMap = new HashMap<>(tileDyList.size());
      for (TileDynamicObject tileDynamicObject : tileDyList) {
         entryMap.put(tileDynamicObject.getEntryObject().getLong("id"), tileDynamicObject.getEntryObject());
      }
      
      // The result maps each entry id to the fields whose values changed. Entries with no change
      // are left alone by the write-back below.
      Map<Long, Map<String, Object>> entryChangPropMap = AlgorithmHelper.batchEntryCalculate(entityNumber, entryMap, amountNameKey);
      // 改变了值回写到单据数据包
      if (ObjectUtils.isNotEmpty(entryChangPropMap)) {
         for (Map.Entry<Long, Map<String, Object>> entry : entryChangPropMap.entrySet()) {
            long entryId = entry.getKey();
            // The write goes into the same entry DynamicObject that the tile object holds, so the
            // returned list reflects the new values without any copying.
            DynamicObject targetObject = entryMap.get(entryId);
            
            Map<String, Object> changePropMap = entry.getValue();
            for (Map.Entry<String, Object> changePropEntry : changePropMap.entrySet()) {
               String propName = changePropEntry.getKey();
               Object propValue = changePropEntry.getValue();
               targetObject.set(propName, propValue);
            }
         }
      }
      return tileDyList;
   }
   
   /**
    *
    * @param tileDyList 需要进行算法的单据模型集合
    * @param amountName 金额字段
    * @return 返回处理后的单据数据
    */
   public static List<TileDynamicObject> amountAdjust(List<TileDynamicObject> tileDyList, String amountName) {
      if (null == tileDyList || tileDyList.isEmpty()) {
         return Collections.emptyList();
      }
      TileDynamicObject firstObj = tileDyList.get(0);
      String entityNumber = firstObj.getBillNumber();
      String entryNumber = firstObj.getEntryNumber();
      CalBillModelConfig config = BillMappingCache.getInstance().getModelConfig(entityNumber, entryNumber);
      if (null == config) {
         log.info("金额算法模型没有匹配到相关映射模型[{}][{}]", entityNumber, entryNumber);
         return tileDyList;
      }
      
      return batchCalcAlgorithm(tileDyList, amountName);
   }
}
