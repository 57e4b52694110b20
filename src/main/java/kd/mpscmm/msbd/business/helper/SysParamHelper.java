/*
 * Reads application system parameters for an organization through the cached loaders of
 * SystemParamServiceHelper. The fixed-app readers and getSysParam each build one AppParam from an
 * app id, an org view constant, the org id and 0L, then ask the cache for a single key.
 * getSysParamByAppNumber turns a short app number into an app id and view constant and then
 * delegates to getSysParam. batchGetSysParam reads one key for many organizations in a single
 * cache call. When no org view constant is given, "15" is used.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 基础参数取数统一封装
 */
public class SysParamHelper {

    //采购系统参数
    @SdkDeprecated
    public static Object getSysParam4pm(Long orgId,String key){
        AppParam appParam = new AppParam("/JJVO8XV9MVB","02",orgId,0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam,key);
    }

    //销售系统参数
    @SdkDeprecated
    public static Object getSysParam4sm(Long orgId,String key){
        AppParam appParam = new AppParam("/JJVQ13HQZAJ","03",orgId,0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam,key);
    }

    //合同系统参数
    public static Object getSysParam4conm(Long orgId,String key){
        AppParam appParam = new AppParam("04FF=O0EMI=4","15",orgId,0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam,key);
    }

    public static Object getSysParam(String appId,String orgViewConst,Long orgId,String key){
        if(CommonUtils.isNull(orgViewConst)){
            orgViewConst = "15";
        }
        AppParam appParam = new AppParam(appId,orgViewConst,orgId,0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam,key);
    }

    public static Object getSysParamByAppNumber(String appNumber,String orgViewConst,Long orgId,String key){
        // Returns null before any lookup when CommonUtils.isNull reports no app number.
        if(CommonUtils.isNull(appNumber)){
            return null;
        }

        String appId = null;
        // The number is lowercased with Locale.ENGLISH, so matching ignores case and does not
        // depend on the server's default locale. Known numbers get a fixed app id, and all of them
        // except conm also replace any view constant the caller passed. For example, ("SM", "15",
        // org, key) reads with "03". Any other number is resolved through AppReader.
        switch (appNumber.toLowerCase(Locale.ENGLISH)){
            case "pm":
                appId = "/JJVO8XV9MVB";
                orgViewConst = "02";
                break;
            case "sm":
                appId = "/JJVQ13HQZAJ";
                orgViewConst = "03";
                break;
            // conm keeps the caller's view constant and falls back to "15" below.
            case "conm":
                appId = "04FF=O0EMI=4";
                break;
            case "sctm":
                appId = "2FMGQ3DIDO+T";
                orgViewConst = "02";
                break;
            default:
                appId = AppReader.getAppIdByNumber(appNumber);
                break;
        }

        if(CommonUtils.isNull(orgViewConst)){
            orgViewConst = "15";
        }
        return getSysParam(appId,orgViewConst,orgId,key);
    }

    /**
     * 批量获取应用参数中的属性值
     */
    public static Map<String,Object> batchGetSysParam(String appId, String orgViewConst, List<Long> orgIds, String key){
        if(CommonUtils.isNull(orgViewConst)){
            orgViewConst = "15";
        }
        // The result has one entry per organization map the service returns, keyed by that map's
        // own string key. An org whose map lacks the key gets a null value, and an org absent from
        // the service result gets no entry.
        Map<String,Object> result = new HashMap<>();
        // The org id stays null because the organizations are passed as the list in the call
        // below.
        AppParam appParam = new AppParam(appId,orgViewConst,null,0L);
        Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, orgIds);
        if(map == null){
            return result;
        }
        for(Map.Entry<String, Map<String, Object>> entry : map.entrySet()){
            Map<String, Object> value = entry.getValue();
            String resultKey = entry.getKey();
            if(value != null && resultKey != null){
                result.put(resultKey,value.get(key));
            }
        }
        return result;
    }
}
