/*
 * Builds idempotency properties for a distributed-transaction service call from its class name and
 * argument.
 */
package kd.mpscmm.msbd.business.helper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * 分布式事务服务的默认幂等属性：同一服务类、同一参数的调用是同一次调用
 */
public class DefaultEcServiceIdempotentPropHelper {

    /**
     * 幂等键为 服务类名_参数JSON的名字UUID
     */
    public static IdempotentProperties generate(String className, Object param, long startTime) {
        String paramJson = param == null ? "" : SerializationUtils.toJsonString(param);
        // nameUUIDFromBytes is deterministic, so the same class and the same JSON always give the
        // same key. Every null argument for a class shares one key.
        String key = className + "_" + UUID.nameUUIDFromBytes(paramJson.getBytes(StandardCharsets.UTF_8));
        // startTime is passed on unchanged and plays no part in the key.
        return new IdempotentProperties(key, startTime);
    }
}
