/*
 * Checks sales order lines for currency-conversion inconsistencies when the order currency and the
 * settlement currency are the same. For such orders, the exchange rate must be exactly one. Each
 * line's amount, tax amount and amount-with-tax, multiplied by that rate, must equal the stored
 * local-currency value. Each mismatch adds one error to the returned list.
 */
package kd.mpscmm.msbd.datamanage.inspect.sm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 核查销售订单与本位币相关的汇率计算异常
 */
public class SalOrderExchangeRatePlugin extends AbstractDmfPlugin {

    public static final Log logger = LogFactory.getLog(SalOrderExchangeRatePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The row-level reads below use the dotted billentry names registered here, so each
        // DataSet row is one order line joined with its header fields.
        Collections.addAll(e.getFieldKeys(), "id", "billno", "currency", "settlecurrency",
                "exchangerate", "billentry.id", "billentry.seq", "billentry.amount", "billentry.curamount",
                "billentry.taxamount", "billentry.curtaxamount", "billentry.amountandtax", "billentry.curamountandtax");
    }

    @Override
    public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
        // Tells the framework to expand rows by the billentry entry. The null check only skips
        // this setup.
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("billentry");
            inspectOptionInfo.setBizDataType(1);
        }
    }

    @Override
    public List<OperateErrorInfo>  exeInspectUnitExtPlugin(DataSet saleOrderBill) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>();
        for (Row row : saleOrderBill) {
            String billNo = row.getString("billno");
            Long currency = row.getLong("currency");
            Long settleCurrency =  row.getLong("settlecurrency");
            // Orders without a currency (0), or whose settlement currency differs from the order
            // currency, are not checked at all.
            if(currency.longValue() == 0L || !settleCurrency.equals(currency)){
                continue;
            }
            BigDecimal exchangeRate = row.getBigDecimal("exchangerate");
            // Any rate other than one is reported here, zero included. The continue keeps the
            // amount checks from running with that rate.
            if(BigDecimal.ZERO.compareTo(exchangeRate) ==0
                    || BigDecimal.ONE.compareTo(exchangeRate) !=0 ){
                String msg = String.format(ResManager.loadKDString("单据（编号：%1$s）存在如下问题：%2$s", "PurOrderExchangeRatePlugin_0", "mpscmm-msbd-datamanage", new Object[0]), billNo, ResManager.loadKDString("汇率数据异常。", "PurOrderExchangeRatePlugin_1", "mpscmm-msbd-datamanage", new Object[0]));
                // This error is about the header, so the order id is passed for both the bill id
                // and the entry id.
                errorInfo.add(this.getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("id"), billNo));
                continue;
            }

            BigDecimal amount =  row.getBigDecimal("billentry.amount");
            // A null amount ends the checks for this line. The tax and amount-with-tax checks
            // further down are skipped, not just this one.
            if(amount == null){
                continue;
            }
            BigDecimal multiplyAmount = amount.multiply(exchangeRate);
            BigDecimal curAmount =  row.getBigDecimal("billentry.curamount");
            // compareTo ignores scale, so 100.00 times a rate of 1 matches a stored 100. A value
            // of 100.01 would raise an error.
            if(multiplyAmount.compareTo(curAmount)!=0){
                String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s金额到金额本位币存在汇率异常。", "PurOrderExchangeRatePlugin_2", "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get("billentry.seq"));
                errorInfo.add(this.getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
            }
            BigDecimal taxAmount =  row.getBigDecimal("billentry.taxamount");
            if(taxAmount == null){
                continue;
            }
            BigDecimal multiplyTaxAmount = taxAmount.multiply(exchangeRate);
            BigDecimal curTaxAmount =  row.getBigDecimal("billentry.curtaxamount");
            if(multiplyTaxAmount.compareTo(curTaxAmount)!=0){
                String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s税额到税额本位币存在汇率异常。", "PurOrderExchangeRatePlugin_3", "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get("billentry.seq"));
                errorInfo.add(this.getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
            }
            BigDecimal amountAndTax =  row.getBigDecimal("billentry.amountandtax");
            if(amountAndTax == null){
                continue;
            }
            BigDecimal multiplyAmountAndTax = amountAndTax.multiply(exchangeRate);
            BigDecimal curAmountAndTax =  row.getBigDecimal("billentry.curamountandtax");
            if(multiplyAmountAndTax.compareTo(curAmountAndTax)!=0){
                String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s价税合计到价税合计本位币存在汇率异常。", "PurOrderExchangeRatePlugin_4", "mpscmm-msbd-datamanage", new Object[0]), billNo, row.get("billentry.seq"));
                errorInfo.add(this.getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
            }
        }
        return errorInfo;
    }
}
