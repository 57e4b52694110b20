/*
 * Runs after a bill is converted into target bills and fills in prices automatically. For each
 * target bill it reads the organization from the field chosen by getQuoteOrgField and skips bills
 * with no organization. It looks up the auto-quote parameter once per organization and groups the
 * bills of organizations where that parameter is on. It then gathers the other price positions of
 * the enabled price factors for the target bill type. Both the grouped bills and those positions
 * go to FetchPriceHelper.updateBillPriceInfo.
 */
package kd.mpscmm.msbd.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;

/**
 * 下推后自动取价插件
 */
public class SCMCBillConvertQuotePlugin extends AbstractConvertPlugIn {
  private static final Log log = LogFactory.getLog(SCMCBillConvertQuotePlugin.class);

  @Override
  public void afterConvert(AfterConvertEventArgs e) {
    super.afterConvert(e);
    ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
    // Each entity found under the target type's key wraps one generated target bill; its data
    // entity is what gets priced.
    ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
    BillEntityType tgtMainType = getTgtMainType();
    String appId = tgtMainType.getAppId();
    // 按组织缓存自动取价参数
    Map<Long, Boolean> paramCache = new HashMap<>();
    // 按组织分组单据
    Map<Long, List<DynamicObject>> orgToBills = new HashMap<>();
    log.info(getLogMsg("下推自动取价开始"));
    for (ExtendedDataEntity entity : entitys) {
      DynamicObject bill = entity.getDataEntity();
      // A subclass that overrides getQuoteOrgField changes which organization drives both the
      // parameter lookup and the grouping.
      DynamicObject org = (DynamicObject) bill.get(getQuoteOrgField());
      if (org == null) {
        continue;
      }
      // computeIfAbsent reads the parameter at most once per organization id. The sales helper is
      // used when appId is "sm" and the purchase helper when it is "pm". Any other appId, or a
      // null parameter, falls back to TRUE, so auto quote then runs.
      paramCache.computeIfAbsent((Long)org.getPkValue(), key -> {
        Object param = null;
        if ("sm".equals(appId)) {
          log.info(getLogMsg("销售"));
          param = SysParamHelper.getSysParam4sm((Long)org.getPkValue(), "isautoquote");
        }
        if ("pm".equals(appId)) {
          log.info(getLogMsg("采购"));
          param = SysParamHelper.getSysParam4pm((Long)org.getPkValue(), "isautoquote");
        }
        if (param == null) {
          log.info(getLogMsg("PARAM is NULL"));
          param = Boolean.TRUE;
        }
        return (Boolean)param;
      });
      // The cached value for this organization decides whether the bill is grouped or passed over.
      boolean isAutoQuote = paramCache.get(org.getPkValue()).booleanValue();
      if (!isAutoQuote) {
        log.info(getLogMsg("end"));
        continue;
      }
      log.info(getLogMsg("真正开始自动下推取价"));
      // Bills are bucketed by organization id, so three bills of one enabled organization share
      // one list.
      List<DynamicObject> billList = orgToBills.computeIfAbsent((Long)org.getPkValue(), key -> { return new ArrayList<>();});
      billList.add(bill);
    }
    // Selects price factors whose quotebill is the target bill's name, with status "C" and enable
    // "1".
    QFilter qFilter = new QFilter("quotebill", "=", tgtMainType.getName());
    qFilter.and("status", "=", "C").and("enable", "=","1");
    Map<Object, DynamicObject> factorMap = BusinessDataServiceHelper.loadFromCache(
        "plat_quotefactor", "id,priceposition", (QFilter[])new QFilter[] {qFilter});
    // Positions are comma-joined; for example, two factors with "a" and "b" give "a,b". A factor
    // with an empty position adds nothing.
    StringJoiner otherPosition = new StringJoiner(",","","");
    factorMap.forEach((key,value)->{
      if(StringUtils.isNotEmpty(value.getString("priceposition"))){
        otherPosition.add(value.getString("priceposition"));
      }
    });

    Map<String,Object> quoteParam = new HashMap<>(16);
    //指定取价要素中的其他价格位置
    quoteParam.put("appoint_other_priceposition",otherPosition.toString());
    // This call is made even when no bill qualified, in which case orgToBills is empty.
    FetchPriceHelper.updateBillPriceInfo(orgToBills, tgtMainType.getName(),quoteParam);
    log.info(getLogMsg("下推自动取价结束"));
  }

  /**
   * 取价组织字段
   */
  protected String getQuoteOrgField() {
    String orgProperty = getTgtMainType().getMainOrg();
    // For an "im" target, or for the bill named "pm_requirapplybill", "bizorg" replaces the main
    // org, but only if the target defines that field; otherwise the main org is kept.
    if (("im".equals(getTgtMainType().getAppId()) || "pm_requirapplybill".equals(getTgtMainType().getName()))
        && getTgtMainType().getAllFields().containsKey("bizorg")) {
      orgProperty = "bizorg";
    }
    return orgProperty;
  }

  private String getLogMsg(String msg) {
    // Prefixes messages with "quote=", so "end" is logged as "quote=end".
    return new StringBuilder("quote=").append(msg).toString();
  }
}
