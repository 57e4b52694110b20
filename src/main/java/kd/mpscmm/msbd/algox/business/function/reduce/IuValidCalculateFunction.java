/*
 * Checks the bills of one inspected entity against the enabled validation conditions of an
 * inspection unit, and turns each failed condition into a log row for a grouped reduce. reduce
 * gathers the row ids from column 0 into batches. For each batch, calculateExtLogic checks the
 * termination flag, loads the bills, runs executeDmfUnit and emits eight-column rows laid out as
 * getResultRowMeta describes. errorNum lives on the instance, so the error total carries across
 * batches and groups, and once it reaches 10,000 later batches emit nothing.
 */
package kd.mpscmm.msbd.algox.business.function.reduce;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.algox.common.helper.ConditionAnalysisHelper;
import kd.mpscmm.msbd.algox.common.helper.InsExecuteHelper;
import kd.mpscmm.msbd.algox.common.util.ReflectUtils;

/**
 * 执行单据智能巡检单元的校验脚本对单据进行校验，并生成巡检日志
 *
 */
public class IuValidCalculateFunction extends GroupReduceFunction {
	/**
	 * 待巡检实体
	 */
	private String inspectEntity;
	/**
	 * 巡检日志头表主键
	 */
	private Long entryId;
	/**
	 * 单据智能巡检单元
	 */
	private DynamicObject inspectUnit;

	/**
	 * Batch threshold, counted in rows rather than distinct ids. With a value of 3 and seven rows,
	 * batches of 3, 3 and 1 are checked. A value of 0 or less makes every row its own batch.
	 */
	private long factBatchMaxNum;
	/**
	 * 错误日志数量
	 */
	private int errorNum = 0;

	/**
	 * Keeps the values later used by every batch: the entity to load, the log header id written
	 * into each row, the unit whose conditions run, and the batch threshold.
	 */
	public IuValidCalculateFunction(String inspectEntity, Long entryId, DynamicObject inspectUnit,long factBatchMaxNum) {
		this.inspectEntity = inspectEntity;
		this.entryId = entryId;
		this.inspectUnit = inspectUnit;
		this.factBatchMaxNum = factBatchMaxNum;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// The set removes duplicate ids, so a batch can hold fewer bills than the row count that
		// triggered it.
		Set<Long> idSet = new HashSet<>(16);
		RowX rowx;
		Long id;
		int count = 0;
		Iterator<RowX> it = iterable.iterator();
		while (it.hasNext()) {
			rowx = it.next();
			id = (Long) rowx.get(0);
			//加入set后完成实际批量数量，执行校验逻辑
			idSet.add(id);
			count++;
			if (count >= factBatchMaxNum) {
				// 执行外部逻辑、封装日志行数据对象
				calculateExtLogic(idSet, collector);
				idSet.clear();
				count = 0;
			}
		}
		//若剩余不足实际批量的单据编码，则需再执行一次校验操作
		if (idSet.size() > 0) {
			// 执行外部逻辑、封装日志行数据对象
			calculateExtLogic(idSet, collector);
			// The set is emptied after the final partial batch too, leaving it empty once the
			// group is done.
			idSet.clear();
		}
	}

	/**
	 * 根据传入的单据id进行校验任务完成外部逻辑调用
	 * 然后将外部校验结果组装为日志行数据
	 * @param idSet 待巡检单据id
	 * @param collector 日志行收集器
	 */
	private void calculateExtLogic(Set<Long> idSet, Collector collector){
		//判断是否终止
		getMulTermination();
		//错误日志达到1万条，直接返回
		if (errorNum >= 10_000) {
			// This limit is checked only after the termination check, so a terminated unit still
			// throws even when no more rows would be written.
			return;
		}
		//加载待巡检单据
		DynamicObject[] bizData = BusinessDataServiceHelper.load(idSet.toArray(),
				EntityMetadataCache.getDataEntityType(inspectEntity));
		//执行校验脚本，返回检验日志
		List<OperateErrorInfo> operateErrorInfoList = executeDmfUnit(inspectEntity, inspectUnit, bizData);
		// The full size of the returned list is added before any cut, so errorNum can exceed
		// 10,000.
		errorNum += operateErrorInfoList.size();
		//超过1万条时只取前1万条
		if (operateErrorInfoList.size() > 10_000) {
			// The cut keeps at most 10,000 rows from one batch.
			operateErrorInfoList = operateErrorInfoList.subList(0, 10_000);
		}
		operateErrorInfoList.stream().sorted(Comparator.comparing(OperateInfo::getTitle));
		//封装巡检日志对象
		int subEntrySize = operateErrorInfoList.size();
		// Sequence numbers start again at 1 for every batch.
		int indexSeq = 1;//序号自增
		// One id per log row is requested in a single call, and row i uses the i-th id.
		long[] DetailPkIdLic = DBServiceHelper.genLongIds("t_msbd_inspectlogentry_e", subEntrySize);
		for (int i = 0; i < subEntrySize; ++i) {
			OperateErrorInfo result = (OperateErrorInfo) operateErrorInfoList.get(i);
			// Slot order must match the field order in getResultRowMeta, because RowX values are
			// positional.
			Object[] subEntry = new Object[8];
			//逐行生成日志数据
			subEntry[0] = DetailPkIdLic[i];
			subEntry[1] = this.entryId;
			subEntry[2] = indexSeq;
			subEntry[3] = result.getPkValue();
			//利用反射，从result中取出entryId
			Object[] reflectFieldsValue = ReflectUtils.reflectFieldsValue(result,new String[]{"entryId"});
			// If the reflected entryId is not a Long, for example when it is null, the row stores
			// 0.
			if (reflectFieldsValue[0] instanceof Long){
				subEntry[4] = reflectFieldsValue[0];
			}else{
				subEntry[4] = 0L;
			}
			subEntry[5] = result.getEntityKey();
			String msg = "";
			// A 600-character message keeps its first 480 characters, while a 512-character
			// message is kept whole.
			if (result.getMessage().length() > 512) {
				msg = result.getMessage().substring(0, 480);
			} else {
				msg = result.getMessage();
			}
			subEntry[6] = msg;
			// The title carries the bill number that executeDmfUnit set. A null title becomes an
			// empty string.
			String title = result.getTitle();
			if (title == null) {
				title = "";
			}
			subEntry[7] = title;
			collector.collect(new RowX (subEntry));
			indexSeq++;
		}

	}

	/**
	 * Declares the eight output columns in the same order that calculateExtLogic fills subEntry.
	 */
	public RowMeta getResultRowMeta() {
		// 巡检日志详细分录 id
		Field fdetailid = new Field("fdetailid", DataType.LongType);
		// 巡检日志头行id
		Field fentryid = new Field("fentryid", DataType.LongType);
		// 序号
		Field fseq = new Field("fseq", DataType.IntegerType);
		// 巡检实体主键
		Field fobjid = new Field("fobjid", DataType.LongType);
		// 智能巡检单元分录id
		Field fobjentryid = new Field("fobjentryid", DataType.LongType);
		// 巡检实体标识
		Field fobjtypeid = new Field("fobjtypeid", DataType.StringType);
		// 巡检描述
		Field fobjdes = new Field("fobjdes", DataType.StringType);
		// 业务唯一标识
		Field fbizuniquesympol = new Field("fbizuniquesympol", DataType.StringType);
		RowMeta rowMeta = new RowMeta(new Field[] {fdetailid, fentryid, fseq, fobjid, fobjentryid, fobjtypeid, fobjdes, fbizuniquesympol});
		return rowMeta;
	}

	/**
	 * Produces one error for each pair of a bill and an enabled condition whose result equals the
	 * condition's trueThrow flag. A single bill can therefore add several errors.
	 */
	private List<OperateErrorInfo> executeDmfUnit(String inspectEntity, DynamicObject dmfUnit,
												  DynamicObject[] bills) {
		// 获取智能巡检单元校验逻辑实体
		DynamicObjectCollection validEntityRows = (DynamicObjectCollection) dmfUnit
				.getDynamicObjectCollection("validentity");
		List<OperateErrorInfo> operateErrorInfoList = new ArrayList<OperateErrorInfo>(16);
		// The bill number is read only when judgeExistsField finds this field in a bill entity.
		// Otherwise titles stay empty and the shorter message format is used.
		String fieldKey = "billno";
		boolean isFieldKeyFlag = judgeExistsField(inspectEntity, fieldKey);
		String billNo = "";
		// 开始循环校验业务数据
		for (DynamicObject bill : bills) {
			if (isFieldKeyFlag) {
				// 获取单据编号
				billNo = bill.getString(fieldKey);
			}
			// 开始循环智能巡检单元校验逻辑
			for (DynamicObject conditionRow : validEntityRows) {
				// Disabled condition rows are skipped, so they never produce errors.
				boolean validEnable = conditionRow.getBoolean("validenable");
				if (!validEnable) {
					continue;
				}
				// Each enabled row's stored validation text is parsed into a ConditionValidation,
				// which supplies the expression, the entity key, the trueThrow flag and the
				// message.
				String expressionEntity = (String) conditionRow.get("validjson_tag");
				ConditionValidation conditionValidation = InsExecuteHelper.getConditionValidation(expressionEntity);
				String expression = conditionValidation.getExpression();
				String entityKey = conditionValidation.getEntityKey();
				CRCondition condition = new CRCondition();
				condition.setExpression(expression);
				// The formula is rebuilt against the inspected entity's metadata for every bill
				// and row pair.
				condition.buildFullFormula(MetadataServiceHelper.getDataEntityType(inspectEntity));
				// 根据校验条件对象进行校验返回结果，true 表示满足校验表达式
				boolean exeResultFlag = ConditionAnalysisHelper.doExeCondition(inspectEntity, bill, condition, entityKey);
				// An example of the match rule: when trueThrow is true, a condition that evaluates
				// to true is logged; when trueThrow is false, a condition that evaluates to false
				// is logged.
				boolean trueThrow = conditionValidation.isTrueThrow();
				// 校验不通过则记录
				if (exeResultFlag == trueThrow) {
					// 记录一条校验逻辑错误日志
					OperateErrorInfo operateerrorinfo = new OperateErrorInfo("DmfUnitService.excuteDmfUnitValidExpression",
							ErrorLevel.Error, bill.getPkValue(), bill.getPkValue());

					// The title holds the bill number, or an empty string when the entity has no
					// billno field.
					operateerrorinfo.setTitle(billNo);

					operateerrorinfo.setEntityKey(inspectEntity);
					String msg = "";
					if (isFieldKeyFlag) {
						msg = String.format(
								ResManager.loadKDString("单据（编号：%1$s）存在如下问题：%2$s",
										"IuValidCalculateFunction_0", "mpscmm-msbd-algox", new Object[] {}),
								billNo, conditionValidation.getMessage().getLocaleValue());
					} else {
						msg = String.format(ResManager.loadKDString("存在如下问题：%s",
								"IuValidCalculateFunction_1", "mpscmm-msbd-algox", new Object[] {}),
								conditionValidation.getMessage().getLocaleValue());
					}
					operateerrorinfo.setMessage(msg);
					operateErrorInfoList.add(operateerrorinfo);
				}
			}
			// The limit is checked only after all conditions of a bill have run. The list is then
			// cut to 10,000, and the remaining bills are not checked.
			if (operateErrorInfoList.size() > 10_000) {
				operateErrorInfoList = operateErrorInfoList.subList(0, 10_000);
				break;
			}
		}
		bills = null;
		return operateErrorInfoList;
	}

	/**
	 * 单据编号是否存在
	 *
	 * @param inspectEntity 待巡检实体
	 * @param fieldKey 字段标识
	 * @return 是否存在该字段
	 */
	private boolean judgeExistsField(String inspectEntity, String fieldKey) {
		// Returns true as soon as any bill entity of the main type defines the field; otherwise it
		// returns false.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(inspectEntity);
		Set<Map.Entry<String, EntityType>> entries = dataEntityType.getAllEntities().entrySet();
		boolean flag = false;
		// 遍历实体，跳过标识含_lk的实体，只在单据实体中查找字段
		for (Map.Entry<String, EntityType> entry : entries) {
			// Entities whose key contains _lk are ignored, as are all entities that are not
			// BillEntityType.
			if (entry.getKey().contains("_lk")) {
				continue;
			}
			EntityType value = entry.getValue();
			if (!(value instanceof BillEntityType)) {
				continue;
			}
			IDataEntityProperty property = value.findProperty(fieldKey);
			if (property != null) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Throws KDBizException when the unit is flagged as terminated. Because it runs at the start
	 * of every batch, termination stops processing before the next batch is loaded.
	 */
	private void getMulTermination(){
		Long inspectUnitId = (Long) inspectUnit.getPkValue();
		boolean mulTermination = InsExecuteHelper.getMulTermination(inspectUnitId);
		if (mulTermination) {
			throw new KDBizException(
					ResManager.loadKDString("该巡检模型已经被终止，终止期间内，不允许再次被执行。",
							"IuValidCalculateFunction_2", "mpscmm-msbd-algox", new Object[] {}));
		}
	}
}
