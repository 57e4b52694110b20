/*
 * Builds a PDF that describes one API configuration, using the com.lowagie (iText/OpenPDF)
 * classes. createPdf makes sure the output folder exists, binds a PdfWriter to the caller's stream
 * and returns an opened A4 document. createFile must then be called on that document. It writes a
 * centred title chapter, a basic-info section (number, group, conversion rule) and three tables
 * filled from the match, assignment and operation entry collections. Every piece of text, in
 * headings and in cells, is built as a paragraph by PdfFontUtils, so the whole document shares one
 * base font. Neither method closes the document; that is left to the caller.
 */
package kd.mpscmm.msbd.utils.pdf;

import com.lowagie.text.Chapter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.enums.AssignMethodItemsEnum;
import kd.mpscmm.msbd.helper.ApiFieldLangFormTranslatorHelper;

/**
 * 生成接口信息pdf文档类
 */
public class CreateApiCfgPdfText {
    private static Log log = LogFactory.getLog(CreateApiCfgPdfText.class);

    /**
     * 表格列宽度
     */
    private static final float[] COLUMN_WIDTHS = new float[]{50, 200, 200, 200, 100, 50, 200};
    /**
     * Relative column widths for the ten-column target-assignment table. PdfPTable.setWidths
     * treats them as proportions, not points. They sum to 2000, so at 100% table width the index
     * column gets 100/2000 = 5% of the usable width. The seven-column match table above works the
     * same way: its widths sum to 1000, so its index column gets 5%.
     */
    private static final float[] TAR_COLUMN_WIDTHS = new float[]{100, 300, 300, 200, 200, 100, 150, 300, 150, 200};
    /**
     * Widths for the three-column operation table. They sum to 650, so the index column gets
     * 50/650 ≈ 7.7% and each operation column gets about 46%.
     */
    private static final float[] OPERATION_COLUMN_WIDTHS = new float[]{50, 300, 300};

    /**
     * 表格字体大小
     */
    private static final float FONT_SIZE = 8f;
    /**
     * Base for all heading sizes in createFile. The title uses ×2.5 = 25pt, section headings use
     * ×2 = 20pt and basic-info lines use ×1.1 = 11pt; header cells use this size directly and body
     * cells use FONT_SIZE (8pt).
     */
    private static final float HEADER_FONT_SIZE = 10f;

    /**
     * 按页大小构造Document对象 A4 595×842
     *
     * @param outpath           输出路径
     * @param fileOutputStream  文件流
     * @return Document
     */
    public static Document createPdf(String outpath,FileOutputStream fileOutputStream) throws DocumentException {
        // 创建一个空的矩形，点为标准单位，一个点等于1/72英寸
        Rectangle rect = new Rectangle(PageSize.A4);
        // The path is used only to find its parent folder; the PDF bytes are written to the stream
        // passed in, not to this path.
        File file = new File(outpath);
        // 创建不存在的文件夹
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        // A4 is 595×842 points; with the 30-point left and right margins set below, the content
        // width is 595 − 60 = 535 points, which the 100%-width tables fill.
        Document doc = new Document(rect);
        // 向document注册一个PdfWriter监听器，用于监听pdf文件生成过程中的事件
        PdfWriter.getInstance(doc, fileOutputStream);
        // 设置边距。按顺序为：左、右、上、下
        doc.setMargins(30, 30, 20, 20);
        // The margins must be set before open() so they apply from the first page; content can
        // only be added once the document is open.
        doc.open();
        return doc;
    }

    /**
     * 生成pdf文档，写入基本信息、匹配源单、目标单赋值及业务操作
     *
     * @param doc 文档对象
     */
    public static void createFile(Document doc, DynamicObjectCollection matchentry, DynamicObjectCollection assignentry, DynamicObjectCollection operateentry, DynamicObject api) throws DocumentException {
        // The language of the current request; it is used to translate parameter descriptions for
        // both tables.
        String langName = RequestContext.get().getLang().name();
        DynamicObject srcBill = api.getDynamicObject("srcbill");
        DynamicObject tarBill = api.getDynamicObject("targetbill");
        // Entity metadata is looked up by the bill's number. When a bill is not set, its type
        // stays null and descriptions in the matching table are printed as stored.
        MainEntityType srcBillEntityType = null, tarBillEntityType = null;
        if (srcBill != null) {
            srcBillEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(srcBill.getString("number"));
        }
        if (tarBill != null) {
            tarBillEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(tarBill.getString("number"));
        }
        Chapter chapter = null;
        // A missing name gives an empty title rather than an exception.
        OrmLocaleValue nameMap = (OrmLocaleValue) api.get("name");
        //接口标题：
        // 一级标题 添加章节
        chapter = PdfFontUtils.setChapter(nameMap == null ? "" : nameMap.getLocaleValue(), HEADER_FONT_SIZE * 2.5f, Font.BOLD, Element.ALIGN_CENTER, 10f, 10f);
        // 添加table到Document中
        doc.add(chapter);
        // The section returned by setSectionChapter is added to the document directly, so each
        // heading appears after everything written so far.
        doc.add(PdfFontUtils.setSectionChapter(chapter, ResManager.loadKDString("\u57fa\u672c\u4fe1\u606f", "CreateApiCfgPdfText_0", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE * 2f, Font.BOLD, Element.ALIGN_JUSTIFIED, 10f, 10f));
        //编码：
        String number = api.getString("number");
        // The API number is substituted into the {0} placeholder of the localised label.
        doc.add(PdfFontUtils.getFont(ResManager.loadKDString("\u7f16\u7801\uff1a{0}", "CreateApiCfgPdfText_1", "mpscmm-msbd-scmcapi", new Object[]{number}), HEADER_FONT_SIZE * 1.1f, Font.NORMAL, Element.ALIGN_LEFT, 5f, 5f));
        //分类：
        DynamicObject group = api.getDynamicObject("group");
        // The group line is written only when a group is set.
        if (group != null) {
            OrmLocaleValue groupNameMap = (OrmLocaleValue) group.get("name");
            doc.add(PdfFontUtils.getFont(ResManager.loadKDString("\u5206\u7c7b\uff1a{0}", "CreateApiCfgPdfText_2", "mpscmm-msbd-scmcapi", new Object[]{groupNameMap.getLocaleValue()}), HEADER_FONT_SIZE * 1.1f, Font.NORMAL, Element.ALIGN_LEFT, 5f, 5f));
        }
        //单据转换规则：
        DynamicObject botp = api.getDynamicObject("botprule");
        // The conversion rule is printed as its id, a space, then its name in the current locale,
        // e.g. "123 Name".
        if (botp != null) {
            String botpId = botp.getString("id");
            OrmLocaleValue botpNameMap = (OrmLocaleValue) botp.get("name");
            doc.add(PdfFontUtils.getFont(ResManager.loadKDString("\u5355\u636e\u8f6c\u6362\u89c4\u5219\uff1a{0}", "CreateApiCfgPdfText_3", "mpscmm-msbd-scmcapi", new Object[]{botpId + " " + botpNameMap.getLocaleValue()}), HEADER_FONT_SIZE * 1.1f, Font.NORMAL, Element.ALIGN_LEFT, 5f, 5f));
        }
        //匹配源单
        doc.add(PdfFontUtils.setSectionChapter(chapter, ResManager.loadKDString("\u5339\u914d\u6e90\u5355", "CreateApiCfgPdfText_4", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE * 2f, Font.BOLD, Element.ALIGN_JUSTIFIED, 30f, 10f));
        // PdfPTable fills cells left to right and wraps every seven cells. The seven headers and
        // each loop pass must each add exactly seven cells, or every later row shifts.
        PdfPTable table = new PdfPTable(7);
        table.getDefaultCell().setBorder(Rectangle.BOTTOM);
        table.setWidths(COLUMN_WIDTHS);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // 表格标题
        addCellHeader(table, ResManager.loadKDString("\u5e8f\u53f7", "CreateApiCfgPdfText_5", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(table, ResManager.loadKDString("\u6e90\u5355\u636e\u5b57\u6bb5\u6807\u8bc6", "CreateApiCfgPdfText_6", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(table, ResManager.loadKDString("\u53c2\u6570\u540d\u79f0", "CreateApiCfgPdfText_7", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(table, ResManager.loadKDString("\u53c2\u6570\u8bf4\u660e", "CreateApiCfgPdfText_8", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(table, ResManager.loadKDString("\u53c2\u6570\u7c7b\u578b", "CreateApiCfgPdfText_9", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(table, ResManager.loadKDString("\u5fc5\u5f55", "CreateApiCfgPdfText_10", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(table, ResManager.loadKDString("\u53c2\u6570\u793a\u4f8b", "CreateApiCfgPdfText_11", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        //表格内容
        for (int i = 0; i < matchentry.size(); i++) {
            // The row number is 1-based (i + 1) and centred both ways, unlike the left-aligned
            // data cells.
            addCell(table, String.valueOf(i + 1), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            addCell(table, matchentry.get(i).getString("srcbillmatchfield"), FONT_SIZE);
            addCell(table, matchentry.get(i).getString("paramname"), FONT_SIZE);
            String paramDescription = matchentry.get(i).getString("paramdescription");
            // When the source bill's metadata is known, the stored description is run through the
            // helper with the request language; otherwise it is printed unchanged.
            paramDescription = srcBillEntityType == null ? paramDescription : ApiFieldLangFormTranslatorHelper.getEntityKeyWithLang(langName, srcBillEntityType, paramDescription);
            addCell(table, paramDescription, FONT_SIZE);
            addCell(table, matchentry.get(i).getString("paramtype"), FONT_SIZE);
            // True prints "Y"; false leaves the cell blank.
            addCell(table, formatBooleanCell(matchentry.get(i).getBoolean("ismustinput")), FONT_SIZE);
            // The example value is cast to OrmLocaleValue and shown in the current locale.
            addCell(table, ((OrmLocaleValue) matchentry.get(i).get("paramexample")).getLocaleValue(), FONT_SIZE);
        }
        doc.add(table);
        doc.add(PdfFontUtils.setSectionChapter(chapter, ResManager.loadKDString("\u76ee\u6807\u5355\u8d4b\u503c", "CreateApiCfgPdfText_12", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE * 2f, Font.BOLD, Element.ALIGN_JUSTIFIED, 30f, 10f));
        // Ten columns, matching the ten headers and the ten cells added per row below.
        PdfPTable tarTable = new PdfPTable(10);
        tarTable.getDefaultCell().setBorder(Rectangle.BOTTOM);
        tarTable.setWidths(TAR_COLUMN_WIDTHS);
        tarTable.setWidthPercentage(100);
        tarTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        // 表格标题
        addCellHeader(tarTable, ResManager.loadKDString("\u5e8f\u53f7", "CreateApiCfgPdfText_5", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(tarTable, ResManager.loadKDString("\u76ee\u6807\u5355\u5b57\u6bb5\u6807\u8bc6", "CreateApiCfgPdfText_13", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(tarTable, ResManager.loadKDString("\u53c2\u6570\u540d\u79f0", "CreateApiCfgPdfText_7", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(tarTable, ResManager.loadKDString("\u53c2\u6570\u8bf4\u660e", "CreateApiCfgPdfText_8", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(tarTable, ResManager.loadKDString("\u53c2\u6570\u7c7b\u578b", "CreateApiCfgPdfText_9", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(tarTable, ResManager.loadKDString("\u591a\u503c", "CreateApiCfgPdfText_14", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(tarTable, ResManager.loadKDString("\u5fc5\u5f55", "CreateApiCfgPdfText_10", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(tarTable, ResManager.loadKDString("\u53c2\u6570\u793a\u4f8b", "CreateApiCfgPdfText_11", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(tarTable, ResManager.loadKDString("\u9ed8\u8ba4\u503c", "CreateApiCfgPdfText_15", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(tarTable, ResManager.loadKDString("\u8d4b\u503c\u65b9\u5f0f", "CreateApiCfgPdfText_16", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        //表格内容
        for (int i = 0; i < assignentry.size(); i++) {
            addCell(tarTable, String.valueOf(i + 1), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            addCell(tarTable, assignentry.get(i).getString("tarbillassignfield"), FONT_SIZE);
            addCell(tarTable, assignentry.get(i).getString("tarparamname"), FONT_SIZE);
            String paramDescription = assignentry.get(i).getString("tarparamdescription");
            // This is the same translation step as in the match table, but it uses the target
            // bill's metadata.
            paramDescription = tarBillEntityType == null ? paramDescription : ApiFieldLangFormTranslatorHelper.getEntityKeyWithLang(langName, tarBillEntityType, paramDescription);
            addCell(tarTable, paramDescription, FONT_SIZE);
            addCell(tarTable, assignentry.get(i).getString("tarparamtype"), FONT_SIZE);
            addCell(tarTable, formatBooleanCell(assignentry.get(i).getBoolean("ismultivalue")), FONT_SIZE);
            addCell(tarTable, formatBooleanCell(assignentry.get(i).getBoolean("tarismustinput")), FONT_SIZE);
            addCell(tarTable, ((OrmLocaleValue) assignentry.get(i).get("tarparamexample")).getLocaleValue(), FONT_SIZE);
            addCell(tarTable, ((OrmLocaleValue) assignentry.get(i).get("defaultvalue")).getLocaleValue(), FONT_SIZE);
            String assignMethod = assignentry.get(i).getString("assignmethod");
            // The stored assignment-method value is mapped through the enum to the text shown in
            // the cell.
            addCell(tarTable, AssignMethodItemsEnum.getBridgeByValue(assignMethod), FONT_SIZE);

        }
        doc.add(tarTable);

        //业务操作：
        doc.add(PdfFontUtils.setSectionChapter(chapter, ResManager.loadKDString("\u4e1a\u52a1\u64cd\u4f5c", "CreateApiCfgPdfText_18", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE * 2f, Font.BOLD, Element.ALIGN_JUSTIFIED, 30f, 10f));
        // Three columns: row number, forward operation and rollback operation.
        PdfPTable operateTable = new PdfPTable(3);
        operateTable.getDefaultCell().setBorder(Rectangle.BOTTOM);
        operateTable.setWidths(OPERATION_COLUMN_WIDTHS);
        operateTable.setWidthPercentage(100);
        operateTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        // 表格标题
        addCellHeader(operateTable, ResManager.loadKDString("\u5e8f\u53f7", "CreateApiCfgPdfText_5", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(operateTable, ResManager.loadKDString("\u6b63\u5411\u64cd\u4f5c", "CreateApiCfgPdfText_19", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(operateTable, ResManager.loadKDString("\u56de\u6eda\u64cd\u4f5c", "CreateApiCfgPdfText_20", "mpscmm-msbd-scmcapi", new Object[0]), HEADER_FONT_SIZE);
        //表格内容
        String tarBillEntity = tarBill == null ? "" : tarBill.getString("number");
        for (int i = 0; i < operateentry.size(); i++) {
            addCell(operateTable, String.valueOf(i + 1), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            addCell(operateTable, formatOperateCell(operateentry.get(i).getString("operation")), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            // The undo operation names are looked up on the target bill's entity. When there is no
            // target bill, the number is "" and the cell is left empty.
            addCell(operateTable, formatUndoOperateCell(tarBillEntity, operateentry.get(i).getString("undooperation")), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
        }
        doc.add(operateTable);
    }

    /**
     * 增加表头单元格
     *
     * @param table table
     * @param text  text
     * @param size  size
     */
    private static void addCellHeader(PdfPTable table, String text, float size) {
        // Header cells differ from body cells only by the grey background and centred horizontal
        // alignment.
        addCell(table, text, size, true, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
    }

    /**
     * 增加表格单元格
     *
     * @param table table
     * @param text  text
     * @param size  size
     */
    private static void addCell(PdfPTable table, String text, float size) {
        // Body cells are left-aligned horizontally, centred vertically and have no background
        // colour.
        addCell(table, text, size, false, Element.ALIGN_LEFT, Element.ALIGN_CENTER);
    }

    /**
     * @param table               表格
     * @param text                文本
     * @param size                字体大小
     * @param backgroundColorFlag 背景颜色标识
     *                            true：灰色； false：白色(默认)
     */
    private static void addCell(PdfPTable table, String text, float size, boolean backgroundColorFlag, int horizontalAlignment, int verticalAlignment) {
        // 设置单元格合并的列数
        PdfPCell cell = new PdfPCell(new Phrase(PdfFontUtils.getFont(text, size, Font.NORMAL, Element.ALIGN_JUSTIFIED, 5f, 5f)));
        // Each cell spans exactly one column, which keeps the per-row cell counts in createFile
        // equal to the column counts.
        int colspan = 1;
        cell.setColspan(colspan);
        // 设置单元格水平对齐方式
        cell.setHorizontalAlignment(horizontalAlignment);
        // 设置单元格垂直对齐方式
        cell.setVerticalAlignment(verticalAlignment);
        if (backgroundColorFlag) {
            // RGB 211,211,211 is a light grey; cells without the flag keep the default, uncoloured
            // background.
            cell.setBackgroundColor(new Color(211, 211, 211));
        }
        // 将单元格添加到表格中
        table.addCell(cell);
    }

    /**
     * 格式化是否字段值
     * @param flag true、false
     * @return Y
     */
    private static String formatBooleanCell(boolean flag) {
        // False gives an empty string, not "N", so only true values stand out in the table.
        return flag ? "Y" : "";
    }

    /**
     * Maps the save, submit and audit keys to localised labels. Any other key gives "". A null key
     * makes the String switch throw NullPointerException.
     */
    private static String formatOperateCell(String opKey) {
        switch (opKey) {
            case "save":
                return ResManager.loadKDString("\u4fdd\u5b58", "CreateApiCfgPdfText_21", "mpscmm-msbd-scmcapi", new Object[0]);
            case "submit":
                return ResManager.loadKDString("\u63d0\u4ea4", "CreateApiCfgPdfText_22", "mpscmm-msbd-scmcapi", new Object[0]);
            case "audit":
                return ResManager.loadKDString("\u5ba1\u6838", "CreateApiCfgPdfText_23", "mpscmm-msbd-scmcapi", new Object[0]);
        }
        return "";
    }

    /**
     * Builds a comma-joined list of the localised names of the rollback operations.
     */
    private static String formatUndoOperateCell(String entityNumber, String opKey) {
        // 无目标单或回滚操作为空时返回空串
        if (StringUtils.isBlank(entityNumber) || ",,".equals(opKey)) {
            return "";
        }

        StringBuilder fomatStr = new StringBuilder();
        // 按逗号分割，从第二段开始取操作
        String[] split = opKey.split(",");
        // Index 0 is skipped, so for ",unaudit,unsubmit" the split gives ["", "unaudit",
        // "unsubmit"] and only the last two keys are looked up.
        for (int i = 1; i < split.length; i++) {

            // When an operation key is found, its "name" entry is read as a map of locale to text
            // and shown in the current language.
            Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityNumber, split[i]);
            if (operate == null) {
                // An unknown key adds an empty entry followed by a comma; found names get a comma
                // only when they are not the last entry.
                fomatStr.append("").append(",");
            } else {
                fomatStr.append(LocaleString.fromMap((Map<String, String>) operate.get("name")).getLocaleValue());
                if (i != split.length - 1) {
                    fomatStr.append(",");
                }
            }
        }
        return fomatStr.toString();
    }
}
