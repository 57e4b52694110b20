package kd.mpscmm.msbd.mservice.api.price;

import java.util.List;
import java.util.Map;

/**
 * 取价服务
 */
public interface QuoteService {

    /**
     * 按业务组织查询取价需要的单据字段（表头、分录、结果字段与价格位置）
     */
    Map<Long, Map<String, ?>> queryMapKeyIgnoreExp(Long[] orgIDs, String entityType, Map<String, Object> customerParam);

    /**
     * 按业务组织对传入的单据行取价
     */
    Map<Long, Map<String, ?>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> propertiesMap,
            String entityType, Map<String, Object> customerParam);

    /**
     * 按业务组织对单据内码取价
     */
    Map<Long, Map<String, ?>> quoteByIDsIgnoreExpWithParam(Map<Long, List<Long>> idsMap, String entityType,
            Map<String, Object> customerParam);

    /**
     * 单据的默认价格位置
     */
    String fetchDefaultPricePosition(String entityType, Map<String, Object> quoteParam);
}
