/*
 * Turns recognition results, passed in as a custom parameter, into editable entry rows, and on
 * confirmation turns those rows into purchase receipts pushed from matching purchase orders. When
 * the form is created, the result array is unpacked into rows. Raw recognized text is kept in
 * sibling "_ocr" fields, and base-data values are resolved to ids through a learned mapping table
 * or by name and number. A row click or the previous and next buttons show the row's image; its
 * current size and rotation live in the page cache under "curimagesize" and "imagedirction" and
 * reach the client through StyleBuilder. Confirming runs a fixed chain: empty check,
 * purchase-order lookup, push, saving user corrections to the mapping table, copying rows into the
 * receipts, validation, and finally returning the receipts to the parent form.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.builder.ActionBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.msbd.workbench.pojo.IdentifyResultInfo;
import kd.mpscmm.msbd.workbench.pojo.ImageSize;
import kd.mpscmm.msbd.workbench.util.IdentifyUtils;

/**
 * <p>OCR分录编辑</p>
 */
public class OcrCreateBillPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * 主键 ID
     */
    public static final String ID = "id";

    /**
     * MPSCMM_MSBD_WORKBENCH 元数据所在插件
     */
    public static final String MPSCMM_MSBD_WORKBENCH = "mpscmm-msbd-workbench";

    /**
     * 采购单分录标识
     */
    public static final String BILLENTRY = "billentry";

    /**
     * 单据编号
     */
    public static final String BILLNO = "billno";

    /**
     * 分录的数量字段
     */
    public static final String QTY = "qty";

    /**
     * 采购收料单标识
     */
    public static final String IM_PURRECEIVEBILL = "im_purreceivebill";

    /**
     * 采购订单标识
     */
    public static final String PM_PURORDERBILL = "pm_purorderbill";

    private static final Log logger = LogFactory.getLog(OcrCreateBillPlugin.class);

    /**
     * Suffix of the sibling entry field that holds the raw recognized text for a field, e.g.
     * material and material_ocr; buildEntry writes it before base-data matching and saveOcrMap
     * reads it back to learn the user's corrections.
     */
    public static final String SUFFIX = "_ocr";
    public static final String MATERIAL = "material";
    public static final String WAREHOUSE = "warehouse";
    public static final String NUMBER = "number";
    public static final String SEQ = "seq";

    /**
     * Wires row clicks on the entry grid and the unit field's F7 to this plugin, and the six image
     * buttons to click; the casts assume the controls "entryentity" and "unit" exist on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry = (EntryGrid) this.getControl("entryentity");
        entry.addRowClickListener(this);
        BasedataEdit unit = (BasedataEdit) this.getControl("unit");
        unit.addBeforeF7SelectListener(this);
        addClickListeners("buttonpre", "buttonnext", "zoomout", "zoomin", "rotateleft", "rotateright");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String controlName = source.getKey();
        // Failures from the image actions are only logged here, so the user sees no message.
        try {
            switch (controlName) {
                case "buttonpre":
                    // 上一页
                    changeShowImage(true);
                    break;
                case "buttonnext":
                    // 下一页
                    changeShowImage(false);
                    break;
                case "zoomout":
                    // 放大
                    zoom(1.5f);
                    break;
                case "zoomin":
                    // 缩小
                    zoom(0.5f);
                    break;
                case "rotateleft":
                    // 左旋转
                    rotateImage(-90);
                    break;
                case "rotateright":
                    // 右旋转
                    rotateImage(90);
                    break;
                default:
                    // ignore
                    break;
            }
        } catch (Exception e) {
            logger.error("操作失败：", e);
        }
    }

    /**
     * 切换当前展示的图片
     *
     * @param isPre true 切换上一个，false 切下一个
     */
    private void changeShowImage(boolean isPre) {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // No current row (index -1) is treated as row 0 before stepping.
        if (currentRowIndex < 0) {
            currentRowIndex = 0;
        }
        int oldIndex = currentRowIndex;
        if (isPre) {
            currentRowIndex--;
        } else {
            currentRowIndex++;
        }

        // Wraps around at both ends: with 3 rows, previous from row 0 gives -1, which becomes row
        // 2, and next from row 2 gives 3, which becomes row 0.
        if (currentRowIndex < 0) {
            currentRowIndex = rowCount - 1;
        } else if (currentRowIndex >= rowCount) {
            currentRowIndex = 0;
        }

        // With a single row the wrap lands back on the same index, so nothing is reselected or
        // redrawn.
        if (oldIndex != currentRowIndex) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            entryGrid.selectRows(currentRowIndex);
            // 选中行后，并不会触发rowClick事件，这里需要手动触发了
            showImage(currentRowIndex);
        }
    }

    /**
     * <p>调整大小：
     * 1、基于当前显示大小缩放；
     * 2、最高满足 2 倍的放大；
     * 3、最低满足 20% 的缩小；
     * </p>
     * @param zoomScale 缩放比例
     */
    private void zoom(float zoomScale) {
        // Relies on showImage having cached the size first; the cached ImageSize holds the current
        // size plus the max and min bounds fixed when the image was first shown.
        String curImageSizeJson = (String) getView().getPageCache().get("curimagesize");
        ImageSize curImageSize = JSON.parseObject(curImageSizeJson, ImageSize.class);
        int height = (int) (curImageSize.getHeight() * zoomScale);
        int width = (int) (curImageSize.getWidth() * zoomScale);
        // Clamping snaps both dimensions to the stored bound pair, not only the one that crossed
        // it. Example: current 400x300 with max 800x600 and min 80x60; 1.5 gives 600x450, kept;
        // another 1.5 gives 900x675, which exceeds max and becomes 800x600; 0.5 from 160x120 gives
        // 80x60, kept, and again gives 40x30, which becomes 80x60.
        if (height <= curImageSize.getMaxHeight() && width <= curImageSize.getMaxWidth()) {
            if (height < curImageSize.getMinHeight() || width < curImageSize.getMinWidth()) {
                height = curImageSize.getMinHeight();
                width = curImageSize.getMinWidth();
            }
        } else {
            height = curImageSize.getMaxHeight();
            width = curImageSize.getMaxWidth();
        }

        // 更新调整后的大小到缓存
        curImageSize.setHeight(height);
        curImageSize.setWidth(width);
        setImageSize(curImageSize);
        // Saving the adjusted size back makes the next click scale from this size, so repeated
        // clicks compound rather than restart from the original.
        getView().getPageCache().put("curimagesize", SerializationUtils.toJsonString(curImageSize));
    }

    /**
     * Only the unit field is handled; other F7 fields pass through unchanged. The work runs inside
     * the IdentifyUtils.executeWithCatchException wrapper.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        IdentifyUtils.executeWithCatchException(() -> {
            if ("unit".equals(propName)) {
                // 如果是计量单位，只需要过滤辅助单位即可
                this.beforeUnitSelect(evt);
            }
        });
    }

    /**
     * Restricts the unit picker for the clicked row to the units that
     * BaseDataServiceHelper.getAssistMUListResult returns, starting from the row material's base
     * unit. checkPurReceiveBills repeats the same lookup, so the picker and the final validation
     * agree.
     */
    private void beforeUnitSelect(BeforeF7SelectEvent evt) {
        int row = evt.getRow();
        FormShowParameter formParam = evt.getFormShowParameter();
        Object material = this.getModel().getValue(MATERIAL, row);
        // 如果物料信息为空，那么无法选择计量单位，无需进行下步处理。
        if (material instanceof DynamicObject && formParam instanceof ListShowParameter) {
            long materialId = ((DynamicObject)material).getLong("id");
            long baseUnitId = ((DynamicObject)material).getLong("baseunit.id");
            // 从物料基本单位开始找，获取可用单位一定需要从基本数量单位开始找
            List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(materialId,
                baseUnitId, "1", Boolean.TRUE);
            // An id "in" filter limits the list to exactly the returned unit ids.
            QFilter qFilter = new QFilter("id", "in", unitIds);
            ((ListShowParameter)formParam).getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Shows the clicked row's image; the key check ignores row clicks from any other grid.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        IdentifyUtils.executeWithCatchException(() -> {
            Object source = evt.getSource();
            if (source instanceof Control) {
                String key = ((Control)source).getKey();
                if ("entryentity".equals(key)) {
                    int index = evt.getRow();
                    showImage(index);
                }
            }
        });
    }

    /**
     * 旋转图片
     *
     * @param reg 方向；负数则向左旋转，正数则向右旋转
     */
    private void rotateImage(int reg) {
        // The accumulated angle lives in the page cache as a string, and a missing entry counts as
        // 0 degrees.
        int curReg = 0;
        String imageDirction = (String) getView().getPageCache().get("imagedirction");
        if (StringUtils.isNotBlank(imageDirction)) {
            curReg = Integer.parseInt(imageDirction);
        }
        curReg += reg;
        // A full turn either way resets to 0: four right turns go 90, 180, 270, then 360, which
        // becomes 0; four left turns go -90 through -360, which becomes 0. Angles in between, like
        // -270, are kept as they are.
        if (curReg >= 360 || curReg <= -360) {
            curReg = 0;
        }

        StringBuilder cssBuilder = new StringBuilder();
        // 这部分是格式需要
        cssBuilder.append("{\"type\":0,\"content\":\"$ { ").append("\\ntransform: rotate(")
            .append(curReg).append("deg); \\n}\"}");
        // The JSON wrapper around the CSS rule is Base64 encoded from UTF-8 bytes before being set
        // as the control's "cstyles" property.
        String style = Base64.getEncoder().encodeToString(cssBuilder.toString().getBytes(Charset.forName("UTF-8")));

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        StyleBuilder builder1 = new StyleBuilder();
        builder1.addProp("cstyles", style);
        builder1.addAction(clientViewProxy, "imageap");
        // The angle is cached after the style is queued; showImage resets it to "0" whenever a new
        // image is shown.
        getView().getPageCache().put("imagedirction", String.valueOf(curReg));
    }

    /**
     * 展示图片
     *
     * @param index 行号
     */
    private void showImage(int index) {
        // The image control is made visible even when the index is negative or the row has no
        // picture, and in those cases nothing else changes.
        getView().setVisible(true, "imageap");
        if (index >= 0) {
            String pictureUrl = (String) this.getModel().getValue("picture", index);
            if (StringUtils.isNotBlank(pictureUrl)) {
                // These 300 defaults are always replaced by the real pixel size, because a read
                // failure throws instead of falling through.
                int width = 300;
                int height = 300;
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // The picture value serves as a temp file cache key, and the image is read once
                // only to get its pixel dimensions. ImageIO.read returns null for formats it
                // cannot decode, and the resulting exception is caught here like any other, giving
                // the same user message.
                try (InputStream inputStream = tempFileCache.getInputStream(pictureUrl)) {
                    BufferedImage image = ImageIO.read(inputStream);
                    width = image.getWidth();
                    height = image.getHeight();
                } catch (Exception ex) {
                    logger.error("图片获取异常", ex);
                    throw new KDBizException(ResManager.loadKDString("获取图片失败，请重新上传后重试。",
                        "ImageScannerFormPlugin_11", MPSCMM_MSBD_WORKBENCH, new Object[0]));
                }
                // The preferred size and its zoom bounds are cached before display so that zoom
                // can work from them.
                ImageSize preferImageSize = getPreferImageSize(width, height);
                getView().getPageCache().put("curimagesize", SerializationUtils.toJsonString(preferImageSize));
                Image image = getControl("imageap");
                image.setUrl(pictureUrl);
                setImageSize(preferImageSize);
                getView().getPageCache().put("imagedirction", "0");
            }
        }
    }

    /**
     * Fills the entry from the recognition results when the form opens, then shows the first row's
     * image if any rows exist.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IdentifyUtils.executeWithCatchException(() -> {
            // 根据识别结果构建分录
            this.buildEntry();
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            if (entries != null && !entries.isEmpty()) {
                showImage(0);
            }
        });
    }

    /**
     * 构建分录数据
     */
    private void buildEntry() {
        // 识别结果
        JSONArray jsonResult = (JSONArray) getView().getFormShowParameter().getCustomParam("identifyresult");
        // The "identifyresult" custom parameter is a JSON array mapped onto IdentifyResultInfo;
        // when the conversion yields null, the method returns before anything is cleared.
        IdentifyResultInfo[] identifyResultInfos =
            JSON.toJavaObject(jsonResult, IdentifyResultInfo[].class);
        if (identifyResultInfos == null) {
            return;
        }

        // Existing rows are cleared so the entry reflects only this result set.
        this.getModel().deleteEntryData("entryentity");
        for (IdentifyResultInfo identifyResult : identifyResultInfos) {
            String resultJson = identifyResult.getGptResult();
            boolean success = identifyResult.isSuccess();
            // A failed recognition still gets one row with its image, raw results and error
            // message, so the user can navigate to it and see why it failed.
            if (!success) {
                // 回填异常信息
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("picture", identifyResult.getImgUrl(), index);
                this.getModel().setValue("ocrresult", identifyResult.getOcrResult(), index);
                this.getModel().setValue("gptresult", identifyResult.getGptResult(), index);
                this.getModel().setValue("erromsg", identifyResult.getErrMsg(), index);
                continue;
            }
            // A successful result may describe one row as a JSON object or several rows as a JSON
            // array. Parsing as an array first and falling back to a single object covers both: an
            // object string makes parseArray throw and ends up as a one-element array.
            JSONArray jsonArray = new JSONArray();
            // 支持多分录和单分录的情况
            try {
                jsonArray = JSON.parseArray(resultJson);
            } catch (Exception e) {
                JSONObject jsonObject = JSON.parseObject(resultJson);
                jsonArray.add(jsonObject);
            }
            // One row is created per element, and indexes[i] maps element i to its row.
            int[] indexes = this.getModel().batchCreateNewEntryRow("entryentity", jsonArray.size());

            EntityType dataEntityType = (EntityType) this.getModel().getDataEntityType()
                .getAllEntities().get("entryentity");
            // Only keys that are fields of the entry are written, so extra keys in the result are
            // ignored.
            Map<String, IDataEntityProperty> allFields = dataEntityType.getFields();
            for (int i = 0; i < jsonArray.size(); i++) {
                int index = indexes[i];
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Every row built from the same result shares that result's image, so navigating
                // to any of them shows the same picture.
                this.getModel().setValue("picture", identifyResult.getImgUrl(), index);
                this.getModel().setValue("ocrresult", identifyResult.getOcrResult(), index);
                this.getModel().setValue("gptresult", identifyResult.getGptResult(), index);
                for (Map.Entry<String, Object> jsonEntry : jsonObject.entrySet()) {
                    // Each field is guarded separately, so a value that cannot be set is logged
                    // while the rest of the row is still filled.
                    try {
                        String fieldKey = jsonEntry.getKey();
                        Object fieldValue = jsonEntry.getValue();
                        // 清洗掉不存在的，或者为空的数据
                        if (allFields.containsKey(fieldKey) && fieldValue != null) {
                            IDataEntityProperty property = allFields.get(fieldKey);
                            // A decimal field gets a BigDecimal parsed from the text, e.g. "12.50"
                            // becomes 12.50, and unparsable text such as "twelve" becomes 0.
                            if (property instanceof DecimalProp) {
                                // 防止识别到的是字符串
                                try {
                                    fieldValue = new BigDecimal(fieldValue.toString());
                                } catch (Exception ex) {
                                    fieldValue = BigDecimal.ZERO;
                                }
                            }
                            // The raw recognized value goes to the "_ocr" sibling before base-data
                            // matching replaces it with an id; this keeps the text that saveOcrMap
                            // later learns from.
                            if (allFields.containsKey(fieldKey + OcrCreateBillPlugin.SUFFIX)) {
                                this.getModel().setValue(fieldKey + OcrCreateBillPlugin.SUFFIX,
                                    fieldValue, index);
                            }

                            // Base-data fields receive the matched id, which is 0 when nothing
                            // matches.
                            if (property instanceof BasedataProp) {
                                String baseEntityId = ((BasedataProp)property).getBaseEntityId();
                                fieldValue = getMostMatchValue(baseEntityId, fieldValue);
                            }

                            this.getModel().setValue(fieldKey, fieldValue, index);
                        }
                    } catch (Exception ex) {
                        logger.error(ex);
                    }
                }

            }
        }

    }

    /**
     * 对于基础资料，需要匹配到最相似的数据
     *
     * @param baseEntityId 实体标识
     * @param fieldValue 需要用来匹配的值
     * @return 最匹配的基础资料id
     */
    private long getMostMatchValue(String baseEntityId, Object fieldValue) {
        // Blank input returns 0 without querying.
        if (StringUtils.isBlank(fieldValue)) {
            return 0L;
        }
        // 看下识别结果转换表里有没有
        QFilter filter = new QFilter("groupkey", "=", baseEntityId)
            .and("ocrresult", "=", fieldValue.toString());
        // A prior user correction wins: the mapping table is searched by base entity id and exact
        // recognized text, and a nonzero finalresult is returned directly.
        DynamicObject ocrResultMapInfo = QueryServiceHelper.queryOne("msbd_ocr_resultmap",
            "finalresult", filter.toArray());
        if (ocrResultMapInfo != null && ocrResultMapInfo.getLong("finalresult") != 0L) {
            return ocrResultMapInfo.getLong("finalresult");
        }

        // 名称相同或编码相同，且有效的才能作为匹配项， 如果有多个取第一个
        filter = new QFilter("name", "=", fieldValue).or("number", "=", fieldValue);
        // Otherwise the enabled base-data record whose name or number equals the text is used;
        // queryOne yields a single record even when several match.
        QFilter statusFilter = new QFilter("enable", "=", "1");
        DynamicObject materialInfo = QueryServiceHelper.queryOne(baseEntityId,
            "id", new QFilter[] {filter, statusFilter});
        if (materialInfo != null) {
            return materialInfo.getLong("id");
        }

        return 0L;
    }

    /**
     * 操作后事件
     *
     * @param afterDoOperationEventArgs
     *          - 操作事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result counts as success, so the confirm path still runs.
        if (operationResult != null && !operationResult.isSuccess()) {
            // 操作失败时无需处理
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IdentifyUtils.executeWithCatchException(() -> {
            // Only "confirmgen" is acted on. Exceptions thrown by confirmGenBill's steps are
            // raised inside the IdentifyUtils.executeWithCatchException wrapper.
            if ("confirmgen".equals(operateKey)) {
                // 如果是点“确认生成”,补充源单相关信息，准备生成下游单据
                this.confirmGenBill();
            }
        });
    }

    /**
     * <p>确认生成</p><br/>
     * <p>1、检查分录是否为空，如果为空明确提示；</p>
     * <p>2、根据订单号和物料查询采购订单，找不到时提示用户；</p>
     * <p>3、由采购订单下推生成收料单；</p>
     * <p>4、将新写的信息，入库ocr保存规则表；</p>
     * <p>5、将识别数据填充到收料单并校验；</p>
     * <P>6、返回给打开编辑的单据</P>
     */
    private void confirmGenBill() {
        // 1、检查分录是否为空
        checkEntryEmpty();

        // 获取源单采购订单
        Map<String, List<DynamicObject>> billMap = new HashMap<>(16);
        // getOrderCollection fills billMap, keyed by order number plus material number, and
        // handleAfterTrans later consumes it. An empty collection means getOrderCollection has
        // already shown the missing-order message.
        DynamicObjectCollection purOrders = getOrderCollection(billMap);
        if (purOrders.isEmpty()) {
            return;
        }

        // 生成收料单
        List<DynamicObject> purReceiveBills = this.genPurReceive(purOrders);

        // 将新写的信息，入库ocr保存规则表
        this.saveOcrMap();

        // saveOcrMap has already run at this point, so the user's corrections are recorded even
        // when the checks below reject the receipts. handleAfterTrans throws on unit conversion
        // errors, which stops the chain before validation.
        Map<Long, DynamicObject> entryMap = handleAfterTrans(billMap, purReceiveBills);

        // 数据校验
        String errorMsg = checkPurReceiveBills(entryMap, purReceiveBills);

        // On validation errors the form stays open for correction; only a clean pass hands the
        // receipts to the parent and closes the form.
        if (!StringUtils.isBlank(errorMsg)) {
            getView().showMessage(ResManager.loadKDString("数据校验不通过。",
                "OcrCreateBillPlugin_3", MPSCMM_MSBD_WORKBENCH, new Object[0]), errorMsg, MessageTypes.Default);
            return;
        }

        getView().returnDataToParent(purReceiveBills);
        getView().close();
    }

    /**
     * 数据校验
     *
     * @param entryMap map<分录id, 识别数据行> 用于获取识别行对应的分录行号
     * @param purReceiveBills 收料单
     * @return 错误信息，空字符串表示无错误
     */
    private String checkPurReceiveBills(Map<Long, DynamicObject> entryMap,
                                        List<DynamicObject> purReceiveBills) {
        // Warehouse availability per org is queried once for all receipts, and unit lists are
        // cached per material in matUnitMap, so each material is looked up at most once.
        StringBuilder errorBuilder = new StringBuilder(100);
        Map<Long, Set<Long>> orgWarehouseMap = getOrgWarehouseMap(purReceiveBills);
        Map<Long, Set<Long>> matUnitMap = new HashMap<>(16);
        for (DynamicObject purReceiveBill : purReceiveBills) {
            DynamicObjectCollection entries = purReceiveBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entries) {
                // 识别行对应的分录行
                DynamicObject ocrEntryInfo = entryMap.get(entry.getLong("id"));
                // Receipt entries with no recognized row behind them are not checked, and messages
                // cite the recognized row's seq so the user can find it in this form.
                if (ocrEntryInfo == null) {
                    continue;
                }
                long materialId = entry.getLong("material.masterid.id");
                long baseUnitId = entry.getLong("material.masterid.baseunit.id");
                long unitId = entry.getLong("unit.id");
                Set<Long> unitIds = matUnitMap.computeIfAbsent(materialId,
                    k -> new HashSet<>(BaseDataServiceHelper.getAssistMUListResult(materialId, baseUnitId, "1", true))
                );
                // The unit must be one of the units the base-unit lookup returns, the same list
                // the unit F7 offers.
                if (!unitIds.contains(unitId)) {
                    if (errorBuilder.length() > 0) {
                        errorBuilder.append("\n");
                    }
                    errorBuilder.append(ResManager.loadKDString(
                        "第{0}行分录，计量单位与物料基本计量单位不存在固定换算率，请检查。",
                        "OcrCreateBillPlugin_4", MPSCMM_MSBD_WORKBENCH, new Object[]{ocrEntryInfo.get(SEQ)}));
                }

                DynamicObject warehouse = entry.getDynamicObject(WAREHOUSE);
                if (warehouse != null) {
                    Set<Long> warehouseSet = orgWarehouseMap.get(purReceiveBill.getLong("org.id"));
                    // An entry with an available warehouse is finished here; an entry with no
                    // warehouse skips this check entirely.
                    if (warehouseSet != null && warehouseSet.contains(warehouse.getLong("id"))) {
                        continue;
                    }
                    if (errorBuilder.length() > 0) {
                        errorBuilder.append("\n");
                    }
                    errorBuilder.append(ResManager.loadKDString(
                        "第{0}行分录，仓库在当前库存组织下不可用，请检查。",
                        "OcrCreateBillPlugin_2", MPSCMM_MSBD_WORKBENCH, new Object[]{ocrEntryInfo.get(SEQ)}));
                }
            }

        }
        // Messages are separated by newlines; an empty string means every checked entry passed.
        return errorBuilder.toString();
    }

    private List<DynamicObject> getOcrEntryInfo(Map<String, List<DynamicObject>> billMap,
                                                          DynamicObject entry) {
        // Builds the same key as getOrderCollection from the receipt entry's source bill number
        // and its material master number, e.g. "PO001" and "M01" give "PO001M01". A blank part
        // yields null, and the caller skips that entry.
        String orderBillNumber = entry.getString("srcbillnumber");
        String materialNumber = entry.getDynamicObject(MATERIAL)
            .getDynamicObject("masterid").getString(NUMBER);
        if (StringUtils.isBlank(orderBillNumber) || StringUtils.isBlank(materialNumber)) {
            return null;
        }
        return billMap.get(orderBillNumber + materialNumber);
    }

    /**
     * 获取库存组织和仓库的对应关系
     *
     * @param purReceiveBills 采收料单
     * @return 库存组织和仓库的对应关系 map<库存组织id, set<仓库>>
     */
    private Map<Long, Set<Long>> getOrgWarehouseMap(List<DynamicObject> purReceiveBills) {
        // Gathers the orgs of all receipts and every warehouse used in their entries, so one query
        // covers them all.
        Set<Long> orgIds = new HashSet<>();
        Set<Long> warehouseIds = new HashSet<>();
        for (DynamicObject purReceiveBill : purReceiveBills) {
            // 取库存组织
            DynamicObject org = purReceiveBill.getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getLong("id"));
            }
            // 取仓库id
            DynamicObjectCollection entries = purReceiveBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entries) {
                DynamicObject warehouse = entry.getDynamicObject(WAREHOUSE);
                if (warehouse != null) {
                    warehouseIds.add(warehouse.getLong("id"));
                }
            }
        }

        // 查询库存组织和仓库的对应关系
        Map<Long, Set<Long>> orgWarehouseMap = new HashMap<>(8);
        // 若没有仓库则无需校验
        if (warehouseIds.isEmpty() || orgIds.isEmpty()) {
            // With warehouses present but no org, this empty map makes each entry that has a
            // warehouse fail the availability check.
            return orgWarehouseMap;
        }
        // Only setups with startstatus "B" count. The returned org and warehouse pairs are grouped
        // into one set per org, and try-with-resources closes the DataSet.
        QFilter filter = new QFilter("org", "in", orgIds.toArray())
            .and("startstatus", "=", "B").and(WAREHOUSE, "in", warehouseIds);
        String selects = "org,warehouse";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(OcrCreateBillPlugin.class.getName(),
            "im_warehousesetup", selects, new QFilter[] {filter}, "")
        ) {
            for (Row row : dataSet) {
                Long orgId = row.getLong("org");
                orgWarehouseMap.computeIfAbsent(orgId, k -> new HashSet<>()).add(row.getLong("warehouse"));
            }
        }
        return orgWarehouseMap;
    }

    /**
     * 补录源单分录信息
     *
     * @param billMap 订单编号和识别分录
     * @param purReceiveBills 待转入的收料单
     * @return entryMap 收料单分录动态对象映射，<分录id,识别行>
     */
    private Map<Long, DynamicObject> handleAfterTrans(Map<String, List<DynamicObject>> billMap,
                                                            List<DynamicObject> purReceiveBills) {
        // 复制识别的数据
        EntityType entryEntity = (EntityType) this.getModel().getDataEntityType().getAllEntities().get("entryentity");
        // Sorts each entry field of this form by where it exists on the receipt: a field found on
        // the header goes to headKeys even if the receipt entry also has it; otherwise it goes to
        // entryKeys.
        Map<String, IDataEntityProperty> fields = entryEntity.getFields();

        EntityType dataEntityType = MetadataServiceHelper.getDataEntityType(IM_PURRECEIVEBILL);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, IDataEntityProperty> headFields = allEntities.get(IM_PURRECEIVEBILL).getFields();
        Map<String, IDataEntityProperty> entryFields = allEntities.get(BILLENTRY).getFields();
        Set<String> headKeys = new HashSet<>();
        Set<String> entryKeys = new HashSet<>();
        for (String field : fields.keySet()) {
            if (headFields.containsKey(field)) {
                headKeys.add(field);
            } else if (entryFields.containsKey(field)) {
                entryKeys.add(field);
            }
        }
        // The material comes from the pushed purchase order and is never overwritten by the
        // recognized value.
        entryKeys.remove(MATERIAL);

        StringBuilder errBuilder = new StringBuilder();
        CloneUtils cloneUtils = new CloneUtils(false, true);
        // 分录数据映射
        Map<Long, DynamicObject> entryMap = new HashMap<>();
        // Header fields are rewritten for each recognized row, so the last row matched to a
        // receipt decides its header values.
        for (DynamicObject purReceiveBill : purReceiveBills) {

            DynamicObjectCollection billEntries = purReceiveBill.getDynamicObjectCollection(BILLENTRY);
            // The size is read once, so clones appended below are not visited again by this loop.
            int size = billEntries.size();
            for (int index = 0; index < size; index++) {
                DynamicObject billEntry = billEntries.get(index);
                // 根据订单编号和物料编码获取对应的识别行
                List<DynamicObject> ocrEntryInfos = getOcrEntryInfo(billMap, billEntry);
                if (ocrEntryInfos == null || ocrEntryInfos.isEmpty()) {
                    continue;
                }
                Iterator<DynamicObject> iterator = ocrEntryInfos.iterator();
                int i = 0;
                while (iterator.hasNext()) {
                    // The first recognized row fills the pushed entry itself. Each further row
                    // with the same key gets a clone of the previous entry with a new global id,
                    // appended to the receipt; for example, three rows for "PO001M01" yield the
                    // original entry plus two clones.
                    if (i > 0) {
                        // 一份源分录、多份目标分录的时候，需要复制源分录
                        billEntry = (DynamicObject) cloneUtils.clone(billEntry);
                        long newEntryId = DB.genGlobalLongId();
                        billEntry.set(ID, newEntryId);
                        billEntries.add(billEntry);
                    }
                    DynamicObject ocrEntryInfo = iterator.next();
                    i++;
                    // 填充识别行和分录行的映射
                    entryMap.put(billEntry.getLong("id"), ocrEntryInfo);
                    for (String headKey : headKeys) {
                        // 表头字段，直接从识别数据中填充
                        purReceiveBill.set(headKey, ocrEntryInfo.get(headKey));
                    }
                    for (String entryKey : entryKeys) {
                        // 分录字段，直接从识别数据中填充
                        billEntry.set(entryKey, ocrEntryInfo.get(entryKey));
                        if ("lotnumber".equals(entryKey)) {
                            // 如果是批号字段，判断物料是否启用批号，不启用批号清空批号
                            boolean enableLot = billEntry.getBoolean("material.enablelot");
                            if (!enableLot) {
                                billEntry.set("lotnumber", null);
                            }
                        }
                    }
                    // 重新计算分录
                    reCalEntry(errBuilder, billEntry);
                    // Removing the row consumes it, so a later receipt entry with the same key
                    // finds an empty list and is left unfilled.
                    iterator.remove();
                }
            }

        }
        // Conversion errors from every entry are collected first and then thrown together.
        if (errBuilder.length() > 0) {
            throw new KDBizException(errBuilder.toString());
        }
        return entryMap;
    }

    private void reCalEntry(StringBuilder errBuilder, DynamicObject billEntry) {
        // Runs the receipt's entry calculation as if qty had just changed, then writes back each
        // property it reports as changed.
        Map<String, Object> changePropMaps = AlgorithmHelper.entryCalculate(IM_PURRECEIVEBILL,
            billEntry, QTY);
        if (changePropMaps != null && !changePropMaps.isEmpty()) {
            Set<Map.Entry<String, Object>> entries = changePropMaps.entrySet();
            for (Map.Entry<String, Object> changePropEntry : entries) {
                String key = changePropEntry.getKey();
                Object value = changePropEntry.getValue();
                billEntry.set(key, value);
            }
        }
        BigDecimal qty = billEntry.getBigDecimal(QTY);
        long materialId = billEntry.getLong("material.masterid.id");
        long unitId = billEntry.getLong("unit.id");
        long baseUnitId = billEntry.getLong("baseunit.id");
        long unit2ndId = billEntry.getLong("unit2nd.id");
        // Base and second-unit quantities are derived only when qty, material, unit and base unit
        // are all present.
        if (qty == null || materialId == 0 || unitId == 0 || baseUnitId == 0) {
            return;
        }
        // baseqty converts qty from the entry unit to the base unit. The second-unit quantity is
        // then derived from baseqty, not from qty, and both conversions append their failures to
        // errBuilder.
        BigDecimal baseQty = UnitConvertHelper.calculateNewQty(qty, baseUnitId, unitId, materialId, errBuilder);
        billEntry.set("baseqty", baseQty);
        if (unit2ndId != 0) {
            BigDecimal qty2nd = UnitConvertHelper.calculateNewQty(baseQty, unit2ndId, baseUnitId, materialId, errBuilder);
            billEntry.set("qtyunit2nd", qty2nd);
        }
    }

    /**
     * 生成收料单
     *
     * @param purOrders 采购单
     * @return 编辑好的收料单
     */
    private List<DynamicObject> genPurReceive(DynamicObjectCollection purOrders) {
        // 获取源单主键和分录行id
        List<ListSelectedRow> rows = new ArrayList<>();
        // Each purchase-order row becomes one selected row that names the order and the specific
        // entry line to push.
        for (DynamicObject purOrder : purOrders) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(purOrder.getLong(ID));
            long entryId = purOrder.getLong("billentry.id");
            row.setEntryPrimaryKeyValue(entryId);
            row.setEntryEntityKey(BILLENTRY);
            rows.add(row);
        }

        // 调用接口生成收料单

        String botpRule = (String) this.getView().getFormShowParameter().getCustomParam("botprule");
        // A "botprule" custom parameter, when given, sets the conversion rule id; otherwise no
        // rule id is set on the push.
        PushArgs args = new PushArgs();
        args.setSelectedRows(rows);
        args.setSourceEntityNumber(PM_PURORDERBILL);
        args.setTargetEntityNumber(IM_PURRECEIVEBILL);
        if (StringUtils.isNotBlank(botpRule)) {
            args.setRuleId(botpRule);
        }
        ConvertOperationResult convertResult = ConvertServiceHelper.push(args);
        // A failed push throws with the overall message followed by one line per source bill
        // report.
        if (!convertResult.isSuccess()) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(convertResult.getMessage())) {
                errorMsgBuilder.append(convertResult.getMessage()).append("\n");
            }
            if (convertResult.getBillReports() != null && !convertResult.getBillReports().isEmpty() ) {
                for (SourceBillReport billReport : convertResult.getBillReports()) {
                    errorMsgBuilder.append(billReport.getRowInfo());
                    errorMsgBuilder.append(billReport.getFailMessage()).append("\n");
                }
            }

            throw new KDBizException(errorMsgBuilder.toString());
        }
        MainEntityType purReceiveType = MetadataServiceHelper.getDataEntityType(OcrCreateBillPlugin.IM_PURRECEIVEBILL);
        // The pushed receipts are loaded against the receipt metadata through
        // BusinessDataReader.loadRefence, which is how nested values such as material.enablelot
        // become readable later.
        return convertResult.loadTargetDataObjects(BusinessDataReader::loadRefence, purReceiveType);
    }

    /**
     * 检查分录是否为空
     */
    private void checkEntryEmpty() {
        // 1、获取用户填写的分录数据
        DynamicObject bill = this.getModel().getDataEntity();

        // 2、检查分录是否为空
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Throws rather than returning a flag, so confirmGenBill stops at its first step.
        if (entries != null && !entries.isEmpty()) {
            return;
        }

        throw new KDBizException(ResManager.loadKDString("分录数据为空，请上传图片并点击智能识别后再试。",
            "OcrCreateBillPlugin_5", MPSCMM_MSBD_WORKBENCH, new Object[0]));
    }

    /**
     * 获取源单采购订单
     *
     * @param billMap 返回参数，收集数据
     * @return 收集数据中存在的采购订单id、分录id
     */
    private DynamicObjectCollection getOrderCollection(Map<String, List<DynamicObject>> billMap) {
        // 1、获取识别分录
        DynamicObject bill = this.getModel().getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");

        Set<String> orderNums = new HashSet<>();
        Set<String> materialNums = new HashSet<>();
        // 2、收集订单编号和物料编码
        for(DynamicObject entry : entries) {
            // The key is the order number concatenated with the material number, e.g. "PO001" +
            // "M01" = "PO001M01"; rows sharing both values land in one list.
            String orderNum = entry.getString("ordernum");
            String materialNum = entry.getDynamicObject(MATERIAL).getString(NUMBER);
            orderNums.add(orderNum);
            materialNums.add(materialNum);
            billMap.computeIfAbsent(orderNum + materialNum, k -> new ArrayList<>()).add(entry);
        }

        // 3、根据单据编号获取采购订单
        QFilter filter = new QFilter(BILLNO, "in", orderNums)
            .and("billentry.material.masterid.number", "in", materialNums);
        // 采购单信息
        DynamicObjectCollection purOrders = QueryServiceHelper.query(
            PM_PURORDERBILL,
            "id,billentry.id,billno,billentry.material.masterid.number",
            filter.toArray()
        );
        // The query pairs any listed order number with any listed material number, so it can
        // return pairs no row asked for, and only exact keys are looked up below. When two lines
        // of one order share a material, the last one read is kept.
        Map<String, DynamicObject> orderInfoMap = new HashMap<>(purOrders.size());
        for (DynamicObject purOrder : purOrders) {
            orderInfoMap.put(purOrder.getString(BILLNO)
                    + purOrder.getString("billentry.material.masterid.number"),
                purOrder
            );
        }

        // 4、校验是否都能找到采购订单
        DynamicObjectCollection result = new DynamicObjectCollection();
        StringBuilder errorInfo = new StringBuilder();
        // Every missing key is reported with all of its rows. Any miss also discards the orders
        // that were found, so nothing is pushed unless every key resolves.
        for (Map.Entry<String, List<DynamicObject>> mapEntry : billMap.entrySet()) {
            String key = mapEntry.getKey();
            DynamicObject purOrder = orderInfoMap.get(key);

            if (purOrder == null) {
                // 如果查询采购单失败，则组装错误信息，一次性提示
                if (errorInfo.length() > 0) {
                    errorInfo.append("\n");
                }
                List<DynamicObject> entrys = mapEntry.getValue();
                for (DynamicObject entry : entrys) {
                    String orderNum = entry.getString("ordernum");
                    String materialNum = entry.getDynamicObject(MATERIAL).getString(NUMBER);
                    String materialName = entry.getDynamicObject(MATERIAL).getString("name");
                    errorInfo.append(ResManager.loadKDString(
                        "第{0}行分录，根据采购订单号：{1}，物料：{2}（{3}），无法获取到采购订单信息，请检查。",
                        "OcrCreateBillPlugin_6", MPSCMM_MSBD_WORKBENCH,
                        new Object[] {entry.get(SEQ), orderNum, materialNum, materialName}));
                }
                continue;
            }

            result.add(purOrder);
        }
        // 如果有错误则提示用户，并返回空集合
        if (errorInfo.length() > 0) {
            getView().showMessage(errorInfo.toString());
            return new DynamicObjectCollection();
        }
        return result;
    }

    /**
     * 保存ocr映射规则表
     */
    private void saveOcrMap() {
        DynamicObject bill = this.getModel().getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("msbd_ocr_resultmap");
        EntityType entryEntity = (EntityType) this.getModel().getDataEntityType().getAllEntities().get("entryentity");
        Map<String, IDataEntityProperty> fields = entryEntity.getFields();
        // 有识别原值字段的基础资料字段 -> 基础资料标识
        Map<String, String> mapFields = new HashMap<>(16);
        // Only base-data fields that also have an "_ocr" sibling take part. Each is mapped to its
        // base entity id, which becomes the mapping table's groupkey.
        for (Map.Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()) {
            String field = fieldEntry.getKey();
            if (fields.containsKey(field + OcrCreateBillPlugin.SUFFIX)
                && (fieldEntry.getValue() instanceof BasedataProp)) {
                mapFields.put(field, ((BasedataProp)fieldEntry.getValue()).getBaseEntityId());
            }
        }

        // First collects every raw text that has a selected value, so existing mapping rows can be
        // fetched in one query.
        Set<String> orcResultSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            for (String field : mapFields.keySet()) {
                String ocrResult = entry.getString(field + OcrCreateBillPlugin.SUFFIX);
                DynamicObject dynamicObject = entry.getDynamicObject(field);
                if (StringUtils.isNotBlank(ocrResult) && dynamicObject != null) {
                    orcResultSet.add(ocrResult);
                }
            }
        }

        Map<String, Long> existResult = new HashMap<>(16);
        // 查询id
        if (!orcResultSet.isEmpty()) {
            QFilter filter = new QFilter("ocrresult", "in", orcResultSet);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "msbd_ocr_resultmap",
                "id,groupkey,ocrresult", filter.toArray(), "")
            ) {
                for (Row row : dataSet) {
                    // Existing rows are keyed by groupkey plus text to match the lookup below,
                    // because the query filters on the text alone.
                    existResult.put(row.getString("groupkey") + row.getString("ocrresult"), row.getLong("id"));
                }
            }
        }

        // 构建sql语句
        String updateSql = "UPDATE T_MSBD_OCR_RESULTMAP SET FFINALRESULT = ? WHERE FID = ?";
        // Each update sets finalresult to the chosen record's id, passed as text, for the mapping
        // row found by FID.
        List<Object[]> updateParamList = new ArrayList<>();
        List<DynamicObject> ocrMapInfoList = new ArrayList<>();
        for (DynamicObject entry : entries) {
            for (Map.Entry<String, String> fieldEntry : mapFields.entrySet()) {
                String field = fieldEntry.getKey();
                String entity = fieldEntry.getValue();
                String ocrResult = entry.getString(field + OcrCreateBillPlugin.SUFFIX);
                DynamicObject dynamicObject = entry.getDynamicObject(field);
                // A pair of raw text and the value the user ended with either updates the
                // finalresult of an existing row or becomes a new row, so getMostMatchValue
                // returns this choice next time.
                if (StringUtils.isNotBlank(ocrResult) && dynamicObject != null) {
                    // 已存在的直接更新
                    Long resultId = existResult.get(entity + ocrResult);
                    if (resultId != null) {
                        Object[] param = new Object[2];
                        param[0] = dynamicObject.getString("id");
                        param[1] = resultId;
                        updateParamList.add(param);
                        // 不存在的，构建实体后批量新增
                    } else {
                        DynamicObject ocrMapInfo = new DynamicObject(entityType);
                        ocrMapInfo.set("groupkey", entity);
                        ocrMapInfo.set("ocrresult", ocrResult);
                        ocrMapInfo.set("finalresult", dynamicObject.getString("id"));
                        ocrMapInfoList.add(ocrMapInfo);
                    }
                }
            }
        }


        // 更新
        IdentifyUtils.executeWithTxNew(() -> {
            // Updates run as one batch SQL statement on the mapping entity's DB route, and new
            // rows go through SaveServiceHelper; both are passed together to
            // IdentifyUtils.executeWithTxNew.
            if (!updateParamList.isEmpty()) {
                DB.executeBatch(DBRoute.of(entityType.getDBRouteKey()), updateSql, updateParamList);
            }
            if (!ocrMapInfoList.isEmpty()) {
                SaveServiceHelper.save(ocrMapInfoList.toArray(new DynamicObject[0]));
            }
        });
    }

    /**
     * Temp images are released whenever the form closes, whether or not receipts were generated.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        removeTempImages();
    }

    /**
     * 移除临时的图片
     */
    private void removeTempImages() {
        DynamicObject bill = this.getModel().getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Collecting into a set removes duplicate URLs, as when several rows share one image, so
        // each is removed once.
        Set<String> urls = entries.stream().map(entry -> entry.getString("picture"))
            .filter(url -> StringUtils.isNotBlank(url)).collect(Collectors.toSet());
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (String url : urls) {
            tempFileCache.remove(url);
        }
    }

    private void setImageSize(ImageSize imageSize) {
        // Sends the width and height to the client as pixel strings in the image control's "w" and
        // "h" metadata; the cached size is left unchanged.
        int width = imageSize.getWidth();
        int height = imageSize.getHeight();

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        StyleBuilder builder = new StyleBuilder();
        builder.addProp("w", new LocaleString(width + "px"));
        builder.addProp("h", new LocaleString(height + "px"));
        builder.addAction(clientViewProxy, "imageap");
    }

    /**
     * <p>首次渲染时，返回一个更适合用户浏览的大小。</p>
     * <p>1、最高满足 2 倍的缩放；</p>
     * <p>2、最低满足 20% 的缩小；</p>
     * <p>3、如果图片过长，显示高度最高为 300；</p>
     *
     * @param width 原始图片宽度
     * @param height 原始图片高度
     * @return ImageSize 一个对象
     */
    private ImageSize getPreferImageSize(int width, int height) {
        // Bounds come from the original pixel size before any capping: max is twice that size and
        // min is a fifth of it.
        int maxWidth = width * 2;
        int maxHeight = height * 2;
        int minWidth = (int)(width * 0.2);
        int minHeight = (int)(height * 0.2);
        // 防止高度过大，默认最大显示高度为300
        if (height > 300) {
            BigDecimal scale = new BigDecimal("300").divide(new BigDecimal(height), 4, RoundingMode.HALF_UP);
            height = 300;
            width = scale.multiply(new BigDecimal(width)).intValue();
        }
        // 已经很小的图片，不用缩放
        if (minWidth > width || minHeight > height) {
            minWidth = width;
            minHeight = height;
        }
        // Likewise max is raised to the shown size when that size exceeds it, so the shown size
        // always lies within the bounds.
        if (width > maxWidth || height > maxHeight) {
            maxWidth = width;
            maxHeight = height;
        }

        return new ImageSize(width, height, maxWidth, maxHeight, minWidth, minHeight);
    }

    /**
     * Client action builder whose method name makes the client run updateControlMetadata;
     * rotateImage and setImageSize fill it with properties and send it to the "imageap" control
     * through addAction.
     */
    static class StyleBuilder extends ActionBuilder {

        @Override
        public String getMethodName() {
            return "updateControlMetadata";
        }

        /**
         * Thin public wrapper over setProperty, letting callers set any named metadata property on
         * the action.
         */
        public void addProp(String prop, Object value) {
            setProperty((String)prop, value);
        }
    }
}
