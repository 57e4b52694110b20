/*
 * Makes the list show no rows the first time its filter is built, using a page-cache flag, and
 * clears that flag when the view closes.
 */
package kd.mpscmm.msbd.formplugin;

import java.util.List;

import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class MsbdApiFormFilterEdit extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        //设置一个无法命中的过滤条件
        List<QFilter> qFilters = e.getQFilters();

        String noQuery = (String) this.getView().getPageCache().get("api_noquery_flag");
        // Only the first call finds the flag absent; later filter requests keep their own
        // conditions.
        if (noQuery == null) {
            qFilters.clear();
            qFilters.add(new QFilter("1", "=", 2));
            this.getView().getPageCache().put("api_noquery_flag", "1");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().getPageCache().remove("api_noquery_flag");
    }


}
