// Stand-in for the host platform: apps and their menus, read from the store's bos_devportal_bizapp objects
// (fields number, name, cloud, homenum, orgfunc; entry "menus": menuid, parentid, name, formid).
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AppMetadataCache {
    private static DynamicObject app(String idOrNumber) {
        DynamicObject app = Store.reference("bos_devportal_bizapp", idOrNumber);
        if (app == null) {
            List<DynamicObject> found = Store.load("bos_devportal_bizapp",
                new QFilter("number", "=", idOrNumber).toArray(), null);
            app = found.isEmpty() ? null : found.get(0);
        }
        return app;
    }

    /** The app with that id or number, or null. */
    public static AppInfo getAppInfo(String idOrNumber) {
        DynamicObject app = app(idOrNumber);
        if (app == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.setId(String.valueOf(app.getPkValue()));
        info.setNumber(app.getString("number"));
        info.setName(kd.bos.dataentity.entity.LocaleString.fromMap(app.getLocaleString("name")));
        Object cloud = app.get("cloud");
        info.setCloudId(cloud == null ? null : standin.Values.toStr(standin.Values.pkOf(cloud)));
        info.setHomeNum(app.getString("homenum"));
        info.setOrgFunc(app.getString("orgfunc"));
        return info;
    }

    public static String getAppNumberById(String appId) {
        DynamicObject app = app(appId);
        return app == null ? null : app.getString("number");
    }

    public static AppMenuInfo getAppMenuInfo(String appNumber, String menuId) {
        DynamicObject app = app(appNumber);
        if (app == null) {
            return null;
        }
        for (DynamicObject row : app.getDynamicObjectCollection("menus")) {
            if (menuId != null && menuId.equals(row.getString("menuid"))) {
                return menu(row);
            }
        }
        return null;
    }

    /** Every menu of the app with that id or number, in their order; null when no such app. */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        DynamicObject app = app(appId);
        if (app == null) {
            return null;
        }
        List<AppMenuInfo> menus = new java.util.ArrayList<>();
        for (DynamicObject row : app.getDynamicObjectCollection("menus")) {
            menus.add(menu(row));
        }
        return menus;
    }

    private static AppMenuInfo menu(DynamicObject row) {
        AppMenuInfo menu = new AppMenuInfo();
        menu.setId(row.getString("menuid"));
        menu.setParentId(row.getString("parentid"));
        menu.setName(new kd.bos.dataentity.entity.LocaleString(row.getString("name")));
        menu.setFormId(row.getString("formid"));
        return menu;
    }
}
