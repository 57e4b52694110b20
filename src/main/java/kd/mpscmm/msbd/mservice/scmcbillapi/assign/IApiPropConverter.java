/*
 * Deprecated single-method contract for writing one configured API value into a target field; it
 * also exposes a shared logger.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.assign;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyAssignConfig;

@Deprecated
public interface IApiPropConverter {
    Log log = LogFactory.getLog(IApiPropConverter.class);

    void setValue(ApiProxyAssignConfig apiProxyAssignConfig, Object propValue);
}
