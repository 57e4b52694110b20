/*
 * Builds the report data for the price-fetch log query. For each quote bill type chosen in the
 * filter, it reads normal and exception rows from plat_quotelog, reads the matching quote bills at
 * each price position the logs record, and joins the two. query drives the flow: it calls
 * queryQuoteLog4SingleQuoteType, groups the logged bill IDs by price position, and calls
 * queryBillInfo4SingleQuoteType once per position. That method builds its filters and columns with
 * setMaterialFilter, getQuoteBillSelector, getUnit, getAuxpty and addExtraFieldSelector. Results
 * for each type are padded to one fixed column layout, unioned and sorted, and errors are reported
 * through the "alert" application cache instead of being thrown.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogConst;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogViewConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogTypeEnum;

/**
 * 
 * 取价日志查询
 *
 */
public class QuoteLogQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * Join columns on the bill side, paired by index with logKeys: index 0 is the bill ID and
	 * index 1 the entry ID, which query() sets to 0 for header price positions.
	 */
	private static final List<String> billKeys = Arrays.asList(new String[] {"quotebillid", "quotebillentryid"});
	/**
	 * Join columns on the log side, matched to billKeys at the same index; both lists name the
	 * same columns, so each join condition compares equally named fields.
	 */
	private static final List<String> logKeys = Arrays.asList(new String[] {"quotebillid", "quotebillentryid"});
	
	/**
	 * Returns null when no selected quote bill type has a default price position, because
	 * totaldataSet4AllBill is then never assigned. It returns only the unjoined log rows of a
	 * type, at once, when that type's entity has no alias, and an empty log dataset when the bill
	 * lookup throws; in both cases rows already gathered for earlier types are dropped.
	 */
	@Override
	 public DataSet query(ReportQueryParam queryParam, Object obj) {
	      
		    FilterInfo filterInfo = queryParam.getFilter();
		    
			DynamicObjectCollection quoteBills = filterInfo.getDynamicObjectCollection("quotebillfield");
			
			//单据编号可以是多个
			List<String> billNoList = new ArrayList<>();
			// Pieces are split on ',' and then on '，', and each piece is added as it is, without
			// trimming; for example "A,B，C" becomes "A" and "B，C", and the second piece becomes
			// "B" and "C", giving [A, B, C].
			String billNoStr = filterInfo.getString("quotebillnofield");
		    if (StringUtils.isNotEmpty(billNoStr.trim())) {
		    	String[] billNos = billNoStr.split(",");
				for (String subBillNo : billNos) {
					// 再按全角逗号分隔
					final String[] subBillNos = subBillNo.split("，");
					for (String billNo : subBillNos) {
						billNoList.add(billNo);
					}
				}
			}
			
			//单据日期范围
			List<Date> quoteBillDates = new ArrayList<Date>(2);
			Date quotebillDate_start=filterInfo.getDate("quotedatefield_startdate");
			Date quoteDate_end=filterInfo.getDate("quotedatefield_enddate");
			// The list then holds either nothing or exactly start followed by end;
			// queryBillInfo4SingleQuoteType reads indexes 0 and 1 only when the list is non-empty.
			if(quotebillDate_start!=null) {
				quoteBillDates.add(quotebillDate_start);
				quoteBillDates.add(quoteDate_end);
			}
			
			//物料
			List<Long> materialList=new ArrayList<>();
			DynamicObjectCollection materialColl=filterInfo.getDynamicObjectCollection("materialfield");
			if(materialColl!=null && materialColl.size()>0) {
				// The filter values are material master IDs, which setMaterialFilter compares with
				// the bill's material field or with its masterid sub-field, depending on the
				// field's base entity.
				materialColl.forEach(m->materialList.add(m.getLong("masterid")));
			}
			
			//开始时间取范围
			List<Date> quoteStartTimes = new ArrayList<Date>(2);
			Date quoteStartTime_start=filterInfo.getDate("quotestarttimefield_start");
			Date quoteStartTime_end=filterInfo.getDate("quotestarttimefield_end");
			// Both slots are always filled, possibly with null; the log queries add a bound only
			// for each non-null slot, so either end of the start-time range may be open.
			quoteStartTimes.add(quoteStartTime_start);//开始时间
			quoteStartTimes.add(quoteStartTime_end);//结束时间
			
			// Stays null until some bill type reaches the union step at the end of the loop, and
			// is returned as it is.
			DataSet totaldataSet4AllBill=null;
			List<String> orderFields=QuoteLogViewConst.getORDERKEYS();//排序字段
			
		    // Each selected row is one quote bill type whose primary key is the entity number; the
		    // results for all types are unioned into totaldataSet4AllBill.
		    for(DynamicObject quoteBill : quoteBills) {	
		    	
		    	String quoteBillType=(String)quoteBill.getPkValue();
		  	    String defaultPosition = QuoteHelper.getDefaultPricePosition(quoteBillType, false);	
				// Types with no default price position are skipped entirely; for the others, the
				// default stands in for log rows that record no position.
				if (StringUtils.isEmpty(defaultPosition)) {
					continue;
				}
		  	  
		    	//从日志中获知价格位置-------------------------
	  	        MainEntityType quoteType = EntityMetadataCache.getDataEntityType(quoteBillType);
	  	        
	  	        DataSet quoteLogDataSet=queryQuoteLog4SingleQuoteType(filterInfo,quoteStartTimes,quoteBillType);	
		    
			    MainEntityType headType=EntityMetadataCache.getDataEntityType(quoteBillType);
		    	
				// headType is the same metadata as quoteType; an empty alias ends the whole query
				// and returns only this type's log rows, without any bill columns.
				if(StringUtils.isEmpty(headType.getAlias())) {
					return quoteLogDataSet;
				}
				
			  //由日志中提取报价时的价格位置，如果价格位置为空，则取默认位置，后续为了提取单据信息标准
				Map<String, Set<Long>> positionRecords = new HashMap<>();
				// Rows are read from a copy, which try-with-resources closes, so quoteLogDataSet
				// stays available for the join below. Example: log rows (bill 1, blank position)
				// and (bill 2, entryentity) with default entryentity give {entryentity: {1, 2}}.
				try (DataSet quoteLogDataSetCopy = quoteLogDataSet.copy()) {
					for (Row row : quoteLogDataSetCopy) {
						String pricePosition = row.getString("priceposition");
						Long quoteBillID = row.getLong("quotebillid");
						if (StringUtils.isEmpty(pricePosition)) {
							Set<Long> positionBillIds = positionRecords.computeIfAbsent(defaultPosition,
									key -> new HashSet<>());
							positionBillIds.add(quoteBillID);
						} else {
							Set<Long> positionBillIds = positionRecords.computeIfAbsent(pricePosition,
									key -> new HashSet<>());
							positionBillIds.add(quoteBillID);
						}
					}
				}
				//按照价格位置引用单据信息-------------------------------------		
			    String headPricePosition= String.format(ResManager.loadKDString("单据头", "QuoteLogQueryPlugin_1", "mpscmm-msbd-pricemodel", new Object[0]));
			    // Accumulates one bill dataset per price position; each has the same columns, so
			    // they can be unioned.
			    DataSet quoteBillDataSet=null;
			    try {
			    	Set<Entry<String, Set<Long>>> positionBills=positionRecords.entrySet();
			    	
			    	// With no log rows, bills are still queried, using an empty position, an empty
			    	// default and an empty ID set.
			    	if(positionBills.size()==0) {
			    		quoteBillDataSet = this.queryBillInfo4SingleQuoteType("","",new HashSet<>(),billNoList,quoteBillDates,materialList,quoteBillType);
			    	}else{
			    		
			    		for(Entry<String, Set<Long>> entry:positionBills) {
				    		String pricePosition = entry.getKey();
							String pricePositionName = "";
				    		Set<Long> billids = entry.getValue();
				    		
				    	    // The position label is the entity's display name when the position is
				    	    // a known entity key, and the localized header label otherwise.
				    	    if (quoteType.getAllEntities().containsKey(pricePosition)) {
				                pricePositionName = quoteType.getAllEntities().get(pricePosition).getDisplayName().getLocaleValue();
				            } else {
				                pricePositionName = headPricePosition;
				            }
							DataSet minQuoteBillDataSet = this.queryBillInfo4SingleQuoteType(pricePosition,
									defaultPosition, billids, billNoList, quoteBillDates, materialList, quoteBillType);
				    		
				    		//非分录价格位置时，分录内码统一置为0以便关联
				    		if(!FetchPriceHelper.isEntryPosition(pricePosition) && Arrays.stream(minQuoteBillDataSet.getRowMeta().getFieldNames()).anyMatch(f -> f.equals(billKeys.get(1)))) {
				    			minQuoteBillDataSet=minQuoteBillDataSet.updateField(billKeys.get(1), "cast(0 as long)");
				    		} 
				    		// Every row of this position carries its label as a constant
				    		// pricepositionname column.
				    		minQuoteBillDataSet=minQuoteBillDataSet.addField(DataSetHelper.getDataSetValue(pricePositionName), "pricepositionname");
				    		
				    		if(quoteBillDataSet==null) {
				    			quoteBillDataSet=minQuoteBillDataSet;
				    		}else {
				    			// Union requires identical layouts; queryBillInfo4SingleQuoteType
				    			// always emits the same columns in the same order, and only that
				    			// keeps this union valid.
				    			quoteBillDataSet=quoteBillDataSet.union(minQuoteBillDataSet);
				    		}
						}
			    		
			    	}
				
				}catch(Exception e) {
					// Business exceptions show their own message and any other exception shows a
					// generic one. The text is put in the "alert" cache region for display, and
					// this type's logs are returned filtered down to no rows.
					if(e instanceof KDBizException) {
						AppCache.get("alert").put("alert", e.getMessage());
					} else {
						String infoMsg=String.format(ResManager.loadKDString("取价日志查询时发生异常，请查看后台日志。", "QuoteLogQueryPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
						AppCache.get("alert").put("alert", infoMsg);
					}
					quoteLogDataSet=quoteLogDataSet.filter("1!=1");
					return quoteLogDataSet;
				}
			    
			    
			    // The inner join keeps only those log rows that have a matching bill row at their
			    // recorded position.
			    if(quoteBillDataSet!=null) {
                    //将日志与单据关联，关联字段为null时会被排除，因此关联时将null视为0
			    JoinDataSet joinDataSet = quoteBillDataSet.join(quoteLogDataSet, JoinType.INNER);
			    JoinHint hint = new JoinHint();
                hint.setNullAsZero(true);
			    for(int i=0;i<billKeys.size();i++) {
			    	
			    	int index = i;
			    	// A key is joined only if the bill dataset has that column; the fixed selector
			    	// in getQuoteBillSelector always provides both.
			    	if(Arrays.stream(quoteBillDataSet.getRowMeta().getFieldNames()).anyMatch(name -> name.equals(billKeys.get(index)))) {
			    		 joinDataSet = joinDataSet.on(billKeys.get(i), logKeys.get(i)).hint(hint);   
			    	}
			    }
			  //  查询的字段：单据字段，日志字段
			    DataSet totalLogDataSet = joinDataSet.select(quoteBillDataSet.getRowMeta().getFieldNames(),
			    		QuoteLogViewConst.getQuotelogviewLogfields()).finish();
			    
			    // Exception logs are left-joined to the bills, so each one appears even when no
			    // bill matches; its bill columns are then null.
			    DataSet quoteExpLogDataSet=queryQuoteExpLog4SingleQuoteType(filterInfo,quoteStartTimes,quoteBillType);	      
				JoinDataSet joinExpDataSet = quoteExpLogDataSet.join(quoteBillDataSet, JoinType.LEFT);
			    for(int i=0;i<billKeys.size();i++) {
			    	int index = i;
			    	if(Arrays.stream(quoteBillDataSet.getRowMeta().getFieldNames()).anyMatch(name -> name.equals(billKeys.get(index)))) {
			    		joinExpDataSet=joinExpDataSet.on(logKeys.get(i), billKeys.get(i)).hint(hint);
			    	}
			    }
			  
				DataSet totalExpLogDataSet = joinExpDataSet
						.select(QuoteLogViewConst.getQuotelogviewLogfields(), quoteBillDataSet.getRowMeta().getFieldNames())
						.finish();
		
			    // Reselecting by totalLogDataSet's column names puts the exception rows in the
			    // same column order, so the union lines up.
			    totalExpLogDataSet=totalExpLogDataSet.select(totalLogDataSet.getRowMeta().getFieldNames());
			    
			    DataSet totalDataSet= totalLogDataSet.union(totalExpLogDataSet);
			    
			    // Every configured bill view field and then every log view field becomes a column,
			    // padded as "null as field" when absent, so all bill types share one layout before
			    // the cross-type union.
			    String[] existsFields=totalDataSet.getRowMeta().getFieldNames();
			    List<String> arrangeFields = new ArrayList<>(QuoteLogViewConst.getQuotelogviewBillfields().length+QuoteLogViewConst.getQuotelogviewBillfields().length);	
			    for(String field:QuoteLogViewConst.getQuotelogviewBillfields()) {
			    	if(Arrays.stream(existsFields).noneMatch(name -> name.equals(field))) {
			    		arrangeFields.add(new StringBuilder("null as ").append(field).toString());
			    	}else {
			    		arrangeFields.add(field);
			    	}	    	
			    }
			    for(String field:QuoteLogViewConst.getQuotelogviewLogfields()) {
			    	if(Arrays.stream(existsFields).noneMatch(name -> name.equals(field))) {
			    		arrangeFields.add(new StringBuilder("null as ").append(field).toString());
			    	}else {
			    		arrangeFields.add(field);
			    	}	    	
			    }
				totalDataSet = totalDataSet
						.select(arrangeFields.toArray(new String[arrangeFields.size()]));
				if (totaldataSet4AllBill == null) {
					totaldataSet4AllBill = totalDataSet;
				} else {
					totaldataSet4AllBill = totaldataSet4AllBill.union(totalDataSet);
				}
				}
		    }
		 
			// Sorts on the configured order keys that exist in the result, with quotestarttime
			// descending; for example, keys [quotebillno, quotestarttime] give
			// orderBy("quotebillno", "quotestarttime desc").
			if (totaldataSet4AllBill != null) {
				List<String> orderAgainFields = new ArrayList<>(orderFields.size());
				String[] totalAllFields = totaldataSet4AllBill.getRowMeta().getFieldNames();
				for (String orderField : orderFields) {
					if (Arrays.stream(totalAllFields).anyMatch(name -> name.equals(orderField))) {
						if ("quotestarttime".equals(orderField)) {
							orderAgainFields.add(new StringBuilder(orderField).append(" desc").toString());
						} else {
							orderAgainFields.add(orderField);
						}
					}
				}
				totaldataSet4AllBill = totaldataSet4AllBill
						.orderBy(orderAgainFields.toArray(new String[orderAgainFields.size()]));
			}
		 
			return totaldataSet4AllBill;
	 }

	 /**
	  * 查询某一个类型报价单的单据信息-------按照价格位置查询
	  * @param pricePosition
	  * @param defaultPosition
	  * @param quoteBillIds
	  * @param billNoList
	  * @param quoteBillDates
	  * @param materialList
	  * @param quoteBillType
	  * @return
	  */
	private DataSet queryBillInfo4SingleQuoteType(String pricePosition,String defaultPosition,Set<Long> quoteBillIds, List<String> billNoList, List<Date> quoteBillDates,
			List<Long> materialList,String quoteBillType) {
		
		// Filters quoteBillType by bill number, business date, material and the logged bill IDs.
		// Columns come in a fixed order: quotebillid, quotebillno, quotebillbizdate,
		// quotebillentryid, quotebillseq, unit, auxpty, materialnum, materialname. Entry positions
		// read the named entry, and other positions read header fields.
		MainEntityType headType=EntityMetadataCache.getDataEntityType(quoteBillType);
		Map<String, IDataEntityProperty> allfields=headType.getAllFields();
		
		// 单据编号字段
		String billNoField="";
		// 业务日期字段
		String dateField="";
		// The bill number field is billno if the entity has it, otherwise number, otherwise none,
		// in which case the number filter is skipped.
		if(headType.getAllFields().containsKey("billno")) {
			 billNoField="billno";
	        } else if(headType.getAllFields().containsKey("number")) {
	        	billNoField="number";
	        }
		
		//单据过滤条件
		List<QFilter> quoteBillfilters = new ArrayList<QFilter>();
		//单据编号过滤
		if(billNoList.size()>0 && StringUtils.isNotEmpty(billNoField)) {
		    QFilter billNoFilter = new QFilter(billNoField, "in", billNoList);
		    quoteBillfilters.add(billNoFilter);			
		}
		//单据日期范围
		dateField=QuoteLogHelper.getBizDateField(headType);
		// The list is non-empty only when a start date was given, and then index 0 is the start
		// bound and index 1 the end bound.
		if(StringUtils.isNotEmpty(dateField)&&quoteBillDates.size()>0 ) {
			QFilter quotebillDateStartFilter=new QFilter(dateField,">=",quoteBillDates.get(0));
			QFilter quotebillDateEndFilter=new QFilter(dateField,"<=",quoteBillDates.get(1));
			quoteBillfilters.add(quotebillDateStartFilter);
			quoteBillfilters.add(quotebillDateEndFilter);
		}
		//物料字段
		String materialProp=this.setMaterialFilter(pricePosition,allfields,quoteBillfilters,materialList);
		//单据ID过滤
		QFilter billIDFilter =new QFilter("id", "in", quoteBillIds);
		quoteBillfilters.add(billIDFilter);
		//----------------------------------------注意顺序，关联的时候需要处理----------------------------------------------------
		// 查询字段
		List<String> selectBillFields = getQuoteBillSelector(pricePosition,billNoField,dateField,allfields);
	
		//unit
		if(pricePosition.equals(defaultPosition) && FetchPriceHelper.isEntryPosition(pricePosition)) {
		    String unitField = new StringBuilder(pricePosition).append('.').append(this.getUnit(allfields)).append(" as ").append("unit").toString();
		    selectBillFields.add(unitField);
		} else {
			 String unitField = addExtraFieldSelector(pricePosition, allfields, "unit", pitta -> pitta instanceof UnitProp);
		      selectBillFields.add(unitField);
		}
		
		//auxpty
		if(pricePosition.equals(defaultPosition) && FetchPriceHelper.isEntryPosition(pricePosition)) {
			String auxptyField=new StringBuilder(pricePosition).append('.').append(this.getAuxpty(allfields)).append(" as ").append("auxpty").toString();
			selectBillFields.add(auxptyField);
		}else {
			String auxptyField = addExtraFieldSelector(pricePosition, allfields, "auxpty", pitta -> pitta instanceof FlexProp);
	      selectBillFields.add(auxptyField);	
		}

      // Number and name both select the same material field path under two aliases; with no
      // material field, both are null.
      if (StringUtils.isNotEmpty(materialProp)) {
            selectBillFields.add(new StringBuilder(materialProp).append(" as ").append("materialnum").toString());
            selectBillFields.add(new StringBuilder(materialProp).append(" as ").append("materialname").toString());
          } else {
            selectBillFields.add(new StringBuilder("null as ").append("materialnum").toString());
            selectBillFields.add(new StringBuilder("null as ").append("materialname").toString());
          }

      
	    	  String selectBillStr = String.join(",", selectBillFields);
	    	  
	    	 DataSet quoteBillDataSet=QueryServiceHelper.queryDataSet(this.getClass().getName(), quoteBillType, selectBillStr,
		            quoteBillfilters.toArray(new QFilter[quoteBillfilters.size()]), null);
	      
	      return quoteBillDataSet;
	}

	
	/**
	 * Builds the five leading columns shared by every position. Entry positions take the entry's
	 * id and seq; header positions use Long.MAX_VALUE as the entry ID and a null sequence, and
	 * query() later replaces that entry ID with 0.
	 */
	private List<String> getQuoteBillSelector(String pricePosition,String billNoField,String dateField,Map<String, IDataEntityProperty> allfields) {
		List<String> selectorSet = new ArrayList<>(32);
		selectorSet.add(new StringBuilder("id").append(" as ").append("quotebillid").toString());
		if(StringUtils.isNotEmpty(billNoField)) {
			selectorSet.add(new StringBuilder(billNoField).append(" as ").append("quotebillno").toString());
		}else {
			selectorSet.add(new StringBuilder("null as ").append("quotebillno").toString());
		}
		if(StringUtils.isNotEmpty(dateField)) {
			selectorSet.add(new StringBuilder(dateField).append(" as ").append("quotebillbizdate").toString());
		}else {
			selectorSet.add(new StringBuilder("null as ").append("quotebillbizdate").toString());
		}
		
        if(FetchPriceHelper.isEntryPosition(pricePosition)) {
        	selectorSet.add(new StringBuilder(pricePosition).append('.').append("id as ").append("quotebillentryid").toString());	
        	selectorSet.add(new StringBuilder(pricePosition).append('.').append("seq as ").append("quotebillseq").toString());
        }else {
        	selectorSet.add(new StringBuilder("9223372036854775807 as ").append("quotebillentryid").toString());	
        	selectorSet.add(new StringBuilder("null as ").append("quotebillseq").toString());
        }
		return selectorSet;
	}
	
	/**
	 * 取价日志实体
	 * @param filterInfo
	 * @param quoteStartTimes
	 * @param quoteBillType
	 * @return
	 */
	  private DataSet queryQuoteLog4SingleQuoteType(FilterInfo filterInfo,List<Date> quoteStartTimes,String quoteBillType) {
		    //日志过滤条件   
		    List<QFilter> logQFilters = new ArrayList<QFilter>();
		    //报价组织
		    QFilter quoteOrgFitler =new QFilter("quoteorg","=",filterInfo.getDynamicObject("quoteorgfield").getPkValue());
		    //报价单类型
		    logQFilters.add(quoteOrgFitler);
		    // Reads normal log rows for the filter's quote organization and this bill type; the
		    // organization comes straight from quoteorgfield's primary key.
		    QFilter quoteBillFitler=new QFilter("quotebill", "=", quoteBillType);
		    logQFilters.add(quoteBillFitler);
		    //日志类型：默认为正常日志
		    QFilter logTypeFilter=new QFilter("logtype", "=",LogTypeEnum.NORMAL.getValue());
			Long billID=filterInfo.getLong("quotebillidfield");
			Long billEntryID=filterInfo.getLong("quotebillentryidfield");
			//单据内码、分录内码都有值时，按日志唯一键过滤
			if(billID!=null && !Long.valueOf("0").equals(billID) && (billEntryID!=null&& !Long.valueOf("0").equals(billEntryID))) {
				String logKey=QuoteLogHelper.generateUniqueKey(billID, billEntryID);		
				QFilter uniqueKeyFilter=new QFilter("logkey", "=",logKey);
				logQFilters.add(uniqueKeyFilter);	
			}
		    //计算策略过滤，未指定时只取计算策略为空的日志
     	if (filterInfo.getDynamicObject("calstrategyfield") != null) {
      		// The calculation factor filter, on quoteschemegroup, is applied only when a strategy
      		// has been chosen as well.
      		Long calStrategyID = filterInfo.getDynamicObject("calstrategyfield").getLong("id");
      		QFilter calcStrategyFilter = new QFilter("calstrategy", "=", calStrategyID);
      		logQFilters.add(calcStrategyFilter);
		    if(filterInfo.getDynamicObject("calfactorfield")!=null) {
		        Long calFactorID = filterInfo.getDynamicObject("calfactorfield").getLong("id");
	      		QFilter calcFactorFilter = new QFilter("quoteschemegroup", "=", calFactorID);
	      		logQFilters.add(calcFactorFilter);
		    }
       } else {
       	// A value of 0 selects logs written without a calculation strategy.
       	QFilter calcStrategy_IsNull_Filter = new QFilter("calstrategy", "=", 0l);
          logQFilters.add(calcStrategy_IsNull_Filter);
       }
      	logQFilters.add(logTypeFilter);
      	// query() always passes two slots, so both get calls are within range even when the values
      	// are null.
      	if(quoteStartTimes.size()>0) {
      		if(quoteStartTimes.get(0)!=null) {
      			QFilter quoteStartTimeFilter_start = new QFilter("quotestarttime", ">=", quoteStartTimes.get(0)); 
      			logQFilters.add(quoteStartTimeFilter_start);
      		}
      		if(quoteStartTimes.get(1)!=null) {
                  QFilter quoteStartTimeFilter_end = new QFilter("quotestarttime", "<=", quoteStartTimes.get(1)); 
                  logQFilters.add(quoteStartTimeFilter_end);    			
      		}
      	}

      	// The columns come from QuoteLogConst, the same list the exception query uses, so both log
      	// datasets share one layout.
      	DataSet quoteLogDataSet=QueryServiceHelper.queryDataSet(this.getClass().getName(), "plat_quotelog", getQuoteLogSelector(), logQFilters.toArray(new QFilter[logQFilters.size()])
              , null);	
		    return quoteLogDataSet;
	  }
	  
	  /**
	   * 取价异常日志
	   * @param filterInfo
	   * @param quoteStartTimes
	   * @param quoteBillType
	   * @return
	   */
	  private DataSet queryQuoteExpLog4SingleQuoteType(FilterInfo filterInfo,List<Date> quoteStartTimes,String quoteBillType) {
		  
		    //日志过滤条件   
		    List<QFilter> logQFilters = new ArrayList<QFilter>();
		    //报价组织
		    QFilter quoteOrgFitler =new QFilter("quoteorg","=",filterInfo.getDynamicObject("quoteorgfield").getPkValue());
		    //报价单类型
		    logQFilters.add(quoteOrgFitler);
		    // Differs from the normal log query only in log type and in having no log key or
		    // calculation strategy filters, so exception rows for any strategy are returned.
		    QFilter quoteBillFitler=new QFilter("quotebill", "=", quoteBillType);
		    logQFilters.add(quoteBillFitler);
		    //异常日志类型
		    QFilter logTypeFilter=new QFilter("logtype", "=",LogTypeEnum.EXCEPTION.getValue());
		    logQFilters.add(logTypeFilter);
      	if(quoteStartTimes.size()>0) {
      		if(quoteStartTimes.get(0)!=null) {
      			QFilter quoteStartTimeFilter_start = new QFilter("quotestarttime", ">=", quoteStartTimes.get(0)); 
      			logQFilters.add(quoteStartTimeFilter_start);
      		}
      		if(quoteStartTimes.get(1)!=null) {
                  QFilter quoteStartTimeFilter_end = new QFilter("quotestarttime", "<=", quoteStartTimes.get(1)); 
                  logQFilters.add(quoteStartTimeFilter_end);    			
          	}
      	}
      	
      	DataSet quoteLogDataSet=QueryServiceHelper.queryDataSet(this.getClass().getName(), "plat_quotelog", getQuoteLogSelector(), logQFilters.toArray(new QFilter[logQFilters.size()])
              , null);	
		    return quoteLogDataSet;
		}
	  
	/**
	 * 字段
	 */
	 private String getQuoteLogSelector() {
	      // Joins the configured log field names into one comma-separated selector string.
	      return String.join(",", QuoteLogConst.getQUOTELOGFIELDS());
	    }
	 
	 
	 //根据价格位置设置物料的过滤条件
	 private String setMaterialFilter(String pricePositon,Map<String, IDataEntityProperty> allfields,List<QFilter> quoteBillfilters,List<Long> materialList) {
		//物料
	    Set<Entry<String, IDataEntityProperty>> entrySet=allfields.entrySet();
	    // Returns on the first material field owned by the position: a field of that entry for an
	    // entry position, and a header field otherwise. When several qualify, map iteration order
	    // decides which one is used.
	    for(Entry<String, IDataEntityProperty> valueEntry:entrySet) {
	    	IDataEntityProperty property=valueEntry.getValue();
	    	//除了物料以为，还可能是基础资料----类型为：bd_material或者bd_materialwithattr、bd_materialunset等等
	    	if((FetchPriceHelper.isEntryPosition(pricePositon) && pricePositon.equals(property.getParent().getName()))||
	    			(!FetchPriceHelper.isEntryPosition(pricePositon) && !(property.getParent() instanceof EntryType))) {  
	    		if(property instanceof MaterielProp) {
	    			StringBuilder materialProp=new StringBuilder();
	        		if(FetchPriceHelper.isEntryPosition(pricePositon)) {
		    			materialProp.append(pricePositon);
		    			materialProp.append('.');			
		    		}
	    			materialProp.append(property.getName());
	    			// A field whose base entity is bd_material is compared directly with the
	    			// master IDs, and one pointing at any other entity is compared through its
	    			// masterid sub-field. Example: entry e with field m gives e.m or e.m.masterid.
	    			String baseEntityId=((MaterielProp)property).getBaseEntityId();
	    			if("bd_material".equals(baseEntityId)) {
    					if (materialList.size() > 0) {
    						QFilter materialFilter = new QFilter(materialProp.toString(), "in", materialList);
    				        quoteBillfilters.add(materialFilter);
    					}
    					return materialProp.toString();
    				}else {
    					materialProp.append('.').append("masterid");
    					if (materialList.size() > 0) {
    						QFilter materialFilter = new QFilter(materialProp.toString(), "in", materialList);
    				        quoteBillfilters.add(materialFilter);
    					}
    					return materialProp.toString();
    				} 	
	    		}else if(property instanceof BasedataProp) {
	    			StringBuilder materialProp=new StringBuilder();
	        		if(FetchPriceHelper.isEntryPosition(pricePositon)) {
		    			materialProp.append(pricePositon);
		    			materialProp.append('.');			
		    		}
	    			materialProp.append(property.getName());
	    			String baseEntityId=((BasedataProp)property).getBaseEntityId();
	    			if("bd_material".equals(baseEntityId)) {
    					if (materialList.size() > 0) {
    						QFilter materialFilter = new QFilter(materialProp.toString(), "in", materialList);
    				        quoteBillfilters.add(materialFilter);
    					}
    					return materialProp.toString();
    				}else if(baseEntityId.startsWith("bd_material")) {
    					materialProp.append('.').append("masterid");
    					if (materialList.size() > 0) {
    						QFilter materialFilter = new QFilter(materialProp.toString(), "in", materialList);
    				        quoteBillfilters.add(materialFilter);
    					}
    					return materialProp.toString();
    				} 	
	    		}
	    	}		    	
	    }
		// No filter is added in this case, so the material condition from the report filter has no
		// effect for such positions.
		return "";
	 }
	
	
	 /**
	   * Get the unit field name from the known candidates.
	   * 
	   * @param allFields all fields.
	   * @return unit field name.
	 */
	  protected String getUnit(Map<String, IDataEntityProperty> allFields) {
	    // Checks candidate names against the fields of the whole entity, not one entry, and falls
	    // back to unit when none exists; the caller adds the entry prefix.
	    if (allFields.containsKey("unit")) {
	      return "unit";
	    }
	    if (allFields.containsKey("e_measureunit")) {
	      return "e_measureunit";
	    }
	    if (allFields.containsKey("measureunit")) {
	      return "measureunit";
	    }
	    return "unit";
	  }
	  
	 /**
	   * Get the auxiliary property field name from the known candidates.
	   * 
	   * @param allFields all fields.
	   * @return auxiliary property field name.
	   */
	  protected String getAuxpty(Map<String, IDataEntityProperty> allFields) {
		// Same candidate lookup as getUnit, in the order auxpty, e_assistantattr, auxptyid, with
		// auxpty as the fallback.
		if (allFields.containsKey("auxpty")) {
		  return "auxpty";
		} 
		if (allFields.containsKey("e_assistantattr")) {
		  return "e_assistantattr";
		}
		if(allFields.containsKey("auxptyid")) {
			return "auxptyid";
		}
		return "auxpty";
	  }
	  
	  
	  /**
	   * 按价格位置查找满足条件的字段：价格位置是分录时取该分录下的字段，否则取单据头字段；找不到时返回null字段
	   * @param pricePostion
	   * @param allfields
	   * @param alias
	   * @param matchCase
	   * @return
	   */
	  private String addExtraFieldSelector(String pricePostion, Map<String, IDataEntityProperty> allfields, String alias,Function<IDataEntityProperty, Boolean> matchCase) {
		    // Returns the first matching property in allfields iteration order: "entry.field as
		    // alias" for an entry position, and the bare field name for a header position.
		    for (Entry<String, IDataEntityProperty> entry : allfields.entrySet()) {
		      IDataEntityProperty v = entry.getValue();
		      if (matchCase.apply(v).booleanValue()) {
		    	  IDataEntityType unitParent = v.getParent();
		        if (FetchPriceHelper.isEntryPosition(pricePostion)) {
		          if (pricePostion.equals(unitParent.getName())) {
		            String field = new StringBuilder(unitParent.getName()).append('.').append(v.getName()).toString();
		            return new StringBuilder(field).append(" as ").append(alias).toString();
		          }
		        } else {
		          if (!(unitParent instanceof EntryType)) {
		            String field = v.getName();
		            return new StringBuilder(field).append(" as ").append(alias).toString();
		          }
		        }
		      }
		    }
		    // The null column keeps the alias present, so every position yields the same column
		    // layout for the union in query().
		    return new StringBuilder("null as ").append(alias).toString();
		  }
	  
	  /**
	   * The default isMatch returns null; an implementation has to override it to supply a result.
	   */
	  public static interface IMatchTypePlugin<T, R>
	  {
	    default R isMatch(T v){
	    	return null;
	    }
	  }

}
