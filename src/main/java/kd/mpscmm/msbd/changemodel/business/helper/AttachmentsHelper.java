/*
 * Copies and deletes form attachments through the platform attachment service. Copying lists the
 * attachments under a source form, record and key. It streams each file from the attachment file
 * service into a two-hour temp cache URL and saves that URL to the file service under the target
 * form. It then rewrites the attachment map's uid, url, timestamp and optionally its description,
 * and uploads the whole rewritten list to the target in one call. Removal lists the attachments
 * under a form, record and key and removes each one by its uid.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.util.StringUtils;

public class AttachmentsHelper {

    private static final Log log = LogFactory.getLog(AttachmentsHelper.class);

    /**
     * 删除附件
     *
     * @param targetFormId  附件模型编码
     * @param targetPkId    附件模型ID
     * @param tarAttachKey 附件标识
     */
    public static void removeAttachments(String targetFormId, Object targetPkId, String tarAttachKey) {
        // An empty form id, a null record id or an empty key makes the call a silent no-op.
        if (StringUtils.isEmpty(targetFormId) || targetPkId == null || StringUtils.isEmpty(tarAttachKey)) {
            return;
        }
        List<Map<String, Object>> tgtAttachments = AttachmentServiceHelper.getAttachments(targetFormId, targetPkId, tarAttachKey);
        if (tgtAttachments == null || tgtAttachments.isEmpty()) {
            return;
        }
        for (Map<String, Object> attachItem : tgtAttachments) {
            // Each listed attachment is removed by its "uid" entry; the key only narrows which
            // attachments are listed, while removal is addressed by form, record and uid.
            AttachmentServiceHelper.remove(targetFormId, targetPkId, attachItem.get("uid"));
        }
    }

    /**
     * 拷贝附件
     *
     * @param srcFormId     源单模型编码
     * @param srcPkId        源单ID
     * @param srcAttachKey  源单附件标识
     * @param targetFormId  目标单模型编码
     * @param targetPkId    目标单ID
     * @param tarAttachKey 目标单附件标识
     */
    public static void copyAttachments(String srcFormId, Object srcPkId, String srcAttachKey, String targetFormId, Object targetPkId, String tarAttachKey) {
        // A null remark means descriptions are copied unchanged, since the overload only touches
        // the description when the remark is non-empty.
        copyAttachments(srcFormId, srcPkId, srcAttachKey, targetFormId, targetPkId, tarAttachKey, null);
    }


    /**
     * 拷贝附件,附件描述前拼接指定内容
     *
     * @param srcFormId     源单模型编码
     * @param srcPkId        源单ID
     * @param srcAttachKey  源单附件标识
     * @param targetFormId  目标单模型编码
     * @param targetPkId    目标单ID
     * @param tarAttachKey 目标单附件标识
     * @param appendRemark  拼接在附件描述前的内容
     */
    public static void copyAttachments(String srcFormId, Object srcPkId, String srcAttachKey, String targetFormId, Object targetPkId, String tarAttachKey,
                                       String appendRemark) {
        // Any missing argument returns before logging or reading anything.
        if (StringUtils.isEmpty(srcFormId)
                || srcPkId == null
                || StringUtils.isEmpty(srcAttachKey)
                || StringUtils.isEmpty(targetFormId)
                || targetPkId == null
                || StringUtils.isEmpty(tarAttachKey)) {
            return;
        }
        log.info("AttachmentsHelper:开始拷贝附件");

        try {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPkId, srcAttachKey);
            if (attachments == null || attachments.isEmpty()) {
                return;
            }
            // One new id is reserved per source attachment up front, and count walks through them
            // in list order, so each copied attachment gets a distinct uid.
            long[] uidList = DB.genLongIds("bos_attachment", attachments.size());
            int count = 0;

            for (Map<String, Object> attachItem : attachments) {
                // The creator record is fetched by uid only to get its primary key, which in turn
                // yields the stored resource path of the source file.
                DynamicObject obj = AttachmentServiceHelper.getAttCreatorByUID((String) attachItem.get("uid"));
                AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(obj.getPkValue());
                String resourcePath = attachmentDto.getResourcePath();
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

                FileService fs = FileServiceFactory.getAttachmentFileService();
                // Try-with-resources closes the source stream after caching, even when a later
                // step in this block throws.
                try (InputStream inputStream = fs.getInputStream(resourcePath)) {

                    // The lifetime is 2 * 60 * 60 = 7200 seconds, i.e. two hours, and the cached
                    // file is keyed by the attachment's original name.
                    String tempUrl = cache.saveAsUrl((String) attachItem.get("name"), inputStream, 2 * 60 * 60);
                    if (StringUtils.isEmpty(tempUrl)) {
                        throw new KDBizException(ResManager.loadKDString("附件存储缓存失败。", "AttachmentsHelper_0", "mpscmm-msbd-changemodel", new Object[0]));
                    }
                    tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
                    log.info("AttachmentsHelper:存储文件至缓存");
                    // The target form's app id, together with the target form and record,
                    // determines where saveTempToFileService stores the copy.
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetFormId);
                    String appId = dataEntityType.getAppId();
                    String name = (String) attachItem.get("name");
                    String path = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, targetFormId, targetPkId, name);
                    if (StringUtils.isEmpty(path)) {
                        throw new KDBizException(ResManager.loadKDString("附件上传服务器失败。", "AttachmentsHelper_1", "mpscmm-msbd-changemodel", new Object[0]));
                    }
                    log.info("AttachmentsHelper:存储文件至服务器");
                    // The source maps are mutated in place and then uploaded, so uid, url and
                    // lastModified must be replaced to describe the new copy; other keys such as
                    // name carry over unchanged.
                    attachItem.put("uid", "rc-upload-" + uidList[count++]);
                    attachItem.put("url", path);
                    attachItem.put("lastModified", getTime());
                    // 附件描述
                    if (StringUtils.isNotEmpty(appendRemark)) {
                        Object description = attachItem.get("description");
                        // With the remark "A-" and the description "note", the result is "A-note";
                        // a null or empty description becomes just "A-".
                        if (description != null && StringUtils.isNotEmpty((String) description)) {
                            attachItem.put("description", appendRemark + description);
                        } else {
                            attachItem.put("description", appendRemark);
                        }
                    }
                }
            }

            // Upload happens once, after every file has been stored, so any exception on an
            // earlier item leaves the target without new attachment records.
            AttachmentServiceHelper.upload(targetFormId, targetPkId, tarAttachKey, attachments);
            log.info("AttachmentsHelper:维护附件和文件的关系，附件拷贝完毕");
        } catch (Exception e) {
            // The cause is only logged by its message; callers always see one generic copy-failed
            // exception, including for the cache and upload errors thrown above.
            log.error("AttachmentsHelper:拷贝文件错误：" + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("附件拷贝失败。", "AttachmentsHelper_2", "mpscmm-msbd-changemodel", new Object[0]));
        }
    }

    private static long getTime() {
        return (new Date()).getTime();
    }
}
