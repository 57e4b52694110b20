/*
 * Runs every enabled inspection plugin configured on an inspection unit and returns the summed
 * bill and entry counts, plus a flag set when any plugin ran as an AlgoX job. A plugin that
 * chooses program-defined inspection returns its own error list. Otherwise the plugin shapes the
 * filters and fields, and this class counts the matching bills and rejects counts over the
 * configured maximum. In broadcast mode each node keeps only its share of the ids. The data then
 * goes to the plugin in one call, in id chunks or as an AlgoX job, depending on bill and entry
 * counts. Error infos are capped at 10000 and saved as log sub-entries under the log entry id that
 * the shared context maps to the unit id, and progress is written to t_msbd_inspectlogentry.
 */
package kd.mpscmm.msbd.algox.business.logicsexecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.algox.business.function.callback.InspectSuccessCallBack;
import kd.mpscmm.msbd.algox.business.function.input.InspectCustomizedInput;
import kd.mpscmm.msbd.algox.business.function.map.ExtInspectLogMapFunction;
import kd.mpscmm.msbd.algox.business.function.output.InspectCustomizedOutput;
import kd.mpscmm.msbd.algox.business.function.reduce.IuPluginCalculateFunction;
import kd.mpscmm.msbd.algox.common.helper.InsExecuteHelper;
import kd.mpscmm.msbd.algox.common.info.InspectExtExecutorInfo;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.ExeDmfUnitInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * Every path reads its settings from the inherited inspectUnitContext: plan filters, timeout,
 * maximum inspect count, batch size, broadcast shard and the map from unit id to log entry id.
 */
public class IuPluginExecutor extends AbstractInspectUnitExecutor {

	public IuPluginExecutor(InspectUnitContext inspectUnitContext) {
		super(inspectUnitContext);
	}

	/**
	 * 巡检插件（二开）巡检实现
	 *
	 * @param inspectUnit       巡检单元对象
	 * @param inspectUnitQFilter 过滤条件
	 */
	@Override
	public InspectExtExecutorInfo executeUnitLogic(DynamicObject inspectUnit,List<QFilter> inspectUnitQFilter) {
		// The unit's entity reference is cast to a String primary key, which is then used as the
		// entity name in every query below.
		String inspectEntity = (String) inspectUnit.getDynamicObject("entity").getPkValue();
		//巡检过滤条件基于方案
		List<QFilter> inspectPlanQFilter = this.inspectUnitContext.getInspectPlanQFilter();
		Long inspectUnitId = (Long) inspectUnit.getPkValue();
		//插件
		DynamicObjectCollection extPluginEntryList = inspectUnit.getDynamicObjectCollection("pluginentry");
		// These totals add up across all plugins of the unit; isAlgoX becomes 1 once any plugin
		// runs through AlgoX and never goes back to 0.
		int totalBillNum = 0;
		int totalBillEntryNum = 0;
		int isAlgoX = 0;
		//获取SQL下推字段
		String partitionSqlField = inspectUnit.getString("partitionsql");
		for (DynamicObject row : extPluginEntryList) {
			//每次执行程序都当作新的一个插件开始执行，需要重置条件
			// 插件参数配置过滤条件
			List<QFilter> extPlanQFilter = new ArrayList<>(16);
			extPlanQFilter.addAll(inspectPlanQFilter);
			// 插件单据过滤条件
			List<QFilter> extUnitQFilter = new ArrayList<>(16);
			extUnitQFilter.addAll(inspectUnitQFilter);
			//检测方案是否已经被终止，如果已经被终止，则走异常流程
			boolean mulTermination = InsExecuteHelper.getMulTermination((Long) inspectUnit.getPkValue());
			if (mulTermination) {
				throw new KDBizException(ResManager.loadKDString("该巡检模型已经被终止，终止期间内，不允许再次被执行。",
						"IuPluginExecutor_0", "mpscmm-msbd-datamanage", new Object[0]));
			}
			boolean pluginEnable = row.getBoolean("pluginenable");
			if (!pluginEnable) {
				continue;
			}
			String pluginClassUrl = row.getString("pluginclassurl");
			if (StringUtils.isBlank(pluginClassUrl)) {
				continue;
			}
			// Rows that are disabled, have a blank class name or build an object that is not an
			// AbstractDmfPlugin are skipped without error.
			Object pluginClassObj = TypesContainer.createInstance(pluginClassUrl);
			if (!(pluginClassObj instanceof AbstractDmfPlugin)) {
				continue;
			}
			AbstractDmfPlugin pluginService = (AbstractDmfPlugin) pluginClassObj;
			//巡检插件配置信息
			InspectOptionInfo option = InspectOptionInfo.getInstance();
			pluginService.setInspectOptionInfo(option);
			pluginService.beginInspectOperation(option);
			int methodSelect = option.getMethodSelect();
			String customParameter = row.getString("customparameter_tag");
			//巡检方法选择： 0:通用标准化 1：程序代码定义
			ExeDmfUnitInfo exeDmfUnitInfo = new ExeDmfUnitInfo(extPlanQFilter, inspectUnitId,
					extUnitQFilter, customParameter, inspectEntity);
			exeDmfUnitInfo.setTimeOut(this.inspectUnitContext.getTimeOut());
			pluginService.setExeDmfUnitInfo(exeDmfUnitInfo);
			// Standard path: the plugin adds plan filters, names the fields to load and adds unit
			// filters; the plan filters are then appended to the unit list, so one combined list
			// drives the count and every query.
			if (methodSelect == 0) {
				pluginService.onPrepareInspectPlanQFilter(extPlanQFilter);
				PreparePropertysEventArgs preparePropertysEventArgs = new PreparePropertysEventArgs();
				List<String> fieldKeys = new ArrayList<>(16);
				preparePropertysEventArgs.setFieldKeys(fieldKeys);
				pluginService.onPreparePropertys(preparePropertysEventArgs);
				// id is forced into the field list because the counts and the chunked "id in"
				// queries below rely on it.
				if (!fieldKeys.contains("id")) {
					fieldKeys.add("id");
				}
				String queryFieldKeys = String.join(",", fieldKeys);
				pluginService.onPrepareInspectUnitQFilter(extUnitQFilter);
				extUnitQFilter.addAll(extPlanQFilter);
				String fullClassName = pluginService.getClass().getName();
				// The bill and entry counts come back from the count and query steps, not from the
				// errors found.
				InspectExtExecutorInfo inspectExtExecutorInfo = executeUnitLogic(inspectUnitId,
						inspectEntity, queryFieldKeys, extUnitQFilter, pluginService, partitionSqlField);
				totalBillNum = totalBillNum + inspectExtExecutorInfo.getTotalBillNum();
				totalBillEntryNum = totalBillEntryNum + inspectExtExecutorInfo.getTotalBillEntryNum();
				if (inspectExtExecutorInfo.getIsAlgoX() == 1) {
					isAlgoX = 1;
				}
				option = null;
				exeDmfUnitInfo = null;
				pluginService = null;
				continue;
			}
			// Program-defined path: the plugin inspects on its own and returns its errors.
			List<OperateErrorInfo> operateErrorList = pluginService.exeInspectUnitExtPlugin();
			boolean errorListCut = false;
			// Over 10000 errors are cut to 10000 and the loop then stops, so later plugins do not
			// run; for example 12000 errors save 10000 entries and end the unit.
			if (operateErrorList.size() > 10000) {
				operateErrorList = operateErrorList.subList(0, 10000);
				errorListCut = true;
			}
			int totalEntryNum = operateErrorList.size();
			option = null;
			exeDmfUnitInfo = null;
			pluginService = null;
			// Saving starts at the sequence after the one getLogSubEntrySeq reports for this log
			// entry.
			Long entryId = this.inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
			Integer logSubEntrySeq = InsExecuteHelper.getLogSubEntrySeq(
					this.getClass().getName(), entryId);
			InspectLogToolsInfo.syncSaveExpEntry(operateErrorList,
					entryId, logSubEntrySeq + 1);
			// Bill count is the number of distinct pk values among the errors, and entry count is
			// the number of errors; three errors on two bills add 2 and 3.
			Map<Object, List<OperateErrorInfo>> uniqueIdList = operateErrorList.stream().collect(Collectors.groupingBy
					(OperateErrorInfo::getPkValue));
			int totalNum = uniqueIdList.size();
			totalBillNum = totalBillNum + totalNum;
			totalBillEntryNum = totalBillEntryNum + totalEntryNum;
			if (errorListCut) {
				break;
			}
		}
		// The result carries totals from both paths combined.
		InspectExtExecutorInfo inspectExtExecutorInfo =
				InspectExtExecutorInfo.assertInsResult(totalBillNum, totalBillEntryNum);
		inspectExtExecutorInfo.setIsAlgoX(isAlgoX);
		return inspectExtExecutorInfo;
	}

	/**
	 * Counts the bills matching the combined filters, rejects empty or oversized work, then runs
	 * either the broadcast shard or the whole set.
	 */
	private InspectExtExecutorInfo executeUnitLogic(
			Long inspectUnitId, String inspectEntity, String queryFieldKeys,
			List<QFilter> planUnitQFilter, AbstractDmfPlugin pluginService,String partitionSqlField) {
		QFilter[] qFilter = planUnitQFilter.toArray(new QFilter[]{});
		// The count is a distinct id count over the combined filter array.
		int countBizBillNum = ORM.create().count(this.getClass().getName(), inspectEntity,
				"id", qFilter, WithDistinctable.get());
		long maxInspectNum = this.inspectUnitContext.getMaxInspectNum();
		// With no matching bills the plugin is never called and zero counts are returned.
		if (countBizBillNum == 0) {
			return InspectExtExecutorInfo.assertInsResult(new ArrayList<>(16), 0, 0);
		}
		// A maximum of 0 means no limit; with a maximum of 5000 and 6000 matching bills the unit
		// fails with both numbers in the message.
		if (countBizBillNum > maxInspectNum && maxInspectNum != 0L) {
			String expMsg = String.format(ResManager.loadKDString("待巡检数量（%1$d）超过巡检任务上定义的最大巡检数量（%2$d）。",
							"IuPluginExecutor_1", "mpscmm-msbd-datamanage", new Object[0]), countBizBillNum,
					maxInspectNum);
			throw new KDBizException(expMsg);
		}
		ShardingUtil.BroadcastVO broadcast = this.inspectUnitContext.getBroadcast();
		InspectExtExecutorInfo inspectExtExecutorInfo = null;
		// Without broadcast the bill total is the full count; with broadcast it is set inside from
		// the shard size.
		if (broadcast != null) {
			inspectExtExecutorInfo =
					executeBroadCastUnitLogic(broadcast, pluginService, inspectEntity, queryFieldKeys,
							qFilter, countBizBillNum, inspectUnitId,partitionSqlField);
		} else {
			inspectExtExecutorInfo =
					executeSingleUnitLogic(pluginService, inspectEntity, queryFieldKeys, qFilter,
							countBizBillNum, inspectUnitId,partitionSqlField);
			inspectExtExecutorInfo.setTotalBillNum(countBizBillNum);
		}
		return inspectExtExecutorInfo;
	}

	/**
	 * 执行广播的场景下执行的巡检逻辑
	 *
	 * @param broadcast
	 * @param pluginService
	 * @param inspectEntity
	 * @param queryFieldKeys
	 * @param unitQFilter
	 * @param countBizBillNum
	 */
	private InspectExtExecutorInfo executeBroadCastUnitLogic(ShardingUtil.BroadcastVO broadcast,
			AbstractDmfPlugin pluginService, String inspectEntity, String queryFieldKeys,
			QFilter[] unitQFilter, int countBizBillNum, Long inspectUnitId,String partitionSqlField) {
		int index = broadcast.getIndex();
		int total = broadcast.getTotal();
		// 获取所有ID进行分片处理
		List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(inspectEntity,
				unitQFilter, "id", countBizBillNum);
		//当前分片子集待巡检的ID数据
		List<Object> entityDataIdList = new ArrayList<>(16);
		for (int i = 0; i < objectList.size(); ++i) {
			// Round-robin sharding by list position: with total 3 and index 1 this node takes
			// positions 1, 4, 7 and so on. The ids are ordered by id, so every node sees them in
			// the same order and the shards do not overlap.
			if (i % total == index) {
				//筛选出属于自己分片的数据，然后根据给出的过滤条件查询业务数据下的出来
				entityDataIdList.add(objectList.get(i));
			}
		}
		// size and countBizBillNumSlice hold the same value, the number of ids in this node's
		// shard.
		int size = entityDataIdList.size();
		// 本次广播分片的数据
		int countBizBillNumSlice = entityDataIdList.size();
		// 本次广播分片需要巡检的单据数据
		QFilter[] unitQFilterSlice =
				(new QFilter("id", "in", entityDataIdList)).toArray();
		InspectExtExecutorInfo inspectExtExecutorInfo = executeSingleUnitLogic(pluginService,
				inspectEntity, queryFieldKeys, unitQFilterSlice, countBizBillNumSlice,
				inspectUnitId,partitionSqlField);
		inspectExtExecutorInfo.setTotalBillNum(size);
		return inspectExtExecutorInfo;
	}


	/**
	 * 非广播场景下执行的巡检逻辑
	 *
	 * @param pluginService
	 * @param inspectEntity
	 * @param queryFieldKeys
	 * @param unitQFilter
	 * @param factCountBizBillNum
	 * @param inspectUnitId
	 */
	private InspectExtExecutorInfo executeSingleUnitLogic(AbstractDmfPlugin pluginService,
			String inspectEntity, String queryFieldKeys, QFilter[] unitQFilter,
			int factCountBizBillNum, Long inspectUnitId,String partitionSqlField) {
		// A batch size of 0 in the context falls back to 2000.
		long batchMaxNum = this.inspectUnitContext.getBatchMaxNum();
		long defaultBatchMaxNum = batchMaxNum== 0L?2000:batchMaxNum;
		int totalNum =0;
		// With an entry symbol, totalNum counts rows of the joined entry id, so it measures
		// entries; without one it counts main rows by id.
		if(pluginService.getInspectOptionInfo().getBillEntrySympol()!=null&&!"".equals(pluginService.getInspectOptionInfo().getBillEntrySympol())){
			try (DataSet bizData = queryBizDataSet(inspectEntity,
					String.format("id, %s.id entryid",pluginService.getInspectOptionInfo().getBillEntrySympol()), unitQFilter)) {
				totalNum = bizData.count("entryid",false);
			}
		}else{
			try (DataSet bizData = queryBizDataSet(inspectEntity,
					queryFieldKeys, unitQFilter)) {
				totalNum = bizData.count("id",false);
			}
		}
		InspectExtExecutorInfo inspectExtExecutorInfo = InspectExtExecutorInfo.assertInsResult(totalNum);
		// Choice of strategy, with a batch size of 2000: 50000 bills or over 200000 counted rows
		// go to AlgoX; 30000 bills with 150000 rows go to chunked batches; 1500 bills with 8000
		// rows go to one direct call.
		if (factCountBizBillNum > defaultBatchMaxNum ) {
			if (factCountBizBillNum > 40000 || totalNum > 200000) {
				algoXExeData(pluginService, inspectEntity, queryFieldKeys, unitQFilter, factCountBizBillNum, inspectUnitId, defaultBatchMaxNum, partitionSqlField);
				inspectExtExecutorInfo.setIsAlgoX(1);
			} else {
				// The ids are queried with no order field, limited to the counted number, and then
				// split into chunks by batchExeData.
				List<Object> entityDataIdList = QueryServiceHelper.queryPrimaryKeys(inspectEntity,
						unitQFilter, null, factCountBizBillNum);
				batchExeData(inspectEntity, queryFieldKeys, entityDataIdList, defaultBatchMaxNum, pluginService, inspectUnitId);
			}
		} else {
			if (totalNum > 200000) {
				algoXExeData(pluginService, inspectEntity, queryFieldKeys, unitQFilter, factCountBizBillNum, inspectUnitId, defaultBatchMaxNum, partitionSqlField);
				inspectExtExecutorInfo.setIsAlgoX(1);
			} else {
				singleExeData(pluginService, inspectEntity, queryFieldKeys, unitQFilter, inspectUnitId);
			}
		}
		return inspectExtExecutorInfo;
	}


	/**
	 * 数据量较大时，使用AlgoX算法执行方式
	 * @param pluginService
	 * @param inspectEntity
	 * @param queryFieldKeys
	 * @param unitQFilter
	 * @param factCountBizBillNum
	 * @param inspectUnitId
	 * @param defaultBatchMaxNum
	 * @return
	 */
	private List<OperateErrorInfo> algoXExeData(AbstractDmfPlugin pluginService,String inspectEntity,String queryFieldKeys,
			QFilter[] unitQFilter,int factCountBizBillNum,Long inspectUnitId,long defaultBatchMaxNum,String partitionSqlField) {
		// Runs the plugin as a distributed AlgoX job named after the plugin class and writes its
		// results straight into the log detail table.
		InspectOptionInfo inspectOptionInfo = pluginService.getInspectOptionInfo();
		int isAlgoXSymbol =inspectOptionInfo.getIsAlgoXSymbol();

		JobSession algoXJob= AlgoX.createSession(pluginService.getClass().getName());
		Long  entryId = this.inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
		DataSetX inspectResult = null;
		// Mode 0 feeds only ids from the framework's input into one group with no keys, and
		// IuPluginCalculateFunction loads and inspects the data itself using the fields, batch
		// size, entry symbol and log entry id. Any other mode lets the plugin build its own
		// DataSetX from the full field list.
		if(isAlgoXSymbol == 0){
			InspectCustomizedInput inspectCustomizedInput= new InspectCustomizedInput(inspectEntity,unitQFilter,partitionSqlField);
			DataSetX inputDataSetX = algoXJob.fromInput(inspectCustomizedInput.createBizDataInput("id"));
			String billEntrySympol = pluginService.getInspectOptionInfo().getBillEntrySympol();
			IuPluginCalculateFunction pluginCalculateFunction =new IuPluginCalculateFunction(pluginService,
					inspectEntity,queryFieldKeys,entryId,defaultBatchMaxNum,billEntrySympol);
			pluginCalculateFunction.setInspectUnitId(inspectUnitId);
			inspectResult =  inputDataSetX.groupBy(new String[0]).reduceGroup(pluginCalculateFunction);
		}else{
			InspectCustomizedInput inspectCustomizedInput= new InspectCustomizedInput(inspectEntity,unitQFilter,partitionSqlField);
			DataSetX dataSetX = algoXJob.fromInput(inspectCustomizedInput.createBizDataInput(queryFieldKeys));
			DataSetX result = pluginService.exeInspectUnitExtPlugin(dataSetX);
			// A plugin that returns no DataSetX ends the method before any job output is defined
			// or committed.
			if(result==null){
				return Collections.emptyList();
			}
			// ExtInspectLogMapFunction turns the plugin's rows into log rows for the log entry.
			inspectResult = result.map(new ExtInspectLogMapFunction(0,entryId));
		}
		// The result rows must supply the eight columns in the order of the placeholders, since
		// the output is built from the result's row meta and this statement on the scm route.
		String insertSql = "insert into t_msbd_inspectlogentry_e(fdetailid,fentryid,fseq,fobjid,fobjentryid,fobjtypeid,fobjdes,fbizuniquesympol)" +
				" values(?,?,?,?,?,?,?,?)";
		InspectCustomizedOutput inspectCustomizedOutput = new InspectCustomizedOutput(inspectResult.getRowMeta(),insertSql,"scm");
		inspectResult.output(inspectCustomizedOutput);
		//前台设置的需要前减去后退出时间
		long timeOut = this.inspectUnitContext.getTimeOut();
		int commitTimeOut = Integer.parseInt(String.valueOf(timeOut))-5;
		int runningTimeOut =commitTimeOut-5;
		// The commit is asynchronous, so the method returns before the job finishes and
		// InspectSuccessCallBack handles completion for the log entry; the empty list returned is
		// not used by the callers.
		algoXJob.asyncCommit(commitTimeOut,runningTimeOut, TimeUnit.SECONDS,
				new InspectSuccessCallBack(entryId));
		return Collections.emptyList();
	}
	/**
	 * 数量不超过批量规模时，直接进行单次执行。
	 * @param pluginService
	 * @param inspectEntity
	 * @param queryFieldKeys
	 * @param unitQFilter
	 * @param inspectUnitId
	 */
	private void singleExeData(AbstractDmfPlugin pluginService,String inspectEntity,String queryFieldKeys,
							   QFilter[] unitQFilter,Long inspectUnitId) {
		String simpleName = pluginService.getClass().getSimpleName();
		List<OperateErrorInfo> operateErrorInfoList=null;
		String billEntrySympol = pluginService.getInspectOptionInfo().getBillEntrySympol();
		Long entryId = this.inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
		//业务数据类型：0按对象数组执行，否则按DataSet执行
		int bizDataType = pluginService.getInspectOptionInfo().getBizDataType();
		if(bizDataType==0){
			if(billEntrySympol!=null&&!"".equals(billEntrySympol)){
				// The per-bill entry counts come from grouping the "id, symbol.id entryid" rows by
				// id. getTotalEntryIdNum closes what it is given, so it gets a copy and the
				// original stays readable for getBatchIdList.
				try (DataSet filterDataSet = queryBizDataSet(inspectEntity,
						"id,".concat(billEntrySympol.concat(".").concat("id").concat(" entryid")), unitQFilter)) {
					DataSet entryIdDataSet = filterDataSet.groupBy(new String[]{"id"}).count("entryid").finish();
					DataSet totalEntryIdDataSet = entryIdDataSet.copy();
					Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
					// At 10000 or more entries in total, the bills are run in the entry-balanced
					// batches from getBatchIdList; below that, everything goes to the plugin in
					// one call.
					if(totalEntryIdNum>=10000){
						operateErrorInfoList = new ArrayList<>(16);
						List<Set<Object>>  batchIdList = getBatchIdList(entryIdDataSet);
						// Progress is written after every number batches, with number equal to
						// batches divided by 10 rounded up. With 23 batches number is 3, so
						// updates follow batches 3, 6 up to 21 with steps 1 to 7; with 10 or fewer
						// batches every batch updates.
						int remainder = batchIdList.size() % 10;
						int number = batchIdList.size()/10;
						if(remainder!=0){
							number = number+1;
						}
						int i=1;
						int n = 1;
						for (Set<Object> singleBatch : batchIdList) {
							DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys,
									(new QFilter("id", "in", singleBatch)).toArray());
							List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataArray);
							if (operateErrorInfo != null && operateErrorInfo.size() > 0) {
								operateErrorInfoList.addAll(operateErrorInfo);
							} else {
								operateErrorInfo = null;
							}
							bizDataArray = null;
							if (n == i * number) {
								executeSql("update t_msbd_inspectlogentry set fruningprocess =? where fentryid=?",
										new Object[]{InsExecuteHelper.getPluginProcessValue(i), entryId});
								i++;
							}
							n++;
							// Remaining batches are skipped once 10000 errors have been collected.
							if (operateErrorInfoList.size() >= 10000) {
								break;
							}
						}
						batchIdList.clear();
						batchIdList = null;
					}else{
						DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, unitQFilter);
						operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataArray);
						bizDataArray = null;
					}
				}
			}else{
				DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, unitQFilter);
				operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataArray);
			}
		}else{
			// Same flow as the array branch, but each batch DataSet is closed right after the
			// plugin returns, processed batches are removed from the list, and the stop test is
			// more than 10000 errors.
			if(billEntrySympol!=null&&!"".equals(billEntrySympol)){
				try (DataSet filterDataSet = queryBizDataSet(inspectEntity,
						"id,".concat(billEntrySympol.concat(".").concat("id").concat(" entryid")), unitQFilter)) {
					DataSet entryIdDataSet = filterDataSet.groupBy(new String[]{"id"}).count("entryid").finish();
					DataSet totalEntryIdDataSet = entryIdDataSet.copy();
					Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
					if(totalEntryIdNum>=10000){
						operateErrorInfoList = new ArrayList<>(16);
						List<Set<Object>>  batchIdList = getBatchIdList(entryIdDataSet);
						Iterator<Set<Object>> batchIdIterator = batchIdList.iterator();
						int remainder = batchIdList.size() % 10;
						int number = batchIdList.size()/10;
						if(remainder!=0){
							number = number+1;
						}
						int i=1;
						int n = 1;
						while (batchIdIterator.hasNext()) {
							Set<Object> singleBatch = batchIdIterator.next();
							DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys,
									(new QFilter("id", "in", singleBatch)).toArray());
							List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataSet);
							if (bizDataSet != null){
								bizDataSet.close();
							}
							if (operateErrorInfo != null && operateErrorInfo.size() > 0) {
								operateErrorInfoList.addAll(operateErrorInfo);
							} else {
								operateErrorInfo = null;
							}
							if (n == i * number) {
								executeSql("update t_msbd_inspectlogentry set fruningprocess =? where fentryid=?",
										new Object[]{InsExecuteHelper.getPluginProcessValue(i), entryId});
								i++;
							}
							n++;
							if (operateErrorInfoList.size() > 10000) {
								break;
							}
							batchIdIterator.remove();
						}
						batchIdList = null;
					}else{
						DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys,unitQFilter);
						operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataSet);
						if (bizDataSet != null){
							bizDataSet.close();
						}
					}
				}
			}else{
				DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, unitQFilter);
				operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataSet);
				if (bizDataSet != null){
					bizDataSet.close();
				}
			}
		}
		// The final list is capped at 10000 and saved only when it has entries, after the sequence
		// that getLogSubEntrySeq reports.
		if (operateErrorInfoList.size() > 10000) {
			operateErrorInfoList = operateErrorInfoList.subList(0, 10000);
		}
		if (operateErrorInfoList.size() > 0) {
			Integer logSubEntrySeq = InsExecuteHelper.getLogSubEntrySeq(this.getClass().getName(), entryId);
			InspectLogToolsInfo.syncSaveExpEntry(operateErrorInfoList, entryId, logSubEntrySeq + 1);
		}
	}



	/**
	 * 当过滤得到的数据大于批量规模，则执行批量规模的循环处理处理逻辑
	 *
	 * @param pluginService
	 * @param objectList
	 * @param factBatchMaxNum
	 */
	private void batchExeData(String inspectEntity,String queryFieldKeys,
							  List<Object> objectList, long factBatchMaxNum, AbstractDmfPlugin pluginService,
							  Long inspectUnitId) {
		// Runs the id list chunk by chunk, saving each chunk's errors before the next, so memory
		// holds at most one chunk of data and errors.
		List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(16);
		int size = objectList.size();

		// Chunk size is the batch size; the progress step is the chunk count divided by 10 rounded
		// up, so 13 chunks update after every 2nd chunk.
		List<List<Object>> partitionList = InsExecuteHelper.partition(objectList,
				(int) factBatchMaxNum);

		int bizDataType = pluginService.getInspectOptionInfo().getBizDataType();
		String fullClassName = pluginService.getClass().getName();
		Long entryId = this.inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
		//更新明细执行进度
		int remainder = partitionList.size() % 10;
		int number = partitionList.size()/10;

		if(remainder!=0){
			number = number+1;
		}
		int i=1;
		int n = 1;
		try {
			// The sequence is read once; after each save it moves past the saved rows so the next
			// save does not reuse numbers.
			Integer logSubEntrySeq = InsExecuteHelper.getLogSubEntrySeq(this.getClass().getName(), entryId);
			int countEntryNum = 0;
			Iterator<List<Object>> batchBillNoIterator = partitionList.iterator();
			while (batchBillNoIterator.hasNext()) {
				List<Object> batchBillNo = batchBillNoIterator.next();
				// A termination found between chunks throws, and the catch below rewraps it with
				// the stack trace in the message.
				getMulTermination(inspectUnitId);
				String billEntrySympol = pluginService.getInspectOptionInfo().getBillEntrySympol();
				QFilter[] qFilterIdArray = (new QFilter("id", "in", batchBillNo)).toArray();

				// Each chunk follows the same entry-symbol and data-type branching as
				// singleExeData, scoped to the chunk's ids.
				if(bizDataType==0){
					if(billEntrySympol!=null&&!"".equals(billEntrySympol)){
						//按照单据分录分批次查询
						try (DataSet filterDataSet = queryBizDataSet(inspectEntity,
								"id,".concat(billEntrySympol.concat(".").concat("id").concat(" entryid")), qFilterIdArray)) {
							DataSet entryIdDataSet = filterDataSet.groupBy(new String[]{"id"}).count("entryid").finish();
							DataSet totalEntryIdDataSet = entryIdDataSet.copy();
							Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
							if(totalEntryIdNum>=10000){
								List<Set<Object>>  batchIdList = getBatchIdList(entryIdDataSet);
								for (Set<Object> singleBatch : batchIdList) {
									DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys,
											(new QFilter("id", "in", singleBatch)).toArray());
									List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin
											(bizDataArray);
									if (operateErrorInfo.size() <= 0) {
										operateErrorInfo = null;
									} else {
										operateErrorInfoList.addAll(operateErrorInfo);
									}
									// Inside a chunk, remaining entry batches are skipped once
									// 10000 errors are collected.
									if (operateErrorInfoList.size() >= 10000) {
										break;
									}
									bizDataArray =null;
								}
							}else{
								DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys,
										qFilterIdArray);
								operateErrorInfoList.addAll(pluginService.exeInspectUnitExtPlugin
										(bizDataArray));
								bizDataArray =null;
							}
						}
					}else{
						DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys,
								qFilterIdArray);
						operateErrorInfoList.addAll(pluginService.exeInspectUnitExtPlugin
								(bizDataArray));
						bizDataArray =null;
					}

				}else{
					if(billEntrySympol!=null&&!"".equals(billEntrySympol)){
						//按照单据分录分批次查询
						try (DataSet filterDataSet = queryBizDataSet(inspectEntity,
								"id,".concat(billEntrySympol.concat(".").concat("id").concat(" entryid")), qFilterIdArray)) {
							DataSet entryIdDataSet = filterDataSet.groupBy(new String[]{"id"}).count("entryid").finish();
							DataSet totalEntryIdDataSet = entryIdDataSet.copy();
							Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
							if(totalEntryIdNum>=10000){
								List<Set<Object>>  batchIdList = getBatchIdList(entryIdDataSet);
								Iterator<Set<Object>> batchIdIterator = batchIdList.iterator();
								while (batchIdIterator.hasNext()) {
									Set<Object> singleBatch = batchIdIterator.next();
									DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys,
											(new QFilter("id", "in", singleBatch)).toArray());
									List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin
											(bizDataSet);
									if (bizDataSet != null){
										bizDataSet.close();
									}
									if (operateErrorInfo.size() <= 0) {
										operateErrorInfo = null;
									} else {
										operateErrorInfoList.addAll(operateErrorInfo);
									}
									if (operateErrorInfoList.size() >= 10000) {
										break;
									}
									batchIdIterator.remove();
								}
								batchIdList =null;
							}else{
								DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, qFilterIdArray);
								List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin
										(bizDataSet);
								if (operateErrorInfo != null && operateErrorInfo.size() > 0) {
									operateErrorInfoList.addAll(operateErrorInfo);
								} else {
									operateErrorInfo = null;
								}
								if (bizDataSet != null){
									bizDataSet.close();
								}
							}
						}

					}else {
						DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys,
								qFilterIdArray);
						List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataSet);
						if (operateErrorInfo != null && operateErrorInfo.size() > 0) {
							operateErrorInfoList.addAll(operateErrorInfo);
						} else {
							operateErrorInfo = null;
						}
						if (bizDataSet != null){
							bizDataSet.close();
						}
					}

				}

				if (n == i * number) {
					executeSql("update t_msbd_inspectlogentry set fruningprocess =? where fentryid=?",
							new Object[]{InsExecuteHelper.getPluginProcessValue(i), entryId});
					i++;
				}
				waitTime(500L);

				n++;
				batchBillNoIterator.remove();
				// Chunks with no errors save nothing. At 10000 or more errors, the first 10000 are
				// saved and the run ends. Otherwise the errors are saved and counted, and the run
				// ends once the running count passes 10000. Chunks with 4000, 5000 and 3000 errors
				// save at seq s+1, s+4002 and s+9003 and stop at 12000.
				if (operateErrorInfoList.size() <= 0) {
					continue;
				} else if (operateErrorInfoList.size() >= 10000) {
					operateErrorInfoList = operateErrorInfoList.subList(0, 10000);
					InspectLogToolsInfo.syncSaveExpEntry(operateErrorInfoList,
							entryId, logSubEntrySeq + 1);
					operateErrorInfoList.clear();
					break;
				} else {
					InspectLogToolsInfo.syncSaveExpEntry(operateErrorInfoList,
							entryId, logSubEntrySeq + 1);
					countEntryNum = countEntryNum + operateErrorInfoList.size();
					logSubEntrySeq = logSubEntrySeq + operateErrorInfoList.size() + 1;
					operateErrorInfoList.clear();
					if (countEntryNum > 10000) {
						break;
					}
				}
			}
		} catch (Exception e) {
			String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
			throw new KDBizException(expMsg);
		} finally {
			partitionList = null;
			pluginService = null;
			// The caller's id list is emptied here, so it cannot be reused after this call.
			objectList.clear();
			objectList = null;
		}
	}

	/**
	 * 计算总的分录id集合总数
	 *
	 * @param totalEntryIdDataSet
	 * @return
	 */
	public Long getTotalEntryIdNum(DataSet totalEntryIdDataSet) {
		// Sums the per-bill entry counts into one total and closes the DataSet it is given; bills
		// with 4, 6 and 9000 entries give 9010.
		Long totalEntryIdNum;
		try {
			// A group-by with no keys collapses every row into one, so next reads that single sum
			// row.
			DataSet totalEntryId = totalEntryIdDataSet.groupBy().sum("entryid").finish();
			try {
				totalEntryIdNum = totalEntryId.next().getLong("entryid");
				totalEntryIdDataSet.close();
			} finally {
				if (totalEntryId != null) {
					totalEntryId.close();
				}
			}
			return totalEntryIdNum;
		} catch (Exception e) {
			String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
			throw new KDBizException(expMsg);
		}
	}

	/**
	 * 按分录数量将单据id分批，分录数不少于1万的单据单独成批，其余单据累计分录数不足1万的归为一批
	 *
	 * @param entryIdDataSet
	 * @return
	 */
	private List<Set<Object>> getBatchIdList(DataSet entryIdDataSet) {
		// Two passes: a copy is scanned first to give every bill with 10000 or more entries its
		// own batch, then the original rows fill running batches that stay under 10000 entries.
		List<Set<Object>> partition = new ArrayList<>(16);
		//分录数不少于1万的单据各自单独成批
		Set<Object> maxNum = new HashSet<>(16);
		DataSet maxNumDataSet = entryIdDataSet.copy();
		try {
			for (Row row : maxNumDataSet) {
				int entryIdCount = row.getInteger("entryid");
				Long id = row.getLong("id");
				if (entryIdCount >= 10000) {
					maxNum.add(id);
					Set maxBillIdSet = new HashSet<>(16);
					maxBillIdSet.add(id);
					partition.add(maxBillIdSet);
				}
			}
		} finally {

			if (maxNumDataSet != null) {
				maxNumDataSet.close();
			}
		}
		int m = 0;
		Set<Object> addUpIdSet = new HashSet<>(16);
		// A bill whose count would take the running sum to 10000 closes the current batch and
		// starts the next one. Counts 3000, 4000, 5000, 12000, 2000 give {12000}, {3000, 4000} and
		// {5000, 2000}.
		for (Row row : entryIdDataSet) {
			Long id = row.getLong("id");
			if (maxNum.contains(id)) {
				continue;
			}
			int entryIdCount = row.getInteger("entryid");
			m += entryIdCount;
			if (m < 10000) {
				addUpIdSet.add(id);
			} else {
				partition.add(addUpIdSet);
				addUpIdSet = new HashSet<>(16);
				addUpIdSet.add(id);
				m = entryIdCount;
			}
		}
		// The last running batch is always added, so it is empty when every bill went into a batch
		// of its own.
		partition.add(addUpIdSet);
		return partition;
	}



	/**
	 * 检测巡检模型是否已经被终止，已终止则抛出异常
	 *
	 * @return boolean
	 */
	private boolean getMulTermination(Long inspectUnitId) {
		//检测方案是否已经被终止，如果已经被终止，则走异常流程
		boolean mulTermination = InsExecuteHelper.getMulTermination(inspectUnitId);
		if (mulTermination) {
			throw new KDBizException(ResManager.loadKDString("该巡检模型已经被终止，终止期间内，不允许再次被执行。","IuPluginExecutor_0", "mpscmm-msbd-datamanage", new Object[0]));
		}
		return false;
	}

	/**
	 * 运行对应的sql语句
	 *
	 * @param sqlTemp 当前的sql
	 * @param params
	 */
	private void executeSql(String sqlTemp, Object[] params) {
		// All progress updates go through the scm database route with positional parameters.
		DB.execute(DBRoute.of("scm"), sqlTemp, params);
	}
}
