/*
 * List plugin for business bills produced by a change model. setFilter hides rows whose
 * changestatus is D. Before submit, unsubmit, audit, unaudit or bizvalid on selected rows it
 * requires an enabled change model for the entity and forwards the change resume flag, taken from
 * the show parameters, then the page cache, else "true". A multi-row audit is refused when the
 * model's updatetype is "auto", because after a successful audit with such a model
 * afterDoOperation invokes bizvalid, unless the audit and bizvalid same-transaction parameter is
 * set. After bizchangeresume or bizchangelog it opens the resume form, a log list or a single log
 * viewer for the selected bills.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>
 * 业务单据列表操作事件处理：
 * </p>
 * <p>
 * 1、提交、审核等操作前检查启用的变更方案，并传递变更履历开启参数；
 * </p>
 * <p>
 * 2、打开变更履历、变更日志，供用户查看单据的变更情况；
 * </p>
 */
@SdkDeprecated
public class XBillChangeListPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Adding to the event's filter list narrows the list query itself.
		List<QFilter> listFilter = e.getQFilters();
		// 过滤删除状态的单据
		QFilter f = new QFilter("changestatus", "!=", "D");
		listFilter.add(f);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		// 获取事件源
		FormOperate operate = (FormOperate) args.getSource();
		
		// 获取选中的单据主键
		ListSelectedRowCollection listSelectRows = args.getListSelectedData();
		// With no selected rows nothing below runs, including the multi-row audit check.
		if(isListSelectedDataNull(listSelectRows)) {
			return;
		}
		
		if(listSelectRows.size() > 0) {
			switch (operate.getOperateKey()) {
				case "submit":
				case "unsubmit":
				case "audit":
				case "unaudit":
				case "bizvalid":
					// 提交、撤销提交、审核、反审核、单据生效前，检查当前业务单据是否有启用的变更方案
					if(!CommonUtils.isNull(operate.getEntityId())) {
						DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(operate.getEntityId());
						if(changeModel == null) {
							this.getView().showTipNotification(ResManager.loadKDString("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。", "SrcBillBizChangeOpValidator_2", "mpscmm-msbd-changemodel", new Object[0]));
							args.setCancel(true);
							// The break leaves the switch after cancelling, so no resume flag is
							// forwarded; the audit check below still runs.
							break;
						}
					}
					FormShowParameter showParameter = getView().getFormShowParameter();
					// Lookup order is the page's show parameters, then the page cache, then the
					// default "true", which is cached so later operations on this page reuse it.
					String enableChangeResume = (String) showParameter.getCustomParam(ChangeResumeFormConst.ENABLE_CHANGERESUME);
					if(CommonUtils.isNull(enableChangeResume)){
						enableChangeResume = (String) getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME);
						if(CommonUtils.isNull(enableChangeResume)) {
							// 未传入时默认开启变更履历
							enableChangeResume = "true";
							getPageCache().put(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
						}						
					}
					//操作变量，传递业务单据的变更履历开启参数
					operate.getOption().setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
					break;
				default:
					break;
			}
		}
		
		// 业务单据变更审核前，如果使用的变更方案设置为“审核即生效”，则不允许进行多张单据审核
		if(operate.getOperateKey().equals("audit") && !isListSelectedDataNull(listSelectRows)
				&& listSelectRows.getPrimaryKeyValues().length > 1) {
			// Refused only when more than one primary key is selected and updatetype is "auto", so
			// the bizvalid invoked in afterDoOperation applies to one bill.
			DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(operate.getEntityId());
			if(changeModel != null && "auto".equals(changeModel.getString("updatetype"))) {
				this.getView().showTipNotification(ResManager.loadKDString("当前变更单据使用的变更方案设置为“审核即生效”，只能选择一条记录进行审核，请重新选择。", "XBillChangeListPlugin_0", "mpscmm-msbd-changemodel", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();

		// When audit and bizvalid share a transaction, this follow-up is not needed. The resume
		// and log views below are handled under either setting of the parameter.
		if (!MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.AUDIT_BIZVALID_SAME_TX)) {
			//审核与单据生效不在同一事务时，审核成功后，若变更方案的变更生效类型为“审核即生效”，自动执行单据生效
			if ("audit".equalsIgnoreCase(args.getOperateKey()) 
					&& args.getOperationResult().isSuccess()) {
				// 是审核操作，且审核成功
				DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(operate.getEntityId());
				// bizvalid is invoked on the view without options, relying on the single-row rule
				// enforced before the audit.
				if(changeModel != null && "auto".equals(changeModel.getString("updatetype"))) {
					// 直接调用单据生效操作，进行原单修改，审核前已限制不允许多单审核
					getView().invokeOperation("bizvalid");
				}
			}
		}
		if (operate.getOperateKey().equals("bizchangeresume")) {
			//获取当前单据的主键
			List<Object> successbillids = (List<Object>) args.getOperationResult().getSuccessPkIds();
            // More than one successful id shows a tip and stops; zero ids open nothing and show
            // nothing.
            if(successbillids.size() > 1) {
            	//仅支持单张单据查看变更履历
            	this.getView().showTipNotification(ResManager.loadKDString("仅支持单张单据查看变更履历，请选择1张单据。", "SrcBillChangeListPlugin_3", "mpscmm-msbd-changemodel", new Object[0]));
				return;
            }
            if(successbillids.size() == 1) {
            	// The key is cast to a primitive long, so a numeric primary key is expected.
            	long xBillID = (long) successbillids.get(0);

    			// 打开变更履历表单		
    			QFilter qFilter = new QFilter("xbillid", "=", xBillID);
    			// Only resume records with a nonzero currentchangenumber are treated as existing
    			// history.
    			QFilter qFilter2 = new QFilter("currentchangenumber", "!=", 0);

    			DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache(
    					"msbd_changeresume", new QFilter[] { qFilter, qFilter2 });
        		if(changerecord != null)
        		{
         			FormShowParameter changeResume = new FormShowParameter();
     				//设置目标页面标识
         			changeResume.setFormId("msbd_changeresumeform");
    				//设置页面在主页签中打开
         			changeResume.getOpenStyle().setShowType(ShowType.MainNewTabPage);
     				//设置页面创建后状态为查看态
         			changeResume.setStatus(OperationStatus.VIEW);
         			// Source bill id and number come from the resume record, since the selected
         			// row is a business bill rather than the source bill.
         			changeResume.setCustomParam("srcbillid",changerecord.get("srcbillid"));
         			changeResume.setCustomParam("srcbillno", changerecord.get("srcbillno"));
         			changeResume.setCustomParam("xbillid",xBillID);
         			this.getView().showForm(changeResume);
        		}	        	          			
        		else {
        			this.getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录变更履历信息。", "XBillChangeListPlugin_2", "mpscmm-msbd-changemodel", new Object[0]));			
        		}
            }	        							 	            	       		
		}
		if (operate.getOperateKey().equals("bizchangelog")) {
			List<Object> successbillids = (List<Object>) args.getOperationResult().getSuccessPkIds();
			// Nothing opens when the operation produced no successful ids.
			if (successbillids.size() > 0) {
				String XBillLogEntityKey = "plat_xbilllog";
				// 通过业务单动态实体获取变更方案，取根据方案取日志实体编码，没有则取默认的
				String xBillEntity = this.getModel().getDataEntityType().getName();
				DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(xBillEntity);
				if (changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
					XBillLogEntityKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
				}
				// 业务单单据列表支持多选、审核的时候可以多选
				if (successbillids.size() > 1) {
					// Ids are joined with a trailing comma, e.g. 11, 12 and 13 give "11,12,13,"
					// and the substring below drops the last comma to give "11,12,13".
					StringBuilder billid = new StringBuilder();
					for (Object listSelectedRow : successbillids) {
						billid.append(listSelectedRow).append(',');
					}
					// 业务单据变更记录，直接弹出变更日志列表展示
					ListShowParameter fsp = new ListShowParameter();
					fsp.setBillFormId(XBillLogEntityKey);
					fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					//按业务单ID过滤变更日志
					fsp.setCustomParam("xbillid", billid.substring(0, billid.length() - 1));
					this.getView().showForm(fsp);
				} else if(successbillids.size() == 1) {
					// For one bill the log record is loaded by xbillid and its xmdjson_tag text is
					// shown in the log viewer form.
					long xBillID = (long) successbillids.get(0);
					
					QFilter qf = new QFilter("xbillid", "=", xBillID);

					DynamicObject xPurOrderBillLog = BusinessDataServiceHelper.loadSingleFromCache(XBillLogEntityKey,
							new QFilter[] { qf });
					if (!CommonUtils.isNull(xPurOrderBillLog)) {
						String xMDJson = xPurOrderBillLog.getString("xmdjson_tag");
						// A log record with empty JSON opens nothing and shows no tip; the tip
						// below appears only when no log record is found.
						if (!CommonUtils.isNull(xMDJson)) {
							// 查看日志的json数据
							FormShowParameter fsp = new FormShowParameter();
							fsp.setFormId("plat_xbilllogshow");
							fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
							fsp.setCaption("");
							//获取日志json单据数据标识
							fsp.setCustomParam("mdlog", xMDJson);
							this.getView().showForm(fsp);
						}
					} else {
						this.getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录日志。", "XBillChangeListPlugin_1", "mpscmm-msbd-changemodel", new Object[0]));
					}
				}
			}								
		}
	}
	
	/**
	 * 判断是否选中单据
	 */
	private boolean isListSelectedDataNull(ListSelectedRowCollection listSelectRows) {
		// A null collection and an empty one both count as no selection.
		if(null == listSelectRows || listSelectRows.size() < 1) {
			return true;
		}
		return false;
	}

	
}
