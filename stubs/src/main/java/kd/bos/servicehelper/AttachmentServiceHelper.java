// Stand-in for the host platform: attachments of bill panels, kept as objects of bos_attachment in the store
// (uid, formid, pkid, panel, name, url = file path, description, size, lastmodified).
package kd.bos.servicehelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {
    public static final String ENTITY = "bos_attachment";

    private static QFilter panel(String formId, Object pkId, String attachKey) {
        return new QFilter("formid", "=", formId).and("pkid", "=", String.valueOf(pkId)).and("panel", "=", attachKey);
    }

    /** The panel's attachments as maps: uid, name, url, description, size, lastModified. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject att : BusinessDataServiceHelper.load(ENTITY, "", panel(formId, pkId, attachKey).toArray(), "id")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uid", att.getString("uid"));
            m.put("name", att.getString("name"));
            m.put("url", att.getString("url"));
            m.put("description", att.getString("description"));
            m.put("size", att.get("size"));
            m.put("lastModified", att.get("lastmodified"));
            list.add(m);
        }
        return list;
    }

    public static void remove(String formId, Object pkId, Object uid) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("formid", "=", formId),
                new QFilter("pkid", "=", String.valueOf(pkId)), new QFilter("uid", "=", uid)});
    }

    public static DynamicObject getAttCreatorByUID(String uid) {
        DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, "", new QFilter("uid", "=", uid).toArray());
        return found.length == 0 ? null : found[0];
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        DynamicObject att = BusinessDataServiceHelper.loadSingle(attPk, ENTITY);
        return att == null ? null : new AttachmentDto(att.getString("url"));
    }

    /** Moves a temporary file (url from TempFileCache, session appended) to the file server; returns its path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        if (in == null) {
            return null;
        }
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + System.nanoTime() + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(path, in);
    }

    /** Adds the given attachments (maps as getAttachments gives them, url = file path) to the panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Map<String, Object> m : attachments) {
            DynamicObject att = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            att.set("formid", formId);
            att.set("pkid", String.valueOf(pkId));
            att.set("panel", attachKey);
            att.set("uid", m.get("uid"));
            att.set("name", m.get("name"));
            att.set("url", m.get("url"));
            att.set("description", m.get("description"));
            att.set("size", m.get("size"));
            att.set("lastmodified", m.get("lastModified"));
            objs.add(att);
        }
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    /** A one-time url for the parameter's path: the path with a one-time token appended. */
    public static String genCustomAttachUrl(kd.bos.attachment.DisposableUrlParam param) {
        return param.getPath() + "&onetime=" + java.util.UUID.randomUUID();
    }
}
