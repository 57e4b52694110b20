/*
 * Base for workbench grid cards. After data binding it reads the cardconfig custom parameter into
 * a string map and hands it to refreshCard, which sets the title label. The title comes from
 * groupname as parsed by CardUtils. If the parsed text is blank, TITLE_DEFAULT is shown.
 * Subclasses can set the default fields and extend refreshCard for their own content.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.msbd.workbench.util.CardUtils;

/**
 * 工作台栅格卡片的基类：卡片配置（表单自定义参数 cardconfig，键值均为字符串）在绑定数据后交给 refreshCard；
 * 卡片标题取配置中的 groupname（多语言文本的集合串，见 CardUtils），没有时取子类设定的默认标题。
 */
public abstract class GridCardPlugin extends AbstractFormPlugin {

    public static final String CARD_CONFIG = "cardconfig";
    public static final String GROUP_NAME = "groupname";
    public static final String LBL_TITLE = "label_title";

    protected LocaleString lstrDefaultTitle = new LocaleString();
    protected String TITLE_DEFAULT = "";
    /**
     * An empty collection string, so a missing groupname parses to a LocaleString with no entries.
     */
    protected String TITLE_MAPENTRYSTR_DEFAULT = "[]";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshCard(getCurCardConfigMap());
    }

    /**
     * 刷新卡片：显示标题，子类再显示各自的内容
     */
    protected void refreshCard(Map<String, String> allConfigMap) {
        String groupName = allConfigMap.get(GROUP_NAME);
        LocaleString title = CardUtils.getLocaleStrFromMapEntryStr(
                StringUtils.isBlank(groupName) ? TITLE_MAPENTRYSTR_DEFAULT : groupName);
        String text = title.getLocaleValue();
        Label lblTitle = this.getControl(LBL_TITLE);
        // A blank localized text, such as one from an empty LocaleString, shows TITLE_DEFAULT
        // instead.
        lblTitle.setText(StringUtils.isBlank(text) ? TITLE_DEFAULT : text);
    }

    /**
     * 当前卡片的配置
     */
    protected Map<String, String> getCurCardConfigMap() {
        // If the parameter is absent, the result is an empty map. Keys and values of any type
        // become strings through String.valueOf, but null values stay null rather than turning
        // into "null".
        Map<?, ?> config = (Map<?, ?>) this.getView().getFormShowParameter().getCustomParam(CARD_CONFIG);
        Map<String, String> configMap = new HashMap<>(16);
        if (config != null) {
            for (Map.Entry<?, ?> entry : config.entrySet()) {
                configMap.put(String.valueOf(entry.getKey()),
                        entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
        return configMap;
    }
}
