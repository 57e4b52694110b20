/*
 * Checks that opening the quote factor list writes a price position into saved factors. Without a
 * recorded default, a factor with the entry field qty gets billentry, one with only org gets
 * headposition, a position already set is kept, and an unknown field gives an empty value. The
 * later tests show a default position being used instead: either one recorded for the bill in
 * msbd_priceinfoinit, or one derived from an active quote scheme and then recorded.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import static kd.mpscmm.msbd.pricemodel.PriceData.load;
import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Host;

/** B5: opening the quote factor list fills in the missing price positions (raw UPDATE on the H2 stand-in). */
class QuoteFactorListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // Only the entity objects are stored; there is no scheme and no recorded default unless a
        // test adds them.
        PriceData.salOrderEntity();
    }

    @Test
    void openingTheListFillsMissingPositionsFromTheFactorFields() {
        // F1 mixes the head field org with the entry field qty, F2 has org only, F3 already has
        // deliveryentry, and F4 names a field the bill does not have.
        save("plat_quotefactor", "{id:401,number:'F1',quotebill:'sm_salorder',entryentity:[{quotefactornumber:'org'},{quotefactornumber:'qty'}]}");
        save("plat_quotefactor", "{id:402,number:'F2',quotebill:'sm_salorder',entryentity:[{quotefactornumber:'org'}]}");
        save("plat_quotefactor", "{id:403,number:'F3',quotebill:'sm_salorder',priceposition:'deliveryentry',entryentity:[{quotefactornumber:'qty'}]}");
        save("plat_quotefactor", "{id:404,number:'F4',quotebill:'sm_salorder',entryentity:[{quotefactornumber:'nosuchfield'}]}");
        // Opening the list does the filling; each factor is then loaded again from the store so
        // the written value can be read.
        Host.openList("plat_quotefactor_list");
        assertEquals("billentry", load("plat_quotefactor", 401L).getString("priceposition"));
        assertEquals("headposition", load("plat_quotefactor", 402L).getString("priceposition"));
        assertEquals("deliveryentry", load("plat_quotefactor", 403L).getString("priceposition"));
        // An unknown field leaves the position as an empty string, not null.
        assertEquals("", load("plat_quotefactor", 404L).getString("priceposition"));
    }

    @Test
    void theBillsRecordedDefaultPositionWins() {
        // The recorded default for the sales order takes precedence: F1 has only org yet gets
        // billentry.
        save("msbd_priceinfoinit", "{billmodel:'sm_salorder',priceposition:'billentry'}");
        save("plat_quotefactor", "{id:411,number:'F1',quotebill:'sm_salorder',entryentity:[{quotefactornumber:'org'}]}");
        Host.openList("plat_quotefactor_list");
        assertEquals("billentry", load("plat_quotefactor", 411L).getString("priceposition"));
    }

    @Test
    void theDefaultPositionComesFromTheOldestActiveSchemeAndIsRecordedOnce() {
        // An approved, enabled scheme whose result writes billentry.price supplies billentry as
        // the default.
        save("plat_quotescheme", "{id:421,number:'S1',quoteentity:'sm_salorder',status:'C',enable:true,"
                + "entryresult:[{quotesignr:'billentry.price'}]}");
        save("plat_quotefactor", "{id:422,number:'F1',quotebill:'sm_salorder',entryentity:[{quotefactornumber:'org'}]}");
        Host.openList("plat_quotefactor_list");
        assertEquals("billentry", load("plat_quotefactor", 422L).getString("priceposition"));
        // Exactly one msbd_priceinfoinit row exists afterwards for the sales order.
        assertEquals(1, kd.bos.servicehelper.QueryServiceHelper.query("msbd_priceinfoinit", "billmodel,priceposition",
                new kd.bos.orm.query.QFilter("billmodel", "=", "sm_salorder").toArray()).size());
    }
}
