package kd.mpscmm.msbd.algox.business.logicsexecutor;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.algox.common.info.InspectExtExecutorInfo;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;

/**
 * 单据智能巡检模型单元逻辑执行抽象类
 *
 */
public abstract class AbstractInspectUnitExecutor implements IIuUnitLogic {

	/**
	 * This holds shared state for subclasses; it is set only through the public constructor.
	 */
	protected InspectUnitContext inspectUnitContext;

	public AbstractInspectUnitExecutor(InspectUnitContext inspectUnitContext){
		this.inspectUnitContext = inspectUnitContext;
	}

    /**
     * The private no-argument constructor makes subclasses pass a context.
     */
    private AbstractInspectUnitExecutor() {
		super();
	}

	/**
	 * 智能巡检单元逻辑执行
	 * @param inspectUnit 智能巡检单元数据包
	 * @param dmfFilter 过滤条件
	 * @return 结果
	 */
	@Override
	public abstract InspectExtExecutorInfo executeUnitLogic(DynamicObject inspectUnit,
		List<QFilter> dmfFilter);

	/**
	 * 根据过滤条件查询符合条件的业务对象列表
	 * @param inspectEntity 待巡检实体
	 * @param queryFieldKeys 需要查询的字段
	 * @param qFilter 业务过滤条件
	 * @return 业务对象列表
	 */
	public DynamicObject[] queryBizDataArray(String inspectEntity, String queryFieldKeys, QFilter[] qFilter) {
		// 系统标准工具类方法
		return BusinessDataServiceHelper.load(inspectEntity, queryFieldKeys, qFilter);
	}
	/**
	 * 根据过滤条件查询符合条件的业务对象列表，返回结果集
	 * @param inspectEntity 待巡检实体
	 * @param queryFieldKeys 需要查询的字段
	 * @param qFilter 业务过滤条件
	 * @return 查询结果集合
	 */
	public DataSet queryBizDataSet(String inspectEntity, String queryFieldKeys, QFilter[] qFilter) {
		// 系统标准工具类方法
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), inspectEntity, queryFieldKeys, qFilter, null);
	}

	/**
	 * 调用系统标准API 根据主键加载业务对象列表
	 *
	 * @param batchBillNo 业务对象主键
	 * @param entityNumber 业务实体编码
	 * @return 数据包
	 */
	public DynamicObject[] queryDynamicObject(List<Object> batchBillNo, String entityNumber) {
		// The loaded objects come back in whatever order the loader returns them; an empty list
		// gives an empty load.
		return BusinessDataServiceHelper.load(batchBillNo.toArray(),
				EntityMetadataCache.getDataEntityType(entityNumber));
	}

	/**
	 * 根据过滤条件查询符合条件的业务对象列表
	 *
	 * @param entityNumber 业务实体编码
	 * @param qFilter 过滤条件
	 * @param top 最大查询条数
	 * @return 业务对象列表
	 */
	public DynamicObject[] analysisDmfDataRange(String entityNumber, QFilter[] qFilter, int top) {
		// The top argument limits how many primary keys are fetched, so it also caps the number of
		// bills that are loaded.
		List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter, null, top);
		DynamicObject[] bills = BusinessDataServiceHelper.load(primaryKeys.toArray(),
				EntityMetadataCache.getDataEntityType(entityNumber));
		return bills;
	}

	/**
	 * 等待方法
	 * @param millis 毫秒
	 */
	public void waitTime(long millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
			throw new KDBizException(ResManager.loadKDString("线程等待时出现了异常：", "AbstractInspectUnitExecutor_0",
					"mpscmm-msbd-algox", new Object[] {}).concat(expMsg));
		}
	}
}
