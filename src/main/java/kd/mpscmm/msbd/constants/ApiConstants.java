/*
 * String keys shared by the API framework: the proxy configuration entity name, the main and sub
 * task entity names, task status codes, and the keys used to read limits from a parameter entity.
 */
package kd.mpscmm.msbd.constants;

/**
 * API 框架基础常量
 *
 */
public class ApiConstants {
    public static final String MSBD_APIPROXYCFG = "msbd_tree_apiproxycfg";
    public final static String JOBLIMIT = "joblimit";

    /**
     * 外部调用 状态/结果 标识
     */
    public static final String MSBD_APIMAINTASK = "msbd_apimaintask";
    public static final String MSBD_APISUBTASK = "msbd_apisubtask";
    /**
     * Values of the subtask status field; the subtask list retries any row whose status is not
     * STATUS_SUC.
     */
    public static final String STATUS_WAIT = "WAIT";
    public static final String STATUS_EXEC = "EXEC";
    public static final String STATUS_SUC = "SUC";
    public static final String STATUS_FAIL = "FAIL";
    public static final String P_STATUS_PART_SUC = "PARTSUC";

    public final static String SCMC_API_JOB_LIMIT = "scmc_api_job_limit";
    /**
     * The category list reads VALUE from the row of this entity whose key is
     * SCMC_API_EXPORT_LIMIT, to cap PDF exports.
     */
    public final static String IM_INVDBPARAM = "im_invdbparam";
    public final static String SCMC_API_EXPORT_LIMIT = "scmc_api_export_max";
    public final static String VALUE = "value";
    public final static String MPSCMM_MSBD_SCMCAPI = "mpscmm-msbd-scmcapi";
}
