/*
 * Turns an amount into its written-out uppercase wording through the platform i18n service, in the
 * language of the current request. Input that is null or blank, a zero amount, or a failed
 * conversion all return an empty string, and each of these cases except the zero amount is logged.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.context.RequestContext;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.i18n.mservice.utils.AmountConvertResult;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 金额大写助手类
 *
 */
public class AmountUpperHelper{
    private static final Log log = LogFactory.getLog(AmountUpperHelper.class);

    public static String amountConvertUppercase( BigDecimal amount, String currency){

        log.info("金额大写转换start ：{}", amount );
        if(amount == null || StringUtils.isEmpty(currency)){
            // The null-or-blank case also covers a missing currency, since the service needs both
            // values.
            log.error("金额大写转换失败：amount:currency",amount + ":" + currency);
            return "";
        }
        if(BigDecimal.ZERO.compareTo(amount) == 0){
            return "";
        }
        // The amount is rounded HALF_UP to two decimals before conversion, so 12.345 is sent as
        // "12.35".
        amount = amount.setScale(2, RoundingMode.HALF_UP);
        String amountStr = amount.toString();
        AmountConvertResult result = I18nServiceHelper.amountConvertUppercase(getLangAbbrCode(),currency,amountStr,"false");
        boolean success = result.isSuccess();
        if(success){
            log.info("金额大写转换成功 ：{}",result.getResult() );
            //金额大写语言类型是根据当前用户登录语言类型而确定的
            return result.getResult();
        }else {
            log.error("金额大写转换失败：" + result.getErrorMsg());
            return "";
        }
    }

    private static String getLangAbbrCode() {
        Lang lang = RequestContext.get().getLang();
        // Only simplified or traditional Chinese, English and Vietnamese map to a code; any other
        // language passes an empty code to the service.
        if(Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)){
            return "ZH";
        }else if(Lang.en_US.equals(lang)){
            return "EN";
        }else if(Lang.VI.equals(lang) || Lang.vi_VN.equals(lang)){
            return "VI";
        }
        return "";
    }
}
