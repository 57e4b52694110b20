/*
 * Keeps expense bills in step with the business bills they were drawn from. Row-level expense
 * entries (rowexpenseentry, r_ fields) are totalled per price type and currency into maps keyed
 * "priceTypeId&currencyId". rowExpsToBillEntry then writes such a map onto the bill-level entries
 * (billexpenseentry), using delbillexp markers for keys whose bill rows must go. A field mapping,
 * with price-model fields as keys and source-bill fields as values, drives the select lists and
 * field lookups. For recalculation, getBizBillInfos fills caller-owned maps from the business
 * bills; needReCal compares these with stored rows, and doReCalExpense uses them to drop, refresh
 * and re-total rows in place.
 */
package kd.mpscmm.msbd.expense.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.common.enums.ExpenseSourceEnum;

/**
 * ExpenseBillHelper
 * 费用单帮助类
 */
public class ExpenseBillHelper {
    
	private static final Log logger = LogFactory.getLog(ExpenseBillHelper.class);
	
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    private static final String UNIT_PRECISION = "precision";
    private static final String UNIT_PRECISIONTYPE = "precisionaccount";
    private static final String CONV_NUMERATOR = "numerator";
    private static final String CONV_DENOMINATOR = "denominator";

    /**
     * getExpenseScmParam
     * @Description: 获取供应链参数 EXPENSE001 是否启用
     * @return boolean：参数不存在时返回false
     */
    public static boolean getExpenseScmParam()
    {
        // The switch is one record of the supply-chain application parameter entity, found by its
        // number and read through loadSingleFromCache.
        QFilter qFilter = new QFilter("number", "=", "EXPENSE001");
        DynamicObject scmParam = BusinessDataServiceHelper.loadSingleFromCache("sbs_scmcapplevelparam", qFilter.toArray());
        // No record means the feature counts as switched off; otherwise the record's enable flag
        // decides.
        if (scmParam == null) {
            return false;
        }

        return scmParam.getBoolean("enable");
    }
	
    /**
     * rowExpsToBillEntry
     * @Description: 行费用合计数更新到单据上
     * @param billExpsEtrys
     * @param billExpEtryType
     * @param rowExpEntrys
     * @param rowExpMap
     * @return
     */
	public static DynamicObjectCollection rowExpsToBillEntry(
			            DynamicObjectCollection billExpsEtrys, EntryType billExpEtryType,
			            DynamicObjectCollection rowExpEntrys, Map<String, Map<String, Object>> rowExpMap) {
		// 合计后的map新增的行费用合计数（Map 类型）转为新增的单据的DynamicObjectCollection 
		DynamicObjectCollection billExpsColl = new DynamicObjectCollection();
		// rowExpMap不为空时，按合计结果更新单据费用行
		if (!CommonUtils.isNull(rowExpMap)) {

			// 若单据原单据现存行按价格类型不存在时，则新增，存在则需要对金额累加。
			Map<String, Map<String, Object>> rowExpMap_new = new HashMap<>(8);

			// 如果已经存在行，则进行修改；否则，直接解析合计map
			if (billExpsEtrys.size() > 0) {
				// Each summary entry, keyed "priceTypeId&currencyId", takes one of three paths. A
				// delbillexp marker removes a bill row. An entry matching an existing bill row by
				// price type and currency overwrites that row's totals. Any other entry that has
				// both objects is queued in rowExpMap_new and later becomes a new row. Entries
				// whose value is null are passed over.
				for (Map.Entry<String, Map<String, Object>> row : rowExpMap.entrySet()) {
					String key = row.getKey().toString();
					Map<String, Object> expsInfoMap = row.getValue();

					if (expsInfoMap == null) {
						continue;
					}
					
					// 需要删除对应的单据费用行
					boolean delBillExp = expsInfoMap.get("delbillexp") == null ? false : (boolean) expsInfoMap.get("delbillexp");
		            DynamicObject priceTypeObj = (DynamicObject) expsInfoMap.get("pricetypeobj");
		            DynamicObject currencyObj = (DynamicObject) expsInfoMap.get("currencyobj");
		            
		            // Markers from rowExpsSumExcludeCurrent carry only pricetypeid and currencyid.
		            // Markers from rowExpsSumExcludeDelRows, and ordinary summary entries, carry
		            // the objects, so the id is taken from the object when one is present.
		            Long priceTypeId_row = priceTypeObj == null ? (Long) expsInfoMap.getOrDefault("pricetypeid", 0L) : priceTypeObj.getLong("id");
	                Long currencyId_row = currencyObj == null ? (Long) expsInfoMap.getOrDefault("currencyid", 0L) : currencyObj.getLong("id");
		            // A delete marker removes at most one bill row, the first one with the same
		            // price type and currency ids. Missing objects fall back to the marker's ids,
		            // or count as id 0.
		            if (delBillExp)
		            {
		                for (DynamicObject billExpsEtry : billExpsEtrys)
		                {
		                    // 只处理当前行的费用
		                    DynamicObject priceType = billExpsEtry.getDynamicObject("pricetype");
		                    DynamicObject currency = billExpsEtry.getDynamicObject("currency");
		                    Long priceTypeId_bill = priceType == null ? 0L : priceType.getLong("id");
	                        Long currencyId_bill = currency == null ? 0L : currency.getLong("id");
		                    if (priceTypeId_row.equals(priceTypeId_bill) && currencyId_row.equals(currencyId_bill))
		                    {
		                        // The loop breaks right after the removal, so iteration never
		                        // continues over the collection it has just changed, and a second
		                        // bill row with the same dimension is kept.
		                        billExpsEtrys.remove(billExpsEtry);
		                        break;
		                    }
		                }
		                
						// Markers never reach the update or add steps below, even when no bill row
						// matched them.
						continue;
					}

					// Outside markers, both objects are required; without them the entry can
					// neither be matched nor turned into a row. Summaries from rowExpsSumByAll for
					// rows with no currency have a null currencyobj and stop here.
					if (priceTypeObj == null || currencyObj == null) {
						continue;
					}

					boolean isExist = false;
					// Bill rows lacking a price type or currency cannot match and are passed over.
					// The first row whose ids equal the entry's is updated, and the search stops
					// there.
					for (DynamicObject billExpsEtry : billExpsEtrys) {
						// 只处理当前行的费用
						DynamicObject priceType = billExpsEtry.getDynamicObject("pricetype");
						DynamicObject currency = billExpsEtry.getDynamicObject("currency");
						if (CommonUtils.isNull(priceType) || CommonUtils.isNull(currency)) {
							continue;
						}

						// getLong returns a primitive long, so the Long on the left is unboxed and
						// the ids are compared by value, not by reference.
						if (priceTypeId_row != priceType.getLong("id") || 
						        currencyId_row != currency.getLong("id")) {
							continue;
						}

						// 如果单据原费用行已经存在合计map中的价格类型，则将其值更新为合计后的map中的值
						billExpsEtry.set("priceval", expsInfoMap.get("priceval"));
						billExpsEtry.set("caltypeval", expsInfoMap.get("caltypeval"));
						billExpsEtry.set("amount", expsInfoMap.get("amount"));
						isExist = true;

						break;
					}
					
					// An entry with no matching bill row is carried on to the add step under its
					// own key.
					if (!isExist) {
						rowExpMap_new.put(key, expsInfoMap);
					}
				}
			} else {
				// 单据上没有费用行时，将行费用合计数更新到单据上
				rowExpMap_new.putAll(rowExpMap);
			}

			if (!CommonUtils.isNull(rowExpMap_new)) {
				// 批量获取新增行的id
				int mapSize = rowExpMap_new.size();
				System.currentTimeMillis();
				// One batch call reserves an id per queued entry. Entries skipped below leave
				// their id unused, and i advances only when a row is built, so built rows take
				// consecutive ids from the array.
				long[] ids = DBServiceHelper.genLongIds("billexpenseentry", mapSize);
				System.currentTimeMillis();

				// 用于循环获取id对应数组ids的下标
				int i = 0;
				for (Map.Entry<String, Map<String, Object>> row : rowExpMap_new.entrySet()) {
					row.getKey().toString();
					Map<String, Object> expsInfoMap_new = row.getValue();
					if (expsInfoMap_new == null) {
						continue;
					}
					
					DynamicObject priceTypeObj = (DynamicObject) expsInfoMap_new.get("pricetypeobj");
					DynamicObject currencyObj = (DynamicObject) expsInfoMap_new.get("currencyobj");
					if (priceTypeObj == null || currencyObj == null) {
						continue;
					}

					// 单据上无费用行，又或者在单据上按价格类型找不到的费用行，则进行新增
					DynamicObject addBillExpsRow = new DynamicObject(billExpEtryType);
					addBillExpsRow.set("id", ids[i]);
					addBillExpsRow.set("pricetype", priceTypeObj);
					addBillExpsRow.set("currency", currencyObj);
					addBillExpsRow.set("caltype", priceTypeObj.getDynamicObject("calctype"));
					addBillExpsRow.set("priceval", expsInfoMap_new.get("priceval"));
					addBillExpsRow.set("caltypeval", expsInfoMap_new.get("caltypeval"));
					addBillExpsRow.set("amount", expsInfoMap_new.get("amount"));
					addBillExpsRow.set("istax", priceTypeObj.get("istax"));
					addBillExpsRow.set("source", "B");  // 费用来源：B
					
					// New rows gather in billExpsColl and are appended to the bill collection in a
					// single step after the loop.
					billExpsColl.add(addBillExpsRow);
					i++;
				}
			}
		}
		
        // Appending before the cleanup pass means new rows are checked too. Each was built from a
        // summary of rowExpEntrys with both objects set, so it finds its match there and is kept.
        // This append and the cleanup also run when rowExpMap is empty.
        billExpsEtrys.addAll(billExpsColl);
        // 删除费用行合计之后，但在原费用行中不存在的费用行
        DynamicObjectCollection needRemove = new DynamicObjectCollection();
        // Cleanup keeps a bill row in three cases: its price type and currency ids occur together
        // on some row entry; it lacks a price type or currency; or it has a zero or null price and
        // its source equals ExpenseSourceEnum.MANUL. Every other row is gathered and removed
        // afterwards. Example: a bill row for price type 7 and currency 1 with price 4 is removed
        // once no row entry carries 7 and 1.
        for (int m = 0; m < billExpsEtrys.size(); m++)
        {
            boolean isExist = false;
            DynamicObject priceType = billExpsEtrys.get(m).getDynamicObject("pricetype");
            DynamicObject currency = billExpsEtrys.get(m).getDynamicObject("currency");
            BigDecimal priceVal = billExpsEtrys.get(m).getBigDecimal("priceval");
            String source = billExpsEtrys.get(m).getString("source");
            
            // 若：价格类型或币别为空，或者单价为0且来源于手工录入，不需要删除
            if (priceType == null || currency == null || 
                    ((priceVal == null || priceVal.compareTo(BigDecimal.ZERO) == 0) && 
                    		ExpenseSourceEnum.MANUL.getValue().equals(source)))
            {
                isExist = true;
            }
            else
            {
                // Row entries missing either object are skipped, and the scan ends at the first
                // match.
                for (int n = 0; n < rowExpEntrys.size(); n++)
                {
                    DynamicObject r_priceType = rowExpEntrys.get(n).getDynamicObject("r_pricetype");
                    DynamicObject r_currency = rowExpEntrys.get(n).getDynamicObject("r_currency");
                    if (r_priceType == null || r_currency == null)
                    {
                        continue;
                    }
                    
                    if (priceType.getLong("id") == r_priceType.getLong("id") && 
                            currency.getLong("id") == r_currency.getLong("id"))
                    {
                        isExist = true;
                    }
                    
                    if (isExist)
                    {
                        break;
                    }
                }
            }
            
            if (!isExist)
            {
                // Rows are only gathered here and removed after the scan, so the index m keeps
                // pointing at the next row while the loop runs.
                needRemove.add(billExpsEtrys.get(m));
            }
        }
        
        // 存在于单据但在上述行费用合计中找不到的费用行，则删除
        billExpsEtrys.removeAll(needRemove);
		
		// The collection passed in is returned, changed in place; billExpsColl held only the
		// additions.
		return billExpsEtrys;
    }

    /**
     * rowExpsSumByAll
     * @Description: 根据行费用详情，进行相同的价格类型汇总
     *               相同：价格类型和币别都相同
     * @param rowExpEntrys
     * @return 行费用统计数额集合
     */
    public static Map<String, Map<String, Object>> rowExpsSumByAll(DynamicObjectCollection rowExpEntrys)
    {
        // Rows without a price type are left out. Rows sharing price type and currency fold into
        // one entry, where calc base values and amounts are summed. How the price combines depends
        // on the current row's calc type. With no calc base the prices are summed. With a calc
        // base the price is kept only while every row's price equals the running one; otherwise it
        // drops to zero. Example with calc base qty: prices 5 and 5, bases 10 and 20, amounts 50
        // and 100 give price 5, base 30, amount 150. Prices 5 and 6 give price 0.
        Map<String, Map<String, Object>> rowExpMap = new HashMap<>(8);

        for (int i = 0; i < rowExpEntrys.size(); i++)
        {
            DynamicObject r_priceTypeObj = rowExpEntrys.get(i).getDynamicObject("r_pricetype");
            if (r_priceTypeObj == null)
            {
                // 若价格类型为空，则不进行费用汇总
                continue;
            }
            String r_priceType = r_priceTypeObj.getPkValue().toString();

            // 若币别为空，则赋值为"0"
            DynamicObject r_currencyObj = rowExpEntrys.get(i).getDynamicObject("r_currency");
            // Rows without a currency group under currency "0" with a null currencyobj, which
            // rowExpsToBillEntry later passes over.
            String r_currency = "0";
            if (r_currencyObj != null)
            {
                r_currency = r_currencyObj.getPkValue().toString();
            }

            // rowExpMap 的 key 继续采用价格类型id和币别id组合在一起
            String rowExpMapKey = r_priceType + "&" + r_currency;
            // The first row of a key seeds the entry with its own values; later rows are folded in
            // below.
            if (CommonUtils.isNull(rowExpMap.get(rowExpMapKey)))
            {
                Map<String, Object> rowInfoMap = new HashMap<>(8);
                rowInfoMap.put("priceval", rowExpEntrys.get(i).getBigDecimal("r_priceval"));
                rowInfoMap.put("caltypeval", rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
                rowInfoMap.put("amount", rowExpEntrys.get(i).getBigDecimal("r_amount"));
                rowInfoMap.put("pricetypeobj", r_priceTypeObj);
                rowInfoMap.put("currencyobj", r_currencyObj);
                rowExpMap.put(rowExpMapKey, rowInfoMap);
            }
            else
            {
                // 单价：与计算基数有关，先判断计算基数在与map取出的值是否一致，不一致展示为0
                BigDecimal priceValInMap = (BigDecimal) rowExpMap.get(rowExpMapKey).get("priceval");
                BigDecimal priceVal_row = rowExpEntrys.get(i).getBigDecimal("r_priceval");
                
                DynamicObject calType = rowExpEntrys.get(i).getDynamicObject("r_caltype");
                String calcBase = calType == null ? "" : calType.getString("calcbase");
                if (StringUtils.isEmpty(calcBase))
                {
                    rowExpMap.get(rowExpMapKey).put("priceval", priceValInMap.add(priceVal_row));
                }
                else
                {
                    // Once the stored price is zero, it stays zero for every later row, because
                    // any non-zero price then differs from it.
                    if (priceValInMap.compareTo(priceVal_row) != 0)
                    {
                        rowExpMap.get(rowExpMapKey).put("priceval", BigDecimal.ZERO);
                    }
                }
                
                // 计算基数，采用合计
                BigDecimal calTypeVal_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("caltypeval");
                // Calc base values always add up across rows, whatever the calc type of each row.
                BigDecimal r_calTypeVal = calTypeVal_sum.add(rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
                rowExpMap.get(rowExpMapKey).put("caltypeval", r_calTypeVal);

                // 金额，采用合计
                BigDecimal amount_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("amount");
                BigDecimal r_amount = amount_sum.add(rowExpEntrys.get(i).getBigDecimal("r_amount"));
                rowExpMap.get(rowExpMapKey).put("amount", r_amount);
                
                // 价格类型对象
                rowExpMap.get(rowExpMapKey).put("pricetypeobj", r_priceTypeObj);

                // 币别对象
                rowExpMap.get(rowExpMapKey).put("currencyobj", r_currencyObj);
            }
        }

        return rowExpMap;
    }
    
    /**
     * 
     * rowExpsSumExcludeCurrent
     * @Description: 根据行费用明细，进行相同的价格类型 + 币别进行汇总，排除当前行
     * @param rowExpEntrys
     * @param priceTypeId
     * @param currencyId
     * @param rowIndex
     * @return
     */
    public static Map<String, Map<String, Object>> rowExpsSumExcludeCurrent(DynamicObjectCollection rowExpEntrys,
                    Long priceTypeId, Long currencyId, int rowIndex)
    {
        // Only the key priceTypeId&currencyId is ever filled. Matching rows other than rowIndex
        // are totalled with the same price rules as in rowExpsSumByAll. A currencyId of 0 matches
        // rows with no currency, because those rows get "0" as their currency key. Ids come from
        // Long.valueOf on the primary key text, so primary keys must be numeric.
        Map<String, Map<String, Object>> rowExpMap = new HashMap<>(8);
        String rowExpMapKey = priceTypeId + "&" + currencyId;
        for (int i = 0; i < rowExpEntrys.size(); i++)
        {
            DynamicObject r_priceTypeObj = rowExpEntrys.get(i).getDynamicObject("r_pricetype");
            if (r_priceTypeObj == null)
            {
                // 若价格类型为空，则不进行费用汇总
                continue;
            }
            String r_priceType = r_priceTypeObj.getPkValue().toString();

            // 若币别为空，则赋值为"0"
            DynamicObject r_currencyObj = rowExpEntrys.get(i)
                            .getDynamicObject("r_currency");
            String r_currency = "0";
            if (r_currencyObj != null)
            {
                r_currency = r_currencyObj.getPkValue().toString();
            }
            
            // ‘类型+币别’与传入的一致，而且费用明细非当前行
            if (i != rowIndex && priceTypeId.equals(Long.valueOf(r_priceType)) && currencyId.equals(Long.valueOf(r_currency)))
            {
                if (CommonUtils.isNull(rowExpMap.get(rowExpMapKey)))
                {
                    Map<String, Object> rowInfoMap = new HashMap<>(8);
                    rowInfoMap.put("priceval",
                                    rowExpEntrys.get(i).getBigDecimal("r_priceval"));
                    rowInfoMap.put("caltypeval",
                                    rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
                    rowInfoMap.put("amount",
                                    rowExpEntrys.get(i).getBigDecimal("r_amount"));
                    rowInfoMap.put("pricetypeobj", r_priceTypeObj);
                    rowInfoMap.put("currencyobj", r_currencyObj);
                    rowExpMap.put(rowExpMapKey, rowInfoMap);
                }
                else
                {
                    // 单价：与计算基数有关，先判断计算基数在与map取出的值是否一致，不一致展示为0
                    BigDecimal priceValInMap = (BigDecimal) rowExpMap.get(rowExpMapKey).get("priceval");
                    BigDecimal priceVal_row = rowExpEntrys.get(i).getBigDecimal("r_priceval");
                    
                    DynamicObject calType = rowExpEntrys.get(i).getDynamicObject("r_caltype");
                    String calcBase = calType == null ? "" : calType.getString("calcbase");
                    if (StringUtils.isEmpty(calcBase))
                    {
                        rowExpMap.get(rowExpMapKey).put("priceval", priceValInMap.add(priceVal_row));
                    }
                    else
                    {
                        if (priceValInMap.compareTo(priceVal_row) != 0)
                        {
                            rowExpMap.get(rowExpMapKey).put("priceval", BigDecimal.ZERO);
                        }
                    }
                    
                    // 计算基数，采用合计
                    BigDecimal calTypeVal_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("caltypeval");
                    BigDecimal r_calTypeVal = calTypeVal_sum.add(rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
                    rowExpMap.get(rowExpMapKey).put("caltypeval", r_calTypeVal);

                    // 金额，采用合计
                    BigDecimal amount_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("amount");
                    BigDecimal r_amount = amount_sum.add(rowExpEntrys.get(i).getBigDecimal("r_amount"));
                    rowExpMap.get(rowExpMapKey).put("amount", r_amount);
                    
                    // 价格类型对象
                    rowExpMap.get(rowExpMapKey).put("pricetypeobj", r_priceTypeObj);

                    // 币别对象
                    rowExpMap.get(rowExpMapKey).put("currencyobj", r_currencyObj);
                }
            }
        }
        
        // When no other row shares this price type and currency, the key is marked delbillexp
        // instead of carrying totals. rowExpsToBillEntry then removes the matching bill-level row.
        // This marker carries the price type and currency ids, which that removal matches.
        if (CommonUtils.isNull(rowExpMap.get(rowExpMapKey)))
        {
            // 标识删除当前行对应的单据费用行
            Map<String, Object> rowInfoMap = new HashMap<>(8);
            // This marker holds no totals, so rowExpsToBillEntry reads only its ids and never its
            // price or amount.
            rowInfoMap.put("delbillexp", Boolean.TRUE);
            rowInfoMap.put("pricetypeid", priceTypeId);
            rowInfoMap.put("currencyid", currencyId);
            rowExpMap.put(rowExpMapKey, rowInfoMap);
        }
        
        return rowExpMap;
    }
    
    /**
     * rowExpsSumExcludeDelRows
     * @Description: 根据行费用明细，进行相同的价格类型 + 币别进行汇总，排除删除行
     * @param rowExpEntrys
     * @param rowIndexs
     * @return
     */
    public static Map<String, Map<String, Object>> rowExpsSumExcludeDelRows(DynamicObjectCollection rowExpEntrys, 
            List<Integer> rowIndexs)
    {
        // Totals are built only for dimensions touched by a deleted row, and only from rows not
        // listed in rowIndexs. Deleted rows lacking a price type or currency are left out, and
        // every index in rowIndexs must be valid for rowExpEntrys.
        Map<String, Map<String, Object>> rowExpMap = new HashMap<>(8);
        for (Integer rowIndex : rowIndexs)
        {
            DynamicObject del_priceTypeObj = rowExpEntrys.get(rowIndex).getDynamicObject("r_pricetype");
            if (del_priceTypeObj == null)
            {
                continue;
            }
            
            DynamicObject del_currencyObj = rowExpEntrys.get(rowIndex).getDynamicObject("r_currency");
            if (del_currencyObj == null)
            {
                continue;
            }
            
            Long del_priceTypeId = Long.valueOf(del_priceTypeObj.getPkValue().toString());
            Long del_currencyId = Long.valueOf(del_currencyObj.getPkValue().toString());
            
            // 被删除行对应的费用汇总对象，若已经在map中存在，则跳过
            String delKey = del_priceTypeObj.getPkValue().toString() + "&" +
                    del_currencyObj.getPkValue().toString();
            // A dimension already totalled for an earlier deleted row is not scanned again.
            if (rowExpMap.get(delKey) != null)
            {
                continue;
            }
            
            for (int i = 0; i < rowExpEntrys.size(); i++)
            {
                DynamicObject r_priceTypeObj = rowExpEntrys.get(i).getDynamicObject("r_pricetype");
                if (r_priceTypeObj == null)
                {
                    // 若价格类型为空，则不进行费用汇总
                    continue;
                }
                
                DynamicObject r_currencyObj = rowExpEntrys.get(i)
                                .getDynamicObject("r_currency");
                if (r_currencyObj == null)
                {
                    continue;
                }

                // 价格类型id和币别id
                String r_priceType = r_priceTypeObj.getPkValue().toString();
                String r_currency = r_currencyObj.getPkValue().toString();
                
                // rowExpMap 的 key 继续采用价格类型id和币别id组合在一起
                String rowExpMapKey = r_priceType + "&" + r_currency;
                // rowIndexs.contains(i) boxes i to an Integer, so every deleted row is excluded,
                // not only the one driving this scan. Example: rows 0 and 2 are deleted and both
                // have price type 7 and currency 1, and row 1 also has 7 and 1. The entry for 7&1
                // then totals row 1 alone.
                if (!rowIndexs.contains(i) && del_priceTypeId.equals(Long.valueOf(r_priceType)) && del_currencyId.equals(Long.valueOf(r_currency)))
                {
                    if (CommonUtils.isNull(rowExpMap.get(rowExpMapKey)))
                    {
                        Map<String, Object> rowInfoMap = new HashMap<>(8);
                        rowInfoMap.put("priceval",
                                        rowExpEntrys.get(i).getBigDecimal("r_priceval"));
                        rowInfoMap.put("caltypeval",
                                        rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
                        rowInfoMap.put("amount",
                                        rowExpEntrys.get(i).getBigDecimal("r_amount"));
                        rowInfoMap.put("pricetypeobj", r_priceTypeObj);
                        rowInfoMap.put("currencyobj", r_currencyObj);
                        rowExpMap.put(rowExpMapKey, rowInfoMap);
                    }
                    else
                    {
                        // 单价：与计算基数有关，先判断计算基数在与map取出的值是否一致，不一致展示为0
                        BigDecimal priceValInMap = (BigDecimal) rowExpMap.get(rowExpMapKey).get("priceval");
                        BigDecimal priceVal_row = rowExpEntrys.get(i).getBigDecimal("r_priceval");
                        
                        DynamicObject calType = rowExpEntrys.get(i).getDynamicObject("r_caltype");
                        String calcBase = calType == null ? "" : calType.getString("calcbase");
                        if (StringUtils.isEmpty(calcBase))
                        {
                            rowExpMap.get(rowExpMapKey).put("priceval", priceValInMap.add(priceVal_row));
                        }
                        else
                        {
                            if (priceValInMap.compareTo(priceVal_row) != 0)
                            {
                                rowExpMap.get(rowExpMapKey).put("priceval", BigDecimal.ZERO);
                            }
                        }
                        
                        // 计算基数，采用合计
                        BigDecimal calTypeVal_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("caltypeval");
                        BigDecimal r_calTypeVal = calTypeVal_sum.add(rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
                        rowExpMap.get(rowExpMapKey).put("caltypeval", r_calTypeVal);

                        // 金额，采用合计
                        BigDecimal amount_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("amount");
                        BigDecimal r_amount = amount_sum.add(rowExpEntrys.get(i).getBigDecimal("r_amount"));
                        rowExpMap.get(rowExpMapKey).put("amount", r_amount);
                        
                        // 价格类型对象
                        rowExpMap.get(rowExpMapKey).put("pricetypeobj", r_priceTypeObj);

                        // 币别对象
                        rowExpMap.get(rowExpMapKey).put("currencyobj", r_currencyObj);
                    }
                }

            }
        }
        
        // 对被删除的行，在map中加入标识存在，二次删除单据费用行
        for (Integer rowIndex : rowIndexs)
        {
            // Second pass: a deleted row's dimension left with no surviving rows gets a delbillexp
            // marker. These markers carry the price type and currency objects, from which
            // rowExpsToBillEntry reads the ids. Example: if only row 2 had price type 9, deleting
            // it yields a marker for 9 and that row's currency.
            DynamicObject del_priceTypeObj = rowExpEntrys.get(rowIndex).getDynamicObject("r_pricetype");
            if (del_priceTypeObj == null)
            {
                continue;
            }
            
            DynamicObject del_currencyObj = rowExpEntrys.get(rowIndex).getDynamicObject("r_currency");
            if (del_currencyObj == null)
            {
                continue;
            }
            
            Long del_priceTypeId = Long.valueOf(del_priceTypeObj.getPkValue().toString());
            Long del_currencyId = Long.valueOf(del_currencyObj.getPkValue().toString());
            String rowExpKey = del_priceTypeId + "&" + del_currencyId;
            if (CommonUtils.isNull(rowExpMap.get(rowExpKey)))
            {
                Map<String, Object> rowInfoMap = new HashMap<>(8);
                rowInfoMap.put("delbillexp", Boolean.TRUE);
                rowInfoMap.put("pricetypeobj", del_priceTypeObj);
                rowInfoMap.put("currencyobj", del_currencyObj);
                rowExpMap.put(rowExpKey, rowInfoMap);
            }
        }
        
        return rowExpMap;
    }
    
    /**
     * rowExpsSumByDimension
     * @Description: 按价格类型+币别维度统计行费用详情
     * @param rowExpEntrys
     * @param priceTypeId
     * @param currencyId
     * @return
     */
    public static Map<String, Map<String, Object>> rowExpsSumByDimension(DynamicObjectCollection rowExpEntrys,
                    Long priceTypeId, Long currencyId)
    {
        // Uses the same folding as rowExpsSumByAll, limited to the one dimension
        // priceTypeId&currencyId and with no row excluded. Unlike rowExpsSumExcludeCurrent it adds
        // no marker, so the map is empty when no row matches.
        Map<String, Map<String, Object>> rowExpMap = new HashMap<>(8);

        for (int i = 0; i < rowExpEntrys.size(); i++)
        {
            DynamicObject r_priceTypeObj = rowExpEntrys.get(i).getDynamicObject("r_pricetype");
            if (r_priceTypeObj == null)
            {
                // 若价格类型为空，则不进行费用汇总
                continue;
            }

            String r_priceType = r_priceTypeObj.getPkValue().toString();

            // 若币别为空，则赋值为"0"
            DynamicObject r_currencyObj = rowExpEntrys.get(i).getDynamicObject("r_currency");
            String r_currency = "0";
            if (r_currencyObj != null)
            {
                r_currency = r_currencyObj.getPkValue().toString();
            }

            // rowExpMap 的 key 继续采用价格类型id和币别id组合在一起
            String rowExpMapKey = r_priceType + "&" + r_currency;
            if (priceTypeId.equals(Long.valueOf(r_priceType)) && currencyId.equals(Long.valueOf(r_currency)))
            {
                if (CommonUtils.isNull(rowExpMap.get(rowExpMapKey)))
                {
                    Map<String, Object> rowInfoMap = new HashMap<>(8);
                    rowInfoMap.put("priceval", rowExpEntrys.get(i).getBigDecimal("r_priceval"));
                    rowInfoMap.put("caltypeval", rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
                    rowInfoMap.put("amount", rowExpEntrys.get(i).getBigDecimal("r_amount"));
                    rowInfoMap.put("pricetypeobj", r_priceTypeObj);
                    rowInfoMap.put("currencyobj", r_currencyObj);
                    rowExpMap.put(rowExpMapKey, rowInfoMap);
                }
                else
                {
                    // 单价：与计算基数有关，先判断计算基数在与map取出的值是否一致，不一致展示为0
                    BigDecimal priceValInMap = (BigDecimal) rowExpMap.get(rowExpMapKey).get("priceval");
                    BigDecimal priceVal_row = rowExpEntrys.get(i).getBigDecimal("r_priceval");
                    
                    DynamicObject calType = rowExpEntrys.get(i).getDynamicObject("r_caltype");
                    String calcBase = calType == null ? "" : calType.getString("calcbase");
                    if (StringUtils.isEmpty(calcBase))
                    {
                        rowExpMap.get(rowExpMapKey).put("priceval", priceValInMap.add(priceVal_row));
                    }
                    else
                    {
                        if (priceValInMap.compareTo(priceVal_row) != 0)
                        {
                            rowExpMap.get(rowExpMapKey).put("priceval", BigDecimal.ZERO);
                        }
                    }
                    
                    // 计算基数，采用合计
                    BigDecimal calTypeVal_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("caltypeval");
                    BigDecimal r_calTypeVal = calTypeVal_sum.add(rowExpEntrys.get(i).getBigDecimal("r_caltypeval"));
                    rowExpMap.get(rowExpMapKey).put("caltypeval", r_calTypeVal);

                    // 金额，采用合计
                    BigDecimal amount_sum = (BigDecimal) rowExpMap.get(rowExpMapKey).get("amount");
                    BigDecimal r_amount = amount_sum.add(rowExpEntrys.get(i).getBigDecimal("r_amount"));
                    rowExpMap.get(rowExpMapKey).put("amount", r_amount);
                    
                    // 价格类型对象
                    rowExpMap.get(rowExpMapKey).put("pricetypeobj", r_priceTypeObj);

                    // 币别对象
                    rowExpMap.get(rowExpMapKey).put("currencyobj", r_currencyObj);
                }
            }
        }

        return rowExpMap;
    }
    
    /**
     * getDataObj
     * @根据id获取数据
     * @param dataType 元数据类型
     * @param dataIds id集合
     * @return
     */
    public static Map<Object, DynamicObject> getDataObj(String dataType, Set<Long> dataIds) {
        // A null or empty id set gives null instead of an empty map, so callers must check for
        // null. getProcessedExpenseColl looks the loaded objects up by their Long ids.
        if (dataIds != null && dataIds.size() > 0) {
            Map<Object, DynamicObject> dataObjs =
                            BusinessDataServiceHelper.loadFromCache(dataType, new QFilter[] {new QFilter("id", "in", dataIds)});

            return dataObjs;
        }

        return null;
    }
    
    /**
     * getFieldMap
     * @获取字段映射
     * @param sourceEntity
     * @return
     */
    public static Map<String, String> getFieldMap(String sourceEntity) {
        // 按来源单据和目标业务实体查询字段映射
        DynamicObject fldMapObj = FieldMapHelper.getFieldMapObj(sourceEntity, "msbd_pricetax_expenses");
        // The mapping record links the source entity to the price-model entity
        // msbd_pricetax_expenses; without one, every caller treats the mapping as missing.
        if (CommonUtils.isNull(fldMapObj))
        {
            return null;
        }
        
        // In the flattened map, price-model fields are the keys and source-bill fields the values.
        // The key "billentry" names the source entry, and entry fields appear as
        // "entryName.field".
        return FieldMapHelper.getFieldMapByObj(fldMapObj, "target");
    }
    
    /**
     * getOriginalBillField
     * @根据通用映射配置中业务字段,找出原单对应的字段
     * @param sourceEntity 业务实体标识
     * @param modelField 业务字段,如价税合计,则为："amountandtax"
     * @return String 原单字段
     */
    public static String getOriginalBillField(String sourceEntity, String modelField)
    {
        // Unlike getBillFieldByMap, the value comes back as mapped, entry prefix included, and it
        // is null when either the mapping or the field is missing.
        Map<String, String> fieldMap = getFieldMap(sourceEntity);
        if (fieldMap != null)
        {
            return fieldMap.get(modelField);
        }

        return null;
    }
    
    /**
     * getSelectProps
     * @获取原单映射字段集合
     * @param srcEntity 来源单据
     * @return
     */
    public static String getSelectProps(String srcEntity)
    {
        // The result depends on the case: "" for an empty entity, null when no mapping exists,
        // otherwise a comma list starting with id. Entry fields keep the entry prefix but only
        // their second segment. The entry id is added once, after the first entry field, so entry
        // rows come back. Example: billentry → e, bizbillno → billno, qty → e.qty, unit → e.unit
        // can give id,billno,e.qty,e.id,e.unit, with the order following the map's iteration.
        if (CommonUtils.isNull(srcEntity))
        {
            return "";
        }
        
        StringBuilder selectPropsBuilder;
        Map<String, String> fldMap = getFieldMap(srcEntity);
        if (CommonUtils.isNull(fldMap))
        {
            return null;
        }

        selectPropsBuilder = new StringBuilder("id");
        // 是否存在分录id的标识
        boolean isExistEntryId = false;
        
        if (fldMap == null)
        {
            return "";
        }

        // 分录（单据体）映射只支持一个分录（单据体）
        for (Map.Entry<String, String> fld : fldMap.entrySet())
        {
            // The billentry key only names the entry and is never selected itself.
            if (!fld.getKey().equals("billentry"))
            {
                selectPropsBuilder.append(',');
                // 若：字段包含X分录实体，表示该字段为底下分录中的字段
                if (fld.getValue().toString().contains(fldMap.get("billentry") + "."))
                {
                    // 剥离分录前缀
                    String selProp = fldMap.get("billentry") + "." + getSplitStrs(fld.getValue().toString());
                    selectPropsBuilder.append(selProp);
                    if (!isExistEntryId)
                    {
                        // 若原单据有分录且查询字段含分录字段，添加分录id，避免因为分录id不存在，导致分录为空
                        selectPropsBuilder.append(',');
                        selectPropsBuilder.append(fldMap.get("billentry"));
                        selectPropsBuilder.append('.');
                        selectPropsBuilder.append("id");
                        isExistEntryId = true;
                    }
                }
                else
                {
                    selectPropsBuilder.append(fld.getValue());
                }
            }
        }

        return selectPropsBuilder.toString();
    }
    
    /**
     * 获取原单映射字段集合的 selectFields
     *
     * @param srcEntity 来源单据
     * @param fldMap 字段映射
     * @return
     */
    public static String getSelFieldsForDS(String srcEntity, Map<String, String> fldMap)
    {
        // Builds a DataSet select list from a given mapping. Each entry field is aliased to the
        // name getBizPropsForMap produces, so getBizBillInfos can read it with row.get. Example:
        // qty → e.qty becomes "e.qty as qty", and material → e.material.masterid gets the alias
        // materialmasterid. An empty entity or mapping gives "".
        if (CommonUtils.isNull(srcEntity) || fldMap == null || fldMap.size() == 0)
        {
            return "";
        }
        
        StringBuilder selectPropsBuilder;

        selectPropsBuilder = new StringBuilder("id");
        
        // 是否存在分录id的标识
        boolean isExistEntryId = false;
        
        if (fldMap == null)
        {
            return "";
        }
        
        // 去重处理，若来源的字段不存在才进行添加，避免报错
        Set<String> srcFields = new HashSet<>(16);
        // 分录（单据体）映射只支持一个分录（单据体）
        for (Map.Entry<String, String> fld : fldMap.entrySet())
        {
            String srcFld = fld.getValue().toString();
            // Each source field is selected only once; a second model field mapped to the same
            // source field is skipped, so the query never names the same column twice.
            if (srcFields.contains(srcFld))
            {
                continue;
            }
            else
            {
                srcFields.add(srcFld);
            }
            
            if (!fld.getKey().equals("billentry"))
            {
                selectPropsBuilder.append(',');
                // 若：字段包含X分录实体，表示该字段为底下分录中的字段
                if (fld.getValue().toString().contains(fldMap.get("billentry") + "."))
                {
                    // 剥离分录前缀
                    String entryFld = getSplitStrsMat(fld.getValue().toString());
                    String selProp = fldMap.get("billentry") + "." + entryFld;
                    selectPropsBuilder.append(selProp);
                    selectPropsBuilder.append(" as ");
                    selectPropsBuilder.append(entryFld);
                    if (!isExistEntryId)
                    {
                        // 若原单据有分录且查询字段含分录字段，添加分录id，避免因为分录id不存在，导致分录为空
                        selectPropsBuilder.append(',');
                        selectPropsBuilder.append(fldMap.get("billentry"));
                        selectPropsBuilder.append('.');
                        selectPropsBuilder.append("id");
                        isExistEntryId = true;
                    }
                }
                else
                {
                    selectPropsBuilder.append(fld.getValue());
                }
            }
        }

        return selectPropsBuilder.toString();
    }
    
    /**
     * 获取selectPropsLst
     * @param srcEntity 来源单据
     * @return
     */
    public static List<String> getSelPropsLst(String srcEntity)
    {
        // Lists the same fields as getSelectProps, as a list without the leading id; the result is
        // null when the entity is empty or the mapping is missing.
        if (CommonUtils.isNull(srcEntity))
        {
            return null;
        }
        
        Map<String, String> fldMap = getFieldMap(srcEntity);
        if (fldMap == null)
        {
            return null;
        }
        
        List<String> showProps = new ArrayList<>(8);
        // 是否存在分录id的标识
        boolean isExistEntryId = false;
        for (Map.Entry<String, String> fld : fldMap.entrySet())
        {
            if (!fld.getKey().equals("billentry"))
            {
                // 若：字段包含X分录实体，表示该字段为底下分录中的字段
                if (fld.getValue().toString().contains(fldMap.get("billentry") + "."))
                {
                    // 剥离分录前缀
                    String selProp = fldMap.get("billentry") + "." + getSplitStrs(fld.getValue().toString());
                    showProps.add(selProp);
                    if (!isExistEntryId)
                    {
                        // 若原单据有分录且查询字段含分录字段，添加分录id，避免因为分录id不存在，导致分录为空
                        showProps.add(fldMap.get("billentry") + ".id");
                        isExistEntryId = true;
                    }
                }
                else
                {
                    showProps.add(fld.getValue().toString());
                }
            }
        }
        return showProps;
    }
    
    /**
     * 获取 selectPropsLst，用于业务单据对象 List<DynamicObject>使用
     * @param srcEntity 来源单据
     * @return
     */
    public static List<String> getBizPropsForMap(String srcEntity)
    {
        // The names are those a DynamicObject answers to. Entry fields lose their prefix, with
        // material fields joined as getSplitStrsMat does, while head fields stay as mapped. The
        // entry id is still listed once with its prefix.
        if (CommonUtils.isNull(srcEntity))
        {
            return null;
        }
        
        Map<String, String> fldMap = getFieldMap(srcEntity);
        if (fldMap == null)
        {
            return null;
        }
        
        List<String> showProps = new ArrayList<>(8);
        // 是否存在分录id的标识
        boolean isExistEntryId = false;
        for (Map.Entry<String, String> fld : fldMap.entrySet())
        {
            if (!fld.getKey().equals("billentry"))
            {
                // 若：字段包含X分录实体，表示该字段为底下分录中的字段
                if (fld.getValue().toString().contains(fldMap.get("billentry") + "."))
                {
                    // 剥离分录前缀
                    String selProp = getSplitStrsMat(fld.getValue().toString());
                    showProps.add(selProp);
                    if (!isExistEntryId)
                    {
                        // 若原单据有分录且查询字段含分录字段，添加分录id，避免因为分录id不存在，导致分录为空
                        showProps.add(fldMap.get("billentry") + ".id");
                        isExistEntryId = true;
                    }
                }
                else
                {
                    showProps.add(fld.getValue().toString());
                }
            }
        }
        return showProps;
    }
    
    /**
     * getBillFieldByMap
     * @根据通用映射配置中业务字段,找出原单对应的字段
     * @param srcEntity 业务实体标识
     * @param modelField 业务字段,如价税合计,则为："amountandtax"
     * @param fldMap 费用字段映射
     * @return String 原单字段（分录字段去掉分录前缀）
     */
    public static String getBillFieldByMap(String srcEntity, String modelField, Map<String, String> fldMap)
    {
        // An unmapped field gives null, a missing mapping gives "", and entry fields are cut to
        // their second segment. Example: qty mapped to e.qty gives qty, while bizbillno mapped to
        // billno gives billno unchanged. Passing fldMap avoids loading the mapping again on each
        // call.
        String rsltField = "";
        if (fldMap == null)
        {
            fldMap = getFieldMap(srcEntity);
        }
        if (fldMap == null)
        {
            return rsltField;
        }
        
        rsltField = fldMap.get(modelField);
        if (!"billentry".equals(modelField) && !CommonUtils.isNull(rsltField) && rsltField.contains(fldMap.get("billentry") + "."))
        {
            rsltField = getSplitStrs(rsltField);
        }
        
        return rsltField;
    }
    
    /**
     * checkExist
     * @检查字段映射是否齐全
     * @param srcEntity：来源单据SrcEntity
     * @param modelFields：字段数组
     * @param fldMap：当前的FieldMap
     * @return
     */
    public static String checkExist(String srcEntity, 
            Set<String> modelFields, Map<String, String> fldMap)
    {
        // Labels use display names where metadata provides them and fall back to the raw keys
        // otherwise.
        String srcEntityName = getEntityAlias(srcEntity);
        String srcEntityStr = srcEntity;
        if (!StringUtils.isEmpty(srcEntityName)) 
        {
            srcEntityStr = srcEntityName;
        }
        
        String msg;
        // The no-mapping message is produced only when the mapping has to be loaded here; a map
        // passed in is taken as existing.
        if (fldMap == null) {
            fldMap = getFieldMap(srcEntity);
            if (fldMap == null)
            {
                msg = ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的有效映射不存在或不唯一，请检查。",
                        "ExpenseBillHelper_0", "mpscmm-msbd-expense",
                        new Object[] {srcEntityStr});
    
                return msg;
            }
        }
        
        StringBuilder msgStr = new StringBuilder();
        boolean isExist = true;
        // Every model field whose mapped value is null or empty is collected, so one message lists
        // all gaps. Example: if qty and unit are unmapped, their display names are joined by a
        // comma in the set's iteration order. A null result means every field is mapped.
        for (String modelFld : modelFields)
        {
            if (CommonUtils.isNull(fldMap.get(modelFld)))
            {
                // 若字段为空，则表示未映射
                // 若字段的名称存在，则拼接名称
                String modelFldPropName = getPropertyAlias(modelFld);
                String modelFldPropStr = modelFld;
                if (!StringUtils.isEmpty(modelFldPropName)) 
                {
                    modelFldPropStr = modelFldPropName;
                }
                
                if (StringUtils.isEmpty(msgStr.toString())) 
                {
                    msgStr.append(modelFldPropStr);
                }
                else
                {
                    msgStr.append(',');
                    msgStr.append(modelFldPropStr);
                }
                
                isExist = false;
                
            }
        }
        
        if (isExist)
        {
            return null;
        }

        msg = ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“%2$s”未映射，请维护。",
                "ExpenseBillHelper_1", "mpscmm-msbd-expense",
                new Object[] {srcEntityStr, msgStr});

        return msg;
    }
    
    /**
     * checkExistByFld
     * @检查字段映射是否已经存在
     * @param srcEntity：来源单据SrcEntity
     * @param modelField：业务字段
     * @return
     */
    public static Map<String, String> checkExistByFld(String srcEntity, String modelField)
    {
        // The result holds either "msg" with a localized error or "bizfield" with the source
        // field, never both. Entry fields are cut to their second segment, as in
        // getBillFieldByMap.
        Map<String, String> checkExistMap = new HashMap<>(8);
        String msg;
        String srcEntityStr = srcEntity;
        String srcEntityName = getEntityAlias(srcEntity);
        if (!StringUtils.isEmpty(srcEntityName)) 
        {
            srcEntityStr = srcEntityName;
        }
        
        Map<String, String> fldMap = getFieldMap(srcEntity);
        if (fldMap == null)
        {
            msg = ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的有效映射不存在或不唯一，请检查。",
                    "ExpenseBillHelper_0", "mpscmm-msbd-expense",
                    new Object[] {srcEntityStr});
            
            checkExistMap.put("msg", msg);
            return checkExistMap;
        }
        
        String bizField = fldMap.get(modelField);
        if (StringUtils.isEmpty(bizField)) 
        {
            String modelFieldStr = modelField;
            String modelFieldName = getPropertyAlias(modelField);
            if (!StringUtils.isEmpty(modelFieldName))
            {
                modelFieldStr = modelFieldName;
            }
            
            msg = ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“%2$s”未映射，请维护。",
                    "ExpenseBillHelper_1", "mpscmm-msbd-expense",
                    new Object[] {srcEntityStr, modelFieldStr});
            
            checkExistMap.put("msg", msg);
            return checkExistMap;
        }
        
        if (!modelField.equalsIgnoreCase("billentry") && 
                !CommonUtils.isNull(bizField) && bizField.contains(fldMap.get("billentry") + "."))
        {
            bizField = getSplitStrs(bizField);
        }

        checkExistMap.put("bizfield", bizField);
        
        return checkExistMap;
    }
    
    /**
     * expsCalculate
     * @Description: 行费用，计算金额
     * @param rowExpEntry
     */
    public static void expsCalculate(DynamicObject rowExpEntry)
    {
        // A null price or calc base value counts as zero in the formulas below.
        BigDecimal r_priceVal = rowExpEntry.getBigDecimal("r_priceval") == null ? BigDecimalUtil.ZERO : rowExpEntry.getBigDecimal("r_priceval");
        BigDecimal r_caltypeval = rowExpEntry.getBigDecimal("r_caltypeval") == null ? BigDecimalUtil.ZERO : rowExpEntry.getBigDecimal("r_caltypeval");
        // 获取币别精度
        DynamicObject currencyObj = rowExpEntry.getDynamicObject("r_currency");
        // The row's currency supplies the scale for r_amount. Without a currency, r_amount is
        // left as it was.
        if (currencyObj == null)
        {
            return;
        }
        int amtprecision = currencyObj.getInt("amtprecision");

        // 金额 = 单价*计算基数；计算基数为空则金额取单价
        DynamicObject r_calType = rowExpEntry.getDynamicObject("r_caltype");
        // Without a calc type there is no formula, so r_amount is left unchanged.
        if (r_calType == null)
        {
            return;
        }

        String calcbase = r_calType.getString("calcbase");
        // A calc base of amountandtax treats the price as a percentage. Example: price 3, base 200
        // and precision 2 give 3*200/100 = 6.00. Dividing by 100 always ends in an exact decimal,
        // so divide without a scale does not throw here.
        if (calcbase.equals("amountandtax"))
        {
            // 价税合计为基数时，单价按百分比计算
            BigDecimal r_amount = r_priceVal.multiply(r_caltypeval).divide(new BigDecimal(100));
            rowExpEntry.set("r_amount", r_amount.setScale(amtprecision, RoundingMode.HALF_UP));
        }
        else
        {
            // 计算基数为空时，金额取单价
            if (StringUtils.isEmpty(calcbase))
            {
                // An empty calc base makes the stored price the amount, rounded half up to the
                // currency's amount precision.
                rowExpEntry.set("r_amount", rowExpEntry.getBigDecimal("r_priceval").setScale(amtprecision, RoundingMode.HALF_UP));
            }
            else
            {
                // Any other calc base multiplies price by base. Example: price 2.5, base 4 and
                // precision 2 give 10.00, and a product of 1.005 would round half up to 1.01.
                BigDecimal r_amount = r_priceVal.multiply(r_caltypeval);
                rowExpEntry.set("r_amount", r_amount.setScale(amtprecision, RoundingMode.HALF_UP));
            }
        }
    }


    /**
     * 获取.后面的字符串，根据.来进行字符分割
     * @param flds
     * @return
     */
    public static String getSplitStrs(String flds)
    {
        // Returns only the second dot-separated segment: "e.qty" gives "qty" and
        // "e.material.number" gives "material". The input must contain a dot, or indexing the
        // split array fails.
        String[] strs = flds.split("\\.");
        return strs[1];
    }

    /**
     * 获取.后面的字符串，根据.来进行字符分割
     * 如果是物料需要获取两层对象的数据
     * @param flds
     * @return
     */
    public static String getSplitStrsMat(String flds)
    {
        // When the second segment is material, it is joined to the third with no separator:
        // "e.material.masterid" gives "materialmasterid". Any other second segment is returned
        // alone.
        String[] strs = flds.split("\\.");
        if ("material".equals(strs[1]))
        {
            return strs[1] + strs[2];
        }
        
        return strs[1];
    }
    
    /**
     * getPropertyAlias
     * @根据字段名称查找中文名称
     * @param propertyName
     * @return
     */
    public static String getPropertyAlias(String propertyName)
    {
        // Scans only the top-level properties of msbd_pricetax_expenses, skipping entry
        // properties, and returns the locale display name of the first property with that name, or
        // null.
        MainEntityType priceModelEntityDataType = MetadataServiceHelper.getDataEntityType("msbd_pricetax_expenses");
        DataEntityPropertyCollection propertyColl = priceModelEntityDataType.getProperties();
        Iterator<IDataEntityProperty> it = propertyColl.iterator();
        while (it.hasNext())
        {
            IDataEntityProperty dataEntityProp = it.next();
            // 排除分录类型
            if (dataEntityProp instanceof EntryProp)
            {
                continue;
            }
            
            if (dataEntityProp.getName().equals(propertyName))
            {
                return dataEntityProp.getDisplayName().getLocaleValue();
            }
        }
        
        return null;
    }
    
    /**
     * getEntityAlias
     * @根据实体编号查询中文名称
     * @param entityKey
     * @return
     */
    public static String getEntityAlias(String entityKey)
    {
        // Returns null when no metadata exists for the key; callers then fall back to the key
        // itself.
        MainEntityType priceModelEntityDataType = MetadataServiceHelper.getDataEntityType(entityKey);
        if (priceModelEntityDataType != null)
        {
            return priceModelEntityDataType.getDisplayName().getLocaleValue();
        }
        
        return null;
    }

    /**
	 * 判断单据是否需要重算：删除行，更改单号、物料、结算组织、数量、单位、金额
	 * @param fieldMap 字段映射
	 * @param bizBillEntity 业务单据实体
	 * @param bizBillIds 需要重算的业务单据id
	 * @param bizBills 需要重算的业务单据
	 * @param expenseBills 费用单据
	 * @return
	 */
	public static Map<Long, Boolean> needReCal(Map<String, String> fieldMap,
			String bizBillEntity, Set<Long> bizBillIds,
			List<DynamicObject> bizBills, List<DynamicObject> expenseBills) {
		// Each business bill found in the expense rows maps to true when its entries were deleted
		// or its bill number changed. It also maps to true when an expense row no longer agrees
		// with its business entry on material master or settle org, on quantity or unit for
		// qty-based calc types, or on amount for amountandtax-based ones. Otherwise it maps to
		// false. Bills without expense rows get no entry, and the map is empty when the business
		// bills yield no entries.
		Map<Long, Boolean> needReCalMap = new HashMap<Long, Boolean>(2);

        Map<Long, Map<String, Object>> bizBillInfoMap = new HashMap<Long, Map<String, Object>>(2);   
        Map<Long, Set<Long>> bizBillEntryIdMap = new HashMap<Long, Set<Long>>(2); 
        Map<Long, Map<String, Object>> bizEntryInfoMap = new HashMap<Long, Map<String, Object>>(2);
        
		// 需要重算的业务数据，查找需要重新计算的行
        getBizBillInfos(fieldMap, bizBillEntity, bizBillIds, 
        		bizBills, bizBillInfoMap, bizBillEntryIdMap, bizEntryInfoMap);
        
        // 业务单id和费用单对应关系
        Map<Long, DynamicObject> expenseBillMap = new HashMap<Long, DynamicObject>(2);
        // If two expense bills share a bizbillid, the later one wins.
        for (DynamicObject expsBill : expenseBills)
        {
        	Long bBillId = expsBill.getLong("bizbillid");
        	expenseBillMap.put(bBillId, expsBill);
        }
        
        // 获取存在的行id对应关系及删除行
        Map<Long, Set<Long>> delBillEntryIdMap = 
        		getDelEntryIds(fieldMap, bizBillEntity, bizBillIds, bizBillEntryIdMap, expenseBills);
        
        // 遍历业务单id
        for (Map.Entry<Long, Set<Long>> entryIds : delBillEntryIdMap.entrySet())
        {
        	Long bizBillId = entryIds.getKey();
        	
        	Set<Long> delBillEntryIds = entryIds.getValue();
        	
        	// 若存在删除数据，则需要重算
        	if (delBillEntryIds.size() > 0)
        	{
        		needReCalMap.put(bizBillId, true);
        		continue;
        	}
        	
        	// 存在于费用单的bizid
        	DynamicObject expsBillObj = expenseBillMap.get(bizBillId);
        	// This lookup cannot miss, because every key here came from an expense bill's
        	// bizbillid.
        	String expsBizBillNo = expsBillObj.getString("bizbillno");
        	// 存在于业务单据的
            if (bizBillInfoMap != null)
            {
                // 从bizBillInfoMap里取业务单据单号
                Map<String, Object> bizBillInfo = bizBillInfoMap.get(bizBillId);
                if (bizBillInfo != null && bizBillInfo.get("bizbillno") != null)
                {
                	String bizBillNo = bizBillInfo.get("bizbillno").toString();
                    // An empty stored bill number never counts as a change.
                    if (!StringUtils.isEmpty(expsBizBillNo) && !expsBizBillNo.equals(bizBillNo))
                    {
                		needReCalMap.put(bizBillId, true);
                    	continue;
                    }
                }
            }
            
    		// 没有被删除的行
        	DynamicObjectCollection expsEntrys = expsBillObj.getDynamicObjectCollection("rowexpenseentry");
        	boolean isSame = true;
        	for (DynamicObject expsEntry : expsEntrys)
        	{
        		Long bizBEntryId = expsEntry.getLong("r_bizentryid");
        		// With no deleted entries, every r_bizentryid is among the collected entries, so
        		// bizBEntry is set.
        		Map<String, Object> bizBEntry = bizEntryInfoMap.get(bizBEntryId);
        		
                getBillFieldByMap(bizBillEntity, "material", fieldMap);
                
                // Field names are resolved for every row through getBillFieldByMap, which strips
                // entry prefixes so the names match the keys in bizBEntry.
                String unitProp = getBillFieldByMap(bizBillEntity, "unit", fieldMap);

                // 获取被掉单据的结算组织字段名称
                String settleorgProp = getBillFieldByMap(bizBillEntity, "settleorg", fieldMap);
                
                // 获取被掉单据的数量字段名称
                String qtyProp = getBillFieldByMap(bizBillEntity, "qty", fieldMap);

                // 金额字段
                String amountProp = getBillFieldByMap(bizBillEntity, "amountandtax", fieldMap);
        		
        		// 更改物料
        		Long bizMaterial = 0L;
                if (!CommonUtils.isNull(bizBEntry.get("materialmasterid")))
                {
                	// Ids are compared as Long, so the business value must already be an id;
                	// getBizBillInfos reduces basedata fields to ids when it is given loaded
                	// bills. A missing value on either side counts as 0, so two missing values
                	// agree.
                	bizMaterial = (Long) bizBEntry.get("materialmasterid");
                }
        		Long expsMaterial = 0L;
                if (!CommonUtils.isNull(expsEntry.getDynamicObject("r_mat")))
                {
                	expsMaterial = (Long) expsEntry.getDynamicObject("r_mat").getPkValue();
                }
        		if (!expsMaterial.equals(bizMaterial))
        		{
                    isSame = false;
                    break;
        		}
        		
        		// 更改结算组织
        		Long bizSettleOrg = 0L;
                if (!CommonUtils.isNull(bizBEntry.get(settleorgProp)))
                {
                	bizSettleOrg = (Long) bizBEntry.get(settleorgProp);
                }
        		Long expsSettlOrg = 0L;
                if (!CommonUtils.isNull(expsEntry.getDynamicObject("r_settleorg")))
                {
                	expsSettlOrg = (Long) expsEntry.getDynamicObject("r_settleorg").getPkValue();
                }
        		if (!expsSettlOrg.equals(bizSettleOrg))
        		{
                    isSame = false;
                    break;
        		}

        		// 更改数量：只考虑计算基数为数量的情况
        		BigDecimal bizQty = BigDecimal.ZERO;
            	bizQty = (BigDecimal) bizBEntry.get(qtyProp);
                if (!CommonUtils.isNull(expsEntry.getDynamicObject("r_caltype"))
                		&& !StringUtils.isEmpty(expsEntry.getDynamicObject("r_caltype").getString("calcbase")))
                {
                    // stripTrailingZeros lets 10.00 and 10 compare equal, which plain
                    // BigDecimal.equals would not.
                    if (expsEntry.getDynamicObject("r_caltype").getString("calcbase").equals("qty") &&
                    		!expsEntry.getBigDecimal("r_caltypeval").stripTrailingZeros().equals(bizQty.stripTrailingZeros()))
                    {
                        isSame = false;
                        break;
                    }
                }
        		
        		// 更改单位
        		Long bizUnit = 0L;
                if (!CommonUtils.isNull(bizBEntry.get(unitProp)))
                {
                	bizUnit = (Long) bizBEntry.get(unitProp);
                }
        		Long expsUnit = 0L;
                if (!CommonUtils.isNull(expsEntry.getDynamicObject("r_unit")))
                {
                	expsUnit = (Long) expsEntry.getDynamicObject("r_unit").getPkValue();
                }
                if (!CommonUtils.isNull(expsEntry.getDynamicObject("r_caltype"))
                		&& !StringUtils.isEmpty(expsEntry.getDynamicObject("r_caltype").getString("calcbase")))
                {
                    // A unit change is checked only when the calc base is qty, the case where the
                    // calc base value is the entry's quantity.
                    if (expsEntry.getDynamicObject("r_caltype").getString("calcbase").equals("qty") &&
                            !expsUnit.equals(bizUnit))
                    {
                        isSame = false;
                        break;
                    }
                }
                
        		// 更改金额
        		BigDecimal bizAmount = BigDecimal.ZERO;
            	// Amount is compared only for rows whose calc base is amountandtax, again ignoring
            	// trailing zeros.
            	bizAmount = (BigDecimal) bizBEntry.get(amountProp);
                if (!CommonUtils.isNull(expsEntry.getDynamicObject("r_caltype"))
                		&& !StringUtils.isEmpty(expsEntry.getDynamicObject("r_caltype").getString("calcbase")))
                {
                    if (expsEntry.getDynamicObject("r_caltype").getString("calcbase").equals("amountandtax") &&
                    		!expsEntry.getBigDecimal("r_caltypeval").stripTrailingZeros().equals(bizAmount.stripTrailingZeros()))
                    {
                        isSame = false;
                        break;
                    }
                }
        	}
        	
        	// The first differing row ends the scan; a bill whose rows all agree is marked false.
        	if (isSame)
        	{
        		needReCalMap.put(bizBillId, false);
        	}
        	else
        	{
        		needReCalMap.put(bizBillId, true);
        	}
        }

		return needReCalMap;
	}

	/**
	 * 需要删除的ids
	 * @param fieldMap 字段映射
	 * @param bizBillEntity 业务单据实体
	 * @param bizBillIds 需要重算的业务单据id
	 * @param bizBillEntryIdMap 业务单据和行id对应关系
	 * @param expenseBills 费用单据
	 * @return
	 */
	private static Map<Long, Set<Long>> getDelEntryIds(Map<String, String> fieldMap, String bizBillEntity, 
			Set<Long> bizBillIds, Map<Long, Set<Long>> bizBillEntryIdMap, List<DynamicObject> expenseBills) {
		// 需要删除的ids
		Map<Long, Set<Long>> delBillEntryIdMap = new HashMap<Long, Set<Long>>(2);

		// 业务单据和行id对应关系，来自费用单据
		Map<Long, Set<Long>> expsBizBillEntryIdMap = new HashMap<Long, Set<Long>>(8);
		// For each business bill, the deleted entries are the entry ids referenced by expense rows
		// minus the ids the business bill still has. Example: expense rows refer to 1, 2 and 3,
		// and the bill now has 1, 3 and 4, so the result is {2}; the new entry 4 is not reported.
		// A bill with no collected entries keeps its whole set, so all its rows count as deleted.
		expsBizBillEntryIdMap = getBizBillEntryFromExps(expsBizBillEntryIdMap, expenseBills);

		// 业务单据和行id对应关系为空时，返回空结果
		if (bizBillEntryIdMap == null || bizBillEntryIdMap.size() == 0)
		{
			// With no business entries at all the result is empty, so needReCal marks nothing and
			// doReCalExpense deletes no rows.
			return delBillEntryIdMap;
		}
		
		// 遍历费用单
		for (Map.Entry<Long, Set<Long>> expsMap : expsBizBillEntryIdMap.entrySet())
		{
			// 业务单据id
			Long bizBillId = expsMap.getKey();
			
			// 业务单据行id
			Set<Long> bizBillEntryIds_exps = expsMap.getValue();
			
			// 从业务单据行map中获取
			Set<Long> bizBillEntryIds = bizBillEntryIdMap.get(bizBillId);
			
			if (!CommonUtils.isNull(bizBillEntryIds_exps) && !CommonUtils.isNull(bizBillEntryIds))
			{
				// getBizBillEntryFromExps created these sets for this call, so removing from them
				// in place changes no data the caller holds.
				bizBillEntryIds_exps.removeAll(bizBillEntryIds);
			}
			
			delBillEntryIdMap.put(bizBillId, bizBillEntryIds_exps);
		}
		
		return delBillEntryIdMap;
	}

	// 业务单据和行id对应关系，来自费用单据
	private static Map<Long, Set<Long>> getBizBillEntryFromExps(Map<Long, Set<Long>> expsBizBillEntryIdMap,
			List<DynamicObject> expenseBillColl) {
		// 遍历费用单
		for (DynamicObject expenseBill : expenseBillColl)
		{
			// Expense bills without rows add no key, and repeated entry ids collapse into one in
			// the set.
			DynamicObjectCollection rowExpsEtryColl = 
					expenseBill.getDynamicObjectCollection("rowexpenseentry");

			// 遍历费用行，并获取bizentryid
			for (DynamicObject rowExpsEtry : rowExpsEtryColl)
			{
				// 将来自费用的bizEntryId放到map中
				if (!CommonUtils.isNull(expsBizBillEntryIdMap.get(expenseBill.getLong("bizbillid"))))
				{
					expsBizBillEntryIdMap.get(expenseBill.getLong("bizbillid")).add(
							rowExpsEtry.getLong("r_bizentryid"));
				}
				else
				{
					Set<Long> entryIds = new HashSet<Long>(8);
					entryIds.add(rowExpsEtry.getLong("r_bizentryid"));
					expsBizBillEntryIdMap.put(expenseBill.getLong("bizbillid"), entryIds);
				}
			}
		}
		
		return expsBizBillEntryIdMap;
	}

	/**
	 * 查询业务单信息
	 * @param fieldMap 字段映射
	 * @param bizBillEntity 业务单据实体
	 * @param bizBillIds 需要重算的业务单据id
	 * @param bizBills 需要重算的业务单据
	 * @param bizBillInfoMap 存储业务单据的关键字段信息，如单号
	 * @param bizBillEntryIdMap 业务单据和行id对应关系
	 * @param bizEntryInfoMap 业务单行
	 */
	private static void getBizBillInfos(Map<String, String> fieldMap,
			String bizBillEntity, Set<Long> bizBillIds,
			List<DynamicObject> bizBills,
			Map<Long, Map<String, Object>> bizBillInfoMap,
			Map<Long, Set<Long>> bizBillEntryIdMap,
			Map<Long, Map<String, Object>> bizEntryInfoMap) {
		// Fills three caller-owned maps: bill id to head info (the bill number), bill id to its
		// entry ids, and entry id to the mapped field values. Nothing is filled when the mapping
		// has no billentry key.
		MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(bizBillEntity);
		Map<String, IDataEntityProperty> bizPropMap = bizEntityType.getFields();
		if (fieldMap.get("billentry") == null)
		{
			return;
		}
		// The mapped entry's type supplies the field metadata used below to tell basedata fields
		// on the entry.
		EntryType entryType = (EntryType) bizEntityType.getAllEntities().get(fieldMap.get("billentry"));
		Map<String, IDataEntityProperty> entryPropMap = entryType.getFields();
		
        // 注意：在DynamicObject中获取值时,不支持“单据体.字段”的取法,故简化selectPropLst。
        List<String> selPropsLst = getBizPropsForMap(bizBillEntity);
        // Entry fields in selPropsLst have lost their prefix while head fields have not, so a name
        // found verbatim among the mapping values is read from the head.
        Set<String> fieldValues = new HashSet<>(fieldMap.values());
        // Loaded bills are used when they are given; otherwise the bills are queried by
        // bizBillIds.
        if (!CommonUtils.isNull(bizBills) && bizBills.size() > 0)
        {
        	// 遍历业务单
            for (DynamicObject bizBill : bizBills)
            {
                Long bizBillId = (Long) bizBill.getPkValue();
                // 收集能找到的列，如业务单据no
                if (!StringUtils.isEmpty(fieldMap.get("bizbillno")))
                {
                	// 业务单据单号
                    String bizBillNo = bizBill.getString(fieldMap.get("bizbillno"));
                    if (CommonUtils.isNull(bizBillInfoMap.get(bizBillId)))
                    {
                        Map<String, Object> bizBillHeadMap = new HashMap<String, Object>(2);
                        bizBillHeadMap.put("bizbillno", bizBillNo);
                        bizBillInfoMap.put(bizBillId, bizBillHeadMap);
                    }
                    else
                    {
                        bizBillInfoMap.get(bizBillId).put("bizbillno", bizBillNo);
                    }
                }
                
            	// 遍历业务单行
                DynamicObjectCollection bizBillEntrys = bizBill.getDynamicObjectCollection(fieldMap.get("billentry"));
                for (DynamicObject billEntry : bizBillEntrys)
                {
                	Long bizEntryId = billEntry.getLong("id");

                	// 业务单据和行id对应关系
                    if (CommonUtils.isNull(bizBillEntryIdMap.get(bizBillId)))
                    {
                    	Set<Long> entryIds = new HashSet<Long>(2);
                    	entryIds.add(bizEntryId);
                        bizBillEntryIdMap.put(bizBillId, entryIds);
                    }
                    else
                    {
                        bizBillEntryIdMap.get(bizBillId).add(bizEntryId);
                    }
                    
                    // 遍历业务单行字段
                    Map<String, Object> entryInfoMap = new HashMap<String, Object>(4);
                    for (String prop : selPropsLst)
                    {
                        // These names are not copied from the loaded objects; materialmasterid and
                        // the entry id are stored separately below.
                        if (prop.equals("materialmasterid") || prop.equals("billentry.id") || prop.equals("auxpty")
                        		|| prop.equals("conbillentity"))
                        {
                            continue;
                        }

                        // 字段映射值中直接包含该字段，则为单据头字段
                        if (fieldValues.contains(prop))
                        {
                        	// 若为基础资料对象，只需要取其id
                            if (bizPropMap.get(prop) instanceof BasedataProp)
                            {
                                DynamicObject propObj = bizBill.getDynamicObject(prop);
                                if (!CommonUtils.isNull(propObj))
                                {
                                    Long propId = propObj.getLong("id");
                                    entryInfoMap.put(prop, propId);
                                }
                            }
                            else
                            {
                                entryInfoMap.put(prop, bizBill.get(prop));
                            }
                        }
                        else 
                        {
                        	if (entryPropMap.get(prop) instanceof BasedataProp)
                        	{
                        		DynamicObject propObj = billEntry.getDynamicObject(prop);
                                if (!CommonUtils.isNull(propObj))
                                {
                                    Long propId = propObj.getLong("id");
                                    entryInfoMap.put(prop, propId);
                                }
                        	}
                        	else
                        	{
                        		entryInfoMap.put(prop, billEntry.get(prop));
                        	}
                        }
                    }
                    
                    // 记录entryid
                    entryInfoMap.put("billentry.id", billEntry.getPkValue());

                    // The material master id comes from the entry's field named material, not
                    // through the mapping.
                    DynamicObject material = billEntry.getDynamicObject("material");
                    // 有物料的情况 采用物料的id过去做比较
                    if (!CommonUtils.isNull(material))
                    {
                        DynamicObject matMaster = material.getDynamicObject("masterid");
                        if (!CommonUtils.isNull(matMaster))
                        {
                        	Long matMasterId = matMaster.getLong("id");
                            entryInfoMap.put("materialmasterid", matMasterId);
                        }
                    }
                    
                    // 业务单行字段
                    bizEntryInfoMap.put(bizEntryId, entryInfoMap);
                }
            }
        }
        else
        {
            // 未传入业务单据对象时，按业务单据id查询
            String bizBillSelProps = ExpenseBillHelper.getSelFieldsForDS(bizBillEntity, fieldMap);
            // The query returns one row per business entry with the head values repeated, so the
            // bill number is rewritten for each row of the same bill.
            DataSet bizBillEntryDS = QueryServiceHelper
                    .queryDataSet("expsBizBill", bizBillEntity, bizBillSelProps,
                            new QFilter[] {new QFilter("id", "in", bizBillIds)}, null);
            
            try (DataSet ds = bizBillEntryDS) 
            {
                if (bizBillEntryDS != null)
                {
                	// 遍历业务单
                    for (Row row : ds)
                    {
                        Long bizBillId = row.getLong("id");
                        // 业务单据单号
                        String bizBillNo = row.getString(fieldMap.get("bizbillno"));
                        if (CommonUtils.isNull(bizBillInfoMap.get(bizBillId)))
                        {
                            Map<String, Object> bizBillHeadMap = new HashMap<String, Object>(2);
                            bizBillHeadMap.put("bizbillno", bizBillNo);
                            bizBillInfoMap.put(bizBillId, bizBillHeadMap);
                        }
                        else
                        {
                            bizBillInfoMap.get(bizBillId).put("bizbillno", bizBillNo);
                        }
                        
                        Long bizEntryId = row.getLong("billentry.id");

                        // 业务单据和行id对应关系
                        if (CommonUtils.isNull(bizBillEntryIdMap.get(bizBillId)))
                        {
                        	Set<Long> entryIds = new HashSet<Long>(2);
                        	entryIds.add(bizEntryId);
                            bizBillEntryIdMap.put(bizBillId, entryIds);
                        }
                        else
                        {
                            bizBillEntryIdMap.get(bizBillId).add(bizEntryId);
                        }
                        
                        // 遍历业务单行字段
                        Map<String, Object> entryInfoMap = new HashMap<String, Object>(4);
                        for (String prop : selPropsLst)
                        {
                        	// Values are read by the aliases getSelFieldsForDS gave, which match
                        	// the names in selPropsLst.
                        	entryInfoMap.put(prop, row.get(prop));
                        }
                        
                        // 业务单行字段
                        bizEntryInfoMap.put(bizEntryId, entryInfoMap);
                    }
                    
                    if (bizBillEntryDS != null)
                    {
                        bizBillEntryDS.close();
                    }
                }
            }
        }
		
	}

	/**
	 * 按业务单据重算费用单
	 * @param fieldMap 字段映射
	 * @param bizBillEntity 业务单据实体
	 * @param bizBillIds 需要重算的业务单据id
	 * @param bizBills 需要重算的业务单据
	 * @param expenseBills 费用单据
	 * @return
	 */
	public static List<DynamicObject> doReCalExpense(Map<String, String> fieldMap,
			String bizBillEntity, Set<Long> bizBillIds,List<DynamicObject> bizBills,
			List<DynamicObject> expenseBills) {
		// Gathers business data, removes expense rows whose business entries are gone, then
		// refreshes the rest. The expense bills are changed in place and returned; they are not
		// saved here.
		Map<Long, Map<String, Object>> bizBillInfoMap = new HashMap<Long, Map<String, Object>>(2);
        Map<Long, Set<Long>> bizBillEntryIdMap = new HashMap<Long, Set<Long>>(2);
        Map<Long, Map<String, Object>> bizEntryInfoMap = new HashMap<Long, Map<String, Object>>(2);
        
		// 需要重算的业务数据，查找需要重新计算的行
        getBizBillInfos(fieldMap, bizBillEntity, bizBillIds, 
        		bizBills, bizBillInfoMap, bizBillEntryIdMap, bizEntryInfoMap);

        // 获取存在的行id对应关系及删除行
        Map<Long, Set<Long>> delBillEntryIds = 
        		getDelEntryIds(fieldMap, bizBillEntity, bizBillIds, bizBillEntryIdMap, expenseBills);

        // 删除业务单相应的费用单的行
        if (delBillEntryIds.size() > 0)
        {
        	// Every expense bill with rows has a key in delBillEntryIds whenever the map is
        	// non-empty, so delRowExpsByEntryIds finds a set for each row it checks.
        	delRowExpsByEntryIds(expenseBills, delBillEntryIds);
        }
        
        // 按业务单据信息更新费用单的行
        getProcessedExpenseColl(fieldMap, expenseBills, bizBillInfoMap, bizEntryInfoMap);
        
		return expenseBills;
	}

    /**
     * delRowExpsByEntryIds
     * @Description: 根据业务单据行id，删除相应的费用单行
     * @param expenseBillColl
     * @param delBillEntryMap
     * @return
     */
	private static List<DynamicObject> delRowExpsByEntryIds(List<DynamicObject> expenseBillColl,
			Map<Long, Set<Long>> delBillEntryMap) {
        // 遍历费用单
        for (DynamicObject expenseBill : expenseBillColl)
        {
        	Long bizBillId = expenseBill.getLong("bizbillid");
        	
        	// A bill without rows may have no key; its loop body never runs, so the null set is
        	// never used.
        	Set<Long> delBillEntryIds = delBillEntryMap.get(bizBillId);
        	
            DynamicObjectCollection rowExpsEtryColl = 
            		expenseBill.getDynamicObjectCollection("rowexpenseentry");

            DynamicObjectCollection needRemove = new DynamicObjectCollection();

            // 遍历费用行，并删除包含在delBillEntryIds中的行
            for (DynamicObject rowExpsEtry : rowExpsEtryColl)
            {
            	if (delBillEntryIds.contains(rowExpsEtry.getLong("r_bizentryid")))
            	{
            		needRemove.add(rowExpsEtry);
            	}
            }
            
            if (needRemove.size() > 0)
            {
                rowExpsEtryColl.removeAll(needRemove);
            }
        }

        return expenseBillColl;
    }
    
    /**
     * getProcessedExpenseColl
     * @Description: 处理费用单信息
     * @param expenseBillColl
     * @return
     */
    private static void getProcessedExpenseColl(Map<String, String> fieldMap, 
    		List<DynamicObject> expenseBillColl,
			Map<Long, Map<String, Object>> bizBillInfoMap, Map<Long, Map<String, Object>> bizEntryInfoMap)
    {
        // Works in three stages: collect ids from the business entries, load the referenced
        // material masters, units and settle orgs in batches, then update every expense bill and
        // re-total its bill-level rows.
        if(CommonUtils.isNull(expenseBillColl) || expenseBillColl.size() == 0)
        {
            return;
        }
        
        // 初始化物料id、单位id等集合
        Set<Long> matMasterIds = new HashSet<Long>(2);
        Set<Long> unitIds = new HashSet<Long>(2);
        Set<Long> settleOrgIds = new HashSet<Long>(2);
        
        // 遍历业务行，获取数据
        for (Map.Entry<Long, Map<String, Object>> bizEntryInfos : bizEntryInfoMap.entrySet())
        {
        	Map<String, Object> bizEntryInfo = bizEntryInfos.getValue();
        	
            for (Map.Entry<String, Object> entryInfo : bizEntryInfo.entrySet())
            {
                String prop = entryInfo.getKey().toString();
                Object value = entryInfo.getValue();
                // Only the literal keys materialmasterid, unit and entrysettleorg are collected,
                // whatever the mapping calls the fields.
                if (prop.equals("materialmasterid"))
                {
                	matMasterIds.add((Long)value);
                }
                
                if (prop.equals("unit"))
                {
                	unitIds.add((Long)value);
                }
                
                if (prop.equals("entrysettleorg"))
                {
                	settleOrgIds.add((Long)value);
                }
            }
            
        }
        
        // 根据id获取物料、单位、结算组织
        Map<Object, DynamicObject> matMasterMap = new HashMap<Object, DynamicObject>(2);
        Map<Object, DynamicObject> unitMap = new HashMap<Object, DynamicObject>(2);
        Map<Object, DynamicObject> settleOrgMap = new HashMap<Object, DynamicObject>(2);

        // Each load is skipped for an empty id set, which leaves an empty map in place of the null
        // that getDataObj would return.
        if (!CommonUtils.isNull(matMasterIds))
        {
            matMasterMap = ExpenseBillHelper.getDataObj("bd_material", matMasterIds);
        }

        if (!CommonUtils.isNull(unitIds))
        {
            unitMap = ExpenseBillHelper.getDataObj("bd_measureunits", unitIds);
        }
        
        if (!CommonUtils.isNull(settleOrgIds))
        {
            settleOrgMap = ExpenseBillHelper.getDataObj("bos_org", settleOrgIds);
        }
        
        // 定义原单据实体
        String srcEntity = expenseBillColl.get(0).getString("bizbillentity");
        
        // 记录已经校验过的费用项目
        Set<String> expsItemLeaf = new HashSet<>(2);
        // These caches hold settle org and expense item pairs already checked, keyed
        // "orgId&&itemId", so each pair is queried at most once per call.
        Set<String> expsItemNotLeaf = new HashSet<>(2);
        
        for (int i = 0; i < expenseBillColl.size(); i++)
        {
            DynamicObject expsBill = expenseBillColl.get(i);
            if (expsBill == null)
            {
                // A null bill ends processing for itself and for every bill after it.
                return;
            }
            
            Long expsBizBillId = expsBill.getLong("bizbillid");
            Map<String, Object> bizBillHeadMap = bizBillInfoMap.get(expsBizBillId);
            // The bill number is copied from the business bill only when one was collected.
            if (bizBillHeadMap != null && bizBillHeadMap.get("bizbillno") != null)
            {
            	String bizBillno = bizBillHeadMap.get("bizbillno").toString();
            	// 业务单据单号
                expsBill.set("bizbillno", bizBillno);
            }
            
            DynamicObjectCollection rowExpsEtryColl = expsBill.getDynamicObjectCollection("rowexpenseentry");
            if (rowExpsEtryColl != null)
            {
                for (int j = 0; j < rowExpsEtryColl.size(); j++)
                {
                    DynamicObject r_calType = ((DynamicObject) (rowExpsEtryColl.get(j))).getDynamicObject("r_caltype");
                    // 计算基数
                    String fld = r_calType == null ? "" : r_calType.getString("calcbase");
                    
                    // 计算基数 ：原单中的字段，如采购申请的“数量”
                	BigDecimal calTypeVal = BigDecimal.ZERO;
                    
                    Long expsBizEntryId = ((DynamicObject) (rowExpsEtryColl.get(j))).getLong("r_bizentryid");
                    
            		Map<String, Object> bizEntryInfo = bizEntryInfoMap.get(expsBizEntryId);
                    if (bizEntryInfo != null)
                    {
                        // With a calc base, the value of the mapped source field becomes
                        // r_caltypeval, and expsCalculate recomputes the amount. Example: calc
                        // base qty mapped to e.qty reads the value stored under qty.
                        if (!StringUtils.isEmpty(fld))
                        {
                            String fldName = ExpenseBillHelper.getBillFieldByMap(srcEntity, fld, fieldMap);
                            calTypeVal = (BigDecimal) bizEntryInfo.get(fldName);
                            ((DynamicObject) (rowExpsEtryColl.get(j))).set("r_caltypeval", calTypeVal);
                            // 根据计算基数重算金额
                            ExpenseBillHelper.expsCalculate((DynamicObject) (rowExpsEtryColl.get(j)));
                        }
                        
                        // 计算基数为数量则，设置行上的单位为原单据对应的单位。
                        if ("qty".equals(fld))
                        {
                            // For qty-based rows the unit follows the business entry's unit;
                            // unitMap is keyed by id, so the stored unit id picks the object.
                            String unitFldName = ExpenseBillHelper.getBillFieldByMap(srcEntity, "unit", fieldMap);
                            // 若：单位属性映射关系存在的情况下
                            if (unitMap != null && unitMap.size() > 0)
                            {
                            	// 获取被掉单据的单位
                                DynamicObject unit = unitMap.get(bizEntryInfo.get(unitFldName));
                                ((DynamicObject) (rowExpsEtryColl.get(j))).set("r_unit", unit);
                            }
                        }
                        
                        // 获取原单对应的物料
                        ExpenseBillHelper.getBillFieldByMap(srcEntity, "material", fieldMap);
                        // The material number and object are both refreshed from the loaded
                        // material master when one was found.
                        if (bizEntryInfo.get("materialmasterid") != null)
                        {
                            if (matMasterMap != null && matMasterMap.size() > 0)
                            {
                                DynamicObject matMaster = matMasterMap.get(bizEntryInfo.get("materialmasterid"));
                                if (matMaster != null)
                                {
                                    ((DynamicObject) (rowExpsEtryColl.get(j))).set("r_matnum", matMaster.get("number"));
                                    ((DynamicObject) (rowExpsEtryColl.get(j))).set("r_mat", matMaster);
                                }
                            }
                        }
                        
                        // 结算组织
                        String settleOrgStr = ExpenseBillHelper.getBillFieldByMap(srcEntity, "settleorg", fieldMap);
                        
                        // Settle org handling runs only when the mapping has a settle org field
                        // and orgs were loaded.
                        if (!StringUtils.isEmpty(settleOrgStr))
                        {
                            if (settleOrgMap != null && settleOrgMap.size() > 0)
                            {
                                // 被掉单据的结算组织
                            	DynamicObject bizSettleOrg = settleOrgMap.get(bizEntryInfo.get(settleOrgStr));
                                DynamicObject expsSettleOrg = ((DynamicObject) (rowExpsEtryColl.get(j))).getDynamicObject("r_settleorg");

                                // Rows whose org already agrees, or where both orgs are empty,
                                // need no change and move on to the next row.
                                if ((bizSettleOrg != null && expsSettleOrg != null && bizSettleOrg.getLong("id") == expsSettleOrg.getLong("id"))
                                    || (bizSettleOrg == null && expsSettleOrg == null))
                                {
                                  // 不用处理
                                  continue;
                                }
                                
                                DynamicObject expsItem = ((DynamicObject) (rowExpsEtryColl.get(j))).getDynamicObject("r_expsitm");
                                
                                // Cases by expense item: with no item, a new org is taken; with an
                                // item but no org, both are cleared. With an item and a new org,
                                // the item is kept only if it is a leaf, enabled and available to
                                // that org, and the org is then taken. With no item and no new
                                // org, the old org stays.
                                if (expsItem == null && bizSettleOrg != null)
                                {
                                    ((DynamicObject) (rowExpsEtryColl.get(j))).set("r_settleorg", bizSettleOrg);
                                }
                                
                                if ((expsItem != null && bizSettleOrg == null))
                                {
                                    ((DynamicObject) (rowExpsEtryColl.get(j))).set("r_settleorg", null);
                                    ((DynamicObject) (rowExpsEtryColl.get(j))).set("r_expsitm", null);
                                }
                                
                                if ((expsItem != null && bizSettleOrg != null))
                                {
                                    // 过滤费用项目的基础资料，只能设置结算组织可用的费用项目
                                    Long settleOrgId = bizSettleOrg.getLong("id");
                                    Long expsItemId = expsItem.getLong("id");
                                    String expsOrgStr = settleOrgId.toString() + "&&" + expsItemId.toString();
                                    if (expsItemNotLeaf.contains(expsOrgStr))
                                    {
                                        ((DynamicObject) (rowExpsEtryColl.get(j))).set("r_expsitm", null);
                                    }
                                    else if (!expsItemLeaf.contains(expsOrgStr))
                                    {
                                        // A single query checks that the item is within the org's
                                        // basedata scope, is a leaf, is enabled and has the given
                                        // id.
                                        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", settleOrgId);
                                        QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
                                        QFilter enableFilter = new QFilter("enable", "=", "1");
                                        QFilter expsItemFilter = new QFilter("id", "=", expsItemId);
                                        boolean isExist = QueryServiceHelper.exists("er_expenseitemedit",
                                                        new QFilter[] {baseDataFilter.and(isLeafFilter).and(enableFilter).and(expsItemFilter)});

                                        if (!isExist)
                                        {
                                            ((DynamicObject) (rowExpsEtryColl.get(j))).set("r_expsitm", null);
                                            expsItemNotLeaf.add(expsOrgStr);
                                        }
                                        else
                                        {
                                            expsItemLeaf.add(expsOrgStr);
                                        }
                                    }

                                    ((DynamicObject) (rowExpsEtryColl.get(j))).set("r_settleorg", bizSettleOrg);
                                }
                            }
                        }
                    }
                    
                }
                
                // 行费用合计结果更新单据费用
                DynamicObjectCollection billExpEntrys = expsBill.getDynamicObjectCollection(
                		"billexpenseentry");
                if (billExpEntrys != null)
                {
                    // Bill-level rows are rebuilt from the refreshed row entries, using the same
                    // summary and apply steps as elsewhere in this helper.
                    EntryType billExpEtryType = (EntryType) billExpEntrys.getDynamicObjectType();
                    // 仍然采用rowExpsSumByAll方法对行费用进行合计，更新单据费用，
                    Map<String, Map<String, Object>> rowExpMap = ExpenseBillHelper.rowExpsSumByAll(rowExpsEtryColl);
                    
                    ExpenseBillHelper.rowExpsToBillEntry(billExpEntrys, billExpEtryType, rowExpsEtryColl, rowExpMap);
                }
            }
        }
        
        return;
    }

    /**
     * getExpenseBillByBizBillIds
     * @根据业务单据id获取费用单记录
     * @param bizBillIds 业务单据id
     * @return Map<Long, DynamicObject> 业务单据id对应的费用单
     */
    public static Map<Long, DynamicObject> getExpenseBillByBizBillIds(Set<Long> bizBillIds)
    {
        // Null input or an empty set gives null, not an empty map. When several expense bills
        // point to one business bill, the last one loaded wins.
        Map<Long, DynamicObject> expenseMap = new HashMap<>(8);
        
        if (CommonUtils.isNull(bizBillIds) || bizBillIds.size() == 0)
        {
            return null;
        }
        
        // The loaded bills hold only the properties listed here; the recalculation reads
        // bizbillid, bizbillentity, bizbillno and the listed entry fields, so any field read later
        // must appear in this list.
        String selProps = "id, billno, biztime, bizbillid, bizbillentity, bizbillno, "
                        + "billstatus, bizstatus, modifier, modifytime, auditor, auditdate, "
                        + "billexpenseentry.pricetype, billexpenseentry.priceval, billexpenseentry.caltype, "
                        + "billexpenseentry.caltypeval, billexpenseentry.amount, billexpenseentry.currency, "
                        // 费用来源
                        + "billexpenseentry.source, "
                        + "rowexpenseentry.r_matnum, rowexpenseentry.r_mat, rowexpenseentry.r_pricetype, "
                        + "rowexpenseentry.r_priceval, "
                        + "rowexpenseentry.r_caltype, rowexpenseentry.r_caltypeval, rowexpenseentry.r_unit, "
                        + "rowexpenseentry.r_amount, rowexpenseentry.r_currency, "
                        + "rowexpenseentry.r_istax, rowexpenseentry.r_expsitm, rowexpenseentry.r_expssup, "
                        + "rowexpenseentry.r_isadvanced, rowexpenseentry.r_taxrate, rowexpenseentry.r_entrycomment, "
                        + "rowexpenseentry.r_settleorg, "
                        + "rowexpenseentry.r_bizentryid, rowexpenseentry.seq ";
        
        // 通过这种方式获取的是最新的费用数据。
        DynamicObject[] expenseBillColl = BusinessDataServiceHelper.load(
            "msbd_expensebill", 
            selProps, 
            new QFilter[] {new QFilter("bizbillid", "in", bizBillIds)});
        
        for (DynamicObject expsBill : expenseBillColl)
        {
            Long bizBillId = expsBill.getLong("bizbillid");
            expenseMap.put(bizBillId, expsBill);
        }
        
        return expenseMap;
    }
    
    /**
     * getExpsModelFields
     * @生成字段列表集合
     * @return
     */
    private static Set<String> getExpsModelFields()
    {
        // Returns the eleven price-model field keys, in a new set built on each call.
        Set<String> expsModelFields = new HashSet<String>(8);
        expsModelFields.add("bizorg");
        expsModelFields.add("material");
        expsModelFields.add("currency");
        expsModelFields.add("unit");
        expsModelFields.add("qty");
        expsModelFields.add("bizbillno");
        expsModelFields.add("expensesupplier");
        expsModelFields.add("amountandtax"); 
        expsModelFields.add("settleorg");
        expsModelFields.add("billstatus");
        expsModelFields.add("ischargeoff");  
        
        return expsModelFields;
    }

    /**
     * 通过bizbillid或行的下游关联单据id获取推送下游单据。
     * @param bizBillEntity 业务单据
     * @param mainBillIds 业务单据id 或者 行关联的单据id（采购订单和销售订单用）
     * @return 行id key,单据id value
     */
    public static Map<Long, Long> getPushRowExpense(String bizBillEntity, List<Long> mainBillIds)
    {
        Map<Long, Long> sourceIdMap = new HashMap<Long, Long>(2);
        
        QFilter qfLst = QFilter.of("1=1");
        
        // 采购订单和销售订单按行上的mainbillid过滤
        if ("pm_purorderbill".equals(bizBillEntity) || "sm_salorder".equals(bizBillEntity))
        {
            qfLst.and(new QFilter("rowexpenseentry.mainbillid", "in", mainBillIds));
        }
        else
        {
            qfLst.and(new QFilter("bizbillid", "in", mainBillIds));
        }
        qfLst.and(new QFilter("rowexpenseentry.hasap", "=", false));
        
        DataSet expenseEntryDS = QueryServiceHelper.queryDataSet(
            "expsBill", 
            "msbd_expensebill", 
            "id, bizbillid, rowexpenseentry.id as entryid, rowexpenseentry.mainbillid as mainbillid, rowexpenseentry.hasap as hasap", 
            new QFilter[] {qfLst}, 
            null);
        try (DataSet ds = expenseEntryDS) 
        {
            // An empty result leaves the map empty. Each key is an expense row id and each value
            // that row's bill id.
            if (expenseEntryDS != null && expenseEntryDS.hasNext())
            {
                for (Row row : ds)
                {
                    Long expenseEntryId = row.getLong("entryid");
                    Long expenseBillId = row.getLong("id");
                    sourceIdMap.put(expenseEntryId, expenseBillId);
                }
                
                if (expenseEntryDS != null)
                {
                    expenseEntryDS.close();
                }
            }
        }
        
        return sourceIdMap;
    }
    
	public static Boolean getReCalAsyn() {
		// Defaults to false when the parameter is missing or is not a Boolean.
		Boolean recalAsyn = Boolean.FALSE;
		
		// 从费用单参数中获取
		Object billParameter = SystemParamServiceHelper.getBillParameter("msbd_expensebill", "recalasyn");
		if (billParameter == null)
		{
			return recalAsyn;
		}
		
		// 强转
		if (billParameter instanceof Boolean)
		{
			recalAsyn = (Boolean) billParameter;
		}
		
		return recalAsyn;
	}
}
