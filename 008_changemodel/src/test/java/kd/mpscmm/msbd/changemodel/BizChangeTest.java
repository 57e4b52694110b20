package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

class BizChangeTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** J7: bizchange on an audited order makes the X-bill (rows linked, type B), locks the order, writes resume 0. */
    @Test
    void bizChangeCreatesXBill() {
        ChangeFixture.changeModel("manual", "bizvalid");
        DynamicObject po = ChangeFixture.purchaseOrder();

        OperationResult r = Host.runOperation(ChangeFixture.SRC, "bizchange", po);

        assertTrue(r.isSuccess(), r.getMessage());
        DynamicObject[] xbills = BusinessDataServiceHelper.load(ChangeFixture.XBILL, "",
                new QFilter("changestatus", "!=", "D").toArray());
        assertEquals(1, xbills.length);
        DynamicObject x = xbills[0];
        assertEquals("PO-001_1", x.getString("changebillno"));
        assertEquals(po.getPkValue(), x.get("sourcebillid"));
        assertEquals("B", x.getDynamicObjectCollection("billentry").get(0).getString("entrychangetype"));
        assertEquals(po.getDynamicObjectCollection("billentry").get(0).getPkValue(),
                x.getDynamicObjectCollection("billentry").get(0).get("entrysrcid"));
        assertEquals(0, new BigDecimal("10").compareTo(x.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty")));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(po.getPkValue(), ChangeFixture.SRC).getString("changestatus"));
        assertEquals(1, BusinessDataServiceHelper.load("msbd_changeresume", "",
                new QFilter("currentchangenumber", "=", 0).toArray()).length);
    }
}
