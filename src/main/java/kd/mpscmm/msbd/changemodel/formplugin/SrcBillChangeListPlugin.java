/*
 * Handles three list operations on a source bill list: "bizchange", "bizchangelog" and
 * "bizchangeresume". "bizchange" runs in two passes. beforeDoOperation cancels the first
 * invocation and shows a Yes/No confirm, and confirmCallBack re-invokes the operation with the
 * "afterconfirm" option set. The page cache key ENABLE_CHANGERESUME carries a flag across both
 * passes and on into the opened change bill. After a successful operation, afterDoOperation opens
 * the change bill created from each source bill, the change log list for the changed bills, or the
 * change resume form for a single bill.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 源单变更
 *
 */
@SdkDeprecated
public class SrcBillChangeListPlugin extends AbstractListPlugin {
	/**
	 * Option variable that marks the confirmed second pass; beforeDoOperation checks the same
	 * literal name.
	 */
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// With no selection, this returns without cancelling, so the operation continues without
		// this plugin's checks.
		if (args.getListSelectedData() == null || args.getListSelectedData().size() == 0) {
			return;
		}
		FormOperate operate = (FormOperate)args.getSource();
		if(operate.getOperateKey().equals("bizchange")){
		
			// More than one selected primary key cancels the change with a tip.
			if(args.getListSelectedData().getPrimaryKeyValues().length > 1){
				getView().showTipNotification(ResManager.loadKDString("仅支持单张单据变更，请选择1张单据。",
						"SrcBillChangeListPlugin_1", "mpscmm-msbd-changemodel"));
				args.setCancel(true);
				return;
			}
			RefObject<String> afterConfirm = new RefObject();
			// A missing variable means the first pass: the flag is cached as "true" and the
			// operation is cancelled pending confirmation. On the second pass the variable exists,
			// its value is not checked, and the operation proceeds.
			if(!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)){
				getPageCache().put(ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizchange", this);
				String confirmTip = ResManager.loadKDString("是否确认要对当前单据进行变更?",
						"SrcBillChangeListPlugin_0", "mpscmm-msbd-changemodel");
				this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				args.setCancel(true);
				return;
			}
		}
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only a Yes answer to the "bizchange" callback re-runs the operation; No leaves it
		// cancelled. The cached flag is forwarded as an operation option.
		if ((evt.getCallBackId().equals("bizchange")) && (evt.getResult() == MessageBoxResult.Yes)){
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
			operateOption.setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, (String) getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME));
			getView().invokeOperation("bizchange", operateOption);
		} 
	}
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		IListView listview = (IListView) this.getView();
		FormOperate operate = (FormOperate) args.getSource();
		// 是否成功
		if(args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			if ((args.getOperateKey()).equals("bizchange")) {
				OperationResult opRes = args.getOperationResult();
				List<Object> billPks = opRes.getSuccessPkIds();
				// 源单标识
				String srcBillEntity = listview.getListModel().getDataEntityType().getName();
				// 取源单变更单标识
				String xBillEntityID = operate.getOption().getVariableValue("xBillEntityID","");
				if (!billPks.isEmpty()) {
					// 未传入变更单标识时，从变更模型中获取
					if(StringUtils.isEmpty(xBillEntityID)) {
						DynamicObject changeModel = ChangeModelHelper
								.getChangeModel4SrcBill(srcBillEntity);
						if(changeModel != null &&  changeModel.getDynamicObject("xbill") != null) {
							xBillEntityID = changeModel.getDynamicObject("xbill").getString("id");
						}
					}
					EntityType xBillDt = MetadataServiceHelper.getDataEntityType(xBillEntityID);
					// sourcebillid为文本字段时按字符串查询
					boolean isText = xBillDt.findProperty("sourcebillid") instanceof TextProp;
					// Each successful source bill opens its own new tab.
					for (Object billPk : billPks){
						// 关联查询生成的单据
						QFilter q1;
						if(isText) {
							q1 = new QFilter("sourcebillid", "=", String.valueOf(billPk));
						}else {
							q1 = new QFilter("sourcebillid", "=", billPk);
						}
						// Only change bills in saved status whose changestatus is not "D" match;
						// queryOne takes a single such bill per source id.
						QFilter q2 = new QFilter("billstatus", "=", StatusEnum.SAVE.getValue());
						QFilter q3 = new QFilter("changestatus", "!=", "D");
						DynamicObject xbill = QueryServiceHelper.queryOne(xBillEntityID, "id",
								new QFilter[] {q1, q2, q3});
						// 打开单据
						BillShowParameter fsp = new BillShowParameter();
						fsp.setFormId(xBillEntityID);
						fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						fsp.setPkId(xbill.get("id"));
						// The cached ENABLE_CHANGERESUME value is passed to the change bill form
						// as a custom parameter.
						fsp.setCustomParam(ChangeResumeFormConst.ENABLE_CHANGERESUME, (String)getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME));
						getView().showForm(fsp);
					}
					
				}
			}
			else if ((args.getOperateKey()).equals("bizchangelog")) {
				// Ids are joined with a trailing comma that the substring call below drops. For
				// example, ids 1 and 2 give "1,2," and then "1,2".
				StringBuilder billids = new StringBuilder();
				List<Object> successbillids = args.getOperationResult().getSuccessPkIds();
				for (Object bid:successbillids) {
					billids.append(bid).append(',');
				}
				ListShowParameter fsp = new ListShowParameter();
				// 默认变更单日志标识
				String XBillLogEntityKey = "plat_xbilllog";
				String srcBillEntity = ((IListView) this.getView()).getBillFormId();
				String xBillEntityID = ((IListView) this.getView()).getBillFormId();
				DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(srcBillEntity);
				if(changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
					XBillLogEntityKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
				}
				fsp.setBillFormId(XBillLogEntityKey);
				fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				fsp.setCustomParam("srcbillid", billids.substring(0, billids.length()-1));
				getView().showForm(fsp);
			}else if ((args.getOperateKey()).equals("bizchangeresume")) {
				List<Object> successbillids = args.getOperationResult().getSuccessPkIds();
				// More than one successful id only shows a tip; zero ids does nothing.
				if(successbillids.size() > 1) {
					getView().showTipNotification(ResManager.loadKDString("仅支持单张单据查看变更履历，请选择1张单据。",
							"SrcBillChangeListPlugin_3", "mpscmm-msbd-changemodel"));
				}else if(successbillids.size() == 1) {
					// The cast requires the primary key to be a Long.
					long srcbillid = (long) successbillids.get(0);
					QFilter qFilter1 = new QFilter("srcbillid", "=", srcbillid);
					// Only resume records with a nonzero current change number count. Without one,
					// a tip is shown instead of the form.
					QFilter qFilter2 = new QFilter("currentchangenumber", "!=", 0);
					DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("msbd_changeresume", new QFilter[] {qFilter1, qFilter2});
					if(changerecord != null) {
						FormShowParameter changeResume = new FormShowParameter();
						changeResume.setFormId("msbd_changeresumeform");
						changeResume.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						changeResume.setStatus(OperationStatus.VIEW);
						changeResume.setCustomParam("srcbillid", srcbillid);
						changeResume.setCustomParam("srcbillno", changerecord.get("srcbillno"));
						getView().showForm(changeResume);
					}else {
						getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录变更履历信息。",
						                        "XBillChangeListPlugin_2", "mpscmm-msbd-changemodel"));
					}
				}
			}
		}
	}
	
	

}
