/*
 * Submit operation plugin for quote schemes: it adds the scheme's source, quote and sort fields,
 * their names, the match flag, number and name to the loaded properties, then registers
 * QuoteSchemeSubmitValidator, which reads them.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class QuoteSchemeSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each key listed here puts that field's value on the entities handed to the validator
        // during submit.
        List<String> keys = e.getFieldKeys();
        keys.add("pricesourceentity");
        keys.add("quoteentity");
        keys.add("sourcesignr");
        keys.add("quotesignr");
        keys.add("schemegroupprice");
        keys.add("sourcesign");
        keys.add("quotesign");
        keys.add("matchflag");
        keys.add("sortsign");
        keys.add("sortsignname");
        keys.add("sourcesign");
        keys.add("quotesign");
        keys.add("sourcesignname");
        keys.add("quotesignname");
        keys.add("sourcesignnamer");
        keys.add("quotesignnamer");
        keys.add("number");
        keys.add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QuoteSchemeSubmitValidator());
    }
}
