/*
 * Static helpers for advanced pricing that share no state. They build filter-condition JSON for
 * price lists, material contracts, base data and bills, and read a condition's description back
 * out of such JSON. They also turn entry fields into dotted paths, check identifier-style strings,
 * and format or test numeric bounds read from numeric property metadata. Each *FilterJson method
 * calls its matching *ChineseChar method, so the text inside the JSON matches the text those
 * methods return on their own.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.advanceprice;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;

/**
 * @类名: AdvancedPricingHelper
 * @说明: 高级定价策略帮助类
 */
public class AdvancedPricingHelper
{
	/*
	 * 返回条件表达式（中文）
	 * 
	 * @param filterJson
	 * @return 表达式（中文）
	 */
	public static String getConditionExprDesc(String filterJson)
	{
		// The JSON is turned into a CRCondition and only its exprDesc is kept. For output of the
		// *FilterJson methods below, this gives back the localized text they placed in the
		// exprDesc key.
		CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(filterJson, CRCondition.class);
		String exprDesc = condition.getExprDesc();
		return exprDesc;
	}

	/**
	 * 价目表filterJson
	 * 
	 * @return
	 */
	public static String getPriceListFilterJson()
	{
		String chineseChar = getPriceListChineseChar();
		// The same two filter rows, on status and enable and joined by logic "0", appear twice:
		// once as the filterCondition object and once as the escaped filterString text. Both
		// copies must be edited together. The localized text fills exprTran, localeExprTran.zh_CN
		// and exprDesc.
		String priceListFilterJson = "{\"expression\":\"\",\"exprTran\":\"" + chineseChar + "\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2WIFSEZ11I4/\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"status\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIFSEZ11IT9\",\"value\":\"C\"}],\"baseDataIds\":[]},{\"id\":\"2WIFSEZ11I40\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"enable\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIFSEZ11IT=\",\"value\":\"1\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2WIFSEZ11I4/\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"status\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIFSEZ11IT9\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]},{\\\"id\\\":\\\"2WIFSEZ11I40\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"enable\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIFSEZ11IT=\\\",\\\"value\\\":\\\"1\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"" + chineseChar + "\"},\"exprDesc\":\"" + chineseChar + "\"}";
		return priceListFilterJson;
	}

	/**
	 * 价目表筛选中文
	 * 
	 * @return
	 */
	public static String getPriceListChineseChar()
	{
		// The string is loaded from the resource key AdvancedPricingHelper_0 in the
		// mpscmm-msbd-pricemodel project, and the Chinese literal is the default. Changing it
		// changes the descriptions embedded by getPriceListFilterJson.
		return ResManager.loadKDString("数据状态 等于 已审核   and    使用状态 等于 可用", "AdvancedPricingHelper_0", "mpscmm-msbd-pricemodel", new Object[0]);
	}

	/**
	 * 物料合同filterJson
	 * 
	 * @return
	 */
	public static String getContractFilterJson()
	{
		String chineseChar = getContractChineseChar();
		// This has the same layout as the price-list JSON, but with three rows on rowclosestatus,
		// billstatus and validstatus. Again filterCondition and filterString must stay identical.
		String contractFilterJson = "{\"expression\":\"\",\"exprTran\":\"" + chineseChar + "\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2WIHQPDNHP67\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"rowclosestatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIHQPDNHOHZ\",\"value\":\"A\"}],\"baseDataIds\":[]},{\"id\":\"2WIHQPDNHP68\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIHQPDNHOI+\",\"value\":\"C\"}],\"baseDataIds\":[]},{\"id\":\"2WIHQPDNHP69\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"validstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIHQPDNHOI/\",\"value\":\"B\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2WIHQPDNHP67\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"rowclosestatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIHQPDNHOHZ\\\",\\\"value\\\":\\\"A\\\"}],\\\"baseDataIds\\\":[]},{\\\"id\\\":\\\"2WIHQPDNHP68\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"billstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIHQPDNHOI+\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]},{\\\"id\\\":\\\"2WIHQPDNHP69\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"validstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIHQPDNHOI/\\\",\\\"value\\\":\\\"B\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"" + chineseChar + "\"},\"exprDesc\":\"" + chineseChar + "\"}";
		return contractFilterJson;
	}

	/**
	 * 物料合同筛选中文
	 * 
	 * @return
	 */
	public static String getContractChineseChar()
	{
		return ResManager.loadKDString("物料明细.行关闭状态 等于 正常   and    单据状态 等于 已审核   and    生效状态 等于 已生效", "AdvancedPricingHelper_1", "mpscmm-msbd-pricemodel", new Object[0]);
	}

	/**
	 * 基础数据entity的filterJson
	 * 
	 * @return
	 */
	public static String getBaseDataFilterJson()
	{
		String chineseChar = getBaseDataChineseChar();
		// Only a single row on enable is included, so base-data filtering checks nothing but that
		// field.
		String baseDataFilterJson = "{\"expression\":\"\",\"exprTran\":\"" + chineseChar + "\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2X5=U3XWJ2CE\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"enable\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2X5=U3XWIPJS\",\"value\":\"1\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2X5=U3XWJ2CE\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"enable\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2X5=U3XWIPJS\\\",\\\"value\\\":\\\"1\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"" + chineseChar + "\"},\"exprDesc\":\"" + chineseChar + "\"}";
		return baseDataFilterJson;
	}

	/**
	 * 基础数据筛选中文
	 * 
	 * @return
	 */
	public static String getBaseDataChineseChar()
	{
		return ResManager.loadKDString("使用状态 等于 可用", "AdvancedPricingHelper_2", "mpscmm-msbd-pricemodel", new Object[0]);
	}

	/**
	 * 单据filterJson
	 * 
	 * @return
	 */
	public static String getBillFilterJson()
	{
		String chineseChar = getBillChineseChar();
		// Only a single row on billstatus is included, mirrored in filterString as in the other
		// builders.
		String billFilterJson = "{\"expression\":\"\",\"exprTran\":\"" + chineseChar + "\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2X5ACG3UKG9U\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2X5ACG3UK2G6\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2X5ACG3UKG9U\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"billstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2X5ACG3UK2G6\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"" + chineseChar + "\"},\"exprDesc\":\"" + chineseChar + "\"}";
		return billFilterJson;
	}

	/**
	 * 单据筛选中文
	 * 
	 * @return
	 */
	public static String getBillChineseChar()
	{
		return ResManager.loadKDString("单据状态 等于 已审核", "AdvancedPricingHelper_3", "mpscmm-msbd-pricemodel", new Object[0]);
	}
	
	/**
	 * Turns a field key into the name of the property found in mainType. With no entity type, the
	 * key is handed back unchanged. A key that DataSetHelper cannot resolve gives null, so callers
	 * must tell null apart from a name.
	 */
	public static String subEntryField(String fieldKey, MainEntityType mainType) 
	{
		if(mainType == null)
		{
			return fieldKey;
		}
		
		IDataEntityProperty property = DataSetHelper.findPropertys(mainType, fieldKey);
		if(property != null)
		{
			return property.getName();
		}else {
			return null;
		}
	}
	
	/**
	 * 获取分录属性。有可能存在上下级关系分录。
	 * @param tgtMainType
	 * @param fieldId
	 * @param srcBillId
	 * @param parentName
	 * @return
	 */
	public static String getEntryFullField(MainEntityType tgtMainType,String fieldId,String srcBillId,String parentName)
	{
		// Climbs from parentName toward srcBillId, putting each level's name in front of fieldId.
		// For example, take fieldId "qty" and parentName "subentry", where subentry's parent is
		// "entry" and entry's parent is named like srcBillId "bill". The first pass gives
		// "subentry.qty", the second "entry.subentry.qty", and then it stops. If parentName
		// already equals srcBillId, fieldId comes back unchanged. srcBillId must not be null.
		while(!srcBillId.equals(parentName))
		{
			fieldId = parentName.concat(".").concat(fieldId);
			IDataEntityProperty parentProp = tgtMainType.findProperty(parentName);
			// If there is no parent, the loop ends with the current level already prefixed. This
			// stops the loop at the top of the tree when srcBillId is never matched.
			if(parentProp.getParent()==null)
			{
				break;
			}
			parentName = parentProp.getParent().getName();
		}
		return fieldId;
	}
	
	 /**** 
	 * 校验字符串是否只含有字母、数字和下划线
	 * @param number  
	 * @return 
	 */  
	public static boolean checkEngLetter(String number) {  
	   // matches() must cover the whole string, and the star allows zero characters. So "" is
	   // true, "a_1" is true and "a-1" is false. A null argument makes Pattern.matcher throw a
	   // NullPointerException.
	   String eng = "[0-9A-Za-z_]*";  
	   Pattern pattern = Pattern.compile(eng); 
	   Matcher matcher = pattern.matcher(number);  
	   if (matcher.matches())  
	   {  
	    return true;  
	   }  
	   else  
	   {  
	    return false;  
	   }  
	}  
	
	/**
	 * 返回边界表达式
	 * @param min 下界
	 * @param max 上界
	 * @return
	 */
	public static String getRange(BigDecimal min,BigDecimal max)
	{
		// %s prints BigDecimal.toString(), so min 1.5 and max 10 give "[1.5,10]". A null bound
		// prints as "null", and very large or very small values may use exponent notation.
		return String.format("[%s,%s]", min, max);
	}
	
	/**
	 * 验证值是否匹配边界，空边界或空值视为匹配
	 * @param min
	 * @param max
	 * @param price
	 * @return
	 */
	public static boolean checkRange(BigDecimal min,BigDecimal max,BigDecimal price)
	{
		boolean minFlag = false;
		boolean maxFlag = false;
		// The lower bound is inclusive, and compareTo ignores scale. With min 2.00, a price of 2.0
		// passes and a price of 1.99 fails. A null min or a null price counts as passing.
		if(min ==null ||price == null|| min!=null&&price!=null&&price.compareTo(min)>=0)
		{
			minFlag = true;
		}
		// The upper bound is inclusive in the same way. For example, with min 1 and max 10, a
		// price of 10 gives true and a price of 10.01 gives false. Both flags must hold for the
		// method to return true.
		if(max ==null || price == null || max!=null&&price!=null&&price.compareTo(max)<=0)
		{
			maxFlag = true;
		}
		return minFlag&&maxFlag;
	}
	
	/**
	 * 获取数值长度类型属性的min
	 * @param property
	 * @return
	 */
	public static BigDecimal getFieldPropertyMin (IDataEntityProperty property)
	{
		// The first matching instanceof wins, so the order of the checks decides which class's
		// getMin is used for a property that is more than one of these types.
		if(property instanceof PriceProp)
		{
			return ((PriceProp)property).getMin();
		}
		else if(property instanceof AmountProp)
		{
			return ((AmountProp)property).getMin();
		}
		else if(property instanceof BigIntProp)
		{
			return ((BigIntProp)property).getMin();
		}
		else if(property instanceof IntegerProp)
		{
			return ((IntegerProp)property).getMin();
		}
		else if(property instanceof QtyProp)
		{
			return ((QtyProp)property).getMin();
		}
		else if(property instanceof DecimalProp)
		{
			return ((DecimalProp)property).getMin();
		}else {
			// Non-numeric properties and a null property both fall through to here, because
			// instanceof is false for null. The caller then gets ZERO instead of a real lower
			// bound.
			return BigDecimal.ZERO;
		}
	}
	
	/**
	 * 获取数值长度类型属性的max
	 * @param property
	 * @return
	 */
	public static BigDecimal getFieldPropertyMax (IDataEntityProperty property)
	{
		// Uses the same type order as getFieldPropertyMin, so one property always reports its min
		// and max through the same class.
		if(property instanceof PriceProp)
		{
			return ((PriceProp)property).getMax();
		}
		else if(property instanceof AmountProp)
		{
			return ((AmountProp)property).getMax();
		}
		else if(property instanceof BigIntProp)
		{
			return ((BigIntProp)property).getMax();
		}
		else if(property instanceof IntegerProp)
		{
			return ((IntegerProp)property).getMax();
		}
		else if(property instanceof QtyProp)
		{
			return ((QtyProp)property).getMax();
		}
		else if(property instanceof DecimalProp)
		{
			return ((DecimalProp)property).getMax();
		}else {
			// Returns ZERO here as well. Passed to checkRange together with a ZERO min from the
			// same property, this lets only values equal to zero pass.
			return BigDecimal.ZERO;
		}
	}
}
