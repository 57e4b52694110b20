// Stand-in for the host platform: app lookups; an app's id is the id of its bos_devportal_bizapp object
// in the store, or its number when the store has none.
package kd.bos.metadata.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AppReader {
    public static String getAppIdByNumber(String number) {
        List<DynamicObject> apps = Store.load("bos_devportal_bizapp", new QFilter("number", "=", number).toArray(), null);
        return apps.isEmpty() ? number : String.valueOf(apps.get(0).getPkValue());
    }
}
