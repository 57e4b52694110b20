// Stand-in for the host platform: an eventually-consistent service of a distributed transaction; the transaction
// calls execute, which runs the service's doExecute at once (no queue, no retry).
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    public DtxResponse execute(Object param, Object extra) throws Exception {
        return doExecute(param, extra);
    }

    protected abstract DtxResponse doExecute(Object param, Object extra) throws Exception;
}
