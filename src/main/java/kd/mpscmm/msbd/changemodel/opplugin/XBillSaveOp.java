/*
 * Around the save of a change bill, this plugin runs the change model's hooks. After the
 * transaction it locks the source bill, writes a field-level change log and can keep a change
 * resume history. beginOperationTransaction passes each bill to the model's beforeXBillSave hook.
 * For each bill, endOperationTransaction marks the source as changing or rejects a second active
 * change, builds and saves the log, records resume rows, and finally calls afterXBillSave. All of
 * this is skipped when no change model is found for the first bill's entity type. The version-zero
 * placeholder and resume rows created here are the ones the delete operation later removes.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeResumeLogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.XlogDirector;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.ChangeXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ChangeBillComparator;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据变更记录保存
 */
@SdkDeprecated
public class XBillSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Fields read in endOperationTransaction are added so they are loaded onto the data
		// entities. The main org field is added only when the entity defines one and it is not
		// already listed; the duplicate-number check needs it.
		super.onPreparePropertys(e);
		// 添加新的属性
		e.getFieldKeys().add("sourcebillid");
		// 业务逻辑的键单号
		e.getFieldKeys().add("changebillno");
		// 单据业务日期
		e.getFieldKeys().add("changebizdate");
		// 变更事由
		e.getFieldKeys().add("changereason");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("version");
		e.getFieldKeys().add("subversion");
		e.getFieldKeys().add("validstatus");
		// 生效组织
		if ((this.billEntityType != null) && (StringUtils.isNotEmpty(this.billEntityType.getMainOrg()))
				&& (e.getFieldKeys().stream().noneMatch(field -> field.equals(this.billEntityType.getMainOrg())))) {
			e.getFieldKeys().add(this.billEntityType.getMainOrg());
		}
	}

	/**
	 * Each bill is passed to the change model's beforeXBillSave hook before the save transaction;
	 * the model is resolved once from the first bill's entity type.
	 */
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		if ((e.getDataEntities() == null) || (e.getDataEntities().length == 0)) {
			return;
		}

		DynamicObject[] bills = e.getDataEntities();
		DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bills[0].getDataEntityType().getName());
		if (changeModel == null) {
			return;
		}

		for (int i = 0; i < bills.length; i++) {
			DynamicObject bill = bills[i];

			ChangeModelHelper.excutePluginMethod(changeModel, "beforeXBillSave", bill);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		if ((e.getDataEntities() == null) || (e.getDataEntities().length == 0)) {
			return;
		}

		DynamicObject[] bills = e.getDataEntities();
		// 获取变更模型
		DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bills[0].getDataEntityType().getName());

		if (changeModel == null) {
			return;
		}
		// 获取变更记录单据体标识
		String XBillLogEntityKey = "plat_xbilllog";
		if (changeModel.getDynamicObject("xbilllog") != null) {
			XBillLogEntityKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
		}

		// 获取是否需要启用变更简历
		String enableChangeResume = getOption().getVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
		String dbRouteKey = bills[0].getDataEntityType().getDBRouteKey();
		// Resume is kept only for entities routed to the scm database; any other route turns it
		// off whatever the option says.
		if (!"scm".equals(dbRouteKey)) {
			// 不是有效物流分支单据不处理变更简历
			enableChangeResume = "false";
		}

		for (int i = 0; i < bills.length; i++) {
			DynamicObject bill = bills[i];
			long sourceBillId;
			// The source id may be stored as a String or as a number, so both forms are read into
			// a long.
			if (bill.get("sourcebillid") instanceof String) {
				sourceBillId = Long.parseLong(bill.getString("sourcebillid"));
			} else {
				sourceBillId = bill.getLong("sourcebillid");
			}
			// 获取源单
			DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(sourceBillId),
					(String) changeModel.getDynamicObject("srcbill").getPkValue());

			// 更新源单 锁定
			if (!BizChangeStatusEnum.CHANGING.getValue().equals(srcBill.get("changestatus"))) {
				// The first save of a change marks the source as changing and writes it at once,
				// which is the lock that later saves check against.
				srcBill.set("changestatus", BizChangeStatusEnum.CHANGING.getValue());
				SaveServiceHelper.update(new DynamicObject[] { srcBill });

			} else {
				// 过滤本单据
				if (bill.getPkValue() != null) {
					// 变更单据编号 不能重复
					QFilter qFilter = new QFilter("changebillno", "=", bill.get("changebillno"));
					// 所属 组织（主业务类型） 不能重复
					MainEntityType type = EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName());
					// The duplicate search is narrowed to the same main org only when the entity
					// has a main org and the bill has it filled.
					if ((StringUtils.isNotEmpty(type.getMainOrg())) && (bill.getDynamicObject(type.getMainOrg()) != null))
						qFilter.and(new QFilter(type.getMainOrg(), "=",
								Long.valueOf(bill.getDynamicObject(type.getMainOrg()).getLong("id"))));
					qFilter.and(new QFilter("changestatus", "!=", "D"));
					DynamicObject temp = BusinessDataServiceHelper.loadSingle(bill.getDataEntityType().getName(), "id",
							new QFilter[] { qFilter });
					// The source is already changing. If another change bill with the same change
					// number and a status other than D exists, a different change is in progress
					// and the save is rejected; finding this bill itself is allowed.
					if ((temp != null) && (!temp.getPkValue().equals(bill.getPkValue()))) {
						throw new KDBizException(ResManager.loadKDString("不能选择正在变更的数据进行变更操作。", "XBillSaveOp_0",
								"mpscmm-msbd-changemodel", new Object[0]));
					}
				}
			}

			// The change bill is reloaded by id through the change model's xbill entity, and it is
			// paired with the source for logging.
			DynamicObject xBill = BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(),
					(String) changeModel.getDynamicObject("xbill").getPkValue());
			String status = BizChangeStatusEnum.CHANGING.getValue();

			// Logs are always built with status CHANGING. When the model lists no loggable fields,
			// no comparator is made and no log is written; otherwise constructXlog runs before
			// saveXlog.
			AbstractXlogBuilder builder = new ChangeXlogBuilder(srcBill, xBill, XBillLogEntityKey, status);
			String[] billfields = ChangeModelHelper.getAllCanLogProperty(changeModel);
			Map<String, Map<String, String>> entryAndOp = ChangeModelHelper.getXBillEntryAndOp(changeModel);
			if (billfields != null) {
				AbstractBillComparator comparator = new ChangeBillComparator(srcBill, xBill,
						new LinkedHashSet<>(Arrays.asList(billfields)), entryAndOp);

				XlogDirector director = new XlogDirector(builder, comparator);
				director.constructXlog();
				
				// 保存日志
				director.saveXlog();
			}

			// All resume work below runs only when the option is still exactly the string true.
			if ("true".equals(enableChangeResume)) {
				// 变更简历Detail记录
				// 源单ID
				long srcbillid = ((Long) srcBill.getPkValue()).longValue();
				// 源单实体
				String srcBillEntity = srcBill.getDataEntityType().getName();
				// 源单编码
				String srcBillNo = srcBill.getString("billno");
				// 源单版本
				String srcBillVersion = srcBill.getString("version");
				// 变更单ID
				long xbillid = ((Long) bill.getPkValue()).longValue();
				// 变更单编码
				String xbillno = bill.getString("changebillno");
				// 变更单实体
				String xbillentity = bill.getDataEntityType().getName();
				// 变更人
				DynamicObject creator = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
				// 变更时间
				Date biztime = bill.getDate("changebizdate");
				// 变更原因
				String xreason = bill.getString("changereason");

				String srcBillSubVersion = srcBill.getString("subversion");

				EntityType changeResumeDetailET = MetadataServiceHelper.getDataEntityType("msbd_changeresumedetail");
				QFilter qFilter1 = new QFilter("srcbillid", "=", Long.valueOf(srcbillid));
				QFilter qFilter2 = new QFilter("xbillid", "=", Long.valueOf(xbillid));
				// Any detail row already stored for this source and change bill pair is deleted
				// first, so saving the same change bill again leaves one detail row with the
				// latest snapshots.
				DeleteServiceHelper.delete("msbd_changeresumedetail", new QFilter[]{qFilter1, qFilter2});
				// 记录变更记录Detail表
				DynamicObject resumeDetailDO = new DynamicObject(changeResumeDetailET);
				resumeDetailDO.set("srcbillid", Long.valueOf(srcbillid));
				resumeDetailDO.set("srcbillno", srcBillNo);
				resumeDetailDO.set("srcbillentity", srcBillEntity);
				resumeDetailDO.set("srcbillversion", srcBillVersion);
				resumeDetailDO.set("xbillid", Long.valueOf(xbillid));
				resumeDetailDO.set("xbillentity", xbillentity);
				resumeDetailDO.set("xbillno", xbillno);
				resumeDetailDO.set("xbiztime", biztime);
				resumeDetailDO.set("xcreator", creator);
				resumeDetailDO.set("xreason", xreason);
				// The head and entry JSON are built from the source and change bills; the entry
				// JSON also uses the change model's field mapping.
				resumeDetailDO.set("crdheadjson_tag", ChangeResumeLogHelper.getBilljson(srcBill, xBill));
				resumeDetailDO.set("crdentryjson_tag", ChangeResumeLogHelper.getBillEntryjson(srcBill, xBill, ChangeModelHelper.getAllXBillInfoMapping(changeModel)));
				SaveServiceHelper.save(new DynamicObject[] { resumeDetailDO });
				// 对同一单据的变更删除之前所有变更记录,再重新生成一条变更记录
				/**
				 * 根据srcbillid, xbillid 查询 msbd_changeresume 表信息
				 * 1、将srcbillid，xbillid,currentchangenumber不等于0 作为filter删除已存在的变更记录
				 * 2、查询srcbillid作为查询条件,currentchangenumber = 0,查询出0版本信息, 如果0版本信息不存在且版本号各级均为1，则生成变更单, 生成变更记录
				 *    如果0版本变更单存在，在查询变更次数作为filter, 查询出当前版本的变更次数，
				 *    保存Resume
				 */
				QFilter qFilter3 = new QFilter("srcbillid", "=", Long.valueOf(srcbillid));
				QFilter qFilter4 = new QFilter("xbillid", "=", Long.valueOf(xbillid));
				QFilter qFilter5 = new QFilter("currentchangenumber", "!=", Integer.valueOf(0));
				// Resume records for this pair are removed except number 0, so saving again
				// replaces this bill's record while any version-zero record stays.
				DeleteServiceHelper.delete("msbd_changeresume", new QFilter[]{qFilter3, qFilter4, qFilter5});

				EntityType changeResumeET = MetadataServiceHelper.getDataEntityType("msbd_changeresume");
				QFilter qFilterZero1 = new QFilter("srcbillid", "=", Long.valueOf(srcbillid));
				QFilter qFilterZero2 = new QFilter("currentchangenumber", "=", Integer.valueOf(0));

				boolean isExistsZero = QueryServiceHelper.exists("msbd_changeresume", new QFilter[]{qFilterZero1, qFilterZero2});

				// A version-zero placeholder is created only on the first change of a source at
				// version 1, subversion 1, with no zero record yet. Its status D and number
				// <billno>_0 are what the delete operation searches for.
				if ((!isExistsZero) && ("1".equals(srcBillVersion)) && ("1".equals(srcBillSubVersion))) {
					DynamicObject zeroXBill = ChangeModelHelper.generateXBilll(srcBillEntity, srcbillid);
					zeroXBill.set("changestatus", "D");
					zeroXBill.set("changebillno", srcBillNo + "_0");
					Object[] inDBZeroXBill = SaveServiceHelper.save(new DynamicObject[]{zeroXBill});
					// The zero resume record is written only if the save returned the placeholder,
					// and its id and change number come from that saved object.
					if ((inDBZeroXBill != null) && (inDBZeroXBill.length > 0) && (inDBZeroXBill[0] != null)) {
						EntityType changeReCordlist = MetadataServiceHelper.getDataEntityType("msbd_changeresume");
						DynamicObject zeroChangeResumeDO = new DynamicObject(changeReCordlist);
						zeroChangeResumeDO.set("xbillid", ((DynamicObject) inDBZeroXBill[0]).getPkValue());
						zeroChangeResumeDO.set("xbillno", ((DynamicObject) inDBZeroXBill[0]).getString("changebillno"));
						zeroChangeResumeDO.set("xvalidstatus", bill.getString("validstatus"));
						zeroChangeResumeDO.set("xbillentity", xbillentity);
						zeroChangeResumeDO.set("xbiztime", biztime);
						zeroChangeResumeDO.set("xcreator", creator);

						zeroChangeResumeDO.set("srcbillid", Long.valueOf(srcbillid));
						zeroChangeResumeDO.set("srcbillentity", srcBillEntity);
						zeroChangeResumeDO.set("srcbillno", srcBillNo);
						zeroChangeResumeDO.set("srcbillversion", srcBillVersion);
						zeroChangeResumeDO.set("srcbillsubversion", srcBillSubVersion);
						zeroChangeResumeDO.set("changemodel", changeModel.getPkValue());
						zeroChangeResumeDO.set("currentchangenumber", Integer.valueOf(0));
						SaveServiceHelper.save(new DynamicObject[]{zeroChangeResumeDO});
					}
				}

				// 记录变更记录record表
				DynamicObject currentChangeResumeDO = new DynamicObject(changeResumeET);
				// Number 0 is excluded from the count. Example: if records 1 and 2 remain after
				// the delete above, the size is 2 and the new number is 3; with no records the
				// number is 1.
				DynamicObjectCollection changeNumbers = QueryServiceHelper.query("msbd_changeresume", "currentchangenumber",
						new QFilter[] {qFilter3, qFilter5 }, "currentchangenumber");
				int currentChangeNumber = 0;

				if ((changeNumbers != null) && (changeNumbers.size() > 0)) {
					currentChangeNumber = changeNumbers.size() + 1;
				} else {
					currentChangeNumber = 1;
				}
				// 源单ID
				currentChangeResumeDO.set("srcbillid", Long.valueOf(srcbillid));
				// 源单实体
				currentChangeResumeDO.set("srcbillentity", srcBillEntity);
				// 源单编码
				currentChangeResumeDO.set("srcbillno", srcBillNo);
				// 源单版本
				currentChangeResumeDO.set("srcbillversion", srcBillVersion);

				currentChangeResumeDO.set("srcbillsubversion", srcBillSubVersion);
				// 变更次数
				currentChangeResumeDO.set("currentchangenumber", Integer.valueOf(currentChangeNumber));
				// 现单据状态
				currentChangeResumeDO.set("xvalidstatus", bill.getString("validstatus"));
				// 变更单ID
				currentChangeResumeDO.set("xbillid", Long.valueOf(xbillid));
				// 变更单实体
				currentChangeResumeDO.set("xbillentity", xbillentity);
				// 变更单编码
				currentChangeResumeDO.set("xbillno", xbillno);
				// 变更时间
				currentChangeResumeDO.set("xbiztime", biztime);
				// 变更原因
				currentChangeResumeDO.set("xreason", xreason);
				// 变更人
				currentChangeResumeDO.set("xcreator", creator);
				// 变更模型
				currentChangeResumeDO.set("changemodel", changeModel.getPkValue());

				SaveServiceHelper.save(new DynamicObject[]{currentChangeResumeDO});

			}
			// The afterXBillSave hook runs last for each bill, after the log and resume work.
			ChangeModelHelper.excutePluginMethod(changeModel, "afterXBillSave", bill);
		}
	}
}
