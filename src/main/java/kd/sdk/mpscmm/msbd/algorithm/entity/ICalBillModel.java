package kd.sdk.mpscmm.msbd.algorithm.entity;

/**
 * 算法计算时的单据数据模型：按算法模型字段标识取单据上的值
 */
public interface ICalBillModel {

	/**
	 * @return 单据标识
	 */
	String getBillEntity();

	/**
	 * @param field 算法模型字段标识
	 * @return 字段当前值
	 */
	Object getValue(String field);
}
