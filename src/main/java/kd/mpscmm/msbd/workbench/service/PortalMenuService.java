/*
 * Works out which menus of an app a user may open and caches the filtered list as JSON in the page
 * cache, one entry per app id. A cached entry is reused unless refresh is true. Otherwise menus
 * are read from app metadata and filtered by admin status and form permissions.
 */
package kd.mpscmm.msbd.workbench.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户在应用下有权限的菜单，按应用缓存在页面缓存中
 */
public class PortalMenuService {

    private static final String CACHE_PREFIX = "portal_permmenu_";

    private final IPageCache pageCache;

    public PortalMenuService(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * 应用下用户有权限的菜单：分组菜单（不打开表单）都保留，打开表单的菜单需用户对表单实体有权限（管理员全部有权限）
     *
     * @param refresh true 不取页面缓存，重新获取
     * @return 菜单，应用不存在时为null
     */
    public List<AppMenuInfo> getHasPermMenuByAppId(Long userId, String appId, boolean refresh) {
        // The key contains only the app id; the user id is not part of it.
        String cacheKey = CACHE_PREFIX + appId;
        String cached = pageCache.get(cacheKey);
        // An empty filtered list is cached as "[]", which is non-empty text, so it is also served
        // from the cache. A null result is never cached, so an unknown app is looked up again on
        // every call.
        if (!refresh && StringUtils.isNotEmpty(cached)) {
            return JSON.parseArray(cached, AppMenuInfo.class);
        }
        List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
        if (menus == null) {
            return null;
        }
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        List<AppMenuInfo> permMenus = new ArrayList<>(menus.size());
        for (AppMenuInfo menu : menus) {
            String formId = menu.getFormId();
            // Menus with no form id always pass. Otherwise the form's entity type must give the
            // user at least one permission item, and admins skip that lookup entirely.
            if (isAdmin || StringUtils.isEmpty(formId) || !PermissionServiceHelper.getUserPermItems(userId,
                    FormMetadataCache.getFormConfig(formId).getEntityTypeId()).isEmpty()) {
                permMenus.add(menu);
            }
        }
        pageCache.put(cacheKey, JSON.toJSONString(permMenus));
        return permMenus;
    }
}
