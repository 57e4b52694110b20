/*
 * Opens the caption dialog with a caption encoded as an entry string under "groupname". The dialog
 * shows the caption as a LocaleString, and on OK it closes and returns the edited caption, encoded
 * back through CardUtils.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.mpscmm.msbd.workbench.util.CardUtils;
import standin.FormView;
import standin.Host;

class ModifyCardCaptionPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static FormView open(String groupName) {
        return Host.openForm("msbd_modifycardcaption", Collections.singletonMap("groupname", (Object) groupName));
    }

    private static LocaleString title(String zh, String en) {
        LocaleString title = new LocaleString(zh);
        title.setLocaleValue_en(en);
        return title;
    }

    @Test
    void theEditedMultilingualCaptionGoesBackAsItsEntryString() {
        FormView view = open(CardUtils.getMapEntryStrFromLocaleString(title("流程信息", "Workflow")));
        assertEquals(title("流程信息", "Workflow"), view.getModel().getValue("groupname"));

        // The comma and space in the English value check that encoding and decoding the entry
        // string keep it whole.
        view.getModel().setValue("groupname", title("我的流程", "My flows, today"));
        view.click("btnok");
        assertTrue(view.isClosed());
        assertEquals(title("我的流程", "My flows, today"),
                CardUtils.getLocaleStrFromMapEntryStr((String) view.getReturnData()));
    }

    @Test
    void anEmptyCaptionOrOneWithSpecialCharactersIsRefused() {
        // A null caption counts as empty, like the blank Chinese value below; each refused OK adds
        // one error notification and leaves the dialog open.
        FormView view = open(null);
        view.click("btnok");
        view.getModel().setValue("groupname", title("", "Flows"));
        view.click("btnok");
        view.getModel().setValue("groupname", title("<b>流程</b>", "Flows"));
        view.click("btnok");
        assertEquals(java.util.Arrays.asList("卡片标题不能为空。", "卡片标题不能为空。", "卡片标题不能包含特殊字符。"),
                view.getErrorNotifications());
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());

        // Cancel closes even while the caption is invalid, and returns nothing.
        view.click("btncancel");
        assertTrue(view.isClosed());
        assertNull(view.getReturnData());
    }
}
