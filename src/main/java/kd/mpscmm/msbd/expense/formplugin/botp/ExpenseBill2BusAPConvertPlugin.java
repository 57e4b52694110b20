/*
 * Fills link and material-detail fields on business payable entries produced by converting expense
 * bills. afterConvert first collects the source expense-entry ids from the converted bills. It
 * then queries the expense bill for each entry's business bill entity, business entry id and main
 * bill entity. Per business bill entity, it asks ExpenseService which fields hold the link, unit,
 * tracking, configuration and auxiliary values, and queries those fields for the referenced
 * entries. A second pass over the payable entries copies them in and stores the business ids as a
 * JSON tag.
 */
package kd.mpscmm.msbd.expense.formplugin.botp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.business.service.ExpenseService;
import kd.mpscmm.msbd.expense.common.consts.ExpenseBillConst;

public class ExpenseBill2BusAPConvertPlugin extends AbstractConvertPlugIn {

	/**
	 * Used only to record the JSON failure before it is rethrown as a business exception.
	 */
	private static final Log log = LogFactory.getLog(ExpenseBill2BusAPConvertPlugin.class);

	/**
	 * Adds nothing to the base behaviour; all the work happens in afterConvert.
	 */
	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e){
		super.afterGetSourceData(e);
		
	}
	
	/**
	 * Runs after the conversion rule has built the target payables, so it only adjusts their entry
	 * fields.
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Only data entities of the target main entity type are processed, kept in the order
		// returned.
		ExtendedDataEntity[] entities = entitySet.FindByEntityKey(getTgtMainType().toString());
		List<DynamicObject> bills = new ArrayList<DynamicObject>(10);
		for(ExtendedDataEntity entity : entities) {
			bills.add(entity.getDataEntity());
		}
		// Gathers the distinct non-null, non-zero e_srcentryid values, which are expense-bill
		// row-entry ids; duplicates across payable entries collapse in the set.
		Set<Long> expsEntryIdSet = new HashSet<>(2);
		for(DynamicObject bill : bills) {
		    DynamicObjectCollection billEntryColl = bill.getDynamicObjectCollection("entry");
            for(DynamicObject entry : billEntryColl) {
                Long expsEntryId = entry.getLong("e_srcentryid");
                if(expsEntryId != null && expsEntryId != 0) {
                    expsEntryIdSet.add(expsEntryId);
                }
            }
		}
		// expsBizEntryMap maps each expense entry id to its business entry id, and
		// expsMainBillEntity maps it to its main bill entity. bizBillMap groups business entry ids
		// by business bill entity, so each entity is queried once.
		Map<Long, Long> expsBizEntryMap = new HashMap<>(2);
		Map<Long, String> expsMainBillEntity = new HashMap<>(2);
		Map<String, Set<Long>> bizBillMap = new HashMap<>(2);
		StringBuilder selExpsProps = new StringBuilder();
		selExpsProps.append("id");
		selExpsProps.append(", rowexpenseentry.id as expsentryid");
		selExpsProps.append(", bizbillentity");
		selExpsProps.append(", bizbillid");
		selExpsProps.append(", rowexpenseentry.r_bizentryid as rowbizentryid");
		selExpsProps.append(", rowexpenseentry.mainbillentity as mainbillentity");
		String selExpsPropsStr = selExpsProps.toString();
        // One query over the expense bill returns a row per matching row entry, and
        // try-with-resources closes the DataSet.
        try(DataSet expsEntryDS = QueryServiceHelper.queryDataSet("expsBill", ExpenseBillConst.DT, selExpsPropsStr, new QFilter[] {new QFilter("rowexpenseentry.id", "in", expsEntryIdSet)}, null)) {
            if(expsEntryDS != null) {
                for (Row row : expsEntryDS) {
                    Long expsEntryId = row.getLong("expsentryid");
                    Long bizEntryId = row.getLong("rowbizentryid");
                    // A later row with the same expense entry id would overwrite the earlier
                    // values.
                    expsBizEntryMap.put(expsEntryId, bizEntryId);
                    String mainBillEntity = row.getString("mainbillentity");
                    expsMainBillEntity.put(expsEntryId, mainBillEntity);
                    
                    String bizEntity = row.getString("bizbillentity");
                    // Rows without a business bill entity still feed the first two maps but are
                    // not grouped, so no business data is looked up for them.
                    if(StringUtils.isEmpty(bizEntity)) {
                        continue;
                    }
                    if(CommonUtils.isNull(bizBillMap.get(bizEntity))) {
                        Set<Long> bizEntryIdSet = new HashSet<>(2);
                        bizEntryIdSet.add(bizEntryId);
                        bizBillMap.put(bizEntity, bizEntryIdSet);
                    } else {
                        bizBillMap.get(bizEntity).add(bizEntryId);
                    }
                }
            }
        }
        // When CommonUtils.isNull judges bizBillMap null, the method returns before the second
        // pass, so no payable entry is touched, e_corebilltype included.
        if(CommonUtils.isNull(bizBillMap)) {
            return;
        }
        // Keyed by business entry id; each value holds the header id plus every mapped column that
        // this entity has.
        Map<Long, Map<String, Object>> bizInfoMap = new HashMap<>(2);
        for(Map.Entry<String, Set<Long>> bizBill : bizBillMap.entrySet()) {
            String bizBillEntity = bizBill.getKey().toString();
            Map<String, String> fieldMap = new HashMap<>(2);
            // checkModelMap supplies either an errormsg or a fieldmap naming where this entity
            // keeps each value; an errormsg aborts the whole conversion with a KDBizException.
            Map<String, Object> modelRslt = ExpenseService.checkModelMap(bizBillEntity);
            if(!CommonUtils.isNull(modelRslt.get("errormsg"))) {
                throw new KDBizException(modelRslt.get("errormsg").toString());
            } else {
                fieldMap = (Map<String, String>)modelRslt.get("fieldmap");
            }
            // Each fieldmap value is a field key on the business bill; billentry names its entry,
            // whose key also builds the filter in the next query.
            String billEntryStrFld = fieldMap.get("billentry");
            String conbillentityFld = fieldMap.get("conbillentity");
            String conbillidFld = fieldMap.get("conbillid");                            
            String conbillnumberFld = fieldMap.get("conbillnumber");                            
            String conbillentryidFld = fieldMap.get("conbillentryid");                            
            String conbillrownumFld = fieldMap.get("conbillrownum");                            
            String unitFld = fieldMap.get("unit");                            
            String trackNumFld = fieldMap.get("tracknumber");                            
            String cfgcodeFld = fieldMap.get("configuredcode");                            
            String auxptyFld = fieldMap.get("auxpty");  
            Set<Long> bizEntryIdSet = bizBill.getValue();
            StringBuilder selBizProps = new StringBuilder();
            selBizProps.append("id");
            // Each optional field joins the select list only when mapped, under a fixed alias, so
            // the reads below use names such as "unit" whatever key the business bill uses.
            if(!StringUtils.isEmpty(billEntryStrFld)) {
                selBizProps.append(",").append(billEntryStrFld).append(".id as entryid");
            }
            if(!StringUtils.isEmpty(conbillentityFld)) {
                selBizProps.append(",").append(conbillentityFld).append(" as conbillentity");
            }
            if(!StringUtils.isEmpty(conbillidFld)) {
                selBizProps.append(",").append(conbillidFld).append(" as conbillid");
            }
            if(!StringUtils.isEmpty(conbillnumberFld)) {
                selBizProps.append(",").append(conbillnumberFld).append(" as conbillnumber");
            }
            if(!StringUtils.isEmpty(conbillentryidFld)) {
                selBizProps.append(",").append(conbillentryidFld).append(" as conbillentryid");
            }
            if(!StringUtils.isEmpty(conbillrownumFld)) {
                selBizProps.append(",").append(conbillrownumFld).append(" as conbillrownum");
            }
            if(!StringUtils.isEmpty(unitFld)) {
                selBizProps.append(",").append(unitFld).append(" as unit");
            }
            if(!StringUtils.isEmpty(trackNumFld)) {
                selBizProps.append(",").append(trackNumFld).append(" as tracknumber");
            }
            if(!StringUtils.isEmpty(cfgcodeFld)) {
                selBizProps.append(",").append(cfgcodeFld).append(" as cfgcode");
            }
            if(!StringUtils.isEmpty(auxptyFld)) {
                selBizProps.append(",").append(auxptyFld).append(" as auxpty");
            }
            // Filters on the entry id through the configured billentry key, limited to the entries
            // grouped under this entity.
            try(DataSet bizEntryDS = QueryServiceHelper.queryDataSet("expsBizBill", bizBillEntity, selBizProps.toString(), new QFilter[] {new QFilter(billEntryStrFld + ".id", "in", bizEntryIdSet)}, null)) {
                if(bizEntryDS != null) {
                    for(Row row : bizEntryDS) {
                        Long bizEntryId = row.getLong("entryid");
                        // Columns that were not selected are left out of infoMap, so looking them
                        // up later yields null.
                        Map<String, Object> infoMap = new HashMap<>(2);
                        infoMap.put("id", row.get("id"));
                        if(!StringUtils.isEmpty(conbillentityFld)) {
                            infoMap.put("conbillentity", row.get("conbillentity"));
                        }
                        if(!StringUtils.isEmpty(conbillidFld)) {
                            infoMap.put("conbillid", row.get("conbillid"));
                        }
                        if(!StringUtils.isEmpty(conbillnumberFld)) {
                            infoMap.put("conbillnumber", row.get("conbillnumber"));
                        }
                        if(!StringUtils.isEmpty(conbillentryidFld)) {
                            infoMap.put("conbillentryid", row.get("conbillentryid"));
                        }
                        if(!StringUtils.isEmpty(conbillrownumFld)) {
                            infoMap.put("conbillrownum", row.get("conbillrownum"));
                        }
                        if(!StringUtils.isEmpty(unitFld)) {
                            infoMap.put("unit", row.get("unit"));
                        }
                        if(!StringUtils.isEmpty(trackNumFld)) {
                            infoMap.put("tracknumber", row.get("tracknumber"));
                        }
                        if(!StringUtils.isEmpty(cfgcodeFld)) {
                            infoMap.put("cfgcode", row.get("cfgcode"));
                        }
                        if(!StringUtils.isEmpty(auxptyFld)) {
                            infoMap.put("auxpty", row.get("auxpty"));
                        }                        
                        // A business entry id seen twice keeps the last row's data.
                        bizInfoMap.put(bizEntryId, infoMap);
                    }
                }
            }
        }
        // This second pass over the same payable entries applies the collected data.
        for(DynamicObject bill : bills) {
            DynamicObjectCollection billEntryColl = bill.getDynamicObjectCollection("entry");
            for(DynamicObject entry : billEntryColl) {
                Long expsEntryId = entry.getLong("e_srcentryid");
                if(expsEntryId != null && expsEntryId != 0) {
                    Long bizEntryId = expsBizEntryMap.get(expsEntryId);
                    // expsMainBillEntity is never null here, so every entry with a source id gets
                    // e_corebilltype, set to null when the expense row was not found.
                    if(expsMainBillEntity != null) {
                        String mainBillEntity = expsMainBillEntity.get(expsEntryId);
                        entry.set("e_corebilltype", mainBillEntity);
                    }
                    // Entries with no business entry id, or whose business entry the lookup did
                    // not return, get no business details.
                    if(bizEntryId != null && bizEntryId != 0 && bizInfoMap != null) {
                        Map<String, Object> bizInfo = bizInfoMap.get(bizEntryId);
                        if(bizInfo == null) {
                            continue;
                        }
                        // The casts require ids and base-data references to come back as Long and
                        // the number and row number as String; any other type raises
                        // ClassCastException.
                        Long bizId = (Long)bizInfo.get("id");
                        String conbillentity = (String)bizInfo.get("conbillentity");
                        Long conbillid = (Long)bizInfo.get("conbillid");
                        String conbillnumber = (String)bizInfo.get("conbillnumber");
                        Long conbillentryid = (Long)bizInfo.get("conbillentryid");
                        String conbillrownum = (String)bizInfo.get("conbillrownum");
                        Long unit = (Long)bizInfo.get("unit");
                        Long tracknum = (Long)bizInfo.get("tracknumber");
                        Long cfgcode = (Long)bizInfo.get("cfgcode");
                        Long auxpty = (Long)bizInfo.get("auxpty");
                        // Fields that are absent from bizInfo are written as null, replacing
                        // whatever the conversion set.
                        entry.set("e_conbillentity_id", conbillentity);
                        entry.set("e_conbillnumber", conbillnumber);
                        entry.set("e_conbillid", conbillid);
                        entry.set("e_conbillentryid", conbillentryid);
                        entry.set("e_conbillrownum", conbillrownum);
                        entry.set("e_measureunit_id", unit);
                        entry.set("tracknumber_id", tracknum);
                        entry.set("configuredcode_id", cfgcode);
                        entry.set("e_assistantattr_id", auxpty);
                        // A fresh map is built for each entry, so its tag records only that
                        // entry's business bill id under "id" and its business entry id under
                        // "entryid", each as a one-element set.
                        Map<String, Set<Long>> expsBizMap = new HashMap<>(2);
                        if (CommonUtils.isNull(expsBizMap.get("id"))) {
                            Set<Long> billIdSet = new HashSet<>(1);
                            billIdSet.add(bizId);
                            expsBizMap.put("id", billIdSet);
                        } else {
                            expsBizMap.get("id").add(bizId);
                        }
                        if (CommonUtils.isNull(expsBizMap.get("entryid"))) {
                            Set<Long> entryIdSet = new HashSet<>(1);
                            entryIdSet.add(bizEntryId);
                            expsBizMap.put("entryid", entryIdSet);
                        } else {
                            expsBizMap.get("entryid").add(bizEntryId);
                        }
                        // A JSON serialisation failure is logged and aborts the conversion with a
                        // localised business exception.
                        try {
                            entry.set("e_expensebillids_tag", JSONUtils.toString(expsBizMap));
                        } catch (IOException ioe) {
                            log.error(ioe);
                            throw new KDBizException(ResManager.loadKDString("JSON转换异常。","ExpenseBill2APConvertPlugin_0","mpscmm-msbd-expense",new Object[0]));
                        }
                    }
                }
            }
        }
	}
	
}
