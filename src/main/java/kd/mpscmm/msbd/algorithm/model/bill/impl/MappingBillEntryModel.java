/*
 * Adapts one entry-row DynamicObject to the ICalBillModel interface read by the calculation.
 * getValue first asks the config for a FieldInfo mapped to the requested key. Mapped head fields
 * are read from the row's parent object, and other mapped fields from the row itself. Unmapped
 * keys fall back to a RowDataModel expression context, which is built on first need and reused
 * after that.
 */
package kd.mpscmm.msbd.algorithm.model.bill.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;
import kd.mpscmm.msbd.algorithm.model.bill.FieldInfo;
import kd.sdk.mpscmm.msbd.algorithm.entity.ICalBillModel;

/**
 * 单据模型映射至算法模型的数据模型实现
 * 
 *
 */
public class MappingBillEntryModel implements ICalBillModel {
	
	private String billEntity;
	
	private DynamicObject obj;
	
	private RowDataModel rowDataModel;
	
	private CalBillModelConfig config;
	
	public Long getPkId() {
		
		return obj.getLong("id");
		
	}

	public MappingBillEntryModel(CalBillModelConfig config, String billEntiy, DynamicObject obj) {
	
		this.billEntity = billEntiy;
		this.obj = obj;
		this.config = config;
	}

	@Override
	public String getBillEntity() {
		
		return this.billEntity;
	}
	
	@Override
	public Object getValue(String field) {
		
		//为了提高性能，可以考虑预先配置好对应字段的取值过程
		FieldInfo mappingField = this.config.getFieldInfoByModelKey(field);
		
		if(mappingField == null) {
			
			//从行对象，取辅助字段（TODO 是不是要考虑下辅助字段的选项转换？）
			if(this.rowDataModel == null) {
				
				//字段没有预先注入的情况下，才需要取表达式模型
				this.rowDataModel = new RowDataModel(obj.getDataEntityType().getName(), (MainEntityType)((DynamicObject)obj.getParent()).getDataEntityType());
				this.rowDataModel.setRowContext(this.obj);
			}
			return this.rowDataModel.getValue(field);
			
		} else {
			
			if(mappingField.isHeadField()) {
				
				return mappingField.getProp().getValueFast(obj.getParent());
				
			} else {

				// Entry and sub-entry fields both take this path and are read from this row
				// object.
				return mappingField.getProp().getValueFast(obj);
				
			}
		}
	}

	
}
