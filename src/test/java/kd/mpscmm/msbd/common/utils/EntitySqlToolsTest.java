/*
 * Checks EntitySqlTools: exportMetaPresetSql turns the rows a select returns for the bills
 * selected in a list into DELETE and INSERT scripts and offers them as a zip download URL, and
 * zipStreams writes files into a zip on disk. Each test starts with a freshly created table on the
 * scm route. The exported zip is fetched from the temp file cache by the URL the list recorded and
 * unpacked by unzip into a map from entry name to text. Selection and failures are reported
 * through the list's tip notifications.
 */
package kd.mpscmm.msbd.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.MsbdTestData;
import standin.FormView;
import standin.Host;

/** A19: the preset-SQL export of the bills selected in a list, downloaded as a zip. */
class EntitySqlToolsTest {

    /**
     * The tests insert rows whose fid is the selected bill's primary key, so the single
     * placeholder is expected to take that key.
     */
    private static final String SELECT = "select fid, fkey, fvalue from t_msbd_presettest where fid = ?";

    @BeforeEach
    void reset() {
        Host.reset();
        DB.execute(DBRoute.of("scm"), "create table t_msbd_presettest (fid bigint, fkey varchar(50), fvalue varchar(50))");
    }

    /**
     * A TreeMap keeps entries sorted by name, so firstEntry is deterministic; each entry is read
     * in 1024-byte chunks and decoded as UTF-8.
     */
    private static TreeMap<String, String> unzip(byte[] zip) throws IOException {
        TreeMap<String, String> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // read returns -1 at the end of the current entry, which ends the inner loop
                // before getNextEntry moves on.
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                files.put(e.getName(), new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    @Test
    void selectedBillsAreExportedAsDeleteAndInsertScripts() throws IOException {
        // The value contains a single quote so that the expected script can show it doubled as
        // 'it''s' inside the SQL literal.
        DynamicObject param = MsbdTestData.save("msbd_dbparam", "{key:'quote_is_online',value:\"it's\"}");
        Object pk = param.getPkValue();
        DB.execute(DBRoute.of("scm"), "insert into t_msbd_presettest (fid, fkey, fvalue) values (?, ?, ?)",
                new Object[] {pk, "quote_is_online", "it's"});
        FormView list = Host.openList("msbd_dbparam");
        list.selectListRows(pk);

        EntitySqlTools.exportMetaPresetSql(list, SELECT);

        assertEquals(1, list.getUrls().size());
        TreeMap<String, String> files = unzip(CacheFactory.getCommonCacheFactory().getTempFileCache().getBytes(list.getUrls().get(0)));
        assertEquals(1, files.size());
        String script = files.firstEntry().getValue();
        // The first selected column, fid, becomes the DELETE key; the INSERT keeps the select's
        // column order, with the numeric key unquoted and strings quoted.
        assertEquals("DELETE FROM t_msbd_presettest WHERE fid = " + pk + ";\n"
                + "INSERT INTO t_msbd_presettest (fid, fkey, fvalue) VALUES (" + pk + ", 'quote_is_online', 'it''s');\n", script);
    }

    @Test
    void everyRowKeyIsDeletedBeforeTheRowsAreInserted() throws IOException {
        DynamicObject param = MsbdTestData.save("msbd_dbparam", "{key:'quote_is_online',value:'true'}");
        Object pk = param.getPkValue();
        DB.execute(DBRoute.of("scm"), "insert into t_msbd_presettest (fid, fkey, fvalue) values (?, ?, ?)",
                new Object[] {pk, "k1", "v1"});
        DB.execute(DBRoute.of("scm"), "insert into t_msbd_presettest (fid, fkey, fvalue) values (?, ?, ?)",
                new Object[] {pk, "k2", "v2"});
        FormView list = Host.openList("msbd_dbparam");
        list.selectListRows(pk);

        // With fkey selected first, the DELETEs key on fkey, and order by fkey fixes the row order
        // k1 then k2; all DELETEs come before any INSERT.
        EntitySqlTools.exportMetaPresetSql(list, "select fkey, fid, fvalue from t_msbd_presettest where fid = ? order by fkey");

        String script = unzip(CacheFactory.getCommonCacheFactory().getTempFileCache().getBytes(list.getUrls().get(0)))
                .firstEntry().getValue();
        assertEquals("DELETE FROM t_msbd_presettest WHERE fkey = 'k1';\n"
                + "DELETE FROM t_msbd_presettest WHERE fkey = 'k2';\n"
                + "INSERT INTO t_msbd_presettest (fkey, fid, fvalue) VALUES ('k1', " + pk + ", 'v1');\n"
                + "INSERT INTO t_msbd_presettest (fkey, fid, fvalue) VALUES ('k2', " + pk + ", 'v2');\n", script);
    }

    @Test
    void noSelectionOrNoDataGivesATipAndNoFile() {
        FormView list = Host.openList("msbd_dbparam");
        // The first export runs with nothing selected and the second with key 42, for which no
        // bill or row exists, so each yields one tip and neither yields a URL.
        EntitySqlTools.exportMetaPresetSql(list, SELECT);
        list.selectListRows(42L);
        EntitySqlTools.exportMetaPresetSql(list, SELECT);

        assertEquals(java.util.Arrays.asList("请选择将要导出的数据。", "数据导出时，出现了异常。"), list.getTipNotifications());
        assertEquals(Collections.emptyList(), list.getUrls());
    }

    @Test
    void anExportedScriptIsKeptWholeWhenAnotherFileIsAddedToItsZip() throws IOException {
        StringBuilder script = new StringBuilder();
        // 500 DELETE and INSERT pairs make the first entry far larger than one read buffer, so a
        // truncated copy after the second write would show.
        for (int i = 0; i < 500; i++) {
            script.append("DELETE FROM t_msbd_presettest WHERE fid = ").append(1000 + i).append(";\n")
                    .append("INSERT INTO t_msbd_presettest (fid, fkey, fvalue) VALUES (").append(1000 + i).append(", 'quote_is_online', 'true');\n");
        }
        java.io.File zipFile = java.io.File.createTempFile("preinsdata", ".zip");
        // createTempFile leaves an empty file behind; deleting it makes the first zipStreams call
        // create the zip, so the second call is the one that adds to an existing archive.
        zipFile.delete();
        try {
            EntitySqlTools.zipStreams(Collections.singletonList(sqlFile("a_pre_ins.sql", script.toString())), zipFile);
            EntitySqlTools.zipStreams(Collections.singletonList(sqlFile("b_pre_ins.sql", "DELETE FROM t;\n")), zipFile);

            TreeMap<String, String> files = unzip(java.nio.file.Files.readAllBytes(zipFile.toPath()));
            assertEquals(script.toString(), files.get("a_pre_ins.sql"));
            assertEquals("DELETE FROM t;\n", files.get("b_pre_ins.sql"));
        } finally {
            // The finally block removes the temp file even when an assertion fails.
            zipFile.delete();
        }
    }

    /**
     * Builds one zip entry from a name and the SQL text encoded as UTF-8.
     */
    private static kd.mpscmm.msbd.common.pojo.ZipParameter sqlFile(String name, String sql) {
        kd.mpscmm.msbd.common.pojo.ZipParameter param = new kd.mpscmm.msbd.common.pojo.ZipParameter();
        param.name = name;
        param.stream = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8));
        return param;
    }
}
