package kd.mpscmm.msbd.pricemodel.common.enums.quote;

/**
 * 取价日志的来源分类
 */
public enum LogClassEnum {

	/**
	 * 计算策略
	 */
	CALSTRATEGE
}
