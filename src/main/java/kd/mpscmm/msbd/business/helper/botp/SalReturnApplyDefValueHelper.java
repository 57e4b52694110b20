/*
 * Fills in default values on bills of the sm_returnapply form and can also recompute their
 * amounts. The static entry point creates a new helper for each call, so the caches in its fields
 * (default stock org, settlement org, owner, inspection org, loaded objects) last for one batch
 * only. For each bill the header defaults come first: business type, settlement type,
 * customer-derived fields, operator and group, department and settlement org. Next, each billentry
 * row gets its material master, tax rate, inspection org, stock and settlement org, owner and
 * quantities. Last, if requested, currency and exchange-rate data are filled and row and header
 * amounts are recomputed. Most lookups go through platform service helpers and the entity cache.
 */
package kd.mpscmm.msbd.business.helper.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class SalReturnApplyDefValueHelper {
	
	 private static final Log log = LogFactory.getLog(SalReturnApplyDefValueHelper.class);
	 private static final String SM_BILLTYPEPARAMETER = "sm_billtypeparam";
	 private static final String APPID = "/JJVQ13HQZAJ";	
	 /**
	  * Default stock org found for a bill's main org, keyed by that org's id; filled by
	  * processBotpOrg and reused for later rows and bills in the same batch.
	  */
	 private Map<Long, DynamicObject> stockOrgMap; 
	 /**
	  * Default settlement org keyed by the main org id; getSettleOrg fills it, and both the header
	  * and the entry settlement-org defaults read it.
	  */
	 private Map<Long, DynamicObject> settleOrgMap;
	 /**
	  * Default owner org keyed by the entry's stock org id, not the main org, because
	  * getOwnerDefaultValue searches relations starting from the stock org.
	  */
	 private Map<Long, DynamicObject> ownerMap;
	 /**
	  * Default inspection org keyed by the entry's stock org id, filled by setDefInspectOrg.
	  */
	 private Map<Long, DynamicObject> inspectOrgMap;
	 /**
	  * Objects loaded through loadSingleFromCache, keyed as entity name, underscore, primary key;
	  * for example "bos_org_100".
	  */
	 private Map<String, DynamicObject> cacheDymMap;
	 /**
	  * Private, so the only way in is the static entry point, which gives each batch its own empty
	  * caches.
	  */
	 private SalReturnApplyDefValueHelper() {
		 stockOrgMap = new HashMap<>(10);
		 settleOrgMap = new HashMap<>(10);
		 ownerMap = new HashMap<>(10);
		 inspectOrgMap = new HashMap<>(10);
		 cacheDymMap = new HashMap<>(10);
	 }
	
	/**
	 * Fills defaults on the given bills in place and returns the same list. isProcessOtherCustome
	 * also fills paying, settle and receiving customer data; isCaculateAmount also fills currency
	 * and exchange rate and recomputes amounts.
	 */
	public static List<DynamicObject> batchSetSalReturnApplyDefValue(List<DynamicObject> bills,
			Boolean isProcessOtherCustome, Boolean isCaculateAmount) {
		// Null or empty input is returned as is, and no helper is created.
		if (bills == null || bills.isEmpty()) {
			return bills;
		}

		SalReturnApplyDefValueHelper helper = new SalReturnApplyDefValueHelper();
		return helper.batchSetDefValue(bills, isProcessOtherCustome, isCaculateAmount);
	}
	
	private List<DynamicObject> batchSetDefValue(List<DynamicObject> bills, Boolean isProcessOtherCustome,
			Boolean isCaculateAmount) {
		// Null bills, and bills with no billtype or org, are skipped entirely: they get no
		// defaults and no amount calculation.
		for (DynamicObject bill : bills) {
            if(bill == null ) {
                continue;
            }
            
            DynamicObject billType = bill.getDynamicObject("billtype");
            if(billType == null) {
                continue;
            }
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null) {
            	continue;
            }
            
            //####### 设置业务类型的默认值
			DynamicObject bizType = bill.getDynamicObject("biztype");
			if (null == bizType) {
				// The default business type comes from the sm_billtypeparam parameter stored for
				// this bill type. It is resolved before the rows because setLineTypeDefaultValue
				// and processBotpOrg read it.
				bizType = getDefaultBizTypeObject("sm_returnapply", (Long) billType.getPkValue(), SM_BILLTYPEPARAMETER);
				bill.set("biztype", bizType);
			}
			//#######单独设置客户的默认值，设置联系人，地址，结算货币等值
			setDefaultCustomerValue(bill, "customer");
			processCustomer(bill, isProcessOtherCustome);
			// May set the operator, and setDefaultDept reads it, which is why the department step
			// comes after this call.
			setDefaultOperatorGroup(bill);
			//#######设置部门默认值，必须在设置业务员后执行
			setDefaultDept(bill);
            // Runs after the customer and operator steps but needs only the bill's org.
            setDefaultSettleOrg(bill);
			
			//###### 设置分录信息的字段默认值
			DynamicObjectCollection entrycols =  bill.getDynamicObjectCollection("billentry");
			// Row defaults run only when the bill has entries. Line types are applied to all rows
			// at once before the per-row loop.
			if(entrycols.size() > 0) {
				//####### 判断业务类型的分录信息的行类型 字段设置默认值
				setLineTypeDefaultValue(entrycols, bizType);
				for (int i = 0; i < entrycols.size(); i++) {
					DynamicObject entry = (DynamicObject)entrycols.get(i);
					if(entry == null) {
						continue;
					}
					//###### 处理物料的主商品信息
					DynamicObject material = entry.getDynamicObject("material");
					if(material != null) {
						DynamicObject masterMaterial = entry.getDynamicObject("materialmasterid");
	        			// materialmasterid is taken from the material's masterid only when the row
	        			// does not already carry one.
	        			if(masterMaterial == null && material != null) {
	        				masterMaterial = material.getDynamicObject("masterid");
	        				if(masterMaterial != null) {
	        					entry.set("materialmasterid", masterMaterial);
	        				}
	        			}
	        			
	        			// Product line is copied from the material master only when the row has
	        			// none.
	        			if(entry.get("productline") == null && material.getDynamicObject("masterid") != null) {
	        				entry.set("productline",((DynamicObject)material.getDynamicObject("masterid").getDynamicObject("productline")));
	        			}
					}
					BigDecimal taxrate = entry.getBigDecimal("taxrate");
					DynamicObject taxrateid = entry.getDynamicObject("taxrateid");
        			//######税率为空或为零时，取税率档案中的税率值
        			if(taxrateid != null && (taxrate == null || taxrate.compareTo(BigDecimal.ZERO) == 0)) {
        				// A null or zero tax rate is replaced by the rate on the row's taxrateid
        				// record; for example, a rate of 0 with a taxrateid of 13 becomes 13. A
        				// row without taxrateid keeps its value.
        				entry.set("taxrate", taxrateid.getBigDecimal("taxrate"));
        			}
				    // Runs before processBotpOrg, so it sees only a stock org (entryinvorg) that
				    // the row already held when this pass began.
				    setDefInspectOrg(entry);
					//####### 处理库存组织、结算组织、货主等BOTP字段
					DynamicObject customer = bill.getDynamicObject("customer");
					processBotpOrg(org, bizType, customer, entry);
					//#######业务数量与基本数量问题的处理
					if(entry.getBigDecimal("baseqty") == null 
						|| entry.getBigDecimal("auxqty") == null 
						|| BigDecimal.ZERO.compareTo(entry.getBigDecimal("baseqty"))  == 0
						|| BigDecimal.ZERO.compareTo(entry.getBigDecimal("auxqty"))  == 0) {
						this.calcBaseQtyAndAuxQty(bill, i);
					}
					
					if(StringUtils.isEmpty(entry.getString("discounttype"))) {
        				// The literal "NULL" is a marker value that getAmount treats the same as
        				// having no discount.
        				entry.set("discounttype", "NULL");
        			}
					
				}
			}
			
            //######只处理金额：ERP内部流转，设置金额
			if(isCaculateAmount) {
				// Runs after all rows are filled, because the amount calculation reads the
				// quantities, tax rates and discount type set above.
				this.processAmount4BotpConvert(bill);
			}
			
		}
		return bills;
	}
	
	/**
	 * Sets the header settlement org only when it is empty. The value comes from the per-org cache
	 * in getSettleOrg and may be null when the org has no such relation.
	 */
	private void setDefaultSettleOrg(DynamicObject bill) {
		DynamicObject settleorg = bill.getDynamicObject("settleorg");
    	if(settleorg == null) {
    		//获取结算组织默认值
    		settleorg = getSettleOrg(bill.getDynamicObject("org"));
    		bill.set("settleorg", settleorg);
    	}
	}
	
	
	/**
	 * Fills the row's inspection org from its stock org when the row has a stock org but no
	 * inspection org. It first looks in the per-stock-org cache, then takes the default org from
	 * the stock org's relations, and last falls back to the stock org itself.
	 */
	private void setDefInspectOrg(DynamicObject entry) {
		DynamicObject inspectorg = entry.getDynamicObject("inspectorg");
		DynamicObject stockOrg = entry.getDynamicObject("entryinvorg");
		if(inspectorg == null && stockOrg != null) {
			long stockOrgID = (Long) stockOrg.getPkValue();
			inspectorg = inspectOrgMap.get(stockOrgID);
			if(inspectorg == null) {
				Map<String, Object> orgRelationMap = getOrgRelationMap(stockOrgID, "", "06", "toorg");
				if(orgRelationMap != null) {
					List<Map<String, Object>> detailList = (List<Map<String, Object>>) orgRelationMap.get("data");
					if(detailList != null) {
						// The loop does not stop at the first match, so if several relation rows
						// are flagged isDefault, the last one wins.
						for (Map<String, Object> detailMap : detailList) {
						    Boolean isDefault = (Boolean) detailMap.get("isDefault");
						    if (isDefault) {
						    	inspectorg = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache((Long) detailMap.get("orgId"), "bos_org");
						    }
						}
					}
					
				}
				//启用了质检功能，则质检库存组织默认为本组织
				if(inspectorg == null ) {
					// When no default relation exists, the stock org becomes its own inspection
					// org, but only if it has org function "06"; otherwise the result stays null.
					if(OrgUnitServiceHelper.checkOrgFunction(stockOrgID, "06")) {
						inspectorg = stockOrg;
					}
				}
				inspectOrgMap.put(stockOrgID, inspectorg);
			}
			entry.set("inspectorg", inspectorg);
		}
	}
	
	/**
	 * Loads one object by primary key and entity name and remembers it for the batch. Returns null
	 * without a lookup when either argument is null or empty according to isNull. Repeated loads
	 * of the same key, such as a customer read for several rows, hit the map.
	 */
	private DynamicObject loadSingleFromCache(Object pkId, String entityNo) {
		if(isNull(entityNo) || isNull(pkId)) {
			return null;
		}
		if(cacheDymMap ==null) {
			cacheDymMap = new HashMap<>(8);
		}
		String key = entityNo.concat("_").concat(pkId.toString());
		DynamicObject dymObj = cacheDymMap.get(key);
		if(dymObj == null) {
			DynamicObject dym = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNo);
			cacheDymMap.put(key,dym);
			return dym;
		}else {
			return dymObj;
		}
	} 
	
	
	/**
	 * Fills customer-derived header fields, each only while it is still empty: address, settlement
	 * currency, contact, and with the flag also paying, settle and receiving customer with their
	 * contact and address. Returns at once when the bill has no customer.
	 */
	private void processCustomer(DynamicObject obj, Boolean isProcessOtherCustome) {
		String address = obj.getString("address");
        DynamicObject customer = obj.getDynamicObject("customer");
        if(customer == null ) {
            return;
        }
        //设置客户的地址默认值
        if(StringUtils.isEmpty(address)) {
             // getAddress returns an empty string when the customer has no valid address, so the
             // field may stay empty.
             obj.set("address", getAddress(customer));
        }
        
        DynamicObject customerSettleCurrency = customer.getDynamicObject("settlementcyid");
        Object settlecurrency = obj.get("settlecurrency");
        if(settlecurrency == null && customerSettleCurrency != null) {
        	// The settlement currency is copied from the customer's settlementcyid only when the
        	// bill has none and the customer defines one.
        	obj.set("settlecurrency", customerSettleCurrency);
        }
       
          //设置客户的联系人默认值，
        DynamicObject linkman = obj.getDynamicObject("linkman");
        if(linkman == null) {
           // getLinkman returns only an id, so the full contact record is loaded from
           // bd_customerlinkman before it is set.
           Long linkmanpk = this.getLinkman(customer) ;
           if(linkmanpk != null) {
        	   DynamicObject lmDy = this.loadSingleFromCache(linkmanpk, "bd_customerlinkman");
               obj.set("linkman", lmDy);
           }
        }
        
        //设置付款客户、结算客户、收货客户、收货联系人、收货地址默认值
        if(isProcessOtherCustome) {
        	//处理付款客户
        	if(obj.get("payingcustomer") == null) {
        		// Each of these is filled from the matching reference field on the customer and
        		// may be set to null when the customer has no such field value.
        		obj.set("payingcustomer", getCustomerValueOriginal(customer, "paymentcustomerid"));
        	}
        	//处理结算客户
        	if(obj.get("settlecustomer") == null) {
        		obj.set("settlecustomer", getCustomerValueOriginal(customer, "invoicecustomerid"));
        	}
        	
		    DynamicObject recCustomer = obj.getDynamicObject("reccustomer");
		
			if (customer != null && recCustomer == null) {
					DynamicObject recLinkman = null;
					String recAddress = null;
					// Branch taken when the customer names a different delivery customer. That
					// customer is loaded again as a full bd_customer before its contacts and
					// address are read.
					if(customer.getDynamicObject("delivercustomerid") != null && customer.getLong("id") != customer.getDynamicObject("delivercustomerid").getLong("id")) {
						recCustomer = getCustomerValueOriginal(customer, "delivercustomerid");
						if(recCustomer != null) {
							Long linkmanpk = null;
							recCustomer = this.loadSingleFromCache(recCustomer.getPkValue(), "bd_customer");
							linkmanpk = this.getLinkman(recCustomer)	;
							if(linkmanpk != null) {
								recLinkman = this.loadSingleFromCache(linkmanpk, "bd_customerlinkman");
							}
				        	recAddress = (String) this.getAddress(recCustomer);
				        	
						}
					}else {
						//就直接取收货客户的联系人
						recCustomer = getCustomerValueOriginal(customer, "delivercustomerid");
						if(recCustomer != null) {
							Long linkmanpk = null;
							linkmanpk = this.getLinkman(recCustomer);
							if(linkmanpk != null) {
								recLinkman = this.loadSingleFromCache(linkmanpk, "bd_customerlinkman");
							}
				        	
				        	recAddress = (String) this.getAddress(recCustomer);
				        	
						}
					}
					// Each receiving field is set only if still empty. If there is no delivery
					// customer, recCustomer, recLinkman and recAddress are null, and null is
					// written into those empty fields.
					if(obj.get("reccustomer") == null) {
					    obj.set("reccustomer", recCustomer);
					}
					if(obj.get("reclinkman") == null) {
						obj.set("reclinkman", recLinkman);
					}
					if(StringUtils.isEmpty(obj.getString("receiveaddress"))) {
					    obj.set("receiveaddress", recAddress);
					}
			}
         
         
        }
	}
	
	/**
	 * Returns the object held in the named reference field of the customer, or null when the
	 * customer or the field is empty.
	 */
	private DynamicObject getCustomerValueOriginal(DynamicObject customer, String otherCustomer) {
		if(customer == null) {
			return null;
		}
		DynamicObject dynamicObject = customer.getDynamicObject(otherCustomer);
		if(dynamicObject != null) {
			return dynamicObject;
		}else {
			return null;
		}
	}
	
	/**
	 * Applies one line type to every row whose linetype is empty. It is taken from the default row
	 * of the business type's linetypeentry and kept only if that line type is enabled. Without a
	 * business type or an enabled default, nothing changes.
	 */
	private void setLineTypeDefaultValue(DynamicObjectCollection entrycols, DynamicObject bizType ) {
		
		if(bizType == null) {
			return ;
		}
		
		Long lineTypeID = getDefaultLineType((Long) bizType.getPkValue());
		if(lineTypeID == null) {
			return ;
		}
		
		DynamicObject lineType = this.loadSingleFromCache(lineTypeID, "bd_linetype");
		if(lineType != null) {
			entrycols.forEach(entry -> {
				if(entry.get("linetype") == null) {
					entry.set("linetype", lineType);
				}				
			});
		}
	}
	
	/**
	 * Fills operator and operator group. Without an operator, it looks for an operator record of
	 * the current user in the org's operator groups of type "XSZ" and sets it, plus its group when
	 * the group is empty. With an operator but no group, it loads the group the operator belongs
	 * to.
	 */
	private void setDefaultOperatorGroup(DynamicObject bill) {
		DynamicObject org =  bill.getDynamicObject("org");
		DynamicObject operator = bill.getDynamicObject("operator");
		DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
		long userId = UserServiceHelper.getCurrentUserId();
		// A current user id of 0 stops the method before anything is set.
		if (0 == userId) {
			return ;
		}
		if(operator == null) {
			// org is known to be non-null here because batchSetDefValue skips bills without an
			// org.
			Map<String, DynamicObject> operatorAndGroup = getDefaultOperatorAndGroupByOrg((Long) org.getPkValue(), Long.valueOf(userId), "XSZ");
			// An empty result means no matching group or operator, so the operator and group stay
			// empty.
			if(!operatorAndGroup.isEmpty()) {
				bill.set("operator", (DynamicObject)operatorAndGroup.get("operator"));
				if(operatorGroup == null) {
					bill.set("operatorgroup", (DynamicObject)operatorAndGroup.get("operatorgroup"));
				}
			}
		}else {
			if(operatorGroup == null) {
				// The group is loaded by the operator's operatorgrpid value and set even when the
				// load returns null.
				operatorGroup = this.loadSingleFromCache(operator.get("operatorgrpid"), "bd_operatorgroup");
				bill.set("operatorgroup", operatorGroup);
			}
		}
	}
	
	/**
	 * Sets the department to the main org of the operator's user, only when the department is
	 * empty and an operator exists. A user with no main org leaves a null id, so
	 * loadSingleFromCache returns null.
	 */
	private void setDefaultDept(DynamicObject bill) {
		DynamicObject dept = bill.getDynamicObject("dept");
		DynamicObject operator = bill.getDynamicObject("operator");
		if(dept == null && operator != null) {
			DynamicObject user = operator.getDynamicObject("operatorid");
			if(user != null) {
				Long deptID = UserServiceHelper.getUserMainOrgId((Long) user.getPkValue());
				dept = this.loadSingleFromCache(deptID, "bos_org");
				bill.set("dept", dept);
			}
		}
	}
	
	/**
	 * Treats null, an empty String, StringBuffer, collection, array or map as empty; any other
	 * value, including 0L, counts as present.
	 */
	private boolean isNull(Object o) {
        if (o == null)
            return true;
        
        if (o instanceof String
                && ((String) o).length() == 0)
            return true;
        else if (o instanceof StringBuffer
                && ((StringBuffer) o).length() == 0)
            return true;
        else if (o instanceof List
                && ((List<?>) o).isEmpty())
            return true;
        else if (o instanceof Collection
                && ((Collection<?>) o).isEmpty())
            return true;
        else if (o instanceof Object[]
                && ((Object[]) o).length == 0)
            return true;
        else if (o instanceof Map
                && ((Map<?, ?>) o).size() == 0)
            return true;
        return false ;
    }
	
	/**
	 * Finds the default business type for a bill type. It reads the entryentity collection of the
	 * bill type parameter, keeps the rows flagged isdefault, then keeps only the business types
	 * that are enabled in bd_biztype. Returns null when any argument is empty or nothing enabled
	 * remains.
	 */
	private DynamicObject getDefaultBizTypeObject(String formId, Long billTypeId, String paramFormId) {

        if (isNull(formId) ||
                isNull(billTypeId) ||
                isNull(paramFormId))
            return null;

        Object bizTypes = getBillTypeParameter(formId, billTypeId, paramFormId, "entryentity");
        List<DynamicObject> bizTypeList = new ArrayList<>();
        if (!isNull(bizTypes) && bizTypes instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) bizTypes).stream().forEach(dym -> {
                if (dym.getBoolean("isdefault"))
                    bizTypeList.add(dym.getDynamicObject("biztypenumber"));

            });
        }

        List<DynamicObject> enableList = getEnableBaseDataObjects("bd_biztype", bizTypeList);
        // With more than one enabled default, the one returned is the first value of the map from
        // loadFromCache, so its order decides.
        return enableList.size() > 0 ? enableList.get(0) : null;
    }
	
	/**
	 * Loads every listed object again in one cached query limited to enable = "1", returning the
	 * values as a list. It returns an empty list when the query gives null.
	 */
	private List<DynamicObject> getEnableBaseDataObjects(String entityNo, List<DynamicObject> dyms) {
        // 获取所有基础资料的主键
        List<Long> pks = dyms.stream().map(dym -> (Long) dym.getPkValue()).collect(Collectors.toList());

        // 启用状态过滤
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter pkFilter = new QFilter("id", "in", pks);
        List<DynamicObject> baseDatas = new ArrayList<>(16);
        Map<Object, DynamicObject> enableBaseDatas = BusinessDataServiceHelper.loadFromCache(entityNo, new QFilter[] {enableFilter, pkFilter});
        if (enableBaseDatas == null)
            return baseDatas;

        enableBaseDatas.values().forEach(value -> baseDatas.add(value));
        return baseDatas;
    }
	
	
	/**
	 * Returns the id of the first linetypeentry row flagged isdefault on the business type, but
	 * only if that line type is enabled; otherwise it returns null.
	 */
	private Long getDefaultLineType(Long bizTypeId) {
        if (isNull(bizTypeId)) {
            return null;
        }

        Long lineTypeId = null;
        DynamicObject bizType = this.loadSingleFromCache(bizTypeId, "bd_biztype");
        if (!isNull(bizType) && !isNull(bizType.getDynamicObjectCollection("linetypeentry"))) {
            Optional<DynamicObject> optionalLineType =  bizType.getDynamicObjectCollection("linetypeentry").stream()
                    .filter(dym -> dym.getBoolean("isdefault")).findFirst();
            if (optionalLineType.isPresent()) {
                // The "linetypeid.id" path reads the id of the referenced line type from the entry
                // row.
                lineTypeId = optionalLineType.get().getLong("linetypeid.id");
                //判断是否禁用
                List<Long> linetype = getEnableBaseDataIds("bd_linetype", Collections.singletonList(lineTypeId));
                lineTypeId = linetype.size() > 0 ? linetype.get(0) : null;
            }
        }
        return lineTypeId;
    }
	
	/**
	 * Same enabled-only query as getEnableBaseDataObjects but returns the matching primary keys. A
	 * pk that is missing or disabled is simply absent from the list.
	 */
	private List<Long> getEnableBaseDataIds(String entityNo, List<Long> pks) {
        // 启用状态过滤
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 主键过滤
        QFilter pkFilter = new QFilter("id", "in", pks);

        List<Long> baseIDs = new ArrayList<>(16);
        Map<Object, DynamicObject> enableBaseDatas = BusinessDataServiceHelper.loadFromCache(entityNo, new QFilter[] {enableFilter, pkFilter});
        if (enableBaseDatas == null)
            return baseIDs;

        enableBaseDatas.keySet().forEach(id -> baseIDs.add((Long) id));
        return baseIDs;
    }
	
	/**
	 * billTypeId is a primitive long, so its isNull check never fails; only the string arguments
	 * can stop the lookup. Returns the named property of the parameter object, or null when there
	 * is no parameter.
	 */
	private Object getBillTypeParameter(String formId, long billTypeId, String paramFormId, String propertyName) {
		if (isNull(formId) ||
                isNull(billTypeId) ||
                isNull(paramFormId) ||
                isNull(propertyName))
            return null;
		
		DynamicObject billTypeParam = (DynamicObject)SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId);
        if (!isNull(billTypeParam))
            return billTypeParam.get(propertyName);

        return null;
	}
	
	
	/**
	 * Sets settletype for the given role field (here "customer") when the bill's entity has both
	 * fields and settletype is empty. The role's own settlementtypeid wins; otherwise the enabled
	 * default settlement type is used.
	 */
	private void setDefaultCustomerValue(DynamicObject bill, String roleType) {
		if(bill == null) {
			return;
		}
		
		IDataEntityType dataEntityType = bill.getDataEntityType();
		boolean existSettletype = isExistField(dataEntityType, "settletype");
		boolean existCusSup = isExistField(dataEntityType, roleType);
		if (existSettletype && existCusSup && bill.getDynamicObject("settletype") == null) {
			DynamicObject role = bill.getDynamicObject(roleType);	
			QFilter isdefault = new QFilter("isdefault", "=",Boolean.TRUE);
			QFilter isenable = new QFilter("enable", "=", "1");
			QFilter filter = isdefault.and(isenable);
			// The default settlement type is loaded for every qualifying bill, even when the role
			// then provides its own.
			DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype",new QFilter[]{filter});
			if(role != null) {
				DynamicObject settlementtypeid = role.getDynamicObject("settlementtypeid");
				// A role without its own settlement type gets the default, which may be null,
				// whereas the no-role branch below writes only a non-null default.
				if (settlementtypeid == null) { 
					bill.set("settletype", defaultSettlementType);
				} else {
					bill.set("settletype",settlementtypeid);	
				}
				
			}else {
				if(defaultSettlementType != null) {
					bill.set("settletype", defaultSettlementType);
				}
			}				
		}
	}
	
	/**
	 * Checks the entity metadata for a property of that name. The type is cast to EntityType to
	 * reach findProperty.
	 */
	private boolean isExistField(IDataEntityType entityType, String fieldName) {
		if(entityType == null) {
			return false;
		}
		boolean isExist = false;		
		IDataEntityProperty dataEntiryProperty = ((EntityType) entityType).findProperty(fieldName);
		if (dataEntiryProperty != null) {
			isExist = true;
		}
		return isExist;
	}
	
	/**
	 * Finds the current user's operator record inside the enabled operator groups of the org and
	 * returns it under "operator", with its group under "operatorgroup". The map is empty when
	 * nothing matches.
	 */
	private Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, Long userId, String operatorGrpType) {
		Map<Object, DynamicObject> operatorGroupDynamicObjectMap = this.getOperatorGroupDynamicObjectMap(orgId,
				operatorGrpType);
		Map<String, DynamicObject> defaultOperatorAndGroup = new HashMap<>(4);
		if ((operatorGroupDynamicObjectMap == null) || (operatorGroupDynamicObjectMap.size() == 0)) {
			return defaultOperatorAndGroup;
		}
		
		Map<Object, DynamicObject> operatorMap = null;
		// Four filters: group among the org's groups, group type as requested, operator is this
		// user, and record not invalid.
		QFilter qFilter01 = new QFilter("operatorgrpid", "in", operatorGroupDynamicObjectMap.keySet());
		QFilter qFilter02 = new QFilter("opergrptype", "=", operatorGrpType);
		QFilter qFilter03 = new QFilter("operatorid", "=", userId);
		QFilter qFilter04 = new QFilter("invalid", "=", Boolean.valueOf(false));
		operatorMap = BusinessDataServiceHelper.loadFromCache("bd_operator",
				"operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype,invalid",
				new QFilter[] { qFilter01, qFilter02, qFilter03, qFilter04 });
		if (operatorMap == null || operatorMap.isEmpty()) {
			return defaultOperatorAndGroup;
		}
	
	    // Only the first non-null operator from the map is used; the loop breaks at once, so with
	    // several matches the map's order decides. Its group is looked up by its operatorgrpid in
	    // the group map.
	    for (DynamicObject operator : operatorMap.values()) {
	      if (operator == null)
	        continue; 
	      defaultOperatorAndGroup.put("operator", operator);
	      defaultOperatorAndGroup.put("operatorgroup", operatorGroupDynamicObjectMap.get(operator.get("operatorgrpid")));
	      break;
	     }
	    return defaultOperatorAndGroup;
	  }
	
	/**
	 * Operator groups visible to the org through the base data control filter, of the given type
	 * and enabled, keyed by primary key.
	 */
	private Map<Object, DynamicObject> getOperatorGroupDynamicObjectMap(Long orgId, String operatorGrpType) {
		QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		QFilter qFilter2 = new QFilter("operatorgrouptype", "=", operatorGrpType);
		QFilter qFilter3 = new QFilter("enable", "=", "1");
		return BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[] { qFilter1, qFilter2, qFilter3 });
	}
	
	/**
	 * Returns the detail address of the customer's default bd_address record among those not
	 * invalid. If none is flagged default, it returns the address of the first one visited, and ""
	 * when there is no address.
	 */
	private String getAddress(DynamicObject customer) {
		if(customer == null) {
			return "";
		}
		
		QFilter id1 = new QFilter("customerid", "in", customer.getPkValue().toString());
	    QFilter id2 = new QFilter("invalid", "=", "0");
	    Map<Object, DynamicObject> bd_address = BusinessDataServiceHelper.loadFromCache("bd_address", new QFilter[]{id1.and(id2)});
	    String validAddress  = "";
	    if(bd_address.size() > 0) {
	        for (Map.Entry<Object, DynamicObject> entry : bd_address.entrySet()) {
	        	DynamicObject add = (DynamicObject)entry.getValue();
	    	    // A default address ends the search at once; a non-default one is kept only while
	    	    // nothing has been found yet.
	    	    boolean isDefault = add.getBoolean("default");
	    	    if(isDefault) {
	    	    	validAddress = add.getString("detailaddress");
	    	    	break;
	    	    }else {
	    	    	if("".equalsIgnoreCase(validAddress)) {
	    	    		validAddress = add.getString("detailaddress");
	    	    	}
	    	    }
	         
	       }
	    }
	    
	    return validAddress;
	}
	
	/**
	 * Returns the id of the first contact that is both default and not invalid. Otherwise it
	 * returns the first contact that is not invalid, or null. Example: rows A (valid, not
	 * default), B (invalid, default), C (valid, default) give C; without C they give A.
	 */
	private Long getLinkman(DynamicObject customer) {
		if(customer == null) {
			return null;
		}

		// The customer is loaded again through the batch cache so that the entry_linkman
		// collection is present.
		DynamicObject customerLinkMans = this.loadSingleFromCache(customer.getPkValue(), "bd_customer");
		if (customerLinkMans == null) {
			return null;
		}
	
		DynamicObjectCollection linkmans = customerLinkMans.getDynamicObjectCollection("entry_linkman");
	
		Long customerLinkmanId = null;
		for (DynamicObject linkman : linkmans) {
			boolean isDefault = linkman.getBoolean("isdefault_linkman");
			boolean invalid = linkman.getBoolean("invalid");
			if (isDefault && (invalid == false)) {
				return (Long) linkman.getPkValue();
			}
	
			if (customerLinkmanId == null) {
				if (invalid == false) {
					customerLinkmanId = (Long) linkman.getPkValue();
				}
			}
		}
		return customerLinkmanId;
	}
	
	/**
	 * Builds a relation query for the org and returns the default related org id given by
	 * OrgUnitServiceHelper.getDefaultOrgRelation.
	 */
	private long getDefaultOrgRelation(String fromOrgType, String toOrgType, Long OrgId,String directViewType) {
        // 获取参数
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(OrgId);
        param.setFromViewType(fromOrgType);
        param.setToViewType(toOrgType);
        param.setDirectViewType(directViewType);

        // 获取默认关联组织orgId
        Long orgAdminiDeptId = OrgUnitServiceHelper.getDefaultOrgRelation(param);
        return orgAdminiDeptId;
    }
	
	
	/**
	 * Fills the row's stock org, settlement org, owner type and owner, each only when it is empty.
	 * The org lookups go through per-batch caches keyed by the main org or by the stock org.
	 */
	private void processBotpOrg(DynamicObject org, DynamicObject bizType, DynamicObject customer, DynamicObject entry) {
		if(org == null ) {
			return;
		}
		
		//########处理入库组织
		if(entry.get("entryinvorg") == null) {
			DynamicObject stockOrg = stockOrgMap.get((Long) org.getPkValue());
			if(stockOrg == null) {
				// A relation result of 0 means no default stock org; the row then stays without
				// one and nothing is cached, so the lookup repeats for the next row.
				Long stockOrgPK = getOrgDefaultValue((Long)org.getPkValue(), "03", "05", "toorg");
				if(stockOrgPK != 0) {
					stockOrg = this.loadSingleFromCache(stockOrgPK, "bos_org");
				    entry.set("entryinvorg", stockOrg);
				    stockOrgMap.put((Long) org.getPkValue(), stockOrg);
				}
			}else {
				entry.set("entryinvorg", stockOrg);
			}
		}
		
		//入库结算组织
		if(entry.get("entrysettleorg") == null) {
    		//获取结算组织默认值
    		DynamicObject settleOrg = getSettleOrg(org);
    		entry.set("entrysettleorg", settleOrg);
		}
		
		//#########默认货主
		String ownertype = entry.getString("ownertype");
		if(StringUtils.isEmpty(ownertype)) {
			// Owner type becomes bd_supplier when the business type's domain is "6", and bos_org
			// in every other case, including when there is no business type.
			if(bizType != null && "6".equals(bizType.getString("domain"))	) {
				entry.set("ownertype", "bd_supplier");
			}else {
				entry.set("ownertype", "bos_org");
			}
		}
			
		if(entry.get("owner") == null) {
			// With supplier owner type and a customer present, the bill's customer becomes the
			// owner. Otherwise, including supplier type without a customer, the owner is resolved
			// from the row's stock org.
			if("bd_supplier".equals(entry.getString("ownertype")) && customer != null) {
				entry.set("owner", customer);
			}else {
				DynamicObject stockOrg = entry.getDynamicObject("entryinvorg");
				if( stockOrg != null ) {	
					// The cached owner is keyed by stock org id; on a miss it is resolved from
					// both the main org and the stock org, and putIfAbsent stores it.
					if(ownerMap.get((Long) stockOrg.getPkValue()) != null) {
						entry.set("owner", ownerMap.get((Long) stockOrg.getPkValue()));
					}else {
						Long ownerPK = getOwnerDefaultValue((Long) org.getPkValue(), (Long) stockOrg.getPkValue());
						if(ownerPK != 0) {
							DynamicObject owner = this.loadSingleFromCache(ownerPK, "bos_org");
							entry.set("owner", owner);
							ownerMap.putIfAbsent((Long) stockOrg.getPkValue(), owner);
						}
					}						
				}
					
			}				
		}
		
	}
	
	/**
	 * Returns the default settlement org for the org, cached per org id. A relation result of 0
	 * leaves it null and uncached, so later calls query again.
	 */
	private DynamicObject getSettleOrg(DynamicObject org) {
		if(org == null) {
			return null;
		}
		DynamicObject settleOrg = settleOrgMap.get((Long) org.getPkValue());
		if(settleOrg == null) {
			//根据关系接口，获取管理组织结算组织关系
			Long settleOrgPK = getOrgDefaultValue((Long)org.getPkValue(), "03", "10", "toorg");
			if(settleOrgPK != 0) {
				settleOrg = this.loadSingleFromCache(settleOrgPK, "bos_org");
				settleOrgMap.put((Long) org.getPkValue(), settleOrg);
			}
		}
		return settleOrg;
	}
	
	/**
	 * Returns 0 for a null org; otherwise returns the default org that
	 * OrgUnitServiceHelper.getOrgForFormDefValue gives for the view types and direction.
	 */
	private Long getOrgDefaultValue(Long org, String fromViewType, String toViewType,String directViewType) {
		OrgRelationParam param = null;
		if (org == null) {
			return 0L;
		}
		param =	getOrgRelationParam(org, fromViewType, toViewType, directViewType);
		return OrgUnitServiceHelper.getOrgForFormDefValue(param);
	}
	
	/**
	 * The direction is set only for "fromorg" or "toorg"; any other value leaves the param's
	 * direction unset.
	 */
	private OrgRelationParam getOrgRelationParam(Long org, String fromViewType, String toViewType,String directViewType) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(org);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        if("fromorg".equals(directViewType)) {
        	param.setDirectViewType("fromorg");        	
        }else if("toorg".equals(directViewType)) {
        	param.setDirectViewType("toorg");
        }
        return param;
	}
	
	/**
	 * Returns the orgId of the first relation row flagged isDefault, or 0 when there is no
	 * relation data or no default row.
	 */
	private Long getOrgRelationDefaultValue(Long org, String fromViewType, String toViewType,String directViewType) {
		Map<String, Object> allToOrg = getOrgRelationMap(org, fromViewType, toViewType, directViewType);
		if(allToOrg != null) {
			List<Map<String, Object>> detailList = (List<Map<String, Object>>) allToOrg.get("data");
			for (Map<String, Object> detailMap : detailList) {
			    Boolean isDefault = (Boolean) detailMap.get("isDefault");
			    if (isDefault) {
			    	return (Long) detailMap.get("orgId");
			    }
			}			
		}	
		return 0L;
	}
	
	/**
	 * Returns the raw relation map for the org, or null for a null org. Callers read its "data"
	 * list of rows with isDefault and orgId, and its "orgId" list.
	 */
	private Map<String, Object> getOrgRelationMap(Long org, String fromViewType, String toViewType,String directViewType){
		OrgRelationParam param = null;
		if (org == null) {
			return null;
		}
		
		param =	getOrgRelationParam(org, fromViewType, toViewType, directViewType);
		
	    return OrgUnitServiceHelper.getOrgRelation(param);
	}
	
	/**
	 * Resolves the owner for a stock org. It follows the stock org's relations from view type "10"
	 * to "05" in the fromorg direction. If those related orgs include the accounting org found
	 * upward from the main org, that org wins; otherwise the first related org flagged default. 0
	 * means none.
	 */
	private Long getOwnerDefaultValue(Long OrgId, Long stockOrgId) {
		//结算组织是否在目标委托关系中，获取结算组织上级核算下的货主
    	Long accountingOrg = getAcccountOrg4Org(OrgId);
    	Map<String, Object> allToOrg = getOrgRelationMap(stockOrgId, "10", "05", "fromorg");
    	if(allToOrg != null && !allToOrg.isEmpty()) {
    		List<Long> orgIds = (List<Long>) allToOrg.get("orgId");
            if(orgIds.contains(accountingOrg)) {
            	return accountingOrg;
            }else {
            	//获取默认货主
    			List<Map<String, Object>> detailList = (List<Map<String, Object>>) allToOrg.get("data");
    			for (Map<String, Object> detailMap : detailList) {
    			    Boolean isDefault = (Boolean) detailMap.get("isDefault");
    			    if (isDefault) {
    			    	return (Long) detailMap.get("orgId");
    			    }
    			}
            }
    	} 	
		return 0L;
	}
	
	
	/**
	 * Returns the id of the company found upward from the org, or 0 when the org is null or no
	 * company is found.
	 */
	private Long getAcccountOrg4Org(Long OrgId) {
		if(OrgId == null) {
			return 0L;
		}
		Long acccountOrgPK = 0L;
		Map<String, Object> orgMap = getCompanyByOrg(OrgId, false, true);
		if(!isNull(orgMap)) {
			acccountOrgPK = (Long) orgMap.get("id");
		}
		
		return acccountOrgPK;
	}
	
	/**
	 * Thin wrapper; the flags ask for a company that is not a business unit, searching upward from
	 * the org.
	 */
	private Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean isSerrchUpward){
		Map<String, Object> OrgMap = OrgUnitServiceHelper.getCompanyByOrg(orgId, isBizUnit, isSerrchUpward);
		return OrgMap;
	}
	
	 //########都需要计算基本数量与业务数量的转换
	private boolean calcBaseQtyAndAuxQty(DynamicObject bill, int rowIndex) {
		// Recomputes one row's quantities. The business qty is rounded to its unit's precision,
		// converted to the base unit, and from base to auxiliary unit when the material's
		// conversion direction is A or C. The result tells whether the base quantity changed or
		// whether everything was zero.
		if(bill == null) {
			return false;
		}
		DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
		if (colls.size() == 0) {
			return false;
		}
		DynamicObject entryInfo = (DynamicObject)colls.get(rowIndex);
		if (entryInfo == null) {
			return false;
		}
		//######更新基本数量、业务数量设置从源单取值
		BigDecimal qty = entryInfo.getBigDecimal("qty");
		BigDecimal baseQty = entryInfo.getBigDecimal("baseqty");
		// A row without qty or baseqty is left untouched, and the method returns false.
		if (qty == null || baseQty == null) {
			return false;
		}
		
		//更新基本数量前，获取老的基本数量
		BigDecimal originQty = new BigDecimal(baseQty.toString());	
		
		//处理基本数量数据精度
		DynamicObject unit = entryInfo.getDynamicObject("unit");
		// Without a unit nothing is rounded or converted, so the return value depends only on the
		// unchanged base quantity.
		if(unit != null) {
			int precision = unit.getInt("precision");
			// The unit's precisionaccount picks the rounding mode; for example, with precision 2
			// and rounding up, 1.231 becomes 1.24.
			int precisionaccount = getRoundMode(unit);
			//业务数量数据精度处理
			qty = qty.setScale(precision,precisionaccount);
			entryInfo.set("qty", qty);
			//--------------------------------------
			//计算基本数量
			//--------------------------------------
			
			DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");			
			if(baseUnit != null) {
				DynamicObject material = entryInfo.getDynamicObject("material");
				if(material == null) {
					// No material: qty has already been rounded, but base and auxiliary quantities
					// stay as they were and the method returns true.
					return true;
				}
				
				DynamicObject masterMaterial = material.getDynamicObject("masterid");
				// baseQty is reset to zero first, so a zero qty produces a zero base quantity
				// without a conversion lookup.
				baseQty = BigDecimal.ZERO;
				if(qty.compareTo(BigDecimal.ZERO) != 0) {
					//1. 处理基本数量
					baseQty = this.getDesQtyConv(masterMaterial, unit, qty, baseUnit);
				}
				entryInfo.set("baseqty", baseQty);
				//--------------------------------------
				//计算辅助数量
				//--------------------------------------
				//2. 处理辅助数量
				DynamicObject auxptyUnit = entryInfo.getDynamicObject("auxunit");
				if (auxptyUnit != null) {
					// A missing material master gives a null direction, so the auxiliary quantity
					// is left untouched.
					String unitConvertDir = masterMaterial == null ? null : masterMaterial.getString("unitconvertdir");
					//  单位换算方向为A或C时计算辅助数量
					if("A".equals(unitConvertDir) || "C".equals(unitConvertDir) ) {
						BigDecimal auxQty = BigDecimal.ZERO;
						if(baseQty.compareTo(BigDecimal.ZERO) != 0) {
							auxQty = this.getDesQtyConv(masterMaterial,baseUnit, baseQty, auxptyUnit);
						}
						entryInfo.set("auxqty", auxQty);
					}    
					
				}
				
			}
		}
		//校验基本数量为0或者;原基本数量不等于当前基本数量返回true,否则返回false
		if (originQty.compareTo(baseQty) != 0) {
			return true;
	    }else {
	    	if(originQty.compareTo(BigDecimal.ZERO) == 0 && qty.compareTo(BigDecimal.ZERO) == 0 &&  baseQty.compareTo(BigDecimal.ZERO) == 0) {
	    		return true;
	    	}else {
		    	return false;
	    	}
	    }
	}
	
	/**
	 * Maps the unit's precisionaccount to a legacy BigDecimal rounding constant: "2" rounds down,
	 * "3" rounds up, anything else or no unit rounds half up.
	 */
	private int getRoundMode(DynamicObject unit) {
		if(unit == null) {
			return BigDecimal.ROUND_HALF_UP;
		}
		String precisionaccount =unit.getString("precisionaccount");
		int baseUnitPrecisionType =BigDecimal.ROUND_HALF_UP; //默认四舍五入
		
		if ("2".equals(precisionaccount)) {
			baseUnitPrecisionType = BigDecimal.ROUND_DOWN; //舍位
		}else if ("3".equals(precisionaccount)) {
			baseUnitPrecisionType = BigDecimal.ROUND_UP; //进位
		}
		return baseUnitPrecisionType;
	}
	
	
	
	/**
	 * Converts a quantity between units of one material with the material's numerator and
	 * denominator. Same unit returns the input unchanged; a missing argument, zero quantity, no
	 * conversion record or zero denominator gives zero.
	 */
	private BigDecimal getDesQtyConv(DynamicObject matMasterID, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
		if(matMasterID == null || srcUnit == null || desUnit == null || srcQty == null || srcQty.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		
		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
			return srcQty;
		}else {
			
			DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)matMasterID.getPkValue(), (Long)srcUnit.getPkValue(), (Long)desUnit.getPkValue());
			if (muConv == null)
				return BigDecimal.ZERO;

			if (muConv.getInt("denominator") == 0)
				return BigDecimal.ZERO;
			
			//按目标单位的精度和舍入方式换算
			int precision = desUnit.getInt("precision");
			// Multiplies, then divides at the target unit's precision and rounding; for example,
			// 12 with numerator 1, denominator 12 and precision 2 gives 1.00.
			return srcQty.multiply((new BigDecimal(muConv.getInt("numerator")))).divide(
					new BigDecimal(muConv.getInt("denominator")), precision, this.getRoundMode(desUnit));
			
		}	
	}
	
	
	
	/*
	 * 根据价格，数量，折扣等算出金额
	 */
	private BigDecimal processAmount4BotpConvert(DynamicObject bill) {
		// Completes currency data, then recomputes amounts and returns the header tax-inclusive
		// total. Base currency and exchange-rate table come from the org's accounting company;
		// settlement currency defaults to the base currency. Exchange type and rate are filled
		// only when empty.
		if(bill == null) {
			return BigDecimal.ZERO;
		}
		
        //初始化汇率
        BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject exRateTable = bill.getDynamicObject("exratetable");
        String exchangeType = bill.getString("exchangetype");
        DynamicObject org = bill.getDynamicObject("org");
        Date bizTime = bill.getDate("exratedate");
		
        if( org != null ) {
			Long orgId = (Long) org.getPkValue();
			
			//本位币为空
			if(currency == null) {
				currency = getCurrency(orgId);
				bill.set("currency", currency);
			}
			
			//结算币为空
			if(settleCurrency == null) {
				// With no settlement currency, the base currency is used, which makes the later
				// rate 1 when getExRate is the source.
				settleCurrency = currency;
				bill.set("settlecurrency", settleCurrency);
			}
			
			//汇率表为空
			if(exRateTable == null) {
				exRateTable = getExRateTable(orgId);
				bill.set("exratetable", exRateTable);
			}
		}
        
        // All three of base currency, rate table and settlement currency must be present;
        // otherwise the rate fields are left as they are and amounts are still calculated.
        if((currency != null) && (exRateTable != null) && (settleCurrency != null)) {
        	 // 汇率类型
			BigDecimal exRate = null;
	        if(kd.bos.dataentity.utils.StringUtils.isEmpty(exchangeType)) {
	            Map<String, Object> exRateMap = getExchangeRateMap((Long) settleCurrency.getPkValue(),
	            		(Long) currency.getPkValue(),
	            		(Long) exRateTable.getPkValue(),
	                    bizTime);
	            exRate = (BigDecimal) exRateMap.get("exchangeRate");
	            Boolean quoteType = (Boolean)exRateMap.get("quoteType");
	            // Quote type false gives exchange type "0"; true or missing gives "1", which
	            // getAmount and getExRate treat as an indirect rate.
	            if (quoteType != null && !quoteType) {
	                exchangeType = "0";
	            }else {
	            	exchangeType = "1";
	            }
	            bill.set("exchangetype", exchangeType);
	        }
	        // 汇率
	        if (isBlank(exChangeRate)) {
	        	if(exRate != null) {
	        		exChangeRate = exRate;
	        	}else {
	        		exChangeRate = getExRate((Long) settleCurrency.getPkValue(),
                            (Long) currency.getPkValue(),
                            (Long) exRateTable.getPkValue(),
                            bizTime,
                            exchangeType);
	        	}	            
	            bill.set("exchangerate", exChangeRate);
	        }
        }	
        
        //计算表头金额
		this.calculateAmount4WholeBill(bill);
		
		// Reads back the total that calculateAmount4WholeBill wrote, or the old value when the
		// bill has no rows.
		return bill.getBigDecimal("totalallamount");
	}
	
	private static boolean isBlank(BigDecimal num) {
        // Null counts as blank, the same as zero, so a missing rate is treated like a zero rate.
        return num == null ? true : isZero(num);
    }
	
	 /**
     * 检查一个BigDecimal是否为0(考虑Null)
     */
    private static boolean isZero(BigDecimal num) {
        return equals(num, BigDecimal.ZERO);
    }

    /**
     * 判断两个BigDecimal(可为null值)是否相等
     */
    private static boolean equals(BigDecimal num1, BigDecimal num2) {
        // Null-tolerant comparison: two nulls are equal, a null and a value are not, and two
        // values compare by compareTo, so 1.0 equals 1.00.
        if (num1 == null && num2 == null) {
            return true;
        }
        if (num1 != null && num2 != null) {
            return num1.compareTo(num2) == 0;
        }
        return false;
    }
    
    /**
	 *  计算表头金额
	 */
	private void calculateAmount4WholeBill(DynamicObject bill) {
		// For each row it builds the inputs, computes prices and amounts, writes them back to the
		// row and adds them to header totals. The header totals are written only when there is at
		// least one row; with none the method returns early and the header is not touched.
		if(bill == null) {
			return;
		}
		
		BigDecimal totalAllAmount = BigDecimal.ZERO;
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal curTotalAllAmount = BigDecimal.ZERO;
		BigDecimal curTotalAmount = BigDecimal.ZERO;
		DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
		if(colls == null || colls.size() == 0 ) {
			return;
		}
		
		//遍历分录各个行，计算表头各个金额合计值
		for (int i = 0; i < colls.size(); i++) {
			// Every price, discount and amount field of the row is overwritten, so values already
			// on the row are only inputs to the calculation.
			DynamicObject entryInfo = (DynamicObject)colls.get(i);
			//1，初始化金额计算值信息
			SalReturnApAmountInfo amountInfo = this.initAmountInfo(bill, i);
			//2，获取各种行金额值 
			amountInfo = this.getAmount(amountInfo);
			//3，根据计算的值，给行赋值
			//##### 从计算的值中获取行信息
			BigDecimal amountAndTax = amountInfo.getAmountAndTax();
			BigDecimal taxAmout = amountInfo.getTaxAmount();
			BigDecimal amount = amountInfo.getAmount();
			//##### 本位币
			BigDecimal curAmountAndTax = amountInfo.getCurAmountAndTax();
			BigDecimal curAmount = amountInfo.getCurAmount();
			BigDecimal curTaxAmount = amountInfo.getCurTaxAmount();
			
			BigDecimal discountAmount = amountInfo.getDiscountAmount();
			BigDecimal discountRate = amountInfo.getDiscountRate();
			BigDecimal price = amountInfo.getPrice();
			BigDecimal priceAndTax = amountInfo.getPriceAndTax();

			//##### 从计算的值中获取设置到行上
			entryInfo.set("price", price);
			entryInfo.set("priceandtax", priceAndTax);
			entryInfo.set("discountamount", discountAmount);
			entryInfo.set("discountrate", discountRate);
			entryInfo.set("amount", amount);
			entryInfo.set("amountandtax", amountAndTax);
			entryInfo.set("taxamount", taxAmout);
			entryInfo.set("curamountandtax", curAmountAndTax);
			entryInfo.set("curamount", curAmount);
			entryInfo.set("curtaxamount", curTaxAmount);
			
			//4，根据计算的值，累计到表头各个字段值上
			totalAllAmount = totalAllAmount.add(amountAndTax);
			totalAmount = totalAmount.add(amount);
			totalTaxAmount = totalTaxAmount.add(taxAmout);
			curTotalAllAmount = curTotalAllAmount.add(curAmountAndTax);
			curTotalAmount = curTotalAmount.add(curAmount);
		}
		
		//5， 给表头各个金额信息赋值
		bill.set("totalallamount", totalAllAmount);
		bill.set("totalamount", totalAmount);
		bill.set("totaltaxamount", totalTaxAmount);
		bill.set("curtotalallamount", curTotalAllAmount);
		bill.set("curtotalamount", curTotalAmount);
	}
	
	/**
	 *  初始化金额计算值信息
	 */
	private SalReturnApAmountInfo initAmountInfo(DynamicObject bill, int rowIndex) {
		// Copies the header and row values the calculation needs into a SalReturnApAmountInfo for
		// one row, including the tax-inclusive flag, rate, exchange type and currency amount
		// precisions.
		DynamicObjectCollection collsInit = bill.getDynamicObjectCollection("billentry");
		DynamicObject entryInfoInit = (DynamicObject)collsInit.get(rowIndex);
		//#########初始化金额计算所需参数信息
		//表头上取值
		boolean isTax = bill.getBoolean("istax");
		
		DynamicObject currency = bill.getDynamicObject("currency");
		// Without a currency, a precision of 10 decimal places is used for amounts.
		int currencyAmtPrecision = currency == null ? 10 : currency.getInt("amtprecision");
		
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
		int settleAmtPrecision =   settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
		
		BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
		//表体行上取值	
		BigDecimal qty = entryInfoInit.getBigDecimal("qty");
		BigDecimal price = entryInfoInit.getBigDecimal("price");
		BigDecimal priceAndTax = entryInfoInit.getBigDecimal("priceandtax");
		BigDecimal taxRate = entryInfoInit.getBigDecimal("taxrate");
		
		String discountType = entryInfoInit.getString("discounttype");
		BigDecimal discountRate = entryInfoInit.getBigDecimal("discountrate");
		
		BigDecimal discountAmount = entryInfoInit.getBigDecimal("discountamount");
		
		//汇率类型
		String exchangeType = bill.getString("exchangetype");
		
		// 获取各种行金额值 
		SalReturnApAmountInfo amountInfo = new SalReturnApAmountInfo(bill.getDataEntityType().getName(), entryInfoInit);
		amountInfo.setTax(isTax);
		amountInfo.setQty(qty);
		amountInfo.setPrice(price);
		amountInfo.setPriceAndTax(priceAndTax);
		amountInfo.setTaxRate(taxRate);
		
		amountInfo.setDiscountType(discountType);
		amountInfo.setDiscountRate(discountRate);
		amountInfo.setDiscountAmount(discountAmount);
		
		//结算币相关信息
		amountInfo.setExChangeRate(exChangeRate);
		amountInfo.setSettleAmtPrecision(settleAmtPrecision);
		amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
		amountInfo.setExchangeType(exchangeType);

		return amountInfo;
	}
	
	/** 
	 *  获取各种行金额值
	 */
	private SalReturnApAmountInfo getAmount(SalReturnApAmountInfo amountInfo) {
		//初始化
		BigDecimal HUNDRED = new BigDecimal("100"); 
		// Computes one row's prices and amounts. Tax-inclusive bills start from the tax-inclusive
		// price, others from the net price. Discount type A is a percentage; B or C is an amount
		// per unit. Rounding mode 4 is BigDecimal.ROUND_HALF_UP. Base-currency amounts follow when
		// an exchange rate exists.
		BigDecimal ONE = BigDecimal.ONE;
		BigDecimal ZERO = BigDecimal.ZERO;
		amountInfo.getEntityName();
		boolean isTax = amountInfo.isTax() ;
		BigDecimal qty = amountInfo.getQty();
		BigDecimal price = amountInfo.getPrice();
		BigDecimal priceAndTax = amountInfo.getPriceAndTax();
		// The row's tax rate is a percentage, so 13 becomes 0.13.
		BigDecimal taxRate = (amountInfo.getTaxRate()).divide(HUNDRED);
		String discountType = amountInfo.getDiscountType();
		BigDecimal discountRate = amountInfo.getDiscountRate();
		
		int settleAmtPrecision = amountInfo.getSettleAmtPrecision();
		int settlePricePrecision = amountInfo.getSettlePricePrecision();
		int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
		BigDecimal exChangeRate = amountInfo.getExChangeRate();
		String exchangeType = amountInfo.getExchangeType(); //汇率类型："1"-间接汇率，其他按直接汇率计算
		
		//########初始化结果计算值
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal taxAmount = BigDecimal.ZERO;
		BigDecimal discountAmount = BigDecimal.ZERO;
		BigDecimal amountAndTax = BigDecimal.ZERO;
		
		//######计算结果
		if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0)	{
		    // Tax-inclusive path: the net price is derived from the tax-inclusive price, e.g. 113
		    // / 1.13 = 100.
		    if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0){
		        //1. 价税合计不为空，含税
		        //计算单价
		    	price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, 4);
		        if( !kd.bos.dataentity.utils.StringUtils.isBlank(discountType) 
		        		&& !"NULL".equals(discountType)
		                && discountRate != null 
		                && discountRate.compareTo(ZERO) != 0){ //  折扣率且非零
		            // Type A: the discount is a percentage of the tax-inclusive value. With qty 2,
		            // price 113 and rate 10: discount 22.60, total 226.00 - 22.60 = 203.40.
		            if("A".equals(discountType)){
		            	BigDecimal dividedDiscountRate = discountRate.divide(HUNDRED);
		            	discountAmount = qty.multiply(priceAndTax).multiply(dividedDiscountRate).setScale(settleAmtPrecision, 4);
		                //价税合计 = 数量 * 含税单价 - 折扣额
		            	amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, 4);
		                amountAndTax = amountAndTax.subtract(discountAmount);
		            }
		            else if ("B".equals(discountType) || "C".equals(discountType))
		            {
		                //A、折扣额 = 数量 * 折扣单价
		            	discountAmount = qty.multiply(discountRate).setScale(settleAmtPrecision, 4);
		            	//B、价税合计 = 数量 *( 价格-折扣单价)
		            	amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, 4);
		                amountAndTax = amountAndTax.subtract(discountAmount);
		            }
		        }else{ //无折扣率或零
		            amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, 4); //应根据精度位数处理
		        }
		        //计算税额= 价税合计/(1+税率)*税率   精度计算，整体的思路不变
		        taxAmount = amountAndTax.divide(ONE.add(taxRate),10,4)
		            .multiply(taxRate).setScale(settleAmtPrecision, 4);
		        // Amount is the total minus the tax, so amount plus tax always equals the total;
		        // 226.00 - 26.00 = 200.00.
		        amount = (amountAndTax.subtract(taxAmount)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
		        
		    }else if (!isTax && price != null && price.compareTo(ZERO) != 0){ //不含税
		        //1、含税价格 = 单价 *（1+税率）
		    	priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, 4);
		        // Net-price path with a discount. Type A reduces the net amount by the percentage.
		        // Type B or C subtracts a per-unit amount: qty 2, price 100, rate 5 gives amount
		        // 190.00 and discount 2 * 5 * 1.13 = 11.30.
		        if (!kd.bos.dataentity.utils.StringUtils.isBlank(discountType) 
		        		&& !"NULL".equals(discountType)
		                && discountRate != null 
		                && discountRate.compareTo(ZERO) != 0) { //折扣率且非零
		            if("A".equals(discountType)){
		                
		            	BigDecimal dividedDiscountRate = discountRate.divide(HUNDRED);
		                //A、折扣额=（价格*数量）*(1+税率)*折扣率
		            	discountAmount = qty.multiply(priceAndTax).multiply(dividedDiscountRate).setScale(settleAmtPrecision, 4);
		                //B、金额 = 数量 *价格*（1-折扣率）
		            	amount = qty.multiply(price).multiply(ONE.subtract(dividedDiscountRate)).setScale(settleAmtPrecision, 4);
		            	
		            }else if("B".equals(discountType) || "C".equals(discountType)) {
		                //A、折扣额 = 数量 * 折扣单价 *(1+税率)
		            	discountAmount = qty.multiply(discountRate).multiply(ONE.add(taxRate)).setScale(settleAmtPrecision, 4);
		            	//B、金额 = 数量 *( 价格-折扣单价)
		            	amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision, 4);
		            }
		        }else{ //无折扣率或零
		            // No discount: qty 2 at net price 100 gives amount 200.00; with a 0.13 rate,
		            // tax 26.00 and total 226.00.
		            amount = qty.multiply(price).setScale(settleAmtPrecision, 4);
		        }
		        //2、计算税额=金额*税率
		        taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, 4);
		        //计算价税合计= 金额 + 税额
		        amountAndTax = amount.add(taxAmount);
		        // The total is amount plus tax, rounded at settlement amount precision.
		        amountAndTax = amountAndTax.setScale(settleAmtPrecision, 4);

		    }else{
		        // Neither price fits the bill's tax mode, so both prices are set to zero and all
		        // amounts stay zero.
		        priceAndTax = ZERO;
		        price = ZERO;
		    }
		}else {
		    // With zero or missing qty, only the prices are normalised to price precision; amounts
		    // and discount stay zero.
		    if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0)
		    {//含税
		    	priceAndTax = priceAndTax.setScale(settlePricePrecision, 4);
		    	price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, 4);
		    
		    }else if (!isTax && price != null && price.compareTo(ZERO) != 0)
		    {
		        //1、含税价格 = 单价 *（1+税率）
		    	price = price.setScale(settlePricePrecision, 4);
		    	priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, 4);
		    }else{
		    	priceAndTax = ZERO;
		    	price = ZERO;
		    }
		}
		
		//3，获取各种行金额值 
		//#######将计算的值设置到行上
		amountInfo.setPrice(price);
		amountInfo.setPriceAndTax(priceAndTax);
		amountInfo.setAmount(amount);
		amountInfo.setDiscountAmount(discountAmount);
		amountInfo.setDiscountRate(discountRate);
		amountInfo.setTaxAmount(taxAmount);
		amountInfo.setAmountAndTax(amountAndTax);
		//#######汇率不为空时，计算本位币相关
		if(exChangeRate != null && exChangeRate.compareTo(ZERO) != 0 && 
			!(amountAndTax.compareTo(ZERO) == 0 && taxAmount.compareTo(ZERO) == 0 && amount.compareTo(ZERO) == 0)) {
			//1，计算本位币
			BigDecimal curAmount = ZERO;
			// Reached only with a non-zero rate and at least one non-zero amount; otherwise the
			// base-currency fields keep whatever amountInfo already held.
			BigDecimal curTaxAmount = ZERO;
			BigDecimal curAmountAndTax = ZERO;
				
			//获取本位币金额
			curTaxAmount = this.getCurAmountByRate(taxAmount, exChangeRate, currencyAmtPrecision, exchangeType);
			if (isTax){
				//含税的情况
				curAmountAndTax = this.getCurAmountByRate(amountAndTax, exChangeRate, currencyAmtPrecision, exchangeType);
				// Tax-inclusive: total and tax are converted and the amount is their difference.
				// Otherwise the amount and tax are converted and the total is their sum. Either
				// way, amount plus tax equals the total in base currency.
				curAmount = curAmountAndTax.subtract(curTaxAmount);
			}else{
				//不含税的情况
				curAmount  = this.getCurAmountByRate(amount, exChangeRate, currencyAmtPrecision, exchangeType);
				curAmountAndTax = curAmount.add(curTaxAmount);
			}
			//2，将本位币金额设置到行上
			amountInfo.setCurAmount(curAmount);
			amountInfo.setCurTaxAmount(curTaxAmount);
			amountInfo.setCurAmountAndTax(curAmountAndTax);
			
		}
		
		return amountInfo;
	}
	
	/**
	 * Keys of the map returned by BaseDataServiceHelper.getBaseAccountingInfo.
	 */
	private static String BASECURRRENCY = "baseCurrencyID";
	private static String EXRATETABLE = "exchangeRateTableID";
	
	/**
	 * Entity names used to load the exchange-rate table and the currency.
	 */
	private static String EXRATETABLE_DT = "bd_exratetable";
	private static String CURRENCY_DT = "bd_currency";
    /**
     * 根据组织获取本位币信息
     *
     * @param orgId 组织ID
     * @return
     */
    private DynamicObject getCurrency(Long orgId) {
        // Returns the base currency of the org's accounting company, or null for org id 0, a
        // missing accounting info or a currency id of 0.
        Long currencyId = 0L;

        if (orgId != 0L){
            Map<String, Long> map = getCurrencyAndExRateTable(orgId);
            if (map == null)
                return null;

            // 本位币Id
            currencyId = map.get(BASECURRRENCY);
            // 本位币为空
            if (currencyId == null || currencyId == 0L){
                return null;
            }

            // 本位币信息
            return loadSingleFromCache(currencyId, CURRENCY_DT);
        }

        return null;
    }
    
    /**
     * Finds the accounting company upward from the org, then its base accounting info map. Returns
     * null when either step finds nothing, and also for a null org id.
     */
    private Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		// 核算主体
        Map<String, Long> map = null;
        if (orgId != null){
        	Map<String,Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            if (mapOrg == null || mapOrg.get("id") == null){
                return  null;
            }
            log.info("通过接口获取需求组织的核算主体："+mapOrg);
            // 获取核算主体的本位币、汇率表
            map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
            if (map == null || map.size() == 0){
                return null;
            }
            log.info("通过接口获取核算主体的本位币和汇率表："+map);
        }
		return map;
	}
    
    /**
     * 根据组织获取汇率表信息
     *
     * @param orgId 组织ID
     * @return
     */
    private DynamicObject getExRateTable(Long orgId) {
        
    	// Returns the exchange-rate table named in the accounting info, or null when the org or
    	// the info is missing.
    	Map<String, Long> map = null;
		if (orgId == null)
			return null;

        // 核算信息
        map = getCurrencyAndExRateTable(orgId);
        if (map == null)
            return null;

        // 汇率表信息
        return loadSingleFromCache(map.get(EXRATETABLE), EXRATETABLE_DT);
    }
    
    /**
     * 获取汇率信息
     *
     * @param settleCurrency 结算币
     * @param currency       本位币
     * @param exRateTable    汇率表
     * @param bizTime        基准日期
     */
    private Map<String, Object> getExchangeRateMap(Long settleCurrency, Long currency, Long exRateTable, Date bizTime) {

        // A missing id gives an empty map, so the caller sees a null rate and a null quote type,
        // which become exchange type "1".
        if ((settleCurrency == null) || (currency == null) || (exRateTable == null)) {
            return new HashMap<String, Object>(8);
        }

        return BaseDataServiceHelper.getExchangeRateMap(settleCurrency, currency, exRateTable, bizTime);
    }
    
    /**
     * 获取汇率（结算币对本位币）
     *
     * @param srcCurId      结算币
     * @param tarCurId      本位币
     * @param exRateTableId 汇率表
     * @param date          基准日期
     * @param exchangeType  汇率类型
     */
    private BigDecimal getExRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date, String exchangeType) {
    	// Returns zero when any argument, including the date, is null; 1 when both currencies are
    	// the same; otherwise the table rate, indirect when the exchange type is "1".
    	BigDecimal exchangeRate = BigDecimal.ZERO;

        if (srcCurId == null
                || tarCurId == null
                || exRateTableId == null
                || date == null
                || (exchangeType == null)) {
        	return exchangeRate;
        }
		
		if (srcCurId.equals(tarCurId)) {
			exchangeRate = BigDecimal.ONE;
		} else {
			boolean isIndirect = false;
			if ("1".equals(exchangeType)) {
				isIndirect = true;
			}

			exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(exRateTableId, srcCurId, tarCurId, date,
					isIndirect);
		}
        
        return exchangeRate;
    }
    
    /**
     * 根据金额，汇率计算新的金额，保留币别尾数
     */
    private BigDecimal getCurAmountByRate(BigDecimal amount, BigDecimal exChangeRate, int currencyPrecision, String exChangeType) {
    	// Converts an amount to base currency at the currency's precision, rounding half up.
    	// Exchange type "1" divides and any other type multiplies: 100 at rate 7.2 gives 13.89 or
    	// 720.00. Null amount or zero rate gives zero.
    	BigDecimal curAmount = BigDecimal.ZERO;

        if (amount == null)
        	return curAmount;

        if (exChangeRate != null && exChangeRate.compareTo(BigDecimal.ZERO) != 0) {
            if(exChangeType != null && "1".equals(exChangeType)) {
            	curAmount = amount.divide(exChangeRate, currencyPrecision, RoundingMode.HALF_UP);
            }else {
            	curAmount = amount.multiply(exChangeRate).setScale(currencyPrecision, RoundingMode.HALF_UP);
            }
        } 
       return curAmount;
    }
	
	
}
