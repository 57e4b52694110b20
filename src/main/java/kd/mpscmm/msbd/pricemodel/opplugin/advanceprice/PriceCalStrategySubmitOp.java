/*
 * Prepares the submit operation of a price calculation strategy by loading the entry fields that
 * its checks need and registering PriceCalStrategySubmitValidator.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class PriceCalStrategySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        List<String> fieldKeys = e.getFieldKeys();
        // Without these keys, the validator would read formula and factor rows lacking the values
        // it compares.
        Collections.addAll(fieldKeys,
                "processfactor",
                "quoteschemegroup",
                "quotesignname",
                "quotesign",
                "quoteentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args){
        args.addValidator(new PriceCalStrategySubmitValidator());
    }

}
