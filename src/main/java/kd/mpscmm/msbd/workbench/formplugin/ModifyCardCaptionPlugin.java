/*
 * A dialog for editing a card title in several languages. On load it puts the title passed by the
 * parent, in the custom parameter groupname, into a multilingual field. The title travels as the
 * string form of a language-to-text entry set, which CardUtils converts back into a LocaleString.
 * OK validates the title and returns that same string form to the parent. Cancel closes the dialog
 * without returning data.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.workbench.util.CardUtils;

public class ModifyCardCaptionPlugin extends AbstractFormPlugin {
    /**
     * These characters are checked against the whole serialized title, so text in every language
     * is covered, not only the current one.
     */
    private static final String[] fbsArr = new String[]{"\"", "'", "&", "<", ">"};

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String lsCardTitle = (String) this.getView().getFormShowParameter().getCustomParam("groupname");
        LocaleString ls = CardUtils.getLocaleStrFromMapEntryStr(lsCardTitle);
        this.getModel().setValue("groupname", ls);
    }

    @Override
    public void click(EventObject evt) {
        // Keys are lowercased so the comparison matches the lowercase button keys.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if ("btnok".equals(key)) {
            this.confirm();
        } else if ("btncancel".equals(key)) {
            this.cancel();
        }

    }

    private void confirm() {
        // Validates and returns the string form of the locale entry set (language to text), not a
        // single title. The title is empty when it has no text in the current language.
        OrmLocaleValue cardTitle = (OrmLocaleValue) this.getModel().getValue("groupname");
        String cardTitleLocaleStr = cardTitle.entrySet().toString();
        if (StringUtils.isEmpty(cardTitle.getLocaleValue())) {
            this.getView().showErrorNotification(ResManager.loadKDString("卡片标题不能为空。", "ModifyCardCaptionPlugin_0", "mpscmm-msbd-workbench", new Object[0]));
        } else if (this.isContainSpecialChar(cardTitleLocaleStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("卡片标题不能包含特殊字符。", "ModifyCardCaptionPlugin_1", "mpscmm-msbd-workbench", new Object[0]));
        } else {
            this.getView().returnDataToParent(cardTitleLocaleStr);
            this.getView().close();
        }
    }

    private void cancel() {
        this.getView().close();
    }

    private boolean isContainSpecialChar(String cardTitleLocaleStr) {
        for (String key : fbsArr) {
            // A plain substring test; for example, an ampersand in any language's text rejects the
            // title.
            if (cardTitleLocaleStr.contains(key)) {
                return true;
            }
        }

        return false;
    }
}
