/*
 * Records one feature-operation entry for the reserve service. It loads a collector class and a
 * data class by name through reflection. It builds the data from the fixed feature code and the
 * caller's `func`, then passes it to the collector's `record` method. Any `Exception` along the
 * way, including a class that cannot be found, is logged and not rethrown.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FeatureOpDataHelper {

    private static final Log logger = LogFactory.getLog(FeatureOpDataHelper.class);

    public static final String RESERVE_SERVICE_FEATURE_CODE = "FB-20250612-0001";

    public static void addReserveServiceDataCollector(String func){
        try{
            Class<?> kafkaCollectorClass = Class.forName("kd.bos.government.featureopration.KafkaCollectorImpl");
            Class<?> featureOperationDataClass = Class.forName("kd.bos.government.featureopration.FeatureOperationData");
            // A new collector is created through its public no-argument constructor on every call.
            Constructor<?> collectorConstructor = kafkaCollectorClass.getConstructor();
            Object kafkaCollector = collectorConstructor.newInstance();
            Constructor<?> dataConstructor = featureOperationDataClass.getConstructor(String.class, String.class);
            Object data = dataConstructor.newInstance(RESERVE_SERVICE_FEATURE_CODE, func);
            Method recordMethod = kafkaCollectorClass.getMethod("record", featureOperationDataClass);
            recordMethod.invoke(kafkaCollector, data);
        }
        catch( Exception e){
             logger.error("FeatureOperationDataCollector error", e);
        }
    }
}
