/*
 * Drives the API category tree list. Creating a record is blocked unless a leaf category node is
 * selected, and hidden items are trimmed from the business scene filter. Selected records can be
 * exported to PDF, with the count first checked against a limit read from a parameter. A single
 * row is exported and downloaded at once. For several rows a Yes/No prompt is shown, and
 * confirmCallBack then either merges them into one file or downloads one file per row.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.constants.ApiConstants.IM_INVDBPARAM;
import static kd.mpscmm.msbd.constants.ApiConstants.SCMC_API_EXPORT_LIMIT;
import static kd.mpscmm.msbd.constants.ApiConstants.VALUE;
import static kd.mpscmm.msbd.constants.MsbdApiproxycfgConst.BIZSCENES;
import static kd.mpscmm.msbd.constants.MsbdApiproxycfgConst.EXPORT_PDF;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.constants.MsbdApiCategoryConst;
import kd.mpscmm.msbd.utils.pdf.ExportAndDownloadUtil;
import kd.mpscmm.msbd.utils.pdf.ExportPdfForMetaSchemaAPI;

public class ApiCategoryListPlugin extends AbstractTreeListPlugin {

    public final static Log log = LogFactory.getLog(ApiCategoryListPlugin.class);

    /**
     * Tree node id for which creation is refused outright, without loading any category.
     */
    public static String ROOT_NODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private static final String BILL_LIST_STAP = "billlistap";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.TRUE, new String[]{"iscontainlower"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (Objects.equals("new", operateKey)) {
            if (ROOT_NODEID.equals(this.getTreeModel().getCurrentNodeId())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择叶子级节点的分类。", "SBS-W-661641", "mpscmm-msbd-scmcapi", new Object[0]));
                args.setCancel(true);
            } else {
                // Any other node id is parsed as a long and the category's isleaf flag is read
                // from cache; a non-leaf node cancels creation with the same tip.
                DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(MsbdApiCategoryConst.ENTITY_TAG, MsbdApiCategoryConst.ISLEAF, new QFilter("id", "=", Long.parseLong((String) this.getTreeModel().getCurrentNodeId())).toArray());
                if (!group.getBoolean(MsbdApiCategoryConst.ISLEAF)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择叶子级节点的分类。", "SBS-W-661641", "mpscmm-msbd-scmcapi", new Object[0]));
                    args.setCancel(true);
                }
            }
        } else if(Objects.equals(EXPORT_PDF, operateKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            QFilter qFilter = new QFilter("key", "=", SCMC_API_EXPORT_LIMIT);
            DynamicObject scmParam = BusinessDataServiceHelper.loadSingleFromCache(IM_INVDBPARAM, VALUE,
                    qFilter.toArray());
            // The default cap of 100 applies when the parameter row is missing or its value is
            // zero or negative. For example, a stored 50 limits exports to 50 rows, while a stored
            // 0 leaves the cap at 100.
            int allLimit = 100;
            if (scmParam != null && scmParam.getInt(VALUE) > 0) {
                allLimit = scmParam.getInt(VALUE);
            }
            // This check runs before any PDF work; going over the cap cancels the operation and
            // returns at once.
            if (listSelectedData.size() > allLimit) {
                this.getView().showTipNotification(ResManager.loadKDString("导出数量不能超过{0}条，请重新选择。", "ApiCategoryListPlugin_0", "mpscmm-msbd-scmcapi", new Object[] {allLimit}));
                args.setCancel(true);
                return;
            }
            try {
                // One row is exported and downloaded immediately under the row's name. With more
                // rows, this step only raises a confirm whose reply is handled in confirmCallBack,
                // so no file is built here. Neither branch cancels the operation.
                if(listSelectedData.size() == 1 ){
                    String name = listSelectedData.get(0).getName();
                    // The primary key is cast to Long, so the list must carry long ids.
                    String filePath = ExportPdfForMetaSchemaAPI.generateSinglePdf((Long)listSelectedData.get(0).getPrimaryKeyValue());
                    ExportAndDownloadUtil.download(this.getView(), filePath, name + ".pdf", true);
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("是否合并导出勾选的API文档？", "ApiCategoryListPlugin_2", "mpscmm-msbd-scmcapi",  new Object[0]),
                            MessageBoxOptions.YesNo,new ConfirmCallBackListener(EXPORT_PDF));
                }
            } catch (Exception e) {
                // Any export failure is logged and rethrown as a business exception carrying the
                // cause's message.
                log.error("导出pdf异常", e);
                throw new KDBizException(ResManager.loadKDString("导出API异常 ，异常信息{0}", "ApiCategoryListPlugin_1", "mpscmm-msbd-scmcapi",  new Object[]{e.getMessage()}));
            }
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        String listFieldKey = args.getListFieldKey();
        if (BIZSCENES.equals(listFieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            // 去掉不可见的
            comboItems.removeIf(item -> item.isItemVisible() == false);
        }
        super.listColumnCompareTypesSet(args);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Other callback ids are ignored. The selection is read again from the billlistap control
        // here.
        if (StringUtils.equals(evt.getCallBackId(), EXPORT_PDF)) {
            ListSelectedRowCollection selectRows = getSelectRows();
            String filePath = null;
            // Yes merges all selected ids into one PDF named with System.currentTimeMillis() plus
            // .pdf. A failure shows a tip instead of throwing.
            if (MessageBoxResult.Yes==evt.getResult()) {
                try {
                    Object[] ids = selectRows.getPrimaryKeyValues();
                    filePath = ExportPdfForMetaSchemaAPI.batchGeneratePdf(ids);// 批量生成pdf
                    ExportAndDownloadUtil.download(this.getView(), filePath,  System.currentTimeMillis() + ".pdf", true);// 合并成一个文件
                } catch (Throwable e) {
                    log.error("导出pdf异常", e);
                    getView().showTipNotification(ResManager.loadKDString("导出pdf异常，异常信息{0}。", "ApiCategoryListPlugin_1", "mpscmm-msbd-scmcapi",  new Object[]{e.getMessage()}));
                }
            } else {
                // Any other answer downloads one PDF per row. Each row has its own try, so a
                // failed row shows a tip and the remaining rows still export.
                for (ListSelectedRow selectRow : selectRows) {
                    try {
                        String name = selectRow.getName();
                        filePath = ExportPdfForMetaSchemaAPI.generateSinglePdf((Long)selectRow.getPrimaryKeyValue());
                        ExportAndDownloadUtil.download(this.getView(), filePath, name + ".pdf", true);
                    } catch (Throwable e) {
                        log.error("导出pdf异常", e);
                        getView().showTipNotification(ResManager.loadKDString("导出pdf异常，异常信息{0}。", "ApiCategoryListPlugin_1", "mpscmm-msbd-scmcapi",  new Object[]{e.getMessage()}));
                    }
                }
            }
        }
    }

    private ListSelectedRowCollection getSelectRows() {
        // Casts the billlistap control to BillList and takes its current selection.
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_STAP);
        return billList.getSelectedRows();
    }

}
