/*
 * Exports API proxy configurations as PDF. Records of msbd_tree_apiproxycfg are loaded with their
 * match, assign and operate entries, and CreateApiCfgPdfText opens a document on a temporary file
 * and writes each record into it. buildSingle writes the one record loaded by the Long
 * constructor, while batchBuild loads a set of ids itself and appends every record to one
 * document. Both return the temporary file's path and wrap a writing failure in a KDPException
 * that names the record.
 */
package kd.mpscmm.msbd.utils.pdf;

import com.kingdee.bos.ctrl.print.io.KDPException;
import com.lowagie.text.Document;

import java.io.File;
import java.io.FileOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ApiCfgPdfBuilder {

    private static final Log logger = LogFactory.getLog(ApiCfgPdfBuilder.class);

    /**
     * Header of the record loaded by the Long constructor. The three entry collections below are
     * taken from it, and all four stay null after the no-arg constructor.
     */
    private DynamicObject apiproxycfg;

    private DynamicObjectCollection matchentry;

    private DynamicObjectCollection assignentry;

    private DynamicObjectCollection operateentry;

    /**
     * Field list shared by both loads. Entry columns carry their entry name as a prefix, so the
     * loaded entry collections are filled.
     */
    String queryaram = "name,number,botprule,group,srcbill,targetbill,matchentry.id,matchentry.srcbillmatchfield,matchentry.paramname,matchentry.paramdescription,matchentry.paramtype,matchentry.ismustinput,matchentry.paramexample,assignentry.id,assignentry.tarbillassignfield,assignentry.tarparamname,assignentry.tarparamdescription,assignentry.tarparamtype,assignentry.ismultivalue,assignentry.tarismustinput,assignentry.tarparamexample,assignentry.defaultvalue,assignentry.assignmethod,assignentry.isnegate,operateentry.id,operateentry.operation,operateentry.undooperation,";

    public ApiCfgPdfBuilder() {
    }

    /**
     * buildSingle depends on the fields set here. batchBuild uses only queryaram, so it also works
     * after the no-arg constructor.
     */
    public ApiCfgPdfBuilder(Long fid) {
        // 初始化现有数据
        apiproxycfg = BusinessDataServiceHelper.loadSingle(fid,"msbd_tree_apiproxycfg",queryaram);
        matchentry = (DynamicObjectCollection) apiproxycfg.get("matchentry");
        assignentry = (DynamicObjectCollection) apiproxycfg.get("assignentry");
        operateentry = (DynamicObjectCollection) apiproxycfg.get("operateentry");
    }

    public String buildSingle() throws Exception {
        Document pdf = null;
        // The file is placed in the working directory and named by the current time in
        // milliseconds plus _tmp; callers receive this path.
        String fp = "." + File.separator + System.currentTimeMillis() + "_tmp";
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(fp);
            pdf = CreateApiCfgPdfText.createPdf(fp, fileOutputStream);
            CreateApiCfgPdfText.createFile(pdf,matchentry,assignentry,operateentry,apiproxycfg);
        }catch (Exception e){
            logger.error("导出失败",e);
            throw new KDPException(ResManager.loadKDString("“{0}”该API导出失败：{1}。","ApiCfgPdfBuilder_0", "mpscmm-msbd-scmcapi", apiproxycfg.getString("name"),e.getMessage()));
        } finally {
            if (pdf != null) {
                pdf.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return fp;
    }

    public String batchBuild(Object[] ids) throws Exception {
        Document pdf = null;
        String fp = "." + File.separator + System.currentTimeMillis() + "_tmp";
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(fp);
            pdf = CreateApiCfgPdfText.createPdf(fp, fileOutputStream);

            // All requested records come from one query, and each is appended to the same open
            // document.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("msbd_tree_apiproxycfg",queryaram , new QFilter("id","in",ids).toArray());

            for (DynamicObject api : dynamicObjects) {
                DynamicObjectCollection matchentrySingle = (DynamicObjectCollection) api.get("matchentry");
                DynamicObjectCollection assignentrySingle = (DynamicObjectCollection) api.get("assignentry");
                DynamicObjectCollection operateentrySingle = (DynamicObjectCollection) api.get("operateentry");

                // The first record that fails to write aborts the whole batch, and the error
                // message names that record.
                try {
                    CreateApiCfgPdfText.createFile(pdf, matchentrySingle, assignentrySingle, operateentrySingle, api);
                }catch (Exception e){
                    logger.error("导出失败",e);
                    throw new KDPException(ResManager.loadKDString("“{0}”该API导出失败：{1}。","ApiCfgPdfBuilder_0", "mpscmm-msbd-scmcapi", api.getString("name"),e.getMessage()));
                }
            }

        } finally {
            if (pdf != null) {
                pdf.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return fp;
    }
}
