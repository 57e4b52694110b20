package kd.mpscmm.msbd.utils.pdf;

import com.kingdee.bos.ctrl.print.io.KDFontMapper;
import com.kingdee.bos.ctrl.swing.KDFont;
import com.lowagie.text.Chapter;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Font;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <pre>
 * 标   题: 获取文字字体
 * </pre>
 */
public class PdfFontUtils {

    private final static Log logger = LogFactory.getLog(PdfFontUtils.class);
    /**
     * The field is volatile so that the unsynchronized check in getBaseFont sees a fully built
     * font published by createBaseFont.
     */
    private static volatile BaseFont baseFont;

    public static BaseFont getBaseFont() {
        if (baseFont != null) {
            return baseFont;
        }
        // This is a double-checked lazy load. Only the first callers take the lock; after that the
        // cached font is returned without locking.
        return createBaseFont();
    }

    private static synchronized BaseFont createBaseFont() {
        // This second check under the lock stops threads that were waiting from building the font
        // again.
        if (baseFont != null) {
            return baseFont;
        }
        BaseFont font;
        // The font family name is itself a localized resource. The size of 12 has no effect on the
        // PDF text size, because getFont sets the size per paragraph.
        Font kf = KDFont.loadFontFromJAR(ResManager.loadKDString("\u5b8b\u4f53", "PdfFontUtils_0", "bos-open-formplugin", new Object[0]), Font.PLAIN, 12);
        KDFontMapper kfm = new KDFontMapper();
        font = kfm.awtToPdf(kf);
        baseFont = font;
        return baseFont;
    }

    /**
     * 设置字体格式
     *
     * @param text 文本
     * @param size 字体大小
     * @param style 字体样式
     * @param alignment 对齐方式
     * @param spacingBefore
     * @param spacingAfter
     * @return
     */
    public static Paragraph getFont(String text, Float size, Integer style, Integer alignment, Float spacingBefore, Float spacingAfter) {
        // Every paragraph shares the one base font so that CJK text can render. Null arguments
        // leave the library defaults in place.
        com.lowagie.text.Font font = new com.lowagie.text.Font(getBaseFont());
        if (size != null) {
            font.setSize(size);
        }
        if (style != null) {
            font.setStyle(style);
        }
        Paragraph paragraph = new Paragraph(text, font);
        if (alignment != null) {
            paragraph.setAlignment(alignment);
        }
        if (spacingBefore != null) {
            paragraph.setSpacingBefore(spacingBefore);
        }
        if (spacingAfter != null) {
            paragraph.setSpacingAfter(spacingAfter);
        }
        return paragraph;
    }

    /**
     * 设置章节
     *
     * @param text 文本
     * @param size 字体大小
     * @param style 字体样式
     * @param alignment 对齐方式
     * @param spacingBefore
     * @param spacingAfter
     * @return
     */
    public static Chapter setChapter(String text, Float size, Integer style, Integer alignment, Float spacingBefore, Float spacingAfter) {
        Paragraph paragraph = getFont(text, size, style, alignment, spacingBefore, spacingAfter);
        // 创建章节
        Chapter chapter = new Chapter(paragraph, 1);
        //数字深度
        chapter.setNumberDepth(0);
        return chapter;
    }

    /**
     * 设置二级章节
     *
     * @param chapter 一级章节
     * @param text 文本
     * @param size 字体大小
     * @param style 字体样式
     * @param alignment 对齐方式
     * @param spacingBefore
     * @param spacingAfter
     * @return
     */
    public static Section setSectionChapter(Chapter chapter, String text, Float size, Integer style, Integer alignment, Float spacingBefore, Float spacingAfter) {
        Paragraph paragraph = getFont(text, size, style, alignment, spacingBefore, spacingAfter);
        // 创建二级章节
        Section section = chapter.addSection(paragraph);
        section.setNumberDepth(0);
        return section;
    }
}
