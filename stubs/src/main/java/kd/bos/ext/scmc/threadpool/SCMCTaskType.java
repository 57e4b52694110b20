// Stand-in for the host platform: the named thread pools of the supply-chain apps.
package kd.bos.ext.scmc.threadpool;

public enum SCMCTaskType {
    SCMC_DEFAULT, SCMC_TRACKLOG, SCMC_QUOTATION, SCMC_INSPECTION
}
