/*
 * Handles three operation keys on a source bill form. For "bizchange", beforeDoOperation cancels
 * the first attempt, stores "true" for the change resume flag in the page cache and shows a Yes/No
 * confirm. confirmCallBack then re-invokes "bizchange" with the "afterconfirm" flag and the cached
 * resume flag, so the second pass runs without a prompt. After a successful "bizchange",
 * afterDoOperation looks up the business bill generated for each successful key and opens it in
 * saved status, passing the same cached flag. "bizchangelog" opens a change-log list filtered by
 * this bill's id, and "bizchangeresume" opens the change resume form only when a resume record
 * exists.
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
 * <p>源单点击“执行变更”、“变更记录”、“变更履历”操作的事件处理
 * <p> 1、点击“执行变更”按钮，确认后执行单据变更，并打开生成的业务单据。
 * <p> 2、点击“变更记录”按钮时，弹出该源单的变更日志列表进行展示。
 * <p> 3、点击“变更履历”按钮时，打开该源单的变更履历表单。
 */
@SdkDeprecated
public class SrcBillChangePlugin extends AbstractFormPlugin {
	public static Log logger = LogFactory.getLog(SrcBillChangePlugin.class);
	
	/**
	 * Option variable whose presence tells beforeDoOperation the user has already confirmed; in
	 * this class only confirmCallBack sets it.
	 */
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		// 获取事件源
		FormOperate operate = (FormOperate) args.getSource();
		if(operate.getOperateKey().equals("bizchange")) {
			// 首次点击“执行变更”按钮，需要进行再次确认
			RefObject<String> afterConfirm = new RefObject<>();
			// tryGetVariableValue returns false when the option lacks the flag, which is the case
			// on the user's own click; cancelling here and re-invoking from the callback is what
			// makes the confirm box gate the operation.
			if(!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
				//从源单变更进入，直接执行变更，默认开启变更履历
				getPageCache().put(ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
				// 作为回调id标识
		    	ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizchange", this);
		    	
				String confirmTip = ResManager.loadKDString("是否确认要对当前单据进行变更?", "SrcBillChangePlugin_1", "mpscmm-msbd-changemodel", new Object[0]);
		    	getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		    	// The operation stops now and runs only if confirmCallBack re-invokes it after
		    	// Yes.
		    	args.setCancel(true);
			}
		} else if (operate.getOperateKey().equals("bizchangelog")) {
			// 源单据变更记录，直接弹出变更日志列表展示
			ListShowParameter fsp = new ListShowParameter();
			
			// Default log entity, replaced when the change model found for this source entity has
			// an xbilllog value, whose primary key is then used as the log form id.
			String XBillLogEntityKey = "plat_xbilllog";
			// 通过源单动态实体获取变更方案，取根据方案取日志实体编码，没有则取默认的
			String srcBillEntity = this.getModel().getDataEntityType().getName();
			DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(srcBillEntity);
			if(changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
				XBillLogEntityKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
			}	        

			fsp.setBillFormId(XBillLogEntityKey);
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			//按源单ID过滤变更日志
			fsp.setCustomParam("srcbillid", this.getModel().getValue("id") + "");
			this.getView().showForm(fsp);
		}
		else if (operate.getOperateKey().equals("bizchangeresume")) {
			//获取当前单据的主键
			long srcbillid = (long) this.getModel().getValue("id");
    		// 打开变更履历表单		
			QFilter qFilter = new QFilter("srcbillid", "=", srcbillid);
			// Resume records whose currentchangenumber is 0 are excluded, so only records with a
			// nonzero change number count as existing history.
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
     			changeResume.setCustomParam("srcbillid",srcbillid);
     			changeResume.setCustomParam("srcbillno", this.getModel().getValue("billno"));
     			this.getView().showForm(changeResume);
    		}
    		else {
    			this.getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录变更履历信息。", "XBillChangeListPlugin_2", "mpscmm-msbd-changemodel", new Object[0]));
    			// Cancelling stops the operation when there is no resume record to show.
    			args.setCancel(true);
    		}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		
		// 变更“是否确认要对当前单据进行变更?”提示框回调事件
		if(evt.getCallBackId().equals("bizchange")) {
			// Only Yes re-invokes the operation; any other result leaves it cancelled from the
			// first pass.
			if(evt.getResult() == MessageBoxResult.Yes) {
				// 点击了“是”，再次提交“执行变更”单据变更操作
				OperateOption operateOption = OperateOption.create();
				// The afterconfirm flag makes beforeDoOperation skip the prompt on this second
				// pass, and the resume flag is read back from the page cache where the first pass
				// stored "true".
				operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
				operateOption.setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME,
						getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME));
				this.getView().invokeOperation("bizchange", operateOption);
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		
		// 如果执行变更成功，需要打开相关的业务单据进行查看
		// 获取事件源
		FormOperate operate = (FormOperate) args.getSource();
		// The null check covers operations that return no result; only a successful "bizchange"
		// goes on to open bills.
		if (args.getOperationResult() != null && args.getOperationResult().isSuccess() 
				&& operate.getOperateKey().equals("bizchange")) {
			// 变更操作成功
			OperationResult opRes = args.getOperationResult();
			@SuppressWarnings("unchecked")
			List<Object> billPks = opRes.getSuccessPkIds();
			
			String srcBillEntity = this.getModel().getDataEntityType().getName();
			
			if (!billPks.isEmpty()) {
				// 获取业务单实体标识
				String xBillEntityID = operate.getOption().getVariableValue("xBillEntityID", "");

				// When the operation did not report xBillEntityID, the business bill entity comes
				// from the change model's xbill field; if that is missing as well, the id stays
				// empty.
				if (StringUtils.isEmpty(xBillEntityID)) {
					DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(srcBillEntity);
					// 没传也通过源单获取变更方案中的业务单实体
					if(changeModel != null && changeModel.getDynamicObject("xbill") != null) {
						xBillEntityID = changeModel.getDynamicObject("xbill").getString("id");
					}
				}
				// 打开变更生成的业务单据，进行查看
				EntityType xBillDt = MetadataServiceHelper.getDataEntityType(xBillEntityID);
				// 通过业务单动态实体，获取源单ID字段
				// 判断源单ID 是否是文本，如果是文本需要用String, 否则直接用主键值
				boolean isText = xBillDt.findProperty("sourcebillid") instanceof TextProp;
				// One query per successful key; each bill found opens in its own main tab.
				for (Object billPk : billPks) {
					QFilter q1;
					if (isText) {
						q1 = new QFilter("sourcebillid", "=", String.valueOf(billPk));
					} else {
						q1 = new QFilter("sourcebillid", "=", billPk);
					}
					// Only bills still in saved status and not marked with changestatus D are
					// opened.
					QFilter q2 = new QFilter("billstatus", "=", StatusEnum.SAVE.getValue());
					// 相关的业务单据包含删除变更状态，需排除
					QFilter q3 = new QFilter("changestatus", "!=", "D");
					
					// queryOne fetches only the id column of a single matching bill.
					DynamicObject xbill = QueryServiceHelper.queryOne(xBillEntityID, "id",
							new QFilter[] { q1, q2, q3 });
					if (xbill != null) {
						// 构建打开表单的参数
						BillShowParameter fsp = new BillShowParameter();
						// 设置打开表单的标识
						fsp.setFormId(xBillEntityID);
						// 设置该表单在主页签中打开
						fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						// 设置数据的主键
						fsp.setPkId(xbill.get("id"));	
						// Carries the cached resume flag into the opened bill's show parameters,
						// where it can be read back through getCustomParam.
						fsp.setCustomParam(ChangeResumeFormConst.ENABLE_CHANGERESUME, getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME));
						
						// 调用父容器打开动态表单界面，视图传入fsp对象
						this.getView().showForm(fsp);
					}
				}
			}
		}
		
	}
	
}
