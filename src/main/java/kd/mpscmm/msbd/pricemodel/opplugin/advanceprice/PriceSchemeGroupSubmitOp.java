/*
 * Prepares the submit operation of a price scheme group. It loads the price source, mulprice,
 * entry, scheme, number, sign and quote entity fields into the data entities, then registers
 * PriceSchemeGroupSubmitValidator to run on them.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class PriceSchemeGroupSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("pricesource");
        fieldKeys.add("mulprice");
        fieldKeys.add("entry");
        fieldKeys.add("quotescheme");
        fieldKeys.add("number");
        fieldKeys.add("quotesign");
        fieldKeys.add("quoteentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new PriceSchemeGroupSubmitValidator());
    }

}
