/*
 * Exports preset SQL scripts for the rows selected in a list view as a zip download.
 * exportMetaPresetSql collects the distinct selected rows and asks expInspectSql for each row's
 * SQL, built by AnalysisEntitySqlInfo. It wraps each script as an in-memory zip parameter and
 * writes them all into a local zip through zipStreams. It then saves that file to the temp-file
 * cache and hands the returned URL to the view. zipStreams either writes a new archive in one pass
 * or, when the file already exists, calls zip once per item, which rebuilds the archive through a
 * temporary copy each time.
 */
package kd.mpscmm.msbd.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.common.pojo.AnalysisEntitySqlInfo;
import kd.mpscmm.msbd.common.pojo.ZipParameter;

public class EntitySqlTools {

    private static final Log logger = LogFactory.getLog(EntitySqlTools.class);

    private static final String CHARSET_UTF8 = "UTF-8";


    /**
     * 导出元数据预置语句
     *
     * @param formView
     *            列表视图
     * @param sqlSelect
     *            SQL查询语句
     */
    public static void exportMetaPresetSql(IFormView formView, String sqlSelect) {
        // The view must be a list view; the cast throws ClassCastException for any other form
        // view.
        ListSelectedRowCollection rows = ((IListView) formView).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("请选择将要导出的数据。", "EntitySqlTools_0", "mpscmm-msbd-common",
                    new Object[0]));
            return;
        }
        List<Map<String, Object>> dataInfo = new ArrayList<>(16);
        Set<String> keySet = new HashSet<>(16);
        // Rows are deduplicated by the text of their primary key, so each record yields one script
        // even if it appears more than once in the selection.
        for (ListSelectedRow listSelectedRow : rows) {
            String billId = listSelectedRow.getPrimaryKeyValue().toString();
            if (keySet.add(billId)) {
                Map<String, Object> mapCaseInfo = new HashMap<>(16);
                mapCaseInfo.put("caseid", billId);
                // The case number takes the row number, then the bill number, then a random UUID,
                // so every case has a name for its SQL file and, when it is the only case, for the
                // zip.
                String number = listSelectedRow.getNumber();
                if (number != null) {
                    mapCaseInfo.put("casenumber", number);
                } else {
                    String billNo = listSelectedRow.getBillNo();
                    if (billNo != null) {
                        mapCaseInfo.put("casenumber", billNo);
                    } else {
                        mapCaseInfo.put("casenumber", UUID.randomUUID().toString());
                    }
                }
                dataInfo.add(mapCaseInfo);

            }
        }
        String entityId = ((IListView) formView).getBillFormId();
        // 1、得到文件名，准备导出文件
        String zipName = getZipName(dataInfo, false);
        File zipFile = new File(getZipName(dataInfo, true));

        try {
            List<ZipParameter> lstParam = new ArrayList<>(16);
            for (Map<String, Object> mapCaseInfo : dataInfo) {
                String caseId = (String)mapCaseInfo.get("caseid");
                String caseNumber = (String)mapCaseInfo.get("casenumber");
                // 2、生成sqlText,并加入压缩参数
                Map<String, Object> returnMap = expInspectSql(caseId, entityId, sqlSelect);
                // An empty analysis result for any row stops the whole export with a tip, and no
                // zip is written for the rows already gathered.
                if (returnMap == null) {
                    formView.showTipNotification(ResManager.loadKDString("数据导出时，出现了异常。",
                            "EntitySqlTools_1", "mpscmm-msbd-common", new Object[0]));
                    return;
                }
                // Only the entry keyed "sql" is packed; any other keys in the result are ignored.
                for (Map.Entry<String, Object> entry : returnMap.entrySet()) {
                    if ("sql".equals(entry.getKey())) {
                        String fileName = getInspectunitSqlName(entityId, caseNumber);
                        String unitTestSql = (String)entry.getValue();
                        InputStream sql = new ByteArrayInputStream(unitTestSql.getBytes(StandardCharsets.UTF_8));
                        ZipParameter param = new ZipParameter();
                        param.isfile = true;
                        param.name = fileName;
                        param.stream = sql;
                        // direct stays unset, so zipStream puts the entry at the archive root
                        // under a name of the form entityId_number_pre_ins.sql.
                        lstParam.add(param);
                    }
                }
            }
            // The file normally does not exist yet because its name carries a new UUID, so this
            // writes a new archive in a single pass. Any exception here is shown with its message
            // appended to the failure text.
            zipStreams(lstParam, zipFile);

        } catch (Exception e) {
            formView.showErrorNotification(ResManager.loadKDString("导出失败，失败原因：", "EntitySqlTools_2", "mpscmm-msbd-common",
                    new Object[0]).concat(e.getMessage()));
            return;
        }
        // 3、提供下载
        try (FileInputStream zipFileInputStream = new FileInputStream(zipFile)) {
            // The zip is copied into the temp-file cache, which returns the URL the view downloads
            // from.
            String urls =
                    CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName, zipFileInputStream, 5);
            zipFileInputStream.close();
            formView.download(urls);
        } catch (Exception e) {
            formView.showErrorNotification(e.getMessage());
        } finally {
            // Runs after a successful cache copy or after any failure, so the local zip is removed
            // in both cases; a failed delete is not reported.
            zipFile.delete();
        }
    }

    /**
     * 返回单据sql对象
     *
     * @param unitId
     *            单据Id
     * @param entityId
     *            实体标识
     * @param sqlSelect
     *            规则SQL
     * @return 预置语句
     */
    public static Map<String, Object> expInspectSql(String unitId, String entityId, String sqlSelect) {

        // Returns null rather than an empty map when the analysis yields nothing, and the export
        // loop treats that as a failure.
        AnalysisEntitySqlInfo analysisEntitySqlInfo = AnalysisEntitySqlInfo.getInstance(entityId, unitId, sqlSelect);
        // 并返回sql预置语句
        Map<String, Object> sqlInfo = analysisEntitySqlInfo.analysisMetaSqlInfo();
        if (sqlInfo.isEmpty()) {
            return null;
        } else {
            return sqlInfo;
        }
    }

    /**
     * A null list does nothing and creates no file. For an existing archive, each item triggers a
     * full rewrite through zip, so n items copy the archive n times.
     */
    public static void zipStreams(List<ZipParameter> lstParam, File zipFile) throws IOException {
        if (lstParam != null) {
            if (zipFile.exists()) {
                // 若存在zip包，则逐个追加
                for (ZipParameter param : lstParam) {
                    zip(zipFile, param);
                }
            } else {
                // 若不存在zip包，则创建并写入全部文件
                try (
                    FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
                    ZipOutputStream zipOutStream = new ZipOutputStream(fileOutputStream, Charset.forName(CHARSET_UTF8));
                    BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream)) {
                    for (ZipParameter param : lstParam) {
                        zipStream(param, zipOutStream, bufferOutStream);
                    }
                    bufferOutStream.close();
                    zipOutStream.close();
                }
            }
        }
    }

    private static void zipStream(ZipParameter param, ZipOutputStream zipOutStream,
        BufferedOutputStream bufferOutStream) throws IOException {
        String direct = param.direct;
        String path;
        // A blank direct places the entry at the archive root; otherwise direct and the name are
        // joined with the platform file separator.
        if (StringUtils.isNotBlank(direct)) {
            path = direct + File.separator + param.name;
        } else {
            path = param.name;
        }
        ZipEntry entry = new ZipEntry(path);// 压缩包内文件名称
        zipOutStream.putNextEntry(entry);
        BufferedInputStream bufferInputStream = new BufferedInputStream(param.stream);
        write(bufferInputStream, bufferOutStream);
        zipOutStream.closeEntry();
    }

    /**
     * Appends one entry by copying every existing entry into a sibling .tmp file, adding the new
     * entry last and then replacing the original. When the file is missing, it writes a new
     * archive holding only this entry. The parameter's direct field is not used on either path.
     */
    public static void zip(File zipFile, ZipParameter sourceParam) throws IOException {

        if (zipFile.exists()) {
            // 创建临时文件
            File tempFile = new File(zipFile.getCanonicalPath() + ".tmp");
            // 存在 追加内容
            try (OutputStream zipOutFileStream = new FileOutputStream(tempFile);
                ZipFile zipOutFile = new ZipFile(zipFile)) {
                ZipOutputStream zipOutStream = new ZipOutputStream(zipOutFileStream, StandardCharsets.UTF_8);
                BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream);

                // 复制旧的zip内容
                Enumeration<? extends ZipEntry> entries = zipOutFile.entries();
                // 最大条目数
                int THRESHOLD_ENTRIES = 1000;
                // 500MB
                int THRESHOLD_SIZE = 500000000;
                // 压缩率 100：导出的SQL脚本本身可压缩到十分之一以下
                double THRESHOLD_RATIO = 100;
                // These running totals cover all copied entries and are checked against the limits
                // after each entry.
                int totalSizeArchive = 0;
                int totalEntryArchive = 0;

                while (entries.hasMoreElements()) {
                    ZipEntry ze = entries.nextElement();
                    // Each old entry is decompressed and compressed again rather than copied raw.
                    InputStream in = new BufferedInputStream(zipOutFile.getInputStream(ze));
                    // Only the old entry's name is carried over; sizes are computed again on write.
                    zipOutStream.putNextEntry(new ZipEntry(ze.getName()));
                    totalEntryArchive++;
                    int nBytes = -1;
                    byte[] buffer = new byte[2048];
                    int totalSizeEntry = 0;
                    while ((nBytes = in.read(buffer)) > 0) {
                        // A directory entry gets an entry header but no content.
                        if (ze.isDirectory()) {
                            continue;
                        }
                        bufferOutStream.write(buffer, 0, nBytes);
                        totalSizeEntry += nBytes;
                        totalSizeArchive += nBytes;

                        // This is integer division, truncated before the comparison. Reading stops
                        // after about a hundred times the compressed size, and the entry is then
                        // written only partly.
                        double compressionRatio = totalSizeEntry / ze.getCompressedSize();
                        if (compressionRatio > THRESHOLD_RATIO) {
                            break;
                        }
                    }
                    // After more than 500,000,000 bytes or more than 1000 entries have been
                    // copied, the remaining old entries are left out, but the new entry is still
                    // added below.
                    if (totalSizeArchive > THRESHOLD_SIZE || totalEntryArchive > THRESHOLD_ENTRIES) {
                        break;
                    }
                    in.close();
                    bufferOutStream.flush();
                    zipOutStream.closeEntry();
                }

                // The new entry goes after all carried-over entries; if its name matches an old
                // one, putNextEntry throws ZipException.
                ZipEntry entry = new ZipEntry(sourceParam.name);// 压缩包内文件名称
                zipOutStream.putNextEntry(entry);
                BufferedInputStream bufferInputStream = new BufferedInputStream(sourceParam.stream);
                write(bufferInputStream, bufferOutStream);

                bufferOutStream.close();
                zipOutStream.close();

                // The original is replaced only if its delete succeeds. A failed rename is only
                // logged, so the caller sees no error.
                boolean flag = zipFile.delete();
                if (flag) {
                    boolean bRet = tempFile.renameTo(zipFile);
                    if (!bRet) {
                        logger.error("zip重命名失败");
                    }
                }
            }

        } else {
            // 不存在
            try (OutputStream zipOutFileStream = new FileOutputStream(zipFile)) {
                ZipOutputStream zipOutStream = new ZipOutputStream(zipOutFileStream, Charset.forName(CHARSET_UTF8));
                BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream);

                ZipEntry entry = new ZipEntry(sourceParam.name);// 压缩包内文件名称
                zipOutStream.putNextEntry(entry);
                BufferedInputStream bufferInputStream = new BufferedInputStream(sourceParam.stream);
                write(bufferInputStream, bufferOutStream);
                bufferOutStream.close();
                zipOutStream.close();
            }

        }
    }

    /**
     * Copies in 4096-byte chunks until the end of the stream, flushes the output and closes the
     * input. The output stays open so the caller can close the zip entry and add more.
     */
    private static void write(InputStream inputStream, OutputStream outStream) throws IOException {
        byte[] data = new byte[4096];
        int length = 0;
        while ((length = inputStream.read(data)) != -1) {
            outStream.write(data, 0, length);
        }
        outStream.flush();
        inputStream.close();
    }

    /**
     *
     * @param entityId
     *            实体标识
     * @param number
     *            单据编号
     * @return 预置语句name
     */
    public static String getInspectunitSqlName(String entityId, String number) {
        // Builds the script file name; for example, entity bd_x and number A001 give
        // bd_x_A001_pre_ins.sql.
        return entityId + "_" + number + "_pre_ins.sql";
    }

    /**
     * One case names the zip after its case number, and more than one uses preinsdata, so two
     * cases with the UUID flag give preinsdata_<uuid>.zip. An empty list throws
     * IndexOutOfBoundsException; the export never passes one, because it returns early when
     * nothing is selected.
     */
    public static String getZipName(List<Map<String, Object>> lstMapCaseInfo, boolean bWithUUID) {
        String zipName = "";

        if (lstMapCaseInfo.size() <= 1) {
            zipName = (String)lstMapCaseInfo.get(0).get("casenumber");
        } else {
            zipName = "preinsdata";
        }

        if (bWithUUID) {
            zipName = zipName + "_" + UUID.randomUUID();
        }

        zipName = zipName + ".zip";
        return zipName;
    }

}
