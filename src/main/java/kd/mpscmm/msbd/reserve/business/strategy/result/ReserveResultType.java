/*
 * Three-way outcome of a reservation, used for both entries and bills.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

/**
 * 预留结果类型：全部预留、部分预留、预留失败
 */
public enum ReserveResultType {
    FullSuccess, PartSuccess, Failed
}
