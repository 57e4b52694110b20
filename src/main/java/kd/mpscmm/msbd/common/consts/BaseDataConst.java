package kd.mpscmm.msbd.common.consts;

/**
 * 基础资料常量基类
 */
public class BaseDataConst {
}
