/*
 * Checks tenant DB parameters through MsbdDbParamServiceHelper against Host's data. Reading a
 * parameter that has no row creates that row with the parameter's default, and later updates are
 * read back either tenant-wide or per org. Host.reset runs before each test, so rows written by
 * one test never reach the other.
 */
package kd.mpscmm.msbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;
import standin.Host;

/** A9: tenant DB parameters: a missing one is created with its default, an update is read back. */
class MsbdDbParamServiceHelperTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void missingParameterIsCreatedWithItsDefaultAndUpdatesAreReadBack() {
        // The read comes first: with no msbd_dbparam row yet, getBoolean returns the default true,
        // and the load below shows it stored as exactly one row whose value is the string "true".
        assertTrue(MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.QUOTE_IS_ONLINE));
        DynamicObject[] rows = BusinessDataServiceHelper.load("msbd_dbparam", "key,value", null);
        assertEquals(1, rows.length);
        assertEquals("true", rows[0].getString("value"));

        // A null org updates the tenant-wide row, so the next getBoolean reads false.
        MsbdDbParamServiceHelper.updateParam(MsbdDbParamConst.QUOTE_IS_ONLINE, "false", null);

        assertFalse(MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.QUOTE_IS_ONLINE));
    }

    @Test
    void orgParametersAreKeptPerOrg() {
        // Before any update, the org-level parameter reads as the empty string for org "100".
        assertEquals("", MsbdDbParamServiceHelper.getString(MsbdDbParamConst.CHANGE_MODEL_UPBILL_EXTS, "100"));
        MsbdDbParamServiceHelper.updateParam(MsbdDbParamConst.CHANGE_MODEL_UPBILL_EXTS, "x1,x2", 100L);

        assertEquals("x1,x2", MsbdDbParamServiceHelper.getString(MsbdDbParamConst.CHANGE_MODEL_UPBILL_EXTS, "100"));
        // The map key is the parameter key with the org id appended, here the constant followed by
        // 100, so org 100's value sits under that joined string.
        assertEquals("x1,x2", MsbdDbParamServiceHelper.getKeyOrgValueMap(MsbdDbParamConst.CHANGE_MODEL_UPBILL_EXTS)
                .get(MsbdDbParamConst.CHANGE_MODEL_UPBILL_EXTS + 100));
    }
}
