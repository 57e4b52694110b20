/*
 * Checks bills before the bizchange operation; other operation keys pass unchecked. It finds the
 * enabled change plan for the entity and rejects the whole batch when there is none. For each bill
 * it requires audited status, rejects bills already changing, and tests the plan's data range by
 * querying whether this bill's id matches the range filter. The range error uses the plan's own
 * description when one is set.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

/**
 * 原单变更操作校验器
 *
 */
public class SrcBillBizChangeOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operateKey = this.getOperateKey();
		switch (operateKey) {
			case "bizchange":
				if(dataEntities==null||dataEntities.length==0)
					break;
				// 查询对应层级的变更方案
				DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(this.getEntityKey());
				// 若无，单据层变更方案，提示发布方案
				if (changeModel == null) {
					// The error is attached to the first entity only, and validation stops there.
					this.addMessage(this.dataEntities[0], ResManager.loadKDString("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。","SrcBillBizChangeOpValidator_2", "mpscmm-msbd-changemodel", new Object[0]),
							ErrorLevel.Error);
					break;
				}
				FilterBuilder filterBuilder = ChangeModelHelper.convertStringToQFilter(changeModel.getString("areaconditionjson_tag"), this.getEntityKey());
				for(ExtendedDataEntity data:this.getDataEntities())
				{
					DynamicObject srcBill=data.getDataEntity();
					Long bilId=(Long) srcBill.getPkValue();
					// 查询原单，是否已审核
					DynamicObject rBill = BusinessDataServiceHelper.loadSingle(bilId,this.getEntityKey(),"billstatus,changestatus");
					// "C" is the only status accepted as audited here.
					if(!"C".equals(rBill.getString("billstatus")))
					{
						this.addMessage(data,ResManager.loadKDString("请选择已审核数据进行变更操作。","SrcBillBizChangeOpValidator_0", "mpscmm-msbd-changemodel", new Object[0]), ErrorLevel.Error);
						continue;
					}
					// The in-memory changestatus must be non-null, but the value compared with
					// CHANGING is the stored one.
					if (srcBill.getString("changestatus") != null
							&& BizChangeStatusEnum.CHANGING.getValue().equals(rBill.getString("changestatus"))) {
						this.addMessage(data,ResManager.loadKDString("不能选择正在变更的数据进行变更操作。","SrcBillBizChangeOpValidator_1", "mpscmm-msbd-changemodel", new Object[0]), ErrorLevel.Error);
						continue;
					}
					// 检验是否满足变更条件
					if(filterBuilder!=null)
					{
						// Pairing the range filter with the bill's id makes exists true only when
						// this bill itself falls inside the range.
						QFilter[] qFilter = new QFilter[] {filterBuilder.getQFilter(),new QFilter("id","=",bilId)};
						if(!QueryServiceHelper.exists(srcBill.getDataEntityType().getName(), qFilter))
						{
							String errorInfo= ResManager.loadKDString("不符合变更条件，请检查变更方案的“数据范围”设置。","SrcBillBizChangeOpValidator_3", "mpscmm-msbd-changemodel", new Object[0]);
							ILocaleString areaContionDesc= changeModel.getLocaleString("mul_areaconditiondesc");
							String tempAreaContionDesc = areaContionDesc != null ? areaContionDesc.toString() : null;
							// A blank description falls back to the generic message.
							if(areaContionDesc != null && StringUtils.isNotEmpty(tempAreaContionDesc)) {
								errorInfo = tempAreaContionDesc;
							}
							this.addMessage(data,errorInfo, ErrorLevel.Error);
						}
					}
					
				}
				break;
			default:
				break;
		}
	}

}
