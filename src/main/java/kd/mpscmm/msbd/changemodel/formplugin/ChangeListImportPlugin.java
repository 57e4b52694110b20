/*
 * Guards the import of change-list records by recomputing a SHA-256 digest over each incoming row
 * and rejecting it when the digest differs from the hashcode value carried in the source.
 * beforeImportData rebuilds a ChangeListInfo from the JSON, resolving the change bill through
 * format4ImportAndApi, and hashes it with calculateObjectSHA. When an id is present, it loads the
 * existing msbd_changewhitelist record and clears the ids of rows that record does not contain.
 * afterImportData then copies each row's fieldid into fieldname on the model.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeListEntryInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeListInfo;

public class ChangeListImportPlugin extends AbstractBasePlugIn {

	private static final Log log = LogFactory.getLog(ChangeListImportPlugin.class);

	@Override
	public void initImportData(InitImportDataEventArgs e) {
	}
	
	@Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Only JSONObject sources are handled; any other form reaches the else branch, which
        // cancels with an unsupported-import message.
        if (e.getSourceData() instanceof JSONObject){
        	JSONObject bill = (JSONObject) e.getSourceData();
        	if (bill == null) {
        		e.setCancel(true);
				e.setFireAfterImportData(false);
        		return ;
        	}
        	String hashCode = (String) e.getSourceData().get("hashcode");
        	// A missing or empty hashcode leaves nothing to check against. The row is cancelled
        	// with the same message as a digest mismatch, and after-import handling is suppressed.
        	if (StringUtils.isEmpty(hashCode)) {
        		e.setCancel(true);
    			e.addCancelMessage(0, 0, ResManager.loadKDString("数据已被修改或不是导出的，不允许导入。", "ChangeListImportPlugin_1",
    					"mpscmm-msbd-changemodel", new Object[] {}));
    			e.setFireAfterImportData(false);
    			return ;
        	}
        	//根据导入数据构建校验对象
        	ChangeListInfo changeListInfo = new ChangeListInfo();
        	String changeBill = null;
        	// The changebill value becomes a map whose importprop names the key to read. For
        	// example, {number: CB001} gets importprop=number, so changeBill becomes CB001. A
        	// value that is neither JSON nor a map gives null, and changeBill stays null.
        	Map<?, ?> changeBillMap = format4ImportAndApi(e.getSourceData().get("changebill"));
        	//按导入属性取变更单的值
			if (changeBillMap != null && changeBillMap.get("importprop") != null) {
				// Reads the value stored under the key that importprop names; Objects.toString
				// yields null, not the text "null", when that key is absent.
				changeBill = Objects.toString(changeBillMap.get(changeBillMap.get("importprop")), null);
			}
        	changeListInfo.setChangeBill(changeBill);
        	String changeBillId = null;// 如果传入的整个单据没有id 此处也就是null 但是有id 不代表存在id 需要自己校验
        	if (e.getSourceData().get("id") != null) {
        		changeBillId = e.getSourceData().get("id").toString();
        	}
        	changeListInfo.setId(changeBillId);
        	
        	//逐行收集分录数据
        	List<ChangeListEntryInfo> entryList = new ArrayList<>(8);
        	// Precondition: entryentity must be present as a JSON array, since forEach is called
        	// on it without a null check.
        	JSONArray entrys = bill.getJSONArray("entryentity");
        	// Rows are added in array order, and the serialized list follows that order, so
        	// reordering rows changes the digest.
        	entrys.forEach(entry->{
        		JSONObject jsonEntry = (JSONObject) entry;
        		String entryId = null;// 如果传入的整个单据没有id 此处也就是null 但是有id 不代表存在id 需要自己校验
        		if (jsonEntry.get("id") != null) {
        			entryId = jsonEntry.get("id").toString();
        		}
        		String fieldId = (String) jsonEntry.get("fieldid");
        		// These are direct casts: a flag supplied as the string "true" instead of a JSON
        		// boolean raises ClassCastException.
        		Boolean canRevise = (Boolean) jsonEntry.get("canrevise");
        		Boolean canChange = (Boolean) jsonEntry.get("canchange");
        		Boolean canBatChange = (Boolean) jsonEntry.get("canbatchange");
        		ChangeListEntryInfo changeListEntryInfo = new ChangeListEntryInfo(entryId,  fieldId, canRevise, canChange, canBatChange);
        		entryList.add(changeListEntryInfo);
        	});
        	changeListInfo.setEntryList(entryList);
        	
        	//如果数据被改了 hashCode 和 reHashCode 就不一致
        	String reHashCode = this.calculateObjectSHA(changeListInfo);
        	// The recomputed digest covers id, changeBill and every row's id, field and flags, so
        	// any edit after export fails this comparison. A hashing failure returns an empty
        	// string, which never equals the non-empty hashcode checked above.
        	if (!hashCode.equals(reHashCode)) {
        		e.setCancel(true);
    			e.addCancelMessage(0, 0, ResManager.loadKDString("数据已被修改或不是导出的，不允许导入。", "ChangeListImportPlugin_1",
    					"mpscmm-msbd-changemodel", new Object[] {}));
    			e.setFireAfterImportData(false);
    			return ;
        	}

        	// Only a record with a non-empty id is reconciled against stored data, and a
        	// non-numeric id cancels the import.
        	if (StringUtils.isNotEmpty(changeBillId)) {
        		Long changeBillLongId = null;
        		try {
        			changeBillLongId = Long.parseLong(changeBillId);
        		}catch (NumberFormatException e1) {
        			 e.setCancel(true);
             		e.addCancelMessage(0, 0, ResManager.loadKDString("变更白名单内码格式错误。", "ChangeListImportPlugin_2",
         					"mpscmm-msbd-changemodel", new Object[] {}));
             		e.setFireAfterImportData(false);
    				return ;
        		}
        		
        		//如果id 存在 存在表体行id 判断行id是否存在  存在的行id保留其什么也不做 不存在的行id属于创建的行 也就是"删掉id"
    			QFilter filter = new QFilter("id", "=", changeBillLongId);
    			// Loads only the id and row ids of the existing white-list record, possibly from
    			// cache; when no record is found, the rows keep their ids as given.
    			DynamicObject s =
    					BusinessDataServiceHelper.loadSingleFromCache("msbd_changewhitelist", "id,entryentity.id", new QFilter[] { filter });
    			if (s != null) {
    				List<String> entryIdList =  new ArrayList<>(8);
    				DynamicObjectCollection sentrys = s.getDynamicObjectCollection("entryentity");
    				for (DynamicObject ss : sentrys) {
    					// Stored row keys are compared as strings, matching the string form taken
    					// from the JSON rows.
    					entryIdList.add(ss.getPkValue().toString());
    				}
    				entrys.forEach(entry->{
    	        		JSONObject jsonEntry = (JSONObject) entry;
    	        		String entryId = null;// 如果传入的整个单据没有id 此处也就是null 但是有id 不代表存在id 需要自己校验
    	        		if (jsonEntry.get("id") != null) {
    	        			entryId = jsonEntry.get("id").toString();
    	        		}
    	        		// A row id missing from the stored record, such as 99 when the record
    	        		// holds rows 1 and 2, is set to null so the row is imported as new; known
    	        		// ids are kept. This runs after the digest check, so it never affects the
    	        		// hash.
    	        		if (!entryIdList.contains(entryId)) {
    	        			jsonEntry.put("id", null);
    	        		}
    				});
    			}
        	}
        }else {
        	e.setCancel(true);
    		e.addCancelMessage(0, 0, ResManager.loadKDString("变更名单暂不支持当前导入方式。", "ChangeListImportPlugin_0",
					"mpscmm-msbd-changemodel", new Object[] {}));
    		e.setFireAfterImportData(false);
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
    	// Overwrites each row's fieldname on the model with that same row's fieldid value.
    	DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
    	for (DynamicObject entry : entrys) {
    		entry.set("fieldname", entry.get("fieldid"));
    	}
    }
    
    /**
     * Hashes the object's Java serialization bytes with SHA-256 and returns 64 lowercase hex
     * characters. The object and everything it references must be Serializable. On any exception
     * the method logs and returns an empty string, because hex is appended only after the digest
     * succeeds.
     */
    private String calculateObjectSHA(Object obj) {
    	StringBuilder hexString =  new StringBuilder();
    	try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.flush();
			byte[] data = baos.toByteArray();
			oos.close();
			baos.close();
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			// 计算哈希值
			byte[] digest = md.digest(data);

			// 将哈希值转换为十六进制字符串
			for (byte b : digest) {
			    // %02x pads each byte to two digits, so 0x0a becomes 0a rather than a, keeping the
			    // result at a fixed 64 characters.
			    hexString.append(String.format("%02x", b));
			}
    	}catch (Exception e1) {
				log.error("ChangeListImportPlugin : calculateObjectSHA error : "+e1.getMessage());
		}
        
        return hexString.toString();
    }
    
	/**
	 * Normalizes a reference value. A JSONObject is re-parsed into a plain Map and a Map is used
	 * as is; both then go through format4Api. A JSONArray is wrapped as {sourceData: [elements]}
	 * with no importprop. Anything else, including null, gives null.
	 */
	private Map<?, ?> format4ImportAndApi(Object sourceData) {
		if (sourceData instanceof JSONObject) {
			return format4Api(SerializationUtils.fromJsonString(sourceData.toString(), Map.class));
		} else if (sourceData instanceof Map) {
			return format4Api((Map) sourceData);
		} else if (sourceData instanceof JSONArray) {
			List list = new ArrayList<>(((JSONArray) sourceData).size());
			Map<Object, Object> propMap = new HashMap<>(((JSONArray) sourceData).size());
			JSONArray Ids = (JSONArray) sourceData;
			for (int i = 0; i < Ids.size(); i++) {
				Object obj1 = Ids.toArray()[i];
				list.add(obj1);
			}
			propMap.put("sourceData", list);
			return propMap;
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Map<String, Object> format4Api(Map sourceData) {
		// 给importprop 一个默认值
		if (sourceData != null && sourceData.get("importprop") == null) {
			if (sourceData.get("number") != null) {
				sourceData.put("importprop", "number");
			}
			if (sourceData.get("id") != null) {
				sourceData.put("importprop", "id");
			}
			if (sourceData.get("operatornumber") != null) {
				sourceData.put("importprop", "operatornumber");
			}
			if (sourceData.get("operatorname") != null) {
				sourceData.put("importprop", "operatorname");
			}
			if (sourceData.get("phone") != null) {
				sourceData.put("importprop", "phone");
			}
			return sourceData;
		} else {
			return sourceData;
		}
	}
}
