/*
 * Holds the primary key of the single preset ignore-reservation configuration row.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 忽略预留配置（msmod_ignorereserve_cfg）：系统预置的唯一一行
 */
public class ReserveIgnoreCfgConst {

    /** 预置配置行的主键（data/msmod_ignorereserve_cfg.json） */
    public static final long ID = 1L;

    private ReserveIgnoreCfgConst() {
    }
}
