/*
 * Writes reserved quantities from reserve records back onto balance tables. It does this with
 * batched additive UPDATE statements and picks one of three paths: a plain detail path, a
 * high-heat path that inserts rows into a reserve preparation table instead, and an aggregate path
 * that updates both detail balances and the reserve aggregate table. After writing, a path can run
 * a negative check that looks for rows whose base quantity is below the reserved base quantity. If
 * the check fails, the path undoes its own writes, either with negated parameters or by deleting
 * the inserted preparation rows, and rethrows. Thread-cache keys choose the path and mark remove
 * operations. Removal reuses the same write-back by negating the record quantities in place before
 * the write and again after it.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bal.util.BalQuery;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * 回写业务单据预留数量至余额表
 */
public class BalanceHelper {

	/**
	 * Standard reserve columns on the balance side. Each one is resolved through a ColsMap to a
	 * real property and grouped by table group. STD_BAL_COL_MAP then maps it to the record field
	 * that supplies its value.
	 */
	private static final String[] WRITE_BACK_QTY_PROS = {"reserve_base_qty", "reserve_qty", "reserve_qty2nd"};

	/**
	 * Entity name of the reserve preparation table. High-heat writes insert into its physical
	 * table, rollbacks delete from it by id, and negative checks sum its baseqty per invid when
	 * parameter INV0007 is on.
	 */
	private static final String RESERVE_SP = "msmod_reserve_bal_sp";

	/**
	 * Maps each balance-side reserve column to the reserve record field that holds the quantity;
	 * for example, reserve_base_qty reads the record's base_qty. getParam4WriteBack needs every
	 * WRITE_BACK_QTY_PROS entry to be a key here.
	 */
	private static final Map<String, String> STD_BAL_COL_MAP;
	static {
		Map<String, String> tempMap = new HashMap<>(4);
		tempMap.put("reserve_base_qty", "base_qty");
		tempMap.put("reserve_qty", "qty");
		tempMap.put("reserve_qty2nd", "qty2nd");
		// Wrapped read-only so this shared static lookup cannot be changed at runtime.
		STD_BAL_COL_MAP = Collections.unmodifiableMap(tempMap);
	}

	/**
	 * 回写预留数量
	 * @param bal
	 * @param records
	 * @param colsMap
	 * @param checkNegative
	 */
	public static void writeBackBalQty(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
		// The order of these checks matters. Aggregate mode is tested first, so it wins even
		// inside a high-heat transaction and handles high heat itself. Otherwise a
		// reserveHighHotTransId in the thread cache selects the preparation-table path; with
		// neither, direct UPDATEs go to the balance table.
		if(ReserveAggregateHelper.isAggregate()){
			writeBackBalQtyForAggregate(bal, records, colsMap, checkNegative);
		}else if(ThreadCache.get("reserveHighHotTransId") != null){
			writeBackQtyForDetailHighHot(bal,records,colsMap,checkNegative);
		}else{
			writeBackBalQtyForDetail(bal, records, colsMap, checkNegative);
		}
	}

	/**
	 * 明细未启用回写预留数量
	 * @param bal
	 * @param records
	 * @param colsMap
	 * @param checkNegative
	 */
	public static void writeBackDetailBalNotSup(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative){
		// Unlike writeBackBalQty, this always takes the detail path, even in aggregate or
		// high-heat mode. It joins any current transaction and runs the negative check inside that
		// transaction, so a failed check rolls back through the exception rather than through
		// negated SQL.
		writeBackBalForDetailNotSup( bal,records, colsMap, checkNegative);
	}

	/**
	 * Splits the records three ways. Records with no scheme, or with ispredict set, get only the
	 * plain detail write-back. Records with a bal_id update both the detail balance and the
	 * aggregate. Records without a bal_id update only the aggregate. The bal_id group is merged
	 * into the aggregate list only after its detail write, so the aggregate update covers both
	 * groups.
	 */
	private static void writeBackBalQtyForAggregate(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
		/* 进行拆分 */
		// 无方案或方案未上线
		List<DynamicObject> oldReserveList = new ArrayList<DynamicObject>(8);
		// 有bal_id
		List<DynamicObject> detailRecordList = new ArrayList<DynamicObject>(8);
		// 无bal_id
		List<DynamicObject> aggRecordList = new ArrayList<DynamicObject>(8);
		groupRecordForAgg(records,oldReserveList,detailRecordList,aggRecordList);

		// The undo map returned here is not kept, so any aggregate rollback below reverses only
		// the detailRecordList write, not this one.
		writeBackBalQtyForDetail(bal,oldReserveList,colsMap,checkNegative);

		// 更新预留汇总单
		if(detailRecordList.size()>0 || aggRecordList.size()>0){
			// 查询已上线字段
			List<String> aggregateField = ReserveAggregateHelper.getAggregateField();

			// The high-heat detail write returns the ids of the inserted preparation rows, or null
			// when detailRecordList is empty. The aggregate step deletes those rows again if its
			// own negative check fails.
			if(ThreadCache.get("reserveHighHotTransId") != null) {// 高热
				long[] ids = writeBackQtyForDetailHighHot(bal,detailRecordList,colsMap,checkNegative);
				// Appended only after the detail write, so these records' aggregateid rows also
				// receive the quantity while the detail list itself stays as it was.
				aggRecordList.addAll(detailRecordList);
				updateAggReserveQtyForHighHot(checkNegative,aggRecordList,ids);
			}else{
				// 若明细没有记录,update返回值null
				Map<String, List<Object[]>> unBatchSqlMap = writeBackBalQtyForDetail(bal,detailRecordList,colsMap,checkNegative);
				aggRecordList.addAll(detailRecordList);
				// Passes the detail undo map along so that an aggregate failure can also reverse
				// the committed detail write.
				updateAggReserveQty(checkNegative,aggRecordList,aggregateField,unBatchSqlMap);
			}
		}
	}

	/**
	 * 高热事务下插入预留汇总的准备表数据，负数检查失败时删除已插入的准备表数据
	 * @param checkNegative
	 * @param aggRecordList
	 * @param detailIds
	 */
	private static void updateAggReserveQtyForHighHot(boolean checkNegative, List<DynamicObject> aggRecordList, long[] detailIds) {
		//插入汇总SP
		long[] ids = insertSpData("msmod_reserveaggre",aggRecordList,"aggregateid");
		// Aggregate rows go into the same preparation table, with balance name msmod_reserveaggre
		// and invid taken from aggregateid. When INV0007 is on, the check below includes these
		// pending amounts because it sums preparation rows per invid.
		if (checkNegative) {
			try{
				checkNegativeInventoryForAgg(aggRecordList);
			}catch (KDBizException e0) {
				// Cleanup runs in a fresh transaction so its deletes commit on their own before
				// the check error is rethrown. It removes both the detail rows from this call and
				// the aggregate rows.
				try (TXHandle tx1 = TX.requiresNew("updateUnAggReserveQtyForHighHot")) {
					try {
						//删除明细SP 若detailIds存在
						if(detailIds != null && detailIds.length > 0) {
							// detailIds is null when there were no detail records, which is why it
							// is guarded before being used as an IN list.
							DeleteServiceHelper.delete(RESERVE_SP, new QFilter[]{new QFilter("id","in",detailIds)});
						}
						// 删除汇总SP
						DeleteServiceHelper.delete(RESERVE_SP, new QFilter[]{new QFilter("id","in",ids)});

						// For remove operations, the removal-operation records built during the
						// insert are deleted too, keeping them in step with the preparation rows.
						if("remove".equals(ThreadCache.get("ReserveOpType"))) {
							ReserveService.deleteRemoveOpRecordByReserveRecord(aggRecordList);
						}
					} catch (Exception e) {
						// If cleanup fails, this cleanup transaction is rolled back and its
						// exception propagates in place of the original check error.
						tx1.markRollback();
						throw e;
					}
				}
				throw e0;
			}
		}
	}

	/**
	 * Each record goes into exactly one list. Scheme 0 or ispredict true goes to oldReserveList.
	 * Otherwise a non-null, non-zero bal_id goes to detailRecordList, and everything else goes to
	 * aggRecordList. For example, scheme 5 with ispredict false and bal_id 0 lands in
	 * aggRecordList.
	 */
	private static void groupRecordForAgg(Collection<DynamicObject> records,List<DynamicObject> oldReserveList,List<DynamicObject> detailRecordList,List<DynamicObject> aggRecordList){
		for (DynamicObject record : records) {
			long schemeId = record.getLong("reserve_scheme");
			if(0L == schemeId){
				oldReserveList.add(record);
				continue;
			}else{
				// 方案存在 未上线
				if(record.getBoolean("ispredict")){
					oldReserveList.add(record);
					continue;
				}else if(record.get("bal_id") != null && record.getLong("bal_id") != 0L) {
					// 方案存在 & 已上线 & bal_id有值
					detailRecordList.add(record);
					continue;
				}else{
					// 方案存在 & 已上线 & bal_id为空
					aggRecordList.add(record);
					continue;
				}
			}
		}
	}

	/**
	 * 更新预留汇总单的预留数量，失败时回滚预留明细数量
	 * @param checkNegative
	 * @param records
	 * @param aggregateField
	 * @param unBatchSqlMap
	 */
	private static void updateAggReserveQty(boolean checkNegative, List<DynamicObject> records,List<String> aggregateField,Map<String, List<Object[]>> unBatchSqlMap) {
		//更新预留汇总单
		if(records == null || records.size() == 0){
			return;
		}
		// 拼sql
		List<Object[]> paramList = new ArrayList<>(8);
		Object[] param;
		// One parameter row per record, in placeholder order: base quantity first; then qty and
		// qty2nd, but only when unit and unit2nd are aggregate fields (otherwise zero, which
		// leaves those columns unchanged); then the aggregate id as the WHERE key, which
		// sortSqlParamList sorts on.
		for (DynamicObject record : records) {
			param = new Object[4];
			param[0] = record.getBigDecimal("base_qty");
			param[1] = aggregateField.contains("unit") ? record.getBigDecimal("qty"):BigDecimal.ZERO;
			param[2] = aggregateField.contains("unit2nd") ? record.getBigDecimal("qty2nd"):BigDecimal.ZERO;
			param[3] = record.getLong("aggregateid");
			paramList.add(param);
		}
		if (paramList.size() > 0) {
			// 更新预留汇总单
			MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
			DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
			String sql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
			// The aggregate update commits in its own new transaction, independent of the detail
			// write, which has already committed in a separate one.
			try (TXHandle tx = TX.requiresNew("updateAggReserveQty")) {
				try {
					DB.executeBatch(route, sql, sortSqlParamList(paramList));

					if("remove".equals(ThreadCache.get("ReserveOpType"))) {
						ReserveService.buildRemoveOpRecordByReserveRecord(records);
					}
				} catch (Exception e) {
					// 异常回写预留明细数量
					if(unBatchSqlMap != null){
						try(TXHandle tx1 = TX.requiresNew("unWriteBackBalQty")){
							try {
								for (Map.Entry<String, List<Object[]>> sqlEntry : unBatchSqlMap.entrySet()) {
									executeBatch(route, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
								}
							} catch (Exception e1) {
								tx1.markRollback();
								throw e1;
							}
						}
					}
					// Marked after the detail undo so the aggregate batch is discarded together
					// with the exception.
					tx.markRollback();
					throw e;
				}
			}

			// 在检查余额表负数
			if (checkNegative) {
				// The check runs after both commits, so a failure must undo both layers by hand.
				// First the negated detail SQL and the removal-op deletion run in one new
				// transaction, then updateUnAggReserveQty subtracts the aggregate amounts.
				try{
					checkNegativeInventoryForAgg(records);
				}catch (KDBizException e0) {
					// 可用数量或预留数量出现负数 回写预留明细数据
					if(unBatchSqlMap != null){
						try(TXHandle tx2 = TX.requiresNew("unWriteBackBalQty")){
							try {
								for (Map.Entry<String, List<Object[]>> sqlEntry : unBatchSqlMap.entrySet()) {
									executeBatch(route, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
								}
								if("remove".equals(ThreadCache.get("ReserveOpType"))) {
									ReserveService.deleteRemoveOpRecordByReserveRecord(records);
								}
							} catch (Exception e1) {
								tx2.markRollback();
								throw e1;
							}
						}
					}
					// 清空预留汇总
					updateUnAggReserveQty(records,aggregateField);
					// Rethrows the check error after both undos. An exception thrown by the detail
					// undo propagates instead and skips the aggregate undo.
					throw e0;
				}
			}
		}
	}

	/**
	 * 扣回已回写到预留汇总单的预留数量
	 */
	private static void updateUnAggReserveQty(List<DynamicObject> records,List<String> aggregateField){
		List<Object[]> paramList = new ArrayList<>(8);
		Object[] param = null;
		for(DynamicObject record:records){
			param = new Object[4];
			param[0] = record.getBigDecimal("base_qty").negate();
			param[1] = aggregateField.contains("unit") ? record.getBigDecimal("qty").negate():BigDecimal.ZERO;
			param[2] = aggregateField.contains("unit2nd") ? record.getBigDecimal("qty2nd").negate():BigDecimal.ZERO;
			param[3] = record.getLong("aggregateid");
			paramList.add(param);
		}
		if (paramList.size() > 0) {
			// 更新预留汇总单
			MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
			DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
			String sql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
			try (TXHandle tx = TX.requiresNew("updateAggReserveQty")) {
				try {
					DB.executeBatch(route, sql, sortSqlParamList(paramList));
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				}
			}
		}
	}

	/*
	避免多库卡锁，统一加锁顺序
	 */
	public static List<Object[]>  sortSqlParamList(List<Object[]> list) {
		list.sort(new Comparator<Object[]>() {
			@Override
			public int compare(Object[] o1, Object[] o2) {
				return ((Long) o1[o1.length-1]).compareTo((Long)o2[o2.length-1]);
			}
		});
		return list;
	}

	/**
	 * For each scheme group and table group, builds one additive UPDATE with two parameter lists:
	 * positive amounts for the write and negated amounts for the undo. Groups that produce
	 * identical SQL share one list and go out as one batch. Returns the undo map so callers can
	 * reverse this write later, or null when there are no records.
	 */
	private static Map<String,List<Object[]>> writeBackBalQtyForDetail(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
		if(records==null || records.size()==0){
			return null;
		}

		Map<Object, Collection<DynamicObject>> recordGroup = groupRecordByScheme(records);
		MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(bal);
		DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
		Map<String, List<Object[]>> batchSqlMap = new HashMap<>();
		Map<String, List<Object[]>> unBatchSqlMap = new HashMap<>();
		String balTb = balEntityType.getAlias();

		for(Map.Entry<Object, Collection<DynamicObject>> entry : recordGroup.entrySet()) {
			// ColsMap keys are the balance name plus the scheme id. A missing entry falls back to
			// the balance's default mapping.
			String colsMapKey = bal + entry.getKey();
			ColsMap tempColsMap = colsMap.get(colsMapKey);
			if(tempColsMap == null){
				tempColsMap = ColsMap.getDefaultColsMap(bal);
			}
			// getTbGroup throws if any of the three reserve columns has no mapped property, so a
			// misconfigured mapping stops the write before any SQL runs.
			Map<String, List<String>> tbGroup = getTbGroup(balEntityType, tempColsMap);

			for (Map.Entry<String, List<String>> tbEntry: tbGroup.entrySet()) {
				String sql = getWriteBackSql(balTb, tbEntry.getKey(),
						parse2BalBdCol(tbEntry.getValue(),balEntityType,tempColsMap));
				List<Object[]> paramList = batchSqlMap.get(sql);
				List<Object[]> unParamList = unBatchSqlMap.get(sql);
				if (paramList == null) {
					paramList = new ArrayList<>();
					batchSqlMap.put(sql, paramList);
				}
				if(unParamList == null){
					unParamList = new ArrayList<>();
					unBatchSqlMap.put(sql,unParamList);
				}
				List<String> qtyCols = tbEntry.getValue();
				// Both lists are filled in the same record order, so each undo row mirrors one
				// write row with negated quantities and the same bal_id.
				List<Object[]> params = getParams(entry.getValue(), qtyCols, true);
				List<Object[]> unParams = getParams(entry.getValue(), qtyCols, false);
				unParamList.addAll(unParams);
				paramList.addAll(params);
			}
		}

		// The write commits in its own transaction before the negative check runs. That is why a
		// failed check is undone with the negated batch rather than by rollback.
		try (TXHandle tx =  TX.requiresNew("writeBackBalQty")) {
			try {
				for (Map.Entry<String, List<Object[]>> sqlEntry : batchSqlMap.entrySet()) {
					executeBatch(route, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
				}
				if("remove".equals(ThreadCache.get("ReserveOpType"))) {
					ReserveService.buildRemoveOpRecordByReserveRecord(records);
				}
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}

		//在检查余额表负数
		if (checkNegative) {
			try {
				// On a check failure, the undo batches are replayed and the removal-op records
				// removed in a fresh transaction, then the original error is rethrown. If that
				// undo itself fails, its exception propagates instead.
				batchCheckAfterWriteBack(bal, recordGroup, colsMap);
			} catch (KDBizException e0){
				//异常回写预留明细数量
				try (TXHandle tx1 = TX.requiresNew("unWriteBackBalQty")) {
					try {
						for (Map.Entry<String, List<Object[]>> sqlEntry : unBatchSqlMap.entrySet()) {
							executeBatch(route, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
						}
						if("remove".equals(ThreadCache.get("ReserveOpType"))) {
							ReserveService.deleteRemoveOpRecordByReserveRecord(records);
						}
					} catch (Exception e1) {
						tx1.markRollback();
						throw e1;
					}
				}
				throw e0;
			}
		}
		return unBatchSqlMap;
	}

	/**
	 * 高热事务下明细预留数量回写处理：插入准备表，负数检查失败时删除已插入的数据
	 * @param bal
	 * @param records
	 * @param colsMap
	 * @param checkNegative
	 */
	private static long[] writeBackQtyForDetailHighHot(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
		if(records == null || records.size() == 0){
			return null;
		}
		//插入到准备表
		long[] ids = insertSpData(bal,records,"bal_id");

		if(checkNegative){
			try{
				Map<Object, Collection<DynamicObject>> recordGroup = groupRecordByScheme(records);
				batchCheckAfterWriteBack(bal,recordGroup,colsMap);
			}catch (KDBizException e0) {
				try (TXHandle tx = TX.requiresNew("unWriteSpQtyForDetailHighHot")) {
					try {
						// Deletes by the whole generated id array. Its first half holds the ids of
						// the inserted preparation rows.
						DeleteServiceHelper.delete(RESERVE_SP, new QFilter[]{new QFilter("id","in",ids)});
						if("remove".equals(ThreadCache.get("ReserveOpType"))) {
							ReserveService.deleteRemoveOpRecordByReserveRecord(records);
						}
					} catch (Exception e) {
						tx.markRollback();
						throw e;
					}
				}
				throw e0;
			}
		}
		return ids;
	}

	/**
	 * 直接插准备表
	 * @param records
	 * @param invIdName
	 */
	private static long[] insertSpData(String bal,Collection<DynamicObject> records,String invIdName){
		// Allocates twice as many ids as there are records. Index i becomes the preparation row
		// id, and index n+i is used as the reserve record id when a record has none. For example,
		// three records get six ids, and ids[3] to ids[5] cover missing record ids.
		long[] ids = DB.genLongIds("t_msmod_reserve_bal_sp", records.size() * 2);
		// Callers reach this method only after checking that reserveHighHotTransId is in the
		// thread cache, which this unboxing requires.
		long transId = (Long) ThreadCache.get("reserveHighHotTransId");

		String insertSql = "insert into t_msmod_reserve_bal_sp(fid,ftransid,fdbroutekey,fbillid,fbalancename,finvid,fbaseqty,fqty,fqty2nd,fcreaterid,fcreatedate,freserverecordid,fopstatus) values(?,?,?,?,?,?,?,?,?,?,?,?,'INIT')";
		MainEntityType billEntityType;
		List<Object[]> insertParamList = new ArrayList<Object[]>(records.size());
		String billName="";
		int i = 0;
		// 获取预留记录的单据标识
		for(DynamicObject record:records){
			if((billName = record.getString("bill_obj")) != null){
				break;
			}
		}
		billEntityType = MetadataServiceHelper.getDataEntityType(billName);
		long userId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		// 构建准备表数据
		for(DynamicObject record:records){
			Object[] param = buildSingleHighHotParam(bal,ids,transId,i,billEntityType,userId,date,record,invIdName);
			insertParamList.add(param);
			i++;
		}
		//插准备表
		try (TXHandle tx =  TX.requiresNew("writeBackQtyForHighHot")) {
			try {
				MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(bal);
				DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());

				// Sorted by the last placeholder, the reserve record id, before the batch is sent.
				executeBatch(route,insertSql,sortSqlParamList(insertParamList));

				if("remove".equals(ThreadCache.get("ReserveOpType"))) {
					ReserveService.buildRemoveOpRecordByReserveRecord(records);
				}
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
		return ids;
	}

	/**
	 * Fills the twelve placeholders of the insert in column order; fopstatus is the literal INIT
	 * in the SQL itself. invIdName selects bal_id for detail balances or aggregateid for the
	 * aggregate table.
	 */
	private static Object[] buildSingleHighHotParam(String bal, long[] ids, long transId, int i , MainEntityType billEntityType,long userId,Date date,DynamicObject record,String invIdName){
		Object[] param = new Object[12];
		param[0] = ids[i];
		param[1] = transId;
		param[2] = billEntityType.getDBRouteKey();
		param[3] = record.getLong("bill_id");
		param[4] = bal;
		param[5] = record.getLong(invIdName);
		param[6] = record.getBigDecimal("base_qty");
		param[7] = record.getBigDecimal("qty");
		param[8] = record.getBigDecimal("qty2nd");
		param[9] = userId;
		param[10] = date;
		//没有记录 id = 0,获取总体的后半段
		param[11] = record.getLong("id") == 0L?ids[ids.length/2+i]:record.getLong("id");
		return param;
	}

	private static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		DB.executeBatch(route,sql,paramsList);
	}

	/**
	 * Groups by the raw reserve_scheme value. The string form of that key is later appended to the
	 * balance name to look up the ColsMap.
	 */
	private static Map<Object, Collection<DynamicObject>> groupRecordByScheme(Collection<DynamicObject> records) {
		Map<Object, Collection<DynamicObject>> group = new HashMap<>();
		Object schemeId = null;
		Collection<DynamicObject> tempList = null;
		for (DynamicObject record : records) {
			schemeId = record.get("reserve_scheme");
			tempList = group.get(schemeId);
			if (tempList == null) {
				tempList = new ArrayList<>();
				group.put(schemeId, tempList);
			}
			tempList.add(record);
		}

		return group;
	}

	/**
	 * Builds an UPDATE that adds one placeholder per column and keys on FID. A table group of the
	 * string null means the main table; any other group is appended with an underscore. For
	 * example, table t_bal, group a and columns fa and fb give roughly UPDATE t_bal_a SET fa=fa +
	 * ? ,fb=fb + ? WHERE FID = ?.
	 */
	public static String getWriteBackSql(String tb, String tbGroup, List<String> qtyDbCols){
		StringBuilder sql = new StringBuilder(" UPDATE ");
		sql.append(tb);
		if(!"null".equals(tbGroup)){
			sql.append('_').append(tbGroup);
		}
		sql.append(" SET ");
		int i = 0;
		for (String qtyCol: qtyDbCols) {
			if(i++ > 0){
				sql.append(',');
			}
			sql.append(qtyCol).append('=').append(qtyCol).append(" + ? ");
		}

		sql.append(" WHERE FID = ?");
		return sql.toString();
	}

	/**
	 * For each of the three standard reserve columns, resolves the mapped property and groups it
	 * by table group. The main table uses the string null so it can serve as a map key that
	 * getWriteBackSql recognizes. All unmapped columns are collected and reported together in one
	 * KDBizException.
	 */
	private static Map<String,List<String>> getTbGroup(MainEntityType type, ColsMap colsMap){
		Map<String,List<String>> group = new HashMap<>();

		StringBuilder errSb = new StringBuilder();
		for (String proStr:WRITE_BACK_QTY_PROS) {
			String realBalCol = colsMap.getByBalCol(proStr);
			IDataEntityProperty pro = type.findProperty(realBalCol);
			if(pro == null){
				errSb.append(proStr).append(" ");
			}else{
				String tableGroup = pro.getTableGroup();
				if(tableGroup == null){
					tableGroup = "null";
				}
				List<String> cols = group.get(tableGroup);
				if(cols == null){
					cols = new ArrayList<>();
					group.put(tableGroup,cols);
				}
				cols.add(proStr);
			}
		}
		if(errSb.length()>0){
			String msg = String.format(ResManager.loadKDString("预留映射配置中预留供应模型没有配置以下字段映射：%1$s字段。",
							"InItReserveAggHelper_2", "mpscmm-mscommon-reserve", new Object[0]),
					errSb.toString());
			throw new KDBizException(msg);
		}
		return group;
	}

	/**
	 * 将st字段（stQtyCol）转化为业务db字段
	 * @param stBalCols
	 * @return
	 */
	private static List<String> parse2BalBdCol(List<String> stBalCols, MainEntityType balEntityType, ColsMap tempColsMap){
		// Looks up each standard column's mapped property again and takes its alias as the DB
		// column. getTbGroup has already ensured every one of these properties exists.
		List<String> dbCols = new ArrayList<>(stBalCols.size());
		for (String stBalCol:stBalCols) {
			dbCols.add(balEntityType.findProperty(
					tempColsMap.getByBalCol(stBalCol)).getAlias());
		}
		return dbCols;
	}

	/**
	 *
	 * @param records
	 * @param cols
	 * @param isAddQty 是回写预留数还是冲掉预留数
	 * @return
	 */
	private static List<Object[]> getParams(Collection<DynamicObject> records, List<String> cols, boolean isAddQty){
		List<Object[]> params = new ArrayList<>(records.size());
		for (DynamicObject record:records) {
			params.add(getParam4WriteBack(record,cols,isAddQty));
		}
		return  params;
	}

	/**
	 * 获取回写预留的参数。因为参数列有个标志列
	 *
	 * @param record
	 * @param qtyCols
	 * @param isAddQty 是回写预留数还是冲掉预留数，是为true
	 * @return
	 */
	private static Object[] getParam4WriteBack(DynamicObject record, List<String> qtyCols, boolean isAddQty) {
		// The row layout is the quantities in qtyCols order followed by bal_id, matching the SET
		// placeholders and then the WHERE FID placeholder. For example, a base qty of 10 with
		// isAddQty false yields -10.
		Object[] param = new Object[qtyCols.size() + 1];
		int i = 0;
		if(isAddQty){
			for (String qtyCol: qtyCols) {
				param[i++] = record.getBigDecimal(STD_BAL_COL_MAP.get(qtyCol));
			}
		}else{
			for (String qtyCol: qtyCols) {
				param[i++] = record.getBigDecimal(STD_BAL_COL_MAP.get(qtyCol)).negate();
			}
		}
		param[i] = record.getLong("bal_id");
		return param;
	}

	/**
	 *
	 * @param bal
	 * @param records
	 * @param colsMap key为bal+reserve_scheme
	 */
	private static void batchCheckAfterWriteBack(String bal,Map<Object, Collection<DynamicObject>> records, Map<String, ColsMap> colsMap){
		// Looks up each scheme group's ColsMap by the balance name plus scheme id. A missing entry
		// is passed on as null, and checkAfterWriteBack then uses the default mapping.
		for (Map.Entry<Object, Collection<DynamicObject>> entry:records.entrySet()){
			String key = bal+entry.getKey();
			checkAfterWriteBack(bal,entry.getValue(),colsMap.get(key));
		}
	}

	/**
	 * 回写预留数量后，检查余额表相关字段的负数情况情况
	 *
	 * @param bal 余额表名称
	 * @param records 预留出库记录
	 * @param colsMap 列名映射关系，为空时使用默认映射
	 */
	private static void checkAfterWriteBack(String bal, Collection<DynamicObject> records, ColsMap colsMap) {
		// Collects distinct bal_id values so each touched balance row is queried once.
		Set<Object> balIds = new HashSet<>(records.size());
		for (DynamicObject record:records){
			balIds.add(record.get("bal_id"));
		}

		if(colsMap==null){
			colsMap = ColsMap.getDefaultColsMap(bal);
		}

		String baseQty = colsMap.getByBalCol("baseqty");
		String reserveBaseQty = colsMap.getByBalCol("reserve_base_qty");

		DataSet dataSet = null;
		// 开启库存上线 则需要计算预留准备表
		if(ReserveCommonHelper.getScmParam("INV0007")) {
			QFilter qFilter = new QFilter("id", "in", balIds);
			dataSet = BalQuery.getBalData4NegativeCheck(bal,qFilter,new String[]{baseQty,reserveBaseQty,"id","keycol"});

			/* 加上预留准备表中的预留量 */
			QFilter spQFilter = new QFilter("invid","in",balIds);
			DataSet spDataSet = QueryServiceHelper.queryDataSet(BalanceHelper.class.getName()+":checkAfterWriteBack",
					RESERVE_SP,"invid,baseqty as reservebaseqty",new QFilter[]{spQFilter},null);
			// Summing per balance id lets several preparation rows on one balance count together.
			spDataSet = spDataSet.groupBy(new String[]{"invid"}).sum("reservebaseqty").finish();

			dataSet = dataSet.leftJoin(spDataSet).on("id","invid").select(dataSet.getRowMeta().getFieldNames(),spDataSet.getRowMeta().getFieldNames()).finish();

			dataSet = dataSet.filter(StringUtils.join(new String[]{baseQty,"<",reserveBaseQty,"+reservebaseqty"}));

		}else {
			// Otherwise the filter is simply base quantity below reserved base quantity, limited
			// to the touched rows.
			QFilter idFs = QFilter.of(getQtyStrFs(colsMap));
			idFs = idFs.and("id", "in", balIds);
			dataSet = BalQuery.getBalData4NegativeCheck(bal,idFs,new String[]{baseQty,reserveBaseQty,"id","keycol"});
		}

		// Any remaining row means a touched balance shows negative availability, so the write-back
		// is rejected with the balance name in the message.
		if(dataSet.hasNext()){
			String msg = ResUtil.formatMsg(ResManager.loadKDString("可用数量或预留数量出现负数。",
							"ReserveRecordHandler_0", "mpscmm-mscommon-reserve", new Object[] {}),
							"ReserveRecordHandler_0", new Object[0]);
			String msg1 = ResUtil.formatMsg(ResManager.loadKDString("反写余额表“%1$s”的",
							"ReserveRecordHandler_2", "mpscmm-mscommon-reserve", new Object[] {}),
							"ReserveRecordHandler_2", new Object[] { bal });
			throw new KDBizException(msg1 + msg);
		}
	}

	/**
	 * Same check as checkAfterWriteBack, but against the reserve aggregate table, using ids from
	 * non-zero aggregateid values. Returns without querying when no record has an aggregate id.
	 */
	private static void checkNegativeInventoryForAgg(List<DynamicObject> aggRecordList){
		Set<Long> balIds = new HashSet<>(1024);
		for(DynamicObject record:aggRecordList){
			// aggregateid is parsed from its string form, so any numeric type works; null and zero
			// are skipped.
			if(record.get("aggregateid") != null && Long.parseLong(record.get("aggregateid").toString()) != 0L){
				balIds.add(record.getLong("aggregateid"));
			}
		}

		if(balIds.size()<1){
			return;
		}

		String bal = "msmod_reserveaggre";
		// Aggregate checks always use the mapping configured for msmod_std_inv_field, not a
		// caller-supplied ColsMap.
		ColsMap colsMap = ColsMapHelper.findBillColMaps(bal,"msmod_std_inv_field");

		String baseQty = colsMap.getByBalCol("baseqty");
		String reserveBaseQty = colsMap.getByBalCol("reserve_base_qty");

		DataSet dataSet = null;
		// 开启库存上线 则需要计算预留准备表
		if(ReserveCommonHelper.getScmParam("INV0007")){
			QFilter qFilter = new QFilter("id", "in", balIds);
			dataSet = BalQuery.getBalData4NegativeCheck(bal, qFilter,new String[]{baseQty,reserveBaseQty,"id","keycol"});

			/* 加上预留准备表中的预留量 */
			QFilter spQFilter = new QFilter("invid","in",balIds);
			DataSet spDataSet = QueryServiceHelper.queryDataSet(BalanceHelper.class.getName()+":checkAfterWriteBack",
					RESERVE_SP,"invid,baseqty as reservebaseqty",new QFilter[]{spQFilter},null);
			spDataSet = spDataSet.groupBy(new String[]{"invid"}).sum("reservebaseqty").finish();
			dataSet = dataSet.leftJoin(spDataSet).on("id","invid").select(dataSet.getRowMeta().getFieldNames(),spDataSet.getRowMeta().getFieldNames()).finish();
			dataSet = dataSet.filter(StringUtils.join(new String[]{baseQty,"<",reserveBaseQty,"+reservebaseqty"}));

		}else{
			QFilter idFs = QFilter.of(getQtyStrFs(colsMap));
			idFs = idFs.and("id", "in", balIds);
			dataSet = BalQuery.getBalData4NegativeCheck(bal, idFs,new String[]{baseQty,reserveBaseQty,"id","keycol"});
		}

		if(dataSet.hasNext()){
			String msg = ResUtil.formatMsg(ResManager.loadKDString("可用数量或预留数量出现负数。",
							"ReserveRecordHandler_0", "mpscmm-mscommon-reserve", new Object[] {}),
					"ReserveRecordHandler_0", new Object[0]);
			String msg1 = ResUtil.formatMsg(ResManager.loadKDString("反写余额表“%1$s”的",
							"ReserveRecordHandler_2", "mpscmm-mscommon-reserve", new Object[] {}),
					"ReserveRecordHandler_2", new Object[] { bal });
			throw new KDBizException(msg1 + msg);
		}

	}

	/**
	 * 返回可用数量或预留数量的负数判断
	 *
	 * @return
	 */
	private static String getQtyStrFs(ColsMap colsMap) {
		StringBuilder fsStr = new StringBuilder();

		fsStr.append(colsMap.getByBalCol("baseqty"));
		fsStr.append(" < ");
		fsStr.append(colsMap.getByBalCol("reserve_base_qty"));

		return fsStr.toString();
	}

	/**
	 * Same filter built from a plain column map. A missing key is appended as the text null.
	 */
	public static String getQtyStrFs(Map<String, String> balColMap) {
		StringBuilder fsStr = new StringBuilder();

		fsStr.append(balColMap.get("baseqty"));
		fsStr.append(" <");
		fsStr.append(balColMap.get("reserve_base_qty"));

		return fsStr.toString();
	}

	/**
	 * 清空预留记录关联的余额表预留数量
	 * @param records
	 */
	public static void removeReservedBalance(List<DynamicObject> records) {
		// 数量反写预留明细表
		reverseRecordQty(records);

		// 按 余额表 对预留明细记录分组
		Map<String, List<DynamicObject>> groupedRecordMap = groupByBalanceTable(records);
		// Quantities were negated in place just before this loop, so the additive SQL subtracts
		// them. Each balance table gets its own mapping and write-back call, with the negative
		// check off.
		for (Map.Entry<String, List<DynamicObject>> recordEntry : groupedRecordMap.entrySet()) {
			Map<String, ColsMap> colsMap = provideColsMapNew(recordEntry.getValue(), recordEntry.getKey());
			writeBackBalQty(recordEntry.getKey(), recordEntry.getValue(), colsMap, false);
		}

		// The second negation restores the caller's records to their original sign.
		reverseRecordQty(records);
	}

	/**
	 * Mutates the records directly; two calls cancel out.
	 */
	private static void reverseRecordQty(List<DynamicObject> records) {
		for (DynamicObject reserveRecord : records) {
			reserveRecord.set("base_qty", reserveRecord.getBigDecimal("base_qty").negate());
			reserveRecord.set("qty", reserveRecord.getBigDecimal("qty").negate());
			reserveRecord.set("qty2nd", reserveRecord.getBigDecimal("qty2nd").negate());
		}
	}

	/**
	 * Builds one entry per record, keyed by its bal_obj plus scheme, and runs a mapping lookup for
	 * every record even when keys repeat.
	 */
	@Deprecated
	public static Map<String, ColsMap> provideColsMap(Collection<DynamicObject> records) {
		// 寻找真实的余额表字段 <bal+schemeId, 真实列名>
		int size = records.size();
		Map<String, ColsMap> resultMap = new HashMap<>(size);
		for (DynamicObject record : records) {
			resultMap.put(
					record.getString("bal_obj") + record.get("reserve_scheme"),
					ColsMapHelper.findBillColMaps(record.getString("bal_obj"), "msmod_std_inv_field"));
		}
		return resultMap;

	}

	/**
	 * 寻找真实的余额表字段
	 * @param records
	 * @param bal
	 * @return <bal+schemeId, 真实列名>
	 */
	public static Map<String, ColsMap> provideColsMapNew(Collection<DynamicObject> records,String bal) {
		// Looks up the mapping once for the given balance and shares it across all keys. Keys are
		// built from each record's bal_obj plus scheme, so duplicate keys collapse to one entry.
		ColsMap colsMap = ColsMapHelper.findBillColMaps(bal,"msmod_std_inv_field");

		int size = records.size();
		Map<String, ColsMap> resultMap = new HashMap<>(size);
		for (DynamicObject record : records) {
			resultMap.put(
					record.getString("bal_obj") + record.get("reserve_scheme"),
					colsMap);
		}
		return resultMap;

	}

	/**
	 * Groups by bal_obj so each balance table gets its own write-back call. A null bal_obj forms
	 * its own group.
	 */
	private static Map<String, List<DynamicObject>> groupByBalanceTable(Collection<DynamicObject> records) {
		Map<String, List<DynamicObject>> paramGroup = new HashMap<>(8);
		for (DynamicObject record : records) {
			String balObjId = record.getString("bal_obj");
			List<DynamicObject> params = paramGroup.get(balObjId);
			if (params == null) {
				params = new ArrayList<>();
				paramGroup.put(balObjId, params);
			}
			params.add(record);
		}
		return paramGroup;
	}

 	/**
 	 * Always returns null.
 	 */
 	@Deprecated
	public static UpdateRule getBalanceUpdateRule(String billName) {
		return null;
	}

	/**
	 * Same batching as writeBackBalQtyForDetail, but it joins any current transaction instead of
	 * starting a new one. The negative check runs afterwards without this method replaying the
	 * undo batches itself.
	 */
	private static Map<String,List<Object[]>> writeBackBalQtyNotSup(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
		if(records==null || records.size()==0){
			return null;
		}

		Map<Object, Collection<DynamicObject>> recordGroup = groupRecordByScheme(records);
		MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(bal);
		DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
		Map<String, List<Object[]>> batchSqlMap = new HashMap<>();
		Map<String, List<Object[]>> unBatchSqlMap = new HashMap<>();
		String balTb = balEntityType.getAlias();

		for(Map.Entry<Object, Collection<DynamicObject>> entry : recordGroup.entrySet()) {
			String colsMapKey = bal + entry.getKey();
			ColsMap tempColsMap = colsMap.get(colsMapKey);
			if(tempColsMap == null){
				tempColsMap = ColsMap.getDefaultColsMap(bal);
			}
			Map<String, List<String>> tbGroup = getTbGroup(balEntityType, tempColsMap);

			for (Map.Entry<String, List<String>> tbEntry: tbGroup.entrySet()) {
				String sql = getWriteBackSql(balTb, tbEntry.getKey(),
						parse2BalBdCol(tbEntry.getValue(),balEntityType,tempColsMap));
				List<Object[]> paramList = batchSqlMap.get(sql);
				List<Object[]> unParamList = unBatchSqlMap.get(sql);
				if (paramList == null) {
					paramList = new ArrayList<>();
					batchSqlMap.put(sql, paramList);
				}
				if(unParamList == null){
					unParamList = new ArrayList<>();
					unBatchSqlMap.put(sql,unParamList);
				}
				List<String> qtyCols = tbEntry.getValue();
				List<Object[]> params = getParams(entry.getValue(), qtyCols, true);
				List<Object[]> unParams = getParams(entry.getValue(), qtyCols, false);
				unParamList.addAll(unParams);
				paramList.addAll(params);
			}
		}

		// TX.required joins an enclosing transaction when one exists, so the batch commits with
		// the caller's work.
		try (TXHandle tx =  TX.required("writeBackBalQty")) {
			try {
				for (Map.Entry<String, List<Object[]>> sqlEntry : batchSqlMap.entrySet()) {
					executeBatch(route, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
				}

				if("remove".equals(ThreadCache.get("ReserveOpType"))) {
					ReserveService.buildRemoveOpRecordByReserveRecord(records);
				}
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}

		//在检查余额表负数
		if (checkNegative) {
			batchCheckAfterWriteBack(bal, recordGroup, colsMap);
		}
		return unBatchSqlMap;
	}

	/**
	 * Like removeReservedBalance, but it dispatches per balance itself, so the plain detail case
	 * uses writeBackBalQtyNotSup, which joins the current transaction.
	 */
	public static void removeReservedBalanceNotSup(List<DynamicObject> records) {
		// 数量反写预留明细表
		reverseRecordQty(records);
		// 按 余额表 对预留明细记录分组
		Map<String, List<DynamicObject>> groupedRecordMap = groupByBalanceTable(records);
		for (Map.Entry<String, List<DynamicObject>> recordEntry : groupedRecordMap.entrySet()) {
			Map<String, ColsMap> colsMap = provideColsMapNew(recordEntry.getValue(), recordEntry.getKey());
			String bal = recordEntry.getKey();
			List<DynamicObject> balRecords = recordEntry.getValue();
			if(ReserveAggregateHelper.isAggregate()){
				writeBackBalQtyForAggregate(bal, balRecords, colsMap, false);
			}else if(ThreadCache.get("reserveHighHotTransId") != null){
				writeBackQtyForDetailHighHot(bal, balRecords,colsMap, false);
			}else{
				writeBackBalQtyNotSup(bal, balRecords, colsMap, false);
			}
		}
		reverseRecordQty(records);
	}

	/**
	 * Because the check runs inside the try, a KDBizException is caught by the generic handler,
	 * which marks the joined transaction for rollback and rethrows.
	 */
	private static Map<String,List<Object[]>> writeBackBalForDetailNotSup(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
		if(records==null || records.size()==0){
			return null;
		}

		Map<Object, Collection<DynamicObject>> recordGroup = groupRecordByScheme(records);
		MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(bal);
		DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
		Map<String, List<Object[]>> batchSqlMap = new HashMap<>();
		Map<String, List<Object[]>> unBatchSqlMap = new HashMap<>();
		String balTb = balEntityType.getAlias();

		for(Map.Entry<Object, Collection<DynamicObject>> entry : recordGroup.entrySet()) {
			String colsMapKey = bal + entry.getKey();
			ColsMap tempColsMap = colsMap.get(colsMapKey);
			if(tempColsMap == null){
				tempColsMap = ColsMap.getDefaultColsMap(bal);
			}
			Map<String, List<String>> tbGroup = getTbGroup(balEntityType, tempColsMap);

			for (Map.Entry<String, List<String>> tbEntry: tbGroup.entrySet()) {
				String sql = getWriteBackSql(balTb, tbEntry.getKey(),
						parse2BalBdCol(tbEntry.getValue(),balEntityType,tempColsMap));
				List<Object[]> paramList = batchSqlMap.get(sql);
				List<Object[]> unParamList = unBatchSqlMap.get(sql);
				if (paramList == null) {
					paramList = new ArrayList<>();
					batchSqlMap.put(sql, paramList);
				}
				if(unParamList == null){
					unParamList = new ArrayList<>();
					unBatchSqlMap.put(sql,unParamList);
				}
				List<String> qtyCols = tbEntry.getValue();
				List<Object[]> params = getParams(entry.getValue(), qtyCols, true);
				List<Object[]> unParams = getParams(entry.getValue(), qtyCols, false);
				unParamList.addAll(unParams);
				paramList.addAll(params);
			}
		}

		try (TXHandle tx =  TX.required("writeBackBalQty")) {
			try {
				for (Map.Entry<String, List<Object[]>> sqlEntry : batchSqlMap.entrySet()) {
					executeBatch(route, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
				}

				// Checked before commit, so a negative result rolls back the write itself. The
				// undo batches are still built and returned.
				if(checkNegative){
					batchCheckAfterWriteBack(bal, recordGroup, colsMap);
				}
				if("remove".equals(ThreadCache.get("ReserveOpType"))) {
					ReserveService.buildRemoveOpRecordByReserveRecord(records);
				}
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}

		return unBatchSqlMap;
	}

}
